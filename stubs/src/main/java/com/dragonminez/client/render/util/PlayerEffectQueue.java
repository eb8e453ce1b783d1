// Stand-in for DragonMineZ's com.dragonminez.client.render.util.PlayerEffectQueue (DragonMineZ can't be had here).
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;

/** Effects queued during the frame and drawn together later (auras, sparks, ki attacks). */
public class PlayerEffectQueue {
    public record AuraRenderEntry(Player player, float partialTick) {
    }

    public record SparkRenderEntry(Player player, float partialTick) {
    }

    private static final List<AuraRenderEntry> AURAS = new ArrayList<>();
    private static final List<SparkRenderEntry> SPARKS = new ArrayList<>();
    private static final List<BiConsumer<PoseStack, Matrix4f>> KI_ATTACKS = new ArrayList<>();

    public static void addAura(AuraRenderEntry entry) { AURAS.add(entry); }

    public static void addSpark(SparkRenderEntry entry) { SPARKS.add(entry); }

    /** Queues a ki attack draw; it is handed the pose stack and the projection when drawn. */
    public static void addKiAttack(BiConsumer<PoseStack, Matrix4f> draw) { KI_ATTACKS.add(draw); }

    public static List<AuraRenderEntry> getAndClearAuras() {
        List<AuraRenderEntry> out = new ArrayList<>(AURAS);
        AURAS.clear();
        return out;
    }

    public static List<SparkRenderEntry> getAndClearSparks() {
        List<SparkRenderEntry> out = new ArrayList<>(SPARKS);
        SPARKS.clear();
        return out;
    }

    public static List<BiConsumer<PoseStack, Matrix4f>> getAndClearKiAttacks() {
        List<BiConsumer<PoseStack, Matrix4f>> out = new ArrayList<>(KI_ATTACKS);
        KI_ATTACKS.clear();
        return out;
    }
}
