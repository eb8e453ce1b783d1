/*
 * Defines a saga enemy whose behaviour is chosen per entity type from BuildSpec build data,
 * CombatProfiles and two static maps. The constructor applies flight, scale and the combat profile
 * once, while the model, hitbox, core size and melee reach overrides read BuildSpec again on each
 * call. Transformations chain by registry path through TRANSFORM, and each target is resolved in
 * the dmzsparking namespace. Textures are remapped through OWN_TEXTURE, keyed by the parent's
 * default texture name. Ticks also advance a BossKits.Run state held in the kit field, and riding
 * a ThroneSeat swaps in the sitting pose and animation.
 */
package com.nornelio.dmzsparking.entity;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;
import com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.testbau.ThroneSeat;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Saga enemy whose build data (flight, size, model, hitbox zones, reach), combat profile,
 * transformations and textures are looked up by its entity type.
 */
public class SparkingSagaEntity extends DBSagasEntity
{

    public SparkingSagaEntity(EntityType<? extends Monster> type, Level level)
    {
        // The parent constructor runs first, so setCanFly and setScaleVal below override whatever
        // it set up.
        super(type, level);
        // Build data decides flight and size; the combat profile is keyed by the registry path.
        BuildSpec.Detail detail = BuildSpec.of(type);
        // A type with no build data flies by default; only a Detail whose flies() is false keeps
        // it grounded.
        setCanFly(detail == null || detail.flies());
        // A size of exactly 1.0 skips the call, leaving the parent's scale untouched.
        if (detail != null && detail.size() != 1.0F) setScaleVal(detail.size());
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // A type missing from the registry gets no combat profile and keeps the attribute values
        // from values().
        if (key != null) CombatProfiles.apply(key.m_135815_(), this);
    }

	// ===== Transformations: registry path -> next stage =====

	private static final Map<String, String> TRANSFORM = Map.of(
			"saga_tk_toppo", "saga_tk_toppo_god",
			"saga_u6_frost", "saga_u6_frost_final",
			"saga_u6_cabba", "saga_u6_cabba_ssj",
			"saga_u9_bergamo", "saga_u9_bergamo_giant",
			"saga_u4_ganos", "saga_u4_ganos_true",
			"saga_tk_kale", "saga_tk_kale_berserk");
	
	private String nextLevel()
	{
		// Reads the key from this entity's own type, so a transformed stage looks up its own entry
		// rather than the stage before it.
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(m_6095_());
		// Only the path is matched, not the namespace; for example "saga_u6_frost" gives
		// "saga_u6_frost_final", while "saga_u6_frost_final" has no entry and gives null, ending
		// the chain.
		return key == null ? null : TRANSFORM.get(key.m_135815_());
	}

	protected boolean hasTransformation()
	{

		// True only for the six paths that are keys in TRANSFORM, whether or not the target type
		// is actually registered.
		return nextLevel() != null;
	}

	/**
	 * The warnings are suppressed for the raw cast in the return statement.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public EntityType<? extends DBSagasEntity> getNextTransform()
	{
		// The next stage is null when the type has no registry key or no TRANSFORM entry.
		String level = nextLevel();
		if (level == null) return null;
		// The target is always resolved under "dmzsparking", whatever namespace the current type
		// is registered in.
		EntityType<?> target = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.fromNamespaceAndPath("dmzsparking", level));
		// A mapped name with no registered type is logged here instead of being returned as a
		// missing type.
		if (target == null)
		{
			DMZSparking.LOGGER.warn("[Enemies] Transformation target {} does not exist - {} stays in its first stage.", level, m_6095_());
			return null;
		}
		// The registry value is typed EntityType<?>, so a raw cast is needed to return it as a
		// DBSagasEntity type; nothing checks that the target really builds a DBSagasEntity.
		return (EntityType) target;
	}

	/** Model from the build data, otherwise the default one. */
	@Override
	public String getGeckolibModelName()
	{
		// The build data is looked up on every call, not cached from the constructor.
		BuildSpec.Detail detail = BuildSpec.of(m_6095_());
		// The default model is used both when there is no build data and when the Detail has no
		// model set.
		return detail != null && detail.model() != null ? detail.model() : super.getGeckolibModelName();
	}
	
