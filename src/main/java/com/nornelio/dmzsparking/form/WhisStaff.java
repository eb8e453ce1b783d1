/*
 * Runs a private training dimension that Whis offers in dialogue, from admission to return.
 * fromDialogue and enter check admission, pick a place on the X axis, and store a return record in
 * the player's persistent data before teleporting. onTick runs every fifth server tick and drives
 * the visit. It pins the pupil until the power release has stayed at or under a configured ceiling
 * long enough. After that it adds extra mastery, tracks TP gains, keeps a personal Whis NPC
 * standing, and sends the pupil home on timeout, three seconds of sneaking or a menu choice. Two
 * pieces of state must agree: the persistent RECORD tag marks an ongoing visit, and the in-memory
 * VISITS map holds its live progress.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.SpectatorGuard;
import com.nornelio.dmzsparking.divine.DivineChat;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.sparring.SparringService;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Whis' Stab: eine eigene Dimension, in der Whis seine Schueler mit gehaltenem Ki trainieren laesst.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class WhisStaff {

    public static final String NODE = "dmzsparking:whis_staff";
    /**
     * Compared with == throughout, which relies on resource keys for the same id being shared
     * instances.
     */
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dmzsparking", "whis_staff"));

    /** Abstand der Plaetze auf X; jeder Schueler bekommt seinen eigenen Streifen. */
    public static final int SPACING = 2048;

    /** Wie weit der Stab (Richtung -Z) vom Startpunkt entfernt steht. */
    public static final double STAFF_DISTANCE = 150.0;

    // -- anchors --------------------------------------------------------

    /** Record in {@code player.persistentData}: where you come back from. */
    static final String RECORD = "dmzsparking_whis_stab";
    /**
     * Entity tag set on every staff Whis; onJoin and onWhisClick recognise the NPC only by this
     * tag.
     */
    static final String WHIS_TAG = "dmzsparking_staff_whis";
    /**
     * Key in the NPC's persistent data holding the pupil's UUID; onJoin, onWhisClick and mayAsk
     * all compare against it.
     */
    static final String OWNER = "dmzsparking_staff_owner";
    /**
     * NPC id handed to the spawned quest NPC; its text equals WHIS_TAG, but it fills a different
     * role.
     */
    static final String WHIS_NPC = "dmzsparking_staff_whis";
    static final String WHIS_MODEL = "dmzsparking_whis";
    /**
     * Looked up in the entity registry on each spawn attempt; if the type is absent, no Whis
     * appears and a warning is logged.
     */
    static final ResourceLocation QUEST_NPC = ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");

    /** Whis erscheint nur, wenn der Spieler so nah an seiner Stelle steht. */
    static final double WHIS_NEAR = 24;

    /** 3 Sek geduckt = raus. */
    static final int LEAVE_TICKS = 60;

    /**
     * Live visit progress by player UUID, kept only in memory. It is dropped on logout, on leaving
     * the dimension and at server stop. A pupil who rejoins inside therefore gets a fresh Visit
     * with free=false and must hold the ki again. The RECORD, with its start time and totals,
     * carries over.
     */
    private static final Map<UUID, Visit> VISITS = new HashMap<>();

    /** Ein Besuch im Stab. */
    private static final class Visit {
        /**
         * Position taken on the first check of a Visit; while not free, the player is pulled back
         * to it.
         */
        Vec3 anchor;
        /**
         * Grows in steps of 5 because onTick only runs every fifth tick.
         */
        int held;           // ticks Kraft gehalten
        int sneak;          // ticks geduckt
        boolean free;       // Whis hat die Leine geloest
        boolean holding;    // frei und unter der Decke
        UUID whis;          // seine persoenliche Whis-Instanz
        /**
         * NaN means no baseline yet, so the first check only records the TP and credits nothing.
         */
        float lastTp = Float.NaN;
    }

    private WhisStaff() {}

    /**
     * Prefixes the key, so text("refused.off") becomes the translatable key
     * whisstaff.dmzsparking.refused.off.
     */
    private static Component text(String key, Object... args) {
        return Component.m_237110_("whisstaff.dmzsparking." + key, args);
    }

    // -- pure decisions ------------------------------------------------------

    public enum Entry { OPEN, OFF, NO_DIVINE_KI, INSIDE, BUSY }

    /**
     * Order decides ties: the switch being off wins, then being inside already, then lacking
     * divine ki, then being busy. For example, entry(true, false, true, true) gives INSIDE, as
     * check() asserts.
     */
    public static Entry entry(boolean enabled, boolean divineKi, boolean insideAlready, boolean busy) {
        if (!enabled) return Entry.OFF;
        if (insideAlready) return Entry.INSIDE;
        if (!divineKi) return Entry.NO_DIVINE_KI;
        return busy ? Entry.BUSY : Entry.OPEN;
    }

    /**
     * Zaehlt die gehaltenen Ticks hoch, solange die Freisetzung nicht ueber der Decke liegt;
     * darueber faengt es von vorn an.
     */
    public static int held(int held, int release, int ceiling, int ticks) {
        // A release equal to the ceiling still counts. held(0, 30, 30, 5) is 5, but held(40, 31,
        // 30, 5) resets to 0.
        return release <= ceiling ? held + ticks : 0;
    }

    /**
     * Zusatz-Mastery pro 5 s: {@code passiv x (multiplier - 1)}.
     * 0 bei kaputter Rate oder einem Multiplikator von hoechstens 1.
     */
    public static double extra(double passiveEveryFiveSeconds, double multiplier) {
        // Example: 0.006 x (12 - 1) = 0.066. A multiplier of exactly 1 or a rate of 0, negative or
        // NaN yields 0.
        return Double.isFinite(passiveEveryFiveSeconds) && passiveEveryFiveSeconds > 0
                && Double.isFinite(multiplier) && multiplier > 1
                ? passiveEveryFiveSeconds * (multiplier - 1) : 0;
    }

    /**
     * TP-Faktor im Stab: der HTC-Bonus ({@code htc - 1}) mal Multiplikator, nur solange das Ki gehalten wird.
     */
    public static double tpTerm(double htc, double multiplier, boolean holding) {
        // Example: htc 1.75 with multiplier 1.5 gives 1 + 0.75 x 1.5 = 2.125. Not holding, a
        // non-finite input, htc <= 1 or multiplier <= 0 all give the neutral factor 1.
        return !holding || !Double.isFinite(htc) || !Double.isFinite(multiplier) || htc <= 1 || multiplier <= 0
                ? 1 : 1 + (htc - 1) * multiplier;
    }

    /** Form des TP-Terms, damit {@link #check()} auch eine falsche Regel pruefen kann. */
    interface TpRule { double term(double htc, double multiplier, boolean holding); }

    /**
     * Six fixed cases. A rule that ignores the holding flag fails the second case, which returns
     * 2.125 instead of 1.
     */
    static boolean tpRuleSound(TpRule r) {
        return Math.abs(r.term(1.75, 1.5, true) - 2.125) < 1e-9
                && r.term(1.75, 1.5, false) == 1
                && r.term(1.75, 0, true) == 1
                && Math.abs(r.term(1.75, 1, true) - 1.75) < 1e-9
                && r.term(Double.NaN, 1.5, true) == 1
                && r.term(1, 3, true) == 1;
    }

    /** Der Platz der Party, sonst der kleinste freie. */
    public static int slot(Integer partyPlace, Set<Integer> taken) {
        // A party place is used even if it is in taken, so party members share a strip; a negative
        // place counts as none.
        if (partyPlace != null && partyPlace >= 0) return partyPlace;
        // Linear scan for the smallest unused place; taken {0, 1, 3} gives 2.
        int s = 0;
         while (taken.contains(s)) s++;
         return s;
    }

    /** Startpunkt eines Platzes. */
    public static Vec3 spot(int slot) {
        // Slot 3 gives x = 3 x 2048 + 0.5 = 6144.5, y 1, z 0.5; the 0.5 centres the point on a
        // block.
        return new Vec3(slot * (double) SPACING + 0.5, 1, 0.5);
    }

    /** Der Platz, zu dem eine X-Koordinate gehoert. */
    public static int slotNear(double x) {
        // Inverse of spot, rounding to the nearest place. Any x within 1024 blocks maps back:
        // spot(5).x + 900 gives (11140) / 2048 ≈ 5.44, which rounds to 5. Negative x is clamped to
        // 0.
        return (int) Math.max(0, Math.round((x - 0.5) / SPACING));
    }

    /** Bezugspunkt der Pizza-Kiste, 5 Bloecke Richtung -Z. */
    public static Vec3 pizzaSpot(int slot) {
        // stockPizza puts the barrel 7 blocks toward +X from this point.
        return spot(slot).m_82520_(0, 0, -5);
    }

    /** Fuss des Stabs, STAFF_DISTANCE Bloecke Richtung -Z. */
    public static Vec3 staffFoot(int slot) {
        // check() requires the distance from spot to this foot to equal STAFF_DISTANCE exactly.
        return spot(slot).m_82520_(0, 0, -STAFF_DISTANCE);
    }

    /** Where Whis himself stands: 2.5 blocks around the start, the angle depends on the pupil. */
    static Vec3 whisSpot(int slot, UUID pupil) {
        // The low three bits of the UUID hash pick one of eight directions 45° apart, starting at
        // 20°. Bits 2 give 110°, i.e. about (-0.86, 0, 2.35) from the start.
        double a = Math.toRadians(20 + (pupil.hashCode() & 7) * 45);
        return spot(slot).m_82520_(Math.cos(a) * 2.5, 0, Math.sin(a) * 2.5);
    }

    /** Zeitlimit um? 0 Minuten heisst ohne Limit. */
    public static boolean overstayed(long since, long now, int limitMinutes) {
        // Limit in ticks is minutes x 1200, using long math. The check is strict: with 30 minutes,
        // 36000 ticks elapsed is fine and 36001 is over.
        return limitMinutes > 0 && now - since > limitMinutes * 20L * 60;
    }

    // -- entry ------------------------------------------------------------------

    /** Erste Antwort im Whis-Gespraech: bietet den Stab an, mit den Zahlen aus der Konfig. */
    public static void fromDialogue(ServerPlayer p, String speaker, int entityId, int option) {
        // Only the first option of a conversation with the speaker "whis" leads to the offer.
        if (p == null || option != 0 || !"whis".equals(speaker)) return;
        // Der Spielstand laedt noch.
        if (StorageManager.isLoadPending(p)) return;
        // Looks the entity up by network id in the player's level; it may be null, and the speaker
        // check runs before any use.
        Entity whis = p.m_284548_().m_6815_(entityId);
        if (!DivineChat.speaker(p, whis, "whis")) return;
        // refused() already tells the player why, so this just stops.
        if (refused(p, whis) != null) return;

        // Numbers shown: the ceiling, the multiplier with no decimals, the TP multiplier with two
        // decimals, and the time limit in minutes.
        final Component offer = text("offer", TrainingConfig.staffReleaseCeiling(),
                fmt(TrainingConfig.staffMultiplier()), fmt2(TrainingConfig.staffTpMultiplier()),
                TrainingConfig.staffMinutes());
         Present.dialog(p, whis, whis.m_5446_(),
                List.of(offer),
                List.of(text("choice.enter"), text("choice.not_now")),
                 (player, choice) -> {
                    // Runs when the player answers, possibly later, so the speaker is checked
                    // again. Any answer but the first choice, including null, does nothing.
                    if (choice == null || choice != 0
                            || !DivineChat.speaker(player, whis, "whis")) return;
                    enter(player, whis);
                 });
    }

    /** Warum einer nicht hinein darf. null = darf. */
    private static Entry refused(ServerPlayer p, Entity whis) {
        // Missing stats or no created character counts as BUSY, so the player hears the busy
        // refusal.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null || !d.getStatus().isHasCreatedCharacter()) return Entry.BUSY;
        // Busy while sparring, or when GodKiTraining reports the player may not train.
        final boolean busy = SparringService.isSparring(p.m_20148_()) || !GodKiTraining.mayTrain(p, d, null);
        // Divine ki counts as present if it is learned or the race name is "glind".
        Entry e = entry(
                TrainingConfig.staffEnabled(),
                GodKiRules.learned(d) || "glind".equals(d.getCharacter().getRaceName()),
                p.m_9236_().m_46472_() == DIMENSION,
                busy);
        // OPEN maps to null, so callers test for a non-null refusal.
        if (e == Entry.OPEN) return null;

        // The message key comes from the enum name in lower case; NO_DIVINE_KI becomes
        // refused.no_divine_ki.
        Present.line(p, whis, Component.m_237113_("Whis"), text("refused." + e.name().toLowerCase(Locale.ROOT)));
        return e;
    }

    /**
     * Called from a dialog callback, so load state and admission are checked again at the moment
     * of entry.
     */
    private static void enter(ServerPlayer p, Entity whis) {
        if (StorageManager.isLoadPending(p)) return;
        if (refused(p, whis) != null) return;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return;

        // If the dimension does not exist, the failure is logged and the player gets the same line
        // as with the switch off.
        ServerLevel staff = p.f_8924_.m_129880_(DIMENSION);
        if (staff == null) {
            DMZSparking.LOGGER.error("[WhisStaff] dimension {} is missing - nobody can be taken in.",
                    DIMENSION.m_135782_());
            Present.line(p, whis, Component.m_237113_("Whis"), text("refused.off"));
            return;
        }

        // slotFor skips the player's own record, so a stale record of theirs does not block a
        // place.
        final int slot = slotFor(p);

        // Rueckweg: Welt, Position, Blick, Eintrittszeit und Platz.
        final CompoundTag back = new CompoundTag();
        back.m_128359_("welt", p.m_9236_().m_46472_().m_135782_().toString());
        back.m_128347_("x", p.m_20185_());
        back.m_128347_("y", p.m_20186_());
        back.m_128347_("z", p.m_20189_());
        back.m_128350_("blick", p.m_146908_());
        // Uses overworld game time, the same clock onTick and menu measure the elapsed visit
        // against.
        back.m_128356_("seit", p.f_8924_.m_129783_().m_46467_());
        back.m_128405_("platz", slot);
        // From here the RECORD tag exists; onTick, slotFor and mayAsk treat it as proof of an
        // ongoing visit.
        p.getPersistentData().m_128365_(RECORD, back);

        Present.line(p, whis, Component.m_237113_("Whis"), text("enter"));

        // Drops any earlier Visit and its Whis before teleporting, so the next check starts fresh
        // with a new anchor, held 0 and free=false.
        drop(p.f_8924_, p.m_20148_());

        final Vec3 at = spot(slot);
        p.m_8999_(staff, at.f_82479_, at.f_82480_, at.f_82481_, 180, 0);   // Blick nach -Z, zum Stab

        // Runs after the teleport; the barrel is placed or refilled for this place.
        stockPizza(staff, slot);
        DMZSparking.LOGGER.info("[WhisStaff] {} taken into Whis' staff (place {}) from {} {} {} {}.",
                p.m_36316_().getName(), slot, back.m_128461_("welt"),
                Math.round(back.m_128459_("x")), Math.round(back.m_128459_("y")), Math.round(back.m_128459_("z")));
    }

    // -- the place ------------------------------------------------------------------

    /** Ein Platz pro Party, sofern ein Mitglied schon im Stab ist; sonst der kleinste freie. */
    private static int slotFor(ServerPlayer p) {
        // Set to the place of the first party member found inside the dimension with a record.
        Integer party = null;
        Set<Integer> taken = new HashSet<>();

        List<ServerPlayer> members = PartyManager.getAllPartyMembers(p);
        // Every online player with a record marks a place taken, even outside the dimension. Only
        // members inside can give their place to the party.
        for (ServerPlayer o : p.f_8924_.m_6846_().m_11314_()) {
            if (o == p || !o.getPersistentData().m_128441_(RECORD)) continue;
            int s = o.getPersistentData().m_128469_(RECORD).m_128451_("platz");
            taken.add(s);
            if (party == null && members != null && members.contains(o)
                    && o.m_9236_().m_46472_() == DIMENSION) party = s;
        }
        return slot(party, taken);
    }

    /** Stellt die Pizza-Kiste auf und fuellt sie, wenn sie leer ist. */
    private static void stockPizza(ServerLevel staff, int slot) {
        final Vec3 at = pizzaSpot(slot);
        // Slot 0 gives a point at (7.5, 1, -4.5), which falls in block (7, 1, -5).
        BlockPos barrel = BlockPos.m_274561_(at.f_82479_ + 7, at.f_82480_, at.f_82481_);

        // Only replaces a block that is not already a barrel; the new barrel faces up.
        if (!(staff.m_8055_(barrel).m_60734_() instanceof BarrelBlock))
            staff.m_46597_(barrel, Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP));

        // Refills only an empty barrel, so a partly eaten box is not topped up.
        if (staff.m_7702_(barrel) instanceof BarrelBlockEntity be && be.m_7983_()) {
            be.m_58638_(text("pizza.box"));
            ItemStack pizza = new ItemStack(Items.f_42687_, 8);
            pizza.m_41714_(text("pizza.item").m_6881_().m_130938_(s -> s.m_131155_(false)));
            // Eight of the item, named without italics, go into container slot 13.
            be.m_6836_(13, pizza);
            // Marks the block entity changed so the new contents are saved.
            be.m_6596_();
        }
    }

    // -- the visit ------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Work happens in the END phase on the server, every fifth tick. The checks every 20 and
        // 100 ticks below are reached because both are multiples of 5.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer p) || p.f_19797_ % 5 != 0) return;

        final boolean inside = p.m_9236_().m_46472_() == DIMENSION;
        final boolean recorded = p.getPersistentData().m_128441_(RECORD);

        // Leaving by any means, including death or another mod's teleport, clears the record and
        // the Whis on the next check.
        if (!inside) {
            // Draussen, aber noch aufgezeichnet: Eintrag und Besuch weg.
            if (recorded) {
                p.getPersistentData().m_128473_(RECORD);
                drop(p.f_8924_, p.m_20148_());
            }
            return;
        }
        if (StorageManager.isLoadPending(p)) return;

        if (!recorded) { home(p, null, "stray"); return; }   // kein Eintrag = kein Rueckweg, also zum Spawn

        final StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return;

        CompoundTag back = p.getPersistentData().m_128469_(RECORD);
        // Timeout takes precedence over everything below, including a pupil still pinned.
        if (overstayed(back.m_128454_("seit"), p.f_8924_.m_129783_().m_46467_(),
                TrainingConfig.staffMinutes())) { home(p, back, "time"); return; }

        final Visit v = VISITS.computeIfAbsent(p.m_20148_(), u -> new Visit());
        // Set only on the first check of a new Visit, i.e. the arrival position.
        if (v.anchor == null) v.anchor = p.m_20182_();

        // Counts in steps of 5: twelve sneaking checks in a row reach 60 and send the pupil home.
        // Standing up resets the count to 0.
        v.sneak = p.m_6144_() ? v.sneak + 5 : 0;
        if (v.sneak >= LEAVE_TICKS) { home(p, back, "choice"); return; }

        // -- power release

        final int release = d.getResources().getPowerRelease();
        final int ceiling = TrainingConfig.staffReleaseCeiling();
        // Holding requires being free first; a pinned pupil below the ceiling is not holding.
        v.holding = v.free && release <= ceiling;

        // TP, die er zwischen zwei Pruefungen dazugewinnt, zaehlen zu diesem Besuch.
        final float tp = d.getResources().getTrainingPoints();
        // Only increases are added to the record's tp total. A drop still moves the baseline, so
        // later gains are counted from the lower value.
        if (!Float.isNaN(v.lastTp) && tp > v.lastTp)
            back.m_128347_("tp", back.m_128459_("tp") + (tp - v.lastTp));
        v.lastTp = tp;

        // Keeps Whis present once a second, even while the pupil is still pinned.
        if (p.f_19797_ % 20 == 0) keepWhis(p, v, back.m_128451_("platz"));

        if (!v.free) {
            // Bis er frei ist, haelt der Anker ihn an Ort und Stelle.
            if (p.m_20182_().m_82557_(v.anchor) > 1.5 * 1.5) p.m_6021_(v.anchor.f_82479_, v.anchor.f_82480_, v.anchor.f_82481_);

            // With a hold requirement of, say, 200 ticks, forty checks in a row at or under the
            // ceiling set free. One check above resets the count.
            v.held = held(v.held, release, ceiling, 5);
            if (v.held >= TrainingConfig.staffHoldTicks()) {
                v.free = true;
                p.m_5661_(text("free", fmt(TrainingConfig.staffMultiplier())).m_6881_()
                        .m_130940_(ChatFormatting.AQUA), false);
            } else if (p.f_19797_ % 20 == 0) {
                StatusBoard.show(p, StatusBoard.steps(StatusBoard.title("staff"),
                        text("hud.pressed", ceiling, release), "", 0, 0));
            }
            return;
        }

        // -- Zusatz-Mastery alle 5 Sek
        if (p.f_19797_ % 100 == 0)
            back.m_128347_("meisterung", back.m_128459_("meisterung") + grow(d));

        if (p.f_19797_ % 20 == 0) {
            Component line = v.holding
                    ? text("hud.free", fmt(TrainingConfig.staffMultiplier()), fmt2(d.getTpHTCMultiplier()))
                    : text("hud.leaking", ceiling, release);
            StatusBoard.show(p, StatusBoard.steps(StatusBoard.title("staff"), line, "", 0, 0));
        }
    }

    public static double tpMultiplier() { return TrainingConfig.staffTpMultiplier(); }

    /** Ob dieser Spieler im Stab gerade frei ist und sein Ki haelt. */
    public static boolean holding(UUID pupil) {
        // False for anyone without a live Visit, e.g. right after a rejoin.
        Visit v = VISITS.get(pupil);
        return v != null && v.holding;
    }

    /** Stellt die eigene Whis-Instanz des Schuelers neu auf, wenn sie fehlt. */
    private static void keepWhis(ServerPlayer p, Visit v, int slot) {
        final ServerLevel staff = p.m_284548_();
        // A known and living instance means nothing to do; otherwise a new one may be spawned.
        Entity standing = v.whis == null ? null : staff.m_8791_(v.whis);
             if (standing != null && standing.m_6084_()) return;

             Vec3 at = whisSpot(slot, p.m_20148_());
             if (p.m_20182_().m_82554_(at) > WHIS_NEAR) return;   // zu weit weg: noch nicht erscheinen

             if (!staff.m_46749_(BlockPos.m_274446_(at))) return;

             // Resolves the quest NPC type anew on every attempt; an unknown type or an entity
             // that is not a quest NPC clears v.whis.
             EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
              if (type == null || !(type.m_20615_(staff) instanceof QuestNPCEntity npc)) {
                 DMZSparking.LOGGER.warn("[WhisStaff] {} is not registered - no Whis inside the staff.",
                         QUEST_NPC);
                 v.whis = null;
                 return;
             }

              npc.setNpcId(WHIS_NPC);
              npc.setNpcModel(WHIS_MODEL);
              npc.setNpcTexture(WHIS_MODEL);
              Vec3 home = spot(slot);
              // Blick zum Startpunkt des Platzes
              float face = (float) Math.toDegrees(Math.atan2(home.f_82481_ - at.f_82481_, home.f_82479_ - at.f_82479_)) - 90;
              npc.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, face, 0);
              npc.m_5616_(face);
              npc.setHomePosition(at.f_82479_, at.f_82481_);
              npc.m_20049_(WHIS_TAG);
              // Wer diese Instanz besitzt; nur er darf mit ihr reden.
              npc.getPersistentData().m_128362_(OWNER, p.m_20148_());

              npc.m_21530_();
              SpectatorGuard.protect(npc);

              // The UUID is stored before the entity is added, because onJoin admits a tagged Whis
              // only if it matches v.whis. If adding fails, the field is cleared so the next
              // attempt retries.
              v.whis = npc.m_20148_();
              if (!staff.m_7967_(npc)) v.whis = null;
    }

   /** Nur die aktuelle Whis-Instanz eines laufenden Besuchs darf in die Welt. */
   @SubscribeEvent
   public static void onJoin(EntityJoinLevelEvent e) {
       // Only the server decides which tagged Whis may exist.
       if (e.getLevel().m_5776_()) return;
       if (!e.getEntity().m_19880_().contains(WHIS_TAG)) return;

         var d = e.getEntity().getPersistentData();
         // A Whis without an owner, whose owner has no live visit, or that is not the visit's
         // current instance is refused. This stops copies saved in chunks from coming back after a
         // reload.
         Visit v = d.m_128403_(OWNER) ? VISITS.get(d.m_128342_(OWNER)) : null;
               if (v == null || !e.getEntity().m_20148_().equals(v.whis)) e.setCanceled(true);
   }

    // -- talking to whis in the room ------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onWhisClick(PlayerInteractEvent.EntityInteract e) {
        if (!e.getTarget().m_19880_().contains(WHIS_TAG)) return;
        // Der Klick auf den Stab-Whis geht nie an andere Handler weiter.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);

        // Off-hand clicks and non-server players stay cancelled but open nothing.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getHand() != InteractionHand.MAIN_HAND) return;

        var d = e.getTarget().getPersistentData();
        // Anyone but the owner only gets a short refusal line.
        if (!d.m_128403_(OWNER) || !p.m_20148_().equals(d.m_128342_(OWNER))) {
            Present.line(p, e.getTarget(), Component.m_237113_("Whis"), text("menu.not_yours"));
            return;
        }
        menu(p, e.getTarget());
    }

    /** Whis' Menue im Stab: Stand des Besuchs und was man tun kann. */
    private static void menu(ServerPlayer p, Entity whis) {
        if (!mayAsk(p, whis)) return;

        CompoundTag back = p.getPersistentData().m_128469_(RECORD);
        final StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return;

        // Restzeit in Ticks; -1 = ohne Limit.
        final int limit = TrainingConfig.staffMinutes();
        // Remaining ticks. With a 30-minute limit and 1000 ticks elapsed, 36000 - 1000 = 35000,
        // shown as (35000 + 1199) / 1200 = 30 minutes, rounded up.
        final long left = limit <= 0 ? -1
                : Math.max(0, (long) limit * 60 * 20 - (p.f_8924_.m_129783_().m_46467_() - back.m_128454_("seit")));
        final Component time = left < 0 ? text("menu.no_limit") : text("menu.left", (left + 1199) / 1200);

        // Shows the live HTC multiplier while holding, otherwise the ceiling to reach.
        final Component state = holding(p.m_20148_())
                ? text("menu.holding", fmt2(d.getTpHTCMultiplier()))
                : text("menu.pressed", TrainingConfig.staffReleaseCeiling());

        List<Component> pages = List.of(text("menu.status",
                time, fmt(back.m_128459_("tp")), fmt2(back.m_128459_("meisterung")), state));

        // The choice index maps through this list, not through fixed numbers, because DISMISS only
        // appears when a shadow dummy is active.
        final List<Act> acts = new ArrayList<>(List.of(Act.BACK, Act.TRAINING));
        if (d.getStatus().hasActiveShadowDummy()) acts.add(Act.DISMISS);
        acts.add(Act.STAY);

        List<Component> choices = acts.stream()
                .map(a -> text("menu." + a.name().toLowerCase(Locale.ROOT))).toList();

        Present.dialog(p, whis, whis.m_5446_(), pages, choices, (player, choice) -> {
            // The answer may arrive later, so range and mayAsk are checked again.
            if (choice == null || choice < 0 || choice >= acts.size() || !mayAsk(player, whis)) return;
            switch (acts.get(choice)) {
                // Reads the record anew instead of the copy captured when the menu opened.
                case BACK     -> home(player, player.getPersistentData().m_128469_(RECORD), "choice");
                case TRAINING -> SparkingNetwork.sendStaffTraining(player);
                case DISMISS  -> StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                    SummonPlayerShadowDummyC2S.clearPlayerShadowDummy(player, stats);
                    Present.line(player, whis, Component.m_237113_("Whis"), text("menu.dismissed"));
                });
                case STAY -> { }
            }
        });
    }

    /** Nur im Stab, nur der eigene Whis, und nur aus hoechstens 8 Bloecken. */
    private static boolean mayAsk(ServerPlayer p, Entity whis) {
        // 8 x 8 = 64 is compared with the squared distance, i.e. at most 8 blocks.
        return p.m_9236_().m_46472_() == DIMENSION
                && p.getPersistentData().m_128441_(RECORD)
                && whis != null && whis.m_6084_()
                && whis.m_9236_() == p.m_9236_()
                && p.m_20280_(whis) <= 8 * 8
                && whis.getPersistentData().m_128403_(OWNER)
                && p.m_20148_().equals(whis.getPersistentData().m_128342_(OWNER));
    }

    private enum Act { BACK, TRAINING, DISMISS, STAY }

    /**
     * Harmless with no visit; removes the Visit and discards its Whis if that instance is still
     * found in the dimension.
     */
    private static void drop(MinecraftServer server, UUID pupil) {
        Visit v = VISITS.remove(pupil);
        ServerLevel staff = v == null || v.whis == null || server == null
                ? null : server.m_129880_(DIMENSION);
        Entity whis = staff == null ? null : staff.m_8791_(v.whis);
        if (whis != null) whis.m_146870_();
    }

    /**
     * Zusatz-Mastery fuer die aktive Form und die aktive Stack-Form. Gibt zurueck, wie viel es insgesamt war.
     */
    private static double grow(StatsData d) {
        // Grants the extra to both the active form and the active stack form, if each has a rate
        // and a non-empty group.
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        final double m = TrainingConfig.staffMultiplier();
        double total = 0;

        FormConfig.FormData form = c.getActiveFormData();
        if (form != null && form.getPassiveMasteryEveryFiveSeconds() != null
                && c.getActiveFormGroup() != null && !c.getActiveFormGroup().isEmpty()) {
            double add = extra(form.getPassiveMasteryEveryFiveSeconds(), m);
            // A zero extra, e.g. with a multiplier of 1, grants nothing and adds nothing to the
            // total.
            if (add > 0) {
                c.gainMastery(c.getActiveFormGroup(), c.getActiveForm(), add);
                total += add;
            }
        }

        FormConfig.FormData stack = c.getActiveStackFormData();
        if (stack != null && stack.getPassiveMasteryEveryFiveSeconds() != null
                && c.getActiveStackFormGroup() != null && !c.getActiveStackFormGroup().isEmpty()) {
            double add = extra(stack.getPassiveMasteryEveryFiveSeconds(), m);
            if (add > 0) {
                c.gainMastery(c.getActiveStackFormGroup(), c.getActiveStackForm(), add);
                total += add;
            }
        }
        return total;
    }

    /**
     * Locale.ROOT keeps the decimal point the same on every server; fmt rounds to whole numbers,
     * fmt2 to two decimals.
     */
    private static String fmt(double v) { return String.format(Locale.ROOT, "%.0f", v); }
    private static String fmt2(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    // -- raus kommen ------------------------------------------------------------------

    /** Zurueck dorthin, wo man herkam. Fehlt die Welt, geht es zum Spawn der Overworld. */
    private static void home(ServerPlayer p, CompoundTag back, String why) {
        ServerLevel to = null;
        if (back != null) {
            // An unparsable or unknown world id leaves the target null, which leads to the
            // overworld spawn.
            ResourceLocation id = ResourceLocation.m_135820_(back.m_128461_("welt"));
            to = id == null ? null : p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        }

        StatusBoard.clear(p, false);

        // A record that points into the staff itself also goes to spawn, so home never lands back
        // inside.
        if (to == null || to.m_46472_() == DIMENSION) {
            ServerLevel overworld = p.f_8924_.m_129783_();
            BlockPos spawn = overworld.m_220360_();
            // Centres on the spawn block and uses the top surface height there.
            p.m_8999_(overworld, spawn.m_123341_() + 0.5,
                    overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            spawn.m_123341_(), spawn.m_123343_()), spawn.m_123343_() + 0.5, p.m_146908_(), 0);
        } else {
            p.m_8999_(to, back.m_128459_("x"), back.m_128459_("y"), back.m_128459_("z"), back.m_128457_("blick"), 0);
        }

        // Record and Visit are removed after the teleport, so the next check sees neither and does
        // nothing more.
        p.getPersistentData().m_128473_(RECORD);
        drop(p.f_8924_, p.m_20148_());
        // The key follows the reason: left.stray, left.time or left.choice.
        p.m_5661_(text("left." + why), false);
        DMZSparking.LOGGER.info("[WhisStaff] {} out of Whis' staff ({}) to {}.",
                p.m_36316_().getName(), why,
                to == null ? "the overworld's spawn" : to.m_46472_().m_135782_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only the live Visit and its Whis go. The record stays, so a pupil rejoining inside
        // continues, with time counted from the original start.
        drop(e.getEntity().m_20194_(), e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        // Clears only the map; saved Whis entities are refused by onJoin when they load again.
        VISITS.clear();
    }

    // -------------------------------------------------------------------------

    /** Selbstpruefung der reinen Entscheidungen; liefert, was nicht stimmt. */
    public static List<String> check() {
        // Collects a message for each failed group of cases; an empty list means every check
        // passed.
        List<String> wrong = new ArrayList<>();

        if (entry(true, true, false, false) != Entry.OPEN
                || entry(false, true, false, false) != Entry.OFF
                || entry(true, false,false, false) != Entry.NO_DIVINE_KI
                || entry(true, true, true, false)  != Entry.INSIDE
                || entry(true, true, false,  true) != Entry.BUSY
                || entry(true, false,true,  true)  != Entry.INSIDE)
            wrong.add("whis staff: taken in without Divine Ki, twice, while busy or with the switch off");

        if (held(0, 30, 30, 5) != 5 || held(40, 31, 30, 5) != 0
                || held(40, 0, 30, 5) != 45)
            wrong.add("whis staff: the hold counts above the ceiling or does not start over");

        // 0.006 x 11 = 0.066 must fall strictly between 0.0659 and 0.0661.
        if (extra(0.006, 12) <= 0.0659 || extra(0.006, 12) >= 0.0661
                || extra(0.006, 1) != 0 || extra(Double.NaN, 12) != 0 || extra(-1, 12) != 0)
            wrong.add("whis staff: the mastery extra is off, or comes at a multiplier of 1 or from a broken rate");

        // With 30 minutes, 36001 ticks must be over and 36000 not; a limit of 0 never ends, even
        // at huge times.
        if (!overstayed(0, 36001, 30) || overstayed(0, 36000, 30)
                || overstayed(0, Long.MAX_VALUE / 2, 0))
            wrong.add("whis staff: the visit ends early, late, or at a limit of 0");

        if (!tpRuleSound(WhisStaff::tpTerm))
                wrong.add("whis staff: TP extra paid while the ki leaks, or not 1.5 times the Chamber's at the default");

        // Die Pruefung muss auch eine Regel erkennen, die ohne Halten zahlt.
        if(tpRuleSound((h, m, s) -> tpTerm(h, m, true)))
                wrong.add("whis staff: the TP check does not catch a rule that pays without the hold");

        // Place 3 from the party is kept though taken, and spot(5) moved 900 blocks still maps to
        // place 5.
        if (slot(null, Set.of()) != 0 || slot(null, Set.of(0, 1, 3)) != 2
                || slot(3, Set.of(0, 1, 3)) != 3
                || slotNear(spot(5).f_82479_) != 5 || slotNear(spot(5).f_82479_ + 900) != 5 || slotNear(-40) != 0
                || staffFoot(2).m_82554_(spot(2)) != STAFF_DISTANCE)
            wrong.add("whis staff: two pupils share a place, a party is split, or the client finds another place's staff");

        return wrong;
    }
}
