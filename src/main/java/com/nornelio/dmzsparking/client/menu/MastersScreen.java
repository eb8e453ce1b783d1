package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.common.config.TrainingConfig;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.client.PreviewScalePolicy;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.nornelio.dmzsparking.sparring.SparringRoster;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/**
 * Every master the player can meet, on one list, with what each one teaches, spars and trains,
 * and a figure of the chosen master on the stage when there is room for it.
 */
public final class MastersScreen extends SparkingScreen {

    // The minigames whose configured master is looked up.
    private static final String[] GAMES = {"rhythm", "control", "memory", "precision", "gravity"};

    /**
     * The order here must match SKILLS, KI, FORMS and STRIKE below, which are used as indices into
     * this array.
     */
    private static final String[] CATEGORIES = {"gui.dragonminez.skills.tab.skills",
            "gui.dragonminez.skills.tab.kiattacks", "gui.dragonminez.skills.tab.forms",
            "gui.dragonminez.skills.tab.strikeattacks"};
    private static final int SKILLS = 0, KI = 1, FORMS = 2, STRIKE = 3;

    /** The master whose training gets the extra chamber note. */
    private static final String CHAMBER_TRAINER = "popo";

    /** How far around the player loaded masters are looked for. */
    private static final double NEAR = 160.0;
    /** Closer than this reads as "you're standing next to them". */
    private static final double HERE = 4.0;

    private View view;
    private Layout layout;
    /** The entry in the list whose detail is shown - an id, so a refresh cannot carry it
     *  over to whoever happens to be in that row afterwards. */
    private String chosen;
    private int scroll;
    /** Narrow view only: whether opening an entry moves to its page and Back returns to the list. */
    private boolean detailOpen;
    private int detailScroll;
    /** How far the detail text overflows its panel; the scroll stops here. */
    private int detailMax;
    private final Figure figure = new Figure();

    public MastersScreen() {
        super(SparkingMenu.Page.MASTERS);
    }

