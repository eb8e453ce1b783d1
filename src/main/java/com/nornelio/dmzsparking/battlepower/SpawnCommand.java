/*
 * Registers a Brigadier "spawn" command that creates one to ten entities of a named type in a row
 * in front of the calling player and reports a battle power. The node method builds the command
 * tree with name suggestions and an optional count. The spawn method resolves the name through
 * find and refuses any type whose battle power is neither known nor set by DragonMineZ at runtime.
 * It then places the entities and reports the value read from the first one placed, falling back
 * to the table.
 */
package com.nornelio.dmzsparking.battlepower;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * {@code spawn <fighter> [<count>]} - creates fighters in a row in front of the player and reports their battle power.
 */
public final class SpawnCommand {

    private SpawnCommand() {}

    /** Suggests the fighter names from the table, without their namespace. */
    private static final SuggestionProvider<CommandSourceStack> FIGHTERS = (ctx, builder) ->
        SharedSuggestionProvider.suggest(BattlePower.all().keySet().stream()
            .map(id -> id.substring(id.indexOf(':') + 1)).distinct(), builder);

    /**
     * Without the count argument one fighter is spawned; Brigadier rejects any count outside 1 to
     * 10 before spawn runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.literal("spawn")
            .then(Commands.argument("fighter", StringArgumentType.string()).suggests(FIGHTERS)
                .executes(c -> spawn(c.getSource(), StringArgumentType.getString(c, "fighter"), 1))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 10))
                    .executes(c -> spawn(c.getSource(), StringArgumentType.getString(c, "fighter"),
                        IntegerArgumentType.getInteger(c, "count")))));
    }

    /**
     * Returns the number of entities actually placed as the command result, or 0 after sending a
     * failure message.
     */
    private static int spawn(CommandSourceStack src, String fighter, int count) {
        ServerPlayer player = src.getPlayer();
        if (player == null) { src.sendFailure(Component.literal("Only a player can spawn in front of himself.")); return 0; }

        EntityType<?> type = find(fighter);
        if (type == null) { src.sendFailure(Component.literal("No entity called '" + fighter + "' in dmzsparking or dragonminez.")); return 0; }

        // Only spawn fighters with a known battle power - or DragonMineZ mobs, which set theirs at runtime.
        boolean dmzRuntime = BattlePower.dragonMineZRuntime(BattlePower.idOf(fighter));
        if (!BattlePower.known(fighter) && !dmzRuntime) {
            src.sendFailure(Component.literal("'" + fighter + "' (" + BattlePower.idOf(fighter)
                + ") has no battle power assigned - not spawned."));
            return 0;
        }

        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle().multiply(1, 0, 1).normalize();
        // Looking straight up or down leaves no horizontal part, so the yaw gives the direction.
        if (look.lengthSqr() < 1.0E-4) look = Vec3.directionFromRotation(0, player.getYRot());
        // The look vector turned 90 degrees in the horizontal plane, so the fighters line up
        // across the player's view.
        Vec3 side = new Vec3(-look.z, 0, look.x);
        // The row is centred four blocks ahead of the player.
        Vec3 front = player.position().add(look.scale(4));

        List<String> placed = new ArrayList<>();
        Entity showing = null;
        for (int i = 0; i < count; i++) {
            Entity e = type.create(level);
            if (e == null) continue;
            // Centres the row on front with two blocks between fighters: for count 3, i = 0, 1, 2
            // gives offsets -2, 0 and 2; for count 1 the offset is 0.
            double offset = (i - (count - 1) * 0.5) * 2.0;
            Vec3 p = front.add(side.scale(offset));
            // The y is the player's feet height, and adding 180 to the yaw turns each fighter to
            // face the player.
            e.moveTo(p.x, player.getY(), p.z, player.getYRot() + 180, 0);

            if (e instanceof Mob mob) {
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                    MobSpawnType.COMMAND, null, null);
                // Clears any target picked during finalizeSpawn, so the fighter does not start out
                // attacking.
                mob.setTarget(null);
            }
            // Only entities the level accepts are counted, and the first accepted one is the one
            // whose battle power is read.
            if (level.addFreshEntity(e)) {
                placed.add(fighter);
                if (showing == null) showing = e;
            }
        }
        if (placed.isEmpty()) { src.sendFailure(Component.literal("Could not place " + fighter + ".")); return 0; }

        // Prefer the value on the spawned entity; otherwise fall back to the table.
        long truth = (showing instanceof LivingEntity le) ? BattlePowerApply.trueValue(le) : 0;
        // A positive value on the entity wins. An unreadable table entry shows as Long.MAX_VALUE;
        // otherwise the table value is used. A result of 0 or less becomes the runtime label
        // below.
        long show = truth > 0 ? truth : BattlePower.unreadable(fighter) ? Long.MAX_VALUE
            : BattlePower.of(fighter);
        String label = show > 0 ? BattlePowerText.of(show) : "set by DragonMineZ at runtime";
        int n = placed.size();
        src.sendSuccess(() -> Component.literal(n + "x " + fighter + "  -  battle power " + label)
            .withStyle(ChatFormatting.GREEN), false);
        return n;
    }

    /**
     * Returns null when the name gives no id or the registry has no entry for it, so spawn can
     * report the unknown name.
     */
    private static EntityType<?> find(String fighter) {
        ResourceLocation id = BattlePower.idOf(fighter);
        return id != null && ForgeRegistries.ENTITY_TYPES.containsKey(id)
            ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
    }
}
