package com.nornelio.dmzsparking.entity;

import com.nornelio.dmzsparking.living.NamedLife;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

import org.jetbrains.annotations.Nullable;

public class VegetaFigure extends SparkingSagaEntity
{
	/**
	 * Home radius in blocks, passed to m_21446_ in setHome.
	 */
	static final int ROAM = 5;

	@Nullable private BlockPos home;

	@Nullable private UUID testRun;

	@Nullable
	private BlockPos bed;

	private long bedTriedUntil;

	public VegetaFigure(EntityType<? extends Monster> type, Level level)
	{
		super(type, level);
		m_21530_();
		// Runs after the super constructor, so the figure stays grounded whatever the build data
		// allows.
		setCanFly(false);
		AttributeInstance reach = m_21051_(Attributes.f_22277_);
		// Raised to at least 48 and never lowered. A missing attribute is left as it is.
		if (reach != null && reach.m_22115_() < 48) reach.m_22100_(48);
	}

	/** The test run this figure belongs to. */
	public void setTestRun(UUID run) { this.testRun = run; }
	@Nullable public UUID testRun() { return testRun; }
	
	public void setHome(BlockPos at)
	{
		this.home = at.m_7949_();
		m_21446_(this.home, ROAM); // keeps the stroll within ROAM blocks of home
	}

	/** The bed the figure sleeps in at night. Null = no bed. */
	public void setBed(@Nullable BlockPos at) { this.bed = at == null ? null : at.m_7949_(); }
	@Nullable public BlockPos bed() { return bed; }

