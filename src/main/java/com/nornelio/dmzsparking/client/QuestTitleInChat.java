package com.nornelio.dmzsparking.client;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The turn-in message of a side quest carries the quest id as its one
 * argument. Where a title translation for that id exists
 * (quest.dmzsparking.side.&lt;id&gt;.name), the message is rebuilt with the
 * translated title in its place, keeping the original style.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class QuestTitleInChat {

	private QuestTitleInChat() {
	}

	static final String TURNED_IN = "command.dragonminez.story.sidequest.turned_in";

	@SubscribeEvent
	public static void onSystemChat(ClientChatReceivedEvent.System event) {
		Component message = event.getMessage();
		// Only this exact key with exactly one argument is touched; everything else passes as
		// received.
		if (!(message.m_214077_() instanceof TranslatableContents contents)
				|| !TURNED_IN.equals(contents.m_237508_())
				|| contents.m_237523_().length != 1) return;

		Object arg = contents.m_237523_()[0];
		// The id may arrive as a component or as a plain value.
		String questId = arg instanceof Component c ? c.getString() : String.valueOf(arg);
		String titleKey = titleKey(questId);
		// quests without a title translation keep their message untouched
		if (!I18n.m_118936_(titleKey)) return;
		// The rebuilt message takes the original's style; the argument becomes the translated
		// title.
		event.setMessage(Component.m_237110_(TURNED_IN, new Object[]{
				Component.m_237115_(titleKey)
		}).m_130948_(message.m_7383_()));
	}

	static String titleKey(String questId) {
		// Example: id q1 gives quest.dmzsparking.side.q1.name.
		return "quest.dmzsparking.side." + questId + ".name";
	}
}
