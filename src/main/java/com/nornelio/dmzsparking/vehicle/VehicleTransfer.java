/*
 * Runs a two-step handover of a stored vehicle between players. offer checks the entry through
 * safe and stores a pending Offer keyed by the recipient, then accept or decline removes it.
 * accept runs safe again before it rewrites the owner, clears the passenger and pilot lists,
 * issues the vehicle item and calls m_77762_ on the book. Offers live only in memory in OFFERS. An
 * offer is replaced when a new one reaches the same recipient, expires after OFFER_TICKS, and is
 * dropped when either player logs out.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 交车: 车主把一辆车交给另一位玩家, 要对方确认后所有权才换手.
 *
 * 流程是: 车主下单 → 60s 内对方接单 → 所有权改写、车辆物品发给新车主.
 *
 * 只有停放在已加载区块里、没人在车上的车能交; 建造中 / 航行中不行. 乘员和操控者名单在交接时清空.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleTransfer {

    /** 60 秒思考时间 */
    static final long OFFER_TICKS = 20L * 60;

    private VehicleTransfer() {}

    /** 一封待签的单据: 把这辆车从 from 交给 to */
    record Offer(UUID ship, UUID from, UUID to, long until) {}

    /** 收件方一次只接一单 — 新的来了, 旧的作废 */
    private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();

    /** 下单. 成功返回 null, 否则返回提示消息的翻译键 */
    static String offer(MinecraftServer server, ServerPlayer owner, UUID ship, ServerPlayer to) {
        VehicleBook.Entry e = VehicleBook.of(server).get(ship);
        // Passing the owner makes safe also reject a caller who does not own the entry, before any
        // offer is stored.
        String why = safe(server, e, owner);
        if (why != null) return why;
        // The self-offer check comes after safe, so a vehicle that cannot be handed over reports
        // that problem first.
        if (to.m_20148_().equals(owner.m_20148_())) return "message.dmzsparking.vehicle.transfer_self";
        // put replaces any earlier offer to the same recipient. The deadline is the current time
        // plus 1200, so an offer made at 5000 can still be accepted at 6200, because accept
        // rejects only when the time is strictly greater.
        OFFERS.put(to.m_20148_(), new Offer(ship, owner.m_20148_(), to.m_20148_(),
                server.m_129783_().m_46467_() + OFFER_TICKS));
        return null;
    }

    /** 接单 — 所有权在此刻换手 */
    static String accept(MinecraftServer server, ServerPlayer to) {
        // The offer is removed before any check, so a failed accept, including an expired one,
        // uses it up and the sender must offer again.
        Offer o = OFFERS.remove(to.m_20148_());
        if (o == null || server.m_129783_().m_46467_() > o.until()) {
            return "message.dmzsparking.vehicle.transfer_none";
        }
        VehicleBook book = VehicleBook.of(server);
        VehicleBook.Entry e = book.get(o.ship());
        // from is used only for the log line, which falls back to the raw sender UUID when that
        // player is not in the player list.
        ServerPlayer from = server.m_6846_().m_11259_(o.from());
        // The book must still name the sender as owner, so an ownership change while the offer
        // waited makes it count as gone.
        if (e == null || !o.from().equals(e.owner())) return "message.dmzsparking.vehicle.transfer_none";
        // null skips safe's owner check, which the line above already did against o.from(); the
        // parked, loaded and nobody-aboard conditions are checked again at this moment.
        String why = safe(server, e, null);
        if (why != null) return why;
        // 新车主不沿用旧车主的乘员和操控者名单
        e.owner = to.m_20148_();
        e.ownerName = to.m_36316_().getName();
        e.passengers.clear();
        e.pilots.clear();
        VehicleItem.issue(server, e, to);
        book.m_77762_();
        DMZSparking.LOGGER.info("[Vehicle] {} {} passes from {} to {}.", e.kind().id(), e.id(), from == null ? o.from() : from.m_36316_().getName(), to.m_36316_().getName());
        return null;
    }

    /**
     * Returns true only if an offer to this player was pending; the deadline is not checked, so an
     * expired offer still counts as declined.
     */
    static boolean decline(ServerPlayer to) { return OFFERS.remove(to.m_20148_()) != null; }

    /** 转手的条件: 车停着、主人对得上、所在区块已加载、没人在车上. 可以交时返回 null */
    static String safe(MinecraftServer server, VehicleBook.Entry e, ServerPlayer owner) {
        if (e == null) return "message.dmzsparking.vehicle.gone";
        if (owner != null && !owner.m_20148_().equals(e.owner())) return "message.dmzsparking.vehicle.not_yours";
        // Every reason the vehicle is not simply sitting still shares one message: not parked, no
        // position, being built, or underway.
        if (e.where() != VehicleBook.Where.PARKED || e.pos() == null
                || VehicleBuild.running(server, e.id()) || VehicleVoyage.underway(server, e.id())) {
            return "message.dmzsparking.vehicle.transfer_parked";
        }
        ServerLevel level = levelOf(server, e.dimension());
        // A missing dimension and an unloaded position both give not_loaded, so aboard is asked
        // only once the level is found and the position passes m_46749_.
        if (level == null || !level.m_46749_(e.pos())) return "message.dmzsparking.vehicle.not_loaded";
        if (VehiclePacking.aboard(level, e) != null) return "message.dmzsparking.vehicle.someone_aboard";
        return null;
    }

    /** 按维度 id 找世界, 找不到返回 null */
    static ServerLevel levelOf(MinecraftServer server, String dimension) {
        // Linear scan that compares each level key's location as a string, so dimension must match
        // it exactly in namespace:path form.
        for (ServerLevel l : server.m_129785_()) if (l.m_46472_().m_135782_().toString().equals(dimension)) return l;
        return null;
    }

    /** 下线的人发出或收到的单子都作废 */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        java.util.UUID id = event.getEntity().m_20148_();
        // removeIf on the values view drops every offer where the player is either sender or
        // recipient, so no offer outlives either player's session.
        OFFERS.values().removeIf(o -> o.from().equals(id) || o.to().equals(id));
    }

    /** 自查 — 单子只在两个人之间跑, 没有档案要核 */
    static List<String> check() {
        // Always returns an empty list, since offers are kept only in memory and there are no
        // stored records to check.
        return new ArrayList<>();
    }
}
