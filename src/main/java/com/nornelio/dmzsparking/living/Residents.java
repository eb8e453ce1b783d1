package com.nornelio.dmzsparking.living;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.origin.Islanders;
import com.nornelio.dmzsparking.origin.OriginBuilder;
import com.nornelio.dmzsparking.origin.OriginWorld;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The lifecycle of the people who live in the living worlds' towns: keeps them bound to their bodies,
 * holds them still during conversations, and probes the living data for what is wrong.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Residents {

    /** The key that marks a resident body. */
    public static final String BODY = "dmzsparking.resident";

    /** The key of the residents' voice. */
    public static final String VOICE = "dmzsparking.voice";

    /** The residents' id. */
    static final String ID = "dmzsparking_resident";

    /** The hold key of a scene; it stands beside the speech holds under {@link #TALK}. */
    static final String SCENE = "scene";

    /** The prefix of the speech holds, one per player. */
    static final String TALK = "talk:";

    /** The longest one conversation holds a person, in ticks. */
    public static final long TALK_HOLD = 400L;

    private Residents() {}

    /** The figure's UUID. */
    public static UUID markOf(QuestNPCEntity figure) {
        return figure.m_20148_();
    }

    /** No resident has a fixed spot to speak from; always null.*/
    public static BlockPos spotOf(String voice) {
        return null;
    }

    /**
     * Holds the named person still until {@code until}. Returns his body when he is here and is a
     * {@link SaiyanResident}, null otherwise.
     */
    public static SaiyanResident hold(ServerLevel level, String name, long until) {
        Life life = Village.lifeOf(level, name);
        if (life == null) return null;
        life.hold(until);
        // The hold is set even when null is returned because his body is not a SaiyanResident.
        return life.self instanceof SaiyanResident body ? body : null;
    }

    /** Is the hold still live at {@code now}.*/
    public static boolean held(long until, long now) {
        // A hold ending exactly at now is already over. For example, held(500, 500) is false,
        // while held(500, 499) is true.
        return now < until;
    }

    private static final Map<UUID, Set<Life>> TALKING = new ConcurrentHashMap<>();

    /**
     * Sets or clears one caller's hold, drops the expired ones, and returns the longest standing hold,
     * or 0 when none is left.
     */
    static long holdOf(Map<String, Long> holds, String by, long until, long now) {
        // A time at or before now closes this caller's hold instead of setting it. This is how
        // callers end a hold, for example with 0.
        if (until > now) {
            holds.put(by, until);
        } else {
            holds.remove(by);
        }
        // Expired holds of every caller are dropped here, using the same rule as held(): an end
        // equal to now counts as expired.
        holds.values().removeIf(end -> end <= now);
        // This is the latest end still standing, so one caller closing never shortens another's
        // hold. It is 0 when no hold is left.
        return holds.values().stream().mapToLong(Long::longValue).max().orElse(0L);
    }

    /** Begins or ends a conversation between the named person and a player.*/
    public static void talk(ServerLevel level, String name, UUID player, long until) {
        Life life = Village.lifeOf(level, name);
        if (life != null) talk(life, player, until);
    }

    /**
     * Holds the person for the player until {@code until}, at most {@link #TALK_HOLD} ticks from now,
     * and remembers the conversation so it can be closed when the player leaves.
     */
    static void talk(Life life, UUID player, long until) {
        // The hold is capped at TALK_HOLD ticks from now. At game time 1000, a request for 2000
        // gives 1400, and a request for 0 stays 0, which closes the hold.
        long bounded = Math.min(until, life.level().m_46467_() + TALK_HOLD);
        // Each player gets his own key, so two players talking to the same person hold him apart
        // from each other.
        life.hold(TALK + player, bounded);
        // Only live holds are remembered for logout. A closed hold is forgotten so that logout
        // does not touch it again.
        if (held(bounded, life.level().m_46467_())) TALKING.computeIfAbsent(player, id -> ConcurrentHashMap.newKeySet()).add(life);
        else { Set<Life> held = TALKING.get(player); if (held != null) held.remove(life); }
    }

    /** A player who logs out releases everyone he was talking to.*/
    @SubscribeEvent
    public static void onTalkerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID player = event.getEntity().m_20148_();
        // The player's set is removed before it is released, so a later logout finds nothing left
        // to release.
        Set<Life> held = TALKING.remove(player);
        // 0 is a closing time, as in talk(). Only this player's key is closed, so other players'
        // holds and a scene's hold stand.
        if (held != null) held.forEach(life -> life.hold(TALK + player, 0L)); }

    /**
     * Checks the hold rule: one player's closing leaves another's hold and a scene's hold standing, and
     * nothing holds past its time. Returns what is wrong; empty when the rule holds.
     */
    public static List<String> holdCheck() {
        Map<String, Long> h = new HashMap<>();
        // Worked run: a holds to 500 and b to 600, giving 600. Then a closes, leaving 600, and b
        // closes, leaving 0 with an empty map.
        String a = TALK + new UUID(0L, 1L); String b = TALK + new UUID(0L, 2L);
        boolean bothHold = holdOf(h, a, 500L, 100L) == 500L && holdOf(h, b, 600L, 200L) == 600L;
        boolean aClosesBStays = holdOf(h,a,0L, 250L) == 600L;
        boolean bClosesFree = holdOf(h,b, 0L,260L) == 0L && h.isEmpty();
        // A scene holds to 5000 while a holds to 700. Closing a at 400 leaves 5000. At 5000 the
        // scene itself expires, so the map empties and the result is 0.
        holdOf(h, SCENE, 5000L, 300L); holdOf(h, a,700L,300L);
        boolean sceneOutlastsWord = holdOf(h,a,0L,400L) == 5000L; boolean runsOut = holdOf(h,b,0L,5000L) == 0L && h.isEmpty();
        if (bothHold && aClosesBStays && bClosesFree && sceneOutlastsWord && runsOut) return List.of();
        return List.of("a conversation could end another player's word or a scene's hold - or keep a person past its time");
    }

    /** Binds a village's persons when its chunk arrives; idempotent.*/
    public static void chunkBuilt(ServerLevel level, OriginWorld world, ChunkPos pos) {
        ensure(level, world);
    }

    public static void ensure(ServerLevel level, OriginWorld world) {
        // On the island, a spot counts once the builder reports it ready. Other living worlds test
        // for standing ground instead (see onLevelTick).
        Village.ensure(level, at -> OriginBuilder.ready(level, world, at, 0));
    }

    /**
     * A spot stands when there is solid ground under the feet and room for feet and head.
     */
    static boolean groundStands(ServerLevel level, BlockPos spot) {
        BlockPos at = Acts.ground(level, spot);
        return !level.m_8055_(at.m_7495_()).m_60812_(level, at.m_7495_()).m_83281_()
                && level.m_8055_(at).m_60812_(level, at).m_83281_() && level.m_8055_(at.m_7494_()).m_60812_(level, at.m_7494_()).m_83281_(); }

    /** Every 100 ticks, while players are present, keeps the living worlds' persons bound.*/
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // The work runs only on ticks divisible by 100, so time 300 runs and 301 is skipped. It is
        // also skipped when the level has no players.
        if (level.m_46467_() % 100L != 0L || level.m_6907_().isEmpty()) return;
        if (level.m_46472_().equals(OriginWorld.NAMEK.dimension())) ensure(level, OriginWorld.NAMEK);
        else if (LivingData.of(level.m_46472_()).isPresent()) {
            // On Vegeta the residents wait until VegetaArrival lets them out.
            if (VegetaArrival.isVegeta(level.m_46472_()) && !VegetaArrival.residentsMay(level)) return;
            // Population runs before Village.ensure, and spots are accepted only where
            // groundStands holds.
            Population.pass(level); Village.ensure(level, at -> groundStands(level, at)); }
    }

    /** Logs and returns the village census.*/
    public static String census(ServerLevel level) {
        String line = Village.census(level);
        DMZSparking.LOGGER.info("[Living] census - {}", line); return line;
        }


    /**
     * Everything the living layer owes the island's town, in one place: its data, skins, movement rules
     * and lines. Returns what is wrong; empty means all is in order.
     */
    public static String probe() {
        StringBuilder wrong = new StringBuilder();
        // This probe covers the island alone. The other data worlds go through probeWorlds.
        LivingData.World world = LivingData.of(OriginWorld.NAMEK.dimension()).orElse(null);
        if (world == null) return "the island's living data does not load; ";
        wrong.append(LivingData.probe(world));

        for (LivingData.Person p : world.persons()) {
            // A person's skin must not be one of the quest figures' textures, so he is never
            // mistaken for one of them.
            if (Islanders.textures().contains(LivingData.texture(p.skin()))) wrong.append(p.id()).append(" wears a quest figure's skin; ");
        }

        // The arrival rule matches vanilla's tolerance.
        if (!Acts.Stride.arrived(0.45, 0.45, 0.0) || !Acts.Stride.arrived(1.0, 0.3, 0.9)
                || Acts.Stride.arrived(1.2, 0.0, 0.0) || Acts.Stride.arrived(0.2, 0.2, 2.0)) {
            wrong.append("the arrival rule is not vanilla's tolerance; ");
        }

        // The last straight step spans the gap vanilla's path leaves before a point counts as reached.
        if (!Acts.Stride.straight(1.75, 0.0) || !Acts.Stride.straight(1.6, 1.0) || !Acts.Stride.straight(1.6, -0.5)
                || Acts.Stride.straight(1.6, -2.0) || Acts.Stride.straight(2.5, 0.0)) {
            wrong.append("the last straight step is not the gap vanilla's path leaves; ");
        }
        // The last straight step never walks through a block or off an edge.
        if (!Acts.Stride.straightOpen(false, 0.0) || !Acts.Stride.straightOpen(false, 0.5) || !Acts.Stride.straightOpen(false, 1.0)
                || Acts.Stride.straightOpen(false, 1.5) || Acts.Stride.straightOpen(false, Double.MAX_VALUE) || Acts.Stride.straightOpen(true, 0.0)) {
            wrong.append("the last straight step would walk through a block or off an edge; ");
        }
        // A lunge must end close enough to the partner, but not on top of him.
        double lunge = 0.6607929515418502;
        // 2.4 - 0.6607929515418502 ≈ 1.74, which lies inside the accepted 1.2 to 2.0.
        double close = 2.4 - lunge;
        if (close < 1.2 || close > 2.0) {
            wrong.append("a lunge ends ").append(close).append(" from the partner; ");
        }
        // Every shared topic has lines.
        for (String topic : new String[]{"greet.elder", "greet.lessons",
                "greet.spar", "greet.leaving", "greet.plain", "hit", "kata",
                "rest", "alone", "talk", "visit", "spar.start",
                "spar.answer", "spar.call", "spar.end",
                "watch.cheer", "watch.won", "watch.lost", "watch.students", "work.wache"}) {
            if (Speech.LINES.getOrDefault(topic, 0) <= 0) wrong.append("no lines for ").append(topic).append("; ");
        }
        // Every line has its text in the language file.
        try (InputStream in = Residents.class
                .getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            // A missing language file reads as empty JSON, so every line and name is reported as
            // missing instead of failing.
            JsonObject lang = in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Speech.LINES.forEach((topic, n) -> {
                for (int i = 0; i < n; i++) if (!lang.has(Speech.key(topic, i))) {
                    wrong.append("line ").append(Speech.key(topic, i)).append(" missing; ");
                }
            });
            // Every person has a name.
            for (LivingData.Person p : world.persons()) {
                if (!lang.has("resident.dmzsparking." + p.id())) {
                    wrong.append("no name for ").append(p.id()).append("; ");
                }
            }
        } catch (Exception e) {
            // A parse failure becomes one entry here. The role checks below still run afterwards.
            wrong.append("language file unreadable: ").append(e).append("; ");
        }

        // Every role has click lines, and every work step has work lines.
        for (LivingData.Role role : world.roles().values()) {
            if (Speech.LINES.getOrDefault("click." + role.id(), 0) <= 0) {
                wrong.append("no lines for click.").append(role.id()).append("; ");
            }
            for (LivingData.Step step : role.steps()) {
                if (step.work() != null && Speech.LINES.getOrDefault("work." + step.work(), 0) <= 0) {
                    wrong.append("no lines for work.").append(step.work()).append("; ");
                }
            }
        }
        // Each entry ends in "; ", so an empty string means nothing was found.
        return wrong.toString();
    }

    /**
     * Checks each given data world's living data, names, lines and looks; then that the island still
     * reads as before, and that rounds, saved looks and look seeds behave. Returns what is wrong; empty
     * means all is in order.
     */
    public static String probeWorlds(String... dataDimensions) {
        StringBuilder wrong = new StringBuilder();
        // Unlike probe(), an unreadable language file stops this whole probe at once and returns
        // only that entry.
        JsonObject lang; try (InputStream in = Residents.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            lang = in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) { return "language file unreadable: " + e + "; "; }
        for (String dimension : dataDimensions) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.m_135820_(dimension));
            LivingData.World world = LivingData.base(key).orElse(null);
            if (world == null) { wrong.append(dimension).append(": living data does not load; "); continue; }
            String data = LivingData.probe(world);
            if (!data.isEmpty()) wrong.append(dimension).append(": ").append(data);
            for (LivingData.Person p : world.persons()) {
                if (!lang.has(LivingData.nameKey(world, p))) wrong.append(p.id()).append(": no name ").append(LivingData.nameKey(world, p)).append("; ");
                LivingData.Role role = world.roles().get(p.role());
                // A person whose role is not in the data skips the line and look checks below.
                if (role == null) continue;
                // Click and work lines are looked up under the world's own topics.
                if (Speech.LINES.getOrDefault(Speech.topic(world, "click." + role.voice()), 0) <= 0) {
                    wrong.append(p.id()).append(": no lines for click.").append(role.voice()).append("; ");
                }
                for (LivingData.Step talking : role.steps()) {
                    if (talking.work() != null && Speech.LINES.getOrDefault(Speech.topic(world, "work." + talking.work()), 0) <= 0) {
                        wrong.append(role.id()).append(": no lines for work.").append(talking.work()).append("; ");
                    }
                }
                // A person without a set look gets a rolled one: it must be repeatable, survive saving,
                // stay inside its outfit's frame and not double a known figure.
                SaiyanLook.Outfit outfit = world.looks() == null ? null : world.looks().outfit(role.outfit());
                if (outfit != null && p.look() == null) {
                    // Both rolls use the same fixed seed and person id, so any difference between
                    // them comes from roll itself.
                    SaiyanLook rolled = SaiyanLook.roll(SaiyanLook.seed(4711L, p.id()), world.looks(), outfit);
                    if (!rolled.equals(SaiyanLook.roll(SaiyanLook.seed(4711L, p.id()), world.looks(), outfit))) {
                        wrong.append(p.id()).append(": the same seed rolls two looks; ");
                    }
                    if (!rolled.equals(SaiyanLook.load(rolled.save()))) {
                        wrong.append(p.id()).append(": the look does not survive its saved form; ");
                    }
                    String outside = LookProbe.outside(rolled, world.looks(), outfit);
                    if (outside != null) {
                        wrong.append(p.id()).append(": a look outside the frame - ").append(outside).append("; ");
                    }
                    String figure = world.looks().resembles(rolled);
                    if (figure != null) wrong.append(p.id()).append(": the first look doubles ").append(figure).append("; ");
                }
            }
            // Every line under the world's speech topic has its text.
            Speech.LINES.forEach((key1, n) -> {
                // Only topics under this world's speech prefix are checked. A world without speech
                // checks none here.
                if (world.speech() == null || !key1.startsWith(world.speech() + ".")) return;
                for (int i = 0; i < n; i++) if (!lang.has(Speech.key(key1, i))) {
                    wrong.append("line ").append(Speech.key(key1, i)).append(" missing; ");
                }
            });
            wrong.append(LookProbe.probe(world));
        }
        // The island keeps reading exactly as before.
        LivingData.World namek = LivingData.of(OriginWorld.NAMEK.dimension()).orElse(null);
        if (namek == null) wrong.append("the island's living data does not load; ");
        else {
            // The island must have no speech, looks or settlements, so its persons keep their
            // plain name keys and topics.
            if (namek.speech() != null || namek.looks() != null || !namek.settlements().isEmpty()) wrong.append("the island reads lines, looks or settlements it never had; ");
            for (LivingData.Person p : namek.persons()) {
                if (!p.namekian() || !LivingData.nameKey(namek, p).equals("resident.dmzsparking." + p.id())
                        || !Speech.topic(namek, "click." + p.role()).equals("click." + p.role())
                        || !namek.roles().get(p.role()).voice().equals(p.role())) wrong.append(p.id()).append(" is read otherwise than before; ");
            }
            for (LivingData.Role role : namek.roles().values()) {
                for (LivingData.Step step : role.steps()) {
                    if (step.pendulum()) wrong.append(role.id()).append(": a round there and back on the island; ");
                }
            }
            for (LivingData.Place p : namek.places().values()) {
                if (p.passBy()) wrong.append(p.id()).append(": a pass-by point on the island; ");
            }
        }
        // A round is walked in the order the data lays it out, there and back when it is a pendulum.
        if (!Acts.Patrol.order(3,1,false).equals(List.of(1,2,0))
                || !Acts.Patrol.order(4,0,false).equals(List.of(0,1,2,3)) || !Acts.Patrol.order(4,0,true).equals(List.of(0,1,2,3))
                || !Acts.Patrol.order(4,3,true).equals(List.of(3,2,1,0)) || !Acts.Patrol.order(5,1,true).equals(List.of(1,0,1,2,3,4))
                || !Acts.Patrol.order(5,3,true).equals(List.of(3,4,3,2,1,0)) || !Acts.Patrol.order(1,0,true).equals(List.of(0))) {
            wrong.append("a round is not walked in the order the data lays out; ");
        }
        // An empty saved look is no look; a partial one falls back to the default for missing fields.
        if (SaiyanLook.load(new CompoundTag()) != null) wrong.append("an empty saved look is read as a look; ");
        CompoundTag old = new CompoundTag();
        // Only Hair is set, so armor and size must come from SaiyanLook.DEFAULT.
        old.m_128405_("Hair", 13);
        SaiyanLook partial = SaiyanLook.load(old);
        if (partial == null || partial.hairId() != 13 || !partial.armor().equals(SaiyanLook.DEFAULT.armor())
                || partial.size() != SaiyanLook.DEFAULT.size()) wrong.append("a saved look with missing fields does not fall back to the default; ");
        // The seed must change with both the person id and the world seed, or two people or two
        // worlds would roll the same look.
        if (SaiyanLook.seed(1L, "a") == SaiyanLook.seed(1L, "b") || SaiyanLook.seed(1L, "a") == SaiyanLook.seed(2L, "a")) {
            wrong.append("look seeds do not tell people or worlds apart; ");
        }
        return wrong.toString();
    }
}
