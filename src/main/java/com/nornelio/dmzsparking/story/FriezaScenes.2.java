package com.nornelio.dmzsparking.story;
import com.nornelio.dmzsparking.DMZSparking;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/** The Frieza saga scenes on Namek. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FriezaScenes {

    /** How an ally figure is shown: standing, downed, or removed. */
    enum Pose { STAND, DOWN, GONE }

    /** An open fight on Namek: the beat, the allies' spots and where the enemy stands. */
    static final class Fight {
        final String quest;
        int beat;
        boolean resumed; final Map<String, Vec3> spots = new HashMap<>();
        final Set<String> scripted = new HashSet<>();    // keys that settle leaves alone
        Vec3 enemy;
        Vec3 tank;
        boolean tankSought;
        Fight(String quest, int beat) { this.quest = quest; this.beat = beat; } }

    /** Sends every ally that is neither scripted nor walking back to its spot, facing the enemy. */
    private static void settle(ServerLevel level, ServerPlayer owner, Fight f) {
        // A null fight leaves every figure as it is.
        if (f == null) return;
        // The loop runs over a copy of the keys, so changes to spots during the loop do not
        // disturb the iteration.
        for (String ally : List.copyOf(f.spots.keySet())) {
            // Scripted allies and allies whose standing figure is still walking are left alone, so
            // a scene's own movement is not overridden.
            if (f.scripted.contains(ally)
                    || ClassicScenes.walking(key(owner.m_20148_(), ally, false))) continue;
            AllyFight.home(level, owner, key(owner.m_20148_(), ally, false), TYPE.get(ally),
                    f.spots.get(ally), f.enemy);
            dress(ClassicScenes.figure(level, key(owner.m_20148_(), ally, false))); } }

    /** Sets one ally's pose: STAND replaces the downed figure, DOWN drops the standing one where it is, GONE removes both. */
    private static void place(ServerLevel level, UUID owner, String ally, Pose pose,
            Vec3 anchor, Vec3 enemy) {
        // The standing and downed figures of one ally live under separate keys, so either can be
        // removed without touching the other.
        String stand = key(owner, ally, false), down = key(owner, ally, true);
        switch (pose) {
            case STAND -> {
                // The downed figure goes first, so the ally never shows twice.
                ClassicScenes.removeFigure(level, down, false);
                ClassicScenes.spawnFigure(level, TYPE.get(ally), anchor, enemy, look(TYPE.get(ally)), stand, false);
            }
            case DOWN -> {
                Entity exists = ClassicScenes.figure(level, stand);
                // A downed ally falls where its standing figure was. With no standing figure it
                // falls at the anchor.
                Vec3 at = exists == null ? anchor : exists.m_20182_();
                // The position is read before the standing figure is removed.
                ClassicScenes.removeFigure(level, stand, false);
                ClassicScenes.spawnFigure(level, TYPE.get(ally), at, enemy, look(TYPE.get(ally)), down, true);
            }
            case GONE -> {
                ClassicScenes.removeFigure(level, stand, false);
                ClassicScenes.removeFigure(level, down, false);
            }
        }
    }

    /**
     * Plays whatever belongs to the fight's current beat. An arrival is placed before any lines
     * are queued. from is the previous beat and is used only in the log line.
     */
    private static void beat(ServerLevel level, ServerPlayer p, String quest, Fight f,
                              LivingEntity enemy, int from) {
        String show = show(p);
        // All lines queued here start 10 ticks after the current game time. For example, at tick
        // 1000 the first line is queued for tick 1010.
        long t = level.m_46467_() + 10;
        Vec3 at = enemy.m_20182_();
        int told = ClassicScenes.phase(p, "friezaTold");
        String lands = arrives(quest, f.beat);
        // In quest 14 the tank figure is removed when Goku is the one arriving, before arrive
        // places him.
        if ("frieza_saga:14".equals(quest) && "goku".equals(lands))
            ClassicScenes.removeFigure(level, tankKey(p.m_20148_()), false);
        if (lands != null) arrive(level, p, f, lands);
        // The opening lines play only on beat 1, and only once per player and quest. The told bit
        // is written before gathering runs, so a later beat 1 of the same quest skips them.
        if (f.beat == 1 && (told & toldBit(quest)) == 0) {
            ClassicScenes.setPhase(p, "friezaTold", told | toldBit(quest));
            gathering(level, p, quest, f, at, show, t);
        } else if ("frieza_saga:8".equals(quest) && f.beat == 2) {
            ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.recoome.gohan.1", null, "Recoome's knee catches Gohan. The boy drops into the grass and does not get up."),
                    ClassicScenes.line("frieza.recoome.gohan.2", "Krillin", "GOHAN! Goku... where are you?!"));
        } else if ("frieza_saga:8".equals(quest) && f.beat == 3) {
            // These lines are queued 90 ticks later than the other beats' lines, at t + 90.
            ClassicScenes.lines(show, level, at, p, t + 90, 60,
                    ClassicScenes.line("frieza.recoome.goku.1b", null, "Goku comes down out of the sky beside you - his ship has landed somewhere beyond the hills."),
                    ClassicScenes.line("frieza.recoome.goku.2", "Goku",
                            "Sorry I'm late. Krillin, Gohan - eat these. I'll take it from here."),
                    ClassicScenes.line("frieza.recoome.goku.3", "Vegeta", "Kakarot... what happened to you out there?"));
        } else if ("frieza_saga:14".equals(quest) && f.beat == 2) {
            ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.final.goku.1", null, "The medical machine on Frieza's ship has done its work: Goku lands between you and Frieza."),
                    ClassicScenes.line("frieza.final.goku.2", "Goku", "You must be Frieza."));
        } else if ("frieza_saga:14".equals(quest) && f.beat == 3) {
            Vec3 v = f.spots.get("vegeta");
            // The beam runs from 1.4 above the enemy to 1.0 above Vegeta's spot. Without a Vegeta
            // spot it ends at the enemy's own position.
            blast(level, at.m_82520_(0, 1.4, 0), v == null ? at : v.m_82520_(0, 1.0, 0));
            ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.final.vegeta.1", null, "Frieza raises one finger. A thin beam goes straight through Vegeta's chest."),
                    ClassicScenes.line("frieza.final.vegeta.2", "Vegeta",
                            "Kakarot... he destroyed our planet... made us his slaves... Defeat him. For every Saiyan..."),
                    ClassicScenes.line("frieza.final.vegeta.3", "Goku", "...I will. Rest now, Vegeta."));
        } else if ("frieza_saga:15".equals(quest) && f.beat == 2) {
            ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.fp.1", "Frieza", "One hundred percent. You should be honoured - nobody has ever seen this."),
                    ClassicScenes.line("frieza.fp.2", "Goku", "Then let's finish it. Namek won't hold out much longer."));
        }
        // Logs the move from the previous beat to the current one, even when no lines were played.
        DMZSparking.LOGGER.info("[Story] Frieza {} for {}: beat {} -> {}.",
                quest, p.m_36316_().getName(), from, f.beat);
    }

    /** The opening lines of each Frieza quest's fight. */
    private static void gathering(ServerLevel level, ServerPlayer p, String quest, Fight f,
                                   Vec3 at, String show, long t) {
        // A set met bit suppresses every quest's opening, including Krillin's scene in quest 15.
        if ((ClassicScenes.phase(p, "friezaTold") & metBit(quest)) != 0) return;   // already met: no opening lines
        switch (quest) {
            case "frieza_saga:1" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.landing.fight.1b", null, "Krillin and Gohan are already out on the plains. Frieza's soldiers spread out around the landing site."),
                    ClassicScenes.line("frieza.landing.fight.2", "Krillin", "Scouters - they read our power. Hit them before they call for help!"),
                    ClassicScenes.line("saiyan.allies.rule", null,
                            "Your friends fight beside you - but this is your fight: they never land more than you, and the last blow is yours."));
            case "frieza_saga:2" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.cui.1", null, "A purple soldier with a scouter blocks the way out of the ruins. Behind him, on a ridge, stands Vegeta."),
                    ClassicScenes.line("frieza.cui.2", "Cui", "So you're the ones who slipped past Frieza's patrols. Lord Frieza will be pleased with your heads."),
                    ClassicScenes.line("frieza.cui.3", "Vegeta", "Cui. Still Frieza's errand boy? Go on - soften him up for me."));
            case "frieza_saga:4" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.dodoria.1", null, "Dodoria lands in front of you, still wiping a Namekian village from his armour. On a rock behind him: Vegeta."),
                    ClassicScenes.line("frieza.dodoria.2", "Dodoria", "Another one? Fine - Lord Frieza won't miss a few more."),
                    ClassicScenes.line("frieza.dodoria.3", "Vegeta", "Keep him busy. Dodoria and I have something to settle."));
            case "frieza_saga:3" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.defend.1", null, "Soldiers close in on the last Namekians of the village. Dende hides behind their warriors."),
                    ClassicScenes.line("frieza.defend.2", "Gohan", "Stay behind us, Dende! We won't let them touch you."),
                    ClassicScenes.line("frieza.defend.3", "Krillin", "Sixteen of them... okay. Hold the line, nobody gets through to the village."));
            case "frieza_saga:6" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.prince.1", null, "Vegeta lands in front of you, a Dragon Ball under his arm. He has grown stronger since Earth."),
                    ClassicScenes.line("frieza.prince.2", "Vegeta",
                            "You again. You've been chasing the same Dragon Balls as me. Let's see if you're worth sparing."));
            case "frieza_saga:20" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.machine.1", null, "Inside Frieza's ship the medical machine hums. Goku floats in it, eyes closed."),
                    ClassicScenes.line("frieza.machine.2", "Vegeta", "Here they come. Nobody touches that machine - I need Kakarot alive. For now."));
            case "frieza_saga:21" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.nail.1", null, "Nail, the Grand Elder's guardian, waits outside Guru's home. Dende watches from the door."),
                    ClassicScenes.line("frieza.nail.2", "Nail",
                            "Frieza is coming here. The Elder asked me to see what you can do - show me, then I'll buy you time."),
                    ClassicScenes.line("frieza.nail.3", "Dende", "It's only a test! Nail won't hurt you... much."));
            case "frieza_saga:5" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.zarbon.1", null, "Zarbon, Frieza's right hand, blocks your way. On a rock nearby stands Vegeta - watching, arms folded."),
                    ClassicScenes.line("frieza.zarbon.2", "Vegeta", "Go on, fight him. Show me what he's hiding. I have a score to settle with him myself."),
                    ClassicScenes.line("frieza.zarbon.3", "Zarbon", "Vegeta's little friend? Then you'll share his end."));
            // With the 0x1000000 bit of friezaTold set, only Gohan's warning and the allies rule
            // play, not the Ginyu Force's entrance.
            case "frieza_saga:7" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    (ClassicScenes.phase(p, "friezaTold") & 0x1000000) != 0 ? new Component[]{
                            ClassicScenes.line("frieza.ginyu.4", "Gohan", "Guldo is first... careful, he can stop time when he holds his breath!"),
                            ClassicScenes.line("saiyan.allies.rule", null,
                                    "Your friends fight beside you - but this is your fight: they never land more than you, and the last blow is yours.")} :
                    new Component[]{
                            ClassicScenes.line("frieza.ginyu.1", null, "Five figures land in a row and strike their poses, one after another."),
                            ClassicScenes.line("frieza.ginyu.2", "Krillin", "The Ginyu Force... they're posing? Are they serious?"),
                            ClassicScenes.line("frieza.ginyu.3", "Vegeta",
                                    "Laugh, and you die. Listen: today we fight on the same side. Don't get used to it."),
                            ClassicScenes.line("frieza.ginyu.4", "Gohan", "Guldo is first... careful, he can stop time when he holds his breath!"),
                            ClassicScenes.line("saiyan.allies.rule", null,
                                    "Your friends fight beside you - but this is your fight: they never land more than you, and the last blow is yours.")});
            case "frieza_saga:8" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.recoome.1", "Vegeta", "Recoome. He's stronger than he looks - and he looks like a wall."),
                    ClassicScenes.line("frieza.recoome.2", "Krillin", "Goku's ship should land any minute. Just hold on!"));
            case "frieza_saga:9" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.burter.1", "Goku", "Two at once? Fine by me. Krillin, Gohan, stay back."),
                    ClassicScenes.line("frieza.burter.2", "Vegeta", "Burter is fast, Jeice hits hard. Don't let them work together."));
            case "frieza_saga:10" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.captain.1", "Ginyu", "Captain Ginyu, at your service! You've beaten my men. Now you face the best."),
                    ClassicScenes.line("frieza.captain.2", "Goku", "Something's off about this one. He's planning something."));
            case "frieza_saga:11" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.swap.1", null, "Goku's body stands across from you - and grins with Ginyu's smile. Ginyu's own body lies in the grass."),
                    ClassicScenes.line("frieza.swap.2", "Goku", "(from Ginyu's body) He took my body... don't hold back. He can't use it properly!"),
                    ClassicScenes.line("frieza.swap.3", "Vegeta", "Ha. Kakarot never had a stance this sloppy."));
            case "frieza_saga:12" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.first.1", null, "A hover chair, a small figure, a quiet voice. The air goes still."),
                    ClassicScenes.line("frieza.first.2", "Frieza", "You wished for the Dragon Balls? How bold. I'll take my time with you."),
                    ClassicScenes.line("frieza.first.3", "Vegeta", "Frieza. I've waited my whole life for this."));
            case "frieza_saga:13" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.second.1", null, "Piccolo lands beside you - taller, calmer, with Nail's power in him."),
                    ClassicScenes.line("frieza.second.2", "Piccolo", "Gohan, stay behind me. This time I'm not the one who'll be afraid."),
                    ClassicScenes.line("frieza.second.3", "Frieza", "One more transformation, and still you stand? Let's change that."));
            case "frieza_saga:14" -> ClassicScenes.lines(show, level, at, p, t, 60,
                    ClassicScenes.line("frieza.final.1", null, "The horns are gone, the body small and white. Frieza's final form smiles at you."),
                    ClassicScenes.line("frieza.final.2", "Krillin", "That's... worse. That's so much worse."));
            // Quest 15 has no plain opening lines. Its beat 1 plays Krillin's scene instead.
            case "frieza_saga:15" -> krillinMoment(level, p, f, at, show, t);
            // Any other quest has no opening lines.
            default -> {}
        }
    }

    /** Krillin is lifted and taken away; Goku's base figure is swapped for the Super Saiyan one near the end of the lines. */
    private static void krillinMoment(ServerLevel level, ServerPlayer p, Fight f,
                                          Vec3 at, String show, long t) {
        Vec3 k = f.spots.get("krillin");
        // Without a Krillin spot no rising figure is spawned, but the lines still play.
        if (k != null) {
            String o = p.m_20148_().toString();
            String rise = o + ":frieza.krillin.rise";
            String moves = o + ":frieza.fly.krillin";
            ClassicScenes.spawnFigure(level, "dragonminez:saga_krillin", k, at, -1, rise, false);
            // The rising figure starts walking to 7 blocks above Krillin's spot at t. end follows
            // 120 ticks later.
            ClassicScenes.beat(moves, t, () -> ClassicScenes.walk(level, rise, k.m_82520_(0, 7, 0), true, null));
            ClassicScenes.beat(moves, t + 120, () -> end(level, rise, "frieza_saga:15", "krillin", Vec3.f_82478_));
        }
        // lines returns a tick, and the Super Saiyan swap below is timed from it.
        long after = ClassicScenes.lines(show, level, at, p, t, 60,
                ClassicScenes.line("frieza.krillin.1", null, "Frieza points at Krillin. Krillin rises into the air, helpless - Frieza closes his hand."),
                ClassicScenes.line("frieza.krillin.2", "Krillin", "G-Goku...!"),
                ClassicScenes.line("frieza.krillin.3", null, "Krillin is gone. Not even the Dragon Balls of Earth can bring him back a second time."),
                ClassicScenes.line("frieza.krillin.4", "Goku",
                        "I am the hope of the universe... I am the answer to all living things that cry out for peace..."),
                ClassicScenes.line("frieza.krillin.5", null, "Goku's hair rises and turns gold. His eyes go green. A Super Saiyan stands on Namek."),
                ClassicScenes.line("frieza.krillin.6", "Goku", "Gohan. Take Piccolo and get to the ship. Leave Namek - now."));
        // The goku spot is preferred. When only goku_ssj is recorded, that spot is reused instead.
        Vec3 g = f.spots.containsKey("goku") ? f.spots.get("goku") : f.spots.get("goku_ssj");
        String base = p.m_20148_() + ":frieza.awake.goku";
        // Marking goku_ssj as scripted keeps settle from sending it home while the base figure
        // stands in. With no spot, nothing is marked and the scheduled swap does nothing.
        if (g != null) { f.spots.put("goku_ssj", g); f.scripted.add("goku_ssj");
            // Any standing goku_ssj figure is cleared, so the base figure is the only Goku until
            // the swap.
            ClassicScenes.removeFigure(level, key(p.m_20148_(), "goku_ssj", false), false);
            ClassicScenes.spawnFigure(level, "dragonminez:saga_goku_mid_base", g, at,
                    look("dragonminez:saga_goku_mid_base"), base, false); }
        // The swap runs 120 ticks before the tick returned by lines, near the end of the speech.
        ClassicScenes.beat(p.m_20148_() + ":frieza.fly.ssj", after - 120, () -> {
            if (g != null) { ClassicScenes.removeFigure(level, base, false);
                // The Super Saiyan figure takes the regular standing key, so place and settle
                // treat it as the goku_ssj ally from then on.
                SceneFx.change(level, ClassicScenes.spawnFigure(level, "dragonminez:saga_goku_mid_ssj",
                        g, at, look("dragonminez:saga_goku_mid_ssj"),
                        key(p.m_20148_(), "goku_ssj", false), false));
                // Once the swap is done, settle may send goku_ssj home again.
                f.scripted.remove("goku_ssj"); } });
    }

    /** The first touchdown on Namek: keeps a landing site 32 blocks ahead, spawns the landing party and plays the arrival lines. */
    private static void landing(ServerPlayer p, ServerLevel level) {
        int told = ClassicScenes.phase(p, "friezaTold");
        // This runs only once: bit 1 of friezaTold is set first, so later calls skip it. It also
        // waits until the m_20096_ check passes.
        if ((told & 1) == 0 && p.m_20096_()) {
            ClassicScenes.setPhase(p, "friezaTold", told | 1);
            SaiyanScenes.tor3(level, p, "landing on Namek", p.m_20183_(),
                    "first time on Namek, on ground, 1 open", true, 0.0);
            // A landing site that is already kept is never overwritten.
            if (!ClassicScenes.classic(p).m_128441_("namekLandingSite")) {
                // The point lies 32 blocks from the player along the facing from m_146908_. Its
                // height is taken from groundedY at that point.
                Vec3 ahead = p.m_20182_().m_82549_(Vec3.m_82498_(0, p.m_146908_()).m_82490_(32.0));
                BlockPos site = BlockPos.m_274561_(ahead.f_82479_, WaitingActor.groundedY(level, ahead), ahead.f_82481_);
                // The site is stored as the long from m_121878_.
                ClassicScenes.classic(p).m_128356_("namekLandingSite", site.m_121878_());
                DMZSparking.LOGGER.info("[Story] Frieza 1 for {}: the landing site kept at {} ({} blocks ahead of the landing at {}).",
                        p.m_36316_().getName(), site.m_123344_(), Math.round(32.0), p.m_20183_().m_123344_()); }
            String o = p.m_20148_().toString(), show = show(p);
            String bulma = o + ":frieza.landing.bulma";
            // Bulma's end is queued only if her figure actually spawned.
            if (ClassicScenes.spawnFigure(level, "dmzsparking:saga_bulma_namek",
                    ClassicScenes.beside(p, 3, 0), p.m_20182_(), -1, bulma, false) != null)
                end(level, bulma, "frieza_saga:1", "bulma", Vec3.f_82478_);
            ClassicScenes.spawnFigure(level, "dragonminez:saga_krillin",
                    ClassicScenes.beside(p, 2, 2), p.m_20182_(), -1, o + ":frieza.landing.krillin", false);
            ClassicScenes.spawnFigure(level, "dragonminez:saga_kid_gohan",
                    ClassicScenes.beside(p, 2, -2), p.m_20182_(), look("dragonminez:saga_kid_gohan"), o + ":frieza.landing.gohan", false);
            Vec3 at = p.m_20182_();
            // The arrival lines start 20 ticks from now, with 70 passed where the fight lines pass
            // 60.
            long t = ClassicScenes.lines(show, level, at, p, level.m_46467_() + 20, 70,
                    ClassicScenes.line("frieza.landing.1", null, "Namek: a green sky, blue grass, three suns that never set. Krillin and Gohan climb out beside you."),
                    ClassicScenes.line("frieza.landing.2", "Krillin", "Feel that? Huge power levels, lots of them. Frieza's army got here first."),
                    ClassicScenes.line("frieza.landing.3", "Gohan", "They're hunting the Namekians for their Dragon Balls... we have to help them!"),
                    ClassicScenes.line("frieza.landing.4", "Krillin", "First the soldiers at the landing site - they'll spot our ship. Out on the plains."));
            // Here ahead is the unscaled facing direction, not the 32 block point above.
            Vec3 ahead = Vec3.m_82498_(0, p.m_146908_());
            // Krillin's and Gohan's ends are both queued 50 ticks before the tick returned by
            // lines.
            ends(level, p.m_20148_(), "landing.krillin", o + ":frieza.landing.krillin", "frieza_saga:1", "krillin", ahead, t - 50);
            ends(level, p.m_20148_(), "landing.gohan", o + ":frieza.landing.gohan", "frieza_saga:1", "gohan", ahead, t - 50);
        }
    }
}
