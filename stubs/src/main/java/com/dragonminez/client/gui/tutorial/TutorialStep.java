// Stand-in for DragonMineZ's com.dragonminez.client.gui.tutorial.TutorialStep (DragonMineZ can't be had here).
package com.dragonminez.client.gui.tutorial;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** One page of a tutorial: text, title, highlighted areas and extra buttons. */
public class TutorialStep {
    private final String textKey;
    private final String titleKey;
    private final Supplier<Object[]> args;
    private final Supplier<List<TutorialRect>> highlight;
    private final float padding;
    private final boolean centered;
    private final List<TutorialButton> buttons;
    private final BooleanSupplier when;
    private final Runnable onEnter;

    private TutorialStep(Builder b) {
        this.when = b.when;
        this.onEnter = b.onEnter;
        this.textKey = b.textKey;
        this.titleKey = b.titleKey;
        this.args = b.args;
        this.highlight = b.highlight;
        this.padding = b.padding;
        this.centered = b.centered;
        this.buttons = List.copyOf(b.buttons);
    }

    public static Builder of(String textKey) {
        return new Builder(textKey);
    }

    public Component text() {
        Object[] a = args == null ? new Object[0] : args.get();
        return Component.m_237110_(textKey, a);
    }

    public Component title() {
        return titleKey == null ? Component.m_237119_() : Component.m_237115_(titleKey);
    }

    public String textKey() { return textKey; }

    /** The highlighted areas now (layouts move, so they are asked each time). */
    public List<TutorialRect> highlights() {
        if (highlight == null) return List.of();
        List<TutorialRect> out = new ArrayList<>();
        List<TutorialRect> got = highlight.get();
        if (got != null) for (TutorialRect r : got) if (r != null) out.add(r);
        return out;
    }

    public float padding() { return padding; }

    public boolean centered() { return centered; }

    public List<TutorialButton> buttons() { return buttons; }

    /** Whether the step is shown now (steps whose condition fails are skipped). */
    public boolean applies() { return when == null || when.getAsBoolean(); }

    /** Runs what the step does when it is entered. */
    public void enter() {
        if (onEnter != null) onEnter.run();
    }

    /** Builds a tutorial step. */
    public static class Builder {
        private final String textKey;
        private String titleKey;
        private Supplier<Object[]> args;
        private Supplier<List<TutorialRect>> highlight;
        private float padding = 2f;
        private boolean centered;
        private final List<TutorialButton> buttons = new ArrayList<>();
        private BooleanSupplier when;
        private Runnable onEnter;

        private Builder(String textKey) {
            this.textKey = textKey;
        }

        public Builder title(String titleKey) { this.titleKey = titleKey; return this; }

        public Builder args(Supplier<Object[]> args) { this.args = args; return this; }

        public Builder highlight(Supplier<? extends List<TutorialRect>> rects) {
            this.highlight = rects == null ? null : () -> rects.get();
            return this;
        }

        public Builder highlightOne(Supplier<TutorialRect> rect) {
            this.highlight = rect == null ? null : () -> {
                TutorialRect r = rect.get();
                return r == null ? List.of() : List.of(r);
            };
            return this;
        }

        public Builder padding(float padding) { this.padding = padding; return this; }

        public Builder centered() { this.centered = true; return this; }

        public Builder button(TutorialButton button) { this.buttons.add(button); return this; }

        /** Shows the step only while the condition holds. */
        public Builder when(BooleanSupplier condition) { this.when = condition; return this; }

        /** Runs when the step is entered. */
        public Builder onEnter(Runnable action) { this.onEnter = action; return this; }

        public TutorialStep build() {
            return new TutorialStep(this);
        }
    }
}
