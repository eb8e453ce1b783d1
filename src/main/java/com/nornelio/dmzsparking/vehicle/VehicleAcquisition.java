package com.nornelio.dmzsparking.vehicle;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.living.Trade;
import com.nornelio.dmzsparking.wiki.WikiStatus;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Wie kommt man an ein Raumschiff?
 *
 * Die Werft: ein Schiff entsteht aus einer Freischaltung (einer Lebensmarke oder einem
 * Storykapitel) und seinen Bauteilen. Das fertige Schiff wird in den Werft-Buechern
 * angelegt ({@link VehicleBook#create}) und dem Spieler als Kapsel gegeben.
 */
public final class VehicleAcquisition {

    private VehicleAcquisition() {
    }

    /** Auf welchem Weg ein Schiff kommt. Der Weg bestimmt, welches Schiff es sein darf und ob Bauteile genommen werden. */
    public enum Source {
        /** Bulmas Rezept fuer die CC. */
        RECIPE_CC,
        /** Gekauft; gibt jedes Schiff ausser der Cube. */
        PURCHASE_HARBOUR,
        /** Zum Testen: gibt jedes Schiff, ohne Freischaltung und ohne Bauteile. */
        TEST,
        /** Whis' Geschenk: die Cube ({@link VehicleKind#CUBE}). */
        GIFT_WHIS,
        /** Bulmas Geschenk: das GT-Schiff ({@link VehicleKind#GT_SHIP}), ohne Bauteile. */
        GIFT_BULMA
    }

    /** Die Bauliste der Werft - {@code werft.json} im Datenpaket dieser Mod. */
    static final String YARD = "/data/dmzsparking/vehicle/werft.json";

    /** Ein Bauteil der Liste: die Registry-Kennung des Gegenstands und wie viele es sein muessen. */
    record Part(String item, int count) {
    }

    /** Was ein Schiff zu bauen braucht: die Schluessel, die es freischalten, und seine Bauteile. */
    record Yard(List<String> unlock, List<Part> parts) {
    }

    /** Die Bauliste - ein Mal gelesen. Scheitert das Lesen, bleibt sie leer und die Datei wird im Log genannt. */
    private static volatile Map<VehicleKind, Yard> yard;

    static Map<VehicleKind, Yard> yard() {
        Map<VehicleKind, Yard> read = yard;
        if (read == null) {
            read = new LinkedHashMap<>();
            try (InputStream in = VehicleAcquisition.class.getResourceAsStream(YARD)) {
                if (in == null) {
                    throw new FileNotFoundException(YARD);
                }
                // Any failure here, whether a missing file, bad JSON or a missing "schiffe",
                // "freischaltung" or "teile" array, lands in the catch. The whole list then stays
                // empty rather than only the broken entry.
                read = parse(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception broken) {
                DMZSparking.LOGGER.error("[Vehicle] {} could not be read - no ship can be ordered: {}",
                        YARD, broken.toString());
            }
            // Even an empty map from a failed read is stored, so the file is read once and never
            // retried. Two threads may both read it before either stores, but both get the same
            // content.
            yard = read;
        }
        return read;
    }

    /** Liest die Liste. Ein Eintrag mit unbekannter Art oder einem Bauteil ohne positive Zahl faellt still aus. */
    static Map<VehicleKind, Yard> parse(JsonObject root) {
        Map<VehicleKind, Yard> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("schiffe").entrySet()) {
            VehicleKind kind = VehicleKind.byId(e.getKey());
            JsonObject o = e.getValue().getAsJsonObject();
            List<String> unlock = new ArrayList<>();
            for (JsonElement u : o.getAsJsonArray("freischaltung")) {
                unlock.add(u.getAsString());
            }
            List<Part> parts = new ArrayList<>();
            for (JsonElement p : o.getAsJsonArray("teile")) {
                JsonArray pair = p.getAsJsonArray();
                parts.add(new Part(pair.get(0).getAsString(), pair.get(1).getAsInt()));
            }
            // The entry is fully parsed before this test, so an entry with an unknown kind but
            // malformed parts still throws and empties the whole list. Because every stored count
            // is above 0, each part is a real requirement.
            if (kind == null || !parts.stream().allMatch(part -> part.count() > 0)) {
                continue;
            }
            out.put(kind, new Yard(List.copyOf(unlock), List.copyOf(parts)));
        }
        return out;
    }

    /** Gibt dieser Weg dieses Schiff? */
    static boolean gives(Source s, VehicleKind kind) {
        return switch (s) {
            case RECIPE_CC -> kind == VehicleKind.CC_NAMEK;
            case PURCHASE_HARBOUR -> kind != VehicleKind.CUBE;
            case TEST -> true;
            case GIFT_WHIS -> kind == VehicleKind.CUBE;
            case GIFT_BULMA -> kind == VehicleKind.GT_SHIP;
        };
    }

    /** Kostet der Weg Bauteile? Test und Bulmas Geschenk nicht. */
    static boolean takesPrice(Source s) {
        return s != Source.TEST && s != Source.GIFT_BULMA;
    }

    /**
     * Sind die Bedingungen erfuellt? Der erste Schluessel, den der Spieler hat, schaltet frei.
     * Eine leere Liste oeffnet immer.
     */
    static boolean opens(List<String> unlock, Predicate<String> had) {
        return unlock.isEmpty() || unlock.stream().anyMatch(had);
    }

    /** Sind alle Bauteile in der verlangten Zahl vorhanden? */
    static boolean enough(List<Part> parts, ToIntFunction<String> have) {
        return parts.stream().allMatch(p -> have.applyAsInt(p.item()) >= p.count());
    }

    /**
     * Ist das Schiff fuer den Spieler freigeschaltet?
     * Ein Schluessel mit Doppelpunkt ist eine Quest, {@code prolog_saiyan} der Saiyajin-Prolog,
     * alles andere eine Marke im Buch.
     */
    public static boolean unlocked(ServerPlayer player, VehicleKind kind) {
        Yard y = yard().get(kind);
        VehicleBook book = VehicleBook.of(player.f_8924_);
        // With no list entry for the kind, the ship is never unlocked, whatever keys the player
        // holds.
        return y != null && opens(y.unlock(), key -> key.contains(":")
                ? questDone(player, key)
                : "prolog_saiyan".equals(key)
                ? saiyanPrologueDone(player)
                : book.rewarded(player.m_20148_(), key));
    }

    /** War der Saiyajin-Prolog erzaehlt? Gelesen aus {@link PrologueState}. */
    private static boolean saiyanPrologueDone(ServerPlayer player) {
        // Without a stored prologue record the answer is false, not an error.
        CompoundTag t = PrologueState.present(player) ? PrologueState.record(player) : null;
        return t != null && t.m_128471_("done") && "saiyan".equalsIgnoreCase(t.m_128461_("race"));
    }

    /**
     * Was kostet das Schiff an der Bude?
     *
     * Gibt {@code -1} fuer einen Gegenstand, der kein Schiffskit ist.
     */
    public static int stallPrice(String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // An unparsable id gives null, and an id that is not a kit fails the instanceof test, so
        // both yield -1.
        return item instanceof VehicleKitItem kit ? ShipYardConfig.price(kit.kind) : -1;
    }

    /**
     * Die Rezeptkennung zu einem Schiff.
     *
     * Die Cube hat kein Rezept: sie ist Whis' Geschenk.
     */
    static ResourceLocation recipeId(VehicleKind kind) {
        // The id follows the item name pattern, e.g. CC_NAMEK with id "cc_namek" gives
        // dmzsparking:ship_kit_cc_namek, the same as CC_RECIPE_ID.
        return kind == VehicleKind.CUBE ? null : new ResourceLocation("dmzsparking", "ship_kit_" + kind.id());
    }

    /**
     * Setzt Bulmas Marke fuer die CC, falls sie noch fehlt, und gibt dem Spieler das CC-Rezept.
     * Gibt zurueck, ob die Marke neu gesetzt wurde.
     */
    static boolean unlockCcRecipe(MinecraftServer server, ServerPlayer player) {
        VehicleBook book = VehicleBook.of(server);
        boolean fresh = !book.rewarded(player.m_20148_(), "cc_bulma");
        if (fresh) {
            book.markRewarded(player.m_20148_(), "cc_bulma");
        }
        // The recipe is given even when the mark was already set, so calling this again hands a
        // known recipe back without changing the book.
        player.m_7902_(new ResourceLocation[]{CC_RECIPE_ID});
        DMZSparking.LOGGER.info("[Vehicle] {}: CC ship recipe {}.", player.m_36316_().getName(), fresh ? "opened" : "was open already");
        return fresh;
    }

    /** Die Rezeptkennung der CC. */
    static final ResourceLocation CC_RECIPE_ID =
            new ResourceLocation("dmzsparking", "ship_kit_cc_namek");

    /** Die Marke im Buch, die Bulma fuer die CC setzt. */
    static final String CC_RECIPE = "cc_bulma";

    /** Der Schluessel fuer den erzaehlten Saiyajin-Prolog. */
    static final String SAIYAN_PROLOGUE = "prolog_saiyan";

    /** Gibt dem Spieler die Schiffsrezepte, die freigeschaltet sind und die er noch nicht kennt. */
    static void awardRecipes(ServerPlayer player) {
        RecipeManager recipes = player.f_8924_.m_129894_();
        List<Recipe<?>> fresh = new ArrayList<>();
        for (VehicleKind k : VehicleKind.values()) {
            ResourceLocation id = recipeId(k);
            Recipe<?> r = id == null ? null : recipes.m_44043_(id).orElse(null);
            // Recipes the player already knows are skipped before unlocked() runs, so only newly
            // opened ones are awarded and logged.
            if (r != null && !player.m_8952_().m_12709_(r) && unlocked(player, k)) {
                fresh.add(r);
            }
        }
        // Returning early keeps the log free of empty award lines.
        if (fresh.isEmpty()) {
            return;
        }
        player.m_7281_(fresh);
        DMZSparking.LOGGER.info("[Vehicle] {}: ship recipes opened by their saga point: {}.",
                player.m_36316_().getName(), fresh.stream().map(r -> r.m_6423_().m_135815_()).toList());
    }

    /**
     * Ist noch Platz fuer ein weiteres Schiff?
     *
     * Eine Grenze von 0 oder weniger heisst: beliebig viele.
     */
    static boolean roomFor(int owned, int max) {
        // Example with max 3: owned 2 leaves room, owned 3 does not. A max of 0 always leaves
        // room.
        return max <= 0 || owned < max;
    }

    /** Zahl der Schiffe, die dem Spieler gehoeren; die Cube zaehlt nicht. */
    static int owned(MinecraftServer server, UUID player) {
        int n = 0;
        for (VehicleBook.Entry e : VehicleBook.of(server).all()) {
            // The Cube is left out, so Whis' gift never uses up a slot under the ship limit.
            if (player.equals(e.owner()) && e.kind() != VehicleKind.CUBE) {
                n++;
            }
        }
        return n;
    }

    /**
     * Darf die Bude diesen Gegenstand dem Spieler anbieten?
     * Was kein Schiffskit ist, immer; ein Schiffskit nur, wenn es verkauft wird und freigeschaltet ist.
     */
    public static boolean offered(ServerPlayer player, String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (!(item instanceof VehicleKitItem kit)) {
            // Anything that is not a ship kit passes straight through, including an unparsable id.
            return true;
        }
        return onSale(kit.kind) && unlocked(player, kit.kind);
    }

    /** Wird diese Art gekauft und ist der Verkauf eingeschaltet? {@link #offered} haengt noch die Freischaltung davor. */
    static boolean onSale(VehicleKind kind) {
        return gives(Source.PURCHASE_HARBOUR, kind) && ShipYardConfig.sells(kind);
    }

    /**
     * Der Wiki-Eintrag eines Schiffs fuer diesen Spieler: Freischaltung, Herkunft, Preis und Bauteile,
     * dazu ob es aus, gesperrt oder offen ist.
     */
    public static WikiStatus.Status wiki(ServerPlayer player, VehicleKind kind) {
        Yard y = yard().get(kind);
        List<WikiStatus.Row> rows = new ArrayList<>();
        if (y == null) {
            // A kind with no list entry shows as OFF with no rows, before any unlock or sale
            // check.
            return new WikiStatus.Status(WikiStatus.Verdict.OFF, rows);
        }

        boolean open = unlocked(player, kind);
        if (!y.unlock().isEmpty()) {
            rows.add(WikiStatus.Row.step(open, unlockLine(y.unlock())));
        }

        // Woher das Schiff kommt: Verkauf, Bau oder ein Geschenk.
        boolean sold = onSale(kind);
        boolean crafted = kind != VehicleKind.CUBE && ShipYardConfig.crafts(kind);
        if (kind == VehicleKind.CUBE) {
            rows.add(WikiStatus.Row.info(Component.m_237115_("gui.dmzsparking.wiki.need.whis")));
        } else if (kind == VehicleKind.GT_SHIP) {
            rows.add(WikiStatus.Row.info(Component.m_237115_("gui.dmzsparking.wiki.need.bulma_gt")));
        }
        // The Cube is exempt because it comes as a gift. Every other ship with neither sale nor
        // crafting gets a failed step row.
        if (kind != VehicleKind.CUBE && !sold && !crafted) {
            rows.add(WikiStatus.Row.step(false, Component.m_237115_("gui.dmzsparking.wiki.need.large_off")));
        }

        // Der Preis kommt von der Trade-Liste.
        if (sold) {
            // Trade.wikiPrice adds its price rows itself, keyed by the same kit id pattern as
            // recipeId.
            Trade.wikiPrice(player, "dmzsparking:ship_kit_" + kind.id(), rows);
        }

        // Gebaut wird nach Rezept.
        if (crafted) {
            rows.add(WikiStatus.Row.info(Component.m_237115_("gui.dmzsparking.wiki.need.recipe")));
        }

        Inventory inv = player.m_150109_();
        for (Part p : y.parts()) {
            rows.add(WikiStatus.Row.item((byte) 1, p.item(), have(inv, p.item()), p.count()));
        }

        // Ohne Verkauf, Bau oder Geschenk gibt es das Schiff nicht.
        boolean comes = sold || crafted || kind == VehicleKind.CUBE;
        return new WikiStatus.Status(!comes ? WikiStatus.Verdict.OFF : open ? WikiStatus.Verdict.OPEN : WikiStatus.Verdict.LOCKED, rows);
    }

    /** Die Zeile zur Freischaltung: der Titel der ersten bekannten Quest, sonst die erste Lebensmarke, sonst der rohe Schluessel. */
    private static Component unlockLine(List<String> unlock) {
        for (String key : unlock) {
            // A quest key unknown to QuestRegistry is skipped, so a later mark or quest can name
            // the line.
            if (key.contains(":")) {
                Quest quest = QuestRegistry.getQuest(key);
                if (quest != null) {
                    return Component.m_237110_("gui.dmzsparking.wiki.need.quest",
                            Component.m_237115_(quest.getTitle()));
                }
                continue;
            }
            // A mark key becomes the suffix of its translation key, e.g. "cc_bulma" gives
            // gui.dmzsparking.wiki.need.mark.cc_bulma.
            return Component.m_237115_("gui.dmzsparking.wiki.need.mark." + key);
        }
        // This is reached only when every key is an unknown quest. The caller passes a non-empty
        // list, so get(0) has an element.
        return Component.m_237110_("gui.dmzsparking.wiki.need.quest", unlock.get(0));
    }

    /** Ist die DragonMinez-Quest erledigt? */
    private static boolean questDone(ServerPlayer player, String questKey) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getPlayerQuestData() != null
                && data.getPlayerQuestData().isQuestCompleted(questKey);
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // The containsKey check makes an unknown id yield null instead of the registry's fallback
        // item.
        return rl != null && ForgeRegistries.ITEMS.containsKey(rl) ? ForgeRegistries.ITEMS.getValue(rl) : null;
    }

    private static int have(Inventory inv, String id) {
        Item item = item(id);
        // An unknown item counts as 0 held, so a part naming it can never be satisfied and the
        // order is refused.
        return item == null ? 0 : inv.m_18947_(item);
    }

    /**
     * Bauliste abarbeiten: Voraussetzung pruefen, Bauteile nehmen, Schiff ins Buch.
     *
     * Gibt den Uebersetzungsschluessel des Grundes zurueck, aus dem es nicht geht, oder {@code null}
     * fuer den Erfolg. Bauteile werden erst genommen, wenn alle vorhanden sind.
     */
    public static String grant(MinecraftServer server, ServerPlayer player, VehicleKind kind, Source source) {
        if (!gives(source, kind)) {
            return "message.dmzsparking.vehicle.way_wrong_ship";
        }
        // TEST skips both the list lookup and the unlock check, so it can give a ship that has no
        // list entry.
        if (source != Source.TEST) {
            Yard y = yard().get(kind);
            if (y == null || !unlocked(player, kind)) {
                // The CC gets its own message because its only key is Bulma's mark.
                return kind == VehicleKind.CC_NAMEK
                        ? "message.dmzsparking.vehicle.kit_needs_bulma"
                        : "message.dmzsparking.vehicle.order_locked";
            }
        }

        // The ship limit is enforced only on paid ways. Gifts and test grants can exceed it.
        if (takesPrice(source)) {
            // The list entry is non-null here, since only TEST skips the lookup above and TEST
            // takes no price.
            Yard y = yard().get(kind);
            if (!roomFor(owned(server, player.m_20148_()), ShipYardConfig.maxShips())) {
                return "message.dmzsparking.vehicle.too_many";
            }

            // Erst alle Bauteile pruefen, dann nehmen.
            Inventory inv = player.m_150109_();
            // Every part is checked before anything is removed, so a missing part never leaves the
            // inventory half emptied.
            if (!enough(y.parts(), id -> have(inv, id))) {
                return "message.dmzsparking.vehicle.parts_missing";
            }

            for (Part p : y.parts()) {
                Item item = item(p.item());
                // The item is non-null here because enough() already passed, and have() returns 0
                // for unknown ids.
                inv.m_36022_(stack -> stack.m_150930_(item), p.count(), player.f_36095_.m_39730_());
            }
        }
        // The book entry is created only after all parts have been taken.
        VehicleBook.Entry e = VehicleBook.of(server).create(kind, player.m_20148_(), player.m_36316_().getName());
        VehicleItem.issue(server, e, player);
        DMZSparking.LOGGER.info("[Vehicle] {} receives {} {} ({}).",
                player.m_36316_().getName(), kind.id(), e.id(), source);
        return null;
    }

    /** Wo sind die Schiffe des Spielers? Unterwegs, im Aufbau, geparkt, verloren oder in der Kapsel. */
    static List<String> where(MinecraftServer server, ServerPlayer player) {
        List<String> out = new ArrayList<>();
        for (VehicleBook.Entry e : VehicleBook.of(server).all()) {
            if (!player.m_20148_().equals(e.owner())) {
                continue;
            }
            String voyage = VehicleVoyage.describe(server, e.id());
            String state;
            // A voyage description wins over every other state, then a running build, then parked,
            // then lost.
            if (voyage != null) {
                state = voyage;
            } else if (VehicleBuild.running(server, e.id())) {
                state = "being set down at " + e.pos().m_123344_() + " in " + e.dimension();
            } else if (e.where() == VehicleBook.Where.PARKED && e.pos() != null) {
                state = "parked at " + e.pos().m_123344_() + " in " + e.dimension();
            } else if (e.lost) {
                state = "capsule lost (" + (e.lostHow == null ? "?" : e.lostHow) + ") - can be fetched again";
            } else {
                state = "packed in its capsule";
            }
            // Only the first 8 characters of the entry UUID are shown.
            out.add(e.kind().id() + " " + e.id().toString().substring(0, 8) + ": " + state);
        }
        return out;
    }

    /**
     * Prueft die Regeln, nach denen Schiffe vergeben, verkauft und gebaut werden, und die Bauliste dazu.
     * Leer, wenn alles stimmt.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // Jeder Weg gibt nur seine Schiffe.
        if (!gives(Source.RECIPE_CC, VehicleKind.CC_NAMEK)
                || gives(Source.RECIPE_CC, VehicleKind.FRIEZA_DBZ)
                || !gives(Source.PURCHASE_HARBOUR, VehicleKind.CC_NAMEK)
                || gives(Source.PURCHASE_HARBOUR, VehicleKind.CUBE)
                || !gives(Source.GIFT_WHIS, VehicleKind.CUBE)
                || gives(Source.GIFT_WHIS, VehicleKind.TRANSPORTER)
                // Das GT-Schiff gibt es gekauft wie geschenkt.
                || !gives(Source.PURCHASE_HARBOUR, VehicleKind.GT_SHIP)
                || gives(Source.GIFT_BULMA, VehicleKind.CUBE)) {
            wrong.add("a way of getting a ship gives the wrong ship");
        }

        // Die Cube wird weder verkauft noch gebaut und hat kein Rezept;
        // alle anderen Schiffe werden standardmaessig verkauft und gebaut.
        for (VehicleKind k : VehicleKind.values()) {
            // Six is true for every kind except the Cube.
            boolean six = k != VehicleKind.CUBE;

            ShipYardConfig.Ship dials = ShipYardConfig.SHIPS.get(k);
            boolean byDefault = dials != null
                    && dials.sell().getDefault() && dials.craft().getDefault()
                    && dials.price().getDefault() == -1;
            if (byDefault != six
                    || gives(Source.PURCHASE_HARBOUR, k) != six || recipeId(k) == null == six) {
                wrong.add(k.id() + (six ? " is not sold or not crafted by default" : " is sold or crafted"));
            }
        }

        // Die Grenze laesst genau bis zur Zahl durch; 0 heisst unbegrenzt.
        if (!roomFor(0, 0) || !roomFor(99, 0) || !roomFor(2, 3) || roomFor(3, 3) || roomFor(4, 3)) {
            wrong.add("the most ships per player let one too many through, or refuse one within the limit");
        }

        // Jedes Schiff schaltet an den Schluesseln frei, die ihm zustehen:
        Map<VehicleKind, List<String>> gates = Map.of(
                VehicleKind.BARDOCK_LEEK, List.of("saiyan_saga:1", "prolog_saiyan"),
                VehicleKind.TRANSPORTER, List.of(),
                VehicleKind.CC_NAMEK, List.of("cc_bulma"),
                VehicleKind.KING_COLD, List.of("android_saga:2"),
                VehicleKind.FRIEZA_DBZ, List.of("frieza_saga:16"),
                VehicleKind.FRIEZA_DBS, List.of("dmzsparking_s2_rof:8", "rof_saga:8"),
                VehicleKind.GT_SHIP, List.of("gt_saga:2"));
        gates.forEach((gateKind, want) -> {
            Yard gateYard = yard().get(gateKind);
            // Kinds missing from the list are skipped here and reported in the loop below.
            if (gateYard != null && !gateYard.unlock().equals(want)) {
                wrong.add(gateKind.id() + " opens by " + gateYard.unlock()
                        + ", not by its saga point " + want);
            }
        });

        // Ein Schluessel genuegt; ohne Schluessel ist das Schiff offen.
        if (!opens(List.of(), key -> false)
                || opens(List.of("a:1"), key -> false)
                || !opens(List.of("a:1", "b:2"), key -> "b:2".equals(key))) {
            wrong.add("a ship's gate does not open on any one of its keys, or opens on none");
        }

        // Eine Bestellung geht nur mit allen Bauteilen.
        List<Part> two = List.of(new Part("x", 3), new Part("y", 1));
        // The first case is short one "y" and must fail, the second has exactly enough and must
        // pass. An empty part list always passes.
        if (enough(two, id -> id.equals("x") ? 3 : 0) || !enough(two, id -> id.equals("x") ? 3 : 1)
                || !enough(List.of(), id -> 0)) {
            wrong.add("an order is made with a part short, or refused with all parts there");
        }

        // Jedes Schiff braucht einen Eintrag in der Bauliste.
        Map<VehicleKind, Yard> data = yard();
        for (VehicleKind k : VehicleKind.values()) {
            Yard y = data.get(k);
            if (y == null) {
                wrong.add(k.id() + " has no entry in " + YARD + " - it cannot be bought or built");
                continue;
            }

            // Genau ein Kit gibt diese Art (Test-Kits zaehlen nicht); die Cube hat keines.
            long kits = VehicleRegistration.ITEMS.getEntries().stream()
                    .filter(i -> i.get() instanceof VehicleKitItem kit && kit.kind == k
                            && kit.source != Source.TEST && gives(kit.source, k))
                    .count();
            // Test kits are excluded, so each non-Cube kind needs exactly one real kit and the
            // Cube needs none.
            if (kits != (k == VehicleKind.CUBE ? 0 : 1)) {
                wrong.add(k.id() + " is given by " + kits + " kit items, not one");
            }

            // Jedes Bauteil muss ein Gegenstand sein, den es im Spiel gibt.
            for (Part p : y.parts()) {
                if (item(p.item()) == null) {
                    wrong.add(k.id() + " takes " + p.item() + ", which this game does not have");
                }
            }

            // Ein grosses Schiff braucht eine Freischaltung und Bauteile.
            boolean large = VehicleAreas.large(k);
            // Only large ships must have both an unlock and parts. Small ships may be open from
            // the start.
            if (large && (y.unlock().isEmpty() || y.parts().isEmpty())) {
                wrong.add(k.id() + " is a large ship but open from the start or without parts (S07 staffel)");
            }
        }

        // Die CC schaltet allein Bulmas Marke frei.
        if (data.containsKey(VehicleKind.CC_NAMEK)
                && !data.get(VehicleKind.CC_NAMEK).unlock().equals(List.of("cc_bulma"))) {
            wrong.add("the CC ship is not opened by Bulma's side quest alone");
        }

        // An empty list means every rule held.
        return wrong;
    }

}
