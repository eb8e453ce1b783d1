package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.InstantTransmissionVfxS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * <h2>Scene pictures</h2>
 * Who arrives, changes, angers, perishes or grows out of the ground is shown with DragonMineZ' own
 * effects: its teleport, transform, aura, flash and explosion.
 */
public final class SceneFx {
    private SceneFx() {}

    /** How long a transform stays lit. */
    static final int CHANGE_TICKS = 40;

    /** How long an aura flares by default. */
    public static final int ANGER_TICKS = 80;

    /** How long a perishing figure stays for its flash before it is removed. */
    static final int PERISH_TICKS = 8;

    /** How long a body takes to grow out of the ground. */
    static final int GROW_TICKS = 30;

    /** What was lit on a body, until when, and the aura colour it had before. */
    private record Lit(long until, Integer colour, boolean change) {}

    /**
     * There is one entry per body, keyed by UUID. A later anger or change replaces the earlier
     * entry, and tick() removes entries once they run out.
     */
    private static final Map<UUID, Lit> LIT = new ConcurrentHashMap<>();

    /** What the book paints into the air when somebody arrives or leaves, in DragonMineZ' words. */
    public enum Kind {
        NONE,
        /** Instant Transmission: the mod's teleport picture and sound. */
        TELEPORT,
        /** A transform: its sound, a flash and the saga's transform state. */
        CHANGE,
        /** An aura flaring up. */
        ANGER,
        /** A ki explosion. */
        BLAST,
        /** Dust thrown up from the ground. */
        DUST,
        /** A body pushed up out of the ground. */
        GROW,
        /** Perishing: flash and blast, then the figure is removed. */
        PERISH
    }

    /** DragonMineZ' teleport for Instant Transmission and for appearing out of nothing. */
    static Kind of(Regie.Arrival arrival) {
        // Every arrival except TELEPORTS, APPEARS and GROWS shows nothing; selfTest checks this
        // mapping.
        return arrival == Regie.Arrival.TELEPORTS || arrival == Regie.Arrival.APPEARS ? Kind.TELEPORT
                : arrival == Regie.Arrival.GROWS ? Kind.GROW : Kind.NONE;
    }

    static Kind of(Regie.Exit exit) {
        return exit == Regie.Exit.TELEPORTS_OFF ? Kind.TELEPORT
                : exit == Regie.Exit.PERISHES ? Kind.PERISH : Kind.NONE;
    }

    /**
     * Shows a figure perishing and removes it {@link #PERISH_TICKS} later, once its flash has been
     * seen.
     */
    public static void perish(ServerLevel level, String key) {
        Entity body = ClassicScenes.figure(level, key);
        if (body == null) return;

        perishPicture(level, body);
        // The removal waits PERISH_TICKS after the picture is sent, so the flash is seen before
        // the figure goes.
        ClassicScenes.beat(key + ".perish", level.m_46467_() + PERISH_TICKS, () ->
                ClassicScenes.removeFigure(level, key, false));
    }

    /**
     * The picture of a perishing, without removing anybody: the aura is put out, then a flash and a
     * ki explosion at the body's middle.
     */
    public static void perishPicture(ServerLevel level, Entity body) {
        if (body == null) return;

        // The aura is put out first, so a colour saved before a flare is given back and the LIT
        // entry is dropped while the body still exists.
        calm(body);
        flash(level, body, 0xFFF4D0, 3);
        // The blast sits at half the body's height and is at least 1.5 in size, even for short
        // bodies.
        blast(level, body.m_20182_().m_82520_(0, body.m_20206_() * 0.5, 0), Math.max(1.5, body.m_20206_()));
    }

    /**
     * How high a growing body stands at {@code tick} of {@code span}: {@code height} below the
     * ground at the start, at the ground at the end, rising linearly in between.
     */
    static double growY(double ground, double height, int tick, int span) {
        // t is clamped to 0..1, and a span of 0 or less counts as finished. Example: ground 64,
        // height 2, tick 15 of 30 gives t 0.5 and y 63.
        double t = span <= 0 ? 1 : Math.max(0, Math.min(1, (double) tick / span));
        return ground - height * (1 - t);
    }

    /**
     * A body growing up out of the ground: sunk in without physics or gravity, then raised back to
     * its spot over {@link #GROW_TICKS}, throwing up dust as it comes.
     */
    public static void grow(ServerLevel level, Entity body) {
        if (body == null || !body.m_6084_()) return;

        final Vec3 set = body.m_20182_();
        // The body sinks at least one block, so even a small body starts out of sight.
        final double height = Math.max(1, body.m_20206_());
        // Each beat looks the body up again by UUID instead of holding the Entity, so a body that
        // was removed or died simply stops rising.
        final UUID planted = body.m_20148_();
        String show = planted + ":grow";
        long now = level.m_46467_();

        // No physics and no gravity while it rises through the ground.
        body.f_19794_ = true;
        body.m_20242_(true);
        body.m_6034_(set.f_82479_, growY(set.f_82480_, height, 0, GROW_TICKS), set.f_82481_);
        SceneFx.dust(level, set, 12);

        // There is one beat per tick from 1 to GROW_TICKS. The last beat puts the body exactly at
        // its spot and gives back physics and gravity.
        for (int i = 1; i <= GROW_TICKS; i++) {
            final int tick = i;
            ClassicScenes.beat(show, now + i, () -> {
                Entity risen = level.m_8791_(planted);
                if (risen == null || !risen.m_6084_()) return;
                risen.m_6034_(set.f_82479_, growY(set.f_82480_, height, tick, GROW_TICKS), set.f_82481_);
                // Keep it from drifting off its spot while it rises.
                risen.m_20256_(Vec3.f_82478_);
                if (tick % 6 == 0) SceneFx.dust(level, set, 6);
                if (tick == GROW_TICKS) {
                    risen.f_19794_ = false;
                    risen.m_20242_(false);
                }
            });
        }
    }

