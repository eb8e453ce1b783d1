// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.HoverEvent (Minecraft can't be had here).
package net.minecraft.network.chat;

/** What hovering over a piece of chat text shows. */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** The value when the event is of this kind, else null. */
    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> kind) {
        return action == kind ? (T) value : null;
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value=" + value + "}";
    }

    /** A kind of hover content. */
    public static final class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        public static final Action<Component> SHOW_TEXT = f_130831_;

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }
}
