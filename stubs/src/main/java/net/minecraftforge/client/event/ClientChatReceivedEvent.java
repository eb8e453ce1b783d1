// Stand-in for Forge's net.minecraftforge.client.event.ClientChatReceivedEvent (Forge can't be had here).
package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import java.util.UUID;

/** Posted when the client receives a chat line; the text can change, cancelling hides it. */
@Cancelable
public class ClientChatReceivedEvent extends Event {
    private final UUID sender;
    private Component message;

    public ClientChatReceivedEvent(Component message, UUID sender) {
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public UUID getSender() {
        return sender;
    }

    public boolean isSystem() {
        return sender == null;
    }

    /** A message from the server itself (not a player); may be an action-bar line. */
    @Cancelable
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message, null);
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }
    }
}