	@Override
	protected void m_8099_()
	{
		f_21345_.m_25352_(0, new FloatGoal(this));
		f_21345_.m_25352_(1, new SleepGoal());
		f_21345_.m_25352_(2, new BackHomeGoal());
		// strolls only once a home is set and while awake
		f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.6)
		{
			@Override
			public boolean m_8036_() { return home != null && !m_5803_() && super.m_8036_(); }
		});
		// looks around only while standing still
		f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F)
		{
			@Override public boolean m_8036_() { return m_21573_().m_26571_() && !m_5803_() && super.m_8036_(); }
			@Override public boolean m_8045_() { return m_21573_().m_26571_() && super.m_8045_(); }
		});
		f_21345_.m_25352_(7, new RandomLookAroundGoal(this)
		{
			@Override public boolean m_8036_() { return m_21573_().m_26571_() && !m_5803_() && super.m_8036_(); }
			@Override public boolean m_8045_() { return m_21573_().m_26571_() && super.m_8045_(); }
		});
	}

	/** The bed's chunk is loaded, it is the head of a bed, and it is free or already taken by this figure. */
	private boolean bedReady()
	{
		if (bed == null) return false;
		// Shifting right by 4 gives chunk coordinates: x = 37 gives chunk 2, and x = -1 gives
		// chunk -1.
		if (m_9236_().m_7726_().m_7131_(bed.m_123341_() >> 4, bed.m_123343_() >> 4) == null) return false;
		BlockState state = m_9236_().m_8055_(bed);
		if (!(state.m_60734_() instanceof BedBlock) || state.m_61143_(BedBlock.f_49440_) != BedPart.HEAD) return false;
		// An occupied bed still counts when m_21257_() points at this same position.
		return !state.m_61143_(BedBlock.f_49441_) || bed.equals(m_21257_().orElse(null));
	}

	public boolean wantsBed()
	{
		// Uses the same conditions as SleepGoal.m_8036_ apart from the m_20159_ check.
		return !m_9236_().f_46443_ && m_9236_().m_46467_() >= bedTriedUntil && night() && bedReady();
	}

	private boolean night() { return NamedLife.bedtime(m_9236_().m_46468_()); }

	/**
	 * Goes to bed at night: walks to the bed, lies down once close enough,
	 * and wakes up when the goal stops.
	 */
	final class SleepGoal extends Goal
	{
		/** Ticks spent walking to the bed before giving up. */
		private static final int PATIENCE = 30 * 20;
		private int walked;

		SleepGoal()
		{
			m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
		}

		public boolean m_8036_()
		{
			return !m_9236_().f_46443_ && m_9236_().m_46467_() >= bedTriedUntil && !m_20159_() && night() && bedReady();
		}

		public boolean m_8045_()
		{
			// PATIENCE is 600 ticks. Once lying down, m_8037_ returns early and walked stops
			// growing, so sleep lasts while night and bedReady hold.
			return night() && bedReady() && walked < PATIENCE;
		}

		@Override
		public void m_8056_()
		{
			walked = 0;
			// bed is non-null here because m_8036_ required bedReady.
			m_21573_().m_26519_(bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5, 0.6);
		}

		@Override
		public void m_8037_()
		{
			if (m_5803_()) return;
			BlockPos bedPos = bed;
			// Within reach of the bed: navigation stops and the figure lies down at that position.
			if (bedPos.m_203195_(m_20182_(), 2))
			{
				m_21573_().m_26573_();
				m_5802_(bedPos);
				return;
			}
			// every 40 ticks the path is issued again if navigation has stopped
			if (++walked % 40 == 0 && m_21573_().m_26571_())
				m_21573_().m_26519_(bedPos.m_123341_() + 0.5, bedPos.m_123342_(), bedPos.m_123343_() + 0.5, 0.6);
			// gave up: the bed is not tried again for 2400 ticks
			if (walked >= PATIENCE) bedTriedUntil = m_9236_().m_46467_() + 2400L;
		}

		@Override
		public boolean m_183429_() { return true; }

		@Override
		public void m_8041_()
		{
			// Ending the goal always wakes the figure, including when PATIENCE runs out or the bed
			// becomes unusable.
			if (m_5803_()) m_5796_(); // wake up
			m_21573_().m_26573_();
		}
	}

	/**
	 * Walks back home when awake, outside its home range and standing still.
	 */
	final class BackHomeGoal extends Goal
	{
		BackHomeGoal() { m_7021_(EnumSet.of(Goal.Flag.MOVE)); }

		@Override
		public boolean m_8036_()
		{
			// Reads home into a local before testing it.
			BlockPos h = home;
			// not at night: then the sleep goal takes over
			return h != null && !night() && !m_5803_() && !m_21533_() && m_21573_().m_26571_();
		}

		@Override
		public boolean m_8045_()
		{
			// Continues only while a path is active and the figure is still outside its home
			// range.
			return !m_21573_().m_26571_() && !m_21533_();
		}

		@Override
		public void m_8056_()
		{
			BlockPos h = home;
			// h is non-null because m_8036_ checked it, and only setHome assigns home.
			m_21573_().m_26519_(h.m_123341_() + 0.5, h.m_123342_(), h.m_123343_() + 0.5, 0.6);
		}
	}

	/** Wakes up once it is no longer night. */
	@Override
	protected void m_8024_()
	{
		super.m_8024_();
		// Wakes at day even when SleepGoal is not running.
		if (m_5803_() && !night()) m_5796_();
	}

	/** Never takes a target. */
	@Override public void m_6710_(@Nullable net.minecraft.world.entity.LivingEntity target)
	{
		// Every call passes null, so any target handed in is dropped.
		super.m_6710_(null);
	}

	/** Only damage in the DamageTypeTags.f_268738_ tag can hurt it. */
	@Override public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source)
	{
		// Reads inverted: every source outside the tag counts as invulnerable. Sources inside the
		// tag defer to the inherited rule.
		return !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_) || super.m_6673_(source);
	}

	/* Damage it is invulnerable to is ignored entirely. */
	@Override public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount)
	{
		return !m_6673_(source) && super.m_6469_(source, amount);
	}

	/** Never despawns when far away. */
	public boolean m_6785_(double distance) { return false; }

	public boolean m_6072_() { return false; }

	protected boolean m_8028_() { return false; }

	@Override
	public void m_7380_(CompoundTag tag)
	{
		super.m_7380_(tag);
		// Only home and testRun are saved; bed and bedTriedUntil are not written and are lost on
		// reload.
		if (home != null) tag.m_128365_("heim", NbtUtils.m_129224_(home));
		if (testRun != null) tag.m_128362_("testlauf", testRun);
	}

	@Override
	public void m_7378_(CompoundTag tag)
	{
		super.m_7378_(tag);
		// Goes through setHome, so loading also restores the ROAM restriction around home.
		if (tag.m_128441_("heim")) setHome(NbtUtils.m_129239_(tag.m_128469_("heim")));
		// A tag without "testlauf" clears testRun instead of keeping the old value.
		this.testRun = tag.m_128403_("testlauf") ? tag.m_128342_("testlauf") : null;
	}
}
