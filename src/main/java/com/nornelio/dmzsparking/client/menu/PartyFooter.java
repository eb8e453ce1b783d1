/*
 * Builds and draws the party footer at the bottom of a menu plate, choosing one of five states in
 * fixed priority: the invitee picker, a yes/no confirmation, a pending invite, current party
 * membership, or a plain create-party prompt. The height, buttons and render methods all derive
 * their state from the same StatsData plus two fields, confirm and inviting, so their layouts
 * agree. The button callbacks either send a party packet to the server or change those fields and
 * then run the caller's rebuild hook so the buttons are placed again. The signature method packs
 * every input that affects layout into one value.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.common.network.C2S.AcceptPartyInviteC2S;
import com.dragonminez.common.network.C2S.InvitePartyMemberC2S;
import com.dragonminez.common.network.C2S.LeavePartyC2S;
import com.dragonminez.common.network.C2S.RejectPartyInviteC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.client.menu.SlantButton.Look;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import static com.nornelio.dmzsparking.client.menu.MenuPaint.fit;
import static com.nornelio.dmzsparking.client.menu.MenuPaint.lit;
import static com.nornelio.dmzsparking.client.menu.MenuPaint.rule;
import static com.nornelio.dmzsparking.client.menu.MenuPaint.text;
import static com.nornelio.dmzsparking.client.menu.MenuPaint.tr;
import static com.nornelio.dmzsparking.client.menu.MenuPaint.withAlpha;
import static com.nornelio.dmzsparking.client.menu.MenuPaint.wrap;

/**
 * The panel's lowest block: party state, a pending invite and the invite picker.
 *
 * <p>Without an invite, a party or other players online the footer collapses to nothing, so
 * singleplayer never carries an empty party box. The footer shows state and picks the action
 * set that matches it.
 */
final class PartyFooter {
    /** Height in pixels of a visible footer, before any invite rows. */
    static final int HEIGHT = 54;

    /** Most invitee rows shown at once. */
    static final int INVITE_ROWS = 5;

    /**
     * Pixel pitch of one invitee row; each row button is ROW - 2 pixels tall, leaving a two-pixel
     * gap between rows.
     */
    private static final int ROW = 13;

    /**
     * Which server action the yes button will send; NONE means no confirmation is showing.
     */
    private enum Confirm { NONE, ACCEPT_INVITE, ACCEPT_INVITE_DIFFICULTY, LEAVE_PARTY }

    private Confirm confirm = Confirm.NONE;
    /**
     * The title and body are stored when a confirmation opens because render has to redraw them
     * every frame until yes or no is pressed.
     */
    private Component confirmTitle = Component.m_237119_();
    private Component confirmBody = Component.m_237119_();
    /**
     * True while the invitee picker is open; the picker takes priority over every other state, and
     * ask clears it.
     */
    private boolean inviting;

    /** Height this player needs: zero for the collapsed footer, more while picking invitees. */
    int height(StatsData stats) {
        if (stats == null) return 0;
        // The picker always reserves at least one row, so an empty list still leaves space for the
        // "none" line. Example: 3 invitees gives 54 + 3 * 13 = 93; 8 invitees is capped at 5 rows,
        // giving 119.
        if (inviting) return HEIGHT + Math.max(1, Math.min(INVITE_ROWS, invitees(stats).size())) * ROW;
        if (confirm != Confirm.NONE) return HEIGHT;
        PlayerQuestData pqd = stats.getPlayerQuestData();
        // In singleplayer with no party and no invite, all three checks are false and the footer
        // takes zero height.
        boolean visible = invite(stats) != null || pqd.isInParty() || otherPlayers();
        return visible ? HEIGHT : 0;
    }

    Object signature(StatsData stats) {
        if (stats == null) return "";
        PlayerQuestData pqd = stats.getPlayerQuestData();
        PlayerQuestData.PartyInviteData invite = invite(stats);
        // The list holds every input that changes the footer's height, buttons or text, so two
        // signatures are equal exactly when nothing visible has changed. The invitee list is
        // included only while picking, because that is the only state that shows it.
        return List.of(confirm, inviting, invite == null ? "" : String.valueOf(invite.getInviterUUID()),
                pqd.isInParty(), leader(stats), otherPlayers(), inviting ? invitees(stats).toString() : "");
    }