    /** Instant Transmission away: DragonMineZ' teleport picture and sound. */
    public static void teleportOut(ServerLevel level, Entity body) {
        if (body == null) return;
        NetworkHandler.sendToTrackingEntity(new InstantTransmissionVfxS2C(body.m_19879_(), false), body);
        level.m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                MainSounds.TP.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    /**
     * An aura flaring up for {@code ticks}, in {@code peak} if one is given. The colour it had is
     * given back when the aura is put out.
     */
    public static void anger(ServerLevel level, Entity body, int ticks, Integer peak) {
        if (!(body instanceof DBSagasEntity dbs)) return;

        // A body that is still lit keeps the colour it had before the first flare.
        Lit before = LIT.get(body.m_20148_());
        // An earlier saved colour is kept while the body is still lit. Otherwise the current
        // colour is saved only when a peak replaces it. With no peak it stays null, so douse
        // leaves the colour alone.
        final Integer saved = before != null && before.colour() != null
                ? before.colour() : peak == null ? null : Integer.valueOf(dbs.getAuraColor());

        if (peak != null) dbs.setAuraColor(peak);
        dbs.setKiCharge(true);
        LIT.put(body.m_20148_(), new Lit(level.m_46467_() + ticks, saved, before != null && before.change()));

        level.m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                MainSounds.AURA_START.get(), SoundSource.NEUTRAL, 1.2F, 1.0F);
    }

    /** Puts out an aura or transform lit here before its time runs out. */
    public static void calm(Entity body) {
        if (body == null) return;
        // The entry is removed before dousing, so tick() can never douse the same body a second
        // time.
        Lit lit = LIT.remove(body.m_20148_());
        if (lit != null && body instanceof DBSagasEntity dbs) douse(dbs, lit);
    }

    /** Everything a lit body is given back: the charge, the transform, the aura colour. */
    private static void douse(DBSagasEntity dbs, Lit lit) {
        dbs.setKiCharge(false);
        if (lit.change()) dbs.setTransforming(false);
        if (lit.colour() != null) dbs.setAuraColor(lit.colour());
    }

