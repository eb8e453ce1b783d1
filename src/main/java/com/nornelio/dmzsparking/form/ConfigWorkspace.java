package com.nornelio.dmzsparking.form;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A transaction over addon config files below one root directory.
 *
 * <p>Every file of the batch is read through the workspace, edited in memory,
 * and only {@link #commit()} touches the disk. Reads go through the same view,
 * so a later step sees what an earlier step of the batch created or changed.
 * Each file is parsed at most once per transaction. Files that cannot be read
 * are left exactly as they are.
 */
final class ConfigWorkspace {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** When set, unreadable files are logged at debug level instead of error. */
    static volatile boolean quiet;

    /**
     * ABSENT means no regular file exists; BROKEN means a file exists but is not readable as a
     * JSON object. Only PARSED files can be edited or rewritten.
     */
    private enum State { ABSENT, PARSED, BROKEN }

    private static final class Slot {
        State state;
        JsonObject json;
        /**
         * Written as given when the file is created but never edited, so the default keeps its
         * exact layout.
         */
        byte[] shipped; // verbatim bytes of a newly created file
        boolean edited;
        boolean deleted;
    }

    private final Path root;
    /**
     * Insertion order makes commit handle files in the order this transaction first touched them.
     */
    private final Map<String, Slot> slots = new LinkedHashMap<>();
    private final List<String> journal = new ArrayList<>();

    ConfigWorkspace(Path root) {
        this.root = root;
    }

    Path root() {
        return root;
    }

    /** The parsed document in this transaction's view, or null when the file
     *  is absent or not readable JSON. Call {@link #edited} after changing
     *  the returned object. */
    JsonObject read(String file) {
        Slot slot = slot(file);
        // A BROKEN file also yields null; use present() to tell it apart from a missing one.
        return slot.state == State.PARSED ? slot.json : null;
    }

    boolean present(String file) {
        return slot(file).state != State.ABSENT;
    }

    /** Begins a NEW file from its complete default content. */
    void create(String file, byte[] bytes, String why) {
        Slot slot = slot(file);
        // Creating never replaces an existing or unreadable file, and a second create of the same
        // file does nothing.
        if (slot.state != State.ABSENT) {
            return;
        }
        slot.state = State.PARSED;
        // The default content must hold a JSON object at top level.
        slot.json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        slot.shipped = bytes;
        slot.deleted = false;
        journal.add(file + ": " + why);
    }

    /** The caller changed the in-memory document; it will be rewritten. */
    void edited(String file, String why) {
        Slot slot = slot(file);
        if (slot.state != State.PARSED) {
            throw new IllegalStateException(file + " is not open for editing");
        }
        // A file that was created and then edited is written from the edited JSON, not from its
        // shipped bytes.
        slot.edited = true;
        journal.add(file + ": " + why);
    }

    /** Marks an existing file for removal on commit. */
    void delete(String file, String why) {
        Slot slot = slot(file);
        if (slot.state != State.PARSED) {
            return;
        }
        slot.deleted = true;
        slot.state = State.ABSENT;
        slot.json = null;
        slot.shipped = null;
        slot.edited = false;
        journal.add(file + ": " + why);
    }

    List<String> journal() {
        // A copy, so callers cannot change the log.
        return List.copyOf(journal);
    }

    /** Removes deleted files and writes edited or created ones; untouched
     *  files stay as they are. Returns how many files were changed. */
    int commit() throws IOException {
        int touched = 0;
        for (Map.Entry<String, Slot> entry : slots.entrySet()) {
            Path path = root.resolve(entry.getKey());
            Slot slot = entry.getValue();
            // Deletion wins over edits and creation. A file created and deleted within one batch
            // never reaches disk and is not counted.
            if (slot.deleted) {
                if (Files.deleteIfExists(path)) {
                    touched++;
                }
                continue;
            }
            if (slot.edited) {
                // Needed for files in subdirectories that do not exist yet.
                Files.createDirectories(path.getParent());
                Files.writeString(path, GSON.toJson(slot.json) + System.lineSeparator(), StandardCharsets.UTF_8);
                touched++;
            } else if (slot.shipped != null) {
                Files.createDirectories(path.getParent());
                Files.write(path, slot.shipped);
                touched++;
            }
        }
        return touched;
    }

    private Slot slot(String file) {
        Slot known = slots.get(file);
        if (known != null) {
            return known;
        }
        Slot slot = new Slot();
        Path path = root.resolve(file);
        if (!Files.isRegularFile(path)) {
            slot.state = State.ABSENT;
        } else {
            try {
                JsonElement parsed = JsonParser.parseString(
                        Files.readString(path, StandardCharsets.UTF_8));
                // A top-level array or primitive goes through the same catch and is treated as
                // unreadable.
                if (!parsed.isJsonObject()) {
                    throw new IllegalStateException("top level is not an object");
                }
                slot.state = State.PARSED;
                slot.json = parsed.getAsJsonObject();
            } catch (IOException | RuntimeException broken) {
                // An unreadable file is never written over.
                slot.state = State.BROKEN;
                unreadable(file, broken);
            }
        }
        // Broken and absent results are cached too, so each file is read and reported at most once
        // per transaction.
        slots.put(file, slot);
        return slot;
    }

    static void unreadable(Object file, Throwable why) {
        String line = "[Forms] {} cannot be read - left exactly as it is, nothing added or repaired there: {}";
        if (quiet) {
            DMZSparking.LOGGER.debug(line, file, why.toString());
        } else {
            DMZSparking.LOGGER.error(line, file, why.toString());
        }
    }
}
