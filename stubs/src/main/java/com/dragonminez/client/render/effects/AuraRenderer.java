// Stand-in for DragonMineZ's com.dragonminez.client.render.effects.AuraRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.render.effects;

import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.common.stats.StatsData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Works out the aura layers of players and keeps their fade state; draws nothing. */
public class AuraRenderer {
    /** Size of a 3D aura style. */
    public static class AuraStyle {
        public float sizeX = 1.0f;
        public float sizeY = 1.0f;
    }

    /** One layer of an aura: its number, kind, colour and (3D) style. */
    public static class AuraLayer {
        public int layerId;
        public String type;
        public float[] color;
        public AuraStyle style;

        public AuraLayer(int layerId, String type, float[] color, AuraStyle style) {
            this.layerId = layerId;
            this.type = type;
            this.color = color;
            this.style = style;
        }
    }

    /** Fade state of one player's aura. */
    public static class CachedAuraData {
        public float alphaProgress;
        public float growth;
    }

    private static final Map<UUID, CachedAuraData> AURA_CACHE = new HashMap<>();
    private static final Map<UUID, Float> RELEASE_SCALE_PROGRESS = new HashMap<>();
    /** The last GUI aura asked for, kept for reading back. */
    private static UUID lastGuiAura;

    public static CachedAuraData cacheOf(UUID player) {
        return AURA_CACHE.computeIfAbsent(player, k -> new CachedAuraData());
    }

    public static void setReleaseScale(UUID player, float progress) {
        RELEASE_SCALE_PROGRESS.put(player, progress);
    }

    private static float[] auraColor(StatsData stats) {
        String hex = stats == null || stats.getCharacter() == null ? null : stats.getCharacter().getAuraColor();
        if (hex == null) return new float[]{1f, 1f, 1f};
        String s = hex.startsWith("#") ? hex.substring(1) : hex;
        try {
            int c = Integer.parseInt(s, 16);
            return new float[]{((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
        } catch (NumberFormatException bad) {
            return new float[]{1f, 1f, 1f};
        }
    }

    /** The aura layers of the player: one base layer while the aura is on. */
    private static List<AuraLayer> getAuraLayers(Player player, StatsData stats, float partialTick, boolean aura3D) {
        List<AuraLayer> out = new ArrayList<>();
        if (stats == null || !stats.getStatus().isAuraActive()) return out;
        out.add(new AuraLayer(0, "base", auraColor(stats), aura3D ? new AuraStyle() : null));
        return out;
    }

    /** The x/y scale of the player's aura. */
    private static float[] getAuraScale(Player player, StatsData stats) {
        return new float[]{1.0f, 1.0f};
    }

    public static void renderGuiAura(Player player, PoseStack poseStack, Matrix4f projection, int x, int y, int scale, float partialTick) {
        lastGuiAura = player == null ? null : player.m_20148_();
    }

    public static UUID lastGuiAura() {
        return lastGuiAura;
    }

    public static RenderType auraType(ResourceLocation texture) {
        return RenderType.m_110473_(texture);
    }

    public static void customSetup(RenderType type, ResourceLocation texture, ShaderInstance shader) {
    }

    public static void customClear(RenderType type) {
    }

    /** One queued aura: the pose moves to the player's render position, seen from the camera (nothing is drawn there). */
    private static void renderShaderAura(PlayerEffectQueue.AuraRenderEntry entry, PoseStack poseStack, Minecraft mc, Matrix4f projection) {
        Vec3 at = entry.player().m_20318_(entry.partialTick());
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        poseStack.m_85836_();
        poseStack.m_85837_(at.f_82479_ - camera.f_82479_, at.f_82480_ - camera.f_82480_, at.f_82481_ - camera.f_82481_);
        poseStack.m_85849_();
    }

    /** Decides per queued aura whether it shows in first person. */
    private static void processFirstPersonAuras(Minecraft mc, PoseStack poseStack, Matrix4f projection, float partialTick,
                                                Set<UUID> drawn, boolean firstPerson) {
    }

    private static void processSparks(Minecraft mc, PoseStack poseStack, Matrix4f projection, float partialTick) {
        PlayerEffectQueue.getAndClearSparks();
    }
}
