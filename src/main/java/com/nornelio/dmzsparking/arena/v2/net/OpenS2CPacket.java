/*
 * Carries the whole tenkaichi roster, a three-level tree of eras, families and branches, from
 * server to client in one packet, together with a preselect string, and opens the mode screen when
 * it arrives. encode walks the tree depth-first and writes each list's size before its items. The
 * buffer constructor reads the tree back in the same order through readEras, then reads preselect
 * last, so both sides must stay in step field for field. handle defers opening the screen to the
 * client's main-thread work queue.
 */
package com.nornelio.dmzsparking.arena.v2.net;

import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.arena.v2.client.ModeScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client. The whole tenkaichi roster rides down the wire in one
 * packet, and the client opens the mode screen.
 */
public record OpenS2CPacket(List<TenkaichiRoster.Era> eras, String preselect) {

    public OpenS2CPacket(FriendlyByteBuf buf) {
        // Argument order matters here: the eras must be read before preselect because encode
        // writes preselect after the whole tree.
        this(readEras(buf), buf.m_130277_());
    }

    /**
     * Rebuilds the tree from the count written ahead of each list. For example, a count of 2 eras,
     * where the first era holds 1 family with 3 branches, reads two strings for each of the 3
     * branches before it moves to the second era. Each level is wrapped with List.copyOf, so the
     * roster the client receives cannot be modified.
     */
    private static List<TenkaichiRoster.Era> readEras(FriendlyByteBuf buf) {
        int manyEras = buf.m_130242_();
        List<TenkaichiRoster.Era> eras = new ArrayList<>(manyEras);
        for (int e = 0; e < manyEras; e++) {
            String eraName = buf.m_130277_();
            int manyFamilies = buf.m_130242_();
            List<TenkaichiRoster.Family> families = new ArrayList<>(manyFamilies);
            for (int f = 0; f < manyFamilies; f++) {
                String id = buf.m_130277_();
                String name = buf.m_130277_();
                int manyBranches = buf.m_130242_();
                List<TenkaichiRoster.Branch> branches = new ArrayList<>(manyBranches);
                for (int b = 0; b < manyBranches; b++) {
                    // Java evaluates arguments left to right, so the first string read becomes the
                    // branch id and the second the label, matching encode.
                    branches.add(new TenkaichiRoster.Branch(buf.m_130277_(), buf.m_130277_()));
                }
                families.add(new TenkaichiRoster.Family(id, name, List.copyOf(branches)));
            }
            eras.add(new TenkaichiRoster.Era(eraName, List.copyOf(families)));
        }
        return List.copyOf(eras);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(eras.size());
        for (TenkaichiRoster.Era era : eras) {
            buf.m_130070_(era.name());
            buf.m_130130_(era.families().size());
            for (TenkaichiRoster.Family family : era.families()) {
                buf.m_130070_(family.id());
                buf.m_130070_(family.name());
                buf.m_130130_(family.branches().size());
                for (TenkaichiRoster.Branch branch : family.branches()) {
                    buf.m_130070_(branch.id());
                    buf.m_130070_(branch.label());
                }
            }
        }
        // A null preselect is written as an empty string, so it arrives on the client as "" rather
        // than null.
        buf.m_130070_(preselect == null ? "" : preselect);
    }

    /**
     * Flattens every branch id across all eras and families in tree order and keeps duplicates.
     */
    public List<String> ids() {
        List<String> out = new ArrayList<>();
        for (TenkaichiRoster.Era era : eras)
            for (TenkaichiRoster.Family family : era.families())
                for (TenkaichiRoster.Branch branch : family.branches()) out.add(branch.id());
        return out;
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork moves the call off the network thread onto the main thread, and DistExecutor
        // runs ModeScreen only on the client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ModeScreen.open(eras, preselect)));
        context.setPacketHandled(true);
    }
}
