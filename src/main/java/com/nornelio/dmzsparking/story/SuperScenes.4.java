package com.nornelio.dmzsparking.story;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Die Super-Szenen der Saga: Kampf am Quest-Gegner mit Figuren, Beats, Formwechseln und Zeilen.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperScenes {

    enum Pose { STAND, DOWN, GONE }

    /** Eine Szenenzeile: Schluessel, Sprecher (leer fuer keinen) und Text. */
    record Line(String key, String speaker, String text) {
        /**
         * An empty speaker is passed on as null, meaning the line has no speaker.
         */
        Component shown() { return ClassicScenes.line(key, speaker.isEmpty() ? null : speaker, text); }
    }

    /** Ein Formwechsel ab dem Lebensanteil {@code at}: die neue Form, ob sie faellt, und ihre
     *  Zeilen. */
    record Turn(double at, String form, boolean falls, List<Line> lines) {}

    static final Map<String, Scene> SCENES;

    /** Ein laufender Kampf an einer Quest. */
    static final class Fight {
        final String quest;
        final ResourceKey<Level> dimension;
        final UUID owner;
        int beat;
        boolean resumed;
        /** Die Kampfposition jeder Figur; entsteht, sobald der Gegner zum ersten Mal gefunden ist. */
        final Map<String, Vec3> spots = new HashMap<>();
        /** Figuren, die die Welt schon als Quest-NPC stellt - sie werden nicht gebaut. */
        final Set<String> worlds = new HashSet<>();
        /** Figuren, die hier nicht gestellt und nicht heimgeholt werden. */
        final Set<String> scripted = new HashSet<>();
        Vec3 enemy;
        Vec3 fell;
        boolean held;

        Fight(String quest, ResourceKey<Level> dimension, UUID owner, int beat) {
            this.quest = quest;
            this.dimension = dimension;
            this.owner = owner;
            this.beat = beat;
        }
    }
    private static final Map<UUID, Fight> FIGHTS;

    /** Wann jede Figur zuletzt heimgeholt wurde (Server-Zeit). */
    private static final Map<String, Long> HOMED;

    /** Raeumt die Ally-Kaempfe und alle Figuren des Besitzers ab. */
    static void removeFigures(ServerLevel level, UUID owner) {
        AllyFight.forget(owner);
        // Both the standing and the lying copy of every figure type are removed.
        for (String figure : TYPE.keySet()) {
            ClassicScenes.removeFigure(level, key(owner, figure, false), false);
            ClassicScenes.removeFigure(level, key(owner, figure, true), false);
        }
    }

    private static void fight(ServerPlayer player, ServerLevel level, String quest) {
        Scene s = SCENES.get(quest);
        List<LivingEntity> enemies = enemies(level, player, quest);
        LivingEntity enemy = enemies.isEmpty() ? null : enemies.get(0);
        if (enemy == null) {
            release(player); // kein Gegner mehr in Reichweite
            return;
        }
        Fight fight = FIGHTS.get(player.m_20148_());
        if (fight == null || !fight.quest.equals(quest)) {
            // The previous quest's fight is closed before the new one replaces it in FIGHTS.
            if (fight != null) {
                // Andere Quest: den alten Kampf abschliessen.
                depart(player, levelOf(player, fight), quest, fight.quest);
            }
            // Der Startbeat richtet sich nach dem schon Erzaehlten.
            fight = new Fight(quest, level.m_46472_(), player.m_20148_(),
                    startBeat(ClassicScenes.phase(player, toldKey(quest)), quest));
            FIGHTS.put(player.m_20148_(), fight);
        }
        // The spots are worked out only once per fight, when the enemy is first found; fight.enemy
        // stays fixed after that, while fell follows the enemy on every call.
        if (fight.enemy == null) {
            // Wartet eine Figur am Gegnerplatz, tritt der Gegner an ihre Stelle.
            for (LivingEntity e : enemies) {
                // Each enemy checks for a figure already waiting at its place; the enemy takes
                // over that figure's position and yaw, and the figure is removed so the two do not
                // stand side by side.
                String stand = ClassicScenes.twin(level, player.m_20148_(),
                        e.m_6095_(), e.m_20182_());
                Entity in = stand == null ? null : ClassicScenes.figure(level, stand);
                if (in != null) {
                    e.m_7678_(in.m_20185_(), in.m_20186_(), in.m_20189_(), in.m_146908_(), 0f);
                    ClassicScenes.removeFigure(level, stand, false);
                    SaiyanScenes.tor3(level, player, quest + " " + SaiyanScenes.typeId(e)
                            + " steps in where the one who waited stood",
                            e.m_20183_(), "the waiting figure's own spot", true,
                            player.m_20182_().m_82554_(e.m_20182_()));
                }
            }
            fight.enemy = enemy.m_20182_();
            // Verbuendete auf der einen, Rivalen auf der anderen Seite des Gegners.
            List<Vec3> mine = SaiyanScenes.allySpots(fight.enemy, player.m_20182_(), 12.0, s.allies.size());
            List<Vec3> theirs = SaiyanScenes.allySpots(fight.enemy, player.m_20182_(), -12.0, s.rivals.size());
            for (int i = 0; i < s.allies.size(); i++) {
                fight.spots.put(s.allies.get(i), KaiCall.onTop(level, mine.get(i)));
            }
            for (int i = 0; i < s.rivals.size(); i++) {
                fight.spots.put(s.rivals.get(i), KaiCall.onTop(level, theirs.get(i)));
            }
            // Bei Formwechseln teilen alle Formen den Platz des Kaempfers; steht er schon nahe,
            // gilt seine Stelle.
            if (!s.turns.isEmpty()) {
                Entity there = ClassicScenes.figure(level, key(player.m_20148_(), s.fighter, false));
                // A fighter figure already within 48 blocks of the enemy keeps its own position
                // instead of the planned spot.
                if (there != null && there.m_20182_().m_82554_(fight.enemy) <= 48) {
                    fight.spots.put(s.fighter, there.m_20182_());
                }
                for (Turn t : s.turns) {
                    // putIfAbsent keeps any form that already has its own spot; every other form
                    // shares the fighter's spot, so a form change appears where the fighter stood.
                    fight.spots.putIfAbsent(t.form(), fight.spots.get(s.fighter));
                }
            }
            // Figuren aus dem Opening werden uebernommen, wenn sie nahe stehen oder sitzen.
            for (String figure : List.copyOf(fight.spots.keySet())) {
                String pre = SuperTakes.key(player.m_20148_(), figure);
                Entity there = ClassicScenes.figure(level, pre);
                if (there != null && (there.m_20182_().m_82554_(fight.enemy) <= 48
                        || Sidelines.seated(level.m_46472_(), there.m_20182_()))) {
                    ClassicScenes.takeOver(level, pre, key(player.m_20148_(), figure, false), false);
                    fight.spots.put(figure, there.m_20182_());
                }
            }
            // Stellt die Welt die Figur schon als NPC, wird sie nicht gebaut.
            for (String figure : fight.spots.keySet()) {
                // Figures already present in the world as quest NPCs within 96 blocks of the enemy
                // are only recorded here; the figure loop skips them.
                if (worldHas(level, fight.enemy, npcOf(figure))) {
                    fight.worlds.add(figure);
                }
            }
            // Das Namensschild nur, wenn die Quest keinen eigenen Ort hat.
            if (Encounters.siteOf(quest) == null) {
                for (ServerPlayer p : ClassicScenes.audience(level, enemy.m_20182_(), player)) {
                    Encounters.plate(p, enemy, quest);
                }
            }
            SaiyanScenes.tor3(level, player, quest + " figures (" + level.m_46472_().m_135782_() + ")"
                    + (fight.worlds.isEmpty() ? "" : ", the world's own " + fight.worlds),
                    BlockPos.m_274446_(fight.enemy), "figures " + Math.round(12.0)
                    + " from the quest's enemy", true, player.m_20182_().m_82554_(fight.enemy));
        }
        // Waehrend des Openings halten die Gegner still.
        boolean waiting = SuperTakes.arriving(player.m_20148_())
                || fight.beat < 1 && !s.opening.isEmpty();
        if (waiting) {
            for (LivingEntity e : enemies) {
                // Each call extends the hold to 40 ticks ahead, so it runs out on its own if calls
                // stop.
                ClassicScenes.holdWhileSpeaking(e, level.m_46467_() + 40L);
                e.m_6842_(SuperTakes.standIns(s));
            }
            fight.held = true;
        } else if (fight.held && !SuperTakes.running(player.m_20148_())) {
            // Das Opening ist durch: die Gegner freigeben.
            for (LivingEntity e : enemies) {
                e.m_6842_(false);
                ClassicScenes.release(e);
            }
            fight.held = false;
        }
        double health = shareOf(enemies);
        fight.fell = enemy.m_20182_(); // die letzte Stelle des Gegners
        // Scenes with an opening need the player closer (24 blocks) than scenes without one (48).
        boolean near = player.m_20182_().m_82554_(enemy.m_20182_())
                <= (s.opening.isEmpty() ? 48.0 : 24.0);
        // Einmal je Kampf: einen gespeicherten Beat wieder aufnehmen.
        if (!fight.resumed && health >= 0) {
            fight.beat = SceneResume.resume(fight.beat, SceneResume.saved(player, "superBeat",
                    quest, SceneResume.attempt(player, quest)),
                    SceneResume.settle(0, b -> nextBeat(s, b, true, health)));
            fight.resumed = true;
        }
        // The beat is saved only when it changes, and beat() gets the old value so it can work out
        // which moments were passed in between.
        int before = fight.beat;
        fight.beat = nextBeat(s, fight.beat, near, health);
        if (fight.beat != before) {
            SceneResume.save(player, "superBeat", quest,
                    SceneResume.attempt(player, quest), fight.beat);
            beat(level, player, s, fight, enemy, before);
        }
        SuperTakes.fight(player, level, s, fight, enemies);
        // Nur noch stehende Gegner zaehlen als Ziele der Mitkaempfer.
        List<LivingEntity> foes = new ArrayList<>();
        for (LivingEntity e : enemies) {
            if (!ClassicEnds.isDown(e)) {
                foes.add(e);
            }
        }
        for (String figure : fight.spots.keySet()) {
            // Von der Welt gestellte und anderweitig gefuehrte Figuren baut diese Schicht nicht.
            if (fight.worlds.contains(figure) || fight.scripted.contains(figure)) {
                continue;
            }
            Pose pose = pose(s, fight.beat, figure);
            // Wer umkommt, wird nicht hingelegt, sondern vergeht einmal.
            if (pose == Pose.DOWN && s.exit(figure) == Regie.Exit.PERISHES) {
                String up = key(player.m_20148_(), figure, false);
                if (ClassicScenes.figure(level, up) != null
                        && !ClassicScenes.showing(up + ".perish")) {
                    SceneFx.perish(level, up);
                }
                continue;
            }
            place(level, player.m_20148_(), figure, pose, fight.spots.get(figure), fight.enemy);
            if (pose == Pose.DOWN && (form(s, figure) || !s.turns.isEmpty())) {
                MomentNet.hold(ClassicScenes.figure(level,
                        key(player.m_20148_(), figure, true)), MomentPose.Posture.LIE, true);
            }
            // Kaempft die Figur gerade nicht, wird sie auf ihrem Platz gehalten.
            if (pose == Pose.STAND && !AllyFight.step(ClassicScenes.figure(level,
                    key(player.m_20148_(), figure, false)), player.m_20148_(),
                    fights(s, fight.beat, figure) ? foes : List.of())) {
                home(level, player, figure, fight);
            }
        }
    }

    /**
     * Der gemeinsame Lebensanteil aller Gegner; {@code -1}, wenn keiner Lebenspunkte hat.
     */
    static double shareOf(List<LivingEntity> enemies) {
        // Enemies with no max health add nothing, and negative health counts as 0. Example: 50/100
        // and 0/200 give 50/300, about 0.17.
        double health = 0, max = 0;
        for (LivingEntity e : enemies) {
            if (e.m_21233_() > 0) {
                health += Math.max(0, e.m_21223_());
                max += e.m_21233_();
            }
        }
        return share(health, max);
    }

    /** Anteil von {@code health} an {@code max}; {@code -1} ohne Maximum. */
    static double share(double health, double max) {
        // An empty list or all-zero maxima give -1, which callers read as "health unknown".
        return max > 0 ? health / max : -1;
    }

    /** Alle lebenden Gegner dieser Quest und dieses Besitzers in Reichweite, naechste zuerst. */
    private static List<LivingEntity> enemies(ServerLevel level, ServerPlayer player, String quest) {
        List<LivingEntity> out = new ArrayList<>();
        String owner = player.m_20149_();
        // Enemies must carry this quest's key and belong to this player as scene owner; the search
        // box reaches 96 blocks around the player.
        for (Entity e : level.m_6249_(null,
                player.m_20191_().m_82400_(96),
                x -> x instanceof LivingEntity && x.m_6084_()
                        && quest.equals(id(x.getPersistentData().m_128461_("dmz_quest_key")))
                        && owner.equals(StoryController.sceneOwnerOf(
                                level.m_7654_(), x.getPersistentData())))) {
            out.add((LivingEntity) e);
        }
        // Sorted by squared distance to the player, so get(0) in fight() is the nearest enemy.
        out.sort((a, b) -> Double.compare(a.m_20280_(player), b.m_20280_(player)));
        return out;
    }

    /** Steht der Quest-NPC der Figur schon in der Naehe des Kampfs? */
    private static boolean worldHas(ServerLevel level, Vec3 at, String npc) {
        return !level.m_6443_(QuestNPCEntity.class,
                new AABB(at, at).m_82400_(96),
                x -> npc.equals(x.getNpcId())).isEmpty();
    }

    /** Stellt die Figur stehend, liegend oder gar nicht hin. */
    private static void place(ServerLevel level, java.util.UUID owner, String figure, Pose pose,
                              Vec3 spot, Vec3 enemy) {
        String up = key(owner, figure, false);
        String down = key(owner, figure, true);
        switch (pose) {
            case STAND -> {
                ClassicScenes.spawnFigure(level, TYPE.get(figure), spot, enemy, -1, up, false);
                ClassicScenes.removeFigure(level, down, false);
            }
            case DOWN -> {
                // Liegend dort, wo er zuletzt stand.
                Entity standing = ClassicScenes.figure(level, up);
                // A figure that goes down lies where its standing body last was, or on its spot if
                // there is no standing body.
                Vec3 at = standing == null ? spot : standing.m_20182_();
                ClassicScenes.spawnFigure(level, TYPE.get(figure), at, enemy, -1, down, true);
                ClassicScenes.removeFigure(level, up, false);
            }
            case GONE -> {
                ClassicScenes.removeFigure(level, up, false);
                ClassicScenes.removeFigure(level, down, false);
            }
            default -> { }
        }
    }

    /**
     * Bringt eine Figur auf ihre Kampfposition zurueck, wenn sie mehr als 4 Bloecke davon ist.
     */
    private static void home(ServerLevel level, ServerPlayer owner, String figure, Fight fight) {
        String k = key(owner.m_20148_(), figure, false);
        Entity body = ClassicScenes.figure(level, k);
        Vec3 spot = fight == null ? null : fight.spots.get(figure);
        if (body == null || spot == null) {
            return;
        }
        // The hold is applied even when the figure is already within 4 blocks of its spot.
        AllyFight.hold(body);
        double away = body.m_20182_().m_82554_(spot);
        if (away <= 4.0) {
            return;
        }
        long now = level.m_46467_();
        // The throttle is kept per figure key in HOMED.
        if (!homeAgain(HOMED.get(k), now)) {
            return;
        }
        HOMED.put(k, now);
        SaiyanScenes.tor3(level, owner, "figure " + figure + " back from "
                + body.m_20183_().m_123344_(), BlockPos.m_274446_(spot),
                "away from its spot > " + 4.0, true, away);
        // Heimkehr als neuer Auftritt: entfernen und am Platz neu stellen.
        ClassicScenes.removeFigure(level, k, false);
        Entity set = ClassicScenes.spawnFigure(level, TYPE.get(figure), spot,
                fight.enemy, -1, k, false);
        // If the spawn landed more than 4 blocks from the planned spot, that landing point becomes
        // the spot; otherwise the figure would count as away and be homed again every 200 ticks.
        if (set != null && set.m_20182_().m_82554_(spot) > 4) {
            // Kein Platz an der geplanten Stelle: die neue Stelle gilt von nun an.
            fight.spots.put(figure, set.m_20182_());
            DMZSparking.LOGGER.warn("[Story] {} {}: no room on the planned spot {} - he stands at {} from now on.",
                    fight.quest, figure, BlockPos.m_274446_(spot).m_123344_(),
                    set.m_20183_().m_123344_());
        }
    }

    /** Eine Figur wird fruehestens 200 Ticks nach dem letzten Mal wieder heimgeholt. */
    static boolean homeAgain(Long last, long now) {
        // A figure that was never homed (null) may be homed at once. Example: homed at tick 1000,
        // the next homing is allowed at tick 1200 or later.
        return last == null || now - last >= 200;
    }

    /** Holt alle nicht anderweitig gefuehrten Figuren des Kampfs auf ihre Plaetze. */
    private static void settle(ServerLevel level, ServerPlayer owner, Fight fight) {
        if (fight == null) {
            return;
        }
        for (String figure : List.copyOf(fight.spots.keySet())) {
            if (!fight.scripted.contains(figure)) {
                home(level, owner, figure, fight);
            }
        }
    }

    private static void beat(ServerLevel level, ServerPlayer player, Scene s, Fight fight,
                             LivingEntity enemy, int from) {
        String show = show(player);
        // Lines start 10 ticks after the beat change.
        long t = level.m_46467_() + 10L;
        Vec3 at = enemy.m_20182_();
        String told = toldKey(s.quest);
        int bits = ClassicScenes.phase(player, told);
        List<String> due = moments(s, from, fight.beat);
        // Ohne Formwechsel kommen die Hinzustossenden ab Beat 2.
        if (from < 2 && fight.beat >= 2 && s.turns.isEmpty()) {
            s.joins.forEach(j -> arrive(level, player, fight, j));
        }
        // The told bit is stored in the player's phase, so the gather lines or the opening play
        // only once for this quest, even across new fights.
        if (due.contains("gather") && (bits & toldBit(s.quest)) == 0) {
            ClassicScenes.setPhase(player, told, bits | toldBit(s.quest));
            // Szenen mit Opening beginnen es statt der Sammelzeilen.
            if (s.opening.isEmpty()) {
                ClassicScenes.lines(show, level, at, player, t, 60, shown(s.gather));
            } else {
                SuperTakes.begin(player, s.quest);
            }
        } else if (due.contains("half")) {
            ClassicScenes.lines(show, level, at, player, t, 60, shown(s.half));
        }
        for (String m : due) {
            if (m.startsWith("turn:")) {
                turn(level, player, s, fight, Integer.parseInt(m.substring("turn:".length())), t);
            }
        }
        TopArc.onBeat(level, player, s, due, at);
        SuperFilms.onBeat(level, player, s, due, at);
        DMZSparking.LOGGER.info("[Story] Super {} for {}: beat {} -> {}.", s.quest,
                player.m_36316_().getName(), from, fight.beat);
    }

    private static void turn(ServerLevel level, ServerPlayer player, Scene s, Fight fight,
                             int i, long t) {
        Turn was = formAt(s, i + 1);
        Turn now = s.turns.get(i);
        Entity body = ClassicScenes.figure(level,
                key(player.m_20148_(), was.form(), false));
        // Without a body of the previous form, the turn falls back to that form's planned spot;
        // with neither, only the lines play, at the player.
        Vec3 at = body != null ? body.m_20182_() : fight.spots.get(was.form());
        if (at != null) {
            if (body != null && !now.form().equals(was.form())) {
                // Die alte Form macht der neuen Platz.
                ClassicScenes.removeFigure(level,
                        key(player.m_20148_(), was.form(), false), false);
            }
            fight.spots.put(now.form(), KaiCall.onTop(level, at));
            // Beim ersten Wechsel stellen sich die Hinzustossenden daneben.
            if (i == 0) {
                // All joining figures share the same spot 1.5 blocks along x from the turn's
                // position.
                Vec3 beside = at;
                s.joins.forEach(j -> {
                    fight.spots.put(j, KaiCall.onTop(level, beside.m_82520_(1.5, 0, 0)));
                    SceneFx.changeAt(level, beside);
                });
            }
            // A falling form gets only the sound. Otherwise the change effect runs 20 ticks after
            // the lines start, and the new form is looked up only at that moment.
            if (now.falls()) {
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.CRITICO1.get(), SoundSource.NEUTRAL, 1.2f, 1.0f);
            } else {
                Vec3 where = at;
                String formKey = key(player.m_20148_(), now.form(), false);
                ClassicScenes.beat(show(player), t + 20L, () -> {
                    Entity born = ClassicScenes.figure(level, formKey);
                    if (born != null) {
                        SceneFx.change(level, born);
                    } else {
                        // keine neue Form in Sicht: der Effekt an der Stelle
                        SceneFx.changeAt(level, where);
                    }
                });
            }
        }
        ClassicScenes.lines(show(player), level, at == null ? player.m_20182_() : at, player, t, 50,
                shown(now.lines()));
        DMZSparking.LOGGER.info("[Story] Super {} for {}: turn {} - {}{} at {}.",
                s.quest, player.m_36316_().getName(), i + 1, now.form(),
                now.falls() ? " lies" : "", at == null ? "-" : BlockPos.m_274446_(at).m_123344_());
    }

    /** Geht {@code who} im Opening zu {@code to}, bevor Zeile {@code line} gesprochen wird? */
    static boolean walksUpBefore(Scene s, String who, String to, int line) {
        if (s == null) {
            return false;
        }
        for (SuperTakes.Take t : s.opening) {
            // Takes are scanned in order. A walk found in the same take as the line counts as
            // before it, because the steps are checked before that take's lines.
            boolean walks = t.steps().stream()
                    .anyMatch(x -> x.who().equals(who) && x.what() == SuperTakes.Do.TO && to.equals(x.other()));
            if (walks) {
                return true;
            }
            for (int l : t.lines()) {
                if (l == line) {
                    return false;
                }
            }
        }
        return false;
    }

    private static Component[] shown(List<Line> lines) {
        return lines.stream().map(Line::shown).toArray(Component[]::new);
    }

    /**
     * Der Gegner ist am Boden: steht kein anderer mehr, spricht die Szene ihre Niederlagenzeile.
     */
    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        Scene s = scene(questKey);
        if (owner == null || s == null || s.down == null
                || anotherStands(level, enemy, owner, questKey)) {
            return;
        }
        ClassicScenes.lines(show(owner), level, enemy.m_20182_(), owner,
                level.m_46467_() + 5L, 70, s.down.shown());
    }

    /** Steht in den Sagas 1 und 4 noch ein anderer Gegner derselben Quest? */
    private static boolean anotherStands(ServerLevel level, LivingEntity enemy, ServerPlayer owner,
                                         String questKey) {
        // Only sagas 1 and 4 wait for the last standing enemy. In every other saga the defeat line
        // plays as soon as any enemy of the quest goes down.
        return (saga(questKey) == 1 || saga(questKey) == 4) && owner != null
                && enemies(level, owner, id(questKey)).stream()
                        .anyMatch(e -> e != enemy && !ClassicEnds.isDown(e));
    }

}
