/*
 * A block entity for the anchor block. It stores a ship UUID, the stand strings for the cell and
 * the interior, and an opening end time for each group, and it saves and loads them through the
 * tag methods. On load it registers the position, kind, facing and walkable mask with
 * VehicleRegistry; on a server it also passes the stands to VehicleResize and VehicleInterior. It
 * leaves the registry when removed or when its chunk unloads, and it refreshes the mask when the
 * block state changes. It builds one GeckoLib controller per track of the first two groups. poll
 * compares each group's access state with the last one seen to choose the open or close animation
 * and record the closing time. boneHiddenNow uses that closing time to decide whether a bone is
 * hidden.
 */
package com.nornelio.dmzsparking.vehicle;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Blockobjekt des Ankerblocks. Trägt die Schiffs-ID, die Stände von Zelle und
 * Innenraum und steuert die Öffnen-/Schließen-Animationen je Gruppe.
 */
public class VehicleAnchorBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * This speed factor applies while fastForward is set for a group, so an animation that holds
     * its last frame reaches that frame almost at once.
     */
    private static final double FAST_FORWARD = 10000.0;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    UUID ship;

    /** Stand der Zelle, wird beim Laden an VehicleResize gemeldet. */
    String cellStand;
    /** Stand des Innenraums, wird beim Laden an VehicleInterior gemeldet. */
    String interiorStand;

    /** Spielzeit, zu der das Öffnen jeder Gruppe endet (Long.MIN_VALUE: keines). */
    final long[] openingEnds = {Long.MIN_VALUE, Long.MIN_VALUE};
    /**
     * This array and shutAt both start at -2^62. In hideClosed, game time minus this value still
     * fits in a long yet exceeds any closeTicks, so a group never seen closing counts as closed
     * long ago.
     */
    final long[] lastMove = {-4611686018427387904L, -4611686018427387904L};

    // Zuletzt gesehener Zugangszustand je Gruppe; treibt die Animationen.
    private final AccessState[] seen = new AccessState[2];
    /**
     * Read by each controller's speed handler, per group.
     */
    private final boolean[] fastForward = new boolean[2];
    /** Spielzeit, zu der die Gruppe zuletzt geschlossen wurde. */
    private final long[] shutAt = {-4611686018427387904L, -4611686018427387904L};

    public VehicleAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(VehicleRegistration.ANCHOR_ENTITY.get(), pos, state);
    }

    /**
     * Returns null once the block is no longer an anchor; onLoad then skips registration.
     */
    public VehicleKind kind() {
        BlockState state = m_58900_();
        return state.m_60734_() instanceof VehicleAnchorBlock
                ? state.m_61143_(VehicleAnchorBlock.KIND) : null;
    }

    public Direction facing() {
        BlockState state = m_58900_();
        // Falls back to NORTH when the block is no longer an anchor, so callers always get a
        // direction.
        return state.m_60734_() instanceof VehicleAnchorBlock
                ? state.m_61143_(VehicleAnchorBlock.f_54117_) : Direction.NORTH;
    }

    public UUID ship() {
        return ship;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        VehicleKind kind = kind();
        // The level can still be null before the entity is attached, and nothing is registered
        // then.
        if (f_58857_ != null && kind != null) {
            // Registration runs on both client and server; only the server passes the stands on.
            VehicleRegistry.add(f_58857_, f_58858_, kind, facing(),
                    VehicleAnchorBlock.walkableMask(m_58900_()));
            if (f_58857_ instanceof ServerLevel serverLevel) {
                VehicleResize.note(serverLevel, f_58858_, kind, cellStand);
                VehicleInterior.note(serverLevel, f_58858_, kind, interiorStand);
            }
        }
    }

    @Override
    public void m_7651_() {
        // Leaves the registry before super, so the position is never left registered after
        // removal.
        if (f_58857_ != null) {
            VehicleRegistry.remove(f_58857_, f_58858_);
        }
        super.m_7651_();
    }

    @Override
    public void onChunkUnloaded() {
        if (f_58857_ != null) {
            VehicleRegistry.remove(f_58857_, f_58858_);
        }
        super.onChunkUnloaded();
    }

    @Override
    public void m_155250_(BlockState state) {
        super.m_155250_(state);
        // Keeps the registry mask current. For example, when group 1 becomes walkable the mask
        // becomes 2.
        if (f_58857_ != null && state.m_60734_() instanceof VehicleAnchorBlock) {
            VehicleRegistry.update(f_58857_, f_58858_, VehicleAnchorBlock.walkableMask(state));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Null fields, and opening ends still at Long.MIN_VALUE, are left out of the tag. The load
        // method reads them back as the same empty values.
        if (ship != null) {
            tag.m_128362_("schiff", ship);
        }
        if (cellStand != null) {
            tag.m_128359_("zellen_stand", cellStand);
        }
        if (interiorStand != null) {
            tag.m_128359_("innen_stand", interiorStand);
        }
        for (int group = 0; group < 2; group++) {
            if (openingEnds[group] != Long.MIN_VALUE) {
                tag.m_128356_("oeffnet_bis_" + group, openingEnds[group]);
            }
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Every field is reset whether or not its key is present, so values from an earlier load
        // never survive.
        ship = tag.m_128403_("schiff") ? tag.m_128342_("schiff") : null;
        cellStand = tag.m_128441_("zellen_stand") ? tag.m_128461_("zellen_stand") : null;
        interiorStand = tag.m_128441_("innen_stand") ? tag.m_128461_("innen_stand") : null;
        for (int group = 0; group < 2; group++) {
            openingEnds[group] = tag.m_128441_("oeffnet_bis_" + group)
                    ? tag.m_128454_("oeffnet_bis_" + group) : Long.MIN_VALUE;
        }
    }

    public CompoundTag m_5995_() {
        // The update tag carries only the ship id. Stands and opening end times stay on the
        // server.
        CompoundTag tag = new CompoundTag();
        if (ship != null) {
            tag.m_128362_("schiff", ship);
        }
        return tag;
    }

    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        // Re-runs the load registration so the client registry reflects the state that just
        // arrived.
        onLoad();
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        super.onDataPacket(connection, packet);
        onLoad();
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Ein Controller je Spur der ersten beiden Gruppen.
        VehicleSpec spec = VehicleSpec.of(kind());
        // With no spec, no controllers are added and the model stays still.
        if (spec == null) {
            return;
        }
        // At most two groups are used, matching the two access properties.
        for (int group = 0; group < Math.min(2, spec.groups().size()); group++) {
            final int groupIndex = group;
            for (String track : spec.groups().get(group).tracks()) {
                RawAnimation openAnim = RawAnimation.begin()
                        .then(track + ".open", Animation.LoopType.HOLD_ON_LAST_FRAME);
                RawAnimation closeAnim = RawAnimation.begin()
                        .then(track + ".close", Animation.LoopType.HOLD_ON_LAST_FRAME);
                // Each track has its own one-element array, so the lambda can keep that track's
                // open or closed memory between polls.
                int[] state = {-1};
                AnimationController<VehicleAnchorBlockEntity> controller = new AnimationController<>(this,
                        track, 0, animationState -> poll(groupIndex, animationState.getController(), openAnim, closeAnim, state));
                // The handler reads fastForward on every call, so a first-look fast-forward
                // applies to all tracks of the group.
                controller.setAnimationSpeedHandler(entity -> entity.fastForward[groupIndex] ? FAST_FORWARD : 1.0);
                controllers.add(controller);
            }
        }
    }

    /**
     * Wählt die Animation einer Spur. state[0]: -1 unbekannt, 0 war offen,
     * 1 seit Beginn zu (dann wird keine Schließen-Animation abgespielt).
     */
    private PlayState poll(int group,
            AnimationController<VehicleAnchorBlockEntity> controller, RawAnimation open,
            RawAnimation close, int[] state) {
        BlockState blockState = m_58900_();
        if (!(blockState.m_60734_() instanceof VehicleAnchorBlock)) {
            // Stops the animation if the block has been replaced.
            return PlayState.STOP;
        }
        AccessState now = blockState.m_61143_(VehicleAnchorBlock.access(group));
        AccessState before = seen[group];
        if (before == null) {
            // Erster Blick: ein bereits offener Zustand wird ohne sichtbare Animation vorgespult.
            fastForward[group] = now.visiblyOpen();
        } else if (before.visiblyOpen() != now.visiblyOpen()) {
            // Echter Wechsel: im normalen Takt abspielen und die Schließzeit merken.
            fastForward[group] = false;
            // The closing time is recorded only on an open-to-closed change, and only while the
            // level is present.
            if (!now.visiblyOpen() && f_58857_ != null) {
                shutAt[group] = f_58857_.m_46467_();
            }
        }
        // seen is shared by all tracks of a group, so only the first track polled after a change
        // detects it. Later tracks see no change and leave fastForward and shutAt as they are.
        seen[group] = now;
        // Example: on a first poll while closed, state becomes 1 and the track stops with no close
        // animation. Opening sets it to 0 and plays open; closing again then plays close.
        if (state[0] < 0) {
            state[0] = now.visiblyOpen() ? 0 : 1;
        }
        if (now.visiblyOpen()) {
            state[0] = 0;
            controller.setAnimation(open);
            return PlayState.CONTINUE;
        }
        if (state[0] == 1) {
            return PlayState.STOP;
        }
        controller.setAnimation(close);
        return PlayState.CONTINUE;
    }

    /**
     * Ob ein Bauteil gerade verborgen ist: nur Bauteile, die eine Gruppe im
     * geschlossenen Zustand verbirgt, und erst nach deren Schließzeit.
     */
    public boolean boneHiddenNow(VehicleSpec spec, String bone) {
        // The first group listing the bone decides, so a bone listed under both groups follows
        // group 0.
        for (int group = 0; group < Math.min(2, spec.groups().size()); group++) {
            VehicleSpec.Group g = spec.groups().get(group);
            if (g.hiddenWhenClosed().contains(bone)) {
                return hideClosed(group, g.closeTicks());
            }
        }
        return false;
    }

    /**
     * Example: closeTicks 20 and shut at tick 100. At tick 115 the difference is 15 < 20, so the
     * bone is shown; from tick 120 on it is hidden. With no level, a closed group hides at once.
     */
    boolean hideClosed(int group, int closeTicks) {
        AccessState seenState = seen[group];
        if (seenState == null) {
            // Erster Blick, noch kein Controller: den Block selbst fragen.
            BlockState state = m_58900_();
            return state.m_60734_() instanceof VehicleAnchorBlock
                    && !state.m_61143_(VehicleAnchorBlock.access(group)).visiblyOpen();
        }
        // Verborgen erst, wenn die Gruppe zu ist und die Schließzeit abgelaufen ist.
        return !seenState.visiblyOpen()
                && (f_58857_ == null || f_58857_.m_46467_() - shutAt[group] >= closeTicks);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** Render-Bereich des animierten Modells. */
    public AABB getRenderBoundingBox() {
        // The box reaches radius+1 horizontally from the block centre and spans the spec's
        // vertical extent plus one block above and below. For example, radius 3 gives ±4 around
        // the centre. With no spec, the box covers only the block itself.
        VehicleSpec spec = VehicleSpec.of(kind());
        BlockPos pos = m_58899_();
        if (spec == null) {
            return new AABB(pos);
        }
        double radius = spec.radius() + 1.0;
        return new AABB(pos.m_123341_() + 0.5 - radius, pos.m_123342_() + spec.extent().f_82289_ - 1.0,
                pos.m_123343_() + 0.5 - radius, pos.m_123341_() + 0.5 + radius,
                pos.m_123342_() + spec.extent().f_82292_ + 1.0, pos.m_123343_() + 0.5 + radius);
    }
}
