/*
 * Registers, on the mod event bus and on the client only, a repository source that supplies one
 * resource pack read from the resourcepacks folder inside this mod's file. The handler resolves
 * the folder path once per event, and the source lambda builds the pack whenever the repository
 * scans for packs; a pack that cannot be built is logged instead of added.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.DMZSparking;

import java.nio.file.Path;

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

/**
 * Adds the mod's built-in branding resource pack to the client packs.
 *
 * <p>The pack is required and placed at the top, so its assets override
 * those below it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class BrandingPack {

    private static final String PACK_ID = "sparking_branding";

    private BrandingPack() {
    }

    @SubscribeEvent
    public static void addPack(AddPackFindersEvent incoming) {
        // The event also fires for server data packs, so only the client-resource pass gets this
        // pack.
        if (incoming.getPackType() != PackType.CLIENT_RESOURCES) {
            return;
        }
        Path root = ModList.get().getModFileById("dmzsparking").getFile()
                .findResource("resourcepacks/" + PACK_ID);

        incoming.addRepositorySource(take -> {
            // The pack id prefixes PACK_ID with the mod id, and the factory opens a new
            // PathPackResources over the same root each time it is called.
            Pack pack = Pack.m_245429_(
                    "dmzsparking:" + PACK_ID,
                    Component.m_237113_("DMZ Sparking Branding"),
                    // Required: always enabled.
                    true,
                    id -> new PathPackResources(id, root, true),
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP,
                    PackSource.f_10528_);
            // A null pack is never handed to the consumer; it is only logged.
            if (pack != null) {
                take.accept(pack);
            } else {
                DMZSparking.LOGGER.error(
                        "[Branding] {} could not be read - the main menu then shows DragonMineZ' logo.",
                        PACK_ID);
            }
        });
    }
}
