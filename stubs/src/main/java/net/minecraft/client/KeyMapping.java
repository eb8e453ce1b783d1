// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping (Minecraft can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * A key binding: name, key, category and conflict context. Each press counts a click, which
 * consumeClick() takes back one at a time; isDown() tells whether it is held.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private final IKeyConflictContext context;
    private final KeyModifier modifier;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode,
            String category) {
        this(name, context, null, type, keyCode, category);
    }

    /** With a modifier key (Forge): the modifier is kept with the mapping. */
    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type,
            int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.context = context;
        this.modifier = modifier;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = this.defaultKey;
        ALL.put(name, this);
    }

    /** Every key mapping made so far, by name. */
    public static Map<String, KeyMapping> all() {
        return ALL;
    }

    public String getName() {
        return this.name;
    }

    public String getCategory() {
        return this.category;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return this.context;
    }

    public KeyModifier getKeyModifier() {
        return this.modifier;
    }

    public InputConstants.Key getKey() {
        return this.key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** Presses (true: one more click) or releases the key. */
    public void setDown(boolean down) {
        if (down) this.clickCount++;
        this.down = down;
    }

    /** One press and release: a click. */
    public void click() {
        setDown(true);
        setDown(false);
    }

    public boolean isDown() {
        return this.down;
    }

    public boolean m_90857_() {
        return isDown();
    }

    /** Takes one counted click; false when none is left. */
    public boolean consumeClick() {
        if (this.clickCount == 0) return false;
        this.clickCount--;
        return true;
    }

    public boolean m_90859_() {
        return consumeClick();
    }

    /** Whether a key press with these codes is this mapping's key. */
    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == -1) {
            return this.key.getType() == InputConstants.Type.SCANCODE && this.key.getValue() == scanCode;
        }
        return this.key.getType() == InputConstants.Type.KEYSYM && this.key.getValue() == keyCode;
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        return matches(keyCode, scanCode);
    }

    public boolean isActiveAndMatches(InputConstants.Key pressed) {
        return pressed != null && this.key.getValue() != -1 && pressed.equals(this.key);
    }

    public Component getTranslatedKeyMessage() {
        return Component.m_237113_(this.key.getName());
    }

    public Component m_90863_() {
        return getTranslatedKeyMessage();
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = this.category.compareTo(other.category);
        return byCategory != 0 ? byCategory : this.name.compareTo(other.name);
    }
}
