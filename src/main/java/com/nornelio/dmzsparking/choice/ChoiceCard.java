package com.nornelio.dmzsparking.choice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Builds a choice panel from lines and options and shows it to a player.
 * <p>
 * Lines passed to {@link #say(Component)} that carry a run-command click event become
 * options; the rest becomes the panel's body. When there is no player, no option, or the
 * panel is not ready, the lines are printed as chat messages instead.
 */
public final class ChoiceCard {

    /**
     * May be null; ask() then prints the lines instead of showing a panel.
     */
    private final ServerPlayer player;
    /**
     * Null for cards made by of(ServerPlayer, String); fallback lines then go to the player
     * directly.
     */
    private final CommandSourceStack source;
    private final String key;

    /** Every line said, as given and in order; printed when no panel is shown. */
    private final List<Component> raw = new ArrayList<>();

    private final List<Component> lines = new ArrayList<>();
    private final List<Choices.Option> options = new ArrayList<>();

    private Component title;
    private Component speaker = Component.m_237119_();
    /**
     * -1 means no entity; entity(null) resets to this.
     */
    private int entity = -1;
    private String esc;
    private final List<ChoiceNet.Value> values = new ArrayList<>();
    private ChoiceNet.Person person;

    private ChoiceCard(
            ServerPlayer player,
            CommandSourceStack source,
            String key) {
        this.player = player;
        this.source = source;
        this.key = key;
    }

    /** A card shown to one player. */
    public static ChoiceCard of(
            ServerPlayer player,
            String key) {
        return new ChoiceCard(player, null, key);
    }

    /**
     * A card for a command source; the panel goes to its player, if any, and the
     * fallback lines go to the source's feedback.
     */
    public static ChoiceCard of(
            CommandSourceStack source,
            String key) {
        return new ChoiceCard(source.m_230896_(), source, key);
    }

    public ChoiceCard title(Component value) {
        this.title = value;
        return this;
    }

    public ChoiceCard speaker(Component value) {
        // Kept non-null, so the panel always gets a speaker.
        this.speaker = value == null ? Component.m_237119_() : value;
        return this;
    }

    public ChoiceCard entity(Entity value) {
        this.entity = value == null ? -1 : value.m_19879_();
        return this;
    }

    public ChoiceCard esc(String command) {
        this.esc = command;
        return this;
    }

    public ChoiceCard value(
            Component label,
            Component value,
            Component sub) {
        // A null subtitle becomes an empty component.
        this.values.add(new ChoiceNet.Value(label, value, sub == null ? Component.m_237119_() : sub));
        return this;
    }

    public ChoiceCard person(ChoiceNet.Person value) {
        this.person = value;
        return this;
    }

    /** An enabled option in a group, with a subtitle. */
    public ChoiceCard option(String group, Component label, Component sub, Component hover, String command) {
        this.options.add(new Choices.Option(label, hover, command, true, group, sub, false));
        return this;
    }

    /** An enabled option in a group, with a subtitle and a running flag. */
    public ChoiceCard option(String group, Component label, Component sub, Component hover, String command, boolean running) {
        this.options.add(new Choices.Option(label, hover, command, true, group, sub, running));
        return this;
    }

    /** A disabled option in a group; the reason is both its preview and its subtitle. */
    public ChoiceCard locked(String group, Component label, Component why) {
        // An empty command together with the false flag means the option sends nothing.
        this.options.add(new Choices.Option(label, why, "", false, group, why, false));
        return this;
    }

    /** An option that, while active, is disabled and sends no command. */
    public ChoiceCard toggle(String group, Component label, Component hover, String command, boolean active) {
        // This option's subtitle is null, unlike the grouped options above. Active means disabled,
        // no command and the running flag set.
        this.options.add(new Choices.Option(label, hover, active ? "" : command, !active, group, null, active));
        return this;
    }

    /**
     * Adds a line.
     *
     * <p>Parts carrying a run-command click event become options. If the line itself
     * carries one, its remaining non-blank parts join its own option; otherwise the
     * remaining parts form a body line, kept only if it has any non-blank text.
     */
    public ChoiceCard say(Component line) {
        this.raw.add(line);
        // rest carries the line's style, including its click event, so add(rest) below yields the
        // line's own command.
        var rest = line.m_6879_().m_6270_(line.m_7383_());
        // Adding the clause after rest keeps the line's own button ahead of the buttons that
        // follow it.
        if (command(line) != null) {
            // The line is itself a button; command-carrying parts follow as buttons of their own.
            var clause = new ArrayList<Component>();
            for (var part : line.m_7360_()) {
                if (command(part) != null) clause.add(part);
                else if (!blank(part)) rest.m_7220_(part);
            }
            add(rest);
            clause.forEach(this::add);
            return this;
        }
        // The line's own text counts too, so a line with blank children but text of its own is
        // kept.
        var kept = !blank(line.m_6879_());
        for (var part : line.m_7360_()) {
            // Command parts of a plain line become options at once, in order, and never appear in
            // the body.
            if (command(part) != null) add(part);
            else {
                rest.m_7220_(part);
                kept |= !blank(part);
            }
        }
        // A line made only of buttons and blanks adds no body line, but raw still holds it for the
        // fallback.
        if (kept) lines.add(rest);
        return this;
    }

    public ChoiceCard option(Component label, Component hover, String command) {
        options.add(new Choices.Option(label, hover, command, true));
        return this;
    }

    public ChoiceCard locked(Component label, Component why) {
        options.add(new Choices.Option(label, why, "", false));
        return this;
    }

    public boolean hasOptions() {
        return !options.isEmpty();
    }

    public void ask() {
        // Disabled options still count, so a card holding only locked options still shows a panel.
        if (player == null || options.isEmpty() || !Choices.ready()) {
            // No panel to show: print the lines instead.
            raw.forEach(line -> {
                // The source is preferred over the player. With neither a source nor a player,
                // nothing is printed.
                if (source != null) source.m_288197_(() -> line, false);
                else if (player != null) player.m_213846_(line);
            });
            return;
        }
        // A copy, so taking the head does not change lines and ask() gives the same panel when
        // called again.
        var body = new ArrayList<>(lines);
        var head = title;
        if (head == null) {
            // Without a title, the first body line becomes the heading. An empty body uses the
            // translated default.
            head = body.isEmpty() ? Component.m_237115_("gui.dmzsparking.choice.title") : body.remove(0);
        }
        Choices.ask(player, key, head, speaker, entity, body, options, esc, values, person);
    }

    private void add(Component button) {
        var command = command(button);
        var hovered = button.m_7383_().m_131186_();
        var hover = hovered == null ? null
                : hovered.m_130823_(HoverEvent.Action.f_130831_);
        if (hover != null && hover.getString().startsWith("/")) hover = null; // A command path isn't a preview.
        // Options made from lines are always enabled.
        this.options.add(new Choices.Option(label(button), hover, command, true));
    }

    private static String command(Component c) {
        var click = c.m_7383_().m_131182_();
        // Only RUN_COMMAND clicks count; other click actions leave a part as body text.
        return click != null && click.m_130622_() == ClickEvent.Action.RUN_COMMAND
                ? click.m_130623_() : null;
    }

    private static boolean blank(Component c) {
        // getString() includes children, so a part is blank only if all of its text is blank.
        return c.getString().isBlank();
    }

    /**
     * The text of a button without its surrounding brackets, styled like the button
     * but without its click and hover events.
     *
     * <p>Handles a single literal {@code "[text]"}, and a literal {@code "["} whose last
     * part is a literal {@code "]"}; anything else is copied as it is.
     */
    static Component label(Component button) {
        var style = button.m_7383_().m_131142_(null).m_131144_(null);
        var own = button.m_214077_() instanceof LiteralContents t ? t.f_237368_() : null;
        var kids = button.m_7360_();
        // Length above 2 keeps "[]" from becoming an empty label; "[Go]" becomes "Go".
        if (own != null && kids.isEmpty() && own.length() > 2 && own.startsWith("[") && own.endsWith("]"))
            return Component.m_237113_(own.substring(1, own.length() - 1)).m_6270_(style);
        // For "[" with children "Go" and "]", the label becomes "Go". The first literal is dropped
        // and the last child is left out.
        if ("[".equals(own) && !kids.isEmpty()
                && kids.get(kids.size() - 1).m_214077_() instanceof LiteralContents t && "]".equals(t.f_237368_())) {
            MutableComponent out = Component.m_237119_().m_6270_(style);
            kids.subList(0, kids.size() - 1).forEach(out::m_7220_);
            return out;
        }
        // Anything else keeps its brackets and all of its children.
        var out = button.m_6879_().m_6270_(style);
        kids.forEach(out::m_7220_);
        return out;
    }
}