    void buttons(StatsData stats, FrameRules.Box plate, Consumer<SlantButton> place, Runnable rebuild) {
        int h = height(stats);
        // A zero height means the footer is collapsed, and this also covers null stats before
        // stats is dereferenced below.
        if (h == 0) return;
        int x = plate.x() + 8, w = plate.w() - 16;
        // The action buttons sit 8 px inside the plate's bottom edge and are 14 px tall. Two
        // side-by-side buttons split the width with a 4 px gap; for example, a plate 200 wide
        // gives w = 184 and half = 90, so the second button starts at x + 94.
        int y = plate.bottom() - 8 - 14, half = (w - 4) / 2;
        PlayerQuestData pqd = stats.getPlayerQuestData();

        if (inviting) {
            List<Invitee> people = invitees(stats);
            // This matches render's top line, plate.bottom() - 6 - h, shifted 14 px down so the
            // rows begin below the picker title drawn at y + 3.
            int top = plate.bottom() - 6 - h + 14;
            // Only the first INVITE_ROWS entries of the sorted list become buttons, the same cap
            // that height applies.
            for (int i = 0; i < Math.min(INVITE_ROWS, people.size()); i++) {
                Invitee who = people.get(i);
                place.accept(new SlantButton(x, top + i * ROW, w, ROW - 2, 3, lit(who.name()), Look.PAGE,
                        null, () -> {
                    // Sending an invite also closes the picker, so the footer falls back to
                    // whichever state the server data gives next.
                    NetworkHandler.sendToServer(new InvitePartyMemberC2S(who.id()));
                    inviting = false;
                    rebuild.run();
                }).centred());
            }
            place.accept(new SlantButton(x, y, w, 14, 4,
                    tr("gui.dmzsparking.menu.now.button.back"), Look.ACTION, null, () -> {
                inviting = false;
                rebuild.run();
            }).centred());
            return;
        }

        if (confirm != Confirm.NONE) {
            place.accept(new SlantButton(x, y, half, 14, 4,
                    tr("gui.dragonminez.party.confirm_yes"), Look.PRIMARY, null, () -> {
                // execute sends the stored action and resets confirm to NONE before the rebuild,
                // so the footer returns to its normal state.
                execute();
                rebuild.run();
            }).centred());
            place.accept(new SlantButton(x + half + 4, y, half, 14, 4,
                    tr("gui.dragonminez.party.confirm_no"), Look.ACTION, null, () -> {
                confirm = Confirm.NONE;
                rebuild.run();
            }).centred());
            return;
        }

        PlayerQuestData.PartyInviteData invite = invite(stats);
        if (invite != null) {
            // Accept does not always send at once; accept may open a confirmation or refuse,
            // depending on difficulty and current party.
            place.accept(new SlantButton(x, y, half, 14, 4,
                    tr("quest.dmz.party.invite.accept"), Look.PRIMARY, null, () -> {
                accept(stats, invite);
                rebuild.run();
            }).centred());
            place.accept(new SlantButton(x + half + 4, y, half, 14, 4,
                    tr("quest.dmz.party.invite.reject"), Look.ACTION, null,
                    () -> NetworkHandler.sendToServer(new RejectPartyInviteC2S())).centred());
            return;
        }

        if (pqd.isInParty()) {
            if (leader(stats)) {
                // Only the leader gets an invite button. Disband and leave both confirm through
                // LEAVE_PARTY and send the same packet; they differ only in the wording shown.
                place.accept(new SlantButton(x, y, half, 14, 4,
                        tr("gui.dragonminez.party.invite_players"), Look.ACTION, null, () -> {
                    inviting = true;
                    rebuild.run();
                }).centred());
                place.accept(new SlantButton(x + half + 4, y, half, 14, 4,
                        tr("gui.dragonminez.party.disband"), Look.ACTION, null, () -> {
                    ask(Confirm.LEAVE_PARTY, tr("gui.dragonminez.party.disband"),
                            tr("gui.dragonminez.party.confirm.disband"));
                    rebuild.run();
                }).centred());
            } else {
                place.accept(new SlantButton(x, y, w, 14, 4,
                        tr("gui.dragonminez.party.leave"), Look.ACTION, null, () -> {
                    ask(Confirm.LEAVE_PARTY, tr("gui.dragonminez.party.leave"),
                            tr("gui.dragonminez.party.confirm.leave"));
                    rebuild.run();
                }).centred());
            }
            return;
        }

        // Outside a party, create opens the invitee picker, so a party comes into being by
        // inviting someone.
        place.accept(new SlantButton(x, y, w, 14, 4,
                tr("gui.dragonminez.party.create"), Look.ACTION, null, () -> {
            inviting = true;
            rebuild.run();
        }).centred());
    }

