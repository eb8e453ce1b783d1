package com.nornelio.dmzsparking.form.builder;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the form builder's data: override files that lay look fields over DragonMineZ forms
 * without touching them, and group files the builder created itself in DragonMineZ' config folder,
 * recorded with their hashes in own.json. Every write backs up an existing file first and is
 * refused when the file changed since the caller read it.
 */
public final class FormBuilderStore {

    private static final Logger LOGGER = LoggerFactory.getLogger("dmzsparking");
    private static final Gson GSON = new Gson();

    /** The race key used for stack forms. */
    public static final String STACK = "*";

    /**
     * Allowed group and form names: lowercase letters, digits and '_',
     * 2 to 32 characters, so that they are safe as file names.
     */
    public static final String NAME = "[a-z0-9_]{2,32}";

    private final Path root;
    private final Path dmz;
    /** Override files aggregated, {@link Key} to their {@code look} map. Lock on `this`. */
    private Map<Key, JsonObject> cache;
    /**
     * The store on the game's config folders. selfTest uses its own instance on a temporary
     * folder.
     */
    private static FormBuilderStore live;

    /** One override = one form in one group of one race. */
    public record Key(String race, String group, String form) {
        /** All parts are lowercased. */
        public Key {
            // Lowercasing here makes keys from files, paths and callers compare equal whatever
            // their case. A null part throws NullPointerException.
            race = race.toLowerCase(Locale.ROOT);
            group = group.toLowerCase(Locale.ROOT);
            form = form.toLowerCase(Locale.ROOT);
        }

        /** A readable id for messages, e.g. "saiyan|ssgrades.grade1". */
        public String id() {
            return race + "|" + group + "." + form;
        }
    }

    /** The outcome of one save or remove. {@link #text} is shown as it stands. */
    public record Result(boolean ok, String text) {
        static Result no(String text) {
            return new Result(false, text);
        }

        static Result yes(String text) {
            return new Result(true, text);
        }
    }

    public FormBuilderStore(Path root, Path dmz) {
        this.root = root;
        this.dmz = dmz;
    }

    /**
     * Made once, on the game's config folder: config/dmzsparking/formbuilder for the builder,
     * config/dragonminez for DragonMineZ.
     */
    public static synchronized FormBuilderStore live() {
        if (live == null) {
            Path config = FMLPaths.CONFIGDIR.get();
            live = new FormBuilderStore(config.resolve("dmzsparking").resolve("formbuilder"),
                    config.resolve("dragonminez"));
        }
        return live;
    }

    public Path root() {
        return root;
    }

    private Path overrideFile(Key key) {
        // The stack race "*" gets its own folder. safe() turns every other character outside a-z,
        // 0-9, '_' and '-' into '_', e.g. "Saiyan Elite" becomes "saiyan_elite".
        return root.resolve("overrides")
                .resolve(key.race().equals(STACK) ? "_stack" : safe(key.race()))
                .resolve(safe(key.group()))
                .resolve(safe(key.form()) + ".json");
    }

    private static String safe(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }


