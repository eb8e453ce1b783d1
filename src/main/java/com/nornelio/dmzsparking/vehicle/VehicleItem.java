package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * The ship capsule. Its NBT is just a pointer to the ship's book entry;
 * while the ship is parked, the capsule mirrors its resting place
 * (world + pos). An issue number voids every older capsule of the
 * same ship.
 */
public class VehicleItem extends Item {

    public VehicleItem(Properties properties) {
        super(properties);
    }

    /** A fresh capsule for a book entry. */
    public static ItemStack of(VehicleBook.Entry e) {
        // Only ids, kind, owner and issue are stored. Everything else is read from the book.
        ItemStack stack = new ItemStack(VehicleRegistration.SHIP_ITEM.get());
        CompoundTag t = stack.m_41784_();
        t.m_128362_("schiff", e.id());
        t.m_128359_("art", e.kind().id());
        if (e.owner() != null) t.m_128362_("besitzer", e.owner());
        if (e.ownerName() != null) t.m_128359_("besitzer_name", e.ownerName());
        t.m_128405_("folge", e.issue); // which handout this capsule is
        // Issue and book match here, so the new capsule starts valid. It is marked as set only if
        // the ship is parked.
        mirror(stack, e);
        return stack;
    }

    /** Hands out a new capsule; raising the issue number voids the older ones. */
    static void issue(MinecraftServer server, VehicleBook.Entry e, ServerPlayer to) {
        // The number is raised before the stack is built, so the new capsule carries the new
        // number. Every capsule already handed out no longer matches.
        e.issue++;
        e.capsuleIssued = true;
        VehicleBook.of(server).m_77762_();
        ItemStack item = of(e);
        if (!to.m_150109_().m_36054_(item)) to.m_36176_(item, false); // full inventory: drop it
        DMZSparking.LOGGER.info("[Vehicle] capsule of {} {} (issue {}) handed to {}.",
                e.kind().id(), e.id(), e.issue, to.m_36316_().getName());
    }

    /** Eine Kapsel gilt nur fuer die aktuelle Ausgabe. */
    static boolean validIssue(int itemIssue, int bookIssue) {
        // Only exact equality counts. A number above the book's is void too.
        return itemIssue == bookIssue;
    }

    /** Das Folge-Tag der Kapsel (ohne Tag: 0). */
    static int issueOf(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t == null ? 0 : t.m_128451_("folge");
    }

    /** Gehoert die Kapsel zu diesem Eintrag und zu seiner aktuellen Ausgabe? */
    static boolean valid(ItemStack stack, VehicleBook.Entry e) {
        // A null entry or a stack without a ship id is never valid.
        return e != null && e.id().equals(ship(stack))
                && validIssue(issueOf(stack), e.issue);
    }