	public static AttributeSupplier.Builder values()
	{
		// These are shared base values for the class. Each m_22268_ call sets one attribute on top
		// of Monster.m_33035_, and the constructor may then adjust values through CombatProfiles.
		return Monster.m_33035_()
				.m_22268_(Attributes.f_22276_, 200.0D)          // max health
				.m_22268_(Attributes.f_22279_, 0.25D)           // movement speed
				.m_22268_(Attributes.f_22281_, 20.0D)           // attack damage
				.m_22268_(Attributes.f_22277_, 24.0D)           // follow range
				.m_22268_(Attributes.f_22278_, 0.60D);          // knockback resistance
	}

    // ===== Hitbox =====

    /** Hitbox zones are used when the build data asks for them. */
    public boolean hasHitboxParts()
    {
        BuildSpec.Detail detail = BuildSpec.of(m_6095_());
        // Without build data there are no hitbox zones.
        return detail != null && detail.hitZones();
    }

    protected DBSagasPart[] createHitboxParts()
    {
        // The parts are built by BuildSpec from this entity. It relies on the same build data that
        // hasHitboxParts and getCoreDimensions check, so the three stay consistent.
        return BuildSpec.hitZones(this);
    }

    /** With hitbox zones the core hitbox is sized from the build data. */
    @Override
    protected EntityDimensions getCoreDimensions()
    {
        BuildSpec.Detail detail = BuildSpec.of(m_6095_());
        // The core size comes from build data only under the same condition as hasHitboxParts, so
        // the core and the zones are switched on together.
        return (detail != null && detail.hitZones()) ? BuildSpec.coreSize(detail) : super.getCoreDimensions();
    }

    // ===== Pose =====
	/** Riding a ThroneSeat counts as the sleep pose and plays the sitting animation. */

    @Override
    public boolean isInSleepPose()
    {
        // The ThroneSeat test comes first, so sitting on one counts as the sleep pose even when
        // the parent would say otherwise.
        return m_20202_() instanceof ThroneSeat || super.isInSleepPose();
    }

    @Override
    public RawAnimation getSleepAnimation()
    {
        // Uses the same vehicle test as isInSleepPose, so the pose and the animation change
        // together when the entity mounts or leaves a seat.
        return m_20202_() instanceof ThroneSeat ? DBSagasAnimations.ANIM_GOMAH_SIT
                : super.getSleepAnimation();
    }

    @Override
    public void m_8119_()
    {
        // The parent tick runs before the boss kit, so the kit sees this tick's updated state.
        super.m_8119_();
        // Runs only when the level's f_46443_ flag is false. The field is replaced by whatever
        // BossKits.tick returns, which carries the Run state from one tick to the next, starting
        // from null.
        if (!m_9236_().f_46443_) kit = BossKits.tick(this, kit);
    }


    /**
     * Null until BossKits.tick first returns a Run, and it is not written to saved data anywhere
     * here.
     */
    private BossKits.Run kit;

