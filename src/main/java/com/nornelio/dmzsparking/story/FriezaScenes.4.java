package com.nornelio.dmzsparking.story;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FriezaScenes {

    static final ResourceLocation NAMEK = new ResourceLocation("dragonminez", "namek");
    static final int T_ARRIVAL = 1 << 24;
    static final int T_CAPTAIN = 1 << 30;
    static final double FRONT = 12.0;
    static final String GINYU_GOKU = "dragonminez:saga_ginyu_goku";
    static final List<String> LINE_UP = List.of("recoome", "burter", "ginyu", "jeice", "guldo");
    static final List<String> ARRIVAL_ALLIES = List.of("vegeta", "krillin", "gohan");
    static final double[][] BESIDE = {{1.0, 3.0}, {1.0, -2.5}, {2.0, -4.5}};
    /**
     * goku_ginyu uses Ginyu's entity type, while ginyu_goku has a type of its own.
     */
    static final Map<String, String> FORCE_TYPE = Map.of("recoome", "dragonminez:saga_recoome", "burter",
            "dragonminez:saga_burter", "ginyu", "dragonminez:saga_ginyu", "jeice", "dragonminez:saga_jeice", "guldo",
            "dragonminez:saga_guldo", "ginyu_goku", "dragonminez:saga_ginyu_goku", "goku_ginyu",
            "dragonminez:saga_ginyu");
    static final ResourceLocation AJISSA = new ResourceLocation("dragonminez", "ajissa_plains");
    static final ResourceLocation AJISSA_VILLAGE = new ResourceLocation("dragonminez", "village_ajissa");
    static final double FORCE_NEAR = 40.0;
    static final int PLAINS_STEP = 4;
    static final int PLAINS_REACH = 128;

    /**
     * Keyed by the owning player's UUID; the concurrent maps allow access from more than one
     * thread.
     */
    private static final Map<UUID, Fight> FIGHTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<String, Vec3>> FORCE_SPOTS = new ConcurrentHashMap<>();
    /**
     * Holds a charged Spirit Bomb from the quest 14 down until the end of that fight.
     */
    private static final Map<UUID, KiBlastEntity> BOMBS = new ConcurrentHashMap<>();

    private static void porunga(ServerLevel level, ServerPlayer player, String show, long game) {
        final String grandElder = String.valueOf(player.m_20148_()) + ":frieza.porunga.dende";
        Vec3 beyond = leaveTowards(player.m_20182_(), null, ClassicScenes.beside(player, -4.0, 0.0));
        // Dende's flight starts 40 ticks before game, ahead of the first line at game + 20.
        flyIn(level, String.valueOf(player.m_20148_()) + ":frieza.in.porunga", grandElder, "dragonminez:master_dende",
                ClassicScenes.beside(player, 1.5, 2.0), player.m_20182_(), beyond, game - 40);

        long end = ClassicScenes.lines(show, level, player.m_20182_(), player, game + 20, 70,
                ClassicScenes.line("frieza.porunga.1", null, "The sky goes black. Porunga rises from the seven balls - vast, arms crossed."),
                ClassicScenes.line("frieza.porunga.2", "Dende", "He only understands Namekian. Tell me your wishes - I'll speak them for you. Quickly!"),
                ClassicScenes.line("frieza.porunga.piccolo", null, "One wish of the story is spoken too: Piccolo lives again - and is sent to Namek."),
                ClassicScenes.line("frieza.porunga.3", "Dende", "The Grand Elder is weak... we may not have much time."));
        // Dende's figure is ended at the tick lines returns; the Grand Elder check runs 40 ticks
        // after that.
        ClassicScenes.beat(show, end, () -> end(level, grandElder, "frieza_saga:22", "dende", Vec3.f_82478_));
        // The Grand Elder's death is told only once per player.
        ClassicScenes.beat(show, end + 40, () -> {
            if ((ClassicScenes.phase(player, "friezaTold") & (1 << 23)) == 0) guruDeath(player, level);
        });
    }

    private static void guruDeath(ServerPlayer player, ServerLevel level) {
        // The bit is set before the lines play, so a later check at the beat in porunga skips the
        // telling. The other bits of friezaTold stay as they were.
        ClassicScenes.setPhase(player, "friezaTold", ClassicScenes.phase(player, "friezaTold") | (1 << 23));
        ClassicScenes.lines(show(player), level, player.m_20182_(), player, level.m_46467_() + 20, 70,
                ClassicScenes.line("frieza.guru.death.1", null, "Far away, a great life goes out. Every Namekian on the planet feels it at once."),
                ClassicScenes.line("frieza.guru.death.2", "Dende", "The Grand Elder... he's gone. He held on until the wishes were spoken."),
                ClassicScenes.line("frieza.guru.death.3", "Krillin", "And Frieza knows the dragon is gone. He's coming - and he's furious."));
    }

    private static boolean near(ServerLevel level, ServerPlayer player, String typeId, double radius) {
        // Passing null as the excluded entity means no entity is left out; only live entities
        // whose type id equals typeId count.
        return !level.m_6249_((Entity) null, player.m_20191_().m_82400_(radius),
                e -> e.m_6084_() && typeId.equals(SaiyanScenes.typeId(e))).isEmpty();
    }

    /**
     * Quests whose foe is finished by the player's own blow, not by Vegeta.
     */
    static boolean byPlayer(String questKey) {
        return "frieza_saga:2".equals(questKey) || "frieza_saga:7".equals(questKey)
                || "frieza_saga:9".equals(questKey);
    }

    static void onDown(ServerLevel level, LivingEntity entity, ServerPlayer player, String questKey) {
        // Without a player there is nobody to show the line to, so nothing plays.
        if (player == null) return;
        String show = String.valueOf(player.m_20148_()) + ":frieza.down";
        Vec3 at = entity.m_20182_();
        // Lines start 5 ticks after the current game time.
        long game = level.m_46467_() + 5;
        Component line = switch (questKey) {
            case "frieza_saga:2" -> ClassicScenes.line("frieza.cui.down.own", null,
                    "Your last blow drives Cui into the blue grass. He does not get up again.");
            case "frieza_saga:4" -> ClassicScenes.line("frieza.dodoria.down", "Vegeta",
                    "Dodoria. Remember my planet? Tell me what really happened to it.");
            case "frieza_saga:5" -> ClassicScenes.line("frieza.zarbon.down", "Vegeta", "Step aside. This one is mine.");
            case "frieza_saga:6" -> ClassicScenes.line("frieza.prince.down", "Vegeta",
                    "Tch... I don't have time to waste on you. Frieza is the one who matters.");
            case "frieza_saga:7" -> ClassicScenes.line("frieza.guldo.down.own", null,
                    "Guldo gasps for air - and with his breath his frozen time runs out. Your blow drops him.");
            case "frieza_saga:8" -> ClassicScenes.line("frieza.force.down", "Vegeta", "Enough. Leave the finishing to me.");
            // Quest 9 has two foes; the line depends on which one went down.
            case "frieza_saga:9" -> "dragonminez:saga_jeice".equals(SaiyanScenes.typeId(entity))
                    ? ClassicScenes.line("frieza.jeice.down.flee", "Jeice",
                            "Burter's down and I'm not next! Captain Ginyu will deal with you lot!")
                    : ClassicScenes.line("frieza.burter.down.own", null,
                            "Burter's speed is gone. He staggers - your last blow drops him.");
            case "frieza_saga:10" -> ClassicScenes.line("frieza.captain.down", "Ginyu",
                    "If I can't win in this body... then I'll take yours!");
            case "frieza_saga:11" -> ClassicScenes.line("frieza.swap.down", "Vegeta",
                    "Your body's done, fake. Now let's see you try that trick on me.");
            case "frieza_saga:12" -> ClassicScenes.line("frieza.first.down", "Frieza",
                    "Impressive. You've earned the right to see my next form.");
            case "frieza_saga:13" -> ClassicScenes.line("frieza.third.down", "Frieza",
                    "No more games. I'll show you my true self.");
            case "frieza_saga:14" -> {
                Entity ally = ClassicScenes.figure(level, key(player.m_20148_(), "goku", false));
                // A figure that is missing or not a LivingEntity charges with null. The bomb is
                // kept per player so that onEnded for quest 14 can throw it; a second call before
                // then overwrites it.
                KiBlastEntity bomb = SceneTechnique.spiritBomb(ally instanceof LivingEntity l ? l : null, 6.0F);
                if (bomb != null) BOMBS.put(player.m_20148_(), bomb);
                yield ClassicScenes.line("frieza.final.down", "Goku", "Everyone - lend me your energy! Spirit Bomb!");
            }
            case "frieza_saga:15" -> ClassicScenes.line("frieza.fp.down", "Frieza",
                    "Death Saucer! Let's see you dodge two of them!");
            default -> null;
        };
        // Keys with no line of their own play nothing.
        if (line != null) ClassicScenes.lines(show, level, at, player, game, 30, line);
    }

    static void onEnded(ServerLevel level, LivingEntity entity, ServerPlayer player, String questKey) {
        Vec3 at = entity.m_20182_();
        UUID owner = player.m_20148_();
        String show = show(player);
        long game = level.m_46467_() + 5;
        Fight fight = FIGHTS.get(owner);
        // Settled before any scene step, whatever the quest. Unlike onDown, player is used at
        // once, so callers must pass one.
        settle(level, player, fight);

        switch (questKey) {
            case "frieza_saga:2", "frieza_saga:4", "frieza_saga:5", "frieza_saga:7", "frieza_saga:8", "frieza_saga:9" -> {
                Entity vegeta = ClassicScenes.figure(level, key(owner, "vegeta", false));
                // Vegeta fires only on quests the player does not finish by their own blow, so no
                // blast lands after the player's kill.
                if (vegeta != null && !byPlayer(questKey)) {
                    blast(level, vegeta.m_20182_().m_82520_(0, 1.4, 0), at.m_82520_(0, 1, 0));
                }
                // The perish picture plays only when the foe's exit for this quest is PERISHES.
                if (SagaRegie.exit(questKey, "foe") == Regie.Exit.PERISHES) SceneFx.perishPicture(level, entity);
                String name = SaiyanScenes.typeId(entity);
                Component[] rest = switch (questKey) {
                    case "frieza_saga:2" -> new Component[] {
                            ClassicScenes.line("frieza.cui.own.1", "Vegeta", "Hmph. You finished him before I had to lift a finger. Don't expect thanks."),
                            ClassicScenes.line("frieza.cui.end.3", null, "Vegeta flies off towards the next village.")
                    };
                    // The Vegeta figure may be missing, so Dodoria's end has a line that does not
                    // need him present.
                    case "frieza_saga:4" -> vegeta == null
                            ? new Component[] {
                                    ClassicScenes.line("frieza.dodoria.end.far", null,
                                            "A blast from somewhere above takes Dodoria. When the smoke clears, a figure in Saiyan armour is already flying off.")
                            }
                    : new Component[] {
                            ClassicScenes.line("frieza.dodoria.end.1", "Dodoria", "It was Frieza! He destroyed Planet Vegeta - not a meteor! Let me go, Vegeta!"),
                            ClassicScenes.line("frieza.dodoria.end.2", null, "Vegeta's blast takes him mid-word."),
                            ClassicScenes.line("frieza.dodoria.end.3", "Vegeta", "So that's the truth. Thanks for keeping him on the ground for me.")
                    };
                    case "frieza_saga:5" -> new Component[] {
                            ClassicScenes.line("frieza.zarbon.end.1", null,
                                    "Vegeta's fist goes through Zarbon. Frieza's right hand falls into the blue grass."),
                            ClassicScenes.line("frieza.zarbon.end.2", "Vegeta", "Thanks for wearing him down. His scouter says the Namekian village lies east."),
                            ClassicScenes.line("frieza.zarbon.end.3", "Vegeta", "Frieza's men will be here soon. I don't intend to be. Stay out of my way."),
                            ClassicScenes.line("frieza.zarbon.end.4", null, "Vegeta is gone in a streak of light - towards the next Dragon Ball.")
                    };
                    case "frieza_saga:7" -> new Component[] {
                            ClassicScenes.line("frieza.guldo.own.1", null, "Guldo lies still. The others of the Force only laugh at him."),
                            ClassicScenes.line("frieza.guldo.ginyu", "Ginyu", "Recoome, you're next! I'll take the Dragon Balls to Lord Frieza myself."),
                            ClassicScenes.line("frieza.guldo.end.2", "Vegeta", "One. Four to go - and they're all stronger than him.")
                    };
                    case "frieza_saga:8" -> new Component[] {
                            ClassicScenes.line("frieza.recoome.end.1", null, "Recoome sways. Vegeta's blast finishes what you started."),
                            ClassicScenes.line("frieza.recoome.end.2", "Goku", "Vegeta! He couldn't fight anymore!"),
                            ClassicScenes.line("frieza.recoome.end.3", "Vegeta", "Exactly. Now he never will again.")
                    };
                    // Only frieza_saga:9 reaches this default, so it splits on whether the downed
                    // foe is Jeice or Burter.
                    default -> "dragonminez:saga_jeice".equals(name)
                            ? new Component[] {
                                    ClassicScenes.line("frieza.jeice.flee.1", null,
                                            "Jeice turns and runs - he takes off towards Captain Ginyu."),
                                    ClassicScenes.line("frieza.jeice.flee.2", "Vegeta", "Let him run. He's taking us straight to his captain.")
                            }
                            : new Component[] {
                                    ClassicScenes.line("frieza.burter.own.1", null,
                                            "The fastest in the universe lies still in the grass. Your blow was faster."),
                                    ClassicScenes.line("frieza.burter.own.2", "Vegeta", "Hmph. Not bad. Only Ginyu is left - and Jeice, crying to him.")
                            };
                };
                long after = ClassicScenes.lines(show, level, at, player, game, 70, rest);
                // Jeice flees towards where Ginyu stands.
                if ("frieza_saga:9".equals(questKey) && "dragonminez:saga_jeice".equals(name)) {
                    Map<String, Vec3> spots = FORCE_SPOTS.get(owner);
                    // Uses the spot recorded for Ginyu when there is one; otherwise null is passed
                    // and leaveTowards gets only the player's position.
                    Vec3 work = spots == null ? null : spots.get("ginyu");
                    String gone = owner + ":frieza.jeice.flees";
                    // Jeice respawns as a new figure at the spot where he went down, under a key
                    // of his own, before he is sent off.
                    ClassicScenes.spawnFigure(level, "dragonminez:saga_jeice", at, player.m_20182_(), -1, gone, false);
                    ends(level, owner, "jeice", gone, "frieza_saga:9", "jeice",
                            leaveTowards(at, work, player.m_20182_()), game + 20);
                }
                // Ginyu leaves towards Frieza's ship.
                if ("frieza_saga:7".equals(questKey)) {
                    StoryTracker.Target village = Guidance.known("frieza_ship");
                    Entity guldo = ClassicScenes.figure(level, forceKey(owner, "ginyu"));
                    // The leave is skipped when no Ginyu figure exists for this player.
                    if (guldo != null) {
                        // The ship's position is used only if it is known and lies on Namek;
                        // otherwise null is passed.
                        ends(level, owner, "ginyu", forceKey(owner, "ginyu"), "frieza_saga:7", "ginyu",
                                leaveTowards(guldo.m_20182_(), village != null
                                                && NAMEK.equals(village.dimension()) ? village.pos() : null,
                                        player.m_20182_()), after - 70);
                    }
                }
                // Vegeta leaves only after quests 2, 4 and 5, and only if his figure is present.
                if (vegeta != null && ("frieza_saga:2".equals(questKey) || "frieza_saga:4".equals(questKey)
                        || "frieza_saga:5".equals(questKey))) {
                    ends(level, owner, "vegeta.flees", key(owner, "vegeta", false), questKey, "vegeta",
                            leaveTowards(vegeta.m_20182_(), null, player.m_20182_()), after - 70);
                }
            }
            case "frieza_saga:6" -> {
                StoryTracker.Target village = Guidance.known("frieza_ship");
                // The ship counts only when it is known and lies on Namek; otherwise null is
                // passed.
                Vec3 near = village != null && NAMEK.equals(village.dimension()) ? village.pos() : null;
                ClassicScenes.spawnFigure(level, "dragonminez:saga_vegeta_namek", at, player.m_20182_(), -1,
                        owner + ":frieza.prince", false);
                ends(level, owner, "prince", owner + ":frieza.prince", "frieza_saga:6", "foe",
                        leaveTowards(at, near, player.m_20182_()), game + 70);
                ClassicScenes.lines(show, level, at, player, game, 70,
                        ClassicScenes.line("frieza.prince.end.1", null,
                                "Vegeta wipes the blood from his lip and rises into the air."),
                        ClassicScenes.line("frieza.prince.end.2", "Vegeta",
                                "Enjoy it. Next time I won't hold back - and the Dragon Balls will be mine."),
                        ClassicScenes.line("frieza.prince.end.3", null,
                                "He is gone in a streak of light, towards Frieza's ship."));
            }
            case "frieza_saga:10" -> bodyChange(level, player, at, show, game);
            case "frieza_saga:11" -> frog(level, player, at, show, game);
            // Both transformations share the change effect at the foe's spot; only the narration
            // differs.
            case "frieza_saga:12", "frieza_saga:13" -> {
                SceneFx.changeAt(level, at);
                ClassicScenes.lines(show, level, at, player, game, 70,
                        "frieza_saga:12".equals(questKey)
                                ? ClassicScenes.line("frieza.first.end", null,
                                        "Frieza's body tears and swells. Horns grow, the ground cracks - his second form rises.")
                                : ClassicScenes.line("frieza.third.end", null,
                                        "The monstrous shell breaks open. What steps out is small, white and smooth - Frieza's final form."));
            }
            case "frieza_saga:14" -> {
                // Removing the bomb means each charge is thrown at most once. If none was stored
                // or the throw fails, a plain blast stands in so the scene still shows a hit.
                KiBlastEntity bomb = BOMBS.remove(owner);
                if (bomb == null || !SceneTechnique.throwBomb(bomb, at.m_82520_(0, 1, 0))) {
                    SceneFx.blast(level, at.m_82520_(0, 1, 0), 3.0);
                }
                ClassicScenes.lines(show, level, at, player, game, 70,
                        ClassicScenes.line("frieza.final.end.1", null,
                                "The Spirit Bomb drives Frieza into the sea. For a long moment there is only the light."),
                        ClassicScenes.line("frieza.final.end.2", "Krillin", "Did we... did we really do it?"),
                        ClassicScenes.line("frieza.final.end.3", null,
                                "The water boils. Frieza rises out of it - burnt, bleeding, and furious."));
            }
            case "frieza_saga:15" -> {
                String fp = SaiyanScenes.typeId(entity);
                // The fallen Frieza is respawned with the same type as the downed entity, then
                // ended once the lines are done.
                ClassicScenes.spawnFigure(level, fp, at, player.m_20182_(), -1, owner + ":frieza.fallen", true);
                long after = ClassicScenes.lines(show, level, at, player, game, 70,
                        ClassicScenes.line("frieza.fp.end.1", null,
                                "Goku dodges - and Frieza's own disc turns back on him and cuts him in two."),
                        ClassicScenes.line("frieza.fp.end.2", "Frieza",
                                "Help me... Goku... please..."),
                        ClassicScenes.line("frieza.fp.end.3", "Goku",
                                "Take some of my energy. Live quietly somewhere - and never come back."),
                        ClassicScenes.line("frieza.fp.end.4", null,
                                "Goku turns away. Behind him, Namek groans - its core is breaking."));
                ClassicScenes.beat(show, after, () -> end(level, owner + ":frieza.fallen", "frieza_saga:15", "foe", Vec3.f_82478_));
            }
            default -> { }
        }
    }

    static void onCompleted(ServerLevel level, ServerPlayer player, String questKey, boolean lead) {
        // Only the lead player sees these scenes, and nothing plays for a key whose number is 0.
        if (!lead || number(questKey) == 0) return;
        String show = show(player);
        // Completion scenes start 40 ticks later than the down and end scenes, which start after
        // 5.
        long game = level.m_46467_() + 40;
        Vec3 at = player.m_20182_();
        switch (questKey) {
            case "frieza_saga:1" -> ClassicScenes.lines(show, level, at, player, game, 70,
                    ClassicScenes.line("frieza.landing.after.1", "Krillin",
                            "That's all of them. But they were looking for something - a village."),
                    ClassicScenes.line("frieza.landing.after.2", "Gohan",
                            "The Namekians! Let's find them before Frieza does."));
            case "frieza_saga:17" -> village(level, player, show, game);
            case "frieza_saga:3" -> ClassicScenes.lines(show, level, at, player, game, 70,
                    ClassicScenes.line("frieza.defend.after.1", "Dende", "Thank you... you saved us. The Grand Elder will want to meet you."),
                    ClassicScenes.line("frieza.defend.after.2", "Krillin",
                            "Then he's next - after we deal with whoever Frieza sends after these guys."));
            case "frieza_saga:18" -> guru(level, player, show, game);
            case "frieza_saga:19" -> shipRaided(level, player, show, game);
            case "frieza_saga:20" -> machineOpens(level, player, show, game);
            case "frieza_saga:21" -> nailFusion(level, player, show, game);
            case "frieza_saga:22" -> porunga(level, player, show, game);
            case "frieza_saga:16" -> ClassicScenes.lines(show, level, at, player, game, 70,
                    ClassicScenes.line("frieza.home.1", null,
                            "Earth's sky, blue again. Far away, a planet you stood on a moment ago breaks apart."),
                    ClassicScenes.line("frieza.home.2", "King Kai",
                            "Namek is gone... and Goku was still on it. The Namekians are safe on Earth - Porunga's last wish."),
                    ClassicScenes.line("frieza.home.3", "King Kai",
                            "Wait... I can still feel something. Goku? No - it can't be..."));
            default -> { }
        }
    }

    // Quest number in which the given Ginyu Force member is fought; 0 if none.
    static int fightsIn(String role) {
        // Roles not listed, including goku_ginyu, give 0.
        return switch (role) {
            case "guldo" -> 7;
            case "recoome" -> 8;
            case "burter", "jeice" -> 9;
            case "ginyu" -> 10;
            case "ginyu_goku" -> 11;
            default -> 0;
        };
    }

    // Members of the Force still standing for the given quest.
    static List<String> force(String questKey, boolean accepted) {
        int n = number(questKey);
        // Quest 11 only has the swapped pair; both drop out once it is accepted.
        if (n == 11) {
            return accepted ? List.of() : List.of("ginyu_goku", "goku_ginyu");
        }
        List<String> out = new ArrayList<>();
        // Worked example for quests 7 to 10: at 9 not yet accepted, Guldo (7) and Recoome (8) are
        // already beaten, Burter and Jeice (9) still stand and Ginyu is away, giving [burter,
        // jeice]; once 9 is accepted the list is empty.
        if (n >= 7 && n <= 10) {
            for (String role : LINE_UP) {
                // Skips a member already beaten in an earlier quest, or fought in this quest once
                // it is accepted; && binds tighter than ||, so the Ginyu test is a separate reason
                // to skip.
                if (fightsIn(role) <= n && (fightsIn(role) != n || accepted)
                        || "ginyu".equals(role) && away(n, accepted)) {
                    continue;
                }
                out.add(role);
            }
        }
        return out;
    }

    /**
     * Ginyu counts as away during quests 8 and 9 whether or not the quest is accepted; every other
     * quest keeps him in the line-up.
     */
    static boolean away(int quest, boolean accepted) {
        return quest == 8 || quest == 9;
    }
}
