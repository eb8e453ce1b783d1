package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.C2S.NPCActionC2S;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.origin.StructureSite;
import com.nornelio.dmzsparking.quest.NearEntityPlacer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The people of Namek stand on Namek while the player's Frieza saga quest lies inside their part
 * of the story. Each person is a figure with, where he has one, a hidden master body that carries
 * his services; the figure is set near players who may meet him and removed when nobody has
 * wanted him for a while.
 * <p>
 * Earth's masters of these people refuse to talk while the player meets them on Namek.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NamekContacts {

    static final String SAGA = "frieza_saga:";
    /**
     * Straight-line distance in blocks between a player and the figure's place.
     */
    static final double NEAR = 64.0;
    /** Ticks a figure stays after no player wants him any more. */
    static final long LINGER = 200L;

    static ResourceKey<Level> namek() {
        return ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("dragonminez", "namek"));
    }

    /** The quests of the Frieza saga in the order they are played. */
    static final List<Integer> ORDER = List.of(1, 17, 2, 3, 4, 5, 18, 6, 19, 7, 8, 9, 10, 11, 20,
            21, 22, 12, 13, 14, 15, 16);

    /** The structure a person stands at. */
    enum Site {
        RUINS, SHIP, GURU;

        /**
         * The switch covers every constant; a new Site needs its own structure here.
         */
        ResourceKey<Structure> structure() {
            return switch (this) {
                case RUINS -> DMZStructures.NAMEK_RUINS;
                case SHIP -> DMZStructures.FRIEZA_SHIP;
                case GURU -> DMZStructures.ELDER_GURU;
            };
        }
    }

    /** Who stands on Namek: his figure, his master body (if any), the site he stands at, the side
     *  he stands on, and the quests during which he is there. */
    enum Person {
        /** Stands in the ruins, without a master body. */
        BULMA("dmzsparking:saga_bulma_namek", null, Site.RUINS, -3, between(17, 15)),
        KRILLIN("dragonminez:saga_krillin", "dragonminez:master_krillin", Site.RUINS, 0, between(17, 15)),
        GOHAN("dragonminez:saga_kid_gohan", "dragonminez:master_gohan", Site.RUINS, 3, between(17, 15)),
        VEGETA("dragonminez:saga_vegeta_namek", "dragonminez:master_vegeta", Site.SHIP, 0, between(7, 20)),
        PICCOLO("dragonminez:saga_piccolo", "dragonminez:master_piccolo", Site.GURU, 0,
                Set.of(12, 13));

        final String figure;
        final String master;
        final Site site;
        final int side;
        /**
         * Quest numbers of this saga, as produced by between() along ORDER.
         */
        final Set<Integer> before;

        Person(String figure, String master, Site site, int side, Set<Integer> before) {
            this.figure = figure;
            this.master = master;
            this.site = site;
            this.side = side;
            this.before = before;
        }

        String key() {
            return "namek:" + name().toLowerCase(java.util.Locale.ROOT);
        }

        String serviceKey() {
            return key() + ":service";
        }
    }

    /** The quests from {@code from} to {@code to} along the course, both included. */
    static Set<Integer> between(int from, int to) {
        int a = ORDER.indexOf(from);
        int b = ORDER.indexOf(to);
        // Empty when from is not in ORDER, or when to is missing or comes before from (a missing
        // to gives b = -1). For example, between(7, 20) takes indices 9 to 14 and gives {7, 8, 9,
        // 10, 11, 20}. The set keeps no order; callers only test membership.
        return a < 0 || b < a ? Set.of() : Set.copyOf(ORDER.subList(a, b + 1));
    }

    /**
     * On Namek on the course of the quests: the next quest is one of the saga, not yet accepted,
     * no scene is showing, and it lies inside the quests {@code p} belongs to.
     */
    static boolean there(Person p, String next, boolean nextTaken, boolean sceneRuns) {
        // A null quest, a quest of another saga, an accepted quest or a showing scene all mean he
        // is not there.
        if (next == null || !next.startsWith(SAGA) || nextTaken || sceneRuns) return false;
        try {
            // Only the number after the prefix is looked up. "frieza_saga:x" and a bare
            // "frieza_saga:" throw and count as not there.
            return p.before.contains(Integer.parseInt(next.substring(SAGA.length())));
        } catch (NumberFormatException notOurs) {
            return false;
        }
    }

    /** The last tick in which a player wanted each person's figure. */
    private static final Map<String, Long> LAST_WANTED = new ConcurrentHashMap<>();

    /** How far a spawned body may stand off its planned place. */
    static final double HOME_SLACK = 2.0;

    /** Ticks not to retry a spot that put the body off its place. */
    static final long HOME_RETRY = 1200;

    /**
     * Of the found entities, leave out the Namek contacts' bodies the player may not meet now, and
     * Earth's masters of people the player meets on Namek.
     */
    public static <T extends Entity> List<T> reach(ServerPlayer player, List<T> found) {
        // For a null player or an empty list the same list comes back; otherwise a new list in the
        // same order.
        if (player == null || found.isEmpty()) return found;
        List<T> out = new ArrayList<>(found.size());
        for (T e : found) if (counts(player, e)) out.add(e);
        return out;
    }

    /** Whether the player may deal with this master: a contact's service only while he stands
     *  there for the player, Earth's master of a Namek person only while he is not on Namek. */
    static boolean counts(ServerPlayer player, Entity master) {
        // getString gives "" when the tag is missing, so an empty cast means the entity is no
        // scene figure.
        String cast = master.getPersistentData().m_128461_("dmzsparking.classicCast");
        // Only the hidden service body is limited here; the figure's own key falls through to
        // true, because its cast is not empty.
        for (Person p : Person.values()) if (cast.equals(p.serviceKey())) return thereFor(player, p);
        if (cast.isEmpty() && master instanceof MastersEntity m) {
            Person p = byMaster(m.getMasterName());
            // Checked with no accepted-quest or scene test and no dimension test, so Earth's
            // master refuses for the player's whole stretch of the course, wherever the player
            // stands.
            return p == null || !onNamekFor(player, p);
        }
        return true;
    }

    /** The Namek person whose master has this name, or {@code null}. */
    static Person byMaster(String masterName) {
        for (Person p : Person.values())
            if (p.master != null && p.master.equals("dragonminez:master_" + masterName)) return p;
        return null;
    }

    /** On Namek on the player's course ({@link #there} against the player's current quest). */
    static boolean onNamekFor(ServerPlayer player, Person p) {
        return there(p, StorySnapshot.currentQuest(player), false, false);
    }

    /** Stands on Namek for this player: the player is on Namek, and the course puts him there. */
    static boolean thereFor(ServerPlayer player, Person p) {
        // Compares by identity against a freshly built key. This relies on ResourceKey returning
        // one shared instance per registry and location.
        if (player.m_9236_().m_46472_() != namek()) return false;
        String next = StorySnapshot.currentQuest(player);
        PlayerQuestData pqd = questData(player);
        boolean taken = pqd != null && next != null && pqd.isQuestAccepted(next);
        return there(p, next, taken, ClassicScenes.showing(FriezaScenes.show(player)));
    }

    /**
     * The spot of a person near a player on Namek: in the ruins at the hideout, otherwise before
     * the structure on the ground. {@code null} when the structure is not known or the hideout
     * is not found.
     */
    static Vec3 spot(ServerLevel level, Person p, BlockPos near) {
        StructureSite.state(level.m_7654_(), namek(), p.site.structure(), near);
        StructureStart start = StructureSite.start(namek(), p.site.structure());
        if (start == null) return null;
        BoundingBox box = start.m_73601_();
        if (p.site == Site.RUINS) {
            NamekHideout.Place hideout = NamekHideout.place(level, box);
            // The sides -3, 0 and 3 become the hideout slots -1, 0 and 1.
            return hideout == null ? null : NamekHideout.spot(hideout, Integer.signum(p.side));
        }
        // With a box from x 100 to 120, Vegeta (side 0) stands at x 110.5, and z is 5.5 past the
        // box's largest z. The y value only seeds the ground search.
        Vec3 planned = new Vec3(
                (box.m_162395_() + box.m_162399_()) / 2.0 + p.side * 2.0 + 0.5,
                box.m_162396_() + 1,
                box.m_162401_() + 5.5);
        // Stand on the ground below the planned point.
        return new Vec3(planned.f_82479_, WaitingActor.groundedY(level, planned), planned.f_82481_);
    }

    /** The tick until which each person is not set again after his body landed off its place. */
    private static final Map<String, Long> HOME_HELD = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only at the end of a tick, and only while scenes are on.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null || !ClassicScenes.scenesOn()) return;
        ServerLevel level = event.getServer().m_129880_(namek());
        // One pass per 20 game ticks of Namek, once a second.
        if (level == null || level.m_46467_() % 20L != 0L) return;
        long now = level.m_46467_();
        for (Person p : Person.values()) {
            Entity standing = ClassicScenes.figure(level, p.key());
            Vec3 at = null;
            boolean wanted = false;
            for (ServerPlayer player : level.m_6907_()) {
                if (!thereFor(player, p)) continue;
                // The place is worked out once per person per pass: the standing figure's
                // position, or else the site found near the first player the course puts there.
                if (at == null) at = standing != null ? standing.m_20182_() : spot(level, p, player.m_20183_());
                // Without a spot, the next player tries again from his own position.
                if (at == null) continue;
                if (player.m_20182_().m_82554_(at) <= NEAR) { wanted = true; break; }
            }
            // A scene figure of the same person already stands there - no second one
            if (wanted && at != null && sceneFigureNear(level, p, at)) wanted = false;
            if (wanted) {
                LAST_WANTED.put(p.key(), now);
                // While he stands, the service is hidden again each pass in case its invisibility
                // was lost.
                if (standing == null) set(level, p, at);
                else if (p.master != null) hide(ClassicScenes.figure(level, p.serviceKey())); // keep the service hidden
            } else if (standing != null && now - LAST_WANTED.getOrDefault(p.key(), 0L) > LINGER) {
                ClassicScenes.removeFigure(level, p.key(), false);
                ClassicScenes.removeFigure(level, p.serviceKey(), false);
            }
        }
    }

    /** How near a scene figure of the same person counts as standing in his place. */
    static final double SAME_PERSON = 48.0;

    private static boolean sceneFigureNear(ServerLevel level, Person p, Vec3 at) {
        // Bulma has more than one model; any of them counts as her.
        Collection<String> types = p == Person.BULMA
                ? SaiyanScenes.BULMAS : List.of(p.figure);
        // Only other scene casts count; the contact's own "namek:" figures never block him.
        return !level.m_6249_(null, new AABB(at, at).m_82400_(SAME_PERSON),
                e -> !e.getPersistentData().m_128461_("dmzsparking.classicCast").isEmpty()
                        && !e.getPersistentData().m_128461_("dmzsparking.classicCast").startsWith("namek:")
                        && types.contains(SaiyanScenes.typeId(e))).isEmpty();
    }

    private static void set(ServerLevel level, Person p, Vec3 at) {
        String who = "Namek contact " + p.name();
        // Within the hold set after a failed landing, no spawn is tried at all.
        if (level.m_46467_() < HOME_HELD.getOrDefault(p.key(), 0L)) return;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(p.figure));
        if (!NearEntityPlacer.homeOpen(level, who, at, type)) return;
        if (!ClassicScenes.room(level, BlockPos.m_274446_(at), type)) {
            NearEntityPlacer.notHome(level, who, at, "furniture under or in the body");
            return;
        }
        Entity figure = ClassicScenes.spawnFigure(level, p.figure, at, null, -1, p.key(), false);
        if (figure == null) return;
        Entity service = null;
        if (p.master != null) {
            // The service stands where the figure landed, not at the planned point.
            service = ClassicScenes.spawnFigure(level, p.master, figure.m_20182_(), null, -1, p.serviceKey(), false);
            // A figure with a master never stands without its service body.
            if (service == null) { ClassicScenes.removeFigure(level, p.key(), false); return; }
            hide(service);
        }
        // Landed off the place: remove both and hold the spot for a while.
        if (offHome(figure, at) || (service != null && offHome(service, at))) {
            ClassicScenes.removeFigure(level, p.key(), false);
            ClassicScenes.removeFigure(level, p.serviceKey(), false);
            // 1200 ticks, one minute, before this person is tried again.
            HOME_HELD.put(p.key(), level.m_46467_() + HOME_RETRY);
            NearEntityPlacer.notHome(level, who, at, "the spawn moved him "
                    + String.format(Locale.ROOT, "%.1f", Math.hypot(figure.m_20185_() - at.f_82479_, figure.m_20189_() - at.f_82481_))
                    + " blocks off");
            return;
        }
        BlockPos feet = figure.m_20183_();
        DMZSparking.LOGGER.info("[Story] Namek contact {} at {} ({}) | below {}, feet {}, head {} | service {}",
                p.name(), feet.m_123344_(), p.site,
                level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                level.m_8055_(feet.m_6630_(2)).m_60734_(),
                p.master == null ? "none" : p.master);
    }

    /** Off his place by more than the slack. */
    static boolean offHome(Entity body, Vec3 home) {
        // For example, 1.5 off in x and 1.5 in z gives about 2.12, which is more than 2.0, so he
        // is off.
        return Math.hypot(body.m_20185_() - home.f_82479_, body.m_20189_() - home.f_82481_) > HOME_SLACK;
    }

    private static void hide(Entity service) {
        // Lasting invisibility without particles or icon
        if (service instanceof LivingEntity living
                && !living.m_21023_(MobEffects.f_19609_))
            living.m_7292_(new MobEffectInstance(MobEffects.f_19609_, -1, 0, false, false, false));
        // Invisible and without a shown name
        if (service != null) { service.m_6842_(true); service.m_20340_(false); }
    }

    /** Earth's masters of Namek people refuse while the player meets them on Namek; the Namek
     *  figures answer only to players they stand there for, and pass the click on to their
     *  hidden master body. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        String cast = event.getTarget().getPersistentData().m_128461_("dmzsparking.classicCast");
        // Only handled on the server; on the client the click to Earth's master is left alone.
        if (cast.isEmpty() && event.getTarget() instanceof MastersEntity m
                && event.getEntity() instanceof ServerPlayer clicker && !event.getLevel().m_5776_()) {
            Person p = byMaster(m.getMasterName());
            if (p != null && onNamekFor(clicker, p)) {
                event.setCanceled(true);
                // The event fires once per hand; both are cancelled, but the message goes out only
                // once.
                if (event.getHand() == InteractionHand.MAIN_HAND)
                    clicker.m_5661_(Component.m_264642_("message.dmzsparking.namek.contact.away",
                            // %s is the master's name.
                            "%s is on Namek with you right now - look for him there.",
                            m.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
            }
            return;
        }
        if (!cast.startsWith("namek:")) return;
        Person p = null;
        // Keys are unique per person, so at most one matches.
        for (Person each : Person.values()) if (cast.equals(each.key()) || cast.equals(each.serviceKey())) p = each;
        if (p == null || event.getLevel().m_5776_()
                || !(event.getEntity() instanceof ServerPlayer player)) {
            // Figures never take the vanilla interaction
            if (p != null && !cast.endsWith(":service")) event.setCanceled(true);
            return;
        }
        boolean service = cast.endsWith(":service");
        if (!thereFor(player, p)) {
            event.setCanceled(true);
            if (event.getHand() == InteractionHand.MAIN_HAND)
                player.m_5661_(Component.m_264568_("message.dmzsparking.namek.contact.busy",
                        "Not now - your own story has not brought you to this moment.")
                        .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // A click that reaches the hidden master body directly goes on uncancelled.
        if (service) return; // the master body handles the click itself
        // The figure passes the click on to its master body; Bulma has none and answers herself.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Entity master = ClassicScenes.figure(player.m_284548_(), p.serviceKey());
        // Bulma has no service body, so nothing is found under her service key and her line is
        // shown instead.
        if (master instanceof Mob mob) mob.m_6096_(player, InteractionHand.MAIN_HAND);
        else player.m_5661_(Component.m_264568_("message.dmzsparking.namek.contact.bulma",
                        "Bulma: \"Don't look at me - I'm not the one who fights. Ask Krillin or Gohan.\"")
                .m_130940_(ChatFormatting.WHITE), true);
    }

    /** Forget the timers when the server stops. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) { LAST_WANTED.clear(); HOME_HELD.clear(); }

    private static PlayerQuestData questData(ServerPlayer player) {
        // Without stats data there is no quest data, and the current quest counts as not accepted.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? null : data.getPlayerQuestData();
    }

    /** Checks that the skill purchase and the services carry the reach check (mixins). */
    public static List<String> wovenCheck() {
        List<String> out = new ArrayList<>();
        // Looks up a method name the mixin adds, to see whether it was applied. Each message names
        // a check that is missing; an empty list means both are in place.
        if (Arrays.stream(
                        UpdateSkillC2S.class.getDeclaredMethods())
                .noneMatch(m -> m.getName().contains("namekSkillReachApplied"))) {
            out.add("namek contacts: NamekSkillReachMixin is not woven into UpdateSkillC2S"
                    + " - the purchase would ignore who may buy");
        }
        if (Arrays.stream(
                        NPCActionC2S.class.getDeclaredMethods())
                .noneMatch(m -> m.getName().contains("namekServiceReachApplied"))) {
            out.add("namek contacts: NamekServiceReachMixin is not woven into NPCActionC2S"
                    + " - the services would ignore who may use them");
        }
        return out;
    }

    /** Checks the course reading, who stands when, the master lookup and Bulma's models. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        if (!between(17, 15).contains(22) || between(17, 15).contains(1)
                || between(17, 15).contains(16)
                || !between(7, 14).contains(20) || between(7, 14).contains(19)
                || between(7, 14).contains(15) || !between(7, 20).equals(Set.of(7, 8, 9, 10, 11, 20))
                || !between(1, 1).equals(Set.of(1)) || !between(15, 7).isEmpty()) {
            out.add("namek contacts: the quests' course is read wrong");
        }
        if (!there(Person.GOHAN, "frieza_saga:2", false, false)
                || there(Person.GOHAN, "frieza_saga:2", true, false)
                || there(Person.GOHAN, "frieza_saga:2", false, true) // not while a scene shows
                || there(Person.GOHAN, "frieza_saga:1", false, false)
                || there(Person.KRILLIN, "frieza_saga:16", false, false)
                || !there(Person.VEGETA, "frieza_saga:20", false, false)
                || there(Person.VEGETA, "frieza_saga:21", false, false)
                || there(Person.VEGETA, "frieza_saga:12", false, false)
                || !there(Person.PICCOLO, "frieza_saga:12", false, false)
                || there(Person.PICCOLO, "frieza_saga:22", false, false)
                || there(Person.VEGETA, "android_saga:1", false, false)
                || there(Person.VEGETA, null, false, false)
                || there(Person.VEGETA, "frieza_saga:x", false, false)) {
            out.add("namek contacts: someone stands in a fight, a scene, outside his part of the story, or not in his pause");
        }
        // Earth's masters of Namek people are found by name; other masters and null are not.
        if (byMaster("krillin") != Person.KRILLIN || byMaster("piccolo") != Person.PICCOLO
                || byMaster("goku") != null || byMaster("roshi") != null
                || byMaster(null) != null) {
            out.add("namek contacts: Earth's master of a Namek person is not told by his name, or another master is taken for one");
        }
        if (Person.BULMA.master != null || !Person.GOHAN.figure.equals("dragonminez:saga_kid_gohan")) {
            out.add("namek contacts: Bulma teaches, or Gohan looks other than in the Frieza scenes");
        }
        // Bulma's Namek model and her other model both count as her
        if (!"dmzsparking:saga_bulma_namek".equals(Person.BULMA.figure)
                || !SaiyanScenes.BULMAS.contains(Person.BULMA.figure)
                || !SaiyanScenes.BULMAS.contains("dragonminez:saga_bulma")) {
            out.add("namek contacts: Bulma wears another model than the Namek arc's, or a Bulma of the other model is not seen as her");
        }
        return out;
    }
}
