// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player (Minecraft can't be had here).
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * A player: keeps its profile, inventory, abilities, game mode, permission level and respawn
 * point. Messages it is sent are printed to standard output as plain text.
 */
public abstract class Player extends LivingEntity {
    /** Forge: the key under the persistent data that survives death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final GameProfile gameProfile;
    private Component displayname;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private int nextMenuId;
    private final java.util.Set<net.minecraft.resources.ResourceLocation> knownRecipes = new java.util.LinkedHashSet<>();
    private net.minecraft.core.GlobalPos lastDeathLocation;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        if (profile != null && profile.getId() != null) {
            m_20084_(profile.getId());
        }
        this.f_36095_ = new InventoryMenu(inventory, level == null || !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        if (pos != null) {
            m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0f);
        }
    }

    /** A player without a set position (it is placed later). */
    protected Player(Level level, GameProfile profile) {
        this(level, null, 0.0f, profile);
    }

    /** The attributes of every player. */
    // ---- identity ----

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public GameProfile getGameProfile() {
        return m_36316_();
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile == null ? "Player" : gameProfile.getName());
    }

    @Override
    public String m_6302_() {
        return gameProfile == null ? super.m_6302_() : gameProfile.getName();
    }

    /**
     * The name shown for him (in messages and chat): as Forge works it out the first time it is asked
     * for, and again at {@link #refreshDisplayName}: his name through Forge's NameFormat event, which
     * mods may change.
     */
    @Override
    public Component m_5446_() {
        Component custom = m_7770_();
        if (custom != null) return custom;
        if (displayname == null) refreshDisplayName();
        return displayname;
    }

    /** Forge: the display name is worked out anew (its NameFormat event). */
    public void refreshDisplayName() {
        net.minecraftforge.event.entity.player.PlayerEvent.NameFormat format = new net.minecraftforge.event.entity.player.PlayerEvent.NameFormat(this, m_7755_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(format);
        displayname = format.getDisplayname();
    }

    // ---- inventory and state ----

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public Abilities getAbilities() {
        return m_150110_();
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public FoodData getFoodData() {
        return m_36324_();
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    public ItemCooldowns getCooldowns() {
        return m_36335_();
    }

    public PlayerEnderChestContainer m_36327_() {
        return enderChest;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return inventory.m_36056_();
        }
        if (slot == EquipmentSlot.OFFHAND) {
            return inventory.f_35976_.get(0);
        }
        return inventory.f_35975_.get(slot.m_20749_());
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.f_35974_.set(inventory.f_35977_, stack);
        } else if (slot == EquipmentSlot.OFFHAND) {
            inventory.f_35976_.set(0, stack);
        } else {
            inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /** Gives the stack to the player, dropping what does not fit. */
    /** Drops a stack in front of the player; during a death it joins the captured drops. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        return m_7197_(stack, false, includeThrower);
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        return m_36176_(stack, includeThrower);
    }

    /** Drops a stack from the player's eyes: thrown along his look (0.3 a tick, a little upwards) unless randomly. */
    public ItemEntity m_7197_(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        if (!randomly) {
            net.minecraft.world.phys.Vec3 look = m_20252_(1.0F);
            item.m_20334_(look.f_82479_ * 0.3, look.f_82480_ * 0.3 + 0.1, look.f_82481_ * 0.3);
        }
        if (includeThrower) {
            item.m_32052_(m_20148_());
        }
        if (captureDrops() != null) {
            captureDrops().add(item);
        } else if (m_9236_() != null) {
            m_9236_().m_7967_(item);
        }
        return item;
    }

    /** The drop key's work (the game's Q; with control the whole stack): the selected stack is thrown before him. */
    public boolean drop(boolean all) {
        ItemStack selected = inventory.m_36056_();
        if (selected.m_41619_()) {
            return false;
        }
        return m_7197_(selected.m_41620_(all ? selected.m_41613_() : 1), false, true) != null;
    }

    /** Eats food: fills the food data; creative players keep the item. */
    @Override
    public ItemStack m_5584_(Level level, ItemStack food) {
        foodData.m_38712_(food.m_41720_(), food);
        if (abilities.f_35937_) {
            return food;
        }
        return super.m_5584_(level, food);
    }

    /** Drops the whole inventory on death, unless the level keeps inventories. */
    @Override
    protected void m_5907_() {
        super.m_5907_();
        if (m_9236_() != null && m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            return;
        }
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_()) {
                m_7197_(stack, true, false);
                inventory.m_6836_(i, ItemStack.f_41583_);
            }
        }
    }

    /** Experience a dead player leaves: seven per level, at most 100. */
    @Override
    public int m_213860_() {
        return m_5833_() ? 0 : Math.min(f_36078_ * 7, 100);
    }

    // ---- game mode, permission, respawn ----

    public GameType gameMode() {
        return gameMode;
    }

    /** Changes the game mode; false when it was already that mode. */
    public boolean m_143403_(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        this.gameMode = mode;
        abilities.applyGameMode(mode);
        m_6885_();
        return true;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    public BlockPos m_8961_() {
        return respawnPosition;
    }

    public float m_8962_() {
        return respawnAngle;
    }

    public boolean m_8964_() {
        return respawnForced;
    }

    /** Sets (or with a null position clears) the respawn point. */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            this.respawnPosition = null;
            this.respawnDimension = Level.f_46428_;
            this.respawnAngle = 0.0f;
            this.respawnForced = false;
            return;
        }
        if (sendMessage && !pos.equals(respawnPosition)) {
            m_213846_(Component.m_237115_("block.minecraft.set_spawn"));
        }
        this.respawnDimension = dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    /**
     * Where a player with this respawn point comes back: beside a bed at the point, or the point
     * itself when the respawn is forced; empty when neither holds.
     */
    public static java.util.Optional<net.minecraft.world.phys.Vec3> m_36130_(net.minecraft.server.level.ServerLevel level,
            BlockPos pos, float angle, boolean forced, boolean keepSpawnBlock) {
        if (pos == null || level == null) {
            return java.util.Optional.empty();
        }
        if (forced || level.m_8055_(pos).m_60734_() instanceof net.minecraft.world.level.block.BedBlock) {
            return java.util.Optional.of(new net.minecraft.world.phys.Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.1,
                    pos.m_123343_() + 0.5));
        }
        return java.util.Optional.empty();
    }

    // ---- messages ----

    /** Prints a system message to standard output. */
    @Override
    public void m_213846_(Component message) {
        System.out.println("[to " + m_6302_() + "] " + message.getString());
    }

    /** Prints a message for the chat, or for the action bar when actionBar is true. */
    public void m_5661_(Component message, boolean actionBar) {
        System.out.println("[to " + m_6302_() + (actionBar ? " action bar] " : "] ") + message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        m_5661_(message, actionBar);
    }

    // ---- abilities and menus ----

    /** Abilities changed: there is no client to tell here, so only the mapped-name copies are refreshed. */
    public void m_6885_() {
        abilities.syncNames();
    }

    /**
     * The player's living step: his inventory's stacks tick first; after his move, alive and not a
     * spectator, he touches what lies within a block of him sideways and half a block up and down
     * (items are picked up).
     */
    @Override
    public void m_8107_() {
        inventory.m_36068_();
        super.m_8107_();
        if (m_21223_() > 0.0f && !m_5833_()) {
            for (Entity e : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0, 0.5, 1.0), e -> !e.m_213877_())) {
                if (e instanceof ItemEntity item) item.m_6123_(this);
            }
        }
    }

    /** Ticks the player: item cooldowns count on and the ability names are refreshed. */
    @Override
    public void m_8119_() {
        abilities.syncNames();
        cooldowns.m_41522_();
        super.m_8119_();
    }

    /**
     * Right-click on an entity (the server's part of it): Forge's EntityInteract event (cancelling
     * it answers with its cancellation result), then the entity's own interaction.
     */
    public net.minecraft.world.InteractionResult m_36157_(Entity entity, net.minecraft.world.InteractionHand hand) {
        if (m_5833_()) return net.minecraft.world.InteractionResult.PASS;
        var event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return entity.m_6096_(this, hand);
    }

    public net.minecraft.world.InteractionResult interactOn(Entity entity, net.minecraft.world.InteractionHand hand) {
        return m_36157_(entity, hand);
    }

    /**
     * Left-click on an entity, as the game's attack does: Forge's AttackEntityEvent (cancelling it
     * stops the attack), then a hit with the player's attack damage; he remembers whom he hurt last.
     */
    public void m_5706_(Entity target) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) return;
        if (!target.m_6097_() || target == this) return;
        m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(Attributes.f_22281_))) m_21335_(target);
    }

    public void attack(Entity target) {
        m_5706_(target);
    }

    /**
     * The tick a level gives a rider: on the server a player who wants to get off (sneaks) gets
     * off, else his vehicle places him (his own tick comes with the server's players).
     */
    @Override
    public void m_6083_() {
        if (!m_9236_().f_46443_ && m_36342_() && m_20159_()) {
            m_8127_();
            m_20260_(false);
        } else if (m_20159_()) {
            m_20202_().m_7332_(this);
        }
    }

    protected boolean m_36342_() {
        return m_6144_();
    }

    /** Opens a menu from the provider; returns its id. */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        nextMenuId = nextMenuId % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(nextMenuId, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        this.f_36096_ = menu;
        return OptionalInt.of(nextMenuId);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return m_5893_(provider);
    }

    /** Sends the offers of the merchant menu of this id to the player's client (a server player's). */
    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers) {
    }

    /** The open menu is left: the player's own inventory menu is his again. */
    public void closeContainer() {
        this.f_36096_ = f_36095_;
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public boolean m_7578_() {
        return false;
    }

    // ---- recipes and death location ----

    /** Unlocks the recipes; returns how many were new. */
    public int m_7281_(java.util.Collection<net.minecraft.world.item.crafting.Recipe<?>> recipes) {
        int added = 0;
        for (net.minecraft.world.item.crafting.Recipe<?> recipe : recipes) {
            if (knownRecipes.add(recipe.m_6423_())) {
                added++;
            }
        }
        return added;
    }

    public int awardRecipes(java.util.Collection<net.minecraft.world.item.crafting.Recipe<?>> recipes) {
        return m_7281_(recipes);
    }

    /** Unlocks the recipes of these ids that the server's recipes hold; an unknown id unlocks nothing. */
    public void m_7902_(net.minecraft.resources.ResourceLocation[] ids) {
        java.util.List<net.minecraft.world.item.crafting.Recipe<?>> found = new java.util.ArrayList<>();
        net.minecraft.server.MinecraftServer server = m_9236_().m_7654_();
        for (net.minecraft.resources.ResourceLocation id : ids) {
            if (server != null) server.m_129894_().m_44043_(id).ifPresent(found::add);
        }
        m_7281_(found);
    }

    /** The recipe ids this player has unlocked. */
    public java.util.Set<net.minecraft.resources.ResourceLocation> knownRecipes() {
        return knownRecipes;
    }

    public java.util.Optional<net.minecraft.core.GlobalPos> m_219759_() {
        return java.util.Optional.ofNullable(lastDeathLocation);
    }

    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        super.m_6667_(source);
        if (m_9236_() != null) {
            lastDeathLocation = net.minecraft.core.GlobalPos.m_122643_(m_9236_().m_46472_(), m_20183_());
        }
    }

    // ---- experience ----

    // ---- saving ----

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.f_36079_ = tag.m_128451_("XpTotal");
        this.f_36080_ = tag.m_128457_("XpP");
        abilities.m_35950_(tag);
        if (tag.m_128441_("playerGameType")) {
            gameMode = GameType.values()[Math.max(0, Math.min(3, tag.m_128451_("playerGameType")))];
        }
        if (tag.m_128441_("SpawnX")) {
            respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            respawnAngle = tag.m_128457_("SpawnAngle");
            respawnForced = tag.m_128471_("SpawnForced");
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128350_("XpP", f_36080_);
        abilities.m_35945_(tag);
        tag.m_128405_("playerGameType", gameMode.ordinal());
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128350_("SpawnAngle", respawnAngle);
            tag.m_128379_("SpawnForced", respawnForced);
        }
    }

    @Override
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_276093_(
                net.minecraft.world.damagesource.DamageTypes.f_268724_)
                && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_286979_);
    }

    @Override
    public boolean m_6087_() {
        return !m_5833_() && super.m_6087_();
    }
}
