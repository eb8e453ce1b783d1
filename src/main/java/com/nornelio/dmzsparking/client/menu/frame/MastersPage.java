package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.common.config.TrainingConfig;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.client.PreviewScalePolicy;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.farworld.YardratTrial;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.menu.CharacterFit;
import com.nornelio.dmzsparking.menu.FrameRules;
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
 * The Masters page: the list of masters on the left, the chosen master's figure in the middle
 * and a detail plate about them on the right.
 */
public final class MastersPage extends MenuFrame {

    /** Category indices, matching {@link #CATEGORIES}. */
    static final int SKILLS = 0, KI = 1, FORMS = 2, STRIKE = 3, EVASION = 4;

    /** Lang keys of the category headers. */
    static final String[] CATEGORIES = {
            "gui.dragonminez.skills.tab.skills",
            "gui.dragonminez.skills.tab.kiattacks",
            "gui.dragonminez.skills.tab.forms",
            "gui.dragonminez.skills.tab.strikeattacks",
            "gui.dragonminez.skills.tab.evasionattacks",
    };

    /** Minigames whose configured master is looked up in {@link #games()}. */
    private static final String[] GAMES = {"rhythm", "control", "memory", "precision", "gravity"};

    /** Id of the master whose training section gets the training chamber note. */
    private static final String CHAMBER_TRAINER = "popo";

    /** Search radius for masters standing nearby. */
    private static final double NEAR = 160.0;

    /** Distance under which a master counts as here instead of getting a bearing. */
    private static final double HERE = 4.0;

    /** UI width below which the page shows one column at a time. */
    static final int NARROW = 425;

    /** Text scale of the detail plate. */
    private static final float TEXT = 0.7F;

    /** Line height of the detail plate. */
    private static final float STEP = 8.0F;

    /** One skill or technique a master sells. */
    record Offer(String id, int category, Component name, boolean learned) {}

    /**
     * One master as the page describes them: what they teach this player, what is bought elsewhere,
     * how many offers are for other races, their sparring fighters, their minigame, their alignment
     * gate, what their dialogue offers, their entity type and the nearest matching entity, if any.
     */
    private record Master(String id, Component name, List<Offer> offers, List<Offer> elsewhere,
                          int otherRaces, List<String> fighters, String game, boolean gameKnown,
                          AlliesTravelRules.Gate gate, AlliesTravelRules.Talk talk,
                          ResourceLocation kind, Entity near) {

        /** How many of the offers the player has already learned. */
        int learned() {
            int n = 0;
            for (Offer o : offers) if (o.learned()) n++;
            return n;
        }

        /** Whether they sell skills and have any for this player. */
        boolean teaches() { return talk.skills() && !offers.isEmpty(); }
    }

    /**
     * Everything this page shows.
     *
     * @param masters       the masters, sorted by name; empty without a player or level
     * @param alignment     the player's alignment, {@code 0} without stats
     * @param dialogueKnown whether DragonMineZ' dialogue rule could be read
     */
    private record View(List<Master> masters, int alignment, boolean dialogueKnown) {

        static View read() {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer me = mc.f_91074_;
            // Without a player or level the page shows no masters and leaves the dialogue options
            // out.
            if (me == null || mc.f_91073_ == null) return new View(List.of(), 0, false);

            // Stats may be null; every later use falls back to not learned, no race or alignment
            // 0.
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, me).orElse(null);
            SkillsConfig cfg = ConfigManager.getSkillsConfig();
            Map<String, List<String>> pool = offers(cfg);
            Map<String, String> game = games();
            Map<String, ResourceLocation> kind = Kinds.of(mc.f_91073_);
            List<String> ids = AlliesTravelRules.masterIds(pool, SparringRoster.masters(),
                    game.keySet(), kind.keySet());
            String race = raceOf(stats);
            Map<String, Entity> near = nearby(me);

