package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Cenas da saga Daima: os desenlaces das lutas, as linhas do NOW e as passagens entre mundos do demónio.
 */
public final class DaimaScenes {

    static final String SAGA = "daima_saga:";
    /** Número de quests da saga Daima. */
    static final int QUESTS = 17;
    /**
     * Each key is SAGA plus the number, e.g. SAGA + 14 gives "daima_saga:14". Being constant
     * expressions, these keys can serve as case labels in endFor and now.
     */
    static final String Q1 = SAGA + 1;
    static final String Q2 = SAGA + 2;
    static final String Q3 = SAGA + 3;
    static final String Q4 = SAGA + 4;
    static final String Q5 = SAGA + 5;
    static final String Q6 = SAGA + 6;
    static final String Q7 = SAGA + 7;
    static final String Q8 = SAGA + 8;
    static final String Q9 = SAGA + 9;
    static final String Q10 = SAGA + 10;
    static final String Q11 = SAGA + 11;
    static final String Q12 = SAGA + 12;
    static final String Q13 = SAGA + 13;
    static final String Q14 = SAGA + 14;
    static final String Q15 = SAGA + 15;
    static final String Q16 = SAGA + 16;
    static final String Q17 = SAGA + 17;

    /** A dimensão do Demon Realm do DragonMineZ. */
    static final ResourceLocation DEMON_REALM = ResourceLocation.fromNamespaceAndPath("dragonminez", "demon_realm");
    /** A forma de Vegeta cuja luta em S14 acaba por estas cenas. */
    static final String VEGETA_SSJ3 = "dragonminez:saga_vegeta_mini_ssj3";

    /** Marca da saga acabada dentro do Demon Realm; não é uma quest. */
    static final String DONE = SAGA + "done";

    private DaimaScenes() {}

    /** O desenlace que estas cenas dão à luta do passo, senão null. */
    public static ClassicEnds.End endFor(String questKey) {
        // A switch on a null String throws NullPointerException, hence the early return.
        if (questKey == null) return null;
        return switch (questKey) {
            case Q14 -> ClassicEnds.End.CONCEDES;
            case Q16 -> ClassicEnds.End.RETREATS;
            case Q17 -> ClassicEnds.End.FELLED_BY_OTHER;
            default -> null;
        };
    }

    /**
     * Em S14 só a forma SSJ3 de Vegeta acaba por nós; nos outros passos, qualquer luta que tenha desenlace.
     */
    public static boolean ends(String questKey, String typeId) {
        // S14 is tested before endFor, so there only the SSJ3 type ends the fight even though
        // endFor(Q14) is not null. On every other step typeId is ignored.
        if (Q14.equals(questKey)) {
            return VEGETA_SSJ3.equals(typeId);
        }
        return endFor(questKey) != null;
    }

    /**
     * A linha do NOW para os passos que precisam de indicar o caminho (S2, S4, S9, S12 e DONE), senão null.
     */
    static String now(String questKey) {
        // Same guard as endFor: switching on null would throw.
        if (questKey == null) return null;
        return switch (questKey) {
            case Q2 -> "Daima: somebody made a wish with Earth's Dragon Balls - go to Goku's house and find out what happened.";
            case Q4 -> "Daima: Bulma's pod knows the way now - pick the Demon Realm in its menu.";
            case Q9 -> "Daima: the way down is the giant pit at the heart of the Third Demon World - dive through it.";
            case Q12 -> "Daima: the last passage opens inside the raised crater island of the Second Demon World - go down.";
            case DONE -> "Daima: Gomah is gone and the Demon Realm is free - your pod knows the way home, pick it in the pod's menu.";
            default -> null;
        };
    }

    /** Troca o estado por uma cena com a linha do NOW quando há linha e o motivo do estado é um dos
     * {@link GtScenes#GUIDES}; senão devolve o estado tal como veio. */
    static StoryStatus.Status nowFor(StoryStatus.Status status, String quest) {
        String line = now(quest);
        // The status is replaced only if all three hold. A null status stays null, and a reason
        // outside GUIDES, such as ACTIVE, keeps its own line.
        return line == null || status == null || !GtScenes.GUIDES.contains(status.reason())
                ? status
                : new StoryStatus.Status(StoryStatus.Reason.SCENE, line);
    }

