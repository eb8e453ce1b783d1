// Stand-in for Forge's net.minecraftforge.client.settings.KeyConflictContext (Forge can't be had here).
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

/** Where a key binding counts: anywhere, only in game (no screen open) or only in a screen. */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return true;
        }
    },
    GUI {
        @Override
        public boolean isActive() {
            return screenOpen();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return this == other;
        }
    },
    IN_GAME {
        @Override
        public boolean isActive() {
            return !screenOpen();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return this == other;
        }
    };

    private static boolean screenOpen() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91080_ != null;
    }
}
