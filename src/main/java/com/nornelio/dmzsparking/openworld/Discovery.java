package com.nornelio.dmzsparking.openworld;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Remembers the places a player reaches - every dimension but the overworld, and every structure from a
 * configured namespace - with a title banner on the first find and a message at each milestone. Discovery
 * pays no teleport points.
 */
public final class Discovery {

    private Discovery() {}

    /**
     * Called per player. The record is read only when at least one place here qualifies.
     */
    static void tick(ServerPlayer player) {
        if (player.f_19797_ % 40 != 0) return; // checked every couple of seconds
        if (!OpenWorldConfig.get(OpenWorldConfig.ENABLED) || !OpenWorldConfig.get(OpenWorldConfig.EXPLORATION)) return;
        if (player.m_5833_() || !OpenWorld.active(player)) return;

        ServerLevel level = player.m_284548_();

        // Two kinds of place, the same journal: any dimension but the overworld, and the structures the
        // player is standing inside.
        List<String[]> here = new ArrayList<>(); // [memory id, translation key, readable name]
        ResourceLocation world = level.m_46472_().m_135782_();
        if (level.m_46472_() != Level.f_46428_) {
            // The key "minecraft:the_nether" gives memory id "world:minecraft:the_nether",
            // translation key "dimension.minecraft.the_nether" and name "the_nether", shown as
            // "The Nether".
            here.add(new String[]{"world:" + world, "dimension." + world.m_135827_() + "." + world.m_135815_(), world.m_135815_()});
        }
        List<? extends String> namespaces = OpenWorldConfig.get(OpenWorldConfig.NAMESPACES);
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        // Candidates are every structure referenced at this block. The check below keeps only
        // listed, valid ones.
        for (Structure structure : level.m_215010_().m_220522_(player.m_20183_()).keySet()) {
            // A structure missing from the registry yields no id and is skipped.
            ResourceLocation id = structures.m_7981_(structure);
            // Only listed namespaces, and only when the player really stands in a valid start of it.
            if (id != null && namespaces.contains(id.m_135827_())
                    && level.m_215010_().m_220524_(player.m_20183_(), structure).m_73603_()) {
                // The full id is remembered after "structure:". A path like "raids/saiyan_crater"
                // shows as "Saiyan Crater".
                here.add(new String[]{"structure:" + id,
                        "openworld.dmzsparking.place." + id.m_135827_() + "." + id.m_135815_(), id.m_135815_()});
            }
        }
        if (here.isEmpty()) return;

        CompoundTag tag = OpenWorld.record(player);
        List<String> places = OpenWorld.strings(tag, "places");
        for (String[] found : here) {
            if (places.contains(found[0])) continue; // already known - remembered for good, never revealed again
            // Places are saved one at a time, so each find is stored before its banner and
            // milestone.
            OpenWorld.add(tag, "places", found[0]);
            // This keeps the local list in step with the tag, so the count below includes this
            // find.
            places.add(found[0]);
            OpenWorld.store(player, tag);
            title(player, Component.m_264568_(found[1], readable(found[2])),
                    Component.m_237115_("message.dmzsparking.openworld.discovered"));
            DMZSparking.LOGGER.info("[OpenWorld] {} found {} ({} places)",
                    player.m_36316_().getName(), found[0], places.size());

            // Re-read after the save so the milestone works on the stored record.
            tag = OpenWorld.record(player);
            // The count is the total including this find. Only the highest unpaid mark it crosses
            // is paid.
            milestone(player, tag, places.size());
        }
    }

    /** The highest milestone this count has crossed that was not paid yet, or 0 - one pure number so the
     *  paying path and the self-test read the same truth. */
    static int reached(List<? extends Integer> milestones, int places, int paid) {
        int best = 0;
        for (int mark : milestones) {
            // List order does not matter, and an empty list gives 0. With marks 10, 25 and 50, a
            // count of 60 with 0 paid returns 50, and 10 and 25 are never paid separately.
            if (mark <= places && mark > paid) best = Math.max(best, mark);
        }
        return best;
    }

    private static void milestone(ServerPlayer player, CompoundTag tag, int count) {
        // A record without a "milestone" entry reads as 0, so any first mark can pay.
        int highest = reached(OpenWorldConfig.get(OpenWorldConfig.MILESTONES), count, tag.m_128451_("milestone"));
        if (highest == 0) return;
        // Storing the highest means a lower mark crossed in the same step is never paid later.
        tag.m_128405_("milestone", highest);
        OpenWorld.store(player, tag);
        player.m_213846_(Component.m_237110_("message.dmzsparking.openworld.milestone", highest)
                .m_130940_(ChatFormatting.GOLD));
    }

    /**
     * The big-text discovery banner: a gold title and a yellow subtitle, fading in over 10 ticks, staying
     * 50 and fading out over 20.
     */
    static void title(ServerPlayer player, Component headline, Component detail) {
        // This is sent before the text so the banner uses these timings: 10 + 50 + 20 = 80 ticks,
        // four seconds in all.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 50, 20));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(headline.m_6881_().m_130940_(ChatFormatting.GOLD)));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(detail.m_6881_().m_130940_(ChatFormatting.YELLOW)));
    }

    /** folder/structure_path -> Structure Path - the displayed name of a place, folders dropped. */
    static String readable(String path) {
        // With no slash, lastIndexOf gives -1, so the whole path is kept.
        String tail = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder out = new StringBuilder();
        for (String word : tail.split("_")) {
            // Leading, trailing or doubled underscores leave empty words, which are skipped, so
            // "_kame__house" reads "Kame House". An empty path returns "".
            if (word.isEmpty()) continue;
            // Only the first letter changes; the rest keeps its case.
            out.append(out.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0)))
               .append(word.substring(1));
        }
        return out.toString();
    }

    /** A number with one decimal, independent of the server's locale. */
    static String one(double value) {
        // Locale.ROOT keeps a dot as separator: 12.34 gives "12.3", where a German locale would
        // write "12,3".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** Self-test: one string per broken truth, empty when all of them hold. */
    public static java.util.List<String> check() {
        java.util.List<String> failures = new java.util.ArrayList<>();

        // A discovery must pay no TP, while the wage check must still see the payment it does exist for.
        if (OpenWorld.pays(Discovery.class) || !OpenWorld.pays(WeeklyGoal.class)) {
            failures.add("a discovery still pays TP, or the wage check cannot see a payment");
        }

        List<Integer> milestones = List.of(10, 25, 50);
        if (reached(milestones, 9, 0) != 0                                        // nothing below the line
                || reached(milestones, 10, 0) != 10                               // first crossing pays
                || reached(milestones, 10, 10) != 0                               // and only once
                || reached(milestones, 26, 10) != 25                              // the LATER mark leads
                || reached(milestones, 60, 0) != 50                               // skipping straight there
                || reached(milestones, 60, 50) != 0) {                            // nothing past the list
            failures.add("milestones are not reached once each");
        }

        // A structure path reads as a title-cased name, with its folder dropped.
        if (!"Kame House".equals(readable("kame_house"))
                || !"Saiyan Crater".equals(readable("raids/saiyan_crater"))) {
            // The message carries what the folder case actually produced.
            failures.add("a nameless landmark reads " + readable("raids/saiyan_crater"));
        }
        return failures;
    }
}