    void render(GuiGraphics g, Font font, StatsData stats, FrameRules.Box plate, float dx) {
        int h = height(stats);
        if (h == 0) return;
        // y is the footer's top edge, matching the layout in buttons; dx shifts only the drawing
        // horizontally, not the buttons.
        float x = plate.x() + 8 + dx, w = plate.w() - 16, y = plate.bottom() - 6 - h;
        rule(g, x, y, x + w, withAlpha(0xFF465270, 160));
        int textW = (int) w;

        if (inviting) {
            text(g, font, tr("gui.dragonminez.party.invite_popup").m_130940_(ChatFormatting.BOLD),
                    x, y + 3, 0xFFF5C850, true);
            if (invitees(stats).isEmpty()) {
                text(g, font, fit(font, tr("gui.dragonminez.party.invite_none"), textW), x, y + 16, 0xFFCDD4E4, true);
            }
            // The hint is drawn at 0.7 scale, so it is fitted to w / 0.7 unscaled pixels in order
            // to fill the full width once shrunk.
            text(g, font, fit(font, tr("gui.dragonminez.party.invite_hint"), (int) (w / 0.7f)),
                    x, plate.bottom() - 34, 0xFF969EB0, false, 0.7f);
            return;
        }

        if (confirm != Confirm.NONE) {
            text(g, font, fit(font, confirmTitle.m_6881_().m_130940_(ChatFormatting.BOLD), textW),
                    x, y + 3, 0xFFF5C850, true);
            float ly = y + 14;
            // At most two wrapped body lines are drawn, 10 px apart, because the 54 px footer has
            // no room for a third.
            for (FormattedCharSequence line : wrap(font, confirmBody, textW).stream().limit(2).toList()) {
                text(g, font, line, x, ly, 0xFFDCE6FF, true);
                ly += 10;
            }
            return;
        }

        text(g, font, tr("gui.dragonminez.party.title").m_130940_(ChatFormatting.BOLD), x, y + 3, 0xFFFFD700, true);
        PlayerQuestData pqd = stats.getPlayerQuestData();
        PlayerQuestData.PartyInviteData invite = invite(stats);
        Component first, second;
        int secondColour = 0xFFBBD6FF;

        if (invite != null) {
            first = tr("gui.dragonminez.party.invited_by", inviteName(invite));
            // With an invite pending while already in a party, the second line becomes a warning
            // in orange, since accepting would mean leaving the current party.
            second = tr(pqd.isInParty() ? "gui.dragonminez.party.invite_warning" : "gui.dragonminez.party.invite_open_quest");
            secondColour = pqd.isInParty() ? 0xFFFFAA66 : 0xFFBBD6FF;
        } else if (pqd.isInParty()) {
            first = tr(leader(stats) ? "gui.dragonminez.party.role.leader" : "gui.dragonminez.party.role.member");
            second = tr("gui.dragonminez.party.members", String.join(", ", memberNames(stats)));
        } else {
            first = tr("gui.dragonminez.party.multiplayer_ready");
            second = tr("gui.dragonminez.party.create_hint");
        }

        text(g, font, fit(font, first, textW), x, y + 14, 0xFFECECEC, true);
        text(g, font, fit(font, second, textW), x, y + 24, secondColour, true);
    }

