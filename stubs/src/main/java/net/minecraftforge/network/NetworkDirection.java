// Stand-in for Forge's net.minecraftforge.network.NetworkDirection (Forge can't be had here).
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

/** Which way a message travels. */
public enum NetworkDirection {
    /**
     * Constants hold only their two sides; Forge's also carry the event and packet factory of each
     * direction.
     */
    PLAY_TO_SERVER(LogicalSide.CLIENT, LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.SERVER, LogicalSide.CLIENT),
    LOGIN_TO_SERVER(LogicalSide.CLIENT, LogicalSide.SERVER),
    LOGIN_TO_CLIENT(LogicalSide.SERVER, LogicalSide.CLIENT);

    private final LogicalSide from;
    private final LogicalSide to;

    NetworkDirection(LogicalSide from, LogicalSide to) {
        this.from = from;
        this.to = to;
    }

    public LogicalSide getOriginationSide() {
        return from;
    }

    public LogicalSide getReceptionSide() {
        return to;
    }

    public NetworkDirection reply() {
        return switch (this) {
            case PLAY_TO_SERVER -> PLAY_TO_CLIENT;
            case PLAY_TO_CLIENT -> PLAY_TO_SERVER;
            case LOGIN_TO_SERVER -> LOGIN_TO_CLIENT;
            case LOGIN_TO_CLIENT -> LOGIN_TO_SERVER;
        };
    }
}
