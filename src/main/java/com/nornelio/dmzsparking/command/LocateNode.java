/*
 * Registers a "locate" command for structures in this mod's namespace and reports where the
 * nearest one is. Suggestions and messages use English names, and the typed word is mapped back to
 * the registry path, so both forms are accepted. The search first asks StructureLocator, then
 * falls back to the chunk generator's search within SPREAD_SEARCH. A valid start recorded by
 * StructureSite replaces the found position with the centre of its box. The reply holds
 * coordinates that, when clicked, suggest a teleport command to the target.
 */
package com.nornelio.dmzsparking.command;

import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.nornelio.dmzsparking.origin.StructureSite;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A locate command for this mod's structures. It suggests only the mod's own
 * structures and shows and accepts English names for the German paths.
 */
final class LocateNode {

    /** Search radius for the chunk generator's structure search. */
    static final int SPREAD_SEARCH = 100;

    /** Structure path to the English name shown and typed. */
    static final Map<String, String> ENGLISH = Map.of(
            "new_namek_dorf", "new_namek_village",
            "vegeta_aussenposten", "vegeta_outpost",
            "vegeta_dorf", "vegeta_village",
            "vegeta_kuestenposten", "vegeta_coast_post",
            "vegeta_landeplatz", "vegeta_landing_site",
            "vegeta_nordpass", "vegeta_north_pass",
            "vegeta_technikweiler", "vegeta_tech_hamlet",
            "vegeta_trainingslager", "vegeta_training_camp",
            "vegeta_weiler", "vegeta_hamlet",
            "vegeta_westwacht", "vegeta_west_watch");

    /**
     * Lists every registered structure id, keeps only the "dmzsparking" namespace and shows each
     * path through shown(), so German paths are offered under their English names.
     */
    private static final SuggestionProvider<CommandSourceStack> OURS =
            (context, builder) -> SharedSuggestionProvider.m_82981_(
                    context.getSource().m_5894_()
                            .m_175515_(Registries.f_256944_).m_6566_().stream()
                            .filter(id -> id.m_135827_().equals("dmzsparking"))
                            .map(id -> shown(id.m_135815_())),
                    builder);

    private LocateNode() {}

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("locate")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("structure", StringArgumentType.word())
                        .suggests(OURS)
                        .executes(context -> locate(context.getSource(),
                                StringArgumentType.getString(context, "structure"))));
    }

    /**
     * Paths without an English entry are shown unchanged; for example "vegeta_dorf" becomes
     * "vegeta_village", while a path missing from ENGLISH stays as it is.
     */
    static String shown(String path) {
        return ENGLISH.getOrDefault(path, path);
    }

    /**
     * Reverse lookup by a linear scan of the map values. A word that matches no English name is
     * returned as typed, so the German path itself also works; for example "vegeta_outpost" gives
     * "vegeta_aussenposten".
     */
    static String path(String typed) {
        return ENGLISH.entrySet().stream()
                .filter(e -> e.getValue().equals(typed))
                .map(Map.Entry::getKey)
                .findFirst().orElse(typed);
    }

    private static int locate(CommandSourceStack source, String typed) {
        // Normalises either typed form to the English name for every message, so "vegeta_dorf" and
        // "vegeta_village" both report "vegeta_village".
        String name = shown(path(typed));
        var id = ResourceLocation.m_214293_(
                "dmzsparking", path(typed));
        var registry = source.m_5894_().m_175515_(Registries.f_256944_);
        // The null check covers a typed word that forms no id; an unknown structure is refused the
        // same way, and 0 reports failure to the dispatcher.
        if (id == null || !registry.m_7804_(id)) {
            source.m_81352_(Component.m_237110_("command.dragonminez.locate.invalid", name));
            return 0;
        }
        var key = ResourceKey.m_135785_(Registries.f_256944_, id);
        var level = source.m_81372_();
        BlockPos from = BlockPos.m_274446_(source.m_81371_());

        // Falls back to the chunk generator's search when the locator finds nothing.
        BlockPos at = StructureLocator.locateStructure(level, key, from);
        if (at == null) {
            // A missing holder skips the generator search and leaves at null, which ends in the
            // not-found message.
            var holder = registry.m_203636_(key).orElse(null);
            var found = holder == null ? null : level.m_7726_().m_8481_()
                    .m_223037_(level,
                            HolderSet.m_205809_(holder),
                            from, SPREAD_SEARCH, false);
            // Only the first element of the search result, the position, is kept.
            at = found == null ? null : found.getFirst();
        }
        if (at == null) {
            source.m_81352_(Component.m_237110_("command.dragonminez.locate.not_found", name));
            return 0;
        }

        // A recorded, valid start answers with the centre of its bounding box.
        var built = StructureSite
                .start(source.m_81372_().m_46472_(), key);
        // The centre of the box replaces the found position only when a start is recorded and
        // valid; otherwise the located position stands.
        if (built != null && built.m_73603_()) at = built.m_73601_().m_162394_();
        BlockPos target = at;

        // The teleport suggestion uses the caller's own height, truncated to whole blocks, because
        // the shown text gives Y only as "~".
        int tpY = (int) source.m_81371_().f_82480_;
        // Clicking the coordinates suggests a teleport command to them.
        var where = ComponentUtils.m_130748_(Component.m_237113_(
                        target.m_123341_() + ", ~, " + target.m_123343_()))
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.GREEN)
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                                "/execute in " + source.m_81372_().m_46472_().m_135782_()
                                        + " run tp @s " + target.m_123341_() + " " + tpY
                                        + " " + target.m_123343_()))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Click -> TP"))));
        // The distance is measured from the caller's block position to the final target, which may
        // be the centre of the box.
        source.m_288197_(() -> Component.m_237110_("command.dragonminez.locate.success",
                Component.m_237113_(name).m_130940_(ChatFormatting.YELLOW),
                where,
                StructureLocator.getDistanceTo(from, target)), false);
        // 1 tells the dispatcher that one structure was reported.
        return 1;
    }
}
