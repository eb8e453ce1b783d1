package com.nornelio.dmzsparking.testbau;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.afterlife.HellCommand;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.form.preview.FormLookCommand;
import com.nornelio.dmzsparking.form.preview.FormPreviewCommand;
import com.nornelio.dmzsparking.form.preview.FormShotCommand;
import com.nornelio.dmzsparking.galaxy.ClassificationCommand;
import com.nornelio.dmzsparking.living.FigureProbe;
import com.nornelio.dmzsparking.origin.DmzArrival;
import com.nornelio.dmzsparking.story.DragonFistProbe;
import com.nornelio.dmzsparking.testbau.rumpf.HullCommand;
import com.nornelio.dmzsparking.vegeta.SiteSurvey;
import com.nornelio.dmzsparking.vegeta.VegetaPreparation;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Everything that exists only under /test.
 *
 * <p>Every module that offers test commands hangs its branch here; dropping
 * a branch from here removes it from /test.
 */
public final class TestBranch {

    private TestBranch() {
    }

    /**
     * Builds a new tree on each call.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Only in dev mode and for permission level 4.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("test")
                .requires(source -> DevMode.on() && source.m_6761_(4));
        root
                .then(ThroneCommand.node())
                // /test figures shows the state, /test figures reset removes
                // the figures.
                .then(TestFigures.node())
                .then(FigureProbe.node())
                .then(VegetaPreparation.node())
                .then(SiteSurvey.node())
                .then(HullCommand.node())
                .then(HellCommand.node())
                .then(ClassificationCommand.node())
                .then(FormPreviewCommand.node())
                .then(FormLookCommand.node())
                .then(FormShotCommand.node())
                .then(DmzArrival.testNode())
                .then(DragonFistProbe.node());
        // Further branches offered by FigureProbe.
        FigureProbe.others().forEach(root::then);
        // The requirement sits on the root alone. Every branch, those from FigureProbe.others
        // included, is refused outside dev mode or below permission level 4.
        return root;
    }
}
