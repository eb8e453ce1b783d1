// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityArgument (Minecraft can't be had here).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A command argument naming entities or players (name, UUID or @-selector). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage(
            "Only players may be affected by this command, but the provided selector includes entities"));
    private static final SimpleCommandExceptionType TOO_MANY = new SimpleCommandExceptionType(new LiteralMessage(
            "Only one entity is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage(
            "Invalid name or UUID"));
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage(
            "No player was found"));
    private static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage(
            "No entity was found"));
    private static final SimpleCommandExceptionType UNKNOWN_OPTION = new SimpleCommandExceptionType(new LiteralMessage(
            "Unknown option: only type and limit are read"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91449_() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument m_91460_() {
        return new EntityArgument(false, false);
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    public static EntityArgument m_91470_() {
        return new EntityArgument(false, true);
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("parse".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw INVALID.createWithContext(reader);
            }
            String[] options = {null, null};
            // In this stub only @e and @s take a bracketed option list, and only type and limit
            // within it (an @p, @a or @r is followed by no options). In the game every selector
            // kind accepts options such as distance, name, tag or sort.
            if (kind == 'e' || kind == 's') {
                options = options(reader);
            }
            selector = new EntitySelector(null, null, kind, options[0], options[1] == null ? 0 : Integer.parseInt(options[1]));
        } else {
            String token = reader.readUnquotedString();
            if (token.isEmpty()) {
                reader.setCursor(start);
                throw INVALID.createWithContext(reader);
            }
            UUID uuid = null;
            if (token.indexOf('-') >= 0) {
                try {
                    uuid = UUID.fromString(token);
                } catch (IllegalArgumentException notUuid) {
                    uuid = null;
                }
            }
            if (uuid != null) {
                selector = new EntitySelector(null, uuid, (char) 0);
            } else if (token.length() <= 16 && token.matches("[A-Za-z0-9_]+")) {
                selector = new EntitySelector(token, null, (char) 0);
            } else {
                reader.setCursor(start);
                throw INVALID.createWithContext(reader);
            }
        }
        if (single && !selector.singleTarget()) {
            reader.setCursor(start);
            throw TOO_MANY.createWithContext(reader);
        }
        // This stub lets @s through by comparing its printed form, so @s[type=...] prints
        // differently and is refused for players-only arguments; the game lets every @s through,
        // options or not.
        if (playersOnly && selector.includesEntities() && !(selector.toString().equals("@s"))) {
            reader.setCursor(start);
            throw ONLY_PLAYERS.createWithContext(reader);
        }
        return selector;
    }

    /** The options of @e and @s that are read here: [type=namespace:path,limit=N], the entity type and how many. */
    private static String[] options(StringReader reader) throws CommandSyntaxException {
        String[] options = {null, null};
        if (!reader.canRead() || reader.peek() != '[') return options;
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            int option = List.of("type", "limit").indexOf(reader.readUnquotedString());
            if (option < 0) {
                reader.setCursor(start);
                throw UNKNOWN_OPTION.createWithContext(reader);
            }
            reader.expect('=');
            int from = reader.getCursor();
            if (option == 1) reader.readInt();
            else while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
            String value = reader.getString().substring(from, reader.getCursor()).strip();
            options[option] = option == 1 || value.contains(":") ? value : "minecraft:" + value;
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        reader.expect(']');
        return options;
    }

    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121139_(context.getSource());
    }

    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<? extends Entity> found = context.getArgument(name, EntitySelector.class).m_121160_(context.getSource());
        if (found.isEmpty()) throw NO_ENTITIES.create();
        return found;
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS.create();
        return found;
    }
}
