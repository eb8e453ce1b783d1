// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.ClickEvent (Minecraft can't be had here).
package net.minecraft.network.chat;

/** What clicking a piece of chat text does. */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action m_130622_() {
        return action;
    }

    public String m_130623_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent c && c.action == action && java.util.Objects.equals(c.value, value);
    }

    @Override
    public int hashCode() {
        return action.hashCode() * 31 + java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action {
        OPEN_URL,
        OPEN_FILE,
        RUN_COMMAND,
        SUGGEST_COMMAND,
        CHANGE_PAGE,
        COPY_TO_CLIPBOARD
    }
}
