// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options (Minecraft can't be had here).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The client options: key mappings, camera type, hidden GUI, and the few option values the mod
 * reads. hideGui and f_92062_ are one option (set both with setHideGui).
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92085_ = keyUp;
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92086_ = keyLeft;
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92087_ = keyDown;
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92088_ = keyRight;
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping f_92089_ = keyJump;
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping f_92090_ = keyShift;
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping f_92098_ = keyChat;
    public final KeyMapping keyCommand = new KeyMapping("key.command", 47, "key.categories.multiplayer");
    public final KeyMapping f_92100_ = keyCommand;
    /** The mouse's right and left button. */
    public final KeyMapping keyUse = new KeyMapping("key.use", net.minecraftforge.client.settings.KeyConflictContext.UNIVERSAL,
            InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92095_ = keyUse;
    public final KeyMapping keyAttack = new KeyMapping("key.attack", net.minecraftforge.client.settings.KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 0, "key.categories.gameplay");

    /** Every key mapping; mods' mappings are added when registered. */
    public KeyMapping[] keyMappings = {keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keyChat, keyCommand, keyUse, keyAttack};

    public boolean hideGui;
    public boolean f_92062_;
    public boolean renderDebug;
    public List<String> resourcePacks = new ArrayList<>();
    public List<String> f_92117_ = resourcePacks;

    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5);

    /** Reads what the game's options file (options.txt) sets that is kept here: the chosen resource packs. */
    public void load(java.io.File file) {
        if (!file.isFile()) return;
        try {
            for (String line : java.nio.file.Files.readAllLines(file.toPath())) {
                // Only resourcePacks is read, and every other line of options.txt is skipped,
                // whereas the game loads all of its options and key bindings from that file.
                if (!line.startsWith("resourcePacks:")) continue;
                resourcePacks.clear();
                for (var id : com.google.gson.JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray()) {
                    resourcePacks.add(id.getAsString());
                }
            }
        } catch (java.io.IOException | RuntimeException unreadable) {
            System.out.println("[options] " + file + " could not be read: " + unreadable);
        }
    }

    public void setHideGui(boolean hide) {
        this.hideGui = hide;
        this.f_92062_ = hide;
    }

    /** Adds a key mapping to keyMappings (once). */
    public void addKeyMapping(KeyMapping mapping) {
        if (Arrays.asList(this.keyMappings).contains(mapping)) return;
        this.keyMappings = Arrays.copyOf(this.keyMappings, this.keyMappings.length + 1);
        this.keyMappings[this.keyMappings.length - 1] = mapping;
    }

    public CameraType getCameraType() {
        return this.cameraType;
    }

    public CameraType m_92176_() {
        return getCameraType();
    }

    public void setCameraType(CameraType type) {
        this.cameraType = type;
    }

    public void m_92157_(CameraType type) {
        setCameraType(type);
    }

    public OptionInstance<ParticleStatus> particles() {
        return this.particles;
    }

    public OptionInstance<ParticleStatus> m_231929_() {
        return particles();
    }

    public OptionInstance<Double> screenEffectScale() {
        return this.screenEffectScale;
    }

    public OptionInstance<Double> m_231924_() {
        return screenEffectScale();
    }

    public OptionInstance<Double> fovEffectScale() {
        return this.fovEffectScale;
    }

    public OptionInstance<Double> m_231925_() {
        return fovEffectScale();
    }

    public OptionInstance<Integer> fov() {
        return this.fov;
    }

    public OptionInstance<Integer> m_231837_() {
        return fov();
    }

    public OptionInstance<Double> textBackgroundOpacity() {
        return this.textBackgroundOpacity;
    }

    /** The text background opacity option times the given fallback opacity's scale. */
    public float getBackgroundOpacity(float opacity) {
        // Scales the option against its 0.5 default, so 0.5 gives the fallback back and 0.8 with a
        // fallback of 0.25 gives 0.4; the game instead returns the fallback when the background is
        // for chat only and the option's value otherwise.
        return this.textBackgroundOpacity.get().floatValue() * opacity / 0.5F;
    }

    public float m_92141_(float opacity) {
        return getBackgroundOpacity(opacity);
    }
}
