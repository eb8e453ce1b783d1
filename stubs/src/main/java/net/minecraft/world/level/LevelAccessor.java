// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelAccessor (Minecraft can't be had here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;

/** Reading and writing a level. */
public interface LevelAccessor extends LevelReader {
    /** Sets the block; returns whether anything changed. Flags as in Minecraft (ignored beyond that here). */
    boolean m_7731_(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_7731_(pos, state, flags, 512); }
    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return m_7731_(pos, state, flags); }

    default boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    default boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return m_46597_(pos, state); }

    /** Replaces the block with its fluid (air when none). */
    default boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, m_6425_(pos).createLegacyBlock(), 3 | (moving ? 64 : 0));
    }
    default boolean removeBlock(BlockPos pos, boolean moving) { return m_7471_(pos, moving); }

    boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursionLeft);

    default boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) { return m_7740_(pos, drop, breaker, 512); }
    default boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) { return m_46953_(pos, drop, breaker); }

    default boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); }
    default boolean destroyBlock(BlockPos pos, boolean drop) { return m_46961_(pos, drop); }

    boolean m_7967_(Entity entity);
    default boolean addFreshEntity(Entity entity) { return m_7967_(entity); }

    MinecraftServer m_7654_();
    default MinecraftServer getServer() { return m_7654_(); }

    RandomSource m_213780_();
    default RandomSource getRandom() { return m_213780_(); }

    LevelData m_6106_();
    default LevelData getLevelData() { return m_6106_(); }

    default long m_8044_() { return m_6106_().getDayTime(); }
    default long dayTime() { return m_8044_(); }

    /**
     * Always NORMAL in this stub, whatever the level data says, while Minecraft reads the
     * difficulty from the level data.
     */
    default net.minecraft.world.Difficulty m_46791_() { return net.minecraft.world.Difficulty.NORMAL; }
    default net.minecraft.world.Difficulty getDifficulty() { return m_46791_(); }

    /** Notes that the block should tick after {@code delay} ticks. */
    void m_186460_(BlockPos pos, Block block, int delay);
    default void scheduleTick(BlockPos pos, Block block, int delay) { m_186460_(pos, block, delay); }

    /** Notes that the fluid should tick after {@code delay} ticks. */
    void m_186469_(BlockPos pos, Fluid fluid, int delay);
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) { m_186469_(pos, fluid, delay); }

    /**
     * Empty in this stub, so a block update reaches no neighbour; in Minecraft the level passes
     * the update on to the neighbouring blocks.
     */
    default void m_6289_(BlockPos pos, Block block) {
    }
    default void blockUpdated(BlockPos pos, Block block) { m_6289_(pos, block); }

    /**
     * Does nothing in this stub; Minecraft's default passes the event on to the overload that
     * takes a player, with no player.
     */
    default void m_46796_(int type, BlockPos pos, int data) {
    }
    default void levelEvent(int type, BlockPos pos, int data) { m_46796_(type, pos, data); }

    /** Plays a sound at a point; here nobody hears it unless a server level sends it on. */
    default void m_6263_(net.minecraft.world.entity.player.Player player, double x, double y, double z,
                         net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }
    default void playSound(net.minecraft.world.entity.player.Player player, double x, double y, double z,
                           net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_6263_(player, x, y, z, sound, source, volume, pitch);
    }

    /** Plays a sound at the centre of a block. */
    default void m_5594_(net.minecraft.world.entity.player.Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
                         net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }
    default void playSound(net.minecraft.world.entity.player.Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound,
                           net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_5594_(player, pos, sound, source, volume, pitch);
    }

    /** Particles are not drawn here. */
    default void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                         double dx, double dy, double dz) {
    }
    default void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                             double dx, double dy, double dz) {
        m_7106_(particle, x, y, z, dx, dy, dz);
    }

    /**
     * Ignores the position and uses zero inhabited time and zero moon brightness, while
     * Minecraft's level reads both from the chunk and the moon phase.
     */
    default net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance(m_46791_(), m_6106_().getDayTime(), 0L, 0.0F);
    }
    default net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return m_6436_(pos); }
}
