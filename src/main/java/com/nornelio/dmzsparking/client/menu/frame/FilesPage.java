/*
 * Lists the editable config files in a searchable left column and, once one is picked, edits that
 * file's JSON in a right column as one text box per primitive value. openFile parses the file into
 * a JsonObject and flattens it into Field rows, each holding a setter that writes back into that
 * same tree, so save only has to apply every Field and write the tree out as text. The open path
 * and the readOnly flag shape the widgets that initPage builds, so each is set before the page
 * rebuilds. Edit boxes are created once per Field and are shown only while drawEditor has placed
 * them inside the scrolled field area.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.util.ScrollbarState;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nornelio.dmzsparking.client.menu.MenuClientState;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.SettingsFit;
import com.nornelio.dmzsparking.menu.SettingsRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The config files page: a searchable list of DragonMineZ config files and an
 *  editor for the fields of the open one. Read-only files are shown but never
 *  written back. */
public final class FilesPage extends MenuFrame {

    private static final int DMZ_GOLD = 0xFFFFD700;
    /**
     * List row height in UI units, used both to lay out rows and to turn a mouse Y back into a row
     * index.
     */
    private static final float FILE_ROW = 11;
    private static final float FIELD_ROW = 14;
    /**
     * How long, in milliseconds, a save or failure message stays up after setFeedback.
     */
    private static final long FEEDBACK_MILLIS = 2500;

    /** One primitive leaf of the file's tree, flattened under a dotted label. */
    private static final class Field {
        final String label;
        /**
         * The value as text when the file was opened; it seeds the box and is passed to coerce
         * along with the two type flags.
         */
        final String initial;
        final boolean wasBoolean;
        final boolean wasNumber;
        final Consumer<JsonElement> setter;
        /**
         * Created on the first initPage after the file opens and then kept, so text typed into it
         * survives later rebuilds.
         */
        EditBox box;

        Field(String label, JsonPrimitive original, Consumer<JsonElement> setter) {
            this.label = label;
            this.initial = original.getAsString();
            this.wasBoolean = original.isBoolean();
            this.wasNumber = original.isNumber();
            this.setter = setter;
        }

        /** What is typed in, written back typed rather than as text. */
        void apply() {
            // The box's current text goes through coerce with the original type, and the setter
            // replaces the value in the parsed tree in place.
            setter.accept(SettingsRules.coerce(box.m_94155_(), initial, wasBoolean, wasNumber));
        }
    }

    /**
     * Every file name, sorted without regard to case; files is the filtered view the list draws
     * and clicks against.
     */
    private final List<String> allFiles = new ArrayList<>();
    private final List<String> files = new ArrayList<>();
    /**
     * Kept in flatten order, so a field's index is also its row in the editor.
     */
    private final List<Field> fields = new ArrayList<>();
    private final ScrollbarState listScroll = new ScrollbarState().minThumb(12).step(FILE_ROW);
    private final ScrollbarState fieldScroll = new ScrollbarState().minThumb(12).step(FIELD_ROW);

    private EditBox search;
    private String query = "";
    /**
     * Path of the open file, or null when no file is open; most editor code and handlers test it
     * first.
     */
    private String open;
    private JsonObject root;
    private boolean readOnly;
    private Component feedback;
    private int feedbackColour;
    /**
     * Compared with the current time when drawing; Long.MAX_VALUE keeps the read-only note up for
     * good.
     */
    private long feedbackUntil;

    public FilesPage() {
        super(FrameRules.Page.FILES);
    }

    /** The file column. */
    private FrameRules.Box list() {
        return plates().left();
    }

    /** The editor column. */
    private FrameRules.Box editor() {
        return SettingsRules.editor(getUiWidth(), getUiHeight());
    }

    private float listTop() {
        return SettingsFit.filesListTop(list());
    }

    private float listBottom() {
        return SettingsFit.filesListBottom(list());
    }

    private float fieldTop() {
        return SettingsFit.filesFieldTop(editor());
    }

    private float fieldBottom() {
        return SettingsFit.filesFieldBottom(editor(), readOnly);
    }

    @Override
    protected Object signature() {
        // String.valueOf turns a null path into text, because List.of throws on a null element;
        // the list differs whenever the state version, the open file or its read-only flag
        // differs.
        return List.of(MenuClientState.version(), String.valueOf(open), readOnly);
    }

