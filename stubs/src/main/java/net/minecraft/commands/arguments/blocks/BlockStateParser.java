// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.blocks.BlockStateParser (Minecraft can't be had here).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads block states written as ns:id[name=value,...] (optionally followed by {nbt}). */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    /** A parsed block state, the properties named, and the NBT given (or null). */
    public record BlockResult(BlockState f_234748_, Map<Property<?>, Comparable<?>> f_234749_, CompoundTag f_234750_) {
    }

    private static CommandSyntaxException error(String message, StringReader at) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(at);
    }

    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt)
            throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        String idText = text.substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) {
            reader.setCursor(start);
            throw error("Invalid ID: " + idText, reader);
        }
        Optional<? extends Holder<Block>> holder = blocks.m_254902_(ResourceKey.create(Registries.f_256747_, id));
        if (holder.isEmpty()) {
            reader.setCursor(start);
            throw error("Unknown block type '" + id + "'", reader);
        }
        Block block = holder.get().m_203334_();
        BlockState state = block.m_49966_();
        Map<Property<?>, Comparable<?>> named = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                reader.skipWhitespace();
                String name = reader.readString();
                Property<?> property = block.m_49965_().m_61081_(name);
                if (property == null) throw error("Block " + id + " does not have property '" + name + "'", reader);
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                String value = reader.readString();
                BlockState next = NbtUtils.withValue(state, property, value);
                if (next == state && property.m_6215_(value).isEmpty()) {
                    throw error("Block " + id + " does not accept '" + value + "' for " + name + " property", reader);
                }
                state = next;
                // A property named twice is accepted in this stub, and its later value replaces
                // the earlier one in the state and in this map; the game rejects a property set
                // more than once.
                named.put(property, state.m_61148_().get(property));
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    continue;
                }
                break;
            }
            if (!reader.canRead() || reader.peek() != ']') throw error("Expected closing ] for block state properties", reader);
            reader.skip();
        }
        CompoundTag nbt = null;
        if (allowNbt && reader.canRead() && reader.peek() == '{') {
            nbt = TagParser.m_129359_(reader.getRemaining());
            reader.setCursor(reader.getTotalLength());
        }
        if (reader.canRead()) throw error("Unexpected trailing data", reader);
        return new BlockResult(state, named, nbt);
    }

    private static boolean isIdChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
