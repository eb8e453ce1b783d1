package com.nornelio.dmzsparking.dragonballs;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;
import com.dragonminez.common.init.block.custom.DragonBallBlock;
import com.dragonminez.server.events.DragonBallsHandler;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the naturally spawning Dragon Balls out of hiding places:
 * <ul>
 *   <li>carried balls are dropped when the player logs out or changes dimension;</li>
 *   <li>balls put into a foreign container slot are taken back into the player's
 *       inventory;</li>
 *   <li>loose balls lying as item entities are remembered (persistently) so the radar
 *       can show them.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BallGuard extends SavedData {

    /**
     * Save-data name; renaming it leaves the stored loose-ball entries behind.
     */
    private static final String NAME = "dmzsparking_lose_kugeln";

    /**
     * Every loose ball of the world with its place - stored, because a ball of an
     * unloaded chunk only exists as an entry.
     */
    private final Map<UUID, CompoundTag> loose = new LinkedHashMap<>();

    /**
     * Instances come only from of() and load().
     */
    private BallGuard() {
    }

    /**
     * The set of a Dragon Ball block item whose set spawns naturally, else null.
     */
    static DragonBallSetDefinition protectedSet(ItemStack stack) {
        // Null or empty stacks, non-block items and blocks other than DragonBallBlock are not
        // balls.
        if (stack == null || stack.m_41619_() || !(stack.m_41720_() instanceof BlockItem item)
                || item.m_40614_() instanceof DragonBallBlock == false)
            return null;

        DragonBallSetDefinition set = DragonBallDefinitions.getBallSetForBlock(item.m_40614_());
        // Sets that do not spawn naturally are not guarded.
        return set != null && set.isNaturalSpawn() ? set : null;
    }

    /**
     * A Dragon Ball of a naturally spawning set.
     */
    public static boolean isProtected(ItemStack stack) {
        return protectedSet(stack) != null;
    }

    /**
     * The indices of the slots that hold a ball.
     */
    static <T> List<Integer> ballSlots(List<T> slots, Predicate<T> ball) {
        // Indices in ascending order; an empty list gives an empty result.
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++)
            if (ball.test(slots.get(i)))
                out.add(i);
        return out;
    }

    /**
     * Drops every carried ball as an item entity at the player's position - out of the
     * inventory and off the cursor of the open menu.
     *
     * @return how many balls were dropped
     */
    static int dropCarried(ServerPlayer player, String why) {
        // Config off: nothing is dropped and 0 is returned.
        if (!SparkingServerConfig.dropBallsOnLeave())
            return 0;

        Inventory inv = player.m_150109_();
        List<ItemStack> stacks = new ArrayList<>();
        // The list index equals the inventory slot number, so the found indices remove from the
        // right slots.
        for (int i = 0; i < inv.m_6643_(); i++)
            stacks.add(inv.m_8020_(i));

        List<ItemStack> out = new ArrayList<>();
        for (int i : ballSlots(stacks, BallGuard::isProtected))
            out.add(inv.m_8016_(i));

        // The cursor stack belongs to the menu, not the inventory. It is cleared after being taken
        // so the ball is not duplicated.
        AbstractContainerMenu menu = player.f_36096_;
        if (menu != null && isProtected(menu.m_142621_())) {
            out.add(menu.m_142621_());
            menu.m_142503_(ItemStack.f_41583_);
        }

        ServerLevel level = player.m_284548_();
        for (ItemStack stack : out) {
            // Zero velocity, so the balls land where the player stood.
            ItemEntity item = new ItemEntity(level, player.m_20185_(), player.m_20186_(),
                    player.m_20189_(), stack, 0, 0, 0);
            item.m_32060_();
            level.m_7967_(item);
        }

        if (!out.isEmpty())
            DMZSparking.LOGGER.info("[Dragon] {} {}: {} Dragon Ball(s) dropped at {} in {}.",
                    player.m_36316_().getName(), why, out.size(), player.m_20183_().m_123344_(),
                    level.m_46472_().m_135782_());
        // Callers use the count to decide whether to tell the player.
        return out.size();
    }

    /**
     * Logging out drops the carried balls.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            dropCarried(player, "logged out");
    }

    /**
     * Dimension change - without this the balls out of another world follow the player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        // LOWEST priority: a travel cancelled by an earlier listener is not delivered here, so no
        // balls drop for a trip that does not happen. Travel within the same dimension is ignored.
        if (event.getEntity() instanceof ServerPlayer player
                && player.m_9236_().m_46472_() != event.getDimension())
            if (dropCarried(player, "left " + player.m_9236_().m_46472_().m_135782_()) > 0)
                player.m_5661_(Component.m_237115_("message.dmzsparking.dragon.balls_dropped")
                        .m_130940_(ChatFormatting.GOLD), false);
    }

    /**
     * Takes balls out of every slot of the menu that is not the player's own inventory
     * and gives them back to the player (inventory, else cursor, else dropped).
     *
     * @return whether any ball was taken back
     */
    public static boolean takeBack(AbstractContainerMenu menu, ServerPlayer player) {
        // Config off, or the player's own inventory menu: nothing is taken back.
        if (!SparkingServerConfig.noBallsInContainers() || menu == player.f_36095_)
            return false;

        // Parallel lists, one entry per menu slot, so the indices foreignBallSlots returns map
        // straight back to menu slots.
        List<Boolean> own = new ArrayList<>();
        List<Boolean> ball = new ArrayList<>();
        for (Slot slot : menu.f_38839_) {
            // A slot is "own" only when its container is the player's inventory object itself.
            own.add(slot.f_40218_ == player.m_150109_());
            ball.add(isProtected(slot.m_7993_()));
        }

        boolean any = false;
        for (int i : foreignBallSlots(own, ball)) {
            Slot slot = menu.f_38839_.get(i);
            // Copied before the slot is cleared; the copy is what goes back to the player.
            ItemStack ball2 = slot.m_7993_().m_41777_();
            slot.m_5852_(ItemStack.f_41583_);

            //into the inventory if there is room; else onto the empty cursor, else dropped
            if (!player.m_150109_().m_36054_(ball2)) {
                // The cursor is used only when empty, so whatever it holds is not overwritten.
                if (menu.m_142621_().m_41619_())
                    menu.m_142503_(ball2);
                else
                    player.m_36176_(ball2, false);
            }
            any = true;
        }

        if (any)
            player.m_5661_(Component.m_237115_("message.dmzsparking.dragon.no_container")
                    .m_130940_(ChatFormatting.GOLD), true);
        return any;
    }

    /**
     * Indices of the slots that hold a ball and do not belong to the player's own
     * inventory.
     */
    static List<Integer> foreignBallSlots(List<Boolean> ownInventory, List<Boolean> ball) {
        List<Integer> out = new ArrayList<>();
        // With lists of unequal length, the surplus entries of the longer one are ignored.
        for (int i = 0; i < Math.min(ownInventory.size(), ball.size()); i++)
            if (ball.get(i) && !ownInventory.get(i))
                out.add(i);
        return out;
    }

    /**
     * Whether a loose ball leaving the level stays remembered: only if Minecraft saves the
     * entity on that removal (chunk unload), or the reason is unknown. On any other
     * removal (pickup, death, dimension change) the entry is dropped.
     */
    static boolean keepOnLeave(Entity.RemovalReason reason) {
        // An unknown (null) reason keeps the entry.
        return reason == null || reason.m_146966_();
    }

    // ==== Loose balls (persistent) ====

    private static BallGuard of(MinecraftServer server) {
        // One instance per server, loaded from NAME or created empty on first use.
        return server.m_129783_().m_8895_().m_164861_(BallGuard::load, BallGuard::new, NAME);
    }

    private static BallGuard load(net.minecraft.nbt.CompoundTag tag) {
        BallGuard guard = new BallGuard();
        net.minecraft.nbt.ListTag list = tag.m_128437_("kugeln", 10);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag e = list.m_128728_(i);
            // Entries without an id are skipped; a later duplicate id replaces the earlier one.
            if (e.m_128403_("id"))
                guard.loose.put(e.m_128342_("id"), e);
        }
        return guard;
    }

    @Override
    public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (net.minecraft.nbt.CompoundTag e : loose.values())
            list.add(e.m_6426_());
        tag.m_128365_("kugeln", list);
        return tag;
    }

    /**
     * Layout read back by load, onLeave and looseForRadar; the keys must stay the same in all four
     * places.
     */
    private static net.minecraft.nbt.CompoundTag entry(UUID id, String set, ResourceLocation dim, BlockPos pos) {
        net.minecraft.nbt.CompoundTag e = new net.minecraft.nbt.CompoundTag();
        e.m_128362_("id", id);
        e.m_128359_("satz", set);
        e.m_128359_("welt", dim.toString());
        e.m_128405_("x", pos.m_123341_());
        e.m_128405_("y", pos.m_123342_());
        e.m_128405_("z", pos.m_123343_());
        return e;
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity item
                && event.getLevel() instanceof ServerLevel level) {
            DragonBallSetDefinition set = protectedSet(item.m_32055_());
            if (set != null) {
                BallGuard guard = of(level.m_7654_());
                // Keyed by entity UUID, so the same entity joining again overwrites its entry
                // instead of adding one.
                guard.loose.put(item.m_20148_(), entry(item.m_20148_(), set.getId(),
                        level.m_46472_().m_135782_(), item.m_20183_()));
                // Marked changed so it is saved; the radar is resynced so clients see the ball.
                guard.m_77762_();
                DragonBallsHandler.syncRadar(level);
            }
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity item
                && event.getLevel() instanceof ServerLevel level) {
            BallGuard guard = of(level.m_7654_());
            // Untracked item entities cause no save and no radar sync.
            if (!guard.loose.containsKey(item.m_20148_()))
                return;

            //unloading: the ball stays, the entry notes the last place.
            //anything else (pickup, death, dimension change): forgotten, unless the entry
            //already belongs to the copy that joined another dimension.
            if (!keepOnLeave(item.m_146911_())) {
                if (!guard.loose.get(item.m_20148_()).m_128461_("welt")
                        .equals(level.m_46472_().m_135782_().toString()))
                    return;
                guard.loose.remove(item.m_20148_());
            } else
                guard.loose.put(item.m_20148_(), entry(item.m_20148_(),
                        guard.loose.get(item.m_20148_()).m_128461_("satz"),
                        level.m_46472_().m_135782_(), item.m_20183_()));
            guard.m_77762_();
            DragonBallsHandler.syncRadar(level);
        }
    }

    /**
     * Positions of all loose balls per set, for the radar. An entry whose chunk is loaded
     * but whose ball entity is gone is removed. Empty while radarShowsDropped is off.
     */
    public static Map<String, List<BlockPos>> looseForRadar(MinecraftServer server) {
        Map<String, List<BlockPos>> out = new LinkedHashMap<>();
        // Config off: empty map, and stored entries are left untouched.
        if (!SparkingServerConfig.radarShowsDropped())
            return out;

        BallGuard guard = of(server);
        boolean dirty = false;

        Iterator<Map.Entry<UUID, CompoundTag>> it = guard.loose.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, CompoundTag> e = it.next();
            CompoundTag tag = e.getValue();
            ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_("welt"));
            ServerLevel level = dim == null ? null
                    : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
            DragonBallSetDefinition set = DragonBallDefinitions.getBallSet(tag.m_128461_("satz"));
            // Unparsable or unknown dimension, or unknown set: skipped but kept.
            if (level == null || set == null)
                continue;

            BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
            Entity live = level.m_8791_(e.getKey());
            if (live instanceof ItemEntity item && item.m_6084_())
                pos = item.m_20183_(); //where the ball is NOW, not where it once was
            else if (level.m_143319_(ChunkPos.m_151388_(pos))) {
                it.remove(); //loaded chunk, no ball: forgotten
                dirty = true;
                continue;
            }

            // Balls in a dimension the set does not support stay stored but are not shown.
            if (set.supportsDimension(level.m_46472_()))
                out.computeIfAbsent(set.getId(), k -> new ArrayList<>()).add(pos);
        }

        // Saved only when an entry was removed; live positions are not written back.
        if (dirty)
            guard.m_77762_();
        return out;
    }

    /**
     * Checks that the hook mixins are woven in, by looking for their marker method in the
     * target class.
     */
    public static List<String> wovenCheck() {
        // Empty when every hook is woven; each message names the mixin and the target class.
        List<String> wrong = new ArrayList<>();
        Object[][] marks = {
                {DragonBallsHandler.class, "radarAdjustApplied",
                        "RadarAdjustMixin (resting sets and loose balls on the radar)"},
                {AbstractContainerMenu.class, "ballContainerApplied", "BallContainerMixin (no balls in containers)"},
                {HopperBlockEntity.class, "ballHopperApplied", "BallHopperMixin (no balls into hoppers)"},
        };
        for (Object[] m : marks)
            if (Arrays.stream(((Class<?>) m[0]).getDeclaredMethods())
                    .noneMatch(x -> x.getName().contains((String) m[1])))
                wrong.add(m[2] + " is not woven into " + ((Class<?>) m[0]).getSimpleName());
        return wrong;
    }

    // ==== Self tests ====

    public static List<String> check() {
        // Self-test: returns failure descriptions, empty when all pass. The mutant checks prove
        // each test can fail.
        List<String> wrong = new ArrayList<>();

        Predicate<String> ball = value -> "ball".equals(value);
        List<String> inv = List.of("ball", "", "stone", "ball");
        if (!ballSlots(inv, ball).equals(List.of(0, 3)))
            wrong.add("drop on leave: wrong slots " + ballSlots(inv, ball));
        if (ballSlots(inv, s -> false).equals(List.of(0, 3)))
            wrong.add("mutant 'nothing is a ball' is not told apart");

        //slots 0-2 belong to the container, 3-5 to the player's inventory
        List<Boolean> own = List.of(false, false, false, true, true, true);
        List<Boolean> held = List.of(false, true, false, false, true, false);
        if (!foreignBallSlots(own, held).equals(List.of(1)))
            wrong.add("no container: wrong slots taken back " + foreignBallSlots(own, held));
        // With every slot foreign, the result is [1, 4], not [1].
        if (foreignBallSlots(List.of(false, false, false, false, false, false), held)
                .equals(List.of(1)))
            wrong.add("mutant 'the inventory counts as a container' is not told apart");

        // Chunk unload keeps the entry; discard, kill and dimension change forget it.
        if (!keepOnLeave(Entity.RemovalReason.UNLOADED_TO_CHUNK)
                || keepOnLeave(Entity.RemovalReason.DISCARDED)
                || keepOnLeave(Entity.RemovalReason.KILLED)
                || keepOnLeave(Entity.RemovalReason.CHANGED_DIMENSION))
            wrong.add("loose balls: an unloaded ball is forgotten, or a picked-up one stays on the radar");

        //Invariant: Minecraft only saves an entity on chunk unload - were that ever
        //no longer true, the entry would have to be wiped separately.
        if (!Arrays.stream(Entity.RemovalReason.values())
                .allMatch(r -> r == Entity.RemovalReason.UNLOADED_TO_CHUNK || !r.m_146966_()))
            wrong.add("Minecraft saves an entity on another removal than the chunk unload - keepOnLeave must be looked at again");

        return wrong;
    }
}
