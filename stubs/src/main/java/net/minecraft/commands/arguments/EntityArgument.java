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

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91449_() {
        return new EntityArgument(true, false);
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
            selector = new EntitySelector(null, null, kind);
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
        if (playersOnly && selector.includesEntities() && !(selector.toString().equals("@s"))) {
            reader.setCursor(start);
            throw ONLY_PLAYERS.createWithContext(reader);
        }
        return selector;
    }

    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121139_(context.getSource());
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
