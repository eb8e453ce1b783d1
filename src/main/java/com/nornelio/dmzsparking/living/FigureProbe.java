package com.nornelio.dmzsparking.living;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Test probe for the named figures: command nodes that let a player set a figure down in
 * front of themselves as a SaiyanResident in a Test world.
 *
 * <p>Probe bodies carry the probe tag and no person; they just stand.</p>
 */
public final class FigureProbe {

    /** Tag name marking probe bodies - {@code remove} scopes itself to these. */
    static final String TAG = "dmzsparking_figure_probe";

    /** Fixed appearance of Fasha. */
    static final SaiyanLook FASHA = new SaiyanLook(20, 0x222629, 0xD9A07B, 1, true,
            "dmzsparking:fasha_armor", "", 1.0f, "", "", "fasha");

    private FigureProbe() {}

    /** The {@code fasha} node. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // fasha has its own node, which is why others() skips it, so that no literal is registered
        // twice.
        return figure("fasha");
    }

    /** Set-down order of the team in its row. */
    static final List<String> TEAM = List.of("fasha", "bardock", "tora",
            "shugesh", "borgos");

    /** One node per other figure, plus the {@code team} node. */
    public static List<LiteralArgumentBuilder<CommandSourceStack>> others() {
        List<LiteralArgumentBuilder<CommandSourceStack>> out = new ArrayList<>();
        // The order follows Figures.all(), which is file order. When figures.json failed to read,
        // only the team node is built.
        for (String id : Figures.all().keySet()) {
            if (!id.equals("fasha")) {
                out.add(figure(id));
            }
        }
        // Sets the whole team down in a row in front of the player.
        out.add(Commands.m_82127_("team")
                .executes(ctx -> placeAll(ctx.getSource()))
                .then(Commands.m_82127_("remove")
                        .executes(ctx -> remove(ctx.getSource()))));
        // "team remove" removes every probe, not only the team's.
        return out;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> figure(String id) {
        return Commands.m_82127_(id)
                .executes(ctx -> place(ctx.getSource(), id))
                .then(Commands.m_82127_("remove")
                        .executes(ctx -> remove(ctx.getSource())));
    }

    /**
     * Probes run only in a world whose name begins with "test" (any case).
     * Returns null when allowed; otherwise the refusal reason.
     */
    private static String refusal(CommandSourceStack source) {
        String world = source.m_81377_().m_129910_().m_5462_();
        // The name check ignores case: "Testwelt" passes and "MyTest" is refused. A null name is
        // refused and shows as "null".
        if (world != null && world.toLowerCase(java.util.Locale.ROOT).startsWith("test")) {
            return null;
        }
        return "Only in a world whose name begins with 'Test' - this one is '" + world + "'.";
    }

    private static int place(CommandSourceStack source, String id) {
        // player() has already reported any refusal, so the callers just return 0.
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        Figures.Figure figure = Figures.get(id);
        if (figure == null) {
            source.m_81352_(Component.m_237113_(
                    "No figure '" + id + "' in this build's data."));
            return 0;
        }
        if (!setDown(player, figure.look(), 2.0, 0.0)) {
            source.m_81352_(Component.m_237113_("The body could not be made."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(id
                + " set down in front of you (test probe: stands, no person). '... "
                + id + " remove' takes every probe away."), true);
        return 1;
    }

    /** Sets the whole team down in a row in front of the player, through {@link #setDown}. */
    private static int placeAll(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) {
            return 0;
        }
        // Figures missing from the data are dropped, and the row is centred on the ones left.
        List<Figures.Figure> team = new ArrayList<>();
        for (String id : TEAM) {
            Figures.Figure f = Figures.get(id);
            if (f != null) {
                team.add(f);
            }
        }
        int n = 0;
        // Offsets are two blocks apart around 0. Five figures get -4, -2, 0, 2, 4; four get -3,
        // -1, 1, 3. Index 0 takes the most negative offset.
        for (int i = 0; i < team.size(); i++) {
            // Fixed order, even spacing, centred on the player.
            double side = (i - (team.size() - 1) / 2.0) * 2.0;
            if (setDown(player, team.get(i).look(), 3.0, side)) {
                n++;
            }
        }
        final int placed = n;
        source.m_288197_(() -> Component.m_237113_(placed
                + " figures set down in a row in front of you (test probes). "
                + "'... team remove' takes every probe away."), true);
        // The message goes out even when nothing was placed, but the result is 1 only when at
        // least one body stood.
        return n > 0 ? 1 : 0;
    }

    private static ServerPlayer player(CommandSourceStack source) {
        // The test-world rule is checked only for player sources. Any other source gets the
        // player-only message.
        if (source.m_81373_() instanceof ServerPlayer player) {
            String refusal = refusal(source);
            if (refusal != null) {
                source.m_81352_(Component.m_237113_(refusal));
                return null;
            }
            return player;
        }
        source.m_81352_(Component.m_237113_(
                "Only a player can place a probe (it is set down in front of you)."));
        return null;
    }

    /** Spawnt einen probe-Koerper ~{@code ahead} Bloecke vor dem Spieler, rechtwinklig
     *  zum Blick um {@code side} versetzt (0 = mittig), mit Blick zurueck. */
    private static boolean setDown(ServerPlayer player, SaiyanLook look,
                                   double ahead, double side) {
        ServerLevel level = player.m_284548_();
        SaiyanResident body = (SaiyanResident) ((EntityType) SparkingEntities.SAIYAN_RESIDENT.get()).m_20615_(level);
        // When the entity could not be created, the caller reports that the body could not be
        // made.
        if (body == null) {
            return false;
        }
        // A pitch of 0 keeps forward horizontal. right is forward turned a quarter turn in the
        // horizontal plane, and the spot keeps the player's height.
        Vec3 forward = Vec3.m_82498_(0, player.m_146908_());
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 spot = player.m_20182_().m_82520_(
                forward.f_82479_ * ahead + right.f_82479_ * side, 0,
                forward.f_82481_ * ahead + right.f_82481_ * side);
        // This is the angle from the spot back to the player, turned into degrees and shifted by
        // 90 to the entity yaw, so the body faces the player.
        float yaw = (float) (Mth.m_14136_(
                player.m_20189_() - spot.f_82481_,
                player.m_20185_() - spot.f_82479_) * (180 / Math.PI)) - 90;
        body.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
        // Head and body get the same yaw as the entity, so the three rotations agree.
        body.m_5616_(yaw);
        body.m_5618_(yaw);
        // remove finds probes by this tag alone.
        body.m_20049_(TAG);
        // The display name comes from the key "figure.dmzsparking." plus the look's figure value.
        body.m_6593_(Component.m_237115_("figure.dmzsparking." + look.figure()));
        body.setLook(look);
        level.m_7967_(body);
        DMZSparking.LOGGER.info("[Testbau] figure probe {} set down at {} in {} ({}).",
                look.figure(), body.m_20183_().m_123344_(),
                level.m_46472_().m_135782_(), look.describe());
        return true;
    }

    private static int remove(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        List<Entity> probes = new ArrayList<>();
        // Only loaded entities in the command's own level are searched. They are collected first
        // and removed afterwards, so the walk never runs over a changing list.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof SaiyanResident && entity.m_19880_().contains(TAG)) {
                probes.add(entity);
            }
        }
        probes.forEach(Entity::m_146870_);
        int n = probes.size();
        source.m_288197_(() -> Component.m_237113_(n
                + " figure probe(s) removed in this dimension (only loaded ones)."), true);
        // The command returns 1 even when no probe was found.
        return 1;
    }
}
