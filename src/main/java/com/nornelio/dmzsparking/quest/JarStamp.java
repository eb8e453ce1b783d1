/*
 * Records which version of each bundled resource was last copied out of the jar, kept in
 * jar_stand.json in the given folder. Call load once, then store for each resource, then persist.
 * store updates the in-memory status and sets changed. persist writes the JSON only when some
 * store actually copied a file.
 */
package com.nornelio.dmzsparking.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

final class JarStamp {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final JsonObject status;
    private boolean changed;

    private JarStamp(Path file, JsonObject status) {
        this.file = file;
        this.status = status;
    }

    static JarStamp load(Path ownFolder) {
        Path p = ownFolder.resolve("jar_stand.json");
        JsonObject content = new JsonObject();
        if (Files.isRegularFile(p)) {
            try {
                // An unreadable or non-object file falls back to an empty status. Every later
                // store then sees a changed jar and overwrites its target.
                content = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            } catch (Exception e) {
                DMZSparking.LOGGER.warn("[Quest] jar_stand.json unreadable, creating a new one.");
            }
        }
        return new JarStamp(p, content);
    }

    /* Keeps target at the content from the jar; creates it when it is missing, overwrites it
     * when the jar content changed since it was last stored. Returns true when something changed. */
    boolean store(String resourcePath, Path target, String key) throws Exception {
        byte[] jarContent;
        try (InputStream in = JarStamp.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                DMZSparking.LOGGER.error("[Quest] {} is not in the jar.", resourcePath);
                return false;
            }
            jarContent = in.readAllBytes();
        }
        String fingerprint = fingerprint(jarContent);
        boolean missing = !Files.exists(target);
        // Only the jar bytes are hashed, never the target. Edits to an existing target survive
        // until the jar content changes or the key disappears from the status.
        boolean jarChanged = !status.has(key) || !fingerprint.equals(status.get(key).getAsString());
        if (!missing && !jarChanged) {
            return false;
        }
        Files.createDirectories(target.getParent());
        Files.write(target, jarContent);
        status.addProperty(key, fingerprint);
        changed = true;
        return true;
    }

    void persist() {
        if (!changed) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(status), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Quest] jar_stand.json is not writable: {}", e.toString());
        }
    }

    /**
     * Uses the first 8 bytes of the SHA-256 digest as 16 lowercase hex characters. %02x on a byte
     * yields two digits even for negative values.
     */
    private static String fingerprint(byte[] data) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(String.format("%02x", hash[i]));
        }
        return sb.toString();
    }
}
