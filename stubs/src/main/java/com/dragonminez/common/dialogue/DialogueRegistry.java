// Stand-in for DragonMineZ's com.dragonminez.common.dialogue.DialogueRegistry (DragonMineZ can't be had here).
package com.dragonminez.common.dialogue;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonParser;
import net.minecraft.server.MinecraftServer;

/** Dialogue trees by NPC id, read from config/dragonminez/dialogues/*.json. */
public final class DialogueRegistry {
    private static final Map<String, DialogueTree> TREES = new LinkedHashMap<>();

    private DialogueRegistry() {
    }

    public static synchronized void loadAll(MinecraftServer server) {
        TREES.clear();
        Path dir = ConfigManager.configDir().resolve("dialogues");
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                try (Reader in = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    DialogueTree tree = DialogueParser.parse(JsonParser.parseReader(in).getAsJsonObject(), f.toString());
                    if (tree != null) TREES.put(tree.getNpcId(), tree);
                } catch (RuntimeException | IOException bad) {
                    System.out.println("[DragonMineZ] dialogue " + f + " unreadable: " + bad.getMessage());
                }
            }
        } catch (IOException e) {
            System.out.println("[DragonMineZ] cannot list " + dir + ": " + e.getMessage());
        }
    }

    public static synchronized DialogueTree getTree(String npcId) { return npcId == null ? null : TREES.get(npcId); }
    public static synchronized void register(DialogueTree tree) { TREES.put(tree.getNpcId(), tree); }
    public static synchronized Map<String, DialogueTree> getTrees() { return TREES; }
}