            List<Master> out = new ArrayList<>();
            for (String id : ids) {
                // Travel counts only when there is at least one destination for this master and
                // player.
                AlliesTravelRules.Talk talk = AlliesTravelRules.talk(id, Dialogue.TEXT,
                        AlliesTravelRules.SERVICE_MASTERS, TournamentDefinition.HOST_NPCS.keySet(),
                        SparringRoster.offers(id),
                        !TravelDestinations.targetsFor(id, me).isEmpty());
                /** Whether they sell skills: the dialogue rule when it could be read, otherwise the config. */
                boolean shop = Dialogue.KNOWN ? talk.skills() : pool.containsKey(id);
                // Only a selling master gets a list: their own config entry, else the "default"
                // entry, else nothing. A master who does not sell gets null and so no offers at
                // all.
                List<String> sold = shop ? pool.getOrDefault(id, pool.getOrDefault("default", List.of())) : null;

                List<Offer> teach = new ArrayList<>();
                List<Offer> elsewhere = new ArrayList<>();
                int other = 0;
                // The set drops duplicate entries while keeping the config order.
                for (String skill : new LinkedHashSet<>(sold == null ? List.<String>of() : sold)) {
                    // Without a skills config every offer is skipped, so no master teaches
                    // anything.
                    if (skill == null || skill.isBlank() || cfg == null) continue;
                    // Offers for other races are only counted, for the note in the detail text.
                    if (!forRace(cfg, skill, race)) { other++; continue; }

                    int cat = category(cfg, skill);
                    Offer offer = new Offer(skill, cat, offerName(skill, cat), learned(stats, skill, cat));
                    // Refused offers go to elsewhere instead of teach. They never count towards
                    // the learned/total figures in the list rows or the signature.
                    if (learnedElsewhere(skill)) elsewhere.add(offer);
                    else teach.add(offer);
                }
                // Sorted by the shown name, ignoring case, so the order follows the player's
                // language.
                teach.sort(Comparator.comparing(o -> o.name().getString().toLowerCase(Locale.ROOT)));

                String played = game.get(id);
                // Known needs the minigame's master, stats and a character; any of them missing
                // counts as not known.
                boolean known = played != null && stats != null && stats.getCharacter() != null
                        && stats.getCharacter().isMinigameKnown(played);

                /** The shown skills option follows whether they sell skills. */
                AlliesTravelRules.Talk shown = new AlliesTravelRules.Talk(shop, talk.train(),
                        talk.services(), talk.tournament(), talk.spar(), talk.travel());

                // The Master keeps the shown Talk, whose skills flag is the shop decision, not the
                // dialogue's own flag.
                out.add(new Master(id, masterName(id, kind.get(id)), List.copyOf(teach),
                        List.copyOf(elsewhere), other,
                        SparringRoster.forNpc(id), played, known,
                        AlliesTravelRules.gate(id), shown, kind.get(id), near.get(id)));
            }
            // List.sort is stable, so masters with the same name keep the order of ids.
            out.sort(Comparator.comparing(m -> m.name().getString().toLowerCase(Locale.ROOT)));
            int alignment = stats == null ? 0 : stats.getResources().getAlignment();
            return new View(List.copyOf(out), alignment, Dialogue.KNOWN);
        }
    }

    /** The configured skill offerings keyed by master id, or an empty map. */
    static Map<String, List<String>> offers(SkillsConfig cfg) {
        Map<String, List<String>> offers = cfg == null ? null : cfg.getSkillOfferings();
        // A missing config or a missing offerings map gives an empty map, never null.
        return offers == null ? Map.of() : offers;
    }

    /** The player's race name in lower case, or an empty string. */
    static String raceOf(StatsData stats) {
        // Any missing link gives the empty race name.
        if (stats == null || stats.getCharacter() == null || stats.getCharacter().getRaceName() == null) return "";
        return stats.getCharacter().getRaceName().toLowerCase(Locale.ROOT);
    }

    /**
     * Whether a player of this race is shown this offer: forms ask the race config, ki, strike and
     * evasion entries are open to all, everything else asks the skills config.
     */
    static boolean forRace(SkillsConfig cfg, String skill, String race) {
        // Forms are checked first, so a skill listed both as a form and as ki, strike or evasion
        // is still gated by the race config. The gate runs before the category is worked out.
        if (cfg.getFormSkills().contains(skill)) {
            RaceCharacterConfig would = ConfigManager.getRaceCharacter(race);
            return would != null && would.hasFormSkill(skill);
        }
        if (cfg.getKiSkills().contains(skill) || cfg.getStrikeSkills().contains(skill)
                || cfg.getEvasionSkills().contains(skill)) return true;
        return cfg.isSkillAllowedForRace(skill, race);
    }

    /** Which category holds this offer, by the config list it appears in. */
    static int category(SkillsConfig cfg, String skill) {
        // The first list that holds the skill decides, in the order ki, forms or stack, strike,
        // evasion. A skill in both the ki and form lists is therefore shown as ki even though
        // forRace treated it as a form.
        if (cfg.getKiSkills().contains(skill)) return KI;
        if (cfg.getFormSkills().contains(skill) || cfg.getStackSkills().contains(skill)) return FORMS;
        if (cfg.getStrikeSkills().contains(skill)) return STRIKE;
        if (cfg.getEvasionSkills().contains(skill)) return EVASION;
        return SKILLS;
    }

    /** Ki, strike and evasion entries are techniques; everything else is a skill. */
    static boolean technique(int category) {
        return category == KI || category == STRIKE || category == EVASION;
    }

    /** The offer's name, from the technique or skill lang namespace depending on its category. */
    static Component offerName(String skill, int category) {
        // Techniques and skills take their names from different lang namespaces, so the category
        // must be known first.
        String key = technique(category)
                ? "technique.dragonminez." + skill : "skill.dragonminez." + skill;
        return MenuPaint.tr(key);
    }

    /** Whether this player has already learned it. */
    private static boolean learned(StatsData stats, String skill, int category) {
        if (stats == null) return false;
        // Techniques count once unlocked; skills count from level 1.
        if (technique(category)) return stats.getTechniques().getUnlockedTechniques().containsKey(skill);
        return stats.getSkills().getSkillLevel(skill) > 0;
    }

    /** Whether buying this skill from a master would be refused in favour of another way to get it. */
    static boolean learnedElsewhere(String skill) {
        // A non-null refusal means this skill is obtained another way.
        return YardratTrial.purchaseRefusal(UpdateSkillC2S.SkillAction.PURCHASE, skill) != null;
    }

    /** Minigames keyed by the lower-cased name of the master configured for each. */
    private static Map<String, String> games() {
        Map<String, String> games = new LinkedHashMap<>();
        TrainingConfig cfg = ConfigManager.getTrainingConfig();
        if (cfg == null) return games;
        for (String game : GAMES) {
            TrainingConfig.MinigameSettings settings = cfg.getSettings(game);
            String name = settings == null ? null : settings.getMasterName();
            // Names are trimmed and lower-cased to match master ids. With putIfAbsent, a master
            // set for two minigames keeps the first one in GAMES order.
            if (name != null && !name.isBlank()) games.putIfAbsent(name.trim().toLowerCase(Locale.ROOT), game);
        }
        return games;
    }

    /** The master's name from the lang file, then the entity type, down to the capitalised id. */
    static Component masterName(String id, ResourceLocation kind) {
        String masterKey = "entity.dragonminez.master_" + id;
        if (I18n.m_118936_(masterKey)) return MenuPaint.tr(masterKey);

        String questKey = "entity.dragonminez.questnpc." + id;
        if (I18n.m_118936_(questKey)) return MenuPaint.tr(questKey);

        String npcKey = "gui.dragonminez.lines." + id + ".name";
        if (I18n.m_118936_(npcKey)) return MenuPaint.tr(npcKey);

        EntityType<?> type = kind == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(kind);
        if (type != null) return MenuPaint.inFont(type.m_20676_());

        // Last resort: the id with its first letter in upper case. An empty id stays empty.
        return MenuPaint.lit(id.isEmpty() ? id : Character.toUpperCase(id.charAt(0)) + id.substring(1));
    }

    /** The entity type behind a master's id, or {@code null}. */
    static ResourceLocation kindOf(String id) {
        Minecraft mc = Minecraft.m_91087_();
        // The id is trimmed and lower-cased to match the keys built in Kinds.
        return id == null ? null : Kinds.of(mc.f_91073_).get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** The nearest master entity per master id within {@link #NEAR} blocks of the player. */
    static Map<String, Entity> nearby(LocalPlayer player) {
        Map<String, Entity> here = new HashMap<>();
        for (MastersEntity master : player.m_9236_().m_45976_(MastersEntity.class,
                player.m_20191_().m_82400_(NEAR))) closer(here, master.getMasterName(), master, player);
        for (QuestNPCEntity npc : player.m_9236_().m_45976_(QuestNPCEntity.class,
                player.m_20191_().m_82400_(NEAR))) {
            // Quest NPCs count only when marked as masters.
            if (npc.isMasterNpc()) closer(here, npc.getMasterName(), npc, player);
        }
        return here;
    }

    /** Keeps whichever entity with this name is nearest to the player. */
    private static void closer(Map<String, Entity> here, String name, Entity body, LocalPlayer player) {
        // Entities without a master name are ignored.
        if (name == null) return;
        String id = name.trim().toLowerCase(Locale.ROOT);
        Entity known = here.get(id);
        // Squared distances are compared, which gives the same order as plain ones. On a tie the
        // entity found first stays.
        if (known == null || body.m_20280_(player) < known.m_20280_(player)) here.put(id, body);
    }

    /**
     * The entity type behind each master's id, found by building each {@code master_} entity type
     * once and asking it for its {@code getMasterName()}. Types that cannot be built on the client
     * are skipped.
     */
    private static final class Kinds {
        /** Namespaces searched for master entity types. */
        private static final Set<String> NAMESPACES = Set.of("dragonminez", "dmzsparking");

        private static Map<String, ResourceLocation> byName;

        static Map<String, ResourceLocation> of(Level level) {
            // Built once and shared by every page instance.
            if (byName != null) return byName;
            // Without a level nothing is cached, so the next call with a level builds the map.
            if (level == null) return Map.of();

            Map<String, ResourceLocation> out = new LinkedHashMap<>();
            List<Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>>> entries =
                    new ArrayList<>(ForgeRegistries.ENTITY_TYPES.getEntries());
            /** DragonMineZ entries first, then by id, so putIfAbsent prefers them. */
            entries.sort(Comparator.<Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>>>comparingInt(
                            e -> "dragonminez".equals(e.getKey().m_135782_().m_135827_()) ? 0 : 1)
                    .thenComparing(e -> e.getKey().m_135782_().toString()));
            for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> entry : entries) {
                ResourceLocation id = entry.getKey().m_135782_();
                // Types outside the two namespaces or without the master_ prefix are never built.
                if (!NAMESPACES.contains(id.m_135827_())) continue;
                if (id.m_135815_().startsWith("master_") == false) continue;
                /** The built entity is only asked for its name and discarded again. */
                Entity made = null;
                try {
                    made = entry.getValue().m_20615_(level);
                    if (made instanceof MastersEntity master && master.getMasterName() != null) {
                        // The sort above puts DragonMineZ types first, so a name claimed by both
                        // namespaces keeps the DragonMineZ type.
                        out.putIfAbsent(master.getMasterName().trim().toLowerCase(Locale.ROOT), id);
                    }
                } catch (RuntimeException e) {
                    DMZSparking.LOGGER.debug("[Menu] masters page: {} cannot be built on the client", id, e);
                } finally {
                    // Every built entity is discarded, including after a failed name read.
                    if (made != null) made.m_146870_();
                }
            }
            // The map is kept for the rest of the session once a level was available. Master types
            // registered or renamed later are never picked up.
            return byName = Map.copyOf(out);
        }
    }

    /**
     * The {@code TEXT_MASTERS} set of DragonMineZ' dialogue content, read by reflection. If it cannot
     * be read, {@link #KNOWN} is false and the page leaves the dialogue options out.
     */
    private static final class Dialogue {
        private static final String CONTENT = "com.dragonminez.client.gui.dialogue.NpcDialogueContent";

        /** Lower-cased ids from {@code TEXT_MASTERS}. */
        static final Set<String> TEXT;
        /** Whether the set could be read. */
        static final boolean KNOWN;

        static {
            Set<String> masters = Set.of();
            boolean read = false;
            try {
                // Passing true runs the dialogue class's static initialiser, so TEXT_MASTERS is
                // filled before it is read.
                Field field = Class.forName(CONTENT, true, MastersPage.class.getClassLoader())
                        .getDeclaredField("TEXT_MASTERS");
                field.setAccessible(true);
                Set<String> ids = new HashSet<>();
                if (field.get(null) instanceof Collection<?> all) {
                    // Null entries are skipped. The rest are trimmed and lower-cased to match
                    // master ids.
                    for (Object id : all) if (id != null) ids.add(id.toString().trim().toLowerCase(Locale.ROOT));
                }
                masters = Set.copyOf(ids);
                read = true;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                DMZSparking.LOGGER.warn("[Menu] DragonMineZ' dialogue rule could not be read ({}) - "
                        + "the masters page leaves the dialogue options out.", e.toString());
            }
            TEXT = masters;
            KNOWN = read;
        }
    }

    /** Cached view; re-read by {@link #signature()}. */
    private View view;

    private String chosen;
    private int scroll;
    private int detailScroll;
    private int detailMax;

    /** On narrow widths, whether the detail plate replaces the list. */
    private boolean detailOpen;

    /** The chosen master's figure in the middle of the page. */
    private final Figure figure = new Figure();

    public MastersPage() { super(FrameRules.Page.MASTERS); }

    @Override
    protected boolean hasCenterModel() { return true; }

    private View view() {
        if (view == null) view = View.read();
        return view;
    }

    @Override
    protected Object signature() {
        /** Re-read so changes in the world and the player's stats show up. */
        view = View.read();

        List<Object> sig = new ArrayList<>();
        for (Master master : view.masters()) {
            // Only id, learned count and offer count of each master feed the signature. Changes to
            // other fields, such as a nearby entity, do not by themselves change it.
            sig.add(master.id() + ":" + master.learned() + "/" + master.offers().size());
        }
        sig.add(String.valueOf(chosen));
        sig.add(scroll);
        sig.add(detailOpen);
        return sig;
    }

    /** Whether the UI is too narrow for the list and the detail plate side by side. */
    private boolean narrow() {
        return getUiWidth() < NARROW;
    }

    private static float at(FrameRules.Box b, float design) {
        return CharacterFit.at(b, design);
    }

    /** The detail plate's box. */
    private FrameRules.Box detailBox() {
        return CharacterFit.mastersDetail(plates());
    }

    private float listTop(FrameRules.Box l) { return CharacterFit.mastersListTop(l); }
    private int rowH(FrameRules.Box l) { return CharacterFit.mastersRowH(l); }
    private float rowPitch(FrameRules.Box l) { return CharacterFit.mastersRowPitch(l); }
    private int rows(FrameRules.Box l) { return CharacterFit.mastersRows(l); }
    private float bodyTop(FrameRules.Box r) { return CharacterFit.mastersBodyTop(r); }
    private float bodyBottom(FrameRules.Box r) { return CharacterFit.mastersBodyBottom(r); }

    /** Y of the figure's feet. */
    private int feet() {
        // The figure's feet sit at a fixed distance above the bottom of the UI.
        return getUiHeight() - 50 - 26;
    }

    @Override
    protected void initPage() {
        List<Master> masters = view().masters();
        // The chosen master is gone from the view, so the first one is picked and the detail text
        // starts at the top.
        if (find(masters, chosen) == null) {
            chosen = masters.isEmpty() ? null : masters.get(0).id();
            detailScroll = 0;
        }
        // The detail cannot stay open without a chosen master.
        detailOpen &= chosen != null;

        FrameRules.Box l = plates().left();

        /** Narrow with the detail open: only a back button; otherwise the list rows. */
        if (narrow() && detailOpen) {
            FrameRules.Box r = detailBox();
            right(new SlantButton(r.right() - 44, Math.round(at(r, 6.0F)) + 1, 38, 12, 3.0F, MenuPaint.tr("gui.dmzsparking.menu.masters.back"), SlantButton.Look.ACTION, null, () -> {
                detailOpen = false;
                rebuildWidgetsWithoutTransition();
            }).scale(0.65F));
        } else {
            int rows = rows(l);
            // A list shorter than the visible rows makes the upper bound negative, and the max
            // pulls scroll back to 0. For example, 12 masters and 8 rows give 0..4.
            scroll = Math.max(0, Math.min(scroll, masters.size() - rows));
            // The loop also stops at the end of the list when fewer masters than rows remain.
            for (int i = 0; i < rows && scroll + i < masters.size(); i++) {
                Master master = masters.get(scroll + i);
                /** A count only makes sense for a master with something to count. */
                Component summary = master.teaches()
                        ? MenuPaint.lit(master.learned() + "/" + master.offers().size()) : null;
                String id = master.id();
                left(new Row(l.x() + 6, Math.round(listTop(l) + i * rowPitch(l)), l.w() - 14, rowH(l), master.name(), summary, id.equals(chosen), () -> choose(id)));
            }
        }
    }

    private void choose(String id) {
        chosen = id;
        detailScroll = 0;
        // Only narrow layouts switch to the detail; wide ones show both columns anyway.
        if (narrow()) detailOpen = true;
        rebuildWidgetsWithoutTransition();
    }

    private static Master find(List<Master> masters, String id) {
        if (id == null) return null;
        for (Master master : masters) if (master.id().equals(id)) return master;
        return null;
    }

    private static boolean inside(FrameRules.Box b, double x, double y) {
        return x >= b.x() && x <= b.right() && y >= b.y() && y <= b.bottom();
    }

    /** The wheel scrolls the list under the cursor, and the detail plate under the detail plate. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double x = toUiX(mouseX);
        double y = toUiY(mouseY);

        if (!narrow() || !detailOpen) {
            FrameRules.Box left = plates().left();
            if (inside(left, x, y)) {
                // One row per notch whatever the delta's size. A positive delta moves up. The
                // max/min clamp keeps scroll in 0..size - rows.
                int next = Math.max(0, Math.min(view().masters().size() - rows(left), scroll - (int) Math.signum(delta)));
                if (next != scroll) {
                    scroll = next;
                    rebuildWidgetsWithoutTransition();
                }
                // The event is consumed over the list even when the list is already at its end.
                return true;
            }
        }
        /**
         * Otherwise the detail plate scrolls when it is shown and under the cursor.
         */
        if ((narrow() && detailOpen) || !inside(plates().left(), x, y)) {
            // On narrow widths with the list showing, the detail plate is hidden, so the wheel
            // goes to the frame.
            if (narrow() && !detailOpen) return super.m_6050_(mouseX, mouseY, delta);
            FrameRules.Box r = detailBox();
            if (inside(r, x, y)) {
                // Each notch moves 16 px (STEP * 2), within 0..detailMax.
                detailScroll = Math.max(0, Math.min(detailMax,
                        detailScroll - (int) Math.signum(delta) * Math.round(STEP * 2.0F)));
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
        // Discards the preview entity before the screen is removed.
        figure.close();
        super.m_7861_();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        List<Master> masters = view().masters();
        Master master = find(masters, chosen);

        boolean list = !narrow() || !detailOpen;
        // Wide layouts always show the detail for a chosen master; narrow ones only while it is
        // open.
        boolean detail = master != null && (!narrow() || detailOpen);

        // Passing null discards any previous figure.
        figure.show(detail ? master.kind() : null);

        if (detail) stage(g, master, partialTick);

        /** Slide offsets of the two columns during a page switch. */
        int lx = leftOffset(partialTick);
        int rx = rightOffset(partialTick);

        if (list) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(lx, 0.0F, 0.0F);
            listPlate(g, plates().left(), masters);
            g.m_280168_().m_85849_();
        }

        if (detail) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(rx, 0.0F, 0.0F);
            detailPlate(g, detailBox(), master);
            g.m_280168_().m_85849_();
        }
    }

    /** The list plate: title, captions, an empty note or the scroll bar; the rows are widgets. */
    private void listPlate(GuiGraphics g, FrameRules.Box l, List<Master> masters) {
        MenuPaint.plate(g, l.x(), l.y(), l.w(), l.h(), 200, true);
        float x0 = l.x() + 8;
        float x1 = l.right() - 8;

        MenuPaint.band(g, f_96547_, l.x() + l.w() / 2.0F, at(l, 6.0F), MenuPaint.tr("gui.dmzsparking.menu.masters.title"), -669616, x0, x1);

        Component caption = MenuPaint.tr("gui.dmzsparking.menu.masters.caption.learned");
        float cw = f_96547_.m_92852_(caption) * 0.6F;
        // The caption gets the plate width minus 24 px padding and the right caption. It is
        // divided by 0.6 because it is drawn at that scale. For example, w = 150 and cw = 30 give
        // (150 - 24 - 30) / 0.6 = 160 font units.
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.tr("gui.dmzsparking.menu.masters.caption"), Math.round((l.w() - 24 - cw) / 0.6F)), x0, at(l, 25.0F), -6906192, false, 0.6F);
        MenuPaint.text(g, f_96547_, caption, x1 - cw, at(l, 25.0F), -6906192, false, 0.6F);

        if (masters.isEmpty()) {
            float y = listTop(l) + 4.0f;
            // Wrap width is divided by 0.75 to match the text scale it is drawn at.
            for (FormattedCharSequence line : MenuPaint.wrap(f_96547_, MenuPaint.tr("gui.dmzsparking.menu.masters.empty"), Math.round((l.w() - 16) / 0.75f))) {
                MenuPaint.text(g, f_96547_, line, x0, y, -3287836, false, 0.75f);
                y += 9.0f;
            }
            return;
        }

        int shown = rows(l);
        if (masters.size() > shown) {
            float top = listTop(l);
            // The track spans from the top of the first visible row to the bottom of the last.
            float track = (shown - 1) * rowPitch(l) + rowH(l);
            float x = l.right() - 5;
            MenuPaint.rect(g, x, top, 1.5f, track, MenuPaint.withAlpha(-12168592, 140));
            // The thumb shows the visible share of the list, at least 10 px. For example, a 100 px
            // track with 8 of 20 rows shown gives 40 px. The division below is safe because size >
            // shown here.
            float thumb = Math.max(10, track * shown / masters.size());
            MenuPaint.rect(g, x, top + (track - thumb) * scroll / (float) (masters.size() - shown), 1.5f, thumb, -669616);
        }
    }

    /** The detail plate: name band, role chips and the scrollable text. */
    private void detailPlate(GuiGraphics g, FrameRules.Box r, Master master) {
        MenuPaint.plate(g, r.x(), r.y(), r.w(), r.h(), 200, true);
        float x0 = r.x() + 8;
        float x1 = r.right() - 8;

        /** On narrow widths the band stops short of the back button in the top-right corner. */
        float bandRight = narrow() ? r.right() - 48 : x1;
        /** The name is cut with an ellipsis when it does not fit the band. */
        String upper = master.name().getString().toUpperCase(Locale.ROOT);
        // 36 px of the band are kept free around the name.
        int room = Math.round((bandRight - x0) - 36.0F);
        if (f_96547_.m_92852_(MenuPaint.lit(upper)) > room) {
            // Cut to the room left after the ellipsis, never below zero width.
            upper = f_96547_.m_92834_(upper, Math.max(0, room - f_96547_.m_92895_("..."))) + "...";
        }
        MenuPaint.band(g, f_96547_, (x0 + bandRight) / 2.0F, at(r, 6.0F), MenuPaint.lit(upper), -669616, x0, bandRight);

        /** Role chips. */
        float cx = x0;
        float cy = at(r, 25.0F);
        if (master.teaches()) cx = chip(g, MenuPaint.tr("gui.dmzsparking.menu.masters.role.teacher"), cx, cy, -669616);
        if (!master.fighters().isEmpty()) cx = chip(g, MenuPaint.tr("gui.dmzsparking.menu.masters.role.sparring"), cx, cy, -1148898);
        // The training chip is always last, so its returned x is not needed.
        if (master.game() != null) chip(g, MenuPaint.tr("gui.dmzsparking.menu.masters.role.training"), cx, cy, -6897921);

        Lines lines = new Lines(f_96547_, x1 - x0, TEXT, STEP);
        detail(lines, master);
        float top = bodyTop(r);
        float bottom = bodyBottom(r);
        // The scroll range is the text height beyond the body area, 0 when it fits. For example,
        // 150 px of lines in a 110 px body give 40. The wheel handler uses the value from the last
        // drawn frame.
        detailMax = Math.max(0, Math.round(lines.height() - (bottom - top)));
        // Clamps after the text got shorter, for example when another master was chosen.
        detailScroll = Math.min(detailScroll, detailMax);
        lines.draw(g, x0, top, bottom, detailScroll, x1 - 4);
    }

    private float chip(GuiGraphics g, Component text, float x, float y, int colour) {
        // Chip width is the text at 0.65 scale plus 4 px padding on each side.
        float chipW = f_96547_.m_92852_(text) * 0.65F + 8.0F;
        MenuPaint.panel(g, x, y, chipW, 9.0F, 2.0F, MenuPaint.withAlpha(-15196620, 236), MenuPaint.withAlpha(-15986916, 236), colour, 0.75F);
        MenuPaint.text(g, f_96547_, text, x + 4.0F, y + 1.75F, colour, false, 0.65F);
        return x + chipW + 3.0F;
    }

    /** Fills the detail text: where, alignment gate, teachings, sparring, training and dialogue options. */
    private void detail(Lines lines, Master master) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;

        /** Where to find them, and a bearing if one is nearby. */
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.where"));
        AlliesTravelRules.Home home = AlliesTravelRules.home(master.id());
        lines.wrap(MenuPaint.tr(home == null ? "gui.dmzsparking.menu.masters.home.unknown"
                : "gui.dmzsparking.menu.masters.home." + home.key()), -3287836);
        if (master.near() != null && me != null) {
            // Real distance, compared against HERE and shown to the player.
            double d = me.m_20270_(master.near());
            if (d < HERE) lines.marked(MenuPaint.tr("gui.dmzsparking.menu.masters.here"), -9508609);
            else {
                // The bearing comes from the x and z offsets only; height is ignored.
                int wind = AlliesTravelRules.wind(master.near().m_20185_() - me.m_20185_(), master.near().m_20189_() - me.m_20189_());
                lines.marked(MenuPaint.tr("gui.dmzsparking.menu.masters.nearby", MenuPaint.number(d), MenuPaint.tr("gui.dmzsparking.menu.masters." + "wind." + wind)), -9508609);
            }
        }

        /** The alignment the master asks for, marked when the player falls outside it. */
        AlliesTravelRules.Gate gate = master.gate();
        if (!gate.open()) {
            int alignment = view().alignment();
            /** A ceiling below 100 means the gate is for evil alignments. */
            boolean evil = gate.max() < 100;
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.talks"));
            Component wants = MenuPaint.tr(evil ? "gui.dmzsparking.menu.masters.gate.evil"
                    : "gui.dmzsparking.menu.masters.gate.good", evil ? gate.max() : gate.min(), alignment);
            // An admitted player gets a plain line; one outside the gate gets a marked one.
            if (gate.admits(alignment)) lines.wrap(wants, -6897921);
            else lines.marked(wants, -40876);
        }

        /** What they teach. */
        Master m = master;
        // This is the shop decision from View.read, so it holds even when the dialogue rule could
        // not be read.
        if (m.talk().skills()) {
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.teaches"));
            // The master sells, but nothing is left for this player's race.
            if (m.offers().isEmpty()) {
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.teaches.none"), -6906192);
            } else {
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.teaches.count", coloured(MenuPaint.lit(String.valueOf(m.learned())), -8987044), m.offers().size()), -3287836);
                /** One line per category, learned offers highlighted. */
                for (int cat = SKILLS; cat <= EVASION; cat++) {
                    MutableComponent line = MenuPaint.tr(CATEGORIES[cat]).m_7220_(MenuPaint.lit(": "));
                    boolean any = false;
                    for (Offer o : m.offers()) {
                        if (o.category() != cat) continue;
                        if (any) line.m_7220_(MenuPaint.lit(", "));
                        line.m_7220_(coloured(o.name(), o.learned() ? -8987044 : -1250068));
                        any = true;
                    }
                    if (any) lines.wrap(line, -1250068);
                }

                /** Optional per-offer hints, where the lang file has one. */
                for (Offer o : m.offers()) {
                    String hint = "gui.dmzsparking.menu.masters.hint." + o.id();
                    if (I18n.m_118936_(hint)) lines.wrap(MenuPaint.tr(hint), -3287836);
                }
            }
            /** Offers this player cannot buy here, with the reason. */
            for (Offer o : m.elsewhere()) {
                // The refusal is asked again when drawing. An offer no longer refused is left out
                // here.
                Component held = YardratTrial.purchaseRefusal(UpdateSkillC2S.SkillAction.PURCHASE, o.id());
                if (held != null) lines.dotted(MenuPaint.inFont(held), -11141121);
            }
            /** Offers meant for other races are only counted. */
            if (m.otherRaces() > 0) {
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.teaches.other", m.otherRaces()), -6906192);
            }
        }

        /** Their sparring fighters with battle power. */
        if (!m.fighters().isEmpty()) {
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.sparring"));
            lines.wrap(MenuPaint.tr("message.dmzsparking.sparring.entry"), -12973);
            int fighters = m.fighters().size();
            lines.wrap(fighters == 1 ? MenuPaint.tr("gui.dmzsparking.menu.masters.sparring.one")
                    : MenuPaint.tr("gui.dmzsparking.menu.masters.sparring.many", fighters), -3287836);
            lines.wrap(fighters(m.fighters()), -3287836);
        }

        /** The minigame they run and whether the player knows it. */
        if (m.game() != null) {
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.training"));
            lines.wrap(MenuPaint.tr("gui.dragonminez.minigame." + m.game()), -1250068);
            if (CHAMBER_TRAINER.equals(m.id())) {
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.training.chamber"), -12973);
            }
            lines.wrap(MenuPaint.tr(m.gameKnown() ? "gui.dmzsparking.menu.masters.training.known"
                    : "gui.dmzsparking.menu.masters.training.new"), m.gameKnown() ? -8987044 : -3287836);
        }

        /** What their dialogue screen offers, only when the dialogue rule could be read. */
        if (view().dialogueKnown()) {
            AlliesTravelRules.Talk talk = m.talk();
            List<Component> interview = new ArrayList<>();
            if (talk.skills()) interview.add(MenuPaint.tr("gui.dragonminez.npc.skills"));
            if (talk.train()) interview.add(MenuPaint.tr("gui.dragonminez.npc.train"));
            if (talk.services()) interview.add(MenuPaint.tr("gui.dmzsparking.menu.masters.there.services"));
            if (talk.tournament()) interview.add(MenuPaint.tr("gui.dragonminez.npc.tournament"));
            if (talk.spar()) interview.add(MenuPaint.tr("gui.dmzsparking.sparring.button"));

            // One heading covers both the option line and the travel line.
            if (!interview.isEmpty() || talk.travel()) {
                lines.title(MenuPaint.tr("gui.dmzsparking.menu.masters.there"));
            }
            if (!interview.isEmpty()) {
                MutableComponent was = MenuPaint.lit("");
                for (int i = 0; i < interview.size(); i++) {
                    // The first option has no separator in front.
                    was.m_7220_(i == 0 ? MenuPaint.lit("") : MenuPaint.lit(", ")).m_7220_(interview.get(i));
                }
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.there.line", was), -3287836);
            }
            if (talk.travel()) {
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.masters.there.travel"), -3287836);
            }
        }
    }

    /**
     * The sparring fighters by name, sorted by name then power, each followed by their battle power:
     * {@code ???} when unreadable, {@code ?} when zero.
     */
    private static Component fighters(List<String> fighters) {
        record Named(String name, long power) {}

        List<Named> named = new ArrayList<>();
        for (String id : fighters) {
            // An unreadable power is stored as -1 so it can be told apart from a zero power.
            named.add(new Named(fighterName(id), BattlePower.unreadable(id) ? -1L
                    : BattlePower.of(id)));
        }
        // Equal names are ordered by power, so an unreadable one (-1) comes before a zero one.
        named.sort(Comparator.<Named, String>comparing(n -> n.name().toLowerCase(Locale.ROOT)).thenComparingLong(Named::power));

        MutableComponent out = MenuPaint.lit("");
        for (int i = 0; i < named.size(); i++) {
            Named n = named.get(i);
            if (i > 0) out.m_7220_(MenuPaint.lit(", "));
            out.m_7220_(MenuPaint.lit(n.name() + " "));
            String power = n.power() < 0L ? "???"
                    : (n.power() == 0L ? "?" : MenuPaint.number(n.power()));
            out.m_7220_(coloured(MenuPaint.lit(power), -669616));
        }
        return out;
    }


    /** A fighter's entity type name, or the id itself if no type matches. */
    private static String fighterName(String id) {
        // The DMZSparking namespace is tried first, so its type wins over a DragonMineZ type of
        // the same path.
        for (String namespace : new String[]{"dmzsparking", "dragonminez"}) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, id);
            if (!ForgeRegistries.ENTITY_TYPES.containsKey(key)) continue;

            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
            if (type != null) return type.m_20676_().getString();
        }
        return id;
    }

    /** A copy of the text with its colour overridden. */
    static MutableComponent coloured(Component text, int argb) {
        // The alpha byte is masked off because text colours carry only RGB.
        return text.m_6881_().m_130938_(s -> s.m_131148_(TextColor.m_131266_(argb & 0xFFFFFF)));
    }

    /** The master's figure between the two plates, with a name plate under its feet. */
    private void stage(GuiGraphics g, Master master, float partialTick) {
        FrameRules.Box l = plates().left();
        FrameRules.Box r = detailBox();
        // The figure stands midway between the list plate and the detail plate. Its width is the
        // gap between them less 8 px.
        float cx = (l.right() + r.x()) / 2.0F;
        int room = r.x() - l.right() - 8;
        int foot = feet();

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0f, getCenterPanelSwitchOffset(partialTick), 0.0f);

        // The figure may reach up to 4 px below the top of the list plate.
        figure.render(g, cx, foot, room, foot - l.y() - 4);

        namePlate(g, f_96547_, master.name(), cx, foot + 4, room);

        g.m_280168_().m_85849_();
    }

    /** A master's name in upper case on a small plate centred at {@code cx}. */
    static void namePlate(GuiGraphics g, Font font, Component name, float cx, float y, float room) {
        Component upper = MenuPaint.lit(name.getString().toUpperCase(Locale.ROOT));
        // The name gets the room less 24 px of padding, but never less than 20 px.
        FormattedCharSequence text = MenuPaint.fit(font, upper, Math.max(20, Math.round(room - 24)));
        // Plate width is the fitted text plus 12 px on each side.
        float w = font.m_92724_(text) + 24.0F;
        MenuPaint.panel(g, cx - w / 2.0F, y, w, 14.0F, 5.0F, -434495434, -435417316, -669616, 0.75F);
        MenuPaint.text(g, font, text, cx - font.m_92724_(text) / 2.0F, y + 3.5F, -669616, true);
    }

    /** A preview entity built from the chosen master's entity type and drawn like the inventory model. */
    private static final class Figure {
        private LivingEntity body;
        private ResourceLocation showing;
        private PreviewScalePolicy.Kind kind = PreviewScalePolicy.Kind.NORMAL;

        void show(ResourceLocation kind) {
            // Unchanged kind means nothing to do. A type that failed to build keeps its id in
            // showing with no body, so it is not rebuilt on every frame.
            if (kind == null ? (showing == null && body == null) : kind.equals(showing)) return;
            close();
            showing = kind;

            Minecraft mc = Minecraft.m_91087_();
            if (kind == null || mc.f_91073_ == null) return;
            try {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(kind);
                Entity made = type == null ? null : type.m_20615_(mc.f_91073_);
                if (made instanceof LivingEntity living) {
                    body = living;
                    // The scale rule is picked from the type's path and the built entity.
                    this.kind = PreviewScalePolicy.kindOf(kind.m_135815_(), living);
                } else if (made != null) {
                    // A type that does not build a living entity cannot be drawn, so it is
                    // discarded at once.
                    made.m_146870_();
                }
            } catch (RuntimeException e) {
                DMZSparking.LOGGER.debug("[Menu] masters page: no figure for {}", kind, e);
                body = null;
            }
        }

        /** Draws the model in the box the caller carved out for it. */
        void render(GuiGraphics g, float footX, float footY, int boxW, int boxH) {
            if (body == null || boxW <= 0 || boxH <= 0) return;

            /** Fixed pose for the preview. */
            float face = 215.0f;
            body.f_20883_ = face;
            body.f_20884_ = face;
            body.f_20885_ = face;
            body.f_20886_ = face;
            body.m_146922_(face);
            body.f_19859_ = face;
            body.m_146926_(0.0f);
            body.f_19860_ = 0.0f;

            int scale = PreviewScalePolicy.scale(kind, body, boxW, boxH);

            // Rotating by pi about Z turns the model upright on screen, as the inventory preview
            // does.
            InventoryScreen.m_280432_(g, Math.round(footX), Math.round(footY), scale, new Quaternionf().rotateZ((float) Math.PI), null, body);
        }

        void tick() {
            /** Advances the entity's age so its animations run. */
            if (body != null) body.f_19797_++;
        }

        void close() {
            if (body != null) {
                // The preview entity is discarded whenever the figure changes or the page closes.
                body.m_146870_();
                body = null;
            }
            showing = null;
        }
    }

    /** One master in the list: the name on the left and an optional learned count on the right. */
    static final class Row extends SlantButton {
        private final Component name;
        private final Component value;
        private final boolean chosen;

        Row(int x, int y, int w, int h, Component name, Component value, boolean chosen, Runnable press) {
            super(x, y, w, h, 3.0F, Component.m_237119_(), chosen ? SlantButton.Look.PRIMARY : SlantButton.Look.PAGE, null, press);
            this.name = name;
            this.value = value;
            this.chosen = chosen;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            super.m_87963_(g, mouseX, mouseY, partialTick);

            Font font = Minecraft.m_91087_().f_91062_;
            float textScale = 0.8f;

            // Vertically centred: 6.4 is the 8 px glyph height at 0.8 scale.
            float ty = m_252907_() + (f_93619_ - 6.4F) / 2.0f + 0.5f;
            float valueWidth = value == null ? 0.0f : font.m_92852_(value) * textScale;

            boolean hovered = m_198029_();
            // The name gets the row width less 14 px of padding, and less the value's width plus a
            // 6 px gap when there is a value.
            MenuPaint.text(g, font, MenuPaint.fit(font, name, Math.round(((f_93618_ - 14 - (valueWidth > 0.0F ? valueWidth + 6.0F : 0.0F)) / textScale))), m_252754_() + 6, ty, chosen || hovered ? -1250068 : -3287836, false, textScale);

            if (value != null) {
                // The value is right-aligned 8 px from the row's right edge.
                MenuPaint.text(g, font, value, m_252754_() + f_93618_ - 8 - valueWidth, ty, chosen ? -1250068 : -9508609, false, textScale);
            }
        }

        @Override
        protected MutableComponent m_5646_() {
            // Narration reads the name followed by the count, when there is one.
            return m_168799_(value == null ? name : name.m_6881_().m_130946_(" ").m_7220_(value));
        }
    }

    /**
     * Pre-wrapped, pre-measured lines - so the screen can say, before a frame is drawn, whether the
     * dossier fits and how far it may scroll.  Wrapping and drawing from one list is the only way the
     * two can never disagree about where a line breaks.
     */
    static final class Lines {
        private enum Kind { TEXT, TITLE, MARKED, DOTTED, GAP }

        private final Font font;
        private final float width;
        private final float scale;
        private final float step;

        private record Line(FormattedCharSequence text, int colour, Kind kind, float height) {}

        private final List<Line> all = new ArrayList<>();

        Lines(Font font, float width, float scale, float step) {
            this.font = font;
            this.width = width;
            this.scale = scale;
            this.step = step;
        }

        /** A section heading followed by a hairline, with a small gap before it unless it comes first. */
        void title(Component title) {
            // A 3 px gap separates sections; the first heading has none. A heading is 1 px taller
            // than a body line.
            if (!all.isEmpty()) all.add(new Line(FormattedCharSequence.f_13691_, 0, Kind.GAP, 3.0F));
            all.add(new Line(MenuPaint.fit(font, title, Math.round(width / scale)), -6906192, Kind.TITLE, step + 1.0F));
        }

        /** Body copy, wrapped to the column. */
        void wrap(Component text, int colour) {
            add(text, colour, Kind.TEXT, Math.round(width / scale));
        }

        /** An emphasised paragraph with a bar of its colour down the gutter. */
        void marked(Component text, int colour) {
            // Three pixels less width leave room for the gutter bar.
            add(text, colour, Kind.MARKED, Math.round((width - 3.0F) / scale));
        }

        /** A paragraph with a dot in front of each line. */
        void dotted(Component text, int colour) {
            add(text, colour, Kind.DOTTED, Math.round(width / scale));
        }

        private void add(Component text, int colour, Kind kind, int maxWidth) {
            for (FormattedCharSequence line : MenuPaint.wrap(font, text, maxWidth)) {
                all.add(new Line(line, colour, kind, step));
            }
        }

        float height() {
            float h = 0;
            for (Line line : all) h += line.height();
            return h;
        }

        void draw(GuiGraphics g, float x, float top, float bottom, int skip, float markX) {
            // Skipping moves the first line up, above the body top.
            float y = top - skip;
            boolean below = false;
            for (Line line : all) {
                // Drawing stops at the first line that would cross the bottom, which sets the down
                // arrow. The 0.01 tolerance absorbs float rounding.
                if (y + line.height() > bottom + 0.01F) { below = true; break; }

                // Lines starting above the top are skipped but still move y on, so a partly hidden
                // line is not drawn.
                if (y >= top - 0.01F) switch (line.kind()) {
                    case TITLE -> {
                        MenuPaint.text(g, font, line.text(), x, y + 1.0F, line.colour(), false, scale);
                        float after = x + font.m_92724_(line.text()) * scale + 3.0F;
                        MenuPaint.rect(g, after, y + 4.0F, x + width - after, 1.0F, -12168592);
                    }
                    case MARKED -> {
                        MenuPaint.rect(g, x - 2.0F, y - 1.0F, 1.0F, step, line.colour());
                        MenuPaint.text(g, font, line.text(), x + 1.0F, y, line.colour(), false, scale);
                    }
                    case DOTTED -> {
                        MenuPaint.newDot(g, x - 5.0F, y + 1.0F);
                        MenuPaint.text(g, font, line.text(), x, y, line.colour(), false, scale);
                    }
                    case TEXT -> MenuPaint.text(g, font, line.text(), x, y, line.colour(), false, scale);
                    default -> {}
                }
                y += line.height();
            }

            /** Arrows show that there is more above or below. */
            if (skip > 0) MenuPaint.text(g, font, MenuPaint.lit("^"), markX, top - 2.0F, -669616, false, 0.8F);
            // Shown only when a line was cut off at the bottom.
            if (below) MenuPaint.text(g, font, MenuPaint.lit("v"), markX, bottom - 4.0F, -669616, false, 0.8F);
        }
    }

}