    /** O ponto de uma PASSAGEM entre mundos do demónio (S9/S12), senão null. */
    static net.minecraft.world.phys.Vec3 passage(String questKey, double playerY) {
        // Only x and z are fixed. y is the player's own height, so the point stays level with the
        // player, e.g. (700.5, playerY, 450.5) for S12.
        return Q9.equals(questKey) ? new net.minecraft.world.phys.Vec3(0.5, playerY, 0.5)
                : Q12.equals(questKey) ? new net.minecraft.world.phys.Vec3(700.5, playerY, 450.5)
                : null;
    }

    /** Sem quest a correr, com a última quest acabada e dentro do Demon Realm, passa a {@link #DONE};
     * senão fica a quest que corre. */
    static String afterwards(String running, boolean daimaDone, boolean onDemonRealm) {
        // running must not be null; running() returns "" rather than null. All three must hold,
        // e.g. ("", true, false) stays "".
        return running.isEmpty() && daimaDone && onDemonRealm ? DONE : running;
    }

    /**
     * O número da quest Daima de uma chave, senão 0.
     */
    static int number(String questKey) {
        // A key outside the prefix, or with a non-numeric suffix, reads as 0: "daima_saga:17"
        // gives 17, while "buu_saga:17" and DONE give 0.
        if (questKey == null || !questKey.startsWith(SAGA)) return 0;
        try {
            return Integer.parseInt(questKey.substring(SAGA.length()));
        } catch (NumberFormatException notNumeric) {
            return 0;
        }
    }

    /** A primeira quest Daima, por ordem, que o predicado aceita; vazio se nenhuma. */
    static String running(java.util.function.Predicate<String> accepted) {
        // The lowest number wins: with 5 and 9 both accepted the result is "daima_saga:5". Never
        // null; "" when nothing matches.
        for (int n = 1; n <= QUESTS; n++) {
            if (accepted.test(SAGA + n)) return SAGA + n;
        }
        return "";
    }

