package com.nornelio.dmzsparking.openworld;

import com.dragonminez.common.events.DMZEvent;
import com.nornelio.dmzsparking.vegeta.GravityMastery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Training grounds - King Kai's planet, Snake Way, waterfalls (under a real fall, not a pond) and Korin's presence mark a player as training there.
 *  Ki attacks, strikes and dashes made there count toward a daily session and pay out, scaled by the ground's bonus. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TrainingGrounds {

        /**
         * Only in this dimension are King Kai's planet and Snake Way checked.
         */
        static final ResourceLocation OTHERWORLD = new ResourceLocation("dragonminez", "otherworld");
        static final String KORIN = "dragonminez:master_karin";

        // UUID -> ground id the player stands on; not persisted, the ground is found again on the next check.
        private static final Map<UUID, String> HERE = new HashMap<>();
        private static final Map<UUID, Integer> LAST = new HashMap<>();
        private static final Map<UUID, Integer> SINCE_PAY = new HashMap<>();

        private TrainingGrounds() {}

        /** Bounding boxes of King Kai's planet and Snake Way in the Other World. */
        static boolean onKaisPlanet(double x, double y, double z) {
                // The bounds are inclusive on all three axes, so flying above or below the box
                // does not count. The two boxes do not overlap (z from 978 up versus z up to 970).
                return x >= -11 && x <= 129 && y >= 160 && y <= 299 && z >= 978 && z <= 1118;
        }

        static boolean onSnakeWay(double x, double y, double z) {
                return x >= -64 && x <= 13 && y >= 122 && y <= 212 && z >= 72 && z <= 970;
        }

        /** Every checked layer from the eyes up must be falling water, or it isn't a waterfall. */
        static boolean underFall(boolean[] fallingAboveEyes) {
                // One dry layer is enough to fail. An empty array is false, so having no layers
                // never counts as a fall.
                for (boolean f : fallingAboveEyes) if (!f) return false;
                return fallingAboveEyes.length > 0;
        }

        static boolean falling(FluidState s) {
                // A source block is never a fall. The property is checked for presence before it
                // is read.
                return s.m_205070_(FluidTags.f_13131_) && !s.m_76170_() && s.m_61138_(FlowingFluid.f_75947_)
                                && s.m_61143_(FlowingFluid.f_75947_);
        }

        static String groundOf(ServerPlayer player) {
                ServerLevel level = player.m_284548_();
                boolean otherWorld = OTHERWORLD.equals(level.m_46472_().m_135782_());
                // Precedence is fixed: King Kai's planet, then Snake Way, then waterfall, then
                // Korin.
                if (otherWorld) {
                        if (onKaisPlanet(player.m_20185_(), player.m_20186_(), player.m_20189_())) return "kai";
                        if (onSnakeWay(player.m_20185_(), player.m_20186_(), player.m_20189_())) return "snake_way";
                }
                // The eye block and the two above it must all be falling water, so a pond or a
                // single splash does not qualify.
                BlockPos eyes = BlockPos.m_274446_(player.m_146892_());
                if (underFall(new boolean[] {falling(level.m_6425_(eyes)), falling(level.m_6425_(eyes.m_7494_())),
                                falling(level.m_6425_(eyes.m_6630_(2)))})) return "waterfall";
                // Korin's ground is wherever his mob is nearby.
                EntityType<?> korin = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(KORIN));
                // Searches 24 blocks out horizontally and 12 vertically around the player's box.
                // An unregistered type disables this ground.
                if (korin != null && !level.m_6443_(Mob.class,
                                player.m_20191_().m_82377_(24, 12, 24), m -> m.m_6095_() == korin).isEmpty()) return "korin";
                return null;
        }

        static int bonus(String id) {
                for (String e : OpenWorldConfig.get(OpenWorldConfig.TRAINING)) {
                        // The pipe is escaped because split takes a regex: "kai|30" gives 30. -1
                        // marks a ground that is not listed.
                        String[] p = e.split("\\|");
                        if (p.length == 2 && p[0].equals(id)) return Integer.parseInt(p[1]);
                }
                return -1;
        }

        static void tick(ServerPlayer player) {
                if (player.f_19797_ % 40 != 0) return;
                String ground = OpenWorldConfig.get(OpenWorldConfig.TRAINING_ON) ? groundOf(player) : null;
                if (ground != null && bonus(ground) < 0) ground = null; // a ground missing from the config pays nothing
                // put and remove return the previous ground, so the title shows only on a change,
                // including when the player leaves and comes back.
                String before = ground == null ? HERE.remove(player.m_20148_()) : HERE.put(player.m_20148_(), ground);
                if (ground == null || ground.equals(before)) return;
                Component first = Component.m_237115_("openworld.dmzsparking.ground." + ground);
                int count = done(player, ground);
                int goal = OpenWorldConfig.get(OpenWorldConfig.SESSION_ACTIONS);
                Discovery.title(player, first, Component.m_237110_("message.dmzsparking.openworld.ground.enter",
                                bonus(ground), count, goal, GravityMastery.statusLine(player)));
        }

        static int done(ServerPlayer player, String ground) {
                CompoundTag r = OpenWorld.record(player);
                // Counts from an earlier day read as 0.
                return r.m_128454_("groundDay") == OpenWorld.today() ? r.m_128469_("ground").m_128451_(ground) : 0;
        }

        /** Ki attacks, strikes and dashes are the actions counted on a ground. */
        @SubscribeEvent
        public static void onKiAttack(DMZEvent.KiAttackFireEvent event) {
                // Only this event needs a check that the player is on the server side.
                if (event.getPlayer() instanceof ServerPlayer player) count(player);
        }

        @SubscribeEvent
        public static void onStrike(DMZEvent.StrikeAttackFireEvent event) {
                count(event.getPlayer());
        }

        @SubscribeEvent
        public static void onDash(DMZEvent.PlayerDashEvent event) {
                count(event.getPlayer());
        }

        /** Counts one action on the player's current ground toward today's session, paying every few actions and once for a full session. */
        static void count(ServerPlayer player) {
                String ground = HERE.get(player.m_20148_());
                // HERE is refreshed every 40 ticks, so actions right after stepping onto a ground
                // are not counted until the next check.
                if (ground == null || !OpenWorldConfig.get(OpenWorldConfig.ENABLED) || !OpenWorldConfig.get(OpenWorldConfig.TRAINING_ON)) return;

                int now = player.f_8924_.m_129921_();
                Integer last = LAST.get(player.m_20148_());
                if (last != null && now - last < 20) return; // at most one action per 20 ticks
                LAST.put(player.m_20148_(), now);

                CompoundTag r = OpenWorld.record(player);
                // A new day resets the counts of every ground at once.
                if (r.m_128454_("groundDay") != OpenWorld.today()) {
                        r.m_128356_("groundDay", OpenWorld.today());
                        r.m_128365_("ground", new CompoundTag());
                }
                CompoundTag g = r.m_128469_("ground");
                int n = g.m_128451_(ground) + 1;
                g.m_128405_(ground, n);
                // Put back because the tag read above may be a fresh one not yet held in r.
                r.m_128365_("ground", g);
                OpenWorld.store(player, r);

                // Every TRAINING_ACTIONS actions pay, scaled by the ground's bonus.
                double factor = 1 + bonus(ground) / 100D;
                // This counter is shared across grounds and days, and is not persisted.
                int since = SINCE_PAY.merge(player.m_20148_(), 1, Integer::sum);
                if (since >= OpenWorldConfig.get(OpenWorldConfig.TRAINING_ACTIONS)) {
                        SINCE_PAY.put(player.m_20148_(), 0);
                        OpenWorld.pay(player, factor, null);
                }

                int goal = OpenWorldConfig.get(OpenWorldConfig.SESSION_ACTIONS);
                // Equality makes the session pay once per ground per day. Later actions still
                // count and still earn the periodic pay. A goal of 0 turns sessions off.
                if (goal > 0 && n == goal) {
                        // A full session pays its minutes, scaled by the bonus.
                        double points = OpenWorld.pay(player, OpenWorldConfig.get(OpenWorldConfig.SESSION_MINUTES) * factor, "ground:" + ground);
                        player.m_213846_(Component.m_237110_("message.dmzsparking.openworld.ground.session",
                                        Component.m_237115_("openworld.dmzsparking.ground." + ground), Discovery.one(points))
                                        .m_130940_(ChatFormatting.GOLD));
                } else if (n % 25 == 0) { // progress every 25 actions
                        player.m_5661_(Component.m_237110_("message.dmzsparking.openworld.ground.progress",
                                        Component.m_237115_("openworld.dmzsparking.ground." + ground), n, goal), true);
                }
        }

        static void forget(UUID player) {
                HERE.remove(player);
                LAST.remove(player);
                SINCE_PAY.remove(player);
        }

        /** Self-check of the shipped bounds, the waterfall rule and the default grounds. */
        static List<String> check() {
                List<String> out = new ArrayList<>();
                // The sample points check that the planet and Snake Way each have their own box.
                if (!onKaisPlanet(54.5, 299, 1031.5) || onKaisPlanet(0, 150, 500) || !onSnakeWay(-20, 150, 500) || onSnakeWay(54.5, 299, 1031.5))
                        out.add("King Kai's planet and Snake Way are not where DragonMineZ' Other World has them");
                if (!underFall(new boolean[] {true, true, true}) || underFall(new boolean[] {true, false, true}) || underFall(new boolean[0]))
                        out.add("a pond or a single splash reads as a waterfall");
                for (String id : List.of("korin", "kai", "snake_way", "waterfall"))
                        if (OpenWorldConfig.TRAINING.getDefault().stream().noneMatch(e -> e.startsWith(id + "|")))
                                out.add("the shipped grounds lack " + id);
                return out;
        }
}
