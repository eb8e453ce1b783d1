// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.TagParser (Minecraft can't be had here).
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;

/** Reads the text form of NBT ("SNBT"), e.g. {a:1b,b:"x",c:[1.0f,2.0f],d:[I;1,2]}. */
public class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) {
        this.s = s;
    }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        p.skip();
        CompoundTag tag = p.compound();
        p.skip();
        if (p.i < p.s.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String what) {
        return new SimpleCommandExceptionType(new LiteralMessage(what)).createWithContext(
                new com.mojang.brigadier.StringReader(s) {
                    {
                        setCursor(Math.min(i, s.length()));
                    }
                });
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (i >= s.length() || s.charAt(i) != c) throw error("Expected '" + c + "'");
        i++;
    }

    private boolean peek(char c) {
        skip();
        return i < s.length() && s.charAt(i) == c;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag c = new CompoundTag();
        if (peek('}')) {
            i++;
            return c;
        }
        while (true) {
            skip();
            String key = peek('"') || peek('\'') ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            c.m_128365_(key, value());
            // A comma must be followed by another entry, so "{a:1,}" and "[1,]" fail here;
            // Minecraft's parser accepts a trailing comma.
            if (peek(',')) {
                i++;
                continue;
            }
            expect('}');
            return c;
        }
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (peek('"') || peek('\'')) return StringTag.m_129297_(quoted());
        String word = bare();
        if (word.isEmpty()) throw error("Expected value");
        return scalar(word);
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) {
            char kind = s.charAt(i);
            i += 2;
            List<Number> nums = new ArrayList<>();
            if (!peek(']')) {
                while (true) {
                    Tag t = value();
                    // Any number is accepted and narrowed, so "[B;300]" gives byte 44; Minecraft
                    // requires each element to have the array's own type (1b, 1, 1L).
                    if (!(t instanceof NumericTag n)) throw error("Expected a number in the array");
                    nums.add(n.m_8103_());
                    if (peek(',')) {
                        i++;
                        continue;
                    }
                    break;
                }
            }
            expect(']');
            if (kind == 'B') {
                byte[] a = new byte[nums.size()];
                for (int k = 0; k < a.length; k++) a[k] = nums.get(k).byteValue();
                return new ByteArrayTag(a);
            }
            if (kind == 'I') {
                int[] a = new int[nums.size()];
                for (int k = 0; k < a.length; k++) a[k] = nums.get(k).intValue();
                return new IntArrayTag(a);
            }
            long[] a = new long[nums.size()];
            for (int k = 0; k < a.length; k++) a[k] = nums.get(k).longValue();
            return new LongArrayTag(a);
        }
        ListTag list = new ListTag();
        if (peek(']')) {
            i++;
            return list;
        }
        while (true) {
            Tag t = value();
            try {
                list.add(t);
            } catch (UnsupportedOperationException mixed) {
                throw error("Can't insert a tag of another type into the list");
            }
            if (peek(',')) {
                i++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(i++);
        StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            // Any escaped character is kept; Brigadier's reader throws unless the escape is for
            // the quote or a backslash.
            if (c == '\\' && i < s.length()) {
                b.append(s.charAt(i++));
            } else if (c == q) {
                return b.toString();
            } else {
                b.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String bare() {
        skip();
        int start = i;
        while (i < s.length()) {
            char c = s.charAt(i);
            // isLetterOrDigit also admits non-ASCII letters and digits, where Minecraft's unquoted
            // words end.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+') {
                i++;
            } else {
                break;
            }
        }
        return s.substring(start, i);
    }

    private static Tag scalar(String w) {
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String body = w.substring(0, w.length() - 1);
            // Unlike Minecraft's patterns, "007" gives 7 and "NaNd" a double here (both strings
            // there), while "1." gives a string here (a double there).
            switch (last) {
                case 'b': return new ByteTag(Byte.parseByte(body));
                case 's': return new ShortTag(Short.parseShort(body));
                case 'l': return new LongTag(Long.parseLong(body));
                case 'f': return FloatTag.m_128566_(Float.parseFloat(body));
                case 'd': return DoubleTag.m_128500_(Double.parseDouble(body));
                default: break;
            }
            if (w.matches("[-+]?[0-9]+")) return IntTag.m_128679_(Integer.parseInt(w));
            if (w.matches("[-+]?[0-9]*\\.[0-9]+([eE][-+]?[0-9]+)?")) return DoubleTag.m_128500_(Double.parseDouble(w));
        } catch (NumberFormatException notANumber) {
            // falls through to the word forms below
        }
        if (w.equalsIgnoreCase("true")) return new ByteTag((byte) 1);
        if (w.equalsIgnoreCase("false")) return new ByteTag((byte) 0);
        return StringTag.m_129297_(w);
    }
}
