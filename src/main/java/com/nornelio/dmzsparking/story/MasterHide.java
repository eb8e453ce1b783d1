package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.MasterHideClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Hides place figures (masters and quest npcs) that stand for the same person as a scene's own body or as the
 * player's own quest enemy, player by player. The server works out the set of entity ids each player should not
 * see and sends it to the client whenever it changes; interaction and attacks on hidden entities are cancelled.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class MasterHide {

    /**
     * discriminator of the Hide message on the channel it is registered on; it has to differ from
     * every other message id on that channel.
     */
    static final int ID = 106;
    /**
     * every this many ticks the hidden sets are recomputed.
     */
    static final int EVERY = 10;
    /**
     * radius around a scene body or quest enemy in which doubles are looked for.
     */
    static final double REACH = 64.0;
    /**
     * name variants mapped to the one name a person is known by.
     */
    private static final Map<String, String> ALIAS = Map.of(
            "kaiosama", "kaio", "uranai_earth", "uranai", "chi_chi", "chichi",
            "ftrunks", "trunks", "mr_satan", "satan", "kid_trunks", "trunks",
            "goku_black", "black");
    /**
     * prefixes of an id that name an era or chapter rather than a person.
     */
    private static final List<String> ERA = List.of("saga_", "super_", "cl_", "mv_", "rof_", "u6_", "young_", "teen_", "kid_", "end_");
    /**
     * set by register and volatile so the server thread sees it; the tick does nothing while it is
     * still null.
     */
    private static volatile SimpleChannel channel;
    /**
     * per player the entity ids last sent - nothing is sent while the set stays the same.
     */
    private static final Map<UUID, Set<Integer>> SENT = new ConcurrentHashMap<>();

    private MasterHide() {
    }

    public static void register(SimpleChannel on) {
        on.messageBuilder(Hide.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Hide::encode).decoder(Hide::new)
                .consumerMainThread(Hide::handle).add();
        // published only after Hide is added, so a non-null channel always knows the message.
        channel = on;
    }

    /**
     * the person an entity stands for, from its npc id or else its type id; null for bodies that stand for nobody
     * (ids starting with "scene" or "quest", or empty ones).
     */
    public static String person(String typeId, String npcId) {
        // a non-empty npc id wins over the type id; a type id without a colon gives indexOf -1, so
        // the whole string is used.
        String n = npcId != null && !npcId.isEmpty() ? npcId
                : typeId == null ? "" : typeId.substring(typeId.indexOf(':') + 1);
        // master ids take only the alias lookup, with no era stripping or first-part cut, so
        // "master_kaiosama" gives "kaio".
        if (n.startsWith("master_")) {
            n = n.substring("master_".length());
            return ALIAS.getOrDefault(n, n);
        }
        // repeats until a pass strips nothing; one pass can strip several prefixes in list order,
        // so "saga_super_piccolo_orange" loses "saga_" and then "super_" and becomes
        // "piccolo_orange".
        for (boolean stripped = true; stripped; ) {
            stripped = false;
            // a known alias wins before any further era prefix is stripped
            if (ALIAS.containsKey(n)) return ALIAS.get(n);
            // no prefix is stripped from a name that is itself an alias, so "saga_kid_trunks"
            // stops at "kid_trunks", which gives "trunks", instead of losing "kid_".
            for (String e : ERA) if (n.startsWith(e) && !ALIAS.containsKey(n)) { n = n.substring(e.length()); stripped = true; }
        }
        // ids like "bulma_namek" that start with an aliased name
        for (Map.Entry<String, String> a : ALIAS.entrySet()) if (n.startsWith(a.getKey() + "_")) return a.getValue();
        // the person is the part before the first underscore, so "goku_end_base" gives "goku";
        // "quest_npc" without an npc id gives "quest" and so null.
        int cut = n.indexOf('_');
        String p = cut < 0 ? n : n.substring(0, cut);
        return p.isEmpty() || "scene".equals(p) || "quest".equals(p) ? null : ALIAS.getOrDefault(p, p);
    }

    /**
     * the person an entity stands for, or null - the quest npc's id first, then the type id.
     */
    public static String personOf(Entity e) {
        return e == null ? null : person(typeOf(e), e instanceof QuestNPCEntity q ? q.getNpcId() : null);
    }

    /**
     * the person a quest enemy stands for, only when the fight is the player's own; otherwise null.
     */
    static String foughtPerson(String typeId, boolean ours) {
        return ours ? person(typeId, null) : null;
    }

    /**
     * whether an entity is a place figure: a master_* entity of either mod or a quest npc with an id.
     */
    static boolean placeFigure(String typeId, String npcId) {
        // && binds tighter than ||, so a quest npc with a non-empty id counts whatever its type
        // is.
        return typeId != null && (typeId.startsWith("dragonminez:master_") || typeId.startsWith("dmzsparking:master_"))
                || npcId != null && !npcId.isEmpty();
    }

    /**
     * who gets the doubles hidden - the same rule as ClassicScenes.hears.
     */
    static boolean audience(boolean isOwner, boolean followsOwner, boolean ownersSide) {
        return ClassicScenes.hears(isOwner, followsOwner, ownersSide);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // runs at the end of every EVERY-th tick, e.g. ticks 0, 10 and 20.
        if (event.phase != TickEvent.Phase.END || server == null || channel == null
                || server.m_129921_() % EVERY != 0) return;

        // built from scratch on each run, so a double that is gone or no longer matches drops out
        // of the next set.
        Map<UUID, Set<Integer>> wanted = new HashMap<>();

        // scene bodies: place figures near a living scene body that stand for the same person
        for (ServerLevel level : server.m_129785_()) {
            // every cast entry is tried in every level; lookup by UUID finds the figure only in
            // its own level, and the other levels skip it.
            for (Map.Entry<String, UUID> f : ClassicScenes.castView().entrySet()) {
                UUID ownerId = ClassicScenes.ownerOf(f.getKey());
                Entity figure = ownerId == null ? null : level.m_8791_(f.getValue());
                // the owner has to be online
                var owner = ownerId == null || figure == null || !figure.m_6084_() ? null : server.m_6846_().m_11259_(ownerId);
                // the scene body's own type id decides the person, so "saga_piccolo" hides
                // "master_piccolo".
                String who = owner == null ? null : person(typeOf(figure), null);
                if (who == null) continue;
                List<Integer> doubles = new ArrayList<>();
                // the box reaches REACH blocks along each axis, a 128-block cube; other cast
                // bodies are left out, so one scene body is never hidden as another's double.
                for (Entity e : level.m_6249_((Entity) null, new AABB(figure.m_20182_(), figure.m_20182_()).m_82400_(REACH),
                        x -> x.m_6084_() && !(x instanceof Player) && !ClassicScenes.cast(x))) {
                    String npc = e instanceof QuestNPCEntity q ? q.getNpcId() : null;
                    if (placeFigure(typeOf(e), npc) && who.equals(person(typeOf(e), npc))) doubles.add(e.m_19879_());
                }
                if (doubles.isEmpty()) continue;
                // only players in the body's level can get its doubles hidden; controllerOf is
                // compared with the owner by reference.
                for (ServerPlayer p : level.m_6907_())
                    if (audience(p == owner, Stages.controllerOf(p) == owner, StoryController.fightsFor(p, owner.m_20149_())))
                        wanted.computeIfAbsent(p.m_20148_(), k -> new TreeSet<>()).addAll(doubles);
            }
        }

        // quest enemies of the player's own fight: place figures near them that stand for the same person
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            ServerLevel level = p.m_284548_();
            // a foe counts only when its scene owner's id string equals this one.
            String mine = Stages.controllerOf(p).m_20149_();
            // cast bodies are left to the scene loop above.
            for (Entity foe : level.m_6249_((Entity) null, p.m_20191_().m_82400_(REACH),
                    x -> x.m_6084_() && !(x instanceof Player) && x.getPersistentData().m_128441_("dmz_quest_key")
                            && !ClassicScenes.cast(x))) {
                String who = foughtPerson(typeOf(foe), mine.equals(StoryController.sceneOwnerOf(server, foe.getPersistentData())));
                if (who == null) continue;
                // the foe itself is excluded from its own search, so it is never hidden as its own
                // double.
                for (Entity e : level.m_6249_(foe, new AABB(foe.m_20182_(), foe.m_20182_()).m_82400_(REACH),
                        x -> x.m_6084_() && !(x instanceof Player))) {
                    String npc = e instanceof QuestNPCEntity q ? q.getNpcId() : null;
                    if (placeFigure(typeOf(e), npc) && who.equals(person(typeOf(e), npc))) wanted.computeIfAbsent(p.m_20148_(), k -> new TreeSet<>()).add(e.m_19879_());
                }
            }
        }

        // send only when the set has changed; an empty set is sent too so the client shows everything again
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // absent and empty count the same, so a player with nothing hidden before and nothing
            // now gets no packet.
            Set<Integer> now = wanted.getOrDefault(p.m_20148_(), Set.of());
            Set<Integer> before = SENT.getOrDefault(p.m_20148_(), Set.of());
            if (now.equals(before)) continue;
            // SENT only holds non-empty sets; the stored set is this run's fresh one and is not
            // changed afterwards.
            if (now.isEmpty()) SENT.remove(p.m_20148_()); else SENT.put(p.m_20148_(), now);
            // the TreeSet puts the ids in ascending order.
            channel.send(PacketDistributor.PLAYER.with(() -> p), new Hide(new ArrayList<>(now)));
            DMZSparking.LOGGER.info("[Story] {} sees {} place figure(s) hidden behind a scene's own body ({}).",
                    p.m_36316_().getName(), now.size(), now);
        }
    }

    /**
     * an unregistered type gives "", which person turns into null and placeFigure rejects.
     */
    private static String typeOf(Entity e) {
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return k == null ? "" : k.toString();
    }

    /**
     * whether the target is among the entities last hidden for this player.
     */
    static boolean hiddenFor(Player player, Entity target) {
        // checks against what was last sent, so the server blocks exactly what the client was told
        // to hide.
        Set<Integer> s = SENT.get(player.m_20148_());
        return s != null && target != null && s.contains(target.m_19879_());
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // only the server side cancels; client-side events pass through.
        if (!event.getLevel().m_5776_() && hiddenFor(event.getEntity(), event.getTarget()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!event.getLevel().m_5776_() && hiddenFor(event.getEntity(), event.getTarget()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!event.getEntity().m_9236_().m_5776_() && hiddenFor(event.getEntity(), event.getTarget()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // after a rejoin, the next run sends the whole set again.
        SENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedWorld(PlayerEvent.PlayerChangedDimensionEvent event) {
        // entity ids belong to the old level; clearing makes the next non-empty set in the new
        // level go out in full.
        SENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // the map is static and outlives a server in the same process, so a new server starts with
        // nothing marked as sent.
        SENT.clear();
    }

    /**
     * the client state: exactly these entities hidden for the one player, an empty list shows everything again.
     */
    public record Hide(List<Integer> ids) {

        /**
         * reads what encode writes, a varint count then one varint per id; both sides must change
         * together.
         */
        public Hide(FriendlyByteBuf buf) {
            this(buf.m_236845_(in -> in.m_130242_()));
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_236828_(ids, (out, value) -> out.m_130130_(value));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // runs on the main thread, and only on a physical client.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MasterHideClient.set(ids)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * checks of the person matching and hiding rules; returns a message per failed check.
     */
    public static List<String> selfTest() {
        // pure checks of the string rules that need no world; an empty list means every check
        // passed.
        List<String> out = new ArrayList<>();
        // ids that must stand for the same person
        String[][] same = {
                {"dragonminez:saga_piccolo", "dragonminez:master_piccolo"},
                {"dmzsparking:saga_super_piccolo_orange", "dragonminez:master_piccolo"},
                {"dragonminez:saga_yamcha", "dragonminez:master_yamcha"},
                {"dragonminez:saga_krillin", "dragonminez:master_krillin"},
                {"dragonminez:master_kaiosama", "dragonminez:master_kaiosama"},
                {"dragonminez:saga_goku_end_base", "dragonminez:master_goku"},
                {"dmzsparking:saga_cl_yamcha", "dragonminez:master_yamcha"},
                {"dragonminez:saga_teen_yamcha", "dragonminez:master_yamcha"},
                {"dragonminez:saga_ftrunks_base", "dragonminez:master_trunks"},
                {"dmzsparking:saga_super_broly", "dmzsparking:master_broly"},
                {"dmzsparking:saga_zamasu", "dmzsparking:master_zamasu"},
        };
        for (String[] s : same)
            if (person(s[0], null) == null || !person(s[0], null).equals(person(s[1], null)))
                out.add("master hide: " + s[0] + " (" + person(s[0], null) + ") is not seen as the same person as "
                        + s[1] + " (" + person(s[1], null) + ")");
        // scene bodies and quest npcs of the same name
        if (!"bulma".equals(person("dmzsparking:saga_bulma_namek", null))
                || !"bulma".equals(person("dragonminez:quest_npc", "bulma"))
                || !"chichi".equals(person("dragonminez:saga_chichi", null))
                || !"chichi".equals(person("dragonminez:quest_npc", "chi_chi")))
            out.add("master hide: a scene's Bulma or Chi-Chi is not the quest npc of the same name");
        // only the player's own fight hides the enemy's master
        if (!"goku".equals(foughtPerson("dragonminez:saga_goku_mid_ssj", true))
                || foughtPerson("dragonminez:saga_goku_mid_ssj", false) != null
                || !person("dragonminez:master_goku", null).equals(foughtPerson("dragonminez:saga_goku_mid_ssj", true)))
            out.add("master hide: the quest enemy of one's own fight does not hide his master, or another's fight hides it");
        // ids that must stand for different persons
        String[][] other = {
                {"dragonminez:saga_goku_black", "dragonminez:master_goku"},
                {"dragonminez:saga_gohan_end_base", "dragonminez:master_goku"},
                {"dmzsparking:saga_super_vegeta", "dragonminez:master_piccolo"},
        };
        for (String[] s : other)
            if (person(s[0], null) != null && person(s[0], null).equals(person(s[1], null)))
                out.add("master hide: " + s[0] + " would hide " + s[1] + " - another person");
        // which bodies count as place figures
        if (person("dmzsparking:scene_shenron", null) != null
                || !placeFigure("dragonminez:master_piccolo", null)
                || !placeFigure("dragonminez:quest_npc", "bulma")
                || placeFigure("dragonminez:saga_piccolo", null)
                || placeFigure("dragonminez:quest_npc", "")
                || !placeFigure("dmzsparking:master_zamasu", null)
                || placeFigure("dmzsparking:saga_zamasu", null))
            out.add("master hide: a body that is no master or place figure would be hidden, or a master would not");
        // who the doubles are hidden for
        if (!audience(true, false, false)
                || !audience(false, true, true)
                || audience(false, false, true)
                || audience(false, true, false))
            out.add("master hide: the master would be hidden for somebody outside the scene's player and party, or not for them");
        return out;
    }
}
