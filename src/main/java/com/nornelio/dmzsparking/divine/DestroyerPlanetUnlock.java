/*
 * Listens at lowest priority for completed DragonMineZ quests, and on quest 10 of a saga that
 * SuperSagas matches to the Beerus saga grants the player the unlock tag. Granting adds the tag,
 * mirrors it to the client, awards an advancement criterion when that advancement exists, and
 * sends a chat message.
 */
package com.nornelio.dmzsparking.divine;

import com.dragonminez.common.events.DMZEvent;
import com.nornelio.dmzsparking.quest.SuperSagas;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sets the flag that unlocks the planet once quest 10 of the Beerus saga is completed. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DestroyerPlanetUnlock {

    public static final String TAG = "dmzsparking.beerus_planet_unlocked";
    private static final String SAGA = "beerus_saga";
    private static final int QUEST = 10;

    private DestroyerPlanetUnlock() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent event) {
        // A null quest or saga, another saga, or any other quest id leaves the event alone.
        if (event.getQuest() == null || event.getSaga() == null || !SuperSagas.isSaga(event.getSaga().getId(), SAGA)
                || event.getQuest().getId() != QUEST) {
            return;
        }
        grant(event.getPlayer());
    }

    /** Gives the player the unlock tag once, with its advancement criterion and a message. */
    public static void grant(ServerPlayer player) {
        // A player who already holds the tag is skipped, so a repeated completion sends no second
        // message or criterion.
        if (player == null || player.m_19880_().contains(TAG)) {
            return;
        }
        player.m_20049_(TAG);
        // Mirror the tag to the client.
        MirroredTags.send(player);
        // Without a server the advancement step is skipped; the tag and message still apply.
        if (player.m_20194_() != null) {
            Advancement advancement = player.m_20194_().m_129889_()
                    .m_136041_(ResourceLocation.fromNamespaceAndPath("dmzsparking", "divine_coordinates"));
            // A missing advancement only skips the criterion.
            if (advancement != null) {
                player.m_8960_().m_135988_(advancement, "talked_to_divine_visitor");
            }
        }
        player.m_213846_(Component.m_237113_(
                "Whis leaves the way to his lord's world behind in your pod.")
                .m_130940_(ChatFormatting.AQUA));
    }
}