    /**
     * Whether there is anyone to show - checked the same way the list finds its masters.
     */
    public static boolean available() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;
        // This uses the same inputs as View.read, so the menu offers the page exactly when the
        // list would have entries.
        return !AlliesTravelRules.masterIds(offers(ConfigManager.getSkillsConfig()),
                SparringRoster.masters(), games().keySet(), Kinds.of(mc.f_91073_).keySet()).isEmpty();
    }

    private static Map<String, List<String>> offers(SkillsConfig skills) {
        Map<String, List<String>> map = skills == null ? null : skills.getSkillOfferings();
        // A missing config or offerings map reads as no offers at all.
        return map == null ? Map.of() : map;
    }

    /** A skill a master sells, with everything the page shows about it already looked up. */
    private record Offer(String id, int category, Component name, boolean learned) {}

    /**
     * One entry in the list, with everything its detail panel shows.
     */
    private record Master(String id, Component name, List<Offer> offers, int otherRaces, List<String> fighters,
                          String game, boolean gameKnown, AlliesTravelRules.Gate gate,
                          AlliesTravelRules.Talk talk, ResourceLocation kind, Entity near) {
        /** How many of what they teach has already been learned. */
        int learned() {
            int count = 0;
            for (Offer offer : offers) if (offer.learned()) count++;
            return count;
        }

        /** Whether they offer skills and have any this player can be shown. */
        boolean teaches() {
            return talk.skills() && !offers.isEmpty();
        }
    }

    /** A snapshot, so rendering works from what the player knew when it was read. */
    private record View(List<Master> masters, int alignment, boolean dialogueKnown) {
        static View read() {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer player = mc.f_91074_;
            // Without a player or a level the view is empty, with alignment 0 and no dialogue
            // rule.
            if (player == null || mc.f_91073_ == null) return new View(List.of(), 0, false);
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            Map<String, List<String>> offers = MastersScreen.offers(skills);
            Map<String, String> games = games();
            Map<String, ResourceLocation> kinds = Kinds.of(mc.f_91073_);
            List<String> ids = AlliesTravelRules.masterIds(offers, SparringRoster.masters(),
                    games.keySet(), kinds.keySet());
            String race = raceOf(data);
            Map<String, Entity> near = nearby(player);

            List<Master> out = new ArrayList<>();
            for (String id : ids) {
                // When DragonMineZ' dialogue rule could be read, it decides whether this master
                // sells skills; without it the offerings config is the only thing there is.
                AlliesTravelRules.Talk talk = AlliesTravelRules.talk(id, Dialogue.TEXT,
                        AlliesTravelRules.SERVICE_MASTERS, TournamentDefinition.HOST_NPCS.keySet(),
                        SparringRoster.offers(id), !TravelDestinations.targetsFor(id, player).isEmpty());
                // Without the dialogue rule, having an entry in the offerings config is what makes
                // a master a seller.
                boolean shop = Dialogue.KNOWN ? talk.skills() : offers.containsKey(id);
                // A master with no list of their own falls back to the "default" list.
                List<String> sells = !shop ? List.of()
                        : offers.getOrDefault(id, offers.getOrDefault("default", List.of()));
                List<Offer> teaches = new ArrayList<>();
                int other = 0;
                // The LinkedHashSet drops duplicate skill ids and keeps the config's order. A null
                // list reads as empty.
                for (String skill : new LinkedHashSet<>(sells == null ? List.<String>of() : sells)) {
                    if (skill == null || skill.isBlank()) continue;
                    // Skills this race may not learn are only counted, and shown as a note about
                    // other races.
                    if (!allowed(skills, skill, race)) {
                        other++;
                        continue;
                    }
                    int category = category(skills, skill);
                    teaches.add(new Offer(skill, category, offerName(skill, category), learned(data, skill, category)));
                }
                // Sorted by the shown name, ignoring case.
                teaches.sort(Comparator.comparing(offer -> offer.name().getString().toLowerCase(Locale.ROOT)));
                String game = games.get(id);
                // A minigame counts as known only when there is a game and the character data is
                // present.
                boolean known = game != null && data != null && data.getCharacter() != null
                        && data.getCharacter().isMinigameKnown(game);
                // skills is replaced by the shop decision made above, so teaches() and the detail
                // panel follow the same rule that filled the offers.
                AlliesTravelRules.Talk shown = new AlliesTravelRules.Talk(shop, talk.train(),
                        talk.services(), talk.tournament(), talk.spar(), talk.travel());
                out.add(new Master(id, masterName(id, kinds.get(id)), List.copyOf(teaches), other,
                        SparringRoster.forNpc(id), game, known, AlliesTravelRules.gate(id), shown,
                        kinds.get(id), near.get(id)));
            }
            // The list is ordered by the shown name, not by id.
            out.sort(Comparator.comparing(master -> master.name().getString().toLowerCase(Locale.ROOT)));
            return new View(List.copyOf(out), data == null ? 0 : data.getResources().getAlignment(),
                    Dialogue.KNOWN);
        }
    }

    private static String raceOf(StatsData data) {
        if (data != null && data.getCharacter() != null && data.getCharacter().getRaceName() != null)
            return data.getCharacter().getRaceName().toLowerCase(Locale.ROOT);
        return "";
    }

    /**
     * A form skill is only allowed when the race's own config lists it; every other skill goes
     * by the skills config's race rule.
     */
    private static boolean allowed(SkillsConfig skills, String skill, String race) {
        if (skills.getFormSkills().contains(skill)) {
            // With no race known, a form skill is never allowed.
            RaceCharacterConfig raceConfig = race.isEmpty() ? null : ConfigManager.getRaceCharacter(race);
            return raceConfig != null && raceConfig.hasFormSkill(skill);
        }
        return skills.isSkillAllowedForRace(skill, race);
    }

    private static int category(SkillsConfig skills, String skill) {
        // The checks run in order, so a skill on both the ki list and another list counts as KI.
        // Stack skills are shown with the forms.
        if (skills.getKiSkills().contains(skill)) return KI;
        if (skills.getFormSkills().contains(skill) || skills.getStackSkills().contains(skill)) return FORMS;
        if (skills.getStrikeSkills().contains(skill)) return STRIKE;
        return SKILLS;
    }

    /**
     * Ki and strike attacks are named under the {@code technique.} keys, everything else under
     * the {@code skill.} keys.
     */
    private static Component offerName(String skill, int category) {
        String group = (category == KI || category == STRIKE) ? "technique.dragonminez." : "skill.dragonminez.";
        return MenuPaint.tr(group + skill);
    }

    private static boolean learned(StatsData data, String skill, int category) {
        if (data == null) return false;
        if (category == KI || category == STRIKE)
            return data.getTechniques().getUnlockedTechniques().containsKey(skill);
        return data.getSkills().getSkillLevel(skill) > 0;
    }

    /** Which minigame each master runs, read out of the training config. Keyed by lower-case
     *  name so an entity's name matches however it was spelled there. */
    private static Map<String, String> games() {
        Map<String, String> out = new LinkedHashMap<>();
        TrainingConfig training = ConfigManager.getTrainingConfig();
        if (training == null) return out;
        for (String game : GAMES) {
            TrainingConfig.MinigameSettings settings = training.getSettings(game);
            String master = settings == null ? null : settings.getMasterName();
            // putIfAbsent: when one master runs several minigames, the first in GAMES order is the
            // one kept.
            if (master != null && !master.isBlank()) out.putIfAbsent(master.trim().toLowerCase(Locale.ROOT), game);
        }
        return out;
    }

    /**
     * What to call them: the master's lang name, then the quest NPC's, then the dialogue lines'
     * name, then the entity type's own name, and last the id with a capital first letter.
     */
    private static Component masterName(String id, ResourceLocation kind) {
        String master = "entity.dragonminez.master_" + id;
        if (I18n.m_118936_(master)) return MenuPaint.tr(master);
        String quest = "entity.dragonminez.questnpc." + id;
        if (I18n.m_118936_(quest)) return MenuPaint.tr(quest);
        String lines = "gui.dragonminez.lines." + id + ".name";
        if (I18n.m_118936_(lines)) return MenuPaint.tr(lines);
        EntityType<?> type = kind == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(kind);
        if (type != null) return MenuPaint.inFont(type.m_20676_());
        // An empty id is returned as it is, since charAt(0) would throw on it.
        return MenuPaint.lit(id.isEmpty() ? id : Character.toUpperCase(id.charAt(0)) + id.substring(1));
    }

    /** The closest loaded entity for each master name within {@link #NEAR} of the player, keyed
     *  by the lower-cased master name. */
    private static Map<String, Entity> nearby(LocalPlayer player) {
        Map<String, Entity> out = new HashMap<>();
        for (MastersEntity master : player.m_9236_().m_45976_(MastersEntity.class,
                player.m_20191_().m_82400_(NEAR))) closer(out, master.getMasterName(), master, player);
        for (QuestNPCEntity quest : player.m_9236_().m_45976_(QuestNPCEntity.class,
                player.m_20191_().m_82400_(NEAR))) {
            // Only quest NPCs that are masters take part.
            if (quest.isMasterNpc()) closer(out, quest.getMasterName(), quest, player);
        }
        return out;
    }

    private static void closer(Map<String, Entity> out, String name, Entity body, LocalPlayer player) {
        // Entities without a master name are skipped.
        if (name == null) return;
        String key = name.trim().toLowerCase(Locale.ROOT);
        Entity known = out.get(key);
        // Strictly closer replaces, so on a tie the entity found first stays. Masters entities are
        // scanned before quest NPCs.
        if (known == null || body.m_20280_(player) < known.m_20280_(player)) out.put(key, body);
    }

    /**
     * Which registered {@code master_} entity type stands for each master name, found by building
     * each type once on the client and asking it for its master name.
     *
     * Built once and kept.
     */
    private static final class Kinds {
        private static final Set<String> NAMESPACES = Set.of("dragonminez", "dmzsparking");
        private static Map<String, ResourceLocation> byName;

        static Map<String, ResourceLocation> of(Level level) {
            if (byName != null) return byName;
            if (level == null) return Map.of(); // nothing to build them in yet - ask again next time
            Map<String, ResourceLocation> found = new LinkedHashMap<>();
            // DragonMineZ' own types come first, so they keep a name that both namespaces use.
            List<Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>>> entries = new ArrayList<>(ForgeRegistries.ENTITY_TYPES.getEntries());
            // The key sorts false before true, which puts dragonminez types first; the full id
            // then fixes the order inside each group. With putIfAbsent below, the first type in
            // this order keeps a shared name.
            entries.sort(Comparator.comparing((Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> e) ->
                            !"dragonminez".equals(e.getKey().m_135782_().m_135827_()))
                    .thenComparing(e -> e.getKey().m_135782_().toString()));
            for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> entry : entries) {
                ResourceLocation id = entry.getKey().m_135782_();
                // Only master_ types in the two namespaces are built.
                if (!NAMESPACES.contains(id.m_135827_()) || !id.m_135815_().startsWith("master_")) continue;
                Entity made = null;
                try {
                    made = entry.getValue().m_20615_(level);
                    if (!(made instanceof MastersEntity master) || master.getMasterName() == null) continue;
                    found.putIfAbsent(master.getMasterName().trim().toLowerCase(Locale.ROOT), id);
                } catch (RuntimeException cannotBuild) {
                    DMZSparking.LOGGER.debug("[Menu] masters page: {} cannot be built on the client", id, cannotBuild);
                } finally {
                    // The finally block also runs on the continue above, so every entity built for
                    // the probe is discarded, whether or not it gave a name.
                    if (made != null) made.m_146870_();
                }
            }
            // An empty result is kept as well: byName is then an empty map, not null, so the
            // registry is not scanned again.
            byName = Map.copyOf(found);
            DMZSparking.LOGGER.info("[Menu] masters page: {} masters among the registered entities ({}).",
                    byName.size(), String.join(", ", new TreeSet<>(byName.keySet())));
            return byName;
        }
    }

    /**
     * DragonMineZ' dialogue rule, read off NpcDialogueContent by reflection and only once. If it
     * cannot be read, the page leaves the dialogue options out.
     */
    private static final class Dialogue {
        private static final String CONTENT = "com.dragonminez.client.gui.dialogue.NpcDialogueContent";
        /** The lower-cased names in the dialogue's TEXT_MASTERS set. */
        static final Set<String> TEXT;
        /** Whether that set could be read at all. */
        static final boolean KNOWN;

        static {
            Set<String> text = Set.of();
            boolean known = false;
            try {
                text = names("TEXT_MASTERS");
                known = true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                text = Set.of();
                DMZSparking.LOGGER.warn("[Menu] DragonMineZ' dialogue rule could not be read ({})"
                        + " - the masters page leaves the dialogue options out.", failure.toString());
            }
            TEXT = text;
            KNOWN = known;
        }

        private static Set<String> names(String field) throws ReflectiveOperationException {
            // Initialising the class here runs its static initialisers. If the class is missing,
            // the failure is caught in the static block above.
            Field found = Class.forName(CONTENT, true, MastersScreen.class.getClassLoader()).getDeclaredField(field);
            found.setAccessible(true);
            Object value = found.get(null);
            Set<String> out = new HashSet<>();
            // A field that is not a Collection gives an empty set, while KNOWN still becomes true.
            if (value instanceof Collection<?> collection) {
                for (Object one : collection) if (one != null) out.add(one.toString().trim().toLowerCase(Locale.ROOT));
            }
            return Set.copyOf(out);
        }
    }

    private View view() {
        if (view == null) view = View.read();
        return view;
    }

    @Override
    protected Object signature() {
        // The view is read anew each time the signature is taken. The learned/total part of the
        // key changes when a skill is learned elsewhere, so a rebuild then follows.
        view = View.read(); // re-read so a rebuild can see the list has changed under it
        List<Object> key = new ArrayList<>();
        for (Master master : view.masters()) {
            // A skill learned elsewhere changes the signature too.
            key.add(master.id() + ":" + master.learned() + "/" + master.offers().size());
        }
        // valueOf so that no choice still gives a stable key entry, "null".
        key.add(String.valueOf(chosen));
        key.add(scroll);
        key.add(detailOpen);
        return key;
    }

    @Override
    protected void initPage() {
        layout = new Layout(getUiWidth(), getUiHeight(), page().area());
        List<Master> masters = view().masters();
        // A chosen id that is no longer listed, or none at all, falls back to the first master,
        // and the detail returns to its top.
        if (find(masters, chosen) == null) {
            chosen = masters.isEmpty() ? null : masters.get(0).id();
            detailScroll = 0;
        }
        // In this mode no list rows are built; only the Back button is added.
        if (!layout.wide && detailOpen) {
            // Narrow view: the detail takes the whole page, with a Back button to the list.
            left(layout.backButton(MenuPaint.tr("gui.dmzsparking.menu.masters.back"),
                    () -> { detailOpen = false; rebuildWidgetsWithoutTransition(); }));
        } else {
            int rows = layout.rows();
            // min before max, so a list shorter than the page, or empty, clamps to 0 and not to a
            // negative scroll.
            scroll = Math.max(0, Math.min(scroll, masters.size() - rows));
            for (int i = 0; i < rows && scroll + i < masters.size(); i++) {
                Master master = masters.get(scroll + i);
                Component right = master.teaches()
                        ? MenuPaint.lit(master.learned() + "/" + master.offers().size()) : null;
                String id = master.id();
                left(new Layout.Row(layout.listX(), Layout.LIST_TOP + i * Layout.ROW_PITCH,
                        layout.listW(), Layout.ROW_H, master.name(), right, -9508609,
                        id.equals(chosen), () -> choose(id)));
            }
        }
    }

    private void choose(String id) {
        chosen = id;
        detailScroll = 0;
        // Only the narrow view switches to a detail page; on the wide one list and panel show side
        // by side.
        if (!layout.wide) detailOpen = true;
        rebuildWidgetsWithoutTransition();
    }

    private static Master find(List<Master> masters, String id) {
        if (id == null) return null;
        for (Master master : masters) if (master.id().equals(id)) return master;
        return null;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (layout != null) {
            double x = toUiX(mouseX), y = toUiY(mouseY);
            if ((layout.wide || !detailOpen) && layout.overList(x, y)) {
                // signum makes every wheel step move exactly one row, whatever its magnitude. A
                // positive delta scrolls toward the top, and the result is clamped to 0..size -
                // rows.
                int next = Math.max(0, Math.min(view().masters().size() - layout.rows(), scroll - (int) Math.signum(delta)));
                if (next != scroll) { scroll = next; rebuildWidgetsWithoutTransition(); }
                return true;
            }
            if ((layout.wide || detailOpen) && layout.overPanel(x, y)) {
                // Clamped to how far the text overflows the panel.
                detailScroll = Math.max(0, Math.min(detailMax,
                        detailScroll - (int) Math.signum(delta) * Layout.SCROLL_STEP));
                // The event is taken even when the scroll is already at an end, so it does not
                // reach the parent.
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void tickPage() {
        figure.tick();
    }

    @Override
    public void m_7861_() {
        figure.close();
        super.m_7861_();
    }

    @Override
    protected void renderPage(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Rendering can come before initPage, so the layout is built here if it is missing.
        if (layout == null) layout = new Layout(getUiWidth(), getUiHeight(), page().area());
        float top = topOffset(partialTick), left = leftOffset(partialTick), right = rightOffset(partialTick);
        layout.band(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.masters.title"), page(), top);

        List<Master> masters = view().masters();
        if (layout.wide || !detailOpen) {
            layout.caption(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.masters.caption"),
                    MenuPaint.tr("gui.dmzsparking.menu.masters.caption.learned"), left);
            layout.scrollbar(g, scroll, layout.rows(), masters.size(), left);
            if (masters.isEmpty()) {
                MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.masters.empty"),
                        layout.listX() + left, Layout.LIST_TOP, -3287836, false);
            }
        }

        Master master = find(masters, chosen);
        // The narrow list view has no panel; the stage is cleared so no body is kept.
        if (master == null || (!layout.wide && !detailOpen)) { figure.show(null); return; }
        // On the wide screen the panel moves with the right side, otherwise with the left.
        float dx = layout.wide ? right : left;
        layout.panel(g, f_96547_, master.name(), dx);
        // Chips naming what the master is here for.
        float chipX = layout.panelX() + Layout.EDGE - 5 + dx, chipY = layout.panelY() + 29;
        if (master.teaches()) chipX = Layout.chip(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.masters.role.teacher"), chipX, chipY, -669616);
        if (!master.fighters().isEmpty()) chipX = Layout.chip(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.masters.role.sparring"), chipX, chipY, -1148898);
        if (master.game() != null) Layout.chip(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.masters.role.training"), chipX, chipY, -6897921);

        Layout.Lines lines = new Layout.Lines(f_96547_, layout.panelW() - 14);
        detail(lines, master);
        float bodyTop = layout.panelY() + 48;
        float bodyBottom = layout.panelY() + layout.panelH() - Layout.EDGE + 4;
        // Example: a panel at y 12 with panelH 192 puts the body between 60 and 196, which is 136
        // pixels. With 200 pixels of text the scroll can go 64 down.
        detailMax = Math.max(0, lines.height() - Math.round(bodyBottom - bodyTop));
        // The text may have shrunk since the last frame, for example after another master was
        // chosen, so an older scroll is pulled back in range.
        detailScroll = Math.min(detailScroll, detailMax);
        lines.draw(g, f_96547_, layout.panelX() + Layout.EDGE - 5 + dx, bodyTop, bodyBottom, detailScroll,
                layout.panelX() + layout.panelW() - 10 + dx);

        if (layout.stage()) {
            figure.show(master.kind());
            renderStage(g, master, left);
        } else figure.show(null);
    }

    private void detail(Layout.Lines lines, Master master) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.where"));
        AlliesTravelRules.Home home = AlliesTravelRules.home(master.id());
        lines.wrap(MenuPaint.tr(home == null ? "gui.dmzsparking.menu.masters.home.unknown"
                : "gui.dmzsparking.menu.masters.home." + home.key()), -3287836, false);
        if (master.near() != null && player != null) {
            double distance = player.m_20270_(master.near());
            if (distance < HERE) {
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.here"), -9508609, true);
            } else {
                int wind = AlliesTravelRules.wind(master.near().m_20185_() - player.m_20185_(), master.near().m_20189_() - player.m_20189_());
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.nearby", MenuPaint.number(distance),
                        MenuPaint.tr("gui.dmzsparking.menu.masters.wind." + wind)), -9508609, true);
            }
        }

        // The alignment gate is only mentioned when there is one.
        AlliesTravelRules.Gate gate = master.gate();
        if (!gate.open()) {
            int alignment = view().alignment();
            // A gate whose upper bound is below 100 reads as evil and shows its maximum; any other
            // gate shows its minimum.
            boolean evil = gate.max() < 100;
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.talks"));
            lines.wrap(MenuPaint.tr(evil ? "gui.dmzsparking.menu.masters.gate.evil"
                    : "gui.dmzsparking.menu.masters.gate.good", evil ? gate.max() : gate.min(), alignment),
                    gate.admits(alignment) ? -6897921 : -40876, !gate.admits(alignment));
        }

        if (master.talk().skills()) {
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.teaches"));
            if (master.offers().isEmpty()) {
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.teaches.none"), -6906192, false);
            } else {
                // The learned count is coloured apart from the total.
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.teaches.count",
                        coloured(MenuPaint.lit(String.valueOf(master.learned())), -8987044),
                        master.offers().size()), -3287836, false);
                // Walks the category indices 0 to STRIKE, relying on SKILLS..STRIKE being the
                // positions in CATEGORIES.
                for (int category = 0; category <= STRIKE; category++) {
                    MutableComponent line = MenuPaint.tr(CATEGORIES[category]).m_7220_(MenuPaint.lit(": "));
                    boolean any = false;
                    for (Offer offer : master.offers()) {
                        if (offer.category() != category) continue;
                        if (any) line.m_7220_(MenuPaint.lit(", "));
                        line.m_7220_(coloured(offer.name(), offer.learned() ? -8987044 : -1250068));
                        any = true;
                    }
                    // A category with no offers gets no line.
                    if (any) lines.wrap(line, -6906192, false);
                }
                // A hint is only shown for skills that have a hint key in the current language.
                for (Offer offer : master.offers())
                    if (I18n.m_118936_("gui.dmzsparking.menu.masters.hint." + offer.id()))
                        lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.hint." + offer.id()), -3287836, false);
            }
            if (master.otherRaces() > 0)
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.teaches.other", master.otherRaces()),
                        -6906192, false);
        }

        if (!master.fighters().isEmpty()) {
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.sparring"));
            lines.wrap(MenuPaint.tr("message.dmzsparking.sparring.entry"), -12973, false);
            int count = master.fighters().size();
            lines.wrap(count == 1 ? MenuPaint.tr("gui.dmzsparking.menu.masters.sparring.one")
                    : MenuPaint.tr("gui.dmzsparking.menu.masters.sparring.many", count), -3287836, false);
            lines.wrap(fighters(master.fighters()), -1250068, false);
        }

        if (master.game() != null) {
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.training"));
            lines.wrap(MenuPaint.tr("gui.dragonminez.minigame." + master.game()), -1250068, true);
            if (CHAMBER_TRAINER.equals(master.id()))
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.training.chamber"), -12973, false);
            lines.wrap(MenuPaint.tr(master.gameKnown() ? "gui.dmzsparking.menu.masters.training.known"
                    : "gui.dmzsparking.menu.masters.training.new"), master.gameKnown() ? -8987044 : -3287836, false);
        }

        // What talking to them in the world offers - only when the dialogue rule could be read.
        if (view().dialogueKnown()) {
            AlliesTravelRules.Talk talk = master.talk();
            List<Component> words = new ArrayList<>();
            if (talk.skills()) words.add(MenuPaint.tr("gui.dragonminez.npc.skills"));
            if (talk.train()) words.add(MenuPaint.tr("gui.dragonminez.npc.train"));
            if (talk.services()) words.add(MenuPaint.tr("gui.dmzsparking.menu.masters.there.services"));
            if (talk.tournament()) words.add(MenuPaint.tr("gui.dragonminez.npc.tournament"));
            if (talk.spar()) words.add(MenuPaint.tr("gui.dmzsparking.sparring.button"));
            // The heading appears when there is something to list, or when travel is offered.
            if (!words.isEmpty() || talk.travel()) lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.there"));
            if (!words.isEmpty()) lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.there.line", Layout.join(words)), -3287836, false);
            if (talk.travel()) lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.there.travel"), -3287836, false);
        }
    }

    /** The sparring partners as "name power" pairs, sorted by name, with the power coloured. */
    private static Component fighters(List<String> fighters) {
        record Named(String name, long power) {}
        List<Named> named = new ArrayList<>();
        for (String fighter : fighters)
            named.add(new Named(fighterName(fighter),
                    BattlePower.unreadable(fighter) ? -1L : BattlePower.of(fighter)));
        // Same names are ordered by power, so unreadable powers (-1) come before those entries.
        named.sort(Comparator.comparing((Named n) -> n.name().toLowerCase(Locale.ROOT))
                .thenComparingLong(Named::power));
        MutableComponent out = MenuPaint.lit("");
        for (int i = 0; i < named.size(); i++) {
            Named fighter = named.get(i);
            if (i > 0) out.m_7220_(MenuPaint.lit(", "));
            out.m_7220_(MenuPaint.lit(fighter.name() + " "));
            // "???" when the power cannot be read, "?" when it reads as zero.
            String power = fighter.power() < 0 ? "???" : (fighter.power() == 0 ? "?" : MenuPaint.number(fighter.power()));
            out.m_7220_(coloured(MenuPaint.lit(power), -669616));
        }
        return out;
    }

    /** The fighter's entity name when the id is a registered type in either namespace, else the
     *  id itself. */
    private static String fighterName(String fighter) {
        // This namespace is checked before dragonminez, the reverse of the master lookup.
        for (String namespace : new String[] {"dmzsparking", "dragonminez"}) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, fighter);
            if (ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
                if (type != null) return type.m_20676_().getString();
            }
        }
        return fighter;
    }

    /** A copy of the text in one colour; the alpha of {@code argb} is dropped. */
    static MutableComponent coloured(Component text, int argb) {
        return text.m_6881_().m_130938_(style -> style.m_131148_(TextColor.m_131266_(argb & 0xFFFFFF)));
    }

    private void renderStage(GuiGraphics g, Master master, float dx) {
        float left = layout.stageLeft() + dx;
        float width = layout.stageRight() - layout.stageLeft();
        float cx = left + width / 2f;
        float foot = layout.bottom - 26;
        // The figure box is at most 150 high. Example: bottom 204 gives a foot at 178 and a box of
        // 178 - 52 = 126.
        int boxH = (int) Math.min(150f, foot - 52f);
        figure.render(g, cx, foot, (int) width, boxH);
        Layout.plate(g, f_96547_, master.name(), cx, foot + 6, width);
    }

    /**
     * The body standing on the stage. Built in the client level so {@code InventoryScreen} can
     * draw it, and rebuilt when the shown entity type changes.
     */
    private static final class Figure {
        private LivingEntity body;
        private ResourceLocation showing;
        private PreviewScalePolicy.Kind kind = PreviewScalePolicy.Kind.NORMAL;

        /** {@code null} clears the stage. */
        void show(ResourceLocation type) {
            // Returns at once when the same type is asked for again, null included. renderPage
            // calls this every frame, and the body must not be rebuilt each time.
            if (type == null ? showing == null : type.equals(showing)) return;
            // The type is recorded before the build is tried, so a type that fails to build, or
            // builds as something that is not living, is not retried every frame. It is only
            // retried once another type has been shown in between.
            close();
            showing = type;
            Minecraft mc = Minecraft.m_91087_();
            if (type == null || mc.f_91073_ == null) return;
            try {
                EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(type);
                Entity made = entityType == null ? null : entityType.m_20615_(mc.f_91073_);
                if (made instanceof LivingEntity living) {
                    body = living;
                    kind = PreviewScalePolicy.kindOf(type.m_135815_(), living);
                } else if (made != null) made.m_146870_();
            } catch (RuntimeException cannotBuild) {
                // A figure is decoration; failing to build one must not take the page with it.
                DMZSparking.LOGGER.debug("[Menu] masters page: no figure for {}", type, cannotBuild);
                body = null;
            }
        }

        void render(GuiGraphics g, float footX, float footY, int boxW, int boxH) {
            if (body == null) return;
            // A fixed pose, whatever the entity did last.
            float yaw = 215f;
            body.f_20883_ = body.f_20884_ = body.f_20885_ = body.f_20886_ = yaw;
            body.m_146922_(yaw);
            body.f_19859_ = yaw;
            body.m_146926_(0f);
            body.f_19860_ = 0f;
            int scale = PreviewScalePolicy.scale(kind, body, boxW, boxH);
            InventoryScreen.m_280432_(g, Math.round(footX), Math.round(footY), scale,
                    new Quaternionf().rotateZ((float) Math.PI), null, body);
        }

        void tick() {
            if (body != null) body.f_19797_++;
        }

        void close() {
            if (body != null) {
                body.m_146870_();
                body = null;
            }
            // Clearing showing makes the next show() build again, even for the same type.
            showing = null;
        }
    }

    /**
     * The page's measurements and drawing helpers.
     */
    static final class Layout {
        // Everything below is in UI pixels.

        static final int MARGIN = 14, LIST_W = 196, PANEL_W = 195, EDGE = 12, GAP = 8;
        static final int CAPTION_Y = 50, LIST_TOP = 62, ROW_H = 17, ROW_PITCH = 20;
        static final int LINE = 9, TITLE = 10, SECTION_GAP = 5, SCROLL_STEP = 18;
        /** Below this width the stage is left out and the page turns into a list with a detail page. */
        static final int WIDE = 425;
        final int uiW, uiH, bottom;
        final boolean wide;
        static final int PRIMARY_ROW = 30;
        static final int SECOND_ROW = 50;

        Layout(int uiW, int uiH, SparkingMenu.Area area) { this(uiW, uiH, area != null && SparkingMenu.pagesOf(area).size() >= 2); }

        /**
         * The bottom edge leaves room for a second button row when the area has more than one page.
         */
        Layout(int uiW, int uiH, boolean multiPage) {
            this.uiW = uiW;
            this.uiH = uiH;
            // Example: uiH 240 gives bottom 204 for a single page and 184 when a second button row
            // is needed.
            bottom = uiH - (multiPage ? SECOND_ROW : PRIMARY_ROW) - 6;
            wide = uiW >= WIDE;
        }

        int listX() {
            return wide ? MARGIN : EDGE;
        }

        int listW() {
            return wide ? LIST_W : uiW - EDGE * 2;
        }

        /** How many rows fit between the caption and the bottom line - the list scrolls past this. */
        int rows() {
            // The last row needs only ROW_H, not a full pitch. With bottom 204: (204 - 62 + 20 -
            // 17) / 20 = 7 rows, ending at 62 + 6 * 20 + 17 = 199. An eighth row would end at 219.
            // Never less than 1.
            return Math.max(1, (bottom - LIST_TOP + ROW_PITCH - ROW_H) / ROW_PITCH);
        }

        int panelX() {
            return wide ? uiW - PANEL_W - EDGE : EDGE;
        }

        int panelY() {
            return wide ? EDGE : 46;
        }

        int panelW() {
            return wide ? PANEL_W : uiW - EDGE * 2;
        }

        int panelH() {
            return bottom - panelY();
        }

        int stageLeft() {
            return MARGIN + LIST_W + GAP;
        }

        int stageRight() {
            return panelX() - GAP;
        }

        boolean stage() {
            // The stage needs at least 90 pixels between list and panel. With a fixed list and
            // panel that takes uiW >= 523: at uiW 425, stageRight is 210 and stageLeft is 218, so
            // there is no stage at all.
            return wide && stageRight() - stageLeft() >= 90 && bottom - 60 >= 90;
        }

        boolean overList(double x, double y) {
            // The extra 6 pixels cover the scrollbar, which sits 3 past the list's right edge.
            return x >= listX() && x <= listX() + listW() + 6 && y >= LIST_TOP && y <= bottom;
        }

        boolean overPanel(double x, double y) {
            return x >= panelX() && x <= panelX() + panelW() && y >= panelY() && y <= bottom;
        }

        /**
         * The page header: the area's picture, the kicker and the title.
         */
        void band(GuiGraphics g, Font font, Component title, SparkingMenu.Page page, float dy) {
            float w = wide ? Math.min(300, panelX() - GAP) : uiW - EDGE;
            MenuPaint.pageHeader(g, font, 10f + dy, w,
                    page.area() == null ? null : MenuBar.pictureOf(page.area()), MenuPaint.kicker(page), title);
        }

        void caption(GuiGraphics g, Font font, Component left, Component right, float dx) {
            MenuPaint.text(g, font, left, listX() + dx, CAPTION_Y, -6906192, false);
            if (right != null)
                MenuPaint.text(g, font, right, listX() + listW() - 10 - font.m_92852_(right) + dx, CAPTION_Y, -6906192, false);
        }

        /**
         * A hairline with a thumb in it, drawn only when there is something to scroll to.
         */
        void scrollbar(GuiGraphics g, int first, int shown, int total, float dx) {
            // Nothing to scroll means no bar. This also keeps total - shown below above zero.
            if (total <= shown || shown <= 0) return;
            float x = listX() + listW() + 3 + dx, top = LIST_TOP;
            float h = (shown - 1) * ROW_PITCH + ROW_H;
            int track = MenuPaint.withAlpha(-12168592, 140);
            MenuPaint.quad(g, x, top, x + 1.5f, top, x + 1.5f, top + h, x, top + h, track, track, track, track);
            // Example: 7 of 14 shown gives h 137 and a thumb of 68.5. With first = 7 the thumb's
            // foot sits at the track's foot.
            float thumb = Math.max(10, h * shown / total);
            float y = top + (h - thumb) * first / (total - shown);
            MenuPaint.quad(g, x, y, x + 1.5f, y, x + 1.5f, y + thumb, x, y + thumb, -669616, -669616, -669616, -669616);
        }

        void panel(GuiGraphics g, Font font, Component title, float dx) {
            float x = panelX() + dx, y = panelY(), w = panelW(), h = panelH();
            MenuPaint.panel(g, x, y, w, h, 0f,
                    MenuPaint.withAlpha(-15196620, 238), MenuPaint.withAlpha(-15986916, 238),
                    -12168592, 0.5f);
            // Header strip, with an accent line along its foot.
            MenuPaint.slant(g, x + 0.5f, y + 0.5f, w - 1, 21.5f, 0f,
                    -3644396, -9556728);
            MenuPaint.quad(g, x + 0.5f, y + 22f, x + w - 0.5f, y + 22f,
                    x + w - 0.5f, y + 22.75f, x + 0.5f, y + 22.75f,
                    -669616, -669616, -669616, -669616);
            Component upper = MenuPaint.lit(title.getString().toUpperCase(Locale.ROOT));
            // The narrow panel keeps its title clear of the Back button, which starts 58 pixels in
            // from the panel's right edge.
            int room = (int) w - (wide ? EDGE + 2 : 70);
            MenuPaint.text(g, font, MenuPaint.fit(font, upper, room), x + EDGE - 5, y + 7,
                    -1250068, true);
        }

        /**
         * A small tag naming what a master is here for. Returns where the next one starts, so
         * they line up.
         */
        static float chip(GuiGraphics g, Font font, Component text, float x, float y, int colour) {
            float w = font.m_92852_(text) + 10;
            MenuPaint.panel(g, x, y, w, 13, 3f, -15460312, -15987174, colour, 0.5f);
            MenuPaint.text(g, font, text, x + 5, y + 3, colour, false);
            // Four pixels separate one chip from the next.
            return x + w + 4;
        }

        /**
         * A name board under the figure on the stage, drawn larger when the name fits at that size.
         */
        static void plate(GuiGraphics g, Font font, Component name, float cx, float y, float room) {
            Component upper = MenuPaint.lit(name.getString().toUpperCase(Locale.ROOT));
            // The name is drawn at 1.5 times its size only when that width plus 16 pixels of
            // padding fits the stage.
            float scale = font.m_92852_(upper) * 1.5f + 16 <= room ? 1.5f : 1.0f;
            float w = font.m_92852_(upper) * scale + 16;
            float h = scale > 1 ? 16 : 13;
            MenuPaint.panel(g, cx - w / 2, y, w, h, 5f, -434495434, -435417316, -669616, 0.75f);
            MenuPaint.text(g, font, upper, cx - font.m_92852_(upper) * scale / 2, y + (scale > 1 ? 2.5f : 3),
                    -669616, true, scale);
        }

        SlantButton action(Component label, SlantButton.Look look, Runnable press, int fromBottom) {
            int w = panelW() - EDGE * 2;
            return new SlantButton(panelX() + EDGE, panelY() + panelH() - fromBottom, w, fromBottom == PRIMARY_ROW ? 20 : 16, 6f, label, look, null, press).centred();
        }

        SlantButton backButton(Component label, Runnable press) {
            return new SlantButton(panelX() + panelW() - 58, panelY() + 4, 52, 15, 4f, label, SlantButton.Look.ACTION, null, press).centred();
        }

        static Component join(List<Component> parts) {
            MutableComponent out = MenuPaint.lit("");
            for (int i = 0; i < parts.size(); i++) {
                if (i > 0) out.m_7220_(MenuPaint.lit(", "));
                out.m_7220_(parts.get(i));
            }
            return out;
        }

        /** A list row: the name on the left, a value on the right. */
        static final class Row extends SlantButton {
            private final Component name, value;
            private final int valueColour;
            private final boolean chosen;

            // Empty label: the row paints its own text below.
            Row(int x, int y, int w, int h, Component name, Component value, int valueColour, boolean chosen, Runnable press) {
                // The label is empty because the row draws its name and value itself.
                super(x, y, w, h, 5f, Component.m_237119_(), chosen ? SlantButton.Look.PRIMARY : SlantButton.Look.PAGE, null, press);
                this.name = name;
                this.value = value;
                this.valueColour = valueColour;
                this.chosen = chosen;
            }

            @Override
            protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                super.m_87963_(g, mouseX, mouseY, partialTick);
                Font font = Minecraft.m_91087_().f_91062_;
                // Centres the 8-pixel text height in the row; with ROW_H 17 that is 5.5 pixels
                // down.
                float textY = m_252907_() + (f_93619_ - 8) / 2f + 1;
                int valueW = value == null ? 0 : font.m_92852_(value);
                boolean hot = m_198029_();
                // The name is cut to leave room for the value plus an 8-pixel gap.
                MenuPaint.text(g, font, MenuPaint.fit(font, name, f_93618_ - 18 - (valueW > 0 ? valueW + 8 : 0)),
                        m_252754_() + 9, textY, chosen || hot ? -1250068 : -3287836, true);
                if (value != null)
                    MenuPaint.text(g, font, value, m_252754_() + f_93618_ - 10 - valueW, textY, chosen ? -1250068 : valueColour, true);
            }

            @Override
            protected MutableComponent m_5646_() {
                // The name and value are joined with a space so this text carries both.
                return m_168799_(value == null ? name : name.m_6881_().m_130946_(" ").m_7220_(value));
            }
        }

        /**
         * A panel's worth of text that may have more of it than room. Draws what fits and writes
         * arrows where there is some above or below.
         */
        static final class Lines {
            private record Line(FormattedCharSequence text, int colour, boolean border, int height) {}
            private final Font font;
            private final int width;
            private final List<Line> all = new ArrayList<>();

            Lines(Font font, int width) {
                this.font = font;
                this.width = width;
            }

            void title(Component title) {
                // A spacer goes before every title but the first. Its colour of 0 means it is
                // never drawn.
                if (!all.isEmpty()) all.add(new Line(FormattedCharSequence.f_13691_, 0, false, SECTION_GAP));
                all.add(new Line(MenuPaint.fit(font, title, width), -6906192, false, TITLE));
            }

            void wrap(Component text, int colour, boolean border) {
                for (FormattedCharSequence line : MenuPaint.wrap(font, text, width))
                    all.add(new Line(line, colour, border, LINE));
            }

            void gap() {
                all.add(new Line(FormattedCharSequence.f_13691_, 0, false, SECTION_GAP));
            }

            int height() {
                int h = 0;
                for (Line line : all) h += line.height();
                return h;
            }

            /** Draws the lines scrolled down by {@code skip} pixels between {@code top} and
             *  {@code bottom}, with an arrow at {@code arrowX} where text is hidden. */
            void draw(GuiGraphics g, Font font, float x, float top, float bottom, int skip, float arrowX) {
                float y = top - skip;
                boolean above = skip > 0, below = false;
                for (Line line : all) {
                    // Drawing stops at the first line that would cross the bottom, which sets the
                    // down arrow.
                    if (y + line.height() > bottom + 0.01f) { below = true; break; }
                    // 0.01 absorbs float error at the top edge, as it does at the bottom.
                    if (y >= top - 0.01f && line.colour() != 0) MenuPaint.text(g, font, line.text(), x, y, line.colour(), line.border());
                    y += line.height();
                }
                if (above) MenuPaint.text(g, font, MenuPaint.lit("^"), arrowX, top - 1, -669616, false);
                if (below) MenuPaint.text(g, font, MenuPaint.lit("v"), arrowX, bottom - 7, -669616, false);
            }
        }
    }
}
