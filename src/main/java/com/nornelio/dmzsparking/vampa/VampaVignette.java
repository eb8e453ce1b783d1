package com.nornelio.dmzsparking.vampa;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.dev.DevMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/**
 * A test scene in Vampa's world, built from the {@code vampa_vignette} structure,
 * to look at the figures, beasts and land from fixed views.
 *
 * <p>Every command here is refused unless DevMode is on, the world's name begins
 * with "Test", and the sender is a player; then nothing is built, moved or
 * removed - only a line that tells why.</p>
 */
final class VampaVignette {
    static final String BIOME = "dmzsparking:vampa_vignette";

    static final ResourceLocation STRUCTURE = ResourceLocation.fromNamespaceAndPath("dmzsparking", "vampa_vignette");

    /** The tag of everything this builds, so it can be taken out again. */
    static final String TAG = "dmzsparking.vampa_vignette";

    static final int SIZE = 64;
    /** How far below the plain the structure's origin is put. */
    static final int BELOW = 20;

    /** Three places to stand, as offsets from the plain: { x, y, z, yaw, pitch }. */
    static final double[][] VIEWS = { { 32.5, 2, 56.5, 179, 1 },
            { 47.5, 2, 46.5, 133, 2 },
            { 11.5, 2, 31.5, 271, 2 } };

    /** The territory radius given to each great beast around where it stands. */
    static final int BEAST_TERRITORY = 26;

