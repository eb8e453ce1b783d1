// Stand-in for Minecraft 1.20.1's net.minecraft.commands.Commands (Minecraft can't be had here).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

/** The server's command dispatcher and the helpers for building command trees. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * The vanilla commands the host's operator needs: {@code /tp <x> <y> <z>} moves the player who
     * runs it; {@code /kill [targets]} kills him or the entities named (a player's name, @s, @e, @e[type=...]);
     * {@code /damage <target> <amount> [<damageType>] [by <entity> [from <cause>]]} hurts the target as that blow would;
     * {@code /reload} loads the server's data again.
     * {@code /give <targets> <item> [<count>]} gives the players the items.
     */
    public Commands() {
        dispatcher.register(m_82127_("tp").requires(source -> source.m_6761_(2))
                .then(m_82129_("x", DoubleArgumentType.doubleArg()).then(m_82129_("y", DoubleArgumentType.doubleArg())
                        .then(m_82129_("z", DoubleArgumentType.doubleArg()).executes(c -> {
                            c.getSource().m_81375_().m_6021_(DoubleArgumentType.getDouble(c, "x"),
                                    DoubleArgumentType.getDouble(c, "y"), DoubleArgumentType.getDouble(c, "z"));
                            return 1;
                        })))));
        dispatcher.register(m_82127_("reload").requires(source -> source.m_6761_(2)).executes(c -> {
            c.getSource().m_288197_(() -> Component.m_237113_("Reloading!"), true);
            c.getSource().m_81377_().reloadResources();
            return 0;
        }));
        dispatcher.register(m_82127_("kill").requires(source -> source.m_6761_(2))
                .executes(c -> kill(c.getSource(), java.util.List.of(c.getSource().m_81375_())))
                .then(m_82129_("targets", net.minecraft.commands.arguments.EntityArgument.m_91460_())
                        .executes(c -> kill(c.getSource(), net.minecraft.commands.arguments.EntityArgument.m_91461_(c, "targets")))));
        dispatcher.register(m_82127_("damage").requires(source -> source.m_6761_(2))
                .then(m_82129_("target", net.minecraft.commands.arguments.EntityArgument.m_91449_())
                        .then(m_82129_("amount", FloatArgumentType.floatArg(0)).executes(c -> damage(c, DamageTypes.f_268433_, null, null))
                                .then(m_82129_("damageType", DAMAGE_TYPE).executes(c -> damage(c, type(c), null, null))
                                        .then(m_82127_("by").then(m_82129_("entity", net.minecraft.commands.arguments.EntityArgument.m_91449_())
                                                .executes(c -> damage(c, type(c), "entity", null))
                                                .then(m_82127_("from").then(m_82129_("cause", net.minecraft.commands.arguments.EntityArgument.m_91449_())
                                                        .executes(c -> damage(c, type(c), "entity", "cause"))))))))));
        dispatcher.register(m_82127_("give").requires(source -> source.m_6761_(2))
                .then(m_82129_("targets", net.minecraft.commands.arguments.EntityArgument.m_91470_())
                        .then(m_82129_("item", ITEM).executes(c -> give(c, 1))
                                .then(m_82129_("count", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                                        .executes(c -> give(c, com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static final SimpleCommandExceptionType UNKNOWN_ITEM =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown item"));

    /** An item of the registry, by its id (minecraft: when it names none). */
    private static final ArgumentType<net.minecraft.world.item.Item> ITEM = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null || !net.minecraftforge.registries.ForgeRegistries.ITEMS.containsKey(id)) {
            reader.setCursor(start);
            throw UNKNOWN_ITEM.createWithContext(reader);
        }
        return net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
    };

    /** Puts count of the item into each target's inventory (what does not fit drops at his feet); says so. */
    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        net.minecraft.world.item.Item item = c.getArgument("item", net.minecraft.world.item.Item.class);
        java.util.Collection<net.minecraft.server.level.ServerPlayer> targets = net.minecraft.commands.arguments.EntityArgument.m_91477_(c, "targets");
        for (net.minecraft.server.level.ServerPlayer target : targets) {
            ItemStack stack = new ItemStack(item, count);
            if (!target.m_150109_().m_36054_(stack)) target.m_36176_(stack, false);
        }
        String what = count + " " + new ItemStack(item).m_41611_().getString();
        c.getSource().m_288197_(() -> Component.m_237113_(targets.size() == 1 ? "Gave " + what + " to " + targets.iterator().next().m_5446_().getString()
                : "Gave " + what + " to " + targets.size() + " players"), true);
        return targets.size();
    }

    private static final SimpleCommandExceptionType UNKNOWN_DAMAGE_TYPE =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown damage type"));
    private static final SimpleCommandExceptionType INVULNERABLE =
            new SimpleCommandExceptionType(new LiteralMessage("Target is invulnerable to the given damage type"));

    /** A damage type the stand-in holds, by its id (minecraft: when it names none). */
    private static final ArgumentType<ResourceKey<DamageType>> DAMAGE_TYPE = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        ResourceKey<DamageType> key = id == null ? null : ResourceKey.m_135785_(DamageTypes.REGISTRY, id);
        if (key == null || !DamageTypes.Known.has(key)) {
            reader.setCursor(start);
            throw UNKNOWN_DAMAGE_TYPE.createWithContext(reader);
        }
        return key;
    };

    @SuppressWarnings("unchecked")
    private static ResourceKey<DamageType> type(CommandContext<CommandSourceStack> c) {
        return c.getArgument("damageType", ResourceKey.class);
    }

    /** Hurts the target by the amount, the blow dealt by the named entity (and caused by the other); says so. */
    private static int damage(CommandContext<CommandSourceStack> c, ResourceKey<DamageType> type, String by, String from)
            throws CommandSyntaxException {
        net.minecraft.world.entity.Entity target = net.minecraft.commands.arguments.EntityArgument.m_91452_(c, "target");
        net.minecraft.world.entity.Entity direct = by == null ? null : net.minecraft.commands.arguments.EntityArgument.m_91452_(c, by);
        DamageSource source = from == null ? new DamageSource(type, direct)
                : new DamageSource(type, direct, net.minecraft.commands.arguments.EntityArgument.m_91452_(c, from));
        float amount = FloatArgumentType.getFloat(c, "amount");
        if (!target.m_6469_(source, amount)) throw INVULNERABLE.create();
        c.getSource().m_288197_(() -> Component.m_237113_("Applied " + amount + " damage to " + target.m_5446_().getString()), true);
        return 1;
    }

    /** Kills each target (its death runs as the game's: hurt past its health by the kill damage); says whom. */
    private static int kill(CommandSourceStack source, java.util.Collection<? extends net.minecraft.world.entity.Entity> targets) {
        for (net.minecraft.world.entity.Entity target : targets) target.m_6074_();
        source.m_288197_(() -> Component.m_237113_(targets.size() == 1 ? "Killed " + targets.iterator().next().m_5446_().getString()
                : "Killed " + targets.size() + " entities"), true);
        return targets.size();
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return m_82127_(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return m_82129_(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /** Runs a command line (a leading slash is dropped) after Forge's CommandEvent; failures are sent to the source; returns the result, 0 on failure. */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
        try {
            // Forge: CommandEvent comes first; cancelling skips the command, a set exception is thrown.
            net.minecraftforge.event.CommandEvent event = new net.minecraftforge.event.CommandEvent(parse);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
                if (event.getException() instanceof RuntimeException r) throw r;
                return 1;
            }
            parse = event.getParseResults();
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

}
