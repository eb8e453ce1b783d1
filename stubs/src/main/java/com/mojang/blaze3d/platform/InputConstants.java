// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.platform.InputConstants (it can't be had here).
package com.mojang.blaze3d.platform;

import java.util.Objects;

/** Key codes (GLFW values) and the keys they name. */
public class InputConstants {
    public static final int KEY_UP = 265;
    public static final int KEY_DOWN = 264;
    public static final int KEY_LEFT = 263;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_N = 78;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** A key: its type and value (the key code for KEYSYM, the scan code for SCANCODE). */
    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return this.type;
        }

        public int getValue() {
            return this.value;
        }

        /** A readable name: the letter or digit, else the key code. */
        public String getName() {
            if (this.value < 0) return "key.keyboard.unknown";
            if (this.type == Type.MOUSE) return "key.mouse." + (this.value + 1);
            if ((this.value >= 'A' && this.value <= 'Z') || (this.value >= '0' && this.value <= '9')) {
                return String.valueOf((char) this.value);
            }
            return "key.keyboard." + this.value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key k && k.type == this.type && k.value == this.value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.type, this.value);
        }

        @Override
        public String toString() {
            return this.type + ":" + this.value;
        }
    }

    /** The key of a key press: by key code, or by scan code when the key code is unknown. */
    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static Key m_84827_(int keyCode, int scanCode) {
        return getKey(keyCode, scanCode);
    }
}
