// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer (Minecraft can't be had here).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

/**
 * A player on the server: knows its server and connection. What it is sent (system and
 * action-bar messages, titles) is printed to standard output as plain text.
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    private final net.minecraft.stats.ServerRecipeBook recipeBook = new net.minecraft.stats.ServerRecipeBook(this);
    private boolean disconnected;
    private net.minecraft.network.chat.Component tabListDisplayName;
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    public net.minecraft.stats.ServerRecipeBook m_8952_() {
        return recipeBook;
    }

    public net.minecraft.server.PlayerAdvancements m_8960_() {
        return advancements;
    }

    public boolean m_9232_() {
        return disconnected;
    }

    public boolean hasDisconnected() {
        return m_9232_();
    }

    /** Saves the player's data with the level he is in. */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
    }

    /** Forge: the name shown for him in the players' tab list (null: his own). */
    public net.minecraft.network.chat.Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    /** Forge: the tab-list name is worked out anew (its TabListNameFormat event), as at his login. */
    public void refreshTabListName() {
        var format = new net.minecraftforge.event.entity.player.PlayerEvent.TabListNameFormat(this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(format);
        tabListDisplayName = format.getDisplayName();
    }

    /** A system message: sent to him (printed), for the action bar when actionBar is true; see {@link #m_5661_}. */
    @Override
    public void m_213846_(net.minecraft.network.chat.Component message) {
        m_5661_(message, false);
    }

    /**
     * A system message, as the game's packet brings it to his client: the client that plays him
     * (Dev's) receives it through Forge's ClientChatReceivedEvent.System, which may change it or keep
     * it from showing; then it is shown (printed).
     */
    @Override
    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
        if (net.minecraftforge.network.LocalConnection.getClientPlayer() == this) {
            var received = new net.minecraftforge.client.event.ClientChatReceivedEvent.System(message, actionBar);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(received)) return;
            message = received.getMessage();
        }
        super.m_5661_(message, actionBar);
    }

    /** Marks the player as gone (the server takes it off its list). */
    public void disconnect() {
        this.disconnected = true;
    }

    /**
     * Moves the player to the position in the level; across levels it leaves the old one and
     * joins the new one (with Forge's dimension events).
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        if (level == m_9236_()) {
            m_19890_(x, y, z, yRot, xRot);
            return;
        }
        ServerLevel from = m_284548_();
        if (!f_8924_.moveBetweenLevels(this, from, level)) return;
        m_19890_(x, y, z, yRot, xRot);
    }

    /** Moves the player to another level, keeping its position (with Forge's dimension events). */
    @Override
    public Entity m_5489_(ServerLevel destination) {
        if (destination == null || destination == m_9236_()) return this;
        return f_8924_.moveBetweenLevels(this, m_284548_(), destination) ? this : null;
    }

    /** Dies; as the game's death packet does, the client that plays him shows the death screen. */
    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        super.m_6667_(source);
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (!f_20890_ || client == null || !net.minecraftforge.network.LocalConnection.handledHere(this)) return;
        net.minecraft.network.chat.Component cause = net.minecraft.network.chat.Component.m_237110_("death.attack." + source.m_19385_(), m_5446_());
        client.execute(() -> client.setScreen(new net.minecraft.client.gui.screens.DeathScreen(cause, false)));
    }

    /**
     * The new body takes over from the old one (a respawn): game mode, permission level, respawn
     * point, Forge's persisted data, after a death the rest only when keepEverything (the End's
     * return); then Forge's Clone event.
     */
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        m_143403_(old.gameMode());
        setPermissionLevel(old.permissionLevel());
        m_9158_(old.m_8963_(), old.m_8961_(), old.m_8962_(), old.m_8964_(), false);
        if (keepEverything) {
            m_20258_(old.m_20240_(new net.minecraft.nbt.CompoundTag()));
        }
        net.minecraft.nbt.CompoundTag kept = old.getPersistentData();
        if (kept.m_128441_(PERSISTED_NBT_TAG)) getPersistentData().m_128365_(PERSISTED_NBT_TAG, kept.m_128423_(PERSISTED_NBT_TAG).m_6426_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.Clone(this, old, !keepEverything));
    }

    /**
     * Opens the menu (a menu open before is closed first) and tells the player's client, which
     * opens its side of it and the screen registered for its type.
     */
    @Override
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (f_36096_ != f_36095_) doCloseContainer();
        java.util.OptionalInt id = super.m_5893_(provider);
        if (id.isPresent() && f_8906_ != null) {
            f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(id.getAsInt(), f_36096_.getType(), provider.m_5446_()));
        }
        return id;
    }

    @Override
    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers) {
        if (f_8906_ != null) f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket(containerId, offers));
    }

    /** The open menu is closed on the server (its client closed it): it is removed, the inventory menu his again. */
    public void doCloseContainer() {
        f_36096_.removed(this);
        closeContainer();
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }
}
