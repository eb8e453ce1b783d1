/*
 * Adds a built-in client resource pack from the mod's own resourcepacks folder, but only while the
 * user's selected pack list holds an id matching the DMZ HD texture pattern. The finder that is
 * registered on AddPackFindersEvent checks the selection each time the repository asks it for
 * packs, not once at startup. Toggling the HD pack therefore changes whether this pack is offered
 * on the next scan. When offered, the pack goes to the top position, and the outcome is logged
 * either way.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.DMZSparking;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HdPack {

    /**
     * Serves as the folder name under resourcepacks and, with the mod id prefix, as the pack id.
     */
    private static final String PACK_ID = "dmzsparking_hd";
    /** Matches the selected id of the DMZ HD texture pack among the user's file packs. */
    private static final Pattern ZONEMC = Pattern.compile("(?i)^file/.*dmz.*hd.*texture.*pack.*");

    private HdPack() {
    }

    public static boolean hdPackSelected(List<String> selectedIds) {
        // A missing list counts as nothing selected.
        if (selectedIds == null) {
            return false;
        }
        for (String id : selectedIds) {
            // matches() needs the whole id to fit, ignoring case; "file/DMZ-HD-Texture-Pack.zip"
            // matches, while an id without the file/ prefix never does.
            if (id != null && ZONEMC.matcher(id).matches()) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void addPack(AddPackFindersEvent incoming) {
        // The event also fires for server data packs, which get nothing here.
        if (incoming.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        // The path is resolved once, when the event fires, and the finder lambda below reuses it
        // on every scan.
        Path root = ModList.get().getModFileById("dmzsparking").getFile()
                .findResource("resourcepacks/" + PACK_ID);
        incoming.addRepositorySource(sources -> {
            // The client or its options can be null at this point, and either case is treated as
            // no selection.
            Minecraft mc = Minecraft.m_91087_();
            // Only offer our pack when the DMZ HD pack is selected in the options.
            List<String> selected = mc != null && mc.f_91066_ != null
                    ? mc.f_91066_.f_92117_ : null;
            if (!hdPackSelected(selected)) {
                return;
            }
            // Pack contents are read from root through PathPackResources; a null result skips the
            // pack and logs an error below.
            Pack pack = Pack.m_245429_("dmzsparking:" + PACK_ID, Component.m_237113_("DMZ Sparking HD"), true,
                    id -> new PathPackResources(id, root, true), PackType.CLIENT_RESOURCES, Pack.Position.TOP,
                    PackSource.f_10528_);
            if (pack != null) {
                sources.accept(pack);
                DMZSparking.LOGGER.info("[HD] the DMZ HD Texturepack is active; our fighters load in HD too.");
            } else {
                DMZSparking.LOGGER.error("[HD] {} could not be read - our fighters stay at normal size.", PACK_ID);
            }
        });
    }
}
