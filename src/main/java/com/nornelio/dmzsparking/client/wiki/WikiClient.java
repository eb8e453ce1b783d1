package com.nornelio.dmzsparking.client.wiki;

import com.nornelio.dmzsparking.client.menu.frame.WikiPage;
import com.nornelio.dmzsparking.wiki.WikiStatus;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * The status of each wiki topic, as last received by the client.
 */
public final class WikiClient {

	/**
	 * Static, so statuses outlive any open page until forget() is called.
	 */
	private static final Map<String, WikiStatus.Status> STATUS = new HashMap<>();

	private WikiClient() {
	}

	public static WikiStatus.Status get(String topic) {
		return topic == null ? null : STATUS.get(topic);
	}

	/** Drops every received status. */
	public static void forget() {
		STATUS.clear();
	}

	/**
	 * Stores the received statuses and refreshes the wiki page if it is open.
	 */
	public static void receive(Map<String, WikiStatus.Status> values) {
		// Merges rather than replaces. Topics missing from values keep their earlier status.
		STATUS.putAll(values);

		// A page can already be open when the statuses arrive; let it pick them up.
		if (Minecraft.m_91087_().f_91080_ instanceof WikiPage page) {
			page.statusArrived();
		}
	}
}