    /** DragonMineZ' ki explosion and its impact sound, scaled by {@code size}. */
    public static void blast(ServerLevel level, Vec3 at, double size) {
        level.m_8767_(MainParticles.KI_EXPLOSION.get(), at.f_82479_, at.f_82480_, at.f_82481_,
                0, Math.max(0.5, size) * 1.8, 0.0, 0.0, 1.0);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                MainSounds.KI_EXPLOSION_IMPACT.get(), SoundSource.HOSTILE,
                (float) Math.min(3.0, 1.0 + size * 0.3), 0.8F);
    }

    /** Dust thrown up at a spot. */
    public static void dust(ServerLevel level, Vec3 at, int coverage) {
        level.m_8767_(MainParticles.DUST.get(), at.f_82479_, at.f_82480_ + 0.5D, at.f_82481_,
                coverage, 0.6D, 0.4D, 0.6D, 0.02D);
    }

    /** Bodies too young to be tracked yet, and the game time their teleport picture is due. */
    private static final Map<UUID, Long> ARRIVING = new ConcurrentHashMap<>();

    /** Ticks a body has to have lived before clients track it and can see its teleport. */
    static final int TRACKED_AFTER = 3;

    /**
     * Instant Transmission in. A body only just spawned is not tracked by clients yet, so its
     * picture is sent later from {@link #arrivals}.
     */
    public static void teleportIn(ServerLevel level, Entity body) {
        if (body == null) return;
        // A body younger than TRACKED_AFTER is queued, due TRACKED_AFTER ticks from now. Both the
        // picture and the sound wait for arrivals().
        if (body.f_19797_ < TRACKED_AFTER) {
            ARRIVING.put(body.m_20148_(), level.m_46467_() + TRACKED_AFTER);
            return;
        }
        NetworkHandler.sendToTrackingEntity(new InstantTransmissionVfxS2C(body.m_19879_(), true), body);
        level.m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                MainSounds.TP.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    /**
     * A transform: its sound and a white flash; a saga entity also shows its transform and aura for
     * {@link #CHANGE_TICKS}.
     */
    public static void change(ServerLevel level, Entity body) {
        if (body == null) return;
        changeAt(level, body.m_20182_());
        flash(level, body, 0xFFFFFF, 2);
        if (body instanceof DBSagasEntity dbs) {
            dbs.setTransforming(true);
            dbs.setKiCharge(true);
            // A transform does not change the aura colour, so only a colour saved by an earlier
            // flare is kept. Douse clears the charge and the transform and gives back that colour.
            Lit before = LIT.get(body.m_20148_());
            LIT.put(body.m_20148_(), new Lit(level.m_46467_() + CHANGE_TICKS,
                    before != null ? before.colour() : null, true));
        }
    }

    /** The transform sound at a spot, without the flash. */
    public static void changeAt(ServerLevel level, Vec3 at) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                MainSounds.TRANSFORM_ON.get(), SoundSource.NEUTRAL, 1.5F, 1.0F);
    }

    /** DragonMineZ' ki flash at a body's middle, tinted {@code rgb} and aimed by the body's id. */
    public static void flash(ServerLevel level, Entity body, int rgb, double size) {
        if (body == null) return;
        level.m_8767_(MainParticles.KI_EXPLOSION_FLASH.get(),
                body.m_20185_(), body.m_20186_() + body.m_20206_() * 0.5D, body.m_20189_(),
                0, body.m_19879_(), rgb, size, 1.0D);
    }

    /** Sends the teleport picture of arrivals that were too young to be tracked, once they are due. */
    static void arrivals(MinecraftServer server) {
        if (ARRIVING.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        ARRIVING.entrySet().removeIf(entry -> {
            // Entries not yet due stay queued. A due entry is always dropped, found or not, so a
            // body gone before its time gets no picture and is never retried.
            if (entry.getValue() > now) return false;
            for (ServerLevel level : server.m_129785_()) {
                Entity body = level.m_8791_(entry.getKey());
                if (body != null && body.m_6084_()) {
                    NetworkHandler.sendToTrackingEntity(new InstantTransmissionVfxS2C(body.m_19879_(), true), body);
                    level.m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
                            MainSounds.TP.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
                    // The first level that holds the living body sends the picture; the other
                    // levels are not searched.
                    break;
                }
            }
            return true;
        });
    }

    /** Puts out what was lit once its time is up, its body lies down, or the body is gone. */
    static void tick(MinecraftServer server) {
        if (LIT.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        LIT.entrySet().removeIf(entry -> {
            Entity body = null;
            for (ServerLevel level : server.m_129785_()) {
                body = level.m_8791_(entry.getKey());
                if (body != null) break;
            }
            // A body found in no level, or no longer alive, loses its entry without a douse. A
            // living body is doused once its time runs out or as soon as it lies down.
            if (body == null || !body.m_6084_()) return true;
            if (entry.getValue().until() > now && !ClassicScenes.lying(body)) return false;
            if (body instanceof DBSagasEntity dbs) douse(dbs, entry.getValue());
            return true;
        });
    }

    static List<String> selfTest() {
        // Each message names a broken rule; an empty list means every check passed.
        List<String> wrong = new ArrayList<>();
        if (of(Regie.Arrival.TELEPORTS) != Kind.TELEPORT || of(Regie.Arrival.APPEARS) != Kind.TELEPORT
                || of(Regie.Arrival.LANDS) != Kind.NONE
                || of(Regie.Arrival.WALKS_IN) != Kind.NONE || of(Regie.Arrival.PRESENT) != Kind.NONE
                || of(Regie.Arrival.POD) != Kind.NONE) {
            wrong.add("scene pictures: an arrival other than Instant Transmission or out of nothing"
                    + " shows a teleport, or one of those shows none");
        }
        // Only the teleport and the perishing exits show a picture of their own.
        for (Regie.Exit exit : Regie.Exit.values()) {
            if ((of(exit) == Kind.TELEPORT) != (exit == Regie.Exit.TELEPORTS_OFF)) {
                wrong.add("scene pictures: exit " + exit + " shows " + of(exit)
                        + " - only Instant Transmission away has DragonMineZ' teleport");
            }
            if ((of(exit) == Kind.PERISH) != (exit == Regie.Exit.PERISHES)) {
                wrong.add("scene pictures: exit " + exit + " shows " + of(exit)
                        + " - only one who perishes goes in DragonMineZ' flash and blast");
            }
        }
        if (of(Regie.Arrival.GROWS) != Kind.GROW || of(Regie.Arrival.LANDS) == Kind.GROW
                || growY(64, 2, 0, GROW_TICKS) != 62
                || growY(64, 2, GROW_TICKS, GROW_TICKS) != 64
                || growY(64, 2, GROW_TICKS + 5, GROW_TICKS) != 64
                // Rising, not standing still.
                || !(growY(64, 2, 10, GROW_TICKS) > growY(64, 2, 5, GROW_TICKS))
                || growY(64, 2, -3, GROW_TICKS) != 62) {
            wrong.add("scene pictures: a body grows out of the ground from above, past its spot, "
                    + "not steadily, or a death leaves no time for its flash");
        }
        return wrong;
    }
}