    /** A melee goal with the reach from the build data, if one is set. */
    @Override
    protected void m_8099_()
    {
        // The parent's goals are registered first, and the melee goal below is added alongside
        // them.
        super.m_8099_();
        BuildSpec.Detail detail = BuildSpec.of(m_6095_());
        // A missing Detail or a reach of zero or less leaves only the parent's goals in place.
        if (detail == null || detail.reachDistance() <= 0) return;
        // Copied into a final local so the anonymous goal can capture it, which fixes the reach at
        // the moment goals are registered.
        final double reachDistance = detail.reachDistance();
        // Priority 3, movement speed modifier 1.8, and false so the goal does not keep chasing a
        // target it can no longer see.
        f_21345_.m_25352_(3, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.8, false)
        {
            @Override protected double m_6639_(net.minecraft.world.entity.LivingEntity target)
            {
                // Returns the build-data value unchanged for every target, whatever its size.
                return reachDistance;
            }
        });
    }

    // ===== Textures: default texture name -> own texture =====
	
	private static final Map<String, String> OWN_TEXTURE = Map.ofEntries(
			Map.entry("saga_gogeta_ssj","dmzsparking_gogeta_ssj"),
			Map.entry("saga_mv_paragus","dmzsparking_paragus_vampa"),
			Map.entry("saga_beerus","dmzsparking_beerus"),
			Map.entry("saga_whis","dmzsparking_whis"),
			Map.entry("saga_super_pilaf","saga_cl_pilaf"),
            Map.entry("saga_super_mai","saga_cl_mai"),
            Map.entry("saga_super_shu","saga_cl_shu"),
			Map.entry("saga_super_goku","dmzsparking_goku_super"),
			Map.entry("saga_super_goku_ssg","dmzsparking_goku_ssg"),
			Map.entry("saga_super_goku_whis","dmzsparking_goku_whis"),
			Map.entry("saga_super_vegeta_whis","dmzsparking_vegeta_whis"),
			Map.entry("saga_rof_sorbet","dmzsparking_sorbet"),
			Map.entry("saga_rof_shisami","dmzsparking_shisami"),
			Map.entry("saga_rof_tagoma","dmzsparking_tagoma"),
			Map.entry("saga_rof_golden_frieza","dmzsparking_golden_frieza"),
			Map.entry("saga_super_champa","dmzsparking_champa"),
			Map.entry("saga_super_vados","dmzsparking_vados"),
			Map.entry("saga_super_gohan","dmzsparking_gohan_super"),
			Map.entry("saga_super_tien","dmzsparking_tien_super"),
			Map.entry("saga_super_roshi","dmzsparking_roshi_super"),
			Map.entry("saga_super_goten","dmzsparking_goten_super"),
			Map.entry("saga_super_trunks","dmzsparking_trunks_super"),
			Map.entry("saga_super_vegeta","dmzsparking_vegeta_super"),
			Map.entry("saga_super_goku_ssb","dmzsparking_goku_ssb"),
			Map.entry("saga_super_vegeta_ssb","dmzsparking_vegeta_ssb"),
			Map.entry("saga_super_gohan_ssj","dmzsparking_gohan_ssj"),
			Map.entry("saga_bubbles","dmzsparking_bubbles"),
			Map.entry("saga_gregory","dmzsparking_gregory"),
			Map.entry("saga_bulma_classic","dmzsparking_bulma_classic"),
			Map.entry("saga_bulma_namek","dmzsparking_bulma_namek"),
			Map.entry("saga_bulma_android","dmzsparking_bulma_android"),
			Map.entry("saga_bulma_buu","dmzsparking_bulma_buu"),
			Map.entry("saga_bulma_gt","dmzsparking_bulma_gt"),
			Map.entry("saga_u6_frost","dmzsparking_frost"),
			Map.entry("saga_u6_frost_final","dmzsparking_frost_final"),
			Map.entry("saga_u6_cabba","dmzsparking_cabba"),
			Map.entry("saga_u6_cabba_ssj","dmzsparking_cabba_ssj"),
			Map.entry("saga_hit","dmzsparking_hit"),
			Map.entry("saga_super_jaco","dmzsparking_jaco"),
			Map.entry("saga_super_zeno","dmzsparking_zeno"),
			Map.entry("saga_super_grand_priest","dmzsparking_grand_priest"),
			Map.entry("saga_super_zeno_guard","dmzsparking_zeno_guard"),
			Map.entry("saga_u6_botamo","dmzsparking_botamo"),
			Map.entry("saga_u6_geppuman","saga_slug_soldier"),
			Map.entry("saga_super_zuno","dmzsparking_zuno"),
			Map.entry("saga_goku_black","dmzsparking_goku_black"),
			Map.entry("saga_goku_black_rose","dmzsparking_goku_black_rose"),
			Map.entry("saga_zamasu","dmzsparking_zamasu"),
			Map.entry("saga_zamasu_fused","dmzsparking_zamasu_fused"),
			Map.entry("saga_zamasu_mutated","dmzsparking_zamasu_mutated"),
			Map.entry("saga_super_future_mai","dmzsparking_future_mai"),
			Map.entry("saga_super_gowasu","dmzsparking_gowasu"),
			Map.entry("saga_super_future_zeno","dmzsparking_future_zeno"),
			Map.entry("saga_super_vegito_ssb","dmzsparking_vegito_ssb"),
			Map.entry("saga_super_gogeta","dmzsparking_gogeta_super"),
			Map.entry("saga_super_gogeta_ssb","dmzsparking_gogeta_super_ssb"),
			Map.entry("saga_super_gohan_beast","dmzsparking_gohan_beast"),
			Map.entry("saga_super_a17_ranger","dmzsparking_a17_ranger"),
			Map.entry("saga_super_a18_top","dmzsparking_a18_top"),
			Map.entry("saga_super_a18_party","dmzsparking_a18_party"),
			Map.entry("saga_super_goku_farmer","dmzsparking_goku_farmer"),
			Map.entry("saga_super_goku_sab","dmzsparking_goku_sab"),
			Map.entry("saga_super_vegeta_jacke","dmzsparking_vegeta_jacke"),
			Map.entry("saga_super_bulma_ski","dmzsparking_bulma_ski"),
			Map.entry("saga_super_monaka","dmzsparking_monaka"),
			Map.entry("saga_super_broly","dmzsparking_broly_base"),
			// the giant form shares the ikari texture
			Map.entry("saga_super_broly_ikari","dmzsparking_broly_ikari"),
			Map.entry("saga_super_broly_giant","dmzsparking_broly_ikari"),
			Map.entry("saga_super_broly_ssj","dmzsparking_broly_ssj"),
			Map.entry("saga_super_broly_lssj","dmzsparking_broly_lssj"),
			Map.entry("saga_super_gamma1","dmzsparking_gamma1"),
			Map.entry("saga_super_gamma2","dmzsparking_gamma2"),
			Map.entry("saga_super_cell_max","dmzsparking_cell_max"),
			Map.entry("saga_super_pan","dmzsparking_pan"),
			// both Piccolo forms share one texture
			Map.entry("saga_super_piccolo_orange","saga_piccolo_kami_109"),
			Map.entry("saga_super_piccolo_giant","saga_piccolo_kami_109"),
			Map.entry("saga_u9_basil","dmzsparking_basil"),
			Map.entry("saga_u9_lavender","dmzsparking_lavender"),
			Map.entry("saga_u9_bergamo","dmzsparking_bergamo"),
			Map.entry("saga_u9_bergamo_giant","dmzsparking_bergamo_giant"),
			Map.entry("saga_u10_dium","dmzsparking_dium"),
			Map.entry("saga_u4_shosa","dmzsparking_shosa"),
			Map.entry("saga_u4_majora","dmzsparking_majora"),
			Map.entry("saga_u4_dercori","dmzsparking_dercori"),
			Map.entry("saga_u4_ganos","dmzsparking_ganos"),
			Map.entry("saga_u4_ganos_true","dmzsparking_ganos_true"),
			Map.entry("saga_u4_monna","dmzsparking_monna"),
			Map.entry("saga_u11_kahseral","dmzsparking_kahseral"),
			Map.entry("saga_tk_toppo","dmzsparking_toppo"),
			Map.entry("saga_tk_toppo_god","dmzsparking_toppo_god"),
			Map.entry("saga_tk_dyspo","dmzsparking_dyspo"),
			Map.entry("saga_jiren","dmzsparking_jiren"),
			// fp: full power
			Map.entry("saga_jiren_fp","dmzsparking_jiren_full"),
			Map.entry("saga_u2_ribrianne","dmzsparking_ribrianne"),
			Map.entry("saga_u2_roasie","dmzsparking_roasie"),
			Map.entry("saga_u2_prum","dmzsparking_prum"),
			Map.entry("saga_u2_harmira","dmzsparking_harmira"),
			Map.entry("saga_u2_zirloin","dmzsparking_zirloin"),
			Map.entry("saga_u2_rabanra","dmzsparking_rabanra"),
			Map.entry("saga_u2_zarbuto","dmzsparking_zarbuto"),
			Map.entry("saga_u6_saonel","dmzsparking_saonel"),
			Map.entry("saga_u6_pilina","dmzsparking_pilina"),
			Map.entry("saga_u6_magetta","dmzsparking_magetta"),
			// the _top variants reuse the existing textures
			Map.entry("saga_u6_frost_top","dmzsparking_frost_final"),
			Map.entry("saga_u6_magetta_top","dmzsparking_magetta"),
			Map.entry("saga_u6_cabba_top","dmzsparking_cabba"),
			Map.entry("saga_hit_top","dmzsparking_hit"),
			Map.entry("saga_tk_caulifla","dmzsparking_caulifla"),
			Map.entry("saga_tk_kale","dmzsparking_kale"),
			Map.entry("saga_tk_kale_berserk","dmzsparking_kale_berserk"),
			Map.entry("saga_tk_kefla","dmzsparking_kefla"),
			Map.entry("saga_u3_agnilasa","dmzsparking_agnilasa"),
			Map.entry("saga_super_gohan_top","dmzsparking_gohan_top"),
			Map.entry("saga_top_student","saga_nam"),
			Map.entry("saga_top_assassin","saga_bujin")
			);

    @Override
    public String getGeckolibTextureName()
    {
        // The key is the parent's default texture name, not the registry path; for example
        // "saga_super_broly_giant" maps to "dmzsparking_broly_ikari".
        String own = OWN_TEXTURE.get(super.getGeckolibTextureName());
        // Names not in the map fall through to the parent's texture, so a new type keeps its
        // default texture until it gets an entry.
        return own != null ? own : super.getGeckolibTextureName();
    }

}
