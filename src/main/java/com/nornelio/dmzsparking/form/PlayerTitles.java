/*
 * Builds title text from the effects a player holds and attaches it to the tab-list name and the
 * chat name through Forge name-format events. of() picks the held titles in ALL order, and names()
 * turns them into translated, coloured text that the tab handler, the chat prefix and the hover
 * card all reuse. Server config flags gate each handler, and players without stats or a created
 * character get no race text and no card. refresh() stores a per-UUID signature in SHOWN and only
 * asks for a redraw when it changes; logout drops the entry.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shows the titles a player holds through their effects (god of destruction, mutant,
 * majin) next to the name in the tab list and in chat.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PlayerTitles {

    /**
     * The effect is fetched through the supplier at every check, so a supplier that returns null
     * simply makes of() leave that title out.
     */
    record Title(String key, Supplier<MobEffect> effect, ChatFormatting colour) {
    }

    /** Every title, in the order they are shown. */
    static final List<Title> ALL = List.of(
            new Title("god_of_destruction", DestroyerMark.GOD, ChatFormatting.DARK_PURPLE),
            new Title("mutant", MainEffects.MUTANT, ChatFormatting.LIGHT_PURPLE),
            new Title("majin", MainEffects.MAJIN, ChatFormatting.DARK_RED));

    /** What each player last showed - one refresh per change, not one per call. */
    private static final Map<UUID, String> SHOWN = new ConcurrentHashMap<>();

    private PlayerTitles() {
    }

    /** Every title whose effect the entity has, in the order of {@link #ALL}. */
    public static List<Title> of(LivingEntity entity) {
        var out = new ArrayList<Title>();
        for (var title : ALL) {
            var effect = title.effect().get();
            // A null effect is skipped here rather than passed on, so an unavailable effect hides
            // its title instead of failing.
            if (effect != null && entity.m_21023_(effect)) out.add(title);
        }
        return out;
    }

    /** Each held title as coloured text, separated by spaces. */
    public static MutableComponent names(LivingEntity entity, boolean shortVariant) {
        var out = Component.m_237119_();
        for (var title : of(entity)) {
            // A space goes in only once out already holds something, so the text never starts with
            // one; with no titles the result stays empty.
            if (!out.m_7360_().isEmpty()) out.m_130946_(" ");
            // The short variant appends .short to the key, e.g. title.dmzsparking.mutant.short;
            // the tab list and the chat prefix use it, the hover card uses the long key.
            out.m_7220_(Component.m_237115_("title.dmzsparking." + title.key() + (shortVariant ? ".short" : ""))
                    .m_130940_(title.colour()));
        }
        return out;
    }

    /** The tab list: name, race, titles. */
    @SubscribeEvent
    public static void onTabName(PlayerEvent.TabListNameFormat event) {
        if (!SparkingServerConfig.tabListTitles() || !(event.getEntity() instanceof ServerPlayer player)) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Without stats or a created character the handler returns before setDisplayName, so the
        // default tab name stays.
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return;
        // A display name already set on the event is copied and extended; only when it is null
        // does the player's own name serve as the base, followed by the gray race.
        var name = (event.getDisplayName() != null ? event.getDisplayName().m_6881_() : player.m_7755_().m_6881_())
                .m_7220_(Component.m_237113_(" ")
                        .m_7220_(Component.m_237115_("race.dragonminez." + data.getCharacter().getRaceName()))
                        .m_130940_(ChatFormatting.GRAY));
        var titles = names(player, true);
        // The separating space is added only when at least one title exists, so untitled players
        // get no trailing space.
        if (!titles.m_7360_().isEmpty()) name.m_130946_(" ").m_7220_(titles);
        event.setDisplayName(name);
    }

    /** Name in chat with the titles as prefix, plus a card when hovering. */
    @SubscribeEvent
    public static void onName(PlayerEvent.NameFormat event) {
        // Runs when either the prefix or the hover option is on; each option is checked again
        // below on its own.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(SparkingServerConfig.chatPrefix() || SparkingServerConfig.chatHover())) return;
        var name = event.getDisplayname().m_6881_();
        if (SparkingServerConfig.chatHover()) {
            var card = card(player);
            // card() returns null for players without a created character, and their name then
            // gets no hover.
            if (card != null)
                name.m_130938_(style -> style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, card)));
        }
        var tags = SparkingServerConfig.chatPrefix() ? names(player, true) : Component.m_237119_();
        // With titles the result is "[" + titles + "] " + name, the brackets gray; with none, or
        // with the prefix off, the name is used as it stands.
        event.setDisplayname(tags.m_7360_().isEmpty() ? name
                : Component.m_237119_().m_7220_(Component.m_237113_("[").m_7220_(tags).m_130946_("] ")
                        .m_130940_(ChatFormatting.GRAY)).m_7220_(name));
    }

    /** The hover card: name, race, class, level, strength, titles. */
    private static Component card(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return null;
        var card = Component.m_237113_(player.m_36316_().getName()).m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237113_("\n")
                        .m_7220_(Component.m_237115_("race.dragonminez." + data.getCharacter().getRaceName()))
                        .m_130946_(" - ")
                        .m_7220_(Component.m_264568_(
                                "class.dragonminez." + data.getCharacter().getCharacterClass(), "—"))
                        .m_130940_(ChatFormatting.WHITE));
        card.m_7220_(Component.m_237113_("\n")
                .m_7220_(Component.m_237110_("title.dmzsparking.level", data.getLevel())).m_130940_(ChatFormatting.GRAY));
        // Android-upgraded players show ??? instead of a figure; otherwise the exact battle power
        // is cast to long before formatting.
        var power = data.getStatus().isAndroidUpgraded() ? "???" : BattlePowerText.of((long) data.getBattlePowerExact());
        card.m_7220_(Component.m_237113_("\n")
                .m_7220_(Component.m_237110_("title.dmzsparking.power", power)).m_130940_(ChatFormatting.YELLOW));
        var titles = names(player, false);
        if (!titles.m_7360_().isEmpty()) card.m_130946_("\n").m_7220_(titles);
        return card;
    }

    /** Redraws the player's names when titles, race, class or level changed since the last call. */
    static void refresh(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // The signature joins the title list with race, class and level; without stats only the
        // titles count.
        var now = of(player) + (data == null ? "" :
                data.getCharacter().getRaceName() + data.getCharacter().getCharacterClass() + data.getLevel());
        // put returns the previous signature, null on the first call, so the first call and every
        // later change trigger one redraw, while an equal signature does nothing.
        if (!now.equals(SHOWN.put(player.m_20148_(), now))) {
            player.refreshDisplayName();
            player.refreshTabListName();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry keeps SHOWN from growing and makes the next refresh after a rejoin
        // redraw at once.
        SHOWN.remove(event.getEntity().m_20148_());
    }
}
