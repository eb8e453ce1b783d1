// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack (Minecraft can't be had here).
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, in which level and with which permission level; output goes to the source. */
public class CommandSourceStack implements SharedSuggestionProvider {
    /**
     * The message is fixed English text in this stub; the game uses a translatable message for
     * this error.
     */
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permission,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, rotation, level, permission, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permission,
                               String textName, Component displayName, MinecraftServer server, Entity entity,
                               boolean silent) {
        this.source = source;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** The source of an entity: its position, rotation, level, name and permission level. */
    public CommandSourceStack(Entity entity) {
        this(entity instanceof CommandSource s ? s : CommandSource.f_80164_, entity.m_20182_(),
                new Vec2(entity.m_146909_(), entity.m_146908_()),
                entity.m_9236_() instanceof ServerLevel l ? l : null, permissionOf(entity), entity.m_7755_().getString(),
                entity.m_5446_(), entity.m_20194_(), entity);
    }

    private static int permissionOf(Entity entity) {
        for (int level = 4; level > 0; level--) {
            if (entity.m_20310_(level)) return level;
        }
        return 0;
    }

    private CommandSourceStack copy(CommandSource source, Vec3 position, ServerLevel level, int permission,
                                    Entity entity, boolean silent) {
        return new CommandSourceStack(source, position, rotation, level, permission, textName, displayName, server,
                entity, silent);
    }

    // ---- variants -----------------------------------------------------------------------------------

    public CommandSourceStack m_81325_(int permission) {
        return permission == this.permission ? this : copy(source, position, level, permission, entity, silent);
    }

    public CommandSourceStack m_81324_() {
        return silent ? this : copy(source, position, level, permission, entity, true);
    }

    public CommandSourceStack m_81327_(ServerLevel level) {
        return level == this.level ? this : copy(source, position, level, permission, entity, silent);
    }

    public CommandSourceStack m_165484_(CommandSource source) {
        return source == this.source ? this : copy(source, position, level, permission, entity, silent);
    }

    // ---- reading ------------------------------------------------------------------------------------

    public boolean m_6761_(int level) {
        return permission >= level;
    }

    @Override
    public net.minecraft.core.RegistryAccess m_5894_() {
        return server.m_206579_();
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public ServerLevel getLevel() {
        return m_81372_();
    }

    public Vec3 m_81371_() {
        return position;
    }

    public String m_81368_() {
        return textName;
    }

    public Entity m_81373_() {
        return entity;
    }

    public Entity getEntity() {
        return m_81373_();
    }

    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayer() {
        return m_230896_();
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw NOT_PLAYER.create();
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        return m_81375_();
    }

    // ---- output -------------------------------------------------------------------------------------

    /** Tells the source about a success (the supplier is only asked when the source listens). */
    public void m_288197_(Supplier<Component> message, boolean informAdmins) {
        // informAdmins is ignored in this stub, so only this source hears of the success; the game
        // also passes the message on to the other operators when informAdmins is true and the
        // source allows it.
        if (!silent && source.m_6999_()) source.m_213846_(message.get());
    }

    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        m_288197_(message, informAdmins);
    }

    /** Tells the source about a failure, in red. */
    public void m_81352_(Component message) {
        if (!silent && source.m_7028_()) {
            source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
        }
    }

    public void sendFailure(Component message) {
        m_81352_(message);
    }

    public void m_243053_(Component message) {
        if (!silent) source.m_213846_(message);
    }

}
