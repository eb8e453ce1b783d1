// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.NotificationHUD (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Notification cards shown at the screen edge for a while; pushed cards are also printed. */
public class NotificationHUD {
    /** One card: title, up to three lines, and how many ticks it stays. */
    public record Notification(Component title, Component line1, Component line2, Component line3, int ticksLeft) {
    }

    private static final Deque<Notification> SHOWN = new ArrayDeque<>();

    public static void push(Component title, Component line1, Component line2, Component line3, int durationTicks) {
        SHOWN.addLast(new Notification(title, line1, line2, line3, durationTicks));
        System.out.println("[Notification] " + title.getString() + (line1.getString().isEmpty() ? "" : ": " + line1.getString()));
    }

    /** Counts every card down one tick and drops the finished ones. */
    public static void tick() {
        int n = SHOWN.size();
        for (int i = 0; i < n; i++) {
            Notification c = SHOWN.pollFirst();
            if (c.ticksLeft() > 1) SHOWN.addLast(new Notification(c.title(), c.line1(), c.line2(), c.line3(), c.ticksLeft() - 1));
        }
    }

    public static List<Notification> shown() {
        return new ArrayList<>(SHOWN);
    }
}
