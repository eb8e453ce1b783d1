// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component (Minecraft can't be had here).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: contents, a style and sibling components that follow it. */
public interface Component extends Message, FormattedText {
    Style m_7383_();

    ComponentContents m_214077_();

    List<Component> m_7360_();

    /** A copy that can be changed (the siblings are shared as components). */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_(), m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling);
        return copy;
    }

    default MutableComponent copy() {
        return m_6881_();
    }

    /** A copy of the contents alone, without style or siblings. */
    default MutableComponent m_6879_() {
        return new MutableComponent(m_214077_(), Style.f_131099_);
    }

    /** The text with every translation filled in, without formatting. */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) b.append(sibling.getString());
        return b.toString();
    }

    @Override
    default <T> java.util.Optional<T> m_7451_(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = m_7383_().m_131146_(parent);
        String text = m_214077_().text();
        if (!text.isEmpty()) {
            java.util.Optional<T> result = consumer.m_7164_(style, text);
            if (result.isPresent()) return result;
        }
        for (Component sibling : m_7360_()) {
            java.util.Optional<T> result = sibling.m_7451_(consumer, style);
            if (result.isPresent()) return result;
        }
        return java.util.Optional.empty();
    }

    /** The characters with their effective styles, for drawing. */
    default FormattedCharSequence m_7532_() {
        // Characters come in stored order here and translation arguments lose their own styles.
        // Minecraft takes the visual order from the language, which reorders right-to-left text.
        return sink -> visit(this, Style.f_131099_, sink, new int[] {0});
    }

    default FormattedCharSequence getVisualOrderText() {
        return m_7532_();
    }

    private static boolean visit(Component c, Style parent, net.minecraft.util.FormattedCharSink sink, int[] index) {
        Style style = c.m_7383_().m_131146_(parent);
        String text = c.m_214077_().text();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (!sink.accept(index[0]++, style, cp)) return false;
            i += Character.charCount(cp);
        }
        for (Component sibling : c.m_7360_()) {
            if (!visit(sibling, style, sink, index)) return false;
        }
        return true;
    }

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text), Style.f_131099_);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, null, null), Style.f_131099_);
    }

    static MutableComponent translatable(String key) {
        return m_237115_(key);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args), Style.f_131099_);
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    static MutableComponent m_264568_(String key, String fallback) {
        return new MutableComponent(new TranslatableContents(key, fallback, null), Style.f_131099_);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return m_264568_(key, fallback);
    }

    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args), Style.f_131099_);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return m_264642_(key, fallback, args);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    static MutableComponent empty() {
        return m_237119_();
    }

    static MutableComponent m_237117_(String keyName) {
        return new MutableComponent(new KeybindContents(keyName), Style.f_131099_);
    }

    static MutableComponent keybind(String keyName) {
        return m_237117_(keyName);
    }

    /** Writes components as JSON and reads them back (used on the wire). */
    final class Serializer {
        private Serializer() {
        }

        public static String toJson(Component c) {
            return tree(c).toString();
        }

        public static MutableComponent fromJson(String json) {
            return json == null ? null : read(com.google.gson.JsonParser.parseString(json));
        }

        private static com.google.gson.JsonElement tree(Component c) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    com.google.gson.JsonArray with = new com.google.gson.JsonArray();
                    for (Object arg : t.m_237523_()) {
                        if (arg instanceof Component ac) with.add(tree(ac));
                        else with.add(String.valueOf(arg));
                    }
                    o.add("with", with);
                }
            } else if (contents instanceof KeybindContents k) {
                o.addProperty("keybind", k.name());
            } else {
                o.addProperty("text", contents.text());
            }
            Style s = c.m_7383_();
            // Every colour is written as #RRGGBB hex here, while Minecraft writes a legacy colour
            // code by its name, such as red.
            if (s.m_131135_() != null) o.addProperty("color", s.m_131135_().toString());
            if (s.bold() != null) o.addProperty("bold", s.bold());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            if (s.underlined() != null) o.addProperty("underlined", s.underlined());
            if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
            if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
            if (s.m_131182_() != null) {
                com.google.gson.JsonObject click = new com.google.gson.JsonObject();
                click.addProperty("action", s.m_131182_().m_130622_().name().toLowerCase(java.util.Locale.ROOT));
                click.addProperty("value", s.m_131182_().m_130623_());
                o.add("clickEvent", click);
            }
            if (s.m_131186_() != null) {
                // Only show_text hover events are written here, while Minecraft also writes item
                // and entity hover events.
                Component shown = s.m_131186_().m_130823_(HoverEvent.Action.f_130831_);
                if (shown != null) {
                    com.google.gson.JsonObject hover = new com.google.gson.JsonObject();
                    hover.addProperty("action", "show_text");
                    hover.add("contents", tree(shown));
                    o.add("hoverEvent", hover);
                }
            }
            if (s.m_131192_() != null) o.addProperty("font", s.m_131192_().toString());
            if (!c.m_7360_().isEmpty()) {
                com.google.gson.JsonArray extra = new com.google.gson.JsonArray();
                for (Component sibling : c.m_7360_()) extra.add(tree(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        private static Boolean flag(com.google.gson.JsonObject o, String name) {
            return o.has(name) ? o.get(name).getAsBoolean() : null;
        }

        private static MutableComponent read(com.google.gson.JsonElement e) {
            if (e.isJsonPrimitive()) return Component.m_237113_(e.getAsString());
            // A JSON array throws here from getAsJsonObject, while Minecraft reads an array as its
            // first element with the rest appended.
            com.google.gson.JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    com.google.gson.JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        com.google.gson.JsonElement a = with.get(i);
                        args[i] = a.isJsonPrimitive() ? a.getAsString() : read(a);
                    }
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                c = new MutableComponent(new TranslatableContents(o.get("translate").getAsString(), fallback, args),
                        Style.f_131099_);
            } else if (o.has("keybind")) {
                c = Component.m_237117_(o.get("keybind").getAsString());
            } else {
                c = Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.f_131099_.with(flag(o, "bold"), flag(o, "italic"), flag(o, "underlined"),
                    flag(o, "strikethrough"), flag(o, "obfuscated"));
            // Here a bad hex value throws NumberFormatException and an unknown name throws
            // IllegalArgumentException, while Minecraft leaves the colour unset.
            if (o.has("color")) {
                String color = o.get("color").getAsString();
                if (color.startsWith("#")) {
                    s = s.m_131148_(TextColor.m_131266_(Integer.parseInt(color.substring(1), 16)));
                } else {
                    net.minecraft.ChatFormatting f = net.minecraft.ChatFormatting.valueOf(color.toUpperCase(java.util.Locale.ROOT));
                    s = s.m_131148_(TextColor.m_131270_(f));
                }
            }
            if (o.has("clickEvent")) {
                com.google.gson.JsonObject click = o.getAsJsonObject("clickEvent");
                s = s.m_131142_(new ClickEvent(ClickEvent.Action.valueOf(
                        click.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)), click.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                com.google.gson.JsonObject hover = o.getAsJsonObject("hoverEvent");
                if ("show_text".equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, read(hover.get("contents"))));
                }
            }
            if (o.has("font")) s = s.m_131150_(new net.minecraft.resources.ResourceLocation(o.get("font").getAsString()));
            c.m_6270_(s);
            if (o.has("extra")) {
                for (com.google.gson.JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(read(x));
            }
            return c;
        }
    }
}
