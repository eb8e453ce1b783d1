/*
 * Chooses where the Hell fights of quests gt_saga:23 to 25 take place and registers them with
 * Encounters once the server has started. SITE hands every spot request to spot(). spot() tries an
 * approved place, then the nearest built battlefield in the player's dimension, then the Hell
 * ground in the Otherworld. check() runs these rules and the saving of probe battlefields against
 * fixed cases and returns one message per failed group.
 */
package com.nornelio.dmzsparking.afterlife;

import com.nornelio.dmzsparking.place.SuperPlaces;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.GtRegie;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Das Schlachtfeld in der Hölle, auf dem die Quests GT 23-25 ausgetragen werden.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class HellBattlefield {

    private HellBattlefield() {}

    /** Die Quests, die auf dem Schlachtfeld spielen. */
    static final List<String> QUESTS = List.of("gt_saga:23", "gt_saga:24", "gt_saga:25");

    static final ResourceLocation OTHERWORLD = new ResourceLocation("dragonminez", "otherworld");

    /**
     * Das nächste Feld in der angegebenen Dimension, oder null, wenn dort keines steht.
     */
    static HellInmates.Prison nearest(List<HellInmates.Prison> fields, ResourceLocation dimension,
                                      double x, double z) {
        // Distances are squared, which keeps their order. Fields in other dimensions are ignored,
        // and an empty or unmatched list gives null. On equal distance the earlier field stays,
        // because the test is strict. From (10, -700), a field at (0, -740) scores 1700 and one at
        // (400, 0) scores 642100.
        HellInmates.Prison best = null;
        double bestD = Double.MAX_VALUE;
        for (HellInmates.Prison p : fields) {
            double d = (p.x() - x) * (p.x() - x) + (p.z() - z) * (p.z() - z);
            if (p.dimension().equals(dimension) && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    static Vec3 standing(HellInmates.Prison field) {
        // The block centre one above the floor top: a field at x 5, floor 30, z -3 gives (5.5, 31,
        // -2.5).
        return new Vec3(field.x() + 0.5, field.floor() + 1, field.z() + 0.5);
    }

    /**
     * Der Platz für den Kampf: ein freigegebener Ort, sonst das nächste gebaute Feld, sonst in der Otherworld der
     * Boden der Hölle.
     */
    static Vec3 spot(ServerLevel level, ServerPlayer near) {
        // An approved place is returned before any built field is looked at.
        Vec3 approved = SuperPlaces.hellField(level, near);
        if (approved != null) return approved;

        HellInmates.Prison field = nearest(
                HellInmates.sites(level, HellQuarters.Quarter.BATTLEFIELD, true),
                level.m_46472_().m_135782_(), near.m_20185_(), near.m_20189_());
        if (field != null) return standing(field);

        // The ground fallback applies only in the Otherworld; anywhere else, or when no ground is
        // found, the result is null.
        if (!OTHERWORLD.equals(level.m_46472_().m_135782_())) return null;
        BlockPos ground = HellSite.ground(level);
        return ground == null ? null : Vec3.m_82539_(ground);
    }

    public static final Encounters.Site SITE = new Encounters.Site() {
        @Override
        public ResourceKey<Level> dimension() {
            // A level key built from OTHERWORLD, so encounters at this site are tied to that
            // dimension.
            return ResourceKey.m_135785_(Registries.f_256858_, OTHERWORLD);
        }

        @Override
        public Vec3 spot(ServerLevel level, ServerPlayer near) {
            return HellBattlefield.spot(level, near);
        }

        @Override
        public String place() {
            return "the battlefield in Hell";
        }

        @Override
        public boolean indoors() {
            return true;
        }
    };

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // Runs on each server start. Each quest gets its own GtRegie handler bound to SITE.
        for (String quest : QUESTS) {
            Encounters.register(quest, GtRegie.hell(quest, SITE));
        }
    }

    /* -- Selbstprüfung --------------------------------------------------- */

    /**
     * Prüft die Wahl des Feldes, den Standplatz des Gegners und das Speichern der Probe-Schlachtfelder; liefert die
     * gefundenen Fehler.
     */
    static List<String> check() {
        // Each failed group adds one message; an empty list means every case held.
        List<String> wrong = new ArrayList<>();

        ResourceLocation other = OTHERWORLD;
        HellInmates.Prison a = new HellInmates.Prison(other, 0, 30, -740);
        HellInmates.Prison b = new HellInmates.Prison(other, 400, 40, 0);
        HellInmates.Prison earth = new HellInmates.Prison(new ResourceLocation("minecraft", "overworld"), 0, 64, 0);
        List<HellInmates.Prison> all = List.of(a, b, earth);

        // Covers the nearer of two fields, a lone field in another dimension, and an empty list.
        if (nearest(all, other, 10.0, -700.0) != a
                || nearest(all, other, 380.0, 10.0) != b
                || nearest(List.of(earth), other, 0.0, 0.0) != null
                || nearest(List.of(), other, 0.0, 0.0) != null) {
            wrong.add("battlefield: GT 23-25 wait on a field that is not the nearest one in the player's own world");
        }

        Vec3 s = standing(a);
        // The spot is mapped back to offsets from the field. For every test floor the battlefield
        // layout must give brick under the feet and air one and three blocks above. The loop stops
        // at the first bad floor, so at most one message is added.
        for (int f : HellQuarters.TEST_FLOORS) {
            int dx = (int) Math.floor(s.f_82479_) - a.x();
            int dz = (int) Math.floor(s.f_82481_) - a.z();
            if (HellQuarters.part(HellQuarters.Quarter.BATTLEFIELD, dx, f, dz, f) != HellAdministration.Part.BRICK
                    || HellQuarters.part(HellQuarters.Quarter.BATTLEFIELD, dx, f + 1, dz, f) != HellAdministration.Part.AIR
                    || HellQuarters.part(HellQuarters.Quarter.BATTLEFIELD, dx, f + 3, dz, f) != HellAdministration.Part.AIR) {
                wrong.add("battlefield: the enemy's spot is not on the ring's brick with room above (floor " + f + ")");
                break;
            }
        }
        if ((int) Math.floor(s.f_82480_) != a.floor() + 1) {
            wrong.add("battlefield: the enemy's feet are not one above the floor top");
        }

        /* Zwei Einträge am selben Ort: nur der letzte bleibt. */
        ListTag fields = new ListTag();
        // The second entry shares the place of a and differs in one value, so the record must keep
        // only the later one.
        HellInmates.remember(fields, a);
        HellInmates.remember(fields, new HellInmates.Prison(other, 0, 33, -740));

        // Saves into a fresh tag and loads it back, as a restart would.
        CompoundTag saved = HellInmates.Record.of("kampfgebiete", fields)
                .m_7176_(new CompoundTag());
        HellInmates.Record back = HellInmates.Record.load(saved);

        // A tag without the list must read as no battlefields.
        if (!HellInmates.read(HellInmates.Record.load(new CompoundTag())
                .list("kampfgebiete")).isEmpty()) {
            wrong.add("battlefield: a record without the list shows a probe battlefield");
        }
        // The round trip must return exactly the later entry and leave the prison list empty.
        if (!HellInmates.read(back.list("kampfgebiete"))
                .equals(List.of(new HellInmates.Prison(other, 0, 33, -740)))
                || !back.list("gefaengnisse").isEmpty()) {
            wrong.add("battlefield: the probe battlefields do not come back as built after a restart");
        }

        // Saving a fresh Record must not write the battlefield key. Each quarter's probeKey must
        // also match the list names used above.
        if (new HellInmates.Record().m_7176_(new CompoundTag())
                .m_128441_("kampfgebiete")
                || !HellQuarters.Quarter.BATTLEFIELD.probeKey.equals("kampfgebiete")
                || !HellQuarters.Quarter.PRISON.probeKey.equals("gefaengnisse")) {
            wrong.add("battlefield: a world without a probe battlefield gets the list written");
        }
        return wrong;
    }
}
