// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState (Minecraft can't be had here).
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with property values (canonical per combination, so == works). */
public class BlockState extends BlockBehaviour.BlockStateBase {
    /** A state as data files give it: "Name" and the "Properties" by name (unknown ones are skipped). */
    public static final com.mojang.serialization.Codec<BlockState> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            com.mojang.serialization.Codec.STRING.fieldOf("Name").forGetter(s -> String.valueOf(
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(s.getBlock()))),
            com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING, com.mojang.serialization.Codec.STRING)
                    .optionalFieldOf("Properties", Map.of()).forGetter(s -> Map.of())
    ).apply(i, (name, properties) -> {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128359_("Name", name);
        net.minecraft.nbt.CompoundTag props = new net.minecraft.nbt.CompoundTag();
        properties.forEach(props::m_128359_);
        tag.m_128365_("Properties", props);
        return net.minecraft.nbt.NbtUtils.m_247651_((net.minecraft.core.MappedRegistry<net.minecraft.world.level.block.Block>)
                net.minecraft.core.registries.BuiltInRegistries.f_256975_, tag);
    }));

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }
}
