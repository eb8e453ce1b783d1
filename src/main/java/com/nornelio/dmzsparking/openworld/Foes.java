package com.nornelio.dmzsparking.openworld;

import com.dragonminez.common.init.entities.redribbon.RedRibbonEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.Budget;
import com.nornelio.dmzsparking.openworld.OpenWorldRules.Kind;
import com.nornelio.dmzsparking.sparring.SparringStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The hostile half of the open world, in one place: grouping, containment, who may fight a group, and the
 * end of a battle. Wild encounters, bounties, rematches and outpost garrisons all ride on it.
 *
 * <h3>A group is a battle, not a mob</h3>
 * Every member carries its group id, and the group settles once, when the last one falls or when the
 * watch sends it away.
 *
 * <h3>Containment is checked every second</h3>
 * A group is ended when its world is gone, its lifetime runs out, its bodies are gone, or nobody it
 * belongs to stands within the leash.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Foes {

    /** Persistent-data key holding the id of the group a foe belongs to; also the test for "ours". */
    static final String TAG = "dmzsparking_openworld_foe";

    /**
     * These live only in memory and nothing here saves them. After a restart a stored foe carries
     * its tag but no group, and onJoin turns it away.
     */
    private static final Map<UUID, Group> GROUPS = new HashMap<>();
    /**
     * This is the reverse index from member to group id. add, onDeath and finish keep it in step
     * with each group's members.
     */
    private static final Map<UUID, UUID> MEMBER_OF = new HashMap<>();

    private Foes() {}

    // ----- the groups ---------------------------------------------------------------------------------

    /** A live battle: its members, who struck them, and where and when it was started. */
    static final class Group {
        /**
         * The id is written as text into every member's persistent data under TAG.
         */
        final UUID id = UUID.randomUUID();
        final OpenWorldRules.Kind kind;
        final UUID owner;            // may be null; an OUTPOST garrison belongs to its site
        final String zone;
        final String detail;         // for an OUTPOST, the site id
        final ResourceKey<Level> dimension;
        final BlockPos anchor;       // leash and party range are measured from here
        final int chain;
        /**
         * This is a server tick count. The lifetime is measured from here, and the bodies-gone
         * check from lastSeen, which starts here too.
         */
        final long started;
        final Set<UUID> members = new LinkedHashSet<>();
        final Set<UUID> strikers = new HashSet<>(); // players who have hit a member
        boolean credited;            // a player dealt or was credited with a killing blow
        long lastSeen;
        int made;

        Group(OpenWorldRules.Kind kind, UUID owner, String zone, String detail, ResourceKey<Level> dimension,
              BlockPos anchor, int chain, long now) {
            this.kind = kind; this.owner = owner; this.zone = zone; this.detail = detail;
            this.dimension = dimension; this.anchor = anchor; this.chain = chain;
            this.started = now; this.lastSeen = now;
        }
    }

    /**
     * Returns the first non-garrison group of this owner. With several, which one comes back
     * follows HashMap order. The owner must not be null.
     */
    static Group of(UUID owner) {
        for (Group group : GROUPS.values()) if (owner.equals(group.owner) && group.kind != Kind.OUTPOST) return group;
        return null;
    }

    /**
     * Returns the garrison of a site id, or null. The site must not be null.
     */
    static Group garrison(String site) {
        for (Group group : GROUPS.values()) if (group.kind == Kind.OUTPOST && site.equals(group.detail)) return group;
        return null;
    }

    /** A living outpost garrison stands within its leash of the player. */
    static boolean nearGarrison(ServerPlayer player) {
        int leash = OpenWorldConfig.get(OpenWorldConfig.LEASH);
        for (Group group : GROUPS.values()) {
            if (group.kind == Kind.OUTPOST && group.dimension == player.m_9236_().m_46472_()
                    && player.m_20183_().m_123314_(group.anchor, leash)) return true;
        }
        return false;
    }

    /** Whether this system raised the entity. */
    public static boolean ours(Entity entity) {
        return entity.getPersistentData().m_128441_(TAG);
    }

    /** Does a quest entity or a classic cast member stand within the radius? Either one carries its own
     *  persistent-data tag. */
    static boolean storyNear(ServerPlayer player, double radius) {
        // The box reaches radius blocks sideways but only 16 up and down.
        AABB box = player.m_20191_().m_82377_(radius, 16, radius);
        for (Mob mob : player.m_284548_().m_45976_(Mob.class, box)) {
            CompoundTag tag = mob.getPersistentData();
            if (tag.m_128441_("dmz_quest_key")
                    || tag.m_128441_("dmzsparking.classicCast")) return true;
        }
        return false;
    }

    /** May a fight start for this player here: a living survival player, not on peaceful, outside every
     *  structure and away from story entities. */
    static boolean mayMeet(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Any structure at the player's block stops a fight, whatever its namespace.
        return !player.m_5833_() && !player.m_7500_() && player.m_6084_()
            && level.m_46791_() != Difficulty.PEACEFUL
            && level.m_215010_().m_220522_(player.m_20183_()).isEmpty()
            && !storyNear(player, 40);
    }

    // ----- spawning -----------------------------------------------------------------------------------

    /** Resolve a creature id the way the config writes it - null for one this installation does not carry. */
    static EntityType<?> type(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // This is checked first because the entity registry is defaulted: an unknown key would
        // otherwise hand back its default type instead of null.
        return key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)
                ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
    }

    /**
     * A place to put it: inside the band around the given position, on solid ground with no fluid, and
     * near the height of the starting ground. Ten tries, then null.
     */
    static BlockPos spot(ServerLevel level, BlockPos around, int near, int far, RandomSource rng) {
        int surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, around).m_123342_();
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = rng.m_188500_() * Math.PI * 2;
            // The distance lies between near and far, and is always near when far is below near.
            // With near 8 and far 24, the spot is 8 to 24 blocks out.
            double dist = near + rng.m_188500_() * Math.max(0, far - near);
            BlockPos column = around.m_7918_((int) Math.round(Math.cos(angle) * dist), 0,
                    (int) Math.round(Math.sin(angle) * dist));
            if (!level.m_46749_(column)) continue;
            BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // A column whose top is far above or below the starting ground is skipped.
            if (Math.abs(ground.m_123342_() - surface) > 24) continue;
            // Neither the ground block nor the block below it may hold fluid.
            if (!level.m_6425_(ground).m_76178_() || !level.m_6425_(ground.m_7495_()).m_76178_()) continue;
            // The block below must have a sturdy top face to stand on.
            if (!level.m_8055_(ground.m_7495_()).m_60783_(level, ground.m_7495_(), Direction.UP)) continue;
            return ground;
        }
        return null;
    }

    /** Start a battle and remember it - the one place a group id is ever minted. */
    static Group start(Kind kind, UUID owner, String zone, String detail, ServerLevel level, BlockPos anchor, int chain) {
        // The group is registered before any member is added, so onJoin lets the new bodies in.
        Group group = new Group(kind, owner, zone, detail, level.m_46472_(), anchor, chain, level.m_7654_().m_129921_());
        GROUPS.put(group.id, group);
        return group;
    }

    /**
     * Put one creature in a battle and return it - or null when it cannot be made, which the caller must see.
     * The caller scales the matched budget's health and damage; a villain also fights one AI tier harder.
     */
    static Mob add(Group group, ServerLevel level, ServerPlayer to, String typeId, BlockPos at,
                   double healthMult, double damageMult, boolean villain) {
        EntityType<?> type = type(typeId);
        Entity made = type == null ? null : type.m_20615_(level);
        if (!(made instanceof Mob body)) {
            DMZSparking.LOGGER.warn("[OpenWorld] no foe {} - an unknown or non-mob entity id in openworld.toml", typeId);
            return null;
        }
        // The budget matched to this player and this creature at the party's difficulty.
        var dif = PartyManager.difficultyOf(to);
        // A player with no party difficulty is matched at NORMAL.
        Budget cap = Budget.matched(to, typeId, dif == null ? com.dragonminez.common.quest.Difficulty.NORMAL : dif);
        body.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360F, 0);
        body.m_6518_(level, level.m_6436_(at), MobSpawnType.MOB_SUMMONED, null, null);
        body.m_21530_();   // never despawns on its own
        // The tag goes on before the body enters the world, where onJoin checks it. A group
        // missing from GROUPS would get the spawn refused.
        body.getPersistentData().m_128359_(TAG, group.id.toString());
        // The name over its head carries the player's level and the kind of foe.
        int lvl = StatsProvider.get(StatsCapability.INSTANCE, to)
                .map(StatsData::getLevel).orElse(0);
        // The number shown is the target player's level, or 0 when no stats are found, not the
        // foe's.
        body.m_6593_(label(type, group.kind, lvl));
        // A refused spawn leaves the group untouched: the body is neither counted nor a member.
        if (!level.m_7967_(body)) return null;
        SparringStats.apply(body,
                Math.max(50, cap.health() * healthMult), cap.melee() * damageMult, cap.ki() * damageMult);
        if (body instanceof DBSagasEntity hero) {
            // A villain fights one AI tier harder, capped at the hard difficulty's tier.
            int tier = villain
                    ? Math.min(com.dragonminez.common.quest.Difficulty.HARD.aiTierId(), cap.aiTier() + 1)
                    : cap.aiTier();
            hero.setAiTierById(tier);
            body.getPersistentData().m_128405_("dmz_quest_ai_tier", tier);
            hero.setTransformationDisabled(true);
            body.getPersistentData().m_128379_("dmz_quest_no_transform", true);
            hero.setSupervillain(villain);
        } else if (body instanceof RedRibbonEntity rr) {
            rr.setSupervillain(villain);
        }
        body.m_6710_(to);
        group.made++;
        // Only a body that joined the world is recorded, and in both maps together.
        group.members.add(body.m_20148_());
        MEMBER_OF.put(body.m_20148_(), group.id);
        return body;
    }

    /**
     * The name over a foe: villains and bounties in red, super villains in bold dark red, the rest plain.
     */
    static Component label(EntityType<?> type, Kind kind, int level) {
        Component species = type.m_20676_();
        return switch (kind) {
            case VILLAIN, BOUNTY -> Component.m_237110_("openworld.dmzsparking.foe.villain", level, species)
                    .m_130940_(ChatFormatting.RED);
            case SUPER_VILLAIN -> Component.m_237110_("openworld.dmzsparking.foe.super_villain", level, species)
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
            // Every other kind, including grunts, rematches and garrisons, gets the plain label.
            default -> Component.m_237110_("openworld.dmzsparking.foe.level", level, species);
        };
    }

    // ----- containment --------------------------------------------------------------------------------

    /** True when the group still has members, dropping it if not. */
    static boolean keepOrDrop(Group group) {
        // Dropping here removes only the map entry; no kind-specific ending runs, unlike finish.
        if (!group.members.isEmpty()) return true;
        GROUPS.remove(group.id);
        return false;
    }

    /** May this player fight this group? Anyone may fight a garrison; otherwise the owner, anyone who has
     *  already struck it, or a party member of the online owner. */
    static boolean allowed(Group group, ServerPlayer player) {
        if (group.kind == Kind.OUTPOST) return true;        // a landmark defends itself
        if (player.m_20148_().equals(group.owner) || group.strikers.contains(player.m_20148_())) return true;
        // Without an owner, only strikers may fight. Party members count only while the owner is
        // online.
        ServerPlayer owner = group.owner == null ? null
                : player.f_8924_.m_6846_().m_11259_(group.owner);
        return owner != null && PartyManager.areInSameParty(owner, player);
    }

    /** Everyone in the fight: every online striker and the owner, plus their party members in the group's
     *  world within reach of the anchor. */
    static List<ServerPlayer> fighters(MinecraftServer server, Group group) {
        Set<UUID> heads = new LinkedHashSet<>(group.strikers);
        if (group.owner != null) heads.add(group.owner);
        // Party members count within the larger of party radius and leash, plus 32, from the
        // anchor. With 48 and 64 that is 96 blocks.
        int range = Math.max(OpenWorldConfig.get(OpenWorldConfig.PARTY_RADIUS),
                OpenWorldConfig.get(OpenWorldConfig.LEASH));
        Set<ServerPlayer> out = new LinkedHashSet<>();
        for (UUID id : heads) {
            ServerPlayer head = server.m_6846_().m_11259_(id);
            if (head == null) continue;
            // Heads join at any distance; only the world check below removes them.
            out.add(head);
            for (ServerPlayer member : PartyManager.getAllPartyMembers(head)) {
                if (member == null || member.m_9236_().m_46472_() != group.dimension) continue;
                if (member.m_20183_().m_123314_(group.anchor, range + 32)) out.add(member);
            }
        }
        // This drops any head who stands in another world.
        out.removeIf(p -> p.m_9236_().m_46472_() != group.dimension);
        return new ArrayList<>(out);
    }

    // ----- the members --------------------------------------------------------------------------------

    /**
     * A foe of ours whose group is no longer live (for example one loaded back from a save) is not let back
     * into the world.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored.
        if (event.getLevel().m_5776_()) return;
        var self = event.getEntity();
        CompoundTag data = self.getPersistentData();

        if (data.m_128441_(TAG)) {
            UUID group = parse(data.m_128461_(TAG));
            // A missing or unreadable group id also refuses the entity. HIGH priority puts this
            // refusal ahead of normal-priority listeners.
            if (group == null || !GROUPS.containsKey(group)) event.setCanceled(true);
            return;
        }
    }

    // ----- combat -------------------------------------------------------------------------------------

    /** A member may only target players that are allowed to fight its group, read live every time. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // Entities outside every group are untouched.
        UUID group = MEMBER_OF.get(event.getEntity().m_20148_());
        Group live = group == null ? null : GROUPS.get(group);
        LivingEntity newTarget = event.getNewTarget();
        // Clearing a target is always allowed.
        if (live == null || newTarget == null) return;
        if (newTarget instanceof ServerPlayer player && allowed(live, player)) return;
        // Any other target, including a non-player, is refused, and the member keeps its current
        // one.
        event.setCanceled(true);
    }

    /**
     * Any player who hits a member becomes a striker, allowed or not, and may fight the group from
     * then on.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        UUID group = MEMBER_OF.get(event.getEntity().m_20148_());
        Group live = group == null ? null : GROUPS.get(group);
        if (live == null) return;
        // A player who hits a member joins the fight and keeps the group seen.
        if (event.getSource().m_7639_() instanceof ServerPlayer hit) {
            live.strikers.add(hit.m_20148_());
            live.lastSeen = hit.f_8924_.m_129921_();
        }
    }

    /**
     * One member is felled: it leaves its group, and the group ends once its last member has fallen.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // At LOW priority this runs after normal listeners, and a death cancelled earlier does not
        // arrive here.
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;
        // Every death is reported here, member or not, before the group check.
        Bounties.noteBeaten(dead, event.getSource().m_7639_());
        UUID group = MEMBER_OF.remove(dead.m_20148_());
        Group live = group == null ? null : GROUPS.get(group);
        if (live == null) return;
        live.members.remove(dead.m_20148_());
        // Credited when a player dealt the blow or is credited with the kill.
        if (event.getSource().m_7639_() instanceof ServerPlayer
                || dead.m_21232_() instanceof ServerPlayer) live.credited = true;
        if (live.members.isEmpty()) finish(dead.m_20194_(), live, live.credited);
    }

    // ----- the watch ----------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // The watch runs once every 20 ticks, on ticks whose count leaves remainder 7, and is
        // skipped when there are no groups.
        if (event.getServer().m_129921_() % 20 != 7 || GROUPS.isEmpty()) return;
        var server = event.getServer();
        long now = server.m_129921_();
        // Config minutes become ticks: 10 minutes gives 12000.
        long expiry = OpenWorldConfig.get(OpenWorldConfig.LIFETIME) * 20L * 60;
        int leash = OpenWorldConfig.get(OpenWorldConfig.LEASH);

        // Copy: an ended group removes itself while we walk.
        for (Group group : new ArrayList<>(GROUPS.values())) {
            ServerLevel level = server.m_129880_(group.dimension);
            String reason = level == null ? "world_gone"
                    : now - group.started > expiry ? "lifetime" : null;
            if (reason == null) reason = away(server, level, group, leash, now);
            if (reason == null) continue;

            DMZSparking.LOGGER.info("[OpenWorld] {} group {} ({}) leaves: {}",
                    group.kind, group.detail, group.zone, reason);
            // A group sent away is never counted as killed.
            finish(server, group, false);
        }
    }

    /** Why a group should stand down, or null: its bodies have been gone for a minute, a garrison has nobody
     *  near, or its owner is offline, in another world or too far from every member. */
    private static String away(MinecraftServer server, ServerLevel level, Group group, int leash, long now) {
        List<Entity> bodies = new ArrayList<>();
        for (UUID member : group.members) {
            // Members that are unloaded, missing or dead do not count as bodies.
            Entity body = level.m_8791_(member);
            if (body != null && body.m_6084_()) bodies.add(body);
        }
        if (!bodies.isEmpty()) group.lastSeen = Math.max(group.lastSeen, now);
        // No bodies is not at once a decision: they get a minute to come back.
        else if (now - group.lastSeen > 20L * 60) return "bodies_gone";

        if (group.kind == Kind.OUTPOST) {
            // A garrison stays while any player stands within the leash of its site.
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20183_().m_123314_(group.anchor, leash)) return null;
            }
            return "nobody_near";
        }

        ServerPlayer owner = server.m_6846_().m_11259_(group.owner);
        if (owner == null) return "owner_offline";
        if (owner.m_9236_().m_46472_() != group.dimension) return "owner_left_world";
        for (Entity body : bodies) {
            // Distance runs from the owner to each living member, not from the anchor. One member
            // within the leash keeps the group.
            if (body.m_20270_(owner) <= leash) return null;
        }
        // With no bodies, owner distance never ends the group; only the minute above does.
        return bodies.isEmpty() ? null : "owner_too_far";
    }

    // ----- ending -------------------------------------------------------------------------------------

    /**
     * A group ends exactly once, through here, whatever ended it. It leaves the map first, its members are
     * discarded, and the kind-specific ending runs last.
     */
    static void finish(MinecraftServer server, Group group, boolean killed) {
        // Removing first makes any second call, from anywhere, return at once.
        if (GROUPS.remove(group.id) == null) return;
        // Without a server, members leave the index but their bodies stay and no ending runs.
        ServerLevel level = server == null ? null : server.m_129880_(group.dimension);
        for (UUID member : group.members) {
            MEMBER_OF.remove(member);
            Entity body = level == null ? null : level.m_8791_(member);
            if (body != null) body.m_146870_();
        }
        if (server == null) return;
        // A failing ending is logged rather than thrown into the caller.
        try { switch (group.kind) {
            case VILLAIN, SUPER_VILLAIN, GRUNTS -> WildEncounters.ended(server, group, killed);
            case BOUNTY, REMATCH -> Bounties.ended(server, group, killed);
            case OUTPOST -> Outposts.ended(server, group, killed);
            default -> {}
        }
        } catch (RuntimeException broken) {
            DMZSparking.LOGGER.error("[OpenWorld] the end of a {} group failed: {}", group.kind, broken.toString(), broken);
        }
    }

    /** A stopped server forgets every group. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // No endings run here. Bodies saved in the world are turned away by onJoin when next
        // loaded.
        GROUPS.clear();
        MEMBER_OF.clear();
    }

    // ----- small rules --------------------------------------------------------------------------------

    static UUID parse(String raw) {
        // A malformed id gives null instead of throwing.
        try { return UUID.fromString(raw); } catch (IllegalArgumentException broken) { return null; }
    }
}
