// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.ImportTechniqueC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.common.network.ClientboundSync;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;

/** Imports a shared technique code (a ki technique's export code: the Base64 of its saved form). */
public class ImportTechniqueC2S implements ServerboundMessage {
    private final String code;

    public ImportTechniqueC2S(String code) {
        this.code = code;
    }

    public String code() { return code; }

    /** The technique is learned under its id; the skills page is told: imported, already learned or an invalid code. */
    @Override
    public void handle(ServerPlayer sender) {
        var data = StatsProvider.get(StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        KiAttackData technique = read(code);
        if (technique == null) {
            answer(sender, "gui.dragonminez.skills.status.invalid_code", 0xFF5555, false);
        } else if (data.getTechniques().getUnlockedTechniques().containsKey(technique.getId())) {
            answer(sender, "gui.dragonminez.skills.already_learned", 0xFF5555, false);
        } else {
            data.getTechniques().unlock(technique.getId(), technique);
            data.getBaseTechniques().unlock(technique.getId(), technique.copy());
            StatsSyncS2C.sendRequested(sender);
            answer(sender, "gui.dragonminez.skills.status.imported", 0x55FF55, true);
        }
    }

    /** The ki technique a code holds, or null when it holds none (no Base64, no saved form or no id). */
    private static KiAttackData read(String code) {
        try {
            CompoundTag tag = TagParser.m_129359_(new String(Base64.getDecoder().decode(code == null ? "" : code.trim()), StandardCharsets.UTF_8));
            if (tag.m_128461_("id").isEmpty()) return null;
            KiAttackData technique = new KiAttackData();
            technique.load(tag);
            return technique;
        } catch (IllegalArgumentException | CommandSyntaxException e) {
            return null;
        }
    }

    private static void answer(ServerPlayer sender, String key, int color, boolean success) {
        if (LocalConnection.handledHere(sender)) NetworkHandler.sendToPlayer((ClientboundSync) () ->
                SkillsMenuScreen.setImportStatus(Component.m_237115_(key), color, success), sender);
    }
}
