/*
 * Tracker panel page bound to the SPARKING frame page.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.nornelio.dmzsparking.menu.FrameRules;

public final class SparkingPage extends TrackerPanelPage {

	public SparkingPage() {
		super(FrameRules.Page.SPARKING);
	}
}
