package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.FigureTops;
import com.nornelio.dmzsparking.story.QuestMarkS2CPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * The client half of the quest mark over a figure's head
 * (QuestMarkS2CPacket). The mark is the DragonMineZ quest exclamation
 * texture on a single quad facing the camera.
 *
 * <p>The figure is recorded while GeckoLib draws it
 * (GeoRenderEvent.Entity.Pre); the mark is drawn AFTER_ENTITIES above
 * its visible top.
 *
 * <p>Size: up to HOLD_FROM blocks away the mark keeps its size; beyond
 * that it grows with the distance to the camera.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class QuestMarkRenderer {

	private QuestMarkRenderer() {
	}

	private static final ResourceLocation MARK = ResourceLocation.fromNamespaceAndPath("dragonminez",
			"textures/gui/quest/exclamation_mark_quest.png");

	// width : height of the texture
	private static final float ASPECT = 0.388f;

	/**
	 * Height of the quad in blocks at scale 1; the width follows from ASPECT.
	 */
	private static final float HEIGHT = 0.42f;

	/**
	 * Space between the figure's visible top and the bottom of the mark.
	 */
	private static final float GAP = 0.18f;

	// from which distance the mark grows with the distance
	private static final double HOLD_FROM = 10.0;

	// the figure that carries the mark, or null
	private static UUID marked;

	// the marked body as last drawn by GeckoLib in this frame
	private static Entity drawn;

	public static void apply(QuestMarkS2CPacket packet) {
		// An off packet clears the mark; any recorded body is dropped either way.
		marked = packet.on() ? packet.figure() : null;
		drawn = null;
		DMZSparking.LOGGER.info("[Story] quest mark on this client: {}",
				marked == null ? "none" : "over entity " + marked);
	}

	// the marked figure belongs to the world being left
	@SubscribeEvent
	public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
		marked = null;
		drawn = null;
	}

	// records the marked body when GeckoLib draws it, so the mark is only
	// drawn for a body this client actually renders
	@SubscribeEvent
	public static void onFigureDrawn(GeoRenderEvent.Entity.Pre event) {
		// Read once, so the check and the stored body refer to the same mark.
		UUID id = marked;
		Entity body = event.getEntity() == null ? null : SaiyanResidentRenderer.bodyOf(event.getEntity());
		// Only the marked figure is recorded; when bodyOf gives null nothing is.
		if (id == null || body == null || !id.equals(body.m_20148_())) return;
		drawn = body;
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

		// one shot: the recorded body is used for this frame only
		Entity figure = drawn;
		// A figure GeckoLib did not draw this frame has no record and gets no mark.
		drawn = null;

		Minecraft mc = Minecraft.m_91087_();
		// Stale records are skipped: the body died, left the current level, or the mark moved to
		// another id; f_92062_ also suppresses it.
		if (marked == null || figure == null || !figure.m_6084_()
				|| !marked.equals(figure.m_20148_())
				|| mc.f_91073_ == null || figure.m_9236_() != mc.f_91073_
				|| mc.f_91066_.f_92062_) return;

		var typeKey = ForgeRegistries.ENTITY_TYPES.getKey(figure.m_6095_());
		float pt = event.getPartialTick();
		Vec3 feet = figure.m_20318_(pt);
		// visible top of the figure above its feet
		double top = FigureTops.visibleTop(
				typeKey == null ? null : typeKey.toString(), figure.m_20206_());
		Vec3 camera = event.getCamera().m_90583_();
		// Example: a visible top of 1.8 puts the bottom of the mark 1.98 above the feet.
		Vec3 anchor = feet.m_82520_(0, top + GAP, 0);

		// beyond HOLD_FROM the size grows with the distance
		double distance = anchor.m_82554_(camera);
		// Example: at 25 blocks the scale is 2.5; up to 10 blocks it stays 1.
		float scale = (float) Math.max(1.0, distance / HOLD_FROM);

		PoseStack pose = event.getPoseStack();
		pose.m_85836_();
		// Offsets from the camera, as the pose at this stage is camera-relative.
		pose.m_85837_(anchor.f_82479_ - camera.f_82479_, anchor.f_82480_ - camera.f_82480_,
				anchor.f_82481_ - camera.f_82481_);
		// turn the quad to the camera, mirrored on X
		pose.m_252781_(mc.m_91290_().m_253208_());
		pose.m_85841_(-scale, scale, scale);

		MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
		RenderType layer = RenderType.m_110458_(MARK);
		VertexConsumer out = buffer.m_6299_(layer);

		Matrix4f matrix = pose.m_85850_().m_252922_();
		Matrix3f normals = pose.m_85850_().m_252943_();
		// 0.42 × 0.388 / 2 ≈ 0.081, so the quad is about 0.163 wide and 0.42 high.
		float half = HEIGHT * ASPECT / 2;
		// v runs from 1 at the bottom to 0 at the top, so the texture stands upright.
		put(out, matrix, normals, -half, 0.0f, 0, 1);
		put(out, matrix, normals, half, 0.0f, 1, 1);
		put(out, matrix, normals, half, HEIGHT, 1, 0);
		put(out, matrix, normals, -half, HEIGHT, 0, 0);

		buffer.m_109912_(layer);
		pose.m_85849_();
	}

	private static void put(VertexConsumer out, Matrix4f matrix, Matrix3f normals,
			float x, float y, float u, float v) {
		// 0xF000F0 is full block and sky light, so the mark stays bright in shade.
		out.m_252986_(matrix, x, y, 0).m_6122_(255, 255, 255, 255).m_7421_(u, v)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(normals, 0, 0, 1).m_5752_();
	}
}
