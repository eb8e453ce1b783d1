package com.nornelio.dmzsparking.dragonballs;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

/**
 * Gegenstand einer persönlichen Kugel. Der ANZEIGENAME enthält den Stern
 * ({@code stern}), sofern einer gesetzt ist.
 */
public final class PersonalBallItem extends Item {

    final PersonalBalls.Kind kind;

    public PersonalBallItem(PersonalBalls.Kind kind) {
        super(new Properties().m_41487_(1).m_41486_().m_41497_(Rarity.RARE));
        this.kind = kind;
    }

    /** Der Stern, den DIESER Gegenstand gerade zeigt (0 = keiner). */
    static int star(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // No tag or no "stern" entry gives 0, which means no star.
        return tag == null ? 0 : tag.m_128451_("stern");
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        int star = star(stack);
        // Without a star the normal item name is used.
        if (star < 1) {
            return super.m_7626_(stack);
        }
        // z. B. "Black Star Dragon Ball ★4".
        return Component.m_237110_(this.m_5524_() + ".star", star);
    }

    /** Auf dem Server verschwindet der Gegenstand aus dem Inventar eines Spielers. */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // Runs only on the server and only for players. Other holders keep the stack, and the
        // count drops to 0 on the first inventory tick.
        if (!level.f_46443_ && holder instanceof ServerPlayer) {
            stack.m_41764_(0);
        }
    }
}
