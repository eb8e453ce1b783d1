// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSource (Minecraft can't be had here).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever a command's output goes to. */
public interface CommandSource {
    /** Hears nothing and accepts nothing. */
    CommandSource f_80164_ = new CommandSource() {
        @Override
        public void m_213846_(Component message) {
        }

        @Override
        public boolean m_6999_() {
            return false;
        }

        @Override
        public boolean m_7028_() {
            return false;
        }

        @Override
        public boolean m_6102_() {
            return false;
        }
    };

    void m_213846_(Component message);

    /** Whether success messages are shown. */
    boolean m_6999_();

    /** Whether failure messages are shown. */
    boolean m_7028_();

    /** Whether operators are told about what this source did. */
    boolean m_6102_();
}
