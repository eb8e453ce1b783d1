/*
 * Runs the travel conversation with Whis on the server, from the first dialogue choice to the
 * start of a journey. fromDialogue or journeys opens destinations, which builds one numbered list
 * of favours, targets, an optional way back and a farewell; the chosen number is mapped back to
 * one of these. A target leads to confirm, whose go choice hands the target key to AngelWarp.ask,
 * while back returns to destinations. Every reply callback checks DivineChat.speaker again before
 * acting. keys lists the language keys that AngelWarpRules.probe checks in en_us.
 */
package com.nornelio.dmzsparking.warp;

import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.dialogue.DialogueService;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import com.nornelio.dmzsparking.divine.DivineChat;
import com.nornelio.dmzsparking.form.WhisCompanion;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Das Gespräch mit Whis über die Reisen: Ziele, Gefallen, Bestätigung und der Weg
 * zurück in sein gewöhnliches Menü.
 */
public final class AngelWarpTalk {

    private AngelWarpTalk() {}

    public static final String NODE = "dmzsparking:angel_warp";

    /**
     * Prefix for every translation key built by text, so "where" becomes
     * dmzsparking.angelwarp.talk.where.
     */
    static final String KEY = "dmzsparking.angelwarp.talk.";

    /** Die erste Wahl in Whis' Dialog öffnet die Reisen. */
    public static void fromDialogue(ServerPlayer p, String id, int eid, int taste) {
        // Only choice 0 of a dialogue with id "whis" opens the travels; a null player, any other
        // choice or a pending storage load does nothing.
        if (p == null || taste != 0 || !"whis".equals(id)
                || StorageManager.isLoadPending(p)) return;
        Entity figur = p.m_284548_().m_6815_(eid);
        // The entity found for eid must pass DivineChat.speaker as "whis", or the call ends here.
        if (!DivineChat.speaker(p, figur, "whis")) return;
        destinations(p, figur);
    }

    private static Component text(String key, Object... args) {
        return Component.m_237110_(KEY + key, args);
    }

    /**
     * Bietet zuerst die Gefallen, dann die Ziele, dann (bei einem Meister) den Weg
     * zurück ins Menü und zuletzt den Abschied an; die Wahl kommt als Nummer zurück.
     */
    private static void destinations(ServerPlayer p, Entity whis) {
        var targets = TravelDestinations.targetsFor(whis, p);
        var labels = new ArrayList<Component>();
        var mafo = new ArrayList<String>();
        // Only "invite" is ever offered, and only when this Whis is not yet the player's companion
        // and WhisCompanion.mayInvite allows it.
        if (!WhisCompanion.isCompanionOf(whis, p) && WhisCompanion.mayInvite(p)) mafo.add("invite");
        mafo.forEach(h -> labels.add(text("companion." + h)));
        targets.forEach(t -> labels.add(Component.m_237113_(t.label())));
        boolean welt = whis instanceof MastersEntity;
        if (welt) labels.add(text("back"));
        labels.add(text("bye"));

        // The callback reads the captured mafo and targets lists, so its numbers match the labels
        // shown. Example: one favour, three targets and a master give 0 invite, 1 to 3 targets, 4
        // back and 5 bye.
        Present.dialog(p, whis, whis.m_5446_(), List.of(text("where")), labels, (sp, zahl) -> {
            // The speaker is checked again because the reply comes later and Whis may no longer
            // qualify.
            if (zahl == null || zahl < 0 || !DivineChat.speaker(sp, whis, "whis")) return;
            if (zahl < mafo.size()) { favour(sp, whis, mafo.get(zahl)); return; }
            int reise = zahl - mafo.size();

            if (welt && reise == targets.size()) {
                menu(sp, (MastersEntity) whis);
                return;
            }
            // Any number past the targets ends with the farewell; with a master and three targets,
            // 5 gives reise 4, which skips the back case and lands here.
            if (reise >= targets.size()) {
                Present.line(sp, whis, whis.m_5446_(), text("farewell"));
                return;
            }
            confirm(sp, whis, targets.get(reise));
        });
    }

