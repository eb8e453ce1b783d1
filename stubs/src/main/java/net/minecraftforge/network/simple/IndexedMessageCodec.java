// Stand-in for Forge's net.minecraftforge.network.simple.IndexedMessageCodec (Forge can't be had here).
package net.minecraftforge.network.simple;

/** Bookkeeping of registered messages. */
public class IndexedMessageCodec {
    /** A registered message: its id and class. */
    public static class MessageHandler<M> {
        private final int index;
        private final Class<M> messageType;

        MessageHandler(int index, Class<M> messageType) {
            this.index = index;
            this.messageType = messageType;
        }

        public int getIndex() {
            return index;
        }

        public Class<M> getMessageType() {
            return messageType;
        }
    }
}
