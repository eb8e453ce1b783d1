package com.nornelio.dmzsparking.living;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.fighter.CombatDirector;
import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.fighter.FighterRules;
import com.nornelio.dmzsparking.fighter.KanonRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Base for residents built on a saga entity body. The model comes from the canon type of the look,
 * the size follows the look, only some kinds of damage hurt it and it is never despawned.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public abstract class SagaResident extends DBSagasEntity implements PuppetBody {

    /** The look, synced so the client can size and draw the body. */
    private static final EntityDataAccessor<CompoundTag> LOOK = SynchedEntityData.m_135353_(
        SagaResident.class, EntityDataSerializers.f_135042_);
    /// Speech key shown on the client.
    private static final EntityDataAccessor<String> SPEECH = SynchedEntityData.m_135353_(
        SagaResident.class, EntityDataSerializers.f_135030_);
    /** Per-player blow history used to tell real blows from other hits. */
    private final Map<UUID, long[]> blows = new HashMap<>();
    /**
     * Cached from LOOK. setLook sets it on the server, and the client reloads it whenever the
     * synced tag changes.
     */
    private SaiyanLook look;
    /** Combat memory used by the combat director. */
    public final CombatDirector.Mind mind = new CombatDirector.Mind();

    protected SagaResident(EntityType<? extends Monster> type, Level level) {
        super((EntityType) type, level);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder sagaAttributes() {
        return DBSagasEntity.createAttributes();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Both synced values start empty: no look until setLook is called, and no speech.
        this.f_19804_.m_135372_(LOOK, new CompoundTag());
        this.f_19804_.m_135372_(SPEECH, "");
    }

    /** A new look changes the size, so the bounding box is refreshed. */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Only a LOOK change reloads the look and resizes; other synced keys leave it alone.
        if (LOOK.equals(key)) {
            look = SaiyanLook.load(this.f_19804_.m_135370_(LOOK));
            this.m_6210_();
        }
    }

    @Override
    public float m_6134_() {
        // Without a look the scale is 1.
        return look == null ? 1 : SaiyanStature.scale(look.size());
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The sleeping pose uses a fixed 0.2 by 0.2 box whatever the scale.
        return pose == Pose.SLEEPING ? EntityDimensions.m_20398_(0.2f, 0.2f)
            // The hitbox scales with the body.
            : m_6095_().m_20680_().m_20388_(m_6134_());
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        // Eyes sit at 85% of the current height, so a 2.0 high box puts them at 1.7.
        return dimensions.f_20378_ * 0.85f;
    }

    protected void setLook(SaiyanLook look) {
        // Null or an equal look is ignored, so repeated calls neither re-sync nor resize.
        if (look == null || look.equals(this.look)) return;
        this.look = look;
        this.f_19804_.m_135381_(LOOK, look.save());
        this.m_6210_();
    }

    @Override
    public SaiyanLook look() {
        return look;
    }

    /** Model and texture names per canon entity type, looked up once. */
    private static final Map<String, String[]> CANON_NAMES = new ConcurrentHashMap<>();

    /**
     * The canon entity type this body's look stands for, or null without a look.
     */
    @Nullable
    public String canonType() {
        if (look == null) return null;
        return KanonRules.typeOfFigure(look.figure());
    }

    public void setSpeech(String key) {
        this.f_19804_.m_135381_(SPEECH, key == null ? "" : key);
    }

    @Override
    public String speech() {
        return this.f_19804_.m_135370_(SPEECH);
    }

    @Override
    public String work() {
        return "";
    }

    @Override
    public boolean traderMark() {
        return false;
    }

    protected boolean canTransform() {
        return false;
    }

    protected boolean hasTransformation() {
        return false;
    }

    /** Uses the canon type's model when there is one. */
    @Override
    public String getGeckolibModelName() {
        var canon = canonNames();
        // Only a two-element array counts. Null or an empty array falls back to this entity's own
        // names.
        return canon != null && canon.length == 2 ? canon[0] : super.getGeckolibModelName();
    }

    @Override
    public String getGeckolibTextureName() {
        var canon = canonNames();
        return canon != null && canon.length == 2 ? canon[1] : super.getGeckolibTextureName();
    }

    /**
     * Model and texture names of the canon type, read from a throwaway instance of it. An empty array
     * means the type is not a saga entity.
     */
    @Nullable
    private String[] canonNames() {
        var rule = canonType();
        if (rule == null) return null;
        // The throwaway instance is built once per type; later lookups reuse the cached names.
        return CANON_NAMES.computeIfAbsent(rule, t -> {
            var raw = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(t));
            // An unknown type id yields no entity and caches an empty array.
            var entity = raw == null ? null : raw.m_20615_(m_9236_());
            if (entity instanceof DBSagasEntity saga) {
                var names = new String[]{saga.getGeckolibModelName(), saga.getGeckolibTextureName()};
                // Only asked for its names; it must not stay in the world.
                entity.m_146870_();
                return names;
            }
            return new String[0];
        });
    }

    @Override
    public String puppetRace() {
        return "human";
    }

    @Override
    public String puppetForm() {
        return "";
    }

    /**
     * Ignores invaders' hits and damage types this body does not take; a player's hit only counts
     * when FighterRules rates it a real blow.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // On the server, invaders' hits are dropped before any other check.
        if (!m_9236_().f_46443_ && PlanetFolk.struckByInvader(this, source)) return false;
        if (!harmable(source)) return false;
        // Player hits are rated only on the server. On the client only the damage type check
        // applies.
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player) {
            // Each player keeps a separate two-long history starting at {-1, -1}. Entries stay for
            // the body's lifetime.
            FighterRules.Blow kind = FighterRules.outsideBlow(blows.computeIfAbsent(player.m_20148_(),
                id -> new long[]{-1L, -1L}), m_9236_().m_46467_(), m_5448_() == player);
            if (kind != FighterRules.Blow.REAL) return false;
        }
        return super.m_6469_(source, amount);
    }

    /** Damage types that may hurt this body. */
    protected boolean harmable(DamageSource source) {
        // Only these two damage types hurt by default; subclasses change the set by overriding.
        return source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_);
    }

    // Inherited mob behaviour switched off for residents.
    public boolean m_6072_() {
        return false;
    }

    public boolean m_6573_(Player player) {
        return false;
    }

    /** Never despawns with distance. */
    public boolean m_6785_(double distance) {
        return false;
    }

    protected boolean m_8028_() {
        return false;
    }

    public boolean m_6935_(Player player) {
        return false;
    }

    public float m_5610_(BlockPos pos, LevelReader level) {
        return 0f;
    }

    public int m_213860_() {
        return 0;
    }

    /** Residents are allied with each other. */
    public boolean m_7307_(Entity other) {
        // Any two residents count as allied, whatever their type.
        return other instanceof SagaResident || super.m_7307_(other);
    }

    /** Only residents, hostiles, or a mob the resident hurt may target a resident. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        if (!(event.getNewTarget() instanceof SagaResident body)) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        LivingEntity by = event.getEntity();
        if (!(by instanceof SagaResident) && !(by instanceof Enemy) &&
            by.m_21188_() != body) event.setCanceled(true);
    }

    /** Ki shots fired by residents break blocks only if the config allows it. */
    @SubscribeEvent
    public static void onShot(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof AbstractKiProjectile shot)) return;
        if (!(shot.m_19749_() instanceof SagaResident)) return;
        // Set when the shot joins the level, so a config change affects only shots fired later.
        shot.setBlockDestructionEnabled(FighterConfig.npcKiBreaksBlocks());
    }
}
