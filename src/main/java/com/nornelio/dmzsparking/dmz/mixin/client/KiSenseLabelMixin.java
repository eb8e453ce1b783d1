package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.events.KiSenseEvent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the Ki Sense battle power label with the full number from {@link BattlePowerText} for entities that
 * {@link BattlePower} has a positive battle power for. The label is drawn with DMZ's own {@code drawText}, reached
 * through {@code @Shadow}.
 * <p>
 * Entities for which {@link BattlePower#dragonMineZOwn} or {@link BattlePower#unreadable} holds keep DMZ's label.
 */
@Mixin(value = KiSenseEvent.class, remap = false)
public abstract class KiSenseLabelMixin {

	@Shadow
	private static void drawText(PoseStack poseStack, MutableComponent text, float textX, float textY, int rgb, float alpha, MultiBufferSource.BufferSource bufferSource) {
		throw new AssertionError("shadow");
	}

	@Inject(method = "renderBPLabel", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
	private static void dmzsparking$longBattlePower(PoseStack poseStack, LivingEntity entity, float topY, CallbackInfo callback) {
		// An entity type with no registry key keeps DMZ's label.
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		if (key == null) return;

		if (BattlePower.dragonMineZOwn(key)) return;
		if (BattlePower.unreadable(key)) return;

		long power = BattlePower.of(key);
		// Zero or negative power keeps DMZ's label; cancelling comes only after every check has
		// passed.
		if (power <= 0L) return;

		// From here on DMZ's own label is not drawn.
		callback.cancel();

		Minecraft mc = Minecraft.m_91087_();
		MutableComponent bp = Component.m_237113_("BP: " + BattlePowerText.of(power));
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		poseStack.m_85836_();
		poseStack.m_252880_(0.0f, topY, 0.0f);
		poseStack.m_85841_(0.6f, 0.6f, 0.6f);

		// X is minus half of the value measured for the label, so a measured 60 starts the text at
		// -30; Y sits 8 above the translated origin.
		drawText(poseStack, bp, -mc.f_91062_.m_92852_(bp) / 2.0f, -8.0f, 0xFFFFFF, 1.0f, buffers);

		// Drawn into the buffer source taken above and flushed here before the pose is restored,
		// and the label is drawn white at full alpha.
		buffers.m_109911_();
		poseStack.m_85849_();
	}
}