    /**
     * Every override file keyed by {@link Key} to its {@code look} map. Own
     * groups are not overrides and never appear here. An override file that
     * does not read is logged and left out. The outcome is cached until
     * {@link #invalidate()}.
     */
    public synchronized Map<Key, JsonObject> overrides() {
        if (cache == null) {
            Map<Key, JsonObject> out = new LinkedHashMap<>();
            Path dir = root.resolve("overrides");
            if (Files.isDirectory(dir)) {
                // Depth 3 reaches overrides/<race>/<group>/<form>.json. Sorting fixes the map
                // order on every load, and when two files name the same Key, the later path in
                // sorted order replaces the earlier.
                try (Stream<Path> files = Files.walk(dir, 3)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".json"))
                            .sorted().toList()) {
                        try {
                            JsonObject obj = JsonParser.parseString(
                                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                            Key key = new Key(obj.get("race").getAsString(),
                                    obj.get("group").getAsString(), obj.get("form").getAsString());
                            out.put(key, obj.getAsJsonObject("look"));
                        } catch (IOException | RuntimeException unreadable) {
                            LOGGER.warn("[FormBuilder] override {} does not read and is skipped: {}",
                                    file, unreadable.toString());
                        }
                    }
                } catch (IOException e) {
                    LOGGER.warn("[FormBuilder] overrides could not be listed: {}", e.toString());
                }
            }
            // Also cached when the folder is missing or cannot be listed, so the empty result is
            // not retried until invalidate().
            cache = out;
        }
        return cache;
    }

    /** Drop the cache so that the next {@link #overrides()} reads the disk again. */
    public synchronized void invalidate() {
        cache = null;
    }

    /**
     * {@link #hash} of an override file as it stands right now - the builder
     * keeps it with its view and {@link #saveOverride(Key, JsonObject, String,
     * JsonObject)} writes only against exactly this one.
     */
    public String overrideHash(Key key) {
        return hash(overrideFile(key));
    }

    /**
     * Save a look as an override, or remove the file when it is back on the
     * original. The form file itself is never written.
     *
     * @param look       the look fields to set; a null value removes the field
     *                   from the override. Value fields are refused.
     * @param expect     the {@link #overrideHash} of this file as the builder
     *                   read it - empty when the form has no override
     * @param original   the form as DragonMineZ has it; fields equal to it are
     *                   not kept in the override
     */
    public synchronized Result saveOverride(Key key, JsonObject look, String expect, JsonObject original) {
        // The first invalid field refuses the whole save, so a look is never partly saved.
        for (Map.Entry<String, JsonElement> entry : look.entrySet()) {
            if (!FormBuilderFields.isLook(entry.getKey())) {
                return Result.no(entry.getKey() + " is a value, not a look - "
                        + "values of an existing form stay as they are.");
            }
            String wrong = FormBuilderFields.check(entry.getKey(), entry.getValue());
            if (wrong != null) {
                return Result.no(wrong);
            }
        }
        Path file = overrideFile(key);
        // expect is "" when the builder saw no override file, which is what hash() gives for a
        // missing file. Any save or delete since the builder read the file changes the hash, and
        // the save is refused before anything is merged.
        if (!hash(file).equals(expect)) {
            return Result.no("Someone saved " + key.id()
                    + " in the meantime - nothing written. Reopen the builder to see it.");
        }

        // Starts from a copy of the cached override, so fields not named in look are kept and the
        // cached map stays unchanged until the write succeeds.
        JsonObject merged = overrides().containsKey(key) ? overrides().get(key).deepCopy() : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : look.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isJsonNull()) {
                merged.remove(entry.getKey());
            } else {
                merged.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        // A field equal to the original (or to the default when the original
        // lacks it) is no override and is dropped.
        for (String top : new ArrayList<>(merged.keySet())) {
            // Example: original hairColor "#FFFF00" and look hairColor "#FFFF00" drops the field.
            // If that was the only field, merged is empty and the file is removed below.
            JsonElement was = original.has(top) ? original.get(top) : FormBuilderFields.defaultAt(top);
            if (merged.get(top).equals(was)) {
                merged.remove(top);
            }
        }

        if (merged.size() == 0) {
            // An empty merge removes an existing file, with a backup, and never writes an override
            // with an empty look.
            return Files.exists(file) ? remove(file, "the original of " + key.id() + " is back")
                    : Result.yes("Nothing differs from the original of " + key.id() + " - nothing written.");
        }
        JsonObject out = new JsonObject();
        // Present in the file itself so that a human finds it when looking at
        // it - nothing in the loading reads it.
        out.addProperty("overrides", (key.race().equals(STACK) ? "forms/" : "races/" + key.race() + "/forms/")
                + key.group() + " : " + key.form());
        // overrides() keys a file by these three fields, not by its path.
        out.addProperty("race", key.race());
        out.addProperty("group", key.group());
        out.addProperty("form", key.form());
        out.add("look", merged);
        return write(file, out, merged.size() + " look field(s) of " + key.id()
                + " saved as an override; the form file stays untouched.");
    }

    /** Take the override for {@code key} away. */
    public synchronized Result restore(Key key, String expect) {
        Path file = overrideFile(key);
        if (!Files.exists(file)) {
            return Result.yes(key.id() + " has no override - it already is the original.");
        }
        if (!hash(file).equals(expect)) {
            return Result.no("Someone saved " + key.id()
                    + " in the meantime - nothing restored. Reopen the builder to see it.");
        }
        return remove(file, "the original of " + key.id() + " is back");
    }


    /**
     * The form file text with every override that applies laid over it.
     * {@code configPath} is {@code races/<race>/forms/<file>} or
     * {@code forms/<file>}. Returns its input unchanged for everything else -
     * other kinds of file, no JSON, no override on this group.
     */
    public String merge(String configPath, String json) {
        if (json == null) {
            return null;
        }
        // Paths come without .json. "races/saiyan/forms/ssgrades" splits into four parts, giving
        // race "saiyan" and file "ssgrades". The file name serves as group key when the file has
        // no groupName.
        String[] parts = configPath.split("/");
        String race;
        String file;
        if (parts.length == 4 && parts[0].equals("races") && parts[2].equals("forms")) {
            race = parts[1].toLowerCase(Locale.ROOT);
            file = parts[3];
        } else if (parts.length == 2 && parts[0].equals("forms")) {
            race = STACK;
            file = parts[1];
        } else {
            return json;
        }
        Map<Key, JsonObject> all = overrides();
        // Exits before parsing: a race without any override gets its text back unparsed.
        if (all.keySet().stream().noneMatch(k -> k.race().equals(race))) {
            return json;
        }

        try {
            // A file that does not read is passed on as it was, not repaired.
            JsonObject group = JsonParser.parseString(json).getAsJsonObject();
            String groupKey = groupKey(group, file);
            boolean any = false;
            for (Map.Entry<Key, JsonObject> entry : all.entrySet()) {
                Key key = entry.getKey();
                if (!key.race().equals(race) || !key.group().equals(groupKey)) {
                    continue;
                }
                JsonObject form = formIn(group, key.form());
                if (form == null) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> look : entry.getValue().entrySet()) {
                    // Only valid look fields are laid over, whoever wrote the file.
                    if (FormBuilderFields.isLook(look.getKey())
                            && FormBuilderFields.check(look.getKey(), look.getValue()) == null) {
                        // Copied so that later changes to the sent group never reach the cached
                        // override.
                        form.add(look.getKey(), look.getValue().deepCopy());
                        any = true;
                    }
                }
            }
            // When nothing was laid over, the very same String instance is returned. selfTest
            // checks this by reference. Merged text is compact Gson output, not the pretty form.
            return any ? GSON.toJson(group) : json;
        } catch (RuntimeException unreadable) {
            return json;
        }
    }

    /** The group key of a file: its {@code groupName}, or the file name when it has none, lowercased. */
    static String groupKey(JsonObject group, String fileName) {
        JsonElement name = group.get("groupName");
        // An empty or non-primitive groupName falls back to the file name. Example: groupName
        // "SSGrades" in ssgrades.json gives "ssgrades".
        String out = name != null && name.isJsonPrimitive() && !name.getAsString().isEmpty()
                ? name.getAsString() : fileName;
        return out.toLowerCase(Locale.ROOT);
    }

    /**
     * One form inside one group, by its key inside {@code forms} or by its
     * {@code name} field, ignoring case - never by position.
     */
    static JsonObject formIn(JsonObject group, String form) {
        JsonElement forms = group.get("forms");
        if (forms == null || !forms.isJsonObject()) {
            return null;
        }
        // The first match in file order wins. Entries that are not objects are skipped.
        for (Map.Entry<String, JsonElement> entry : forms.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonElement name = entry.getValue().getAsJsonObject().get("name");
            if (entry.getKey().equalsIgnoreCase(form)
                    || (name != null && name.isJsonPrimitive() && name.getAsString().equalsIgnoreCase(form))) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The form-file path (no {@code .json}) within DragonMineZ' config folder
     * of the group with this key for this race - the form stack
     * ({@link #STACK}) uses the {@code forms} folder. Null when there is none.
     */
    public String groupFile(String race, String groupKey) {
        String dirName = race.equals(STACK) ? "forms" : "races/" + race + "/forms";
        Path dir = dmz.resolve(dirName);
        if (!Files.isDirectory(dir)) {
            return null;
        }
        // Only direct children of the folder are read. Sorting makes the same file win every time
        // when two files share a group key.
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted().toList()) {
                String name = file.getFileName().toString();
                // files starting with old_ are skipped
                if (name.toLowerCase(Locale.ROOT).startsWith("old_")) {
                    continue;
                }
                // Strips the 5 characters of ".json".
                String bare = name.substring(0, name.length() - 5);
                try {
                    JsonObject group = JsonParser.parseString(
                            Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (groupKey(group, bare).equals(groupKey)) {
                        // Built with '/' on every platform, matching the keys in own.json and the
                        // paths merge() takes.
                        return dirName + "/" + bare;
                    }
                } catch (IOException | RuntimeException unreadable) {
                    // a file that does not read is skipped
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * A copy of the form as it stands on the disk, found through
     * {@link #groupFile}. Returns null for a group that does not read or a
     * form its group does not have.
     */
    public JsonObject originalForm(String race, String groupKey, String form) {
        String rel = groupFile(race, groupKey);
        if (rel == null) {
            return null;
        }
        try {
            JsonObject group = JsonParser.parseString(
                    Files.readString(dmz.resolve(rel + ".json"), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject found = formIn(group, form);
            return found == null ? null : found.deepCopy();
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }


    private Path recordFile() {
        return root.resolve("own.json");
    }

    /**
     * The form files this builder created, keyed by {@code rel} to their
     * {@link #hash} as it was right after the last own save. A group without
     * an entry here is not managed by the builder.
     */
    public synchronized Map<String, String> own() {
        Map<String, String> out = new LinkedHashMap<>();
        Path file = recordFile();
        if (Files.exists(file)) {
            try {
                JsonObject obj = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // A missing files object or a non-string entry makes the whole record unreadable,
                // and then no group counts as the builder's.
                obj.getAsJsonObject("files").entrySet().forEach(
                        e -> out.put(e.getKey(), e.getValue().getAsString()));
            } catch (IOException | RuntimeException unreadable) {
                LOGGER.warn("[FormBuilder] own.json does not read - no group counts as the builder's: {}",
                        unreadable.toString());
            }
        }
        return out;
    }

    /** {@code null} removes the entry. Written atomically. */
    private void record(String rel, String hash) throws IOException {
        Map<String, String> files = own();
        if (hash == null) {
            files.remove(rel);
        } else {
            files.put(rel, hash);
        }
        JsonObject wrapper = new JsonObject();
        JsonObject filesObj = new JsonObject();
        files.forEach(filesObj::addProperty);
        wrapper.add("files", filesObj);
        // Written through atomic(), so an interrupted write leaves the previous record where the
        // file system moves atomically.
        atomic(recordFile(), FormBuilderFields.PRETTY.toJson(wrapper));
    }

    /**
     * {@code null} when {@code rel} is this builder's group file and can be
     * written to again - otherwise a sentence for why not. The file's hash is
     * compared as-is against what {@link #record} stored on the last own save,
     * so any change by hand stops the builder from writing it again.
     */
    public String ownState(String rel) {
        String recorded = own().get(rel);
        if (recorded == null) {
            return "not made with the form builder";
        }
        // "" means the file is missing. "?" (unreadable) never equals a recorded hash, so such a
        // file is reported as changed outside the builder.
        String now = hash(dmz.resolve(rel + ".json"));
        if (now.isEmpty()) {
            return "its file is gone";
        }
        return now.equals(recorded) ? null
                : "its file was changed outside the builder - it stays as its owner left it";
    }

    /** The {@link #hash} of a group file as the disk has it - what {@link #putForm} expects as its view. */
    public String fileHash(String rel) {
        return hash(dmz.resolve(rel + ".json"));
    }

    /**
     * The path (no {@code .json}) of the own group of this race with this
     * group key, or null.
     */
    public String ownGroup(String race, String groupKey) {
        String prefix = race.equals(STACK) ? "forms/" : "races/" + race + "/forms/";
        for (String rel : own().keySet()) {
            // Only group files directly in the race's folder count. "races/saiyan/forms/sub/x" is
            // skipped because a '/' follows the prefix.
            if (!rel.startsWith(prefix) || rel.indexOf('/', prefix.length()) >= 0) {
                continue;
            }
            try {
                JsonObject group = JsonParser.parseString(
                        Files.readString(dmz.resolve(rel + ".json"), StandardCharsets.UTF_8)).getAsJsonObject();
                if (groupKey(group, rel.substring(prefix.length())).equals(groupKey)) {
                    return rel;
                }
            } catch (IOException | RuntimeException unreadable) {
                // a file that does not read is skipped
            }
        }
        return null;
    }

    /**
     * A new group file with no forms, in {@code races/{race}/forms/} or, for
     * a stack group, in {@code forms/}.
     *
     * @param name the group name - {@link #NAME}, so that it is safe as a
     *             file name. It is refused when a file of that name or a
     *             group with that group key already exists.
     */
    public synchronized Result createGroup(String race, String name, String formType, boolean stack) {
        if (!name.matches(NAME)) {
            return Result.no("A group name is 2-32 characters a-z 0-9 _ "
                    + "(it becomes a file name).");
        }
        // A race becomes a folder name. For a stack group the race is not used.
        if (!stack && !race.matches("[a-z0-9_]+")) {
            return Result.no("Your race has a name no file can carry.");
        }
        String rel = (stack ? "forms/" : "races/" + race + "/forms/") + name;
        // Refused both for an existing file of that name and for any other file whose groupName
        // lowercases to name.
        if (Files.exists(dmz.resolve(rel + ".json")) || groupFile(stack ? STACK : race, name) != null) {
            return Result.no("A group " + name + " is already there - nothing written.");
        }
        JsonObject group = new JsonObject();
        group.addProperty("configVersion", configVersion());
        group.addProperty("groupName", name);
        group.addProperty("formType", formType);
        group.add("forms", new JsonObject());
        return writeOwn(rel, group, "Group " + name + " made (" + rel + ".json).");
    }

    /**
     * Add form {@code form} to the own group {@code rel}, or overwrite it -
     * found by key or name inside {@code forms}, never by position.
     * {@code expect} is the {@link #fileHash} the builder read the group with.
     */
    public synchronized Result putForm(String rel, String form, JsonObject data,
                                       boolean create, String expect) {
        JsonObject group = ownGroupJson(rel, expect);
        if (group == null) {
            return Result.no(ownRefusal(rel, expect));
        }
        if (!form.matches(NAME)) {
            return Result.no("A form name is 2-32 characters a-z 0-9 _.");
        }
        JsonObject forms = group.getAsJsonObject("forms");
        JsonObject present = formIn(group, form);
        if (create && present != null) {
            return Result.no("The group already has a form " + form + " - nothing written.");
        }
        if (!create && present == null) {
            return Result.no("The group has no form " + form + ".");
        }
        JsonObject copy = data.deepCopy();
        // The name field is forced to form, so formIn finds the entry by name as well as by key
        // later.
        copy.addProperty("name", form);
        if (create) {
            forms.add(form, copy);
        } else {
            // overwrite under the key the file already uses for this form, so
            // that the form keeps its position.
            String at = forms.entrySet().stream()
                    .filter(e -> e.getValue() == present)
                    .map(Map.Entry::getKey)
                    .findFirst().orElse(form);
            // Reference comparison with present picks the exact key the file stores this form
            // under. That key may differ in case from form, or be unrelated when the form was
            // found by its name field.
            forms.add(at, copy);
        }
        return writeOwn(rel, group, (create ? "Form " + form + " added to " : "Form " + form + " saved in ")
                + rel + ".json.");
    }

    /**
     * Rename an own group's {@code groupName} and its file to {@code name}.
     * Overrides do not follow. Refused when the target name is taken, as in
     * {@link #createGroup}.
     */
    public synchronized Result renameGroup(String rel, String name, String expect) {
        JsonObject group = ownGroupJson(rel, expect);
        if (group == null) {
            return Result.no(ownRefusal(rel, expect));
        }
        if (!name.matches(NAME)) {
            return Result.no("A group name is 2-32 characters a-z 0-9 _ (it becomes a file name).");
        }
        // Example: rel "races/saiyan/forms/mine" gives dir "races/saiyan/forms/", fresh
        // "races/saiyan/forms/mine_two" and race "saiyan". dir "forms/" is the stack.
        String dir = rel.substring(0, rel.lastIndexOf('/') + 1);
        String fresh = dir + name;
        boolean stack = dir.equals("forms/");
        String race = stack ? STACK : dir.split("/")[1];
        // Renaming to the current name is refused as well, since that file exists.
        if (Files.exists(dmz.resolve(fresh + ".json")) || groupFile(race, name) != null) {
            return Result.no("A group " + name + " is already there - nothing renamed.");
        }
        group.addProperty("groupName", name);
        // writeOwn also records fresh in own.json with its new hash. The empty text is replaced by
        // the message built at the end.
        Result written = writeOwn(fresh, group, "");
        if (!written.ok()) {
            return written;
        }
        // Only after the new file is written; remove backs up the old file
        // before deleting it.
        Result gone = remove(dmz.resolve(rel + ".json"), "");
        try {
            // Runs whether or not the old file was removed, so the old path stops counting as the
            // builder's.
            record(rel, null);
        } catch (IOException e) {
            return Result.no("Renamed, but own.json could not be written: " + e.getMessage());
        }
        return gone.ok() ? Result.yes("Group renamed to " + name + " (" + fresh + ".json); the old file is in the backup folder.")
                : Result.no("The new group is there, the old file could not be moved away: " + gone.text());
    }

    /** Move form {@code form} one place inside group {@code rel} - the order is the one the file has. */
    public synchronized Result moveForm(String rel, String form, int by, String expect) {
        JsonObject group = ownGroupJson(rel, expect);
        if (group == null) {
            return Result.no(ownRefusal(rel, expect));
        }
        JsonObject forms = group.getAsJsonObject("forms");
        List<Map.Entry<String, JsonElement>> order = new ArrayList<>(forms.entrySet());
        int at = -1;
        for (int i = 0; i < order.size(); i++) {
            // formIn resolves by key or name. Comparing by reference finds that entry's position
            // in the list.
            if (order.get(i).getValue() == formIn(group, form)) {
                at = i;
            }
        }
        // signum limits any step to one place. Example: order [first, second], moving second by -1
        // gives at = 1, to = 0, and the file order becomes [second, first].
        int to = at + Integer.signum(by);
        // at < 0 means the form is not in the group. Otherwise the check stops a move past either
        // end.
        if (at < 0 || to < 0 || to >= order.size()) {
            return Result.no(at < 0 ? "The group has no form " + form + "." : form + " is already at that end.");
        }
        Map.Entry<String, JsonElement> moved = order.remove(at);
        order.add(to, moved);
        // JsonObject cannot insert at a position, so forms is rebuilt in the new order.
        JsonObject reordered = new JsonObject();
        order.forEach(e -> reordered.add(e.getKey(), e.getValue()));
        group.add("forms", reordered);
        return writeOwn(rel, group, form + " moved to place " + (to + 1) + " of " + order.size() + ".");
    }

    /** The parsed group when it may be written to - {@code null} otherwise. */
    private JsonObject ownGroupJson(String rel, String expect) {
        // Both must hold: the file is exactly as the builder last wrote it, and exactly what the
        // caller read. ownRefusal repeats the checks only to word the refusal.
        if (ownState(rel) != null || !fileHash(rel).equals(expect)) {
            return null;
        }
        try {
            JsonObject group = JsonParser.parseString(
                    Files.readString(dmz.resolve(rel + ".json"), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!group.has("forms") || !group.get("forms").isJsonObject()) {
                // Lets callers take group.getAsJsonObject("forms") without a null check.
                group.add("forms", new JsonObject());
            }
            return group;
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    private String ownRefusal(String rel, String expect) {
        String state = ownState(rel);
        if (state != null) {
            return rel + ": " + state + " - nothing written.";
        }
        // When both checks pass here, the file itself failed to parse.
        return fileHash(rel).equals(expect)
                ? rel + " does not read - nothing written."
                : "Someone saved " + rel + " in the meantime - nothing written. Reopen the builder to see it.";
    }

    private Result writeOwn(String rel, JsonObject group, String text) {
        // Backup first, then an atomic write, then the new hash is recorded.
        String content = FormBuilderFields.PRETTY.toJson(group);
        Path file = dmz.resolve(rel + ".json");
        try {
            if (Files.exists(file)) {
                // backup() returns null on success and a reason otherwise. A file that cannot be
                // copied is never overwritten.
                String backup = backup(file);
                if (backup != null) {
                    return Result.no("No safe copy of " + rel + ".json could be made (" + backup
                            + ") - nothing written.");
                }
            }
            atomic(file, content);
            // The hash is taken from the file as written, so any later hand edit makes ownState
            // refuse further writes.
            record(rel, hash(file));
        } catch (IOException e) {
            return Result.no(rel + ".json could not be written: " + e.getMessage());
        }
        return Result.yes(text);
    }

    /**
     * The {@code configVersion} a new group file is marked with: DragonMineZ'
     * {@code FormConfig.CURRENT_VERSION} when the installed DragonMineZ has it
     * as a public field, "2.2.0" otherwise.
     */
    static String configVersion() {
        try {
            // Read by reflection at run time, so the value comes from the installed DragonMineZ
            // and is not fixed at build time. A missing or non-public field falls back without
            // failing.
            return String.valueOf(FormConfig.class.getField("CURRENT_VERSION").get(null));
        } catch (ReflectiveOperationException | RuntimeException unknown) {
            return "2.2.0";
        }
    }


    /** Write an override file; an existing equal one is left, a different one is backed up first. */
    private Result write(Path file, JsonObject content, String text) {
        try {
            if (Files.exists(file)) {
                JsonElement now = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                // Compared as parsed JSON, so formatting alone is no change. An equal file is
                // neither backed up nor rewritten.
                if (now.equals(content)) {
                    return Result.yes("Already saved like this - nothing written.");
                }
                String backup = backup(file);
                if (backup != null) {
                    return Result.no("No safe copy of " + file.getFileName() + " could be made ("
                            + backup + ") - nothing written.");
                }
            }
            atomic(file, FormBuilderFields.PRETTY.toJson(content));
            // The cache is dropped only after a successful write, so the next overrides() sees the
            // new file.
            invalidate();
            return Result.yes(text);
        } catch (IOException | RuntimeException e) {
            return Result.no(file.getFileName() + " could not be written: " + e.getMessage());
        }
    }

    /** Delete a file after making its backup. */
    private Result remove(Path file, String text) {
        try {
            String backup = backup(file);
            if (backup != null) {
                return Result.no("No safe copy of " + file.getFileName() + " could be made ("
                        + backup + ") - nothing removed.");
            }
            Files.delete(file);
            invalidate();
            // An empty text gives an empty message, for callers that compose their own.
            return Result.yes(text.isEmpty() ? "" : "Removed - " + text + "; the old file is in the backup folder.");
        } catch (IOException e) {
            return Result.no(file.getFileName() + " could not be removed: " + e.getMessage());
        }
    }

    /**
     * A timestamped copy of {@code file} in the builder's own backup folder.
     *
     * @return null when an identical copy is there, otherwise why there is not.
     */
    private String backup(Path file) {
        try {
            Path dir = root.resolve("backup");
            Files.createDirectories(dir);
            // Millisecond stamp. Two copies of the same file within one millisecond share a name,
            // and the later replaces the earlier.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
            // The relative path is part of the copy's name so that files of
            // the same name from different folders do not collide.
            Path base = file.startsWith(dmz) ? dmz.relativize(file) : root.relativize(file);
            Path copy = dir.resolve(stamp + "_"
                    + base.toString().replace('\\', '/').replace('/', '~'));
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            // a copy that does not read back identically is not a copy.
            return hash(copy).equals(hash(file)) ? null : "the copy differs";
        } catch (IOException | RuntimeException e) {
            return e.toString();
        }
    }

    private static void atomic(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        // The temp file sits beside the target, so the move stays within one file system and can
        // be atomic. A leftover .tmp is overwritten by the next write.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, content, StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException plain) {
            // Still replaces the target, but not as one atomic step.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** SHA-256 of a file in hex; empty when the file does not exist, "?" when it cannot be read. */
    public static String hash(Path file) {
        try {
            if (!Files.exists(file)) {
                return "";
            }
            // Hashes the bytes as stored, so even a whitespace edit changes the result. Every Java
            // platform provides SHA-256, so "?" comes from a read failure.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(file)));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "?";
        }
    }


    /**
     * DragonMineZ' config has just been read: drop the cache and lay every
     * override over the loaded form it names. No single override ends the
     * loop; failures are logged.
     */
    public static void loaded() {
        // Catches Throwable, so no failure here, not even an Error, propagates into DragonMineZ'
        // config loading.
        try {
            FormBuilderStore store = live();
            // Invalidated first, so overrides edited since the last load are read from disk.
            store.invalidate();
            for (Map.Entry<Key, JsonObject> entry : store.overrides().entrySet()) {
                Key key = entry.getKey();
                FormConfig.FormData data = key.race().equals(STACK)
                        ? ConfigManager.getStackForm(key.group(), key.form())
                        : ConfigManager.getForm(key.race(), key.group(), key.form());
                // An override for a form the loaded config does not have is skipped without a
                // message.
                if (data == null) {
                    continue;
                }
                List<String> refused = FormBuilderFields.applyLook(data, entry.getValue());
                if (!refused.isEmpty()) {
                    LOGGER.warn("[FormBuilder] override of {} partly refused: {}", key.id(), refused);
                }
            }
        } catch (Throwable failure) {
            LOGGER.warn("[FormBuilder] overrides could not be laid over the loaded forms: {}",
                    failure.toString());
        }
    }


    /** Checks saving, merging, restoring and own groups in a temporary folder; returns what went wrong. */
    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        Path temp;
        try {
            temp = Files.createTempDirectory("dmzsparking-formbuilder");
        } catch (IOException e) {
            wrong.add("no temporary folder: " + e);
            return wrong;
        }
        try {
            FormBuilderStore store = new FormBuilderStore(temp.resolve("ours"),
                    temp.resolve("dragonminez"));
            Path groupFile = temp.resolve("dragonminez/races/saiyan/forms/ssgrades.json");
            Files.createDirectories(groupFile.getParent());
            String dmzText = "{\"groupName\":\"SSGrades\",\"forms\":{\"grade1\":{\"name\":\"grade1\","
                    + "\"hairColor\":\"#FFFF00\",\"strMultiplier\":1.5}}}";
            Files.writeString(groupFile, dmzText);
            String dmzHash = FormBuilderStore.hash(groupFile);

            Key key = new Key("saiyan", "ssgrades", "grade1");
            // The group is found by its groupName, not by its file name.
            JsonObject original = store.originalForm("saiyan", "ssgrades", "grade1");
            if (original == null || !"#FFFF00".equals(original.get("hairColor").getAsString())) {
                wrong.add("the original form is not found by group name");
                return wrong;
            }
            JsonObject look = new JsonObject();
            look.addProperty("hairColor", "#FF0000");
            // An empty expect stands for "no override file yet".
            Result first = store.saveOverride(key, look, "", original);
            String savedHash = store.overrideHash(key);
            if (!first.ok() || savedHash.isEmpty()) {
                wrong.add("a new override is not written: " + first.text());
            }
            // An equal save writes nothing.
            Result again = store.saveOverride(key, look, savedHash, original);
            if (!again.ok() || !store.overrideHash(key).equals(savedHash)
                    || !again.text().startsWith("Already")) {
                wrong.add("an equal save writes again: " + again.text());
            }
            // A stale view writes nothing.
            JsonObject other = new JsonObject();
            other.addProperty("hairColor", "#0000FF");
            // Expecting "" while the file exists is a stale view.
            Result stale = store.saveOverride(key, other, "", original);
            if (stale.ok() || !store.overrideHash(key).equals(savedHash)) {
                wrong.add("a save against a stale view overwrites: " + stale.text());
            }
            // A value field is refused.
            JsonObject value = new JsonObject();
            value.addProperty("strMultiplier", 9.0);
            if (store.saveOverride(key, value, savedHash, original).ok()) {
                wrong.add("an override takes a strength value");
            }
            // An invalid look value is refused.
            JsonObject badLook = new JsonObject();
            badLook.addProperty("auraType", "Bad Type");
            if (store.saveOverride(key, badLook, savedHash, original).ok()) {
                wrong.add("an override takes a value DragonMineZ cannot draw");
            }

            // The synced text gets the look, the form file itself does not.
            String merged = store.merge("races/saiyan/forms/ssgrades", dmzText);
            if (!FormBuilderStore.hash(groupFile).equals(dmzHash)) {
                wrong.add("saving an override wrote the form file");
            }
            if (!merged.contains("#FF0000") || !merged.contains("\"strMultiplier\":1.5")) {
                wrong.add("the synced text lacks the override or lost a value: " + merged);
            }
            // Other paths, other groups and unreadable text pass through unchanged.
            String foreign = "{\"groupName\":\"other\",\"forms\":{}}";
            // Reference comparisons on purpose: an untouched input must come back as the same
            // instance.
            if (store.merge("races/saiyan/forms/other", foreign) != foreign
                    || store.merge("races/namekian/forms/ssgrades", dmzText) != dmzText
                    || store.merge("general-server", "{}") == null
                    || store.merge("races/saiyan/forms/broken", "{nope") == null) {
                wrong.add("a file without an override is not passed on as it was");
            }

            // Back to the original: the override file goes.
            JsonObject back = new JsonObject();
            back.addProperty("hairColor", "#FFFF00");
            Result same = store.saveOverride(key, back, savedHash, original);
            if (!same.ok() || !store.overrideHash(key).isEmpty()) {
                wrong.add("a look back at the original keeps an override file: " + same.text());
            }

            // Restore against a stale view removes nothing.
            store.saveOverride(key, look, "", original);
            // Saved again with "" because the previous step removed the file.
            if (store.restore(key, "stale").ok() || store.overrideHash(key).isEmpty()) {
                wrong.add("restore takes an override away that someone else saved meanwhile");
            }

            // A value field written into an override file by hand is not merged.
            Path handFile = store.overrideFile(key);
            // Relies on the pretty printer writing "\"look\": {" so that a value field can be
            // inserted as text.
            String handText = Files.readString(handFile).replace("\"look\": {",
                    "\"look\": {\n    \"strMultiplier\": 9.0,");
            Files.writeString(handFile, handText);
            store.invalidate();
            String handMerged = store.merge("races/saiyan/forms/ssgrades", dmzText);
            if (handMerged.contains("9.0") || !handMerged.contains("#FF0000")) {
                wrong.add("a value key written into an override by hand reaches the clients: "
                        + handMerged);
            }

            // Restoring removes the override and keeps a copy.
            Result restored = store.restore(key, store.overrideHash(key));
            // merge must again return its input instance once no override remains.
            if (!restored.ok() || !store.overrideHash(key).isEmpty()
                    || store.merge("races/saiyan/forms/ssgrades", dmzText) != dmzText) {
                wrong.add("restore leaves the override: " + restored.text());
            }
            try (Stream<Path> copies = Files.list(temp.resolve("ours/backup"))) {
                if (copies.count() < 1) {
                    wrong.add("restore keeps no copy");
                }
            }

            // Own groups: names must be free and safe, and only own groups are written.
            if (store.createGroup("saiyan", "ssgrades", "superforms", false).ok()) {
                wrong.add("a group over an existing group name is made");
            }
            if (store.createGroup("saiyan", "../x", "superforms", false).ok()
                    || store.createGroup("saiyan", "A", "superforms", false).ok()) {
                wrong.add("a group name that is no safe file name is taken");
            }
            Result made = store.createGroup("saiyan", "mine", "superforms", false);
            String rel = "races/saiyan/forms/mine";
            if (!made.ok() || store.ownState(rel) != null || !rel.equals(store.ownGroup("saiyan", "mine"))) {
                wrong.add("a new group is not ours: " + made.text());
            }
            JsonObject data = FormBuilderFields.defaults().deepCopy();
            data.addProperty("hairColor", "#123456");
            Result added = store.putForm(rel, "first", data, true, store.fileHash(rel));
            Result dup = store.putForm(rel, "first", data, true, store.fileHash(rel));
            Result added2 = store.putForm(rel, "second", data, true, store.fileHash(rel));
            if (!added.ok() || dup.ok() || !added2.ok()) {
                wrong.add("adding forms: " + added.text() + " / " + dup.text() + " / " + added2.text());
            }
            // Order means the file order.
            Result moved = store.moveForm(rel, "second", -1, store.fileHash(rel));
            String order = Files.readString(temp.resolve("dragonminez/" + rel + ".json"));
            if (!moved.ok() || order.indexOf("\"second\"") > order.indexOf("\"first\"")) {
                wrong.add("moving a form up does not reorder: " + moved.text());
            }
            if (store.moveForm(rel, "second", -1, store.fileHash(rel)).ok()) {
                wrong.add("a form moves past the top");
            }
            // A stale view changes nothing.
            if (store.putForm(rel, "first", data, false, "stale").ok()) {
                wrong.add("an own group is written against a stale view");
            }
            // A group edited by hand is not written again.
            Path mine = temp.resolve("dragonminez/" + rel + ".json");
            String handEdited = Files.readString(mine).replace("#123456", "#654321");
            Files.writeString(mine, handEdited);
            if (store.putForm(rel, "first", data, false, store.fileHash(rel)).ok()
                    || !Files.readString(mine).equals(handEdited)) {
                wrong.add("a group its owner edited by hand is written again");
            }
            // DragonMineZ' own group is not the builder's.
            if (store.ownGroup("saiyan", "ssgrades") != null
                    || store.putForm("races/saiyan/forms/ssgrades", "x1", data, true, dmzHash).ok()) {
                wrong.add("DragonMineZ' own group counts as the builder's");
            }

            // Renaming moves the file and its record; a taken name is refused.
            Files.writeString(mine, handEdited.replace("#654321", "#123456"));
            store.record(rel, FormBuilderStore.hash(mine));
            Result renamed = store.renameGroup(rel, "mine_two", store.fileHash(rel));
            if (!renamed.ok() || Files.exists(mine) || store.ownState("races/saiyan/forms/mine_two") != null
                    || store.own().containsKey(rel)) {
                wrong.add("rename: " + renamed.text());
            }
            if (store.renameGroup("races/saiyan/forms/mine_two", "ssgrades",
                    store.fileHash("races/saiyan/forms/mine_two")).ok()) {
                wrong.add("a group is renamed onto an existing group");
            }
        } catch (IOException | RuntimeException e) {
            wrong.add("store test threw " + e);
        } finally {
            try (Stream<Path> files = Files.walk(temp)) {
                // Reverse order deletes children before their folders.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(file);
                }
            } catch (IOException cleanup) {
                // temp folder cleanup is best effort
            }
        }
        return wrong;
    }
}
