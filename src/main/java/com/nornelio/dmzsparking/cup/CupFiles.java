package com.nornelio.dmzsparking.cup;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TournamentDefinition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Writes the cup's tournament files.
 *
 * <p>Before the server starts, one players-only definition per venue is written into DragonMineZ'
 * {@code tournaments} config directory, and, when DragonMineZ' {@code budokai} definition is usable,
 * one per venue with its computer fighters as well.
 *
 * <p>A missing file is written. A file that is already there and says something else is left as it
 * is, and that is logged. Comparing is done by {@link #decide}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CupFiles {

    /** The entity id of the placeholder fighter that fills the computer slots of the players-only cup. */
    public static final String BYE = "#dmzsparking:tournament_bye";

    /**
     * Pretty printing only changes layout. decide compares parsed trees, so layout alone never
     * makes an existing file count as different.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private CupFiles() {
    }

    /**
     * Runs at the highest priority so the files are in place as early as possible; when they were
     * written after DragonMineZ read its tournaments, its config is reloaded.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeStart(ServerAboutToStartEvent event) {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("tournaments");
        Map<String, String> wanted = wanted();

        List<String> written = new ArrayList<>();
        for (Map.Entry<String, String> entry : wanted.entrySet()) {
            Path file = dir.resolve(entry.getKey() + ".json");
            try {
                // An existing file is never overwritten here. Only a missing one is written, and a
                // file that differs is only logged.
                switch (decide(file, entry.getValue())) {
                    case WRITE -> {
                        Files.createDirectories(dir);
                        // The text goes to a temporary file first and is then moved into place, so
                        // a reader never sees half a file. A leftover .tmp from an earlier start
                        // is simply overwritten.
                        Path temp = dir.resolve(entry.getKey() + ".json.tmp");
                        Files.writeString(temp, entry.getValue(), StandardCharsets.UTF_8);
                        // If the file system cannot move atomically, this throws an IOException.
                        // It is logged below and the other files still go ahead.
                        Files.move(temp, file,
                                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                        written.add(entry.getKey());
                    }
                    case DIFFERENT -> DMZSparking.LOGGER.info("[Cup] {} differs from ours - kept as the server owner left it.", file);
                    case EQUAL -> {
                        // Already the same as ours.
                    }
                }
            }
            catch (IOException e) {
                // A failed file is not added to written, so it alone never triggers a reload.
                DMZSparking.LOGGER.error("[Cup] could not write {}: {}", file, e.toString());
            }
        }

        // Nothing new on disk means the config DragonMineZ holds is already complete.
        if (written.isEmpty()) {
            return;
        }
        DMZSparking.LOGGER.info("[Cup] wrote {} to {}.", written, dir);

        // A tournament written after the config was read is not in the map yet; read it in.
        if (event.getServer().m_6982_() && !ConfigManager.getTournaments().keySet().containsAll(written)) {
            ConfigManager.reload();
        }
    }

    enum Decision { WRITE, EQUAL, DIFFERENT }

    /**
     * What to do with the file that is there.
     *
     * <p>A missing file is written. An existing one is never touched; it is only compared with ours,
     * as JSON, so that formatting and key order are not a change.
     */
    static Decision decide(Path file, String ours) throws IOException {
        if (!Files.exists(file)) {
            return Decision.WRITE;
        }
        String theirs = Files.readString(file, StandardCharsets.UTF_8);
        try {
            JsonElement theirTree = JsonParser.parseString(theirs);
            JsonElement ourTree = JsonParser.parseString(ours);
            // Tree equality ignores whitespace and key order, but arrays compare in order. A
            // contenders list in another order counts as different.
            return theirTree.equals(ourTree) ? Decision.EQUAL : Decision.DIFFERENT;
        }
        catch (RuntimeException broken) {
            // A file that cannot be parsed counts as different and is left alone.
            return Decision.DIFFERENT;
        }
    }

    /**
     * Returns tournament id to JSON text, in venue order: venue 1 players-only, venue 1 mixed,
     * venue 2, and so on. With no usable budokai, no mixed entries are produced, so existing mixed
     * files are neither written nor compared.
     */
    static Map<String, String> wanted() {
        Map<String, String> out = new LinkedHashMap<>();
        TournamentDefinition budokai = ConfigManager.getTournaments().get("budokai");
        boolean npc = budokai != null && budokai.isUsable();
        if (!npc) {
            DMZSparking.LOGGER.warn("[Cup] DragonMineZ' budokai definition is missing or unusable - no computer fighters for our tournaments.");
        }

        for (int venue = 1; venue <= CupRules.LAST_VENUE; venue++) {
            // Every venue gets the same JSON; only the file name differs.
            out.put(CupRules.pureId(venue), GSON.toJson(pure()));
            if (npc) {
                out.put(CupRules.mixedId(venue), GSON.toJson(mixed(budokai)));
            }
        }
        return out;
    }

    private static TournamentDefinition base(String name, int stars) {
        TournamentDefinition def = new TournamentDefinition();
        // Changing any value in this method changes our JSON. A file already written from the old
        // values then compares as different and is kept, so the change only reaches servers
        // without the file.
        def.setConfigVersion("2.2.1");
        def.setEnabled(true);
        def.setDisplayName(name);
        def.setFormat(TournamentDefinition.Format.BRACKET);
        def.setDifficultyStars(stars);
        def.setQualifierSlots(16);
        def.setLethal(false);
        def.setReentryCooldownSeconds(0);
        def.setVictoryCooldownSeconds(0);
        // 420 seconds, seven minutes per match.
        def.setMatchTimeoutSeconds(420);
        def.setNextRoundSeconds(30);
        def.setRulesAcceptSeconds(60);
        def.setReturnSeconds(15);
        def.setArrivalSeconds(60);

        TournamentDefinition.RingOffset ring = new TournamentDefinition.RingOffset();
        ring.setRadius(6);
        def.setRing(ring);

        // The cup adds no rewards of its own: no training points, no alignment, no commands.
        TournamentDefinition.Rewards rewards = new TournamentDefinition.Rewards();
        rewards.setTrainingPoints(0);
        rewards.setAlignment(0);
        rewards.setCommands(new ArrayList<>());
        def.setRewards(rewards);
        return def;
    }

    /** Players only; every computer slot holds the {@link #BYE} placeholder. */
    static TournamentDefinition pure() {
        TournamentDefinition def = base("tournament.dmzsparking.cup", 1);
        def.setChampion(bye());
        def.setSemifinalist(bye());
        // A mutable list, not the fixed List.of.
        def.setContenders(new ArrayList<>(List.of(bye())));
        return def;
    }

    /** Players and the computer fighters of DragonMineZ' budokai definition, at its difficulty. */
    static TournamentDefinition mixed(TournamentDefinition budokai) {
        TournamentDefinition def = base("tournament.dmzsparking.cup_npc", budokai.difficultyStarsOr(1));
        def.setChampion(budokai.getChampion());
        def.setSemifinalist(budokai.getSemifinalist());
        // Without a budokai finalist, the finalist is left as base() leaves it.
        if (budokai.hasFinalist()) {
            def.setFinalist(budokai.getFinalist());
        }
        // Copied into a fresh list, so our definition does not share the budokai list object.
        def.setContenders(new ArrayList<>(budokai.getContenders()));
        return def;
    }

    private static TournamentDefinition.Fighter bye() {
        TournamentDefinition.Fighter fighter = new TournamentDefinition.Fighter();
        fighter.setEntityId(BYE);
        return fighter;
    }
}