    /** Spiegelt den Abstellort des Schiffs in die Kapsel (nur wenn er
     *  sich aendert). Ungueltige Kapseln verlieren die Markierung. */
    static void mirror(ItemStack stack, VehicleBook.Entry e) {
        CompoundTag t = stack.m_41784_();
        boolean set = e != null && e.where() == VehicleBook.Where.PARKED && e.pos() != null;
        // A missing entry also voids the capsule. The flag is written only when its value differs.
        boolean voided = e == null || !validIssue(issueOf(stack), e.issue);
        if (voided != t.m_128471_("ungueltig")) t.m_128379_("ungueltig", voided);
        // The set marker is kept only on a valid capsule of a parked ship with a position. It is
        // rewritten only when the world or the position changes.
        if (set && !voided) {
            if (!t.m_128471_("aufgestellt")
                            || !e.dimension().equals(t.m_128461_("welt"))
                            || t.m_128454_("ort") != e.pos().m_121878_()) {
                t.m_128379_("aufgestellt", true);
                t.m_128359_("welt", e.dimension());
                // The position is stored as one long. The tooltip turns it back into x, y, z with
                // BlockPos.m_122022_.
                t.m_128356_("ort", e.pos().m_121878_());
            }
        } else if (t.m_128441_("aufgestellt")) {
            t.m_128473_("aufgestellt");
            t.m_128473_("welt");
            t.m_128473_("ort");
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // This runs on the server side only.
        if (level.f_46443_ || level.m_7654_() == null) return;
        // Staggered across slots, about once a second.
        if ((level.m_46467_() + slot) % 20L != 0L) return;
        if (ship(stack) == null) return; // capsule without a ship
        VehicleBook.Entry e = VehicleBook.of(level.m_7654_()).get(ship(stack));
        mirror(stack, e); // null (deleted ship) = void capsule
    }

    /** Icon number per ship kind (1-8, 0 without a kind) - matches
     *  models/item/vehicle_capsule.json, verified by {@link #check}. */
    public static float iconKind(ItemStack stack) {
        // The switch has no default, so adding a kind fails to compile until it gets a number
        // here. The numbers must match the model file and check.
        VehicleKind k = kind(stack);
        if (k == null) return 0f;
        return switch (k) {
            case BARDOCK_LEEK -> 1f;
            case CC_NAMEK -> 2f;
            case FRIEZA_DBZ -> 3f;
            case FRIEZA_DBS -> 4f;
            case KING_COLD -> 5f;
            case TRANSPORTER -> 6f;
            case CUBE -> 7f;
            case GT_SHIP -> 8f;
        };
    }

    /** Icon state: 0 packed, 1 set (parked), 2 void. */
    public static float iconState(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        if (t == null) return 0f;
        // Void wins over set, and set wins over packed.
        return t.m_128471_("ungueltig") ? 2f : t.m_128471_("aufgestellt") ? 1f : 0f;
    }

    /** Self-check: every kind has its own icon number 1-8 and the icon
     *  states read right. Empty list = clean. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Set<Float> seen = new HashSet<>();
        for (VehicleKind k : VehicleKind.values()) {
            // Check only needs a stack with an "art" tag, so any plain item works.
            ItemStack s = new ItemStack(Items.f_42516_);
            s.m_41784_().m_128359_("art", k.id());
            if (iconKind(s) < 1f || iconKind(s) > 8f || !seen.add(iconKind(s))) {
                wrong.add(k.id() + ": its capsule icon number is missing or shared"
                        + " - models/item/vehicle_capsule.json knows 1-8");
            }
        }
        // The same stack gains "aufgestellt" and then "ungueltig", so the third read tests that
        // void wins over set.
        ItemStack s = new ItemStack(Items.f_42516_);
        boolean plain = iconState(s) == 0f;
        s.m_41784_().m_128379_("aufgestellt", true);
        boolean set = iconState(s) == 1f;
        s.m_41784_().m_128379_("ungueltig", true);
        if (!plain || !set || iconState(s) != 2f) wrong.add("the capsule icon shows the wrong state"
                + " (packed/set/void)");
        return wrong;
    }

    /* ---- accessors ---- */

    public static UUID ship(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        // Returns null when there is no tag or no stored ship.
        return t != null && t.m_128403_("schiff") ? t.m_128342_("schiff") : null;
    }

    public static UUID owner(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t != null && t.m_128403_("besitzer") ? t.m_128342_("besitzer") : null;
    }

    public static VehicleKind kind(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        // An unknown or missing "art" id gives null, and with it the default name and icon 0.
        return t == null ? null : VehicleKind.byId(t.m_128461_("art"));
    }

    /**
     * Rechtsklick: eine ungueltige Kapsel meldet sich als solche, ein
     * geparktes Schiff zeigt die Pack-Vorschau, sonst die Aufstell-Vorschau.
     */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(
            Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            // The capsule is refreshed first, so the void check and the preview see the current
            // book entry.
            VehicleBook.Entry e = VehicleBook.of(sp.m_20194_()).get(ship(stack));
            mirror(stack, e); // immer frisch vor dem Befehl
            // A void capsule is reported only when its ship still exists. An unknown ship falls
            // through to the placing preview.
            String error = e != null && !valid(stack, e)
                    ? "message.dmzsparking.vehicle.capsule_void"
                    : e != null && e.where() == VehicleBook.Where.PARKED
                    ? VehiclePacking.packPreview(sp, stack, e)
                    : VehiclePacking.preview(sp, stack);
            // Null and empty both mean there is nothing to show.
            if (error != null && !error.isEmpty()) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_(error), true);
            }
        }
        return net.minecraft.world.InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public net.minecraft.network.chat.Component m_7626_(ItemStack stack) {
        VehicleKind k = kind(stack);
        return k == null ? super.m_7626_(stack)
                : net.minecraft.network.chat.Component.m_237110_(
                        "item.dmzsparking.vehicle_capsule.of",
                        net.minecraft.network.chat.Component.m_237115_(
                                "ship.dmzsparking." + k.id()));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        CompoundTag t = stack.m_41783_();
        // The owner line always comes first, even on a stack without a ship.
        String name = t != null && t.m_128441_("besitzer_name") ? t.m_128461_("besitzer_name") : null;
        lines.add(name == null
                ? Component.m_237115_("item.dmzsparking.vehicle_capsule.ownerless")
                : Component.m_237110_("item.dmzsparking.vehicle_capsule.owner", name));
        UUID id = ship(stack);
        // From here on t cannot be null, because a ship id was found in it.
        if (id == null) return;
        if (t.m_128471_("ungueltig")) {
            lines.add(Component.m_237115_("item.dmzsparking.vehicle_capsule.void")
                    .m_130940_(ChatFormatting.RED));
        } else if (t.m_128471_("aufgestellt")) {
            BlockPos at = BlockPos.m_122022_(t.m_128454_("ort"));
            lines.add(Component.m_237110_("item.dmzsparking.vehicle_capsule.deployed",
                    t.m_128461_("welt"), at.m_123341_(), at.m_123342_(), at.m_123343_())
                    .m_130940_(ChatFormatting.AQUA));
            lines.add(Component.m_237115_("item.dmzsparking.vehicle_capsule.deployed_hint")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            lines.add(Component.m_237115_("item.dmzsparking.vehicle_capsule.packed")
                    .m_130940_(ChatFormatting.GRAY));
        }
        // Only the first 8 characters of the ship id are shown, which is the part before the first
        // dash.
        lines.add(Component.m_237110_("item.dmzsparking.vehicle_capsule.id",
                id.toString().substring(0, 8))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