    public static void journeys(ServerPlayer p, Entity whis) {
        if (DivineChat.speaker(p, whis, "whis")) destinations(p, whis);
    }

    public static void openMenu(ServerPlayer p, Entity whis) {
        if (whis instanceof MastersEntity master && DivineChat.speaker(p, whis, "whis"))
            menu(p, master);
    }

    /** Führt einen Gefallen aus und lässt Whis das Ergebnis sagen. */
    private static void favour(ServerPlayer p, Entity whis, String wahl) {
        // One-element array that heal and feed can fill with a waiting value; it is shown in
        // companion.wait when they return false.
        long[] ruhe = {0};
        Component text = switch (wahl) {
            case "invite" -> {
                WhisCompanion.invite(p);
                yield text("companion.joined");
            }
            case "heal" -> WhisCompanion.heal(p, ruhe) ? text("companion.healed")
                    : text("companion.wait", ruhe[0]);
            case "food" -> WhisCompanion.feed(p, ruhe) ? text("companion.fed")
                    : text("companion.wait", ruhe[0]);
            // Any choice other than invite, heal or food parts the companion.
            default -> {
                WhisCompanion.part(p);
                yield text("companion.parted");
            }
        };
        Present.line(p, whis, whis.m_5446_(), text);
    }

    /**
     * Öffnet Whis' gewöhnlichen Gesprächsbaum; ohne eigenen Dialog die Quest-Auswahl
     * des Meisters.
     */
    private static void menu(ServerPlayer p, MastersEntity whis) {
        var stehe = NpcDispositionService.getDialogueBlocker(p, whis);
        // A disposition blocker is sent to the player and ends the menu before any dialogue opens.
        if (stehe != null) { p.m_5661_(stehe, true); return; }

        String quest = whis.getMasterName();
        if (StorageManager.isLoadPending(p)) return;
        // A dialogue opened by DialogueService takes precedence; only when it returns false is the
        // quest list packet sent.
        if (DialogueService.openDialogue(p, quest, whis.m_19879_())) return;

        // Without stats on the player, no packet is sent.
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(stats ->
                NetworkHandler.sendToPlayer(new OpenQuestNPCDialogueS2C(
                        quest,
                        QuestService.collectNpcQuestOptions(quest, stats),
                        true,
                        NpcDispositionService.dislikes(p, whis, quest),
                        whis.m_19879_()), p));
    }

    private static void confirm(ServerPlayer p, Entity whis, TravelDestinations.Target target) {
        List<Component> seiten = List.of(
                text("about." + target.key()),
                text("confirm", target.label(),
                        AngelWarpConfig.read(AngelWarpConfig.RING, 5)));
        Present.dialog(p, whis, whis.m_5446_(), seiten,
                List.of(text("go"), text("back")), (sp, zahl) -> {
                    if (zahl == null || zahl < 0 || !DivineChat.speaker(sp, whis, "whis")) return;
                    // Choice 1 returns to the destination list; any other non-negative number
                    // starts the trip.
                    if (zahl == 1) { destinations(sp, whis); return; }
                    AngelWarp.ask(sp, target.key());
                });
    }

    /** Alle Sprachschlüssel, die dieses Gespräch braucht. */
    public static List<String> keys() {
        // The seven about keys cover both the travel targets and the VENUES that AngelWarpRules
        // can refuse.
        var liste = new ArrayList<String>(List.of(KEY + "option", KEY + "where",
                KEY + "bye", KEY + "farewell", KEY + "confirm", KEY + "go", KEY + "back"));
        for (String k : List.of("erde", "zukunft", "palast", "jenseits",
                "turnier", "expo", "nullreich"))
            liste.add(KEY + "about." + k);
        return liste;
    }
}
