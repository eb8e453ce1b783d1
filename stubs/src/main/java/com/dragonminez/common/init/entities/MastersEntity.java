// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.MastersEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities;

import software.bernie.geckolib.animatable.GeoEntity;
import com.dragonminez.client.gui.MastersSkillsScreen;
import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;
import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.ClientboundSync;
import com.dragonminez.common.network.NetworkHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.LocalConnection;

/** A master players talk to and train with; known by its master name. */
public class MastersEntity extends PathfinderMob implements GeoEntity {
    protected String masterName = "";
    private float scaleVal = 1.0F;

    public MastersEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22279_, 0.25);
    }

    public String getMasterName() { return masterName; }
    public void setMasterName(String name) { masterName = name == null ? "" : name; }
    public float getScaleVal() { return scaleVal; }
    public void setScaleVal(float scale) { scaleVal = scale; }

    /** What this master offers: skills.json's skillOfferings for his name, else its "default" list. */
    public List<String> offers() {
        return offers(masterName);
    }

    /** What a master of that name offers: skills.json's skillOfferings for the name, else its "default" list. */
    public static List<String> offers(String masterName) {
        Map<String, List<String>> offers = ConfigManager.getSkillsConfig().getSkillOfferings();
        return offers.getOrDefault(masterName, offers.getOrDefault("default", List.of()));
    }

    /**
     * A player's right-click (main hand): a master who serves him and sells nothing teaches him the
     * next of his minigames he has not learned (a lesson on his client); else his dialogue opens at its
     * root (talk, his skills, leave), shown by this entity.
     */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer buyer)) return InteractionResult.PASS;
        String lesson = offers().isEmpty() && NpcDispositionService.getServiceBlocker(buyer, masterName) == null
                ? com.dragonminez.common.training.MinigameSessionManager.lessonOf(buyer, masterName) : null;
        if (lesson != null) com.dragonminez.common.training.MinigameSessionManager.grantMasterSession(buyer, lesson);
        else openDialogue(buyer);
        return InteractionResult.SUCCESS;
    }

    /** The player's client opens this master's dialogue at its root; a master who refuses him service offers no skills. */
    private void openDialogue(ServerPlayer player) {
        String name = masterName;
        int id = m_19879_();
        boolean disliked = NpcDispositionService.getServiceBlocker(player, name) != null;
        if (LocalConnection.handledHere(player)) NetworkHandler.sendToPlayer((ClientboundSync) () ->
                Minecraft.m_91087_().m_91152_(NpcDialogueScreen.root(name, id, true, disliked)), player);
    }

    /**
     * A master of that name who refuses the player service says so; else the player's client opens
     * that master's shop with what he offers, shown by the entity of that id.
     */
    public static void openShop(ServerPlayer buyer, String name, int id) {
        Component refused = NpcDispositionService.getServiceBlocker(buyer, name);
        if (refused != null) {
            buyer.m_5661_(refused, true);
            return;
        }
        List<String> offered = new ArrayList<>(offers(name));
        if (LocalConnection.handledHere(buyer)) NetworkHandler.sendToPlayer((ClientboundSync) () -> {
            Minecraft mc = Minecraft.m_91087_();
            Entity body = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);
            mc.m_91152_(new MastersSkillsScreen(Component.m_237113_(name), body instanceof LivingEntity living ? living : null, offered));
        }, buyer);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("MasterName", masterName);
        tag.m_128350_("ScaleVal", scaleVal);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("MasterName")) masterName = tag.m_128461_("MasterName");
        if (tag.m_128441_("ScaleVal")) scaleVal = tag.m_128457_("ScaleVal");
    }

    // ---- GeckoLib ----

    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache geoCache =
            software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);

    /** Walks when moving, idles otherwise. */
    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new software.bernie.geckolib.core.animation.AnimationController<>(this, "controller", 5,
                state -> state.setAndContinue(state.isMoving()
                        ? com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations.ANIM_WALK
                        : com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations.ANIM_IDLE)));
    }

    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
