// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializers (Minecraft can't be had here).
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** The serializers of the synched value types. */
public final class EntityDataSerializers {
    private EntityDataSerializers() {
    }

    /**
     * Minecraft's class declares many more serializers and registers each with a network id; none
     * is registered here.
     */
    public static final EntityDataSerializer<Byte> f_135027_ =
            EntityDataSerializer.of((b, v) -> b.writeByte(v), b -> b.readByte(), UnaryOperator.identity());
    public static final EntityDataSerializer<Integer> f_135028_ =
            EntityDataSerializer.of((b, v) -> b.m_130130_(v), b -> b.m_130242_(), UnaryOperator.identity());
    public static final EntityDataSerializer<Long> f_244073_ =
            EntityDataSerializer.of((b, v) -> b.m_130103_(v), b -> b.m_130258_(), UnaryOperator.identity());
    public static final EntityDataSerializer<Float> f_135029_ =
            EntityDataSerializer.of((b, v) -> b.writeFloat(v), b -> b.readFloat(), UnaryOperator.identity());
    public static final EntityDataSerializer<String> f_135030_ =
            EntityDataSerializer.of((b, v) -> b.m_130070_(v), b -> b.m_130277_(), UnaryOperator.identity());
    public static final EntityDataSerializer<Boolean> f_135035_ =
            EntityDataSerializer.of((b, v) -> b.writeBoolean(v), b -> b.readBoolean(), UnaryOperator.identity());
    public static final EntityDataSerializer<Optional<BlockPos>> f_135039_ = EntityDataSerializer.of(
            (b, v) -> {
                b.writeBoolean(v.isPresent());
                v.ifPresent(b::m_130064_);
            },
            b -> b.readBoolean() ? Optional.of(b.m_130135_()) : Optional.empty(), UnaryOperator.identity());
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = EntityDataSerializer.of(
            (b, v) -> {
                b.writeBoolean(v.isPresent());
                v.ifPresent(b::m_130077_);
            },
            b -> b.readBoolean() ? Optional.of(b.m_130259_()) : Optional.empty(), UnaryOperator.identity());
    public static final EntityDataSerializer<CompoundTag> f_135042_ =
            EntityDataSerializer.of((b, v) -> b.m_130079_(v), b -> b.m_130260_(), CompoundTag::m_6426_);
}
