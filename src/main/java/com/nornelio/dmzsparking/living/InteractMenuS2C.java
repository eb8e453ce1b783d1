/*
 * Sends a resident's menu to one client as token, entity, name and role key, then counted lists of
 * actions and facts, read back in exactly the written order. The writer clips each text and list
 * to its cap, and the reader throws on any count outside those caps. On the client, the decoded
 * menu goes to ResidentMenuScreen.receive.
 */
package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.client.ResidentMenuScreen;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A resident's menu, sent to the client: name, role, the actions with their availability, reason and
 * icon, and a few fact lines. List lengths out of bounds are rejected when reading; texts are clipped
 * when writing.
 */
public record InteractMenuS2C(long token, int entity, Component name, String roleKey,
                              List<Interaction.Action> actions, List<Component> facts) {

    private static final int TEXT_MOST = 128;
    /**
     * Writer and reader both use these caps; a writer allowed more entries than the reader would
     * have its menus rejected.
     */
    private static final int ACTIONS_MOST = 16;
    private static final int FACTS_MOST = 8;

    public InteractMenuS2C(FriendlyByteBuf buffer) {
        this(buffer.readLong(), buffer.m_130242_(), buffer.m_130238_(), buffer.m_130136_(TEXT_MOST),
                readActions(buffer), readFacts(buffer));
    }

    private static List<Component> readFacts(FriendlyByteBuf buffer) {
        int n = buffer.m_130242_();
        // A negative or too large count stops decoding with a DecoderException before any list is
        // built; for example, 9 facts fails against FACTS_MOST of 8.
        if (n < 0 || n > FACTS_MOST) {
            throw new DecoderException("InteractMenuS2C: " + n + " facts");
        }
        List<Component> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(buffer.m_130238_());
        return List.copyOf(list);
    }

    private static List<Interaction.Action> readActions(FriendlyByteBuf buffer) {
        int n = buffer.m_130242_();
        if (n < 0 || n > ACTIONS_MOST) {
            throw new DecoderException("InteractMenuS2C: " + n + " actions");
        }
        List<Interaction.Action> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates the arguments left to right, so the four fields are read as id,
            // availability, reason and icon, matching the write order in encode.
            list.add(new Interaction.Action(buffer.m_130136_(TEXT_MOST), buffer.readBoolean(),
                    buffer.m_130136_(TEXT_MOST), buffer.m_130136_(TEXT_MOST)));
        }
        return List.copyOf(list);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(token);
        buffer.m_130130_(entity);
        buffer.m_130083_(name);
        buffer.m_130072_(clip(roleKey), TEXT_MOST);
        // Only the first ACTIONS_MOST actions are sent: with 20 actions, the written count is 16
        // and the last four are dropped.
        int n = Math.min(actions.size(), ACTIONS_MOST);
        buffer.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Interaction.Action action = actions.get(i);
            buffer.m_130072_(clip(action.id()), TEXT_MOST);
            buffer.writeBoolean(action.available());
            buffer.m_130072_(clip(action.reason()), TEXT_MOST);
            buffer.m_130072_(clip(action.icon()), TEXT_MOST);
        }
        int f = Math.min(facts.size(), FACTS_MOST);
        buffer.m_130130_(f);
        for (int i = 0; i < f; i++) buffer.m_130083_(facts.get(i));
    }

    /**
     * Null becomes the empty string, and longer text keeps only its first TEXT_MOST characters, so
     * each write in encode stays within its limit.
     */
    private static String clip(String text) {
        String t = text == null ? "" : text;
        return t.length() > TEXT_MOST ? t.substring(0, TEXT_MOST) : t;
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ResidentMenuScreen.receive(this));
        context.setPacketHandled(true);
    }
}
