package com.nornelio.dmzsparking.place;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.MirroredTags;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The crust is gone - and the balls show themselves. Keeps the reveal tag and spawns
 * the balls as item-display props.
 */
public final class SuperDragonBalls {
    public static final String TAG = "dmzsparking.super_balls_revealed";

    /** The scale the balls are shown at by {@link #showAll}. */
    public static final float GIANT = 14f;

    /** Gold-leaning; rendered with a glow, so a ball on the horizon is not missed. */
    static final int GLOW = 0xFFC844;

    private SuperDragonBalls() {}

    /** The crust has been blown off. Idempotent. */
    public static void crustBlown(ServerPlayer player) {
        // Only the first call sets the tag, syncs it and logs it.
        if (player.m_19880_().contains(TAG)) return;
        player.m_20049_(TAG);
        MirroredTags.send(player);
        DMZSparking.LOGGER.info("[Places] {}: the nameless planet's crust is gone - the four-star ball shows in his sky.",
                player.m_36316_().getName());
    }

    /**
     * A null player counts as not revealed.
     */
    public static boolean revealed(Player player) {
        return player != null && player.m_19880_().contains(TAG);
    }

    /** Key and suffix that mark a prop with its owner in its Forge data. */
    private static final String OWNER_KEY = "dmzsparking.classicCast";
    private static final String PROP = ":super.take.prop";

    /** One ball with the given number of stars, as an item display; null for a bad count or a failed spawn. */
    public static Entity show(ServerLevel level, UUID owner, int stars, Vec3 at, float scale) {
        // Counts outside 1 to 7 have no dball item and return null before anything is built.
        if (stars < 1 || stars > 7) return null;
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", "minecraft:item_display");
        CompoundTag item = new CompoundTag();
        item.m_128359_("id", "dragonminez:dball" + stars);
        item.m_128344_("Count", (byte) 1);
        tag.m_128365_("item", item);
        tag.m_128359_("billboard", "vertical");
        // Glowing in its own colour, at full light.
        tag.m_128379_("Glowing", true);
        tag.m_128405_("glow_color_override", GLOW);
        CompoundTag light = new CompoundTag();
        // 15 is full light for both sky and block, so the ball is never drawn dark.
        light.m_128405_("sky", 15);
        light.m_128405_("block", 15);
        tag.m_128365_("brightness", light);
        // Changes to the transformation are eased over 200 ticks instead of jumping.
        tag.m_128405_("interpolation_duration", 200);
        CompoundTag transform = new CompoundTag();
        // The quaternion (0, 0, 0, 1) means no rotation.
        transform.m_128365_("left_rotation", floats(0f, 0f, 0f, 1f));
        transform.m_128365_("right_rotation", floats(0f, 0f, 0f, 1f));
        transform.m_128365_("translation", floats(0f, 0f, 0f));
        transform.m_128365_("scale", floats(scale, scale, scale));
        tag.m_128365_("transformation", transform);
        // The owner's key on Forge data, so the prop can be found again.
        CompoundTag forge = new CompoundTag();
        // The value is the owner's UUID followed by PROP, for example "<uuid>:super.take.prop".
        forge.m_128359_(OWNER_KEY, owner + PROP);
        tag.m_128365_("ForgeData", forge);

        // The callback places the entity at `at` before it is added to the level.
        Entity ball = EntityType.m_20645_(tag, level, e -> {
            e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
            return e;
        });
        // If the level refuses the entity, null is returned, the same as a failed build.
        return ball != null && level.m_7967_(ball) ? ball : null;
    }

    /** All seven, on a ring around the centre, raised by up. */
    public static List<Entity> showAll(ServerLevel level, UUID owner, Vec3 centre, double radius, double up) {
        List<Entity> out = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            // The angle is 2π·i/7, so the balls sit about 51.4° apart. Ball 7 lands at 2π, the
            // spot that ball 0 would take.
            double a = 2 * Math.PI * i / 7;
            Entity e = show(level, owner, i,
                    centre.m_82520_(Math.cos(a) * radius, up, Math.sin(a) * radius), GIANT);
            // Failed spawns are skipped, so the list can hold fewer than seven.
            if (e != null) out.add(e);
        }
        return out;
    }

    private static ListTag floats(float... v) {
        ListTag list = new ListTag();
        for (float f : v) list.add(FloatTag.m_128566_(f));
        return list;
    }

    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // Without TAG in LISTED, the client never sees the crust as gone.
        if (!MirroredTags.LISTED.contains(TAG)) {
            out.add("super dragon balls: the client never learns that the crust is gone"
                    + " - the fourth ball never shows");
        }
        return out;
    }
}
