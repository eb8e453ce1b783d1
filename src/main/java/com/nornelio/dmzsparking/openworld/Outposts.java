package com.nornelio.dmzsparking.openworld;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/** Enemy Outposts - sites spread across the open zones whose config names a commanding enemy.
 *  Come close and a garrison forms around the site; defeat it and the outpost is taken, paying each fighter once and counting a weekly goal deed.
 *  After rebuild_hours the outpost stands again.
 *
 *  The sites are a layer over the biomes: no block is written. A site counts only where its biome belongs to the player's zone.
 *  The foes_outposts config entries read zone=commander. */
public final class Outposts {

        /** Within this many blocks of a site its garrison wakes. */
        static final int WAKE = 64;
        /** Within this many blocks a site is announced to the player. */
        static final int HINT = 400;

        /** Player -> site keys already announced. */
        private static final Map<UUID, Set<String>> HINTED = new HashMap<>();

        private Outposts() {}

        /** The enemy commanding a zone's outposts - null when none are kept there. */
        static String commander(String zone) {
                for (String e : OpenWorldConfig.get(OpenWorldConfig.OUTPOSTS)) {
                        String[] p = e.split("=");
                        if (p.length == 2 && p[0].equals(zone)) return p[1];
                }
                return null;
        }

        /** Storage key of a site: dimension, then its block position. */
        static String key(ServerLevel level, long x, long z) {
                // The dimension is part of the key, so the same x and z in two dimensions are two
                // separate sites. For example, x 120, z -340 gives a key ending in "@120,-340".
                return level.m_46472_().m_135782_() + "@" + x + "," + z;
        }