    @Override
    protected void initPage() {
        allFiles.clear();
        allFiles.addAll(ConfigManager.getEditorConfigFiles());
        allFiles.sort(String::compareToIgnoreCase);
        filter();

        FrameRules.Box l = list();
        // Inset from both plate edges, so the cursor and the search text stop
        // short of the left edge too instead of touching it.
        search = new EditBox(f_96547_, l.x() + 12, l.y() + 27, l.w() - 24, 9,
                MenuPaint.tr("gui.dragonminez.modconfig.search"));
        // Drawn without its own border, because drawList paints a field frame at the same spot.
        search.m_94182_(false);
        search.m_257771_(MenuPaint.tr("gui.dragonminez.modconfig.search").m_130940_(ChatFormatting.GRAY));
        search.m_94144_(query);
        // Each edit refilters and resets the list scroll, so the view does not stay scrolled past
        // the end of a shorter result.
        search.m_94151_(v -> {
            query = v;
            filter();
            listScroll.reset();
        });
        left(search);

        // Reload is dropped when there is no player in a world, so it is absent
        // rather than disabled.
        boolean inGame = Minecraft.m_91087_().f_91074_ != null;
        // The Reload button and the in-game Save & reload both send a command through the player's
        // connection, so both are only added when a player exists.
        if (inGame) {
            left(new SlantButton(l.x() + 8, l.bottom() - 34, l.w() - 16, 12, 3,
                    MenuPaint.tr("gui.dragonminez.modconfig.reload"),
                    SlantButton.Look.ACTION, null, this::reload).scale(0.72f));
        }
        left(new SlantButton(l.x() + 8, l.bottom() - 19, l.w() - 16, 12, 3,
                MenuPaint.tr("gui.dragonminez.modconfig.done"),
                SlantButton.Look.PRIMARY, null, this::m_7379_).scale(0.72f));

        // With no file open only the list column's widgets exist.
        if (open == null) {
            return;
        }
        FrameRules.Box r = editor();
        for (Field f : fields) {
            if (f.box == null) {
                // Width is half the editor less 22; for an editor 200 wide that is 78. Text is
                // capped at 256 characters and cannot be edited when the file is read-only.
                f.box = new EditBox(f_96547_, 0, 0, r.w() / 2 - 22, 9, Component.m_237113_(f.label));
                f.box.m_94199_(256);
                f.box.m_94182_(false);
                f.box.m_94144_(f.initial);
                f.box.m_94186_(!readOnly);
            }
            // Reset on every rebuild, since the editor width follows the UI size.
            f.box.m_93674_(r.w() / 2 - 22);
            // Hidden until drawEditor places the box in a visible row on the next frame.
            f.box.f_93624_ = false;
            m_7787_(f.box);
        }

        int y = r.bottom() - 19;
        if (readOnly) {
            right(new SlantButton(r.x() + r.w() / 2 - 40, y, 80, 12, 3,
                    MenuPaint.tr("gui.dragonminez.modconfig.back"),
                    SlantButton.Look.ACTION, null, this::closeFile).scale(0.72f));
            return;
        }
        // Save, then Save & reload, then Back, set out to share the pane's span
        // rather than clustering at its left.
        int w = (r.w() - 20 - 8) / 3;
        right(new SlantButton(r.x() + 10, y, w, 12, 3,
                MenuPaint.tr("gui.dragonminez.modconfig.save"),
                SlantButton.Look.PRIMARY, null, () -> save(false)).scale(0.72f));
        if (inGame) {
            right(new SlantButton(r.x() + 14 + w, y, w, 12, 3,
                    MenuPaint.tr("gui.dragonminez.modconfig.save_reload"),
                    SlantButton.Look.ACTION, null, () -> save(true)).scale(0.72f));
        }
        right(new SlantButton(r.x() + 18 + 2 * w, y, w, 12, 3,
                MenuPaint.tr("gui.dragonminez.modconfig.back"),
                SlantButton.Look.ACTION, null, this::closeFile).scale(0.72f));
    }

    private void filter() {
        files.clear();
        // An empty query keeps every file; otherwise the match is a plain substring test on the
        // lower-cased name.
        String q = SettingsRules.normal(query);
        for (String f : allFiles) {
            if (q.isEmpty() || f.toLowerCase(Locale.ROOT).contains(q)) {
                files.add(f);
            }
        }
    }

