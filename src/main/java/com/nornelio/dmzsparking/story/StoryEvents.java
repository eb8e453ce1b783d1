package com.nornelio.dmzsparking.story;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The event table: {@code dmzsparking/story/events.json}.
 *
 * <p>One entry per saga event, loaded once from the classpath. Parsed defensively: one broken
 * entry costs that entry, and every refusal is logged with its reason.
 */
public final class StoryEvents {

    private StoryEvents() {}

    static final String RESOURCE = "dmzsparking/story/events.json";

    /** Transition names. */
    public static final String PROLOGUE_DONE = "prologue_done";
    public static final String ARRIVED_ON_EARTH = "arrived_on_earth";

    private static Map<String, StoryEvent> table;
    private static Map<String, StoryEvent> byQuest;
    private static List<String> rejected;

    /** Every entry, in file order. */
    public static synchronized Collection<StoryEvent> all() {
        // Loads the table on first use.
        return table().values();
    }

    public static StoryEvent byId(String id) {
        return table().get(id);
    }

    /** The event that stages this quest, or null. */
    public static StoryEvent forQuest(String questKey) {
        // Called for its loading side effect, so byQuest is set before it is read.
        table();
        return byQuest.get(questKey);
    }

    /** The entries that were refused, each with its reason. */
    public static List<String> rejected() {
        table();
        return rejected;
    }

    private static synchronized Map<String, StoryEvent> table() {
        // Loaded once per process. A failed read still installs the empty table, so it is never
        // retried.
        if (table != null) return table;
        Map<String, StoryEvent> out = new LinkedHashMap<>();
        Map<String, StoryEvent> quests = new LinkedHashMap<>();
        List<String> refused = new ArrayList<>();
        try (InputStream in = StoryEvents.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            // A missing resource gives an empty table with no refusal logged.
            if (in != null) {
                // A root that is not a JSON object throws and lands in the catch as one refusal.
                JsonObject root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    // Keys starting with "_" and non-object values are skipped silently, without a
                    // refusal.
                    if (e.getKey().startsWith("_")) continue;
                    if (!e.getValue().isJsonObject()) continue;
                    StoryEvent.Parsed parsed = StoryEvent.parse(e.getKey(), e.getValue().getAsJsonObject());
                    if (!parsed.accepted()) {
                        refused.add(parsed.rejection());
                        continue;
                    }
                    StoryEvent event = parsed.event();
                    // A scene placed relative to another event needs that event loaded before it,
                    // and that event must have a scene. Entries parse in file order, so the rule
                    // is enforced here without a separate pass.
                    String relativeTo = event.scene().relativeTo();
                    if (!relativeTo.isEmpty()) {
                        // Only earlier accepted entries count, so a target that was refused, or
                        // appears later in the file, refuses this entry.
                        StoryEvent site = out.get(relativeTo);
                        if (site == null || !site.scened()) {
                            refused.add(event.id() + ": scene.relativeTo '" + relativeTo
                                    + "' is not an arrival or scene loaded before it");
                            continue;
                        }
                    }
                    // One quest, one stage: an event staging an already staged quest is refused.
                    for (String quest : event.quests()) {
                        StoryEvent other = quests.get(quest);
                        if (other != null) {
                            refused.add(event.id() + ": quest " + quest + " is already staged by " + other.id());
                            // The first duplicate refuses the whole event. None of its quests are
                            // registered, and the earlier event keeps them.
                            event = null;
                            break;
                        }
                    }
                    if (event == null) continue;
                    out.put(event.id(), event);
                    for (String quest : event.quests()) quests.put(quest, event);
                }
            }
        } catch (Exception failure) {
            // A table that cannot be read is reported as a refusal, not thrown.
            refused.add("the table could not be read: " + failure);
        }
        for (String why : refused) DMZSparking.LOGGER.warn("[Story] event table: refused - {}", why);
        rejected = List.copyOf(refused);
        byQuest = quests;
        // The table is assigned last because a non-null table is the loaded signal checked above.
        // When it is set, rejected and byQuest are already in place.
        table = out;
        return table;
    }
}