        /** Every 100 ticks, checks the sites of the surrounding cells that lie within hint range. */
        static void tick(ServerPlayer player) {
                // Runs on ticks whose count leaves 40 after dividing by 100. The toggle is read
                // only on those ticks.
                if (player.f_19797_ % 100 != 40 || !OpenWorldConfig.get(OpenWorldConfig.OUTPOSTS_ON)) return;
                OpenWorldRules.Zone zone = Zones.at(player);
                String commander = zone == null ? null : commander(zone.id());
                // A zone with no commander entry has no outposts, so no site is looked up.
                if (commander == null) return;
                ServerLevel level = player.m_284548_();
                int cell = OpenWorldConfig.get(OpenWorldConfig.OUTPOST_CELL);
                // floorDiv keeps negative coordinates in the right cell. With a cell of 512, x =
                // -1 falls in cell -1, not 0.
                int cx = Math.floorDiv(player.m_146903_(), cell), cz = Math.floorDiv(player.m_146907_(), cell);
                // Only the sites of these nine cells are considered, so a site just past the
                // border of the player's own cell still counts.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                        long[] s = OpenWorldRules.site(cx + dx, cz + dz, level.m_7328_(), cell);
                        // The distance is horizontal only; height is ignored.
                        double d = Math.hypot(s[0] - player.m_20185_(), s[1] - player.m_20189_());
                        if (d <= HINT) near(player, level, zone, commander, s, d);
                }
        }

        /** One site within hint range: announce it once while it stands, and man its garrison when the player is close enough. */
        private static void near(ServerPlayer player, ServerLevel level, OpenWorldRules.Zone zone, String commander, long[] s, double d) {
                /** Only a site whose biome belongs to the player's zone counts. */
                BlockPos column = new BlockPos((int) s[0], player.m_146904_(), (int) s[1]);
                // The biome is sampled at the player's height in the site's column.
                Holder<Biome> biome = level.m_204166_(column);
                OpenWorldRules.Zone there = OpenWorldRules.zoneAt(Zones.all(), level.m_46472_().m_135782_().toString(),
                                biome.m_203543_().map(k -> k.m_135782_().toString()).orElse(""),
                                t -> { var tl = ResourceLocation.m_135820_(t);
                                        return tl != null && biome.m_203656_(TagKey.m_203882_(
                                                        Registries.f_256952_, tl)); });
                // A site whose biome belongs to another zone, or to none, is skipped even when it
                // is close.
                if (there == null || !there.id().equals(zone.id())) return;
                String site = key(level, s[0], s[1]);
                MinecraftServer server = player.f_8924_;
                // state() has already rebuilt the outpost if its rebuild time has passed.
                CompoundTag o = state(server, site);
                long now = server.m_129783_().m_46467_();
                // -1 stands for a site never taken. A taken site that is not yet rebuilt gets
                // neither a hint nor a garrison.
                if (!OpenWorldRules.standing(o.m_128441_("takenAt") ? o.m_128454_("takenAt") : -1L, now, rebuildTicks())) return;
                // Set.add is true only the first time, so a player hears of each site once. A
                // rebuild does not repeat the hint; only forget() does.
                if (HINTED.computeIfAbsent(player.m_20148_(), u -> new HashSet<>())
                                .add(site))
                        player.m_5661_(Component.m_237110_("message.dmzsparking.openworld.outpost.near",
                                        name(zone.id()), (int) d, direction(player, s)).m_130940_(ChatFormatting.YELLOW), false);
                /** The garrison wakes only close by, once, in a loaded chunk, and when the player may meet foes. */
                if (d > WAKE || Foes.garrison(site) != null || !level.m_46749_(column) || !Foes.mayMeet(player)) return;
                /** The garrison stands on the surface of the site's column. */
                BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
                // The group is started before any member is added. The commander goes in first,
                // with factors of 1.
                Foes.Group g = Foes.start(OpenWorldRules.Kind.OUTPOST, player.m_20148_(), zone.id(), site, level, ground, 0);
                Foes.add(g, level, player, commander, ground, 1, 1, true);
                /** The commander's guard: grunts of the zone's own foes, spread around the site. */
                int soldiers = OpenWorldConfig.get(OpenWorldConfig.GARRISON);
                // Grunt health and damage are percentages: 150 gives a factor of 1.5.
                double health = (double) OpenWorldConfig.get(OpenWorldConfig.GRUNT_HEALTH) / 100D;
                double damage = (double) OpenWorldConfig.get(OpenWorldConfig.GRUNT_DAMAGE) / 100D;
                for (int i = 0; i < soldiers; i++) {
                        // A spot may be null; that soldier is skipped, so a garrison can be
                        // smaller than GARRISON.
                        BlockPos at = Foes.spot(level, ground, 3, 9, level.f_46441_);
                        if (at != null) Foes.add(g, level, player, zone.foes().get(level.f_46441_.m_188503_(zone.foes().size())), at, health, damage, false);
                }
                /** Only a garrison that is kept sounds the alarm. */
                if (Foes.keepOrDrop(g)) {
                        player.m_213846_(Component.m_237110_("message.dmzsparking.openworld.outpost.alarm", name(zone.id())).m_130940_(ChatFormatting.RED));
                        DMZSparking.LOGGER.info(
                                        "[OpenWorld] outpost {} ({}) mans up against {}: {} bodies at {} - marker {} | below {} | target Y {}",
                                        site, zone.id(), player.m_36316_().getName(), g.members.size(), ground.m_123344_(),
                                        ground.m_123344_(), level.m_8055_(ground.m_7495_()).m_60734_(),
                                        ground.m_123342_());
                }
        }

        /** A won fight takes the outpost: each fighter not yet paid for this cycle is paid once. */
        static void ended(MinecraftServer server, Foes.Group g, boolean won) {
                // A lost fight leaves the outpost standing and writes nothing.
                if (!won) return;
                OpenWorldData data = OpenWorldData.of(server);
                CompoundTag o = state(server, g.detail);
                // Type 8 selects string entries, which match the UUID strings added below.
                ListTag paid = o.m_128437_("paid", 8);
                o.m_128356_("takenAt", server.m_129783_().m_46467_());
                double minutes = OpenWorldConfig.get(OpenWorldConfig.OUTPOST_MINUTES);
                List<ServerPlayer> fighters = Foes.fighters(server, g);
                for (ServerPlayer p : fighters) {
                        StringTag me = StringTag.m_129297_(p.m_20148_().toString());
                        if (paid.contains(me)) continue;
                        paid.add(me);
                        // The paid entry is stored and marked dirty before the payment runs.
                        o.m_128365_("paid", paid);
                        data.sub("outposts").m_128365_(g.detail, o);
                        data.m_77762_();
                        double points = OpenWorld.pay(p, minutes, null);
                        WeeklyGoal.deed(server, "outposts", p);
                        p.m_213846_(Component.m_237110_("message.dmzsparking.openworld.outpost.taken", name(g.zone), Discovery.one(points),
                                        OpenWorldConfig.get(OpenWorldConfig.REBUILD_HOURS))
                                        .m_130940_(ChatFormatting.GOLD));
                }
                // Stored again after the loop, so takenAt is kept even when no fighter is found.
                data.sub("outposts").m_128365_(g.detail, o);
                data.m_77762_();
                DMZSparking.LOGGER.info("[OpenWorld] outpost {} taken by {} player(s)", g.detail, fighters.size());
        }

        /**
         * Reads a site's record, first rebuilding it if its time has passed: cycle advances,
         * takenAt is removed and the paid list is emptied. A site with no record yields a fresh
         * tag that is not yet stored, so callers that change it must put it back, as ended() does.
         */
        static CompoundTag state(MinecraftServer server, String site) {
                OpenWorldData data = OpenWorldData.of(server);
                CompoundTag all = data.sub("outposts");
                CompoundTag o = all.m_128469_(site);
                long now = server.m_129783_().m_46467_();
                if (o.m_128441_("takenAt") && OpenWorldRules.standing(o.m_128454_("takenAt"), now, rebuildTicks())) {
                        o.m_128356_("cycle", OpenWorldRules.cycle(o.m_128454_("takenAt"), o.m_128454_("cycle"), now, rebuildTicks()));
                        o.m_128473_("takenAt");
                        o.m_128365_("paid", new ListTag());
                        all.m_128365_(site, o);
                        data.m_77762_();
                }
                return o;
        }

        static long rebuildTicks() {
                // 20 ticks a second gives 72000 ticks an hour, so 1.5 hours is 108000 ticks. The
                // config value must be a Double for the cast.
                return Math.round(OpenWorldConfig.get(OpenWorldConfig.REBUILD_HOURS) * 72000D);
        }

        static Component name(String zone) {
                // "Outpost" is shown when the zone has no translation.
                return Component.m_264568_("openworld.dmzsparking.outpost." + zone, "Outpost");
        }

        static Component direction(ServerPlayer player, long[] s) {
                // With z in the first argument, 0 degrees is east and 90 is south (+z), matching
                // the order of the words.
                double a = Math.toDegrees(Math.atan2(s[1] - player.m_20189_(), s[0] - player.m_20185_()));
                String[] words = {"e", "se", "s", "sw", "w", "nw", "n", "ne"};
                // Rounds to the nearest 45 degree sector. floorMod folds negative angles back in:
                // -90 rounds to -2, then 6, which is "n".
                int i = Math.floorMod(Math.round(a / 45D), 8);
                return Component.m_237115_("message.dmzsparking.openworld.dir." + words[i]);
        }

        /**
         * After this, every standing site is announced to the player again.
         */
        static void forget(UUID player) {
                HINTED.remove(player);
        }
}