    private void reload() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.f_108617_.m_246623_("dmzreload");
            // The menu closes right after the command is sent.
            m_7379_();
        }
    }

    private void openFile(String path) {
        // Clears the previous file's fields and boxes first, so fields never mixes two files.
        closeFile();
        open = path;
        String json = ConfigManager.getEditorConfigJson(path);
        // Text that cannot be read as an object opens read-only, so Save never writes the empty
        // fallback over it.
        boolean unreadable = false;
        try {
            // A missing file text gives an empty object with no fields; that case is still
            // editable, unlike text that fails to parse.
            root = json != null ? JsonParser.parseString(json).getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            root = new JsonObject();
            unreadable = true;
        }
        flatten(root, "");
        // Set before the rebuild below, because initPage reads it to make the new boxes
        // non-editable and to choose the buttons.
        readOnly = unreadable || SettingsRules.readOnly(ConfigManager.isViewingRemoteServerConfig(),
                ConfigManager.isClientOnlyConfig(path));
        if (readOnly) {
            setFeedback(MenuPaint.tr("gui.dragonminez.modconfig.read_only"), 0xFFFFAA00);
            // The read-only note stays for as long as the file is open.
            feedbackUntil = Long.MAX_VALUE;
        }
        fieldScroll.reset();
        rebuildWidgetsWithoutTransition();
    }

    private void closeFile() {
        for (Field f : fields) {
            if (f.box != null) {
                // Boxes are removed from the screen's widgets before the list is cleared, so no
                // orphaned box still takes clicks.
                m_169411_(f.box);
            }
        }
        fields.clear();
        // Clears focus so keys stop going to a removed box.
        m_7522_(null);
        open = null;
        root = null;
        readOnly = false;
        feedback = null;
        rebuildWidgetsWithoutTransition();
    }

    /**
     * Walks objects and arrays depth first, so a value at root.a.b[2] gets the label a.b[2].
     * Values that are neither primitive nor container, such as JSON null, get no field and are
     * written back unchanged.
     */
    private void flatten(JsonElement element, String prefix) {
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                String key = entry.getKey();
                JsonElement child = entry.getValue();
                String label = prefix.isEmpty() ? key : prefix + "." + key;
                if (child.isJsonPrimitive()) {
                    // The setter captures the containing object and key, not a copy, so applying
                    // it edits root directly.
                    fields.add(new Field(label, child.getAsJsonPrimitive(), v -> obj.add(key, v)));
                } else if (child.isJsonObject() || child.isJsonArray()) {
                    flatten(child, label);
                }
            }
        } else if (element.isJsonArray()) {
            JsonArray arr = element.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) {
                JsonElement child = arr.get(i);
                String label = prefix + "[" + i + "]";
                // A copy of the loop index that stays fixed for the lambda to capture.
                final int index = i;
                if (child.isJsonPrimitive()) {
                    fields.add(new Field(label, child.getAsJsonPrimitive(), v -> arr.set(index, v)));
                } else if (child.isJsonObject() || child.isJsonArray()) {
                    flatten(child, label);
                }
            }
        }
    }

    private void save(boolean reload) {
        // A read-only file is never written back.
        if (readOnly || open == null) {
            return;
        }
        // Every box is applied before the tree is turned into text, so all typed values reach the
        // save.
        for (Field f : fields) {
            f.apply();
        }
        // On failure the message shows and neither reload runs.
        if (!ConfigManager.saveRawConfig(open, root.toString())) {
            setFeedback(MenuPaint.tr("gui.dragonminez.modconfig.save_failed"), 0xFFFF5555);
            return;
        }
        // Runs after every successful save, with or without the command reload.
        ConfigManager.reloadClientOnlyConfig(open);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (reload && player != null) {
            player.f_108617_.m_246623_("dmzreload");
            // After a reload with a player present the file closes, so the "saved" message is not
            // shown.
            closeFile();
            return;
        }
        setFeedback(MenuPaint.tr("gui.dragonminez.modconfig.saved"), 0xFF55FF55);
    }

    private void setFeedback(Component text, int colour) {
        feedback = text;
        feedbackColour = colour;
        feedbackUntil = System.currentTimeMillis() + FEEDBACK_MILLIS;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The list column is drawn shifted by the slide offset, and the mouse is shifted back by
        // the same amount so hover tests match what is seen.
        int left = leftOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, 0.0F, 0.0F);
        drawList(g, list(), mouseX - left, mouseY);
        g.m_280168_().m_85849_();

        // The editor is drawn only once a file is open.
        if (open == null) {
            return;
        }
        int right = rightOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right, 0.0F, 0.0F);
        drawEditor(g, editor(), mouseX - right, mouseY, partialTick, right);
        g.m_280168_().m_85849_();
    }

    /**
     * Returns -1 outside the list area, which leaves out the scrollbar strip on the right. For
     * example, with listTop 40, no scroll and the mouse at Y 63, (63 - 40) / 11 gives row 2.
     */
    private int fileAt(double mx, double my) {
        FrameRules.Box l = list();
        if (mx < l.x() + 4 || mx >= l.right() - 8 || my < listTop() || my >= listBottom()) {
            return -1;
        }
        int i = (int) ((my - listTop() + listScroll.scroll()) / FILE_ROW);
        return i >= 0 && i < files.size() ? i : -1;
    }

    private void drawList(GuiGraphics g, FrameRules.Box l, int mx, int my) {
        MenuPaint.plate(g, l.x(), l.y(), l.w(), l.h(), 200, true);
        MenuPaint.band(g, f_96547_, l.x() + l.w() / 2f, l.y() + 6,
                MenuPaint.tr("gui.dragonminez.config.title"), DMZ_GOLD, l.x() + 8, l.right() - 8);
        DragonMineZPage.field(g, l.x() + 8, l.y() + 25, l.w() - 16, 12, search != null && search.m_93696_());
        listScroll.layout(l.x() + 4, Math.round(listTop()), l.w() - 8,
                Math.round(listBottom() - listTop()), files.size() * FILE_ROW).barAt(l.right() - 7);

        int hover = fileAt(mx, my);
        listScroll.beginClip(g, false);
        for (int i = 0; i < files.size(); i++) {
            float top = listTop() + i * FILE_ROW;
            if (!listScroll.isVisible(top, FILE_ROW)) {
                continue;
            }
            float y = top - listScroll.scroll();
            String name = files.get(i);
            boolean chosen = name.equals(open);
            if (chosen) {
                MenuPaint.rect(g, l.x() + 4, y - 1, l.w() - 12, FILE_ROW, 0x30FFFFFF);
                MenuPaint.rect(g, l.x() + 4, y - 1, 1.5f, FILE_ROW, 0xFFEE781E);
            }
            // Names print at 0.7 scale, so the fit width in unscaled units is the available width
            // divided by 0.7.
            FormattedCharSequence line = MenuPaint.fit(f_96547_, MenuPaint.lit(name), Math.round((l.w() - 24) / 0.7f));
            MenuPaint.text(g, f_96547_, line, l.x() + 10, y + 1, chosen || i == hover ? DMZ_GOLD : 0xFFCCCCCC,
                    false, 0.7f);
        }
        listScroll.endClip(g);
        if (files.isEmpty()) {
            MenuPaint.centred(g, f_96547_, MenuPaint.tr("gui.dragonminez.modconfig.empty"),
                    l.x() + l.w() / 2f, listTop() + 8, 0xFF888888, false);
        }
        listScroll.renderBar(g, mx, my);
    }

    private void drawEditor(GuiGraphics g, FrameRules.Box r, int mx, int my, float partialTick, int slide) {
        MenuPaint.plate(g, r.x(), r.y(), r.w(), r.h(), 200, true);
        MenuPaint.band(g, f_96547_, r.x() + r.w() / 2f, r.y() + 6, MenuPaint.inFont(Component.m_237113_(open)),
                DMZ_GOLD, r.x() + 8, r.right() - 8);

        float top = fieldTop();
        float bottom = fieldBottom();
        fieldScroll.layout(r.x() + 4, Math.round(top), r.w() - 8, Math.round(bottom - top),
                fields.size() * FIELD_ROW).barAt(r.right() - 7);

        float bx = r.x() + r.w() / 2f + 4;
        float bw = r.w() / 2f - 16;
        fieldScroll.beginClip(g, false);
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            float rowTop = top + i * FIELD_ROW;
            if (!fieldScroll.isVisible(rowTop, FIELD_ROW)) {
                // A row scrolled out of view also hides its box, so it cannot be clicked beyond
                // the clip.
                f.box.f_93624_ = false;
                continue;
            }
            float y = rowTop - fieldScroll.scroll();
            // The label takes the left half; with an editor 200 wide it may fill 86 / 0.7, about
            // 123 unscaled units.
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.lit(f.label),
                            Math.round((r.w() / 2f - 14) / 0.7f)),
                    r.x() + 10, y + 2, 0xFFECECEC, false, 0.7f);
            DragonMineZPage.field(g, bx, y, bw, 11, f.box.m_93696_());
            f.box.f_93624_ = true;
            f.box.m_252865_(Math.round(bx) + 3 + slide);
            f.box.m_253211_(Math.round(y) + 2);
            // Read-only boxes get a different text colour from the white used when editable.
            f.box.m_94202_(readOnly ? 9871024 : 0xFFFFFF);
            // The box sits at screen coordinates, so the slide is undone while it draws.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(-slide, 0.0F, 0.0F);
            f.box.m_88315_(g, mx + slide, my, partialTick);
            g.m_280168_().m_85849_();
        }
        fieldScroll.endClip(g);
        if (fields.isEmpty()) {
            MenuPaint.centred(g, f_96547_, MenuPaint.tr("gui.dragonminez.modconfig.no_fields"),
                    r.x() + r.w() / 2f, top + 10, 0xFF888888, false);
        }
        fieldScroll.renderBar(g, mx, my);

        if (feedback != null && System.currentTimeMillis() < feedbackUntil) {
            if (readOnly) {
                // The read-only note is wrapped over lines so it stays on the plate.
                float y = SettingsFit.filesNoteTop(r);
                for (FormattedCharSequence line : MenuPaint.wrap(f_96547_, feedback, Math.round((r.w() - 20) / 0.68f))) {
                    MenuPaint.text(g, f_96547_, line,
                            r.x() + r.w() / 2f - f_96547_.m_92724_(line) * 0.34f, y,
                            feedbackColour, false, 0.68f);
                    y += 7;
                }
            } else {
                MenuPaint.centred(g, f_96547_, feedback, r.x() + r.w() / 2f, r.bottom() - 31,
                        feedbackColour, true);
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);

        // A click off the search field unfocuses it.
        if (search != null && search.m_93696_() && !search.m_5953_(mx, my)) {
            search.m_93692_(false);
            m_7522_(null);
        }
        // A click above or below the field area hides every box first, so a box partly past the
        // clip cannot take it; drawing shows the visible ones again next frame.
        if (open != null && (my < fieldTop() || my >= fieldBottom())) {
            for (Field f : fields) {
                f.box.f_93624_ = false;
            }
        }
        // Scrollbar clicks are handled before any row, so grabbing a bar never opens a file.
        if (listScroll.mouseClicked(mx, my, button)
                || (open != null && fieldScroll.mouseClicked(mx, my, button))) {
            return true;
        }

        if (button == 0 && isNotAnimating()) {
            int i = fileAt(mx, my);
            if (i >= 0) {
                // Clicking the file already open is consumed without reopening it, so typed edits
                // are kept.
                if (!files.get(i).equals(open)) {
                    openFile(files.get(i));
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The single bar makes both scrollbars release even when the first reports true.
        return listScroll.mouseReleased() | fieldScroll.mouseReleased()
                || super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        return listScroll.mouseDragged(mx, my) || fieldScroll.mouseDragged(mx, my)
                || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        FrameRules.Box l = list();
        // The list is tested first; the editor only scrolls while a file is open.
        if (mx >= l.x() && mx < l.right() && my >= l.y() && my < l.bottom()) {
            listScroll.scrollWheel(delta);
            return true;
        }
        FrameRules.Box r = editor();
        if (open != null && mx >= r.x() && mx < r.right() && my >= r.y() && my < r.bottom()) {
            fieldScroll.scrollWheel(delta);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        GuiEventListener focused = m_7222_();
        // A focused box takes every key, so typing cannot trigger page shortcuts; Escape only
        // drops focus.
        if (focused instanceof EditBox box && box.m_93696_()) {
            if (keyCode == 256) {
                box.m_93692_(false);
                m_7522_(null);
            } else {
                box.m_7933_(keyCode, scanCode, modifiers);
            }
            return true;
        }
        // Escape leaves the file, not the menu, while a file is open.
        if (keyCode == 256 && open != null && isNotAnimating()) {
            closeFile();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
