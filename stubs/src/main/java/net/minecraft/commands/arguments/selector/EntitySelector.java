// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.selector.EntitySelector (Minecraft can't be had here).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A parsed target: a player name, an entity UUID, or one of @p (nearest player), @a (all players),
 * @r (a random player), @s (the source's entity), @e (all entities).
 */
public class EntitySelector {
    private static final SimpleCommandExceptionType NO_ENTITIES =
            new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final SimpleCommandExceptionType NO_PLAYERS =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType TOO_MANY =
            new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));

    private final String name;
    private final UUID uuid;
    private final char kind;

    /** The entity type an @e or @s selector asks for ([type=...]), or null. */
    private final String type;

    /** How many an @e or @s selector names at most ([limit=...]), 0 for no limit. */
    private final int limit;

    /** kind is 'p', 'a', 'r', 's' or 'e' for a selector, 0 for a name or UUID. */
    public EntitySelector(String name, UUID uuid, char kind) {
        this(name, uuid, kind, null, 0);
    }

    public EntitySelector(String name, UUID uuid, char kind, String type, int limit) {
        this.name = name;
        this.uuid = uuid;
        this.kind = kind;
        this.type = type;
        this.limit = limit;
    }

    public boolean includesEntities() {
        return kind == 'e' || kind == 's' || uuid != null;
    }

    public boolean singleTarget() {
        return kind != 'a' && kind != 'e' || limit == 1;
    }

    private List<Entity> allEntities(CommandSourceStack source) {
        List<Entity> out = new ArrayList<>();
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            for (Entity e : level.m_8583_()) if (e.m_6084_()) out.add(e);
        }
        return out;
    }

    /** Everything the selector names, for this source (of its type, when it names one; no more than its limit). */
    public List<? extends Entity> m_121160_(CommandSourceStack source) {
        List<? extends Entity> found = named(source);
        if (type != null) found = found.stream().filter(e -> net.minecraft.world.entity.EntityType.m_20613_(e.m_6095_()).toString().equals(type)).toList();
        return limit > 0 && found.size() > limit ? found.subList(0, limit) : found;
    }

    private List<? extends Entity> named(CommandSourceStack source) {
        if (name != null) {
            ServerPlayer p = source.m_81377_().m_6846_().m_11255_(name);
            return p == null ? List.of() : List.of(p);
        }
        if (uuid != null) {
            for (ServerLevel level : source.m_81377_().m_129785_()) {
                Entity e = level.m_8791_(uuid);
                if (e != null) return List.of(e);
            }
            return List.of();
        }
        List<ServerPlayer> players = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        switch (kind) {
            case 's':
                return source.m_81373_() == null ? List.of() : List.of(source.m_81373_());
            case 'a':
                return players;
            case 'e':
                return allEntities(source);
            case 'r':
                if (players.isEmpty()) return List.of();
                Collections.shuffle(players);
                return List.of(players.get(0));
            default:
                players.sort(Comparator.comparingDouble(p -> p.m_20238_(source.m_81371_())));
                return players.isEmpty() ? List.of() : List.of(players.get(0));
        }
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : m_121160_(source)) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = m_121160_(source);
        if (found.isEmpty()) throw NO_ENTITIES.create();
        if (found.size() > 1) throw TOO_MANY.create();
        return found.get(0);
    }

    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = m_121166_(source);
        if (found.size() != 1) throw NO_PLAYERS.create();
        return found.get(0);
    }

    @Override
    public String toString() {
        return name != null ? name : uuid != null ? uuid.toString() : "@" + kind + (type == null ? "" : "[type=" + type + "]");
    }
}