    private void accept(StatsData stats, PlayerQuestData.PartyInviteData invite) {
        PlayerQuestData pqd = stats.getPlayerQuestData();
        Difficulty party = invite.getPartyDifficulty(), own = pqd.getDifficulty();
        // Difficulties are compared by enum ordinal. A party below the player's own difficulty is
        // refused with a red chat message and nothing is sent. For example, own ordinal 2 and
        // party ordinal 1 takes this branch; own 1 and party 2 asks for confirmation, and a yes
        // then sends AcceptPartyInviteC2S(true).
        if (party.ordinal() < own.ordinal()) {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5661_(
                        tr("quest.dmz.party.invite.difficulty_too_low").m_130940_(ChatFormatting.RED), false);
            }
        } else if (party.ordinal() > own.ordinal()) {
            ask(Confirm.ACCEPT_INVITE_DIFFICULTY,
                    tr("gui.dragonminez.party.confirm.difficulty.title"),
                    tr("gui.dragonminez.party.confirm.difficulty.body", DifficultyScreen.name(party)));
        } else if (pqd.isInParty()) {
            ask(Confirm.ACCEPT_INVITE, tr("gui.dragonminez.party.confirm.title"),
                    tr("gui.dragonminez.party.confirm.leave_current", inviteName(invite)));
        } else {
            NetworkHandler.sendToServer(new AcceptPartyInviteC2S());
        }
    }

    private void ask(Confirm what, Component title, Component body) {
        confirm = what;
        confirmTitle = title;
        confirmBody = body;
        // Closing the picker makes the confirmation visible, because height and render check
        // inviting before confirm.
        inviting = false;
    }

    private void execute() {
        switch (confirm) {
            case ACCEPT_INVITE -> NetworkHandler.sendToServer(new AcceptPartyInviteC2S());
            case ACCEPT_INVITE_DIFFICULTY -> NetworkHandler.sendToServer(new AcceptPartyInviteC2S(true));
            case LEAVE_PARTY -> NetworkHandler.sendToServer(new LeavePartyC2S());
            default -> {}
        }
        confirm = Confirm.NONE;
    }

    private static PlayerQuestData.PartyInviteData invite(StatsData stats) {
        PlayerQuestData.PartyInviteData invite = stats.getPlayerQuestData().getPendingPartyInviteData();
        // An expired invite is treated exactly like none, so it hides the accept/reject buttons
        // and can collapse the footer.
        return invite == null || invite.isExpired() ? null : invite;
    }

    private static boolean otherPlayers() {
        Minecraft mc = Minecraft.m_91087_();
        // The tab list includes the local player, so more than one entry means at least one other
        // player is online; without a connection the result is false.
        return mc.m_91403_() != null && mc.m_91403_().m_105142_().size() > 1;
    }

    private static boolean leader(StatsData stats) {
        // With no local player there is no UUID to check, so leader is false and the member layout
        // is used.
        return Minecraft.m_91087_().f_91074_ != null && stats.getPlayerQuestData()
                .isPartyLeader(Minecraft.m_91087_().f_91074_.m_20148_());
    }

    /** Online players that can still be invited, sorted for a stable picker. */
    private static List<Invitee> invitees(StatsData stats) {
        Minecraft mc = Minecraft.m_91087_();
        List<Invitee> out = new ArrayList<>();
        if (mc.m_91403_() == null || mc.f_91074_ == null) return out;
        List<UUID> members = stats.getPlayerQuestData().getPartyMemberIds();
        for (PlayerInfo info : mc.m_91403_().m_105142_()) {
            UUID id = info.m_105312_().getId();
            // The local player, current party members and entries without an id are skipped, so
            // nobody already in the party can be picked.
            if (id != null && !id.equals(mc.f_91074_.m_20148_()) && !members.contains(id)) {
                out.add(new Invitee(id, info.m_105312_().getName()));
            }
        }
        // Sorting by name, ignoring case, keeps the rows in the same order across rebuilds, so a
        // row's position matches the same player in both height and buttons.
        out.sort(Comparator.comparing(Invitee::name, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    private static String inviteName(PlayerQuestData.PartyInviteData invite) {
        // A blank or missing inviter name falls back to looking up the inviter's UUID.
        if (invite.getInviterName() != null && !invite.getInviterName().isBlank()) return invite.getInviterName();
        return playerName(invite.getInviterUUID());
    }

    private static List<String> memberNames(StatsData stats) {
        List<String> names = new ArrayList<>();
        // Each member is resolved on its own, so members who are offline still show up as UUID
        // prefixes rather than being dropped.
        for (UUID id : stats.getPlayerQuestData().getPartyMemberIds()) names.add(playerName(id));
        return names;
    }

    private static String playerName(UUID id) {
        if (id == null) return "";
        Minecraft mc = Minecraft.m_91087_();
        // The local player is resolved first, from its own profile, before the tab list is
        // searched.
        if (mc.f_91074_ != null && id.equals(mc.f_91074_.m_20148_())) {
            return mc.f_91074_.m_36316_().getName();
        }
        if (mc.m_91403_() != null) {
            for (PlayerInfo info : mc.m_91403_().m_105142_()) {
                if (info.m_105312_().getId().equals(id)) return info.m_105312_().getName();
            }
        }
        // When no online player matches, the first eight characters of the UUID's text are used;
        // for example, "123e4567-e89b-…" shows as "123e4567".
        return id.toString().substring(0, 8);
    }

    private record Invitee(UUID id, String name) {}
}
