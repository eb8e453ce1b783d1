// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents (Minecraft can't be had here).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * The vanilla sounds the mod plays, registered in the sound registry. Their real ids are not
 * known here, so each is registered as minecraft:<its field name>.
 */
public final class SoundEvents {
    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        // Vanilla sound ids are dotted paths such as entity.player.levelup, but this stub uses the
        // field name itself as the path. A sound looked up by its vanilla id is therefore a
        // different key and will not find these entries.
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return Registry.register(BuiltInRegistries.f_256894_, id, SoundEvent.m_262824_(id));
    }

    @SuppressWarnings("unchecked")
    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        return (Holder.Reference<SoundEvent>) BuiltInRegistries.f_256894_.m_263177_(register(name));
    }

    public static final SoundEvent f_11671_ = register("f_11671_");
    public static final SoundEvent f_11736_ = register("f_11736_");
    public static final SoundEvent f_11737_ = register("f_11737_");
    public static final SoundEvent f_11738_ = register("f_11738_");
    public static final SoundEvent f_11739_ = register("f_11739_");
    public static final SoundEvent f_11778_ = register("f_11778_");
    public static final SoundEvent f_11781_ = register("f_11781_");
    public static final SoundEvent f_11839_ = register("f_11839_");
    public static final SoundEvent f_11852_ = register("f_11852_");
    public static final SoundEvent f_11871_ = register("f_11871_");
    public static final SoundEvent f_11874_ = register("f_11874_");
    public static final SoundEvent f_11880_ = register("f_11880_");
    public static final SoundEvent f_11886_ = register("f_11886_");
    public static final SoundEvent f_11894_ = register("f_11894_");
    public static final SoundEvent f_11912_ = register("f_11912_");
    public static final SoundEvent f_11913_ = register("f_11913_");
    public static final SoundEvent f_11917_ = register("f_11917_");
    public static final SoundEvent f_11930_ = register("f_11930_");
    public static final SoundEvent f_11932_ = register("f_11932_");
    public static final SoundEvent f_11934_ = register("f_11934_");
    public static final SoundEvent f_11937_ = register("f_11937_");
    public static final SoundEvent f_11983_ = register("f_11983_");
    public static final SoundEvent f_11990_ = register("f_11990_");
    public static final SoundEvent f_12011_ = register("f_12011_");
    public static final SoundEvent f_12012_ = register("f_12012_");
    public static final SoundEvent f_12055_ = register("f_12055_");
    public static final SoundEvent f_12056_ = register("f_12056_");
    public static final SoundEvent f_12090_ = register("f_12090_");
    public static final Holder.Reference<SoundEvent> f_12170_ = registerForHolder("f_12170_");
    public static final SoundEvent f_12178_ = register("f_12178_");
    public static final Holder.Reference<SoundEvent> f_12210_ = registerForHolder("f_12210_");
    public static final Holder.Reference<SoundEvent> f_12211_ = registerForHolder("f_12211_");
    public static final SoundEvent f_12275_ = register("f_12275_");
    public static final SoundEvent f_12313_ = register("f_12313_");
    public static final SoundEvent f_12316_ = register("f_12316_");
    public static final SoundEvent f_12317_ = register("f_12317_");
    public static final SoundEvent f_12321_ = register("f_12321_");
    public static final SoundEvent f_12346_ = register("f_12346_");
    public static final SoundEvent f_12357_ = register("f_12357_");
    public static final SoundEvent f_12404_ = register("f_12404_");
    public static final SoundEvent f_12442_ = register("f_12442_");
    public static final SoundEvent f_12490_ = register("f_12490_");
    public static final SoundEvent f_12496_ = register("f_12496_");
    public static final SoundEvent f_12509_ = register("f_12509_");
    public static final SoundEvent f_12517_ = register("f_12517_");
    public static final SoundEvent f_12519_ = register("f_12519_");
    public static final SoundEvent f_12635_ = register("f_12635_");
    public static final SoundEvent f_144243_ = register("f_144243_");
    public static final SoundEvent f_215762_ = register("f_215762_");
    public static final SoundEvent f_276532_ = register("f_276532_");
}