    private VampaVignette() {
    }

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The tree hides the command unless DevMode is on and the sender has permission level 2;
        // run() checks DevMode again, together with the world name and the sender.
        return Commands.m_82127_("test").requires(s -> DevMode.on() && s.m_6761_(2))
                .then(Commands.m_82127_("vignette")
                        .executes(c -> run(c.getSource(), 1, true, false))
                        .then(Commands.m_82127_("ba").executes(c -> run(c.getSource(), 1, true, true)))
                        .then(Commands.m_82127_("view").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, VIEWS.length))
                                .executes(c -> run(c.getSource(), IntegerArgumentType.getInteger(c, "n"), false, false)))));
    }

    /**
     * Whether a vignette may be built from the world whose name this is and this
     * sender and state of DevMode - null if it may, otherwise what stops it.
     */
    static String refusal(String worldName, boolean devMode, boolean player) {
        if (!devMode) return "Development only (DevMode).";
        // The match ignores case, so "test", "TestWorld" and "TEST 2" all pass. A null name is
        // refused.
        if (worldName == null || !worldName.toLowerCase(Locale.ROOT).startsWith("test"))
            return "Only in a test world (its name begins with 'Test') - never in a world that is played.";
        return player ? null : "Only a player can be taken to the vignette.";
    }

    /**
     * A spot to build at: clear of pits and towers with a margin around it, and of
     * the first clear spots found, the one whose ground varies least.
     */
    static BlockPos site() {
        BlockPos best = null;
        int bestRange = Integer.MAX_VALUE;
        // Candidates step east from (2000, 2000); at most 20 clear ones are compared.
        for (int n = 0, quiet = 0; n < 200 && quiet < 20; n++) {
            // Candidates are 96 blocks apart, the width sampled for each one (-16 to SIZE + 16).
            // Example: n = 0 gives x = 2000, n = 1 gives 2096, and n = 199 gives 21104. If none of
            // the 200 is clear, site() returns null.
            int x = 2000 + 96 * n, z = 2000;
            boolean clear = true;
            int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
            // This samples every 4 blocks, 25 by 25 points. The first point that is not clear ends
            // both loops; lo and hi are then partial, but that candidate is skipped anyway.
            for (int dx = -16; dx <= SIZE + 16 && clear; dx += 4) {
                for (int dz = -16; dz <= SIZE + 16 && clear; dz += 4) {
                    int[] pit = VampaLand.pit(x + dx, z + dz);
                    // A point is clear only if it lies more than 6 blocks beyond the pit's radius
                    // pit[2], measured from (pit[0], pit[1]), and has no tower.
                    clear = (pit == null || Math.hypot(x + dx - pit[0], z + dz - pit[1]) > pit[2] + 6)
                            && VampaLand.tower(x + dx, z + dz) == null;
                    int w = VampaLand.waste(x + dx, z + dz);
                    lo = Math.min(lo, w);
                    hi = Math.max(hi, w);
                }
            }
            if (!clear) continue;
            quiet++;
            // The comparison is strict, so on a tie the earlier, more western candidate stays.
            if (hi - lo < bestRange) {
                bestRange = hi - lo;
                // The height is the ground at the centre of the square, (x + 32, z + 32).
                best = new BlockPos(x, VampaLand.waste(x + SIZE / 2, z + SIZE / 2), z);
            }
        }
        return best;
    }

    private static int run(CommandSourceStack source, int view, boolean build, boolean ba) {
        // The refusal is worked out first, so its message takes precedence over the messages about
        // the world and the site.
        String refusal = refusal(source.m_81377_().m_129910_().m_5462_(), DevMode.on(),
                source.m_81373_() instanceof ServerPlayer);
        ServerLevel level = source.m_81377_().m_129880_(Vampa.VAMPA);
        if (refusal == null && level == null) refusal = "Vampa's world is not loaded.";
        BlockPos plain = site();
        if (refusal == null && plain == null) refusal = "No clear place for the vignette was found.";
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            return 0;
        }
        // This cast holds because a null refusal means the sender was a ServerPlayer.
        ServerPlayer player = (ServerPlayer) source.m_81373_();
        BlockPos origin = plain.m_6625_(BELOW);

        if (build) {
            StructureTemplate template = level.m_215082_().m_230407_(STRUCTURE).orElse(null);
            if (template == null) {
                source.m_81352_(Component.m_237113_("The vignette's structure is missing from the jar."));
                return 0;
            }
            // The region we fill, for the clear-out and to find the beasts placed in it.
            AABB area = new AABB(origin, origin.m_7918_(SIZE, template.m_163801_().m_123342_(), SIZE)).m_82400_(8);

            // Take out whatever an earlier vignette left behind.
            List<Entity> old = level.m_6443_(Entity.class, area,
                    e -> e.m_19880_().contains(TAG));
            // Old tagged bodies are removed before placing, so running the command again does not
            // stack copies. Only entities carrying TAG are removed.
            old.forEach(Entity::m_146870_);

            // Flag 2 sends the block changes to clients.
            template.m_230328_(level, origin, origin, new StructurePlaceSettings(),
                    level.m_213780_(), 2);

            int foot = plain.m_123342_();

            // Each great beast the structure brought gets its home where it stands.
            for (VampaBeast beast : level.m_6443_(VampaBeast.class, area,
                    e -> e.m_19880_().contains(TAG) && e.kind().great())) {
                beast.home(beast.m_20183_(), BEAST_TERRITORY);
                // swapForBa copies the home set on the line above.
                if (ba) swapForBa(level, beast);
            }

            // The biome is filled up to 32 blocks above the template's height.
            biome(source, level, origin, template.m_163801_().m_123342_());
            DMZSparking.LOGGER.info("[Vampa] vignette set at {} (plain {}), {} old vignette bodies removed.",
                    origin.m_123344_(), foot, old.size());
        }

        double[] v = VIEWS[view - 1];
        // The block the feet land in, logged with the blocks below and above it.
        BlockPos feet = BlockPos.m_274561_(plain.m_123341_() + v[0], plain.m_123342_() + v[1], plain.m_123343_() + v[2]);
        player.m_8999_(level, plain.m_123341_() + v[0], plain.m_123342_() + v[1], plain.m_123343_() + v[2],
                (float) v[3], (float) v[4]);
        DMZSparking.LOGGER.info("[Vampa] vignette view {}: feet {} - under {}, feet {}, head {}.",
                view, feet.m_123344_(), level.m_8055_(feet.m_7495_()).m_60734_(),
                level.m_8055_(feet).m_60734_(), level.m_8055_(feet.m_7494_()).m_60734_());
        source.m_288197_(() -> Component.m_237113_("Vampa vignette, view " + view + " of " + VIEWS.length
                + " (eye height, look around freely)."), false);
        return 1;
    }

    /**
     * Puts Ba in a great beast's place: same spot, facing and home, with no AI and
     * no gravity, tagged so it is swept with the vignette.
     */
    private static void swapForBa(ServerLevel level, VampaBeast beast) {
        // If the entity cannot be created, the great beast stays as it is.
        VampaBeast ba = Vampa.BEASTS.get(VampaBeast.Kind.BA).get().m_20615_(level);
        if (ba == null) return;
        // Pitch is set to 0, and the head yaw is matched on the next line, so Ba faces exactly as
        // the beast did.
        ba.m_7678_(beast.m_20185_(), beast.m_20186_(), beast.m_20189_(), beast.m_146908_(), 0);
        ba.m_5616_(beast.m_146908_());
        ba.m_21557_(true);
        ba.m_20242_(true);
        ba.preview(true);
        ba.m_20049_(TAG);
        ba.home(beast.home(), BEAST_TERRITORY);
        // The beast is removed before Ba is added, so the two never exist at once.
        beast.m_146870_();
        level.m_7967_(ba);
    }

    private static void biome(CommandSourceStack source, ServerLevel level, BlockPos origin, int dy) {
        // The fillbiome commands run through this derived source, in Vampa's level.
        CommandSourceStack quiet = source.m_81324_().m_81325_(4).m_81327_(level);
        // The region is covered in 32 by 16 by 32 boxes of 16,384 blocks each. Example: dy = 40
        // gives y = 0, 16, 32, 48 and 64, which is 5 layers over 2 by 2 columns, 20 commands in
        // all.
        for (int x = 0; x < SIZE; x += 32) {
            for (int z = 0; z < SIZE; z += 32) {
                for (int y = 0; y < dy + 32; y += 16) {
                    BlockPos a = origin.m_7918_(x, y, z), b = origin.m_7918_(x + 31, y + 15, z + 31);
                    source.m_81377_().m_129892_().m_230957_(quiet,
                            String.format(Locale.ROOT, "fillbiome %d %d %d %d %d %d %s",
                                    a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_(), BIOME));
                }
            }
        }
    }

    /** Self-checks: a line for each thing that is wrong, none if all holds. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Only DevMode, a "Test" world and a player together allow a build.
        if (refusal("Test Vampa", true, true) != null
                || refusal("My world", true, true) == null
                || refusal("Test", false, true) == null
                || refusal("test", true, false) == null)
            wrong.add("the vignette is not held to DevMode, a test world and a player");
        // The hit pieces follow the body: down at rest, up when up, rising over the
        // rise and down again at the end of the retreat.
        if (VampaBeast.risen(VampaBeast.Phase.REST, 0) != 0
                || VampaBeast.risen(VampaBeast.Phase.UP, 0) != 1
                || VampaBeast.risen(VampaBeast.Phase.RISE, VampaBeast.Phase.RISE.ticks) != 1
                || VampaBeast.risen(VampaBeast.Phase.RETREAT, VampaBeast.Phase.RETREAT.ticks) != 0
                || VampaBeast.risen(VampaBeast.Phase.RISE, 10) >= VampaBeast.risen(VampaBeast.Phase.RISE, 30))
            wrong.add("the great beast's hit pieces do not follow its rise and retreat");
        // The phase lengths in ticks.
        if (VampaBeast.Phase.RISE.ticks != 40 || VampaBeast.Phase.BITE.ticks != 24
                || VampaBeast.Phase.RETREAT.ticks != 40 || VampaBeast.Phase.GONE.ticks != 40
                || VampaBeast.risen(VampaBeast.Phase.GONE, 20) != 0
                || 11 >= VampaBeast.Phase.BITE.ticks)
            wrong.add("the great beast's phases do not match riesentier7's animations (2.0 / 1.2 / 2.0 / 2.0 s)");
        // The head piece stays inside the body while sunk and reaches past it while up.
        if (VampaBeast.HEAD7[1] + VampaBeast.HEAD7[4] > 0
                || VampaBeast.HEAD7[2] < VampaBeast.PARTS7[0][3])
            wrong.add("riesentier7's head piece reaches out of the body while sunk, or into it while up");
        // The place must exist and lie at least 1000 blocks from the dwelling.
        BlockPos s = site();
        // Sites start at x = 2000, z = 2000, about 2807 blocks from (0, 30), so in practice only a
        // null site fails here.
        if (s == null || Math.hypot(s.m_123341_() - 0.0, s.m_123343_() - 30.0) < 1000)
            wrong.add("the vignette has no place, or one near the dwelling");
        return wrong;
    }
}