    /**
     * Mostra a linha do NOW e aponta o tracker para o passo Daima em curso.
     */
    static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status status) {
        if (!ClassicScenes.scenesOn() || status == null || !ClassicEnds.driven(player)) return status;
        switch (status.reason()) {
            // These reasons pass through as they are; only the others go on to look up a Daima
            // step.
            case NO_CHARACTER, PROLOGUE_PENDING, PARTY_MEMBER, NOT_TAKEN_OVER, CLASSIC_MODE, DIFFICULTY -> {
                return status;
            }
            default -> { }
        }
        try {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
            // Without quest data the search is skipped and quest starts empty.
            String quest = pqd == null ? "" :
                    running(key -> pqd.getQuestStatus(key) == PlayerQuestData.QuestStatus.ACCEPTED);
            // Sem quest ACCEPTED, usa a quest guardada no snapshot se for da Daima.
            if (quest.isEmpty()) {
                // The snapshot is used only when nothing is ACCEPTED, and only if it carries the
                // Daima prefix, which DONE also does.
                String held = StorySnapshot.currentQuest(player);
                if (held != null && held.startsWith(SAGA)) quest = held;
            }
            // Acabada a Daima dentro do Demon Realm, passa a DONE.
            net.minecraft.server.level.ServerLevel level = player.m_284548_();
            // Without quest data daimaDone is false, so DONE cannot be reached.
            boolean daimaDone = pqd != null && pqd.isQuestCompleted(Q17);
            boolean onDemonRealm = level.m_46472_().m_135782_().equals(DEMON_REALM);
            quest = afterwards(quest, daimaDone, onDemonRealm);
            // nowFor returns the very same instance when it changes nothing, so this identity test
            // decides whether to aim the tracker. An equal but new Status here would aim on every
            // tick.
            StoryStatus.Status shown = nowFor(status, quest);
            if (shown != status) aim(player, quest);
            return shown;
        } catch (RuntimeException broken) {
            // Any runtime failure while reading stats or quests is logged at debug, and the
            // incoming status is shown unchanged.
            DMZSparking.LOGGER.debug("[Story] Daima step for {} skipped: {}", player.m_36316_().getName(), broken.toString());
            return status;
        }
    }

    /** Aponta o tracker à casa de Goku (S2) ou à PASSAGEM do passo (S9/S12). */
    private static void aim(ServerPlayer player, String quest) {
        // S2 aims at a known place; an S9 or S12 passage below replaces it. S4 and DONE have a
        // line but no target, so the tracker is left as it was.
        StoryTracker.Target target = Q2.equals(quest) ? Guidance.known("dragonminez:goku_house") : null;
        net.minecraft.world.phys.Vec3 at = passage(quest, player.m_20186_());
        if (at != null) target = new StoryTracker.Target(DEMON_REALM, at,
                Component.m_237113_(Q9.equals(quest) ? "The great pit" : "The crater island"),
                Component.m_237119_(), 0.0);
        if (target != null) StoryTracker.aimPlace(player, target);
    }

    /**
     * Entrega a queda ao {@link SuperScenes} quando há mundo, inimigo e dono.
     */
    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        // With any argument null this returns without reaching SuperScenes, which lets selfTest
        // call it with nulls.
        if (level == null || enemy == null || owner == null) return;
        SuperScenes.onDown(level, enemy, owner, questKey);
    }

    /** Entrega o fim ao {@link SuperScenes} quando há mundo, inimigo e dono. */
    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (level == null || enemy == null || owner == null) return;
        SuperScenes.onEnded(level, enemy, owner, questKey);
    }

    /** S1 começa a juventude da saga, S16/S17 acabam-na; depois segue para o {@link BuuArc}. */
    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey, boolean leads) {
        if (Q1.equals(questKey)) StoryYouth.begin(member, "daima");
        // The youth is ended when either S16 or S17 completes.
        if (Q16.equals(questKey) || Q17.equals(questKey)) StoryYouth.end(member, "daima");
        // Runs for every quest key, not only the ones handled above.
        BuuArc.completed(level, member, questKey, leads);
    }

    /**
     * Verifica o contrato destas cenas; devolve as queixas encontradas.
     */
    public static java.util.List<String> selfTest() {
        java.util.List<String> complaints = new java.util.ArrayList<>();
        if (endFor(Q14) != ClassicEnds.End.CONCEDES || !ends(Q14, VEGETA_SSJ3)
                || ends(Q14, "dragonminez:saga_vegeta_mini") || ends(Q14, "dragonminez:saga_vegeta_mini_ssj") || ends(Q14, "dragonminez:saga_vegeta_mini_ssj2")) {
            complaints.add("daima: Vegeta would be fought down like an enemy, or a form of his that DragonMineZ still changes is ended by us");
        }
        if (endFor(Q16) != ClassicEnds.End.RETREATS || endFor(Q17) != ClassicEnds.End.FELLED_BY_OTHER
                || !ends(Q16, "x") || !ends(Q17, "x")) {
            complaints.add("daima: Gomah ends other than the show tells, or by the player's hand");
        }
        if (ClassicEnds.endFor(Q14) != ClassicEnds.End.CONCEDES || ClassicEnds.endFor(Q17) != ClassicEnds.End.FELLED_BY_OTHER
                || ClassicEnds.endFor(Q1) != null || ClassicEnds.endFor(SAGA + 7) != null) {
            complaints.add("daima: ClassicEnds does not hand Daima's fights to these scenes - DragonMineZ' KILL would take Vegeta");
        }
        for (String q : java.util.List.of(Q1, Q2, Q3, Q4, Q5, Q6, Q7, Q8, Q9, Q10, Q11, Q12, Q13, Q15, SAGA + 18,
                SAGA + 0, "buu_saga:14", "buu_saga:16", "gt_saga:14", "android_saga:14")) {
            if (endFor(q) != null || ends(q, VEGETA_SSJ3)) {
                complaints.add("daima: our ending reaches " + q + " - a spar, a place, a Tamagami, a DragonMineZ kill or another saga");
            }
        }
        // Runs to 18, one past QUESTS, so a key beyond the saga is checked too. Any ending whose
        // threshold is 0.25 or more is reported.
        for (int q = 1; q <= 18; q++) {
            ClassicEnds.End e = endFor(SAGA + q);
            if (e != null && e.threshold >= 0.25) {
                complaints.add("daima: an ally could take quest " + q + " to its ending");
            }
        }
        if (number(SAGA + 17) != 17 || number("buu_saga:17") != 0 || number(SAGA + "x") != 0) {
            complaints.add("daima: a quest outside Daima is read as one");
        }
        // Checks first-in-order: with 5 and 9 accepted, 5 must come back, and a predicate
        // accepting nothing must give "".
        if (!"daima_saga:14".equals(running(q -> "daima_saga:14".equals(q)))
                || !"daima_saga:1".equals(running(q -> "daima_saga:1".equals(q)))
                || !"daima_saga:17".equals(running(q -> "daima_saga:17".equals(q)))
                || !running(q -> false).isEmpty()
                || !"daima_saga:5".equals(running(q -> q.equals("daima_saga:5") || q.equals("daima_saga:9")))) {
            complaints.add("daima: the running Daima quest is not DragonMineZ' accepted one");
        }
        int buu = SagaOrder.MANDATORY.indexOf("buu_saga");
        int daima = SagaOrder.MANDATORY.indexOf("daima_saga");
        int gt = SagaOrder.MANDATORY.indexOf("gt_saga");
        // Daima must sit directly after Buu and directly before GT, with the beerus entry
        // somewhere after GT.
        if (buu < 0 || daima != buu + 1 || gt != daima + 1 || SagaOrder.MANDATORY.indexOf("dmzsparking_s1_beerus") <= gt
                || SagaOrder.isMandatory("movies_saga")) {
            complaints.add("daima: chosen order Buu -> Daima -> GT -> Super changed, or movies became mandatory");
        }
        Vec3 pit = passage(Q9, 64);
        Vec3 crater = passage(Q12, 64);
        // A guiding reason such as STORY_OVER must become SCENE, while ACTIVE and a step with no
        // line keep their own reason.
        if (nowFor(new StoryStatus.Status(StoryStatus.Reason.STORY_OVER, null), Q9).reason() != StoryStatus.Reason.SCENE
                || nowFor(new StoryStatus.Status(StoryStatus.Reason.ACTIVE, "x"), Q9).reason()
                        != StoryStatus.Reason.ACTIVE
                || nowFor(new StoryStatus.Status(StoryStatus.Reason.STORY_OVER, null), "daima_saga:5").reason()
                        != StoryStatus.Reason.STORY_OVER
                || nowFor(null, Q9) != null || now("") != null || now(null) != null || now("gt_saga:3") != null
                || pit == null || pit.f_82479_ != 0.5 || pit.f_82481_ != 0.5 || crater == null
                || crater.f_82479_ != 700.5 || crater.f_82481_ != 450.5 || passage(SAGA + 10, 64) != null
                || !now(Q9).contains("pit") || !now(Q12).contains("crater") || !now(Q4).contains("pod")) {
            complaints.add("daima: NOW hides the main story's step, or a passage is not where DragonMineZ' quest text puts it");
        }
        if (!DONE.equals(afterwards("", true, true)) || !afterwards("", true, false).isEmpty()
                || !afterwards("", false, true).isEmpty() || !Q5.equals(afterwards(Q5, true, true))
                || number(DONE) != 0 || endFor(DONE) != null
                || passage(DONE, 64) != null
                || nowFor(new StoryStatus.Status(StoryStatus.Reason.STORY_OVER, null), DONE).reason()
                        != StoryStatus.Reason.SCENE
                || nowFor(new StoryStatus.Status(StoryStatus.Reason.ACTIVE, "x"), DONE).reason()
                        != StoryStatus.Reason.ACTIVE) {
            complaints.add("daima: after the giant NOW says nothing, says it outside the Demon Realm, or acts as a quest");
        }
        // Each guided step needs a line starting with "Daima".
        for (String q : new String[]{ Q2, Q4, Q9, Q12, DONE }) {
            String line = now(q);
            if (line == null || !line.startsWith("Daima") || line.contains("shortened")
                    || line.contains("told in short")) {
                complaints.add("daima: NOW has no line for the way at " + q + ", or shows a development label");
            }
        }
        for (int q = 1; q <= QUESTS; q++) {
            try {
                // With null world, enemy and owner these must return quietly; any exception is
                // reported as a complaint.
                onDown(null, null, null, SAGA + q);
                onEnded(null, null, null, SAGA + q);
            } catch (RuntimeException scene) {
                complaints.add("daima: quest " + q + " touches a world it does not have at its ending");
            }
        }
        return complaints;
    }
}
