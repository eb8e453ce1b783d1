package com.nornelio.dmzsparking.form.builder;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.commands.ReloadCommand;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nornelio.dmzsparking.client.formbuilder.FormBuilderScreen;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authority runs through one function ({@link #refusal}). A player may save when
 * {@code formBuilder.enabled} is on and their permission level reaches {@code savePermissionLevel};
 * the single-player host may save on their own world. Every save request passes the same function,
 * so a forged packet is no way round it.
 *
 * <p>{@link Info} tells the editor whether saving is permitted and why not, the player's own groups,
 * the hashes of their overrides, the form types and the server ceiling, with the notice of the last
 * request.
 */
public final class FormBuilderNet {

    /** Packet ids on the shared channel. */
    static final int INFO_ID = 171;
    /**
     * The ids must be free on the shared channel and equal on client and server.
     */
    static final int REQUEST_ID = 172;

    /**
     * Caps group, form and name on both sides. encode cuts to the same length decode accepts, so
     * an honest request never fails to decode.
     */
    private static final int NAME_MOST = 64;
    /** The longest form JSON a request carries. */
    public static final int JSON_MOST = 30_000;
    /**
     * 1,048,576 characters bound the info JSON, with the same bound for writing and reading.
     */
    private static final int INFO_MOST = 1_048_576;

    // The requests. Save ops carry group + form/name + expect (the hash the player loaded at)
    // + the JSON of a DragonMineZ form.
    public static final byte INFO = 0;
    /**
     * The op bytes are the wire format: client and server must agree on every value.
     */
    public static final byte SAVE_LOOK = 1;
    public static final byte RESTORE = 2;
    /** New form: json is a DragonMineZ form, name the new key. */
    public static final byte NEW_FORM = 3;
    /** Overwrite a form of your own, form = its key. */
    public static final byte SAVE_OWN = 4;
    /** New group: name = the group's name, form = the form type it groups forms of. */
    public static final byte NEW_GROUP = 5;
    /** group = the group, name = its new name. */
    public static final byte RENAME_GROUP = 6;
    /** group + form = the group and the form, by = where it moves. */
    public static final byte MOVE = 7;

    private static final Logger LOGGER = LoggerFactory.getLogger("dmzsparking");
    private static final Gson GSON = new Gson();

    /**
     * Null until register runs. ask then returns false and tell sends nothing. Reads take a local
     * copy so the check and the send see one value.
     */
    private static volatile SimpleChannel channel;

    private FormBuilderNet() {
    }

    public static void register(SimpleChannel on) {
        on.messageBuilder(Info.class, INFO_ID, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(Info::encode).decoder(Info::new)
            .consumerMainThread(Info::handle).add();

        on.messageBuilder(Request.class, REQUEST_ID, NetworkDirection.PLAY_TO_SERVER)
            .encoder(Request::encode).decoder(Request::new)
            .consumerMainThread(Request::handle).add();

        channel = on;
    }

    /** The editor asks the server. */
    public static boolean ask(Request request) {
        SimpleChannel to = channel;
        if (to == null) return false;
        to.sendToServer(request);
        return true;
    }

    /** The server's new state to one player. */
    public static void tell(ServerPlayer player, boolean ok, String text) {
        SimpleChannel to = channel;
        if (to == null) return;
        to.send(PacketDistributor.PLAYER.with(() -> player), new Info(GSON.toJson(info(player, ok, text))));
    }

    /** Server to client: permission, own groups, override hashes, form types, the ceiling, the notice. */
    public record Info(String json) {

        public Info(FriendlyByteBuf buffer) {
            this(buffer.m_130136_(INFO_MOST));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.m_130072_(json, INFO_MOST);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FormBuilderScreen.receive(json)));
            context.setPacketHandled(true);
        }
    }

    /** Client to server: one builder operation. */
    public record Request(byte op, boolean stack, String group, String form, String name, int by,
                          String expect, String json) {

        /**
         * Fields are read in exactly the order encode writes them. expect is bounded at 128, the
         * others as named.
         */
        public Request(FriendlyByteBuf buffer) {
            this(buffer.readByte(), buffer.readBoolean(), buffer.m_130136_(NAME_MOST), buffer.m_130136_(NAME_MOST),
                buffer.m_130136_(NAME_MOST), buffer.m_130242_(), buffer.m_130136_(128), buffer.m_130136_(JSON_MOST));
        }

        public void encode(FriendlyByteBuf buffer) {
            buffer.writeByte(op);
            buffer.writeBoolean(stack);
            // cut keeps each string within the bound decode enforces, and turns null into "".
            buffer.m_130072_(cut(group, NAME_MOST), NAME_MOST);
            buffer.m_130072_(cut(form, NAME_MOST), NAME_MOST);
            buffer.m_130072_(cut(name, NAME_MOST), NAME_MOST);
            buffer.m_130130_(by);
            buffer.m_130072_(cut(expect, 128), 128);
            buffer.m_130072_(cut(json, JSON_MOST), JSON_MOST);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            ServerPlayer sender = context.getSender();
            // A packet without a sender is dropped but still marked handled.
            if (sender != null) {
                context.enqueueWork(() -> FormBuilderNet.serve(sender, this));
            }
            context.setPacketHandled(true);
        }
    }

    /**
     * Null gives "", and a 70-character name keeps its first 64 characters.
     */
    private static String cut(String text, int most) {
        return text == null ? "" : (text.length() > most ? text.substring(0, most) : text);
    }

    // -------------------------------------------------------------- authority

    /** Why this player may not save from the builder, or null when they may. */
    static String refusal(boolean enabled, boolean singlePlayerHost, boolean hasLevel, int level) {
        // Switched off beats everything, even the single-player host. level only feeds the
        // message. This overload is pure so selfTest can exercise it.
        if (!enabled) return "The form builder is switched off on this server (formBuilder.enabled).";
        if (singlePlayerHost || hasLevel) return null;
        return "Only a player with permission level " + level
            + " may save from the builder here (formBuilder.savePermissionLevel).";
    }

    /** The answer for a player on the server, from the config and the single-player host check. */
    public static String refusal(ServerPlayer player) {
        int level = SparkingServerConfig.formBuilderSaveLevel();
        return refusal(SparkingServerConfig.formBuilderEnabled(),
            player.f_8924_.m_7779_(player.m_36316_()),
            player.m_20310_(level), level);
    }

    /** May this source open the builder with /formbuilder. */
    public static boolean mayOpen(CommandSourceStack source) {
        // Opening needs level 2 or the single-player host, independent of savePermissionLevel. A
        // player may open the editor without being able to save; Info then carries why.
        if (!SparkingServerConfig.formBuilderEnabled()) return false;
        return source.m_6761_(2)
            || (source.m_81373_() instanceof ServerPlayer player
            && source.m_81377_().m_7779_(player.m_36316_()));
    }

    private static String race(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        String race = stats == null ? null : stats.getCharacter().getRaceName();
        // Lowercased with Locale.ROOT. No stats or no race name gives "", which change reads as no
        // race yet.
        return race == null ? "" : race.toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ the serve

    private static void serve(ServerPlayer player, Request request) {
        FormBuilderStore.Result result;
        try {
            // INFO changes nothing and skips the permission check. It is answered with ok and an
            // empty text.
            result = request.op() == INFO
                ? new FormBuilderStore.Result(true, "")
                : change(player, request);
        } catch (RuntimeException failure) {
            // A failure is logged and answered to the player.
            LOGGER.error("[FormBuilder] request {} of {} failed",
                request.op(), player.m_36316_().getName(), failure);
            // Only failures thrown inside change are caught here. The player is told the
            // exception's class name, and the full trace goes to the log.
            result = new FormBuilderStore.Result(false,
                "The server could not do that (" + failure.getClass().getSimpleName()
                    + ") - nothing written; see its log.");
        }
        if (request.op() != INFO) {
            LOGGER.info("[FormBuilder] {} op {} {}.{}: {} {}",
                player.m_36316_().getName(), request.op(), request.group(), request.form(),
                result.ok() ? "ok" : "refused", result.text());
        }
        // A change that took effect reloads the configs.
        if (result.ok() && request.op() != INFO
            && !result.text().startsWith("Already") && !result.text().startsWith("Nothing")) {
            try {
                ReloadCommand.executeReload(player.m_20203_().m_81324_(), "config");
            } catch (RuntimeException failure) {
                LOGGER.error("[FormBuilder] /dmzreload config after a save failed", failure);
                // ok stays true after a failed reload, since the change itself went through. The
                // text asks the player to reload by hand.
                result = new FormBuilderStore.Result(true, result.text()
                    + " Reloading failed - run /dmzreload config.");
            }
        }
        // Every request, refused or not, is answered with a full Info, so the editor refreshes
        // permission, hashes and groups each time.
        tell(player, result.ok(), result.text());
    }

    private static FormBuilderStore.Result change(ServerPlayer player, Request request) {
        // Permission is checked before any lookup, for every op that reaches change.
        String refusal = refusal(player);
        if (refusal != null) return new FormBuilderStore.Result(false, refusal);

        String race = race(player);
        // Stack ops work without a race; race ops need one.
        if (race.isEmpty() && !request.stack()) return new FormBuilderStore.Result(false, "You have no race yet.");

        // Stack groups belong to "*", race groups to the race.
        String owner = request.stack() ? "*" : race;
        // Only the group is lowercased here. The form key is used as sent for overrides, restore
        // and move.
        String group = request.group().toLowerCase(Locale.ROOT);
        FormBuilderStore store = FormBuilderStore.live();

        return switch (request.op()) {
            case SAVE_LOOK, RESTORE -> {
                FormConfig.FormData loaded = request.stack()
                    ? ConfigManager.getStackForm(group, request.form())
                    : ConfigManager.getForm(race, group, request.form());
                // Only a form present in the live config can be overridden or restored.
                if (loaded == null) {
                    yield new FormBuilderStore.Result(false, "No form " + group + "." + request.form()
                        + " is loaded for you.");
                }
                // A form in one of the player's own groups is edited through SAVE_OWN instead.
                if (store.ownGroup(owner, group) != null) {
                    yield new FormBuilderStore.Result(false,
                        "A form of your own group is saved whole, not as an override.");
                }
                FormBuilderStore.Key key = new FormBuilderStore.Key(owner, group, request.form());
                // Restore needs neither the JSON nor the original from the file.
                if (request.op() == RESTORE) yield store.restore(key, request.expect());
                // The form as its file has it, which the override is saved against.
                JsonObject original = store.originalForm(owner, group, request.form());
                if (original == null) {
                    yield new FormBuilderStore.Result(false, group + "." + request.form()
                        + " is in no form file (added while running) - it cannot be overridden.");
                }
                JsonObject look = object(request.json());
                yield look == null ? new FormBuilderStore.Result(false, "That is no JSON object.")
                    : store.saveOverride(key, look, request.expect(), original);
            }
            case NEW_FORM, SAVE_OWN -> {
                String rel = store.ownGroup(owner, group);
                if (rel == null) {
                    yield new FormBuilderStore.Result(false,
                        "Forms are made only in a group of your own - make one first (New group).");
                }
                JsonObject data = object(request.json());
                if (data == null) yield new FormBuilderStore.Result(false, "That is no JSON object.");
                List<String> notes = new ArrayList<>();
                // sanitize rewrites data in place, so held values are what gets written. Its notes
                // are appended only when the write succeeds.
                String wrong = sanitize(data, loadedForms(owner), SparkingServerConfig.formBuilderMaxMultiplier(), notes);
                if (wrong != null) yield new FormBuilderStore.Result(false, wrong);
                // NEW_FORM keys the form by name, SAVE_OWN by form, both lowercased.
                String form = request.op() == NEW_FORM
                    ? request.name().toLowerCase(Locale.ROOT) : request.form().toLowerCase(Locale.ROOT);
                FormBuilderStore.Result written = store.putForm(rel, form, data, request.op() == NEW_FORM, request.expect());
                yield notes.isEmpty() || !written.ok() ? written
                    : new FormBuilderStore.Result(true, written.text() + " " + String.join("; ", notes) + ".");
            }
            case NEW_GROUP -> {
                Set<String> types = formTypes(owner, race);
                // An empty type falls back to the first known type. With no types at all, "" is
                // not contained and the request is refused.
                String type = request.form().isEmpty() ? types.stream().findFirst().orElse("") : request.form();
                if (!types.contains(type)) {
                    yield new FormBuilderStore.Result(false, "Form type " + type + " is none your "
                        + (request.stack() ? "stack forms use" : "race buys forms with") + ": " + types);
                }
                // The race is passed even for a stack group; the stack flag tells the store which
                // one it is.
                yield store.createGroup(race, request.name().toLowerCase(Locale.ROOT), type, request.stack());
            }
            case RENAME_GROUP, MOVE -> {
                String rel = store.ownGroup(owner, group);
                if (rel == null) {
                    yield new FormBuilderStore.Result(false, "Only a group of your own can be renamed or reordered.");
                }
                // Moving a form skips the worn-form check below; only renaming runs it.
                if (request.op() == MOVE) yield store.moveForm(rel, request.form(), request.by(), request.expect());
                // A group is not renamed while any online player wears a form of it.
                for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
                    StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, other).orElse(null);
                    if (stats != null && (group.equalsIgnoreCase(stats.getCharacter().getActiveFormGroup())
                        || group.equalsIgnoreCase(stats.getCharacter().getActiveStackFormGroup()))) {
                        yield new FormBuilderStore.Result(false, other.m_36316_().getName()
                            + " wears a form of " + group + " - rename it when nobody does.");
                    }
                }
                yield store.renameGroup(rel, request.name().toLowerCase(Locale.ROOT), request.expect());
            }
            default -> new FormBuilderStore.Result(false, "Unknown request " + request.op() + ".");
        };
    }

    /**
     * Arrays, scalars and unparseable text all give null.
     */
    private static JsonObject object(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException | StackOverflowError unreadable) {
            // Deeply nested JSON overflows the stack, which is no RuntimeException.
            return null;
        }
    }

    // ------------------------------------------------------------ sanitizing

    /**
     * The form types of the stack groups (owner "*") or the race's form skills; a new group names
     * one of these.
     */
    static Set<String> formTypes(String owner, String race) {
        // Insertion order, without repeats.
        Set<String> out = new LinkedHashSet<>();
        // Stack groups with a null or empty form type add nothing. Order follows the stack group
        // map.
        if (owner.equals("*")) {
            ConfigManager.getAllStackForms().values()
                .forEach(c -> { if (c != null && c.getFormType() != null && !c.getFormType().isEmpty()) out.add(c.getFormType()); });
        } else {
            RaceCharacterConfig character = ConfigManager.getRaceCharacter(race);
            if (character != null && character.getFormSkills() != null) out.addAll(character.getFormSkills());
        }
        return out;
    }

    /** Every loaded form of the owner's groups, as JSON. */
    private static List<JsonObject> loadedForms(String owner) {
        List<JsonObject> out = new ArrayList<>();
        Map<String, FormConfig> groups = owner.equals("*")
            ? ConfigManager.getAllStackForms() : ConfigManager.getAllFormsForRace(owner);
        // A race with no groups gives an empty list, so sanitize finds no range and holds nothing.
        if (groups == null) return out;
        groups.values().forEach(c -> c.getForms().values().forEach(f -> {
            if (f != null) out.add(FormBuilderFields.toJson(f));
        }));
        return out;
    }

    /**
     * Hold a made form to this server: refuse a field no DragonMineZ form has or a value
     * {@link FormBuilderFields#check} refuses, hold each number to the range of the loaded forms,
     * cap a multiplier at {@code formBuilder.maxMultiplier} when that is set, and prove DragonMineZ
     * reads what is left. Returns a refusal, or null. The server's corrections are added to {@code notes}.
     *
     * @param maxMultiplier 0 when the cap is off
     */
    static String sanitize(JsonObject data, List<JsonObject> loaded, double maxMultiplier, List<String> notes) {
        Set<String> known = new LinkedHashSet<>();
        FormBuilderFields.specs().forEach(spec -> known.add(spec.top()));
        // The loop runs over a copy of the keys because data.add writes into data inside it. The
        // first unknown field or failed check ends the whole check.
        for (String key : new ArrayList<>(data.keySet())) {
            if (!known.contains(key)) {
                return key + " is no field of a DragonMineZ form.";
            }
            String wrong = FormBuilderFields.check(key, data.get(key));
            if (wrong != null) {
                return wrong;
            }
            FormBuilderFields.Spec spec = FormBuilderFields.spec(key);
            JsonElement value = data.get(key);
            // Only numeric INT and DECIMAL values are held to a range. Text, colors and lists only
            // go through check.
            if (spec == null || (spec.kind() != FormBuilderFields.Kind.INT && spec.kind() != FormBuilderFields.Kind.DECIMAL)
                || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) continue; // text and color pass
            double d = value.getAsDouble();
            double[] range = FormBuilderFields.range(key, loaded);
            // When no loaded form has the field, there is no range and the value is held at
            // itself.
            double low = range == null ? d : range[0];
            double high = range == null ? d : range[1];
            if (FormBuilderFields.isMultiplier(key)) {
                // The ceiling replaces the loaded maximum rather than capping it. With loaded
                // 1.0–2.5 and ceiling 1.5, a sent 2.0 becomes 1.5. With ceiling 100, anything up
                // to 100 passes.
                high = maxMultiplier > 0 ? maxMultiplier : high;   // the operator's ceiling
            }
            // For example, auraLayer 9 against loaded 1–1 becomes 1. If the ceiling lies below the
            // loaded minimum, the minimum wins: ceiling 0.5 with low 1.0 holds at 1.0.
            double held = Math.max(low, Math.min(high, d));
            if (held != d) {
                // INT fields are rounded after holding, so 2.6 is written as 3.
                data.add(key, spec.kind() == FormBuilderFields.Kind.INT
                    ? new JsonPrimitive((int) Math.round(held)) : new JsonPrimitive(held));
                notes.add(key + " held at " + held + " (server range " + low + " - " + high + ")");
            }
        }
        try {
            // The parsed result is discarded. This only proves DragonMineZ's form class reads the
            // held JSON.
            GSON.fromJson(data, FormConfig.FormData.class);
            return null;
        } catch (RuntimeException unreadable) {
            return "DragonMineZ cannot read that form: " + unreadable.getMessage();
        }
    }

    private static JsonObject info(ServerPlayer player, boolean ok, String text) {
        JsonObject o = new JsonObject();
        // Permission is recomputed per Info, so a config change shows on the next answer.
        String why = refusal(player);
        o.addProperty("canSave", why == null);
        o.addProperty("why", why == null ? "" : why);
        o.addProperty("ok", ok);
        o.addProperty("text", text);
        String race = race(player);
        o.addProperty("race", race);

        FormBuilderStore store = FormBuilderStore.live();
        JsonArray own = new JsonArray();
        // With no race, the prefix "races//forms/" matches nothing and only stack groups are
        // listed.
        String racePrefix = "races/" + race + "/forms/";
        for (String rel : store.own().keySet()) {
            boolean stack = rel.startsWith("forms/");
            if (!stack && !rel.startsWith(racePrefix)) continue;  // another race's group is not listed
            JsonObject group = new JsonObject();
            // The text after the last slash of rel.
            String bare = rel.substring(rel.lastIndexOf('/') + 1);   // the name without its folder
            group.addProperty("group", bare);
            group.addProperty("stack", stack);
            group.addProperty("hash", store.fileHash(rel));
            String state = store.ownState(rel);
            group.addProperty("state", state == null ? "" : state);
            FormConfig loaded = stack ? ConfigManager.getStackFormGroup(bare) : ConfigManager.getFormGroup(race, bare);
            JsonArray forms = new JsonArray();
            if (loaded != null) {
                loaded.getForms().keySet().forEach(forms::add);   // in loaded order
                group.addProperty("formType", loaded.getFormType());
            }
            group.add("forms", forms);
            own.add(group);
        }
        o.add("own", own);
        // The hash of each override of this race or of the stack forms.
        JsonObject overrides = new JsonObject();
        store.overrides().keySet().forEach(k -> {
            // Overrides of other races are left out.
            if (k.race().equals(race) || k.race().equals("*")) overrides.addProperty(k.id(), store.overrideHash(k));
        });
        o.add("overrides", overrides);
        // The form types a new group of the race or of the stack forms may hold.
        JsonArray types = new JsonArray();
        // No race means no race form types; stack types are listed regardless.
        if (!race.isEmpty()) formTypes(race, race).forEach(types::add);
        o.add("formTypes", types);
        JsonArray stackTypes = new JsonArray();
        formTypes("*", race).forEach(stackTypes::add);
        o.add("stackTypes", stackTypes);
        o.addProperty("ceiling", SparkingServerConfig.formBuilderMaxMultiplier());
        return o;
    }

    // ------------------------------------------------------------ the self-test

    /**
     * Checks of the save permission and of {@link #sanitize}: that a number is held to the loaded
     * forms' range and the ceiling, and that an unknown field, an undrawable model or an unreadable
     * value is refused. Returns what went wrong, empty when all holds.
     */
    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        // The four cases are: switched off even for the host (refused), on but not permitted
        // (refused), the host (allowed), and the permission level (allowed).
        if (refusal(false, true, true, 2) == null || refusal(true, false, false, 2) == null
            || refusal(true, true, false, 2) != null || refusal(true, false, true, 2) != null) {
            wrong.add("save permission: off, not an operator, the single-player host and an operator are told apart wrongly");
        }
        List<JsonObject> forms = new ArrayList<>();
        for (double str : new double[]{1.0, 2.5}) {
            JsonObject f = new JsonObject();
            f.addProperty("strMultiplier", str);
            f.addProperty("auraLayer", 1);
            forms.add(f);
        }
        JsonObject made = new JsonObject();
        made.addProperty("strMultiplier", 50.0);
        made.addProperty("auraLayer", 9);
        made.addProperty("hairColor", "#ABCDEF");
        List<String> notes = new ArrayList<>();
        // Against loaded strength 1.0–2.5 and aura layer 1, strMultiplier 50 should be held at 2.5
        // and auraLayer 9 at 1. hairColor passes unheld, giving exactly two notes.
        String refused = sanitize(made, forms, 0, notes);
        JsonObject capped = new JsonObject();
        capped.addProperty("strMultiplier", 2.0);
        // 2.0 against ceiling 1.5 must come back as 1.5.
        sanitize(capped, forms, 1.5, new ArrayList<>());
        if (capped.get("strMultiplier").getAsDouble() != 1.5) {
            wrong.add("the server ceiling does not cap a made form's strength");
        }
        if (refused != null || made.get("strMultiplier").getAsDouble() > 2.5
            || made.get("auraLayer").getAsInt() != 1 || notes.size() != 2) {
            wrong.add("a made form is not held to the loaded forms: " + refused + " " + made + " " + notes);
        }
        JsonObject unknown = new JsonObject();
        unknown.addProperty("evilField", 1);
        JsonObject badLook = new JsonObject();
        badLook.addProperty("customModel", "my model");   // a model this server cannot draw
        JsonObject badType = new JsonObject();
        badType.addProperty("mobEffects", "not a list");
        // Each of the three must be refused, by unknown field, by check, or by the final read.
        if (sanitize(unknown, forms, 0, new ArrayList<>()) == null
            || sanitize(badLook, forms, 0, new ArrayList<>()) == null
            || sanitize(badType, forms, 0, new ArrayList<>()) == null) {
            wrong.add("a made form with an unknown field, an undrawable model or an unreadable value passes");
        }
        return wrong;
    }
}
