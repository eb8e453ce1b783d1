/*
 * Builds the travel page of the menu frame: a list plate on the left with the known travel routes
 * or the targets of the chosen route, and a detail plate on the right with text and buttons. Each
 * `signature()` call re-reads a `View` snapshot of the game state and caches it for `initPage`,
 * scrolling and rendering. The returned key changes whenever the page must be rebuilt. Clicks only
 * change the shared fields `mode`, `chosen`, `destination`, `scroll` and `detailScroll`, then call
 * `rebuildWidgetsWithoutTransition`, so widget layout always comes from `initPage`. An
 * instant-transmission request to the server is tracked through `askedAt`, which `tickPage` clears
 * once `AlliesTravelRules.unanswered` reports that the request went unanswered.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.SpacePodScreen;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.C2S.RequestITTargetsC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.rewards.GenericItemReward;
import com.dragonminez.common.quest.rewards.ItemReward;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.spacepod.SpacePodUnlockExpression;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.MasterLocation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.nornelio.dmzsparking.arena.ExpoLevel;
import com.nornelio.dmzsparking.arena.NullRealm;
import com.nornelio.dmzsparking.arena.PalaceLevel;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.RoutesScreen;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.TravelArenaFit;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.nornelio.dmzsparking.warp.AngelWarpClientConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Reiseseite: links die bekannten Wege oder die Ziele des gewählten Weges, rechts die Einzelheiten
 * zum gewählten Eintrag samt Knöpfen.
 */
public final class RoutesPage extends MenuFrame {

	/**
	 * Die Icons der vier Wege, untereinander in einer Leiste.
	 */
	static final ResourceLocation TRAVEL_ICONS =
			ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/gui/travelicons.png");

	/**
	 * Was die linke Liste zeigt: die Wege oder die Ziele des gewählten Weges.
	 */
	private enum Mode {
		/**
		 * ROUTES lists the known routes and describes the chosen one. DESTINATIONS lists the
		 * targets of the chosen route's nearby ferryman and describes the chosen target.
		 */
		ROUTES, DESTINATIONS
	}

	/**
	 * Starts in ROUTES, and `initPage` drops back to it whenever the chosen route offers no
	 * targets.
	 */
	private Mode mode = Mode.ROUTES;
	/**
	 * Null only while the player knows no route at all. `initPage` replaces a route that has
	 * disappeared from the view with the first known route.
	 */
	private AlliesTravelRules.Route chosen;
	/**
	 * Key of the selected target, or null when none is selected. The time machine button
	 * preselects "maschine" before switching to the target list.
	 */
	private String destination;
	/**
	 * Bis zu diesem Abstand zählt Whis als erreichbar.
	 */
	private static final double WHIS_REACH = 5.5;

	/**
	 * Scrollzustand: die Liste links, die Karte rechts.
	 */
	private int scroll;
	/**
	 * Detail scroll offset in pixels. The mouse wheel moves it by 16 per notch, and it is clamped
	 * to `detailMax` on each draw.
	 */
	private int detailScroll;
	/**
	 * Computed by `detailPlate` on every draw from the wrapped text height, so wheel scrolling is
	 * clamped against the last drawn content.
	 */
	private int detailMax;

	/** Wann die Ziele der Momentanen Teleportation beim Server angefragt wurden; 0 ohne offene Anfrage. */
	private long askedAt;
	/**
	 * Der Server hat auf die letzte Anfrage nicht rechtzeitig geantwortet.
	 */
	private boolean unanswered;

	/**
	 * Binds this frame to the ROUTES page entry of the frame rules.
	 */
	public RoutesPage() {
		super(FrameRules.Page.ROUTES);
	}

	/**
	 * Delegates to `RoutesScreen`, so both entry points share one availability rule.
	 */
	public static boolean available() {
		return RoutesScreen.available();
	}

	/**
	 * Returning true matches `renderContent`, which draws the player model in the middle of the
	 * screen.
	 */
	@Override
	protected boolean hasCenterModel() {
		return true;
	}

	/**
	 * Ein Ziel der Raumkapsel: Name und ob man schon dort steht.
	 */
	private record Pod(Component name, boolean here) {}

	/**
	 * Was die Seite aus dem Spiel liest; wird bei jeder Signatur neu gelesen.
	 */
	private record View(
			AlliesTravelRules.RouteFacts facts,
			List<AlliesTravelRules.Route> routes,
			Entity ferry,
			Entity trunks,
			List<TravelDestinations.Target> ferryTargets,
			List<TravelDestinations.Target> machineTargets,
			List<Pod> pods,
			int podsLocked,
			List<MasterLocation> signatures,
			int partners,
			ResourceLocation here
	) {

		/**
		 * Falls back to an empty snapshot when there is no player or level yet. All facts are
		 * false, there are no lists, and the location is the same dimension key that `worldOf`
		 * uses for "erde", so callers never see null lists.
		 */
		static View read() {
			Minecraft mc = Minecraft.m_91087_();
			LocalPlayer player = mc.f_91074_;
			if (player == null || mc.f_91073_ == null) {
				return new View(new AlliesTravelRules.RouteFacts(false, false, false, false, false, false, false, 0),
						List.of(), null, null, List.of(), List.of(), List.of(), 0, List.of(), 0, Level.f_46428_.m_135782_());
			}

			// The same proximity search runs twice: once for non-Trunks ferrymen, which back the
			// ferry route, and once for Trunks, who backs the time machine.
			Entity ferry = nearest(player, false);
			Entity trunks = nearest(player, true);
			AlliesTravelRules.RouteFacts facts = readFacts(player, ferry, trunks);
			ResourceLocation here = player.m_9236_().m_46472_().m_135782_();

			List<Pod> pods = new ArrayList<>();
			int locked = 0;
			// Each pod destination ends up either listed by name, counted as locked, or left out,
			// depending on `podShow`.
			for (SpacePodDestinationDefinition dest : SpacePodDestinationRegistry.getClientDestinations()) {
				boolean unlocked;
				// A throwing unlock rule is treated as locked, so one broken rule cannot break the
				// whole page.
				try {
					unlocked = dest.unlockRules().test(player);
				} catch (RuntimeException e) {
					unlocked = false;
				}
				// Only a primitive NEVER rule is flagged. `podShow` receives it together with the
				// lock state and the `showWhenLocked` flag.
				boolean never = dest.unlockRules() instanceof SpacePodUnlockExpression.Primitive prim
						&& prim.rule() == SpacePodUnlockExpression.Rule.NEVER;
				switch (AlliesTravelRules.podShow(unlocked, dest.showWhenLocked(), never)) {
					case NAMED -> pods.add(new Pod(
							dest.translate() ? MenuPaint.tr(dest.name()) : MenuPaint.lit(dest.name()),
							here.toString().equals(dest.dimension())));
					case LOCKED -> locked++;
					default -> {
					}
				}
			}
			// Pods, signatures and routes are each sorted by lower-cased display text, so the
			// order follows the active language rather than registry order.
			pods.sort(Comparator.comparing(p -> p.name().getString().toLowerCase(Locale.ROOT)));

			// Without stats data the signature list stays empty and the partner count stays at
			// zero.
			StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);

			List<MasterLocation> signatures = new ArrayList<>();
			int partners = 0;
			if (data != null) {
				signatures.addAll(data.getCharacter().getInteractedMasters().values());
				signatures.sort(Comparator.comparing(m -> String.valueOf(m.getDisplayName()).toLowerCase(Locale.ROOT)));

				// Counts party members other than the player themself. Example: a party of the
				// player plus two others gives `partners` = 2.
				for (UUID member : data.getPlayerQuestData().getPartyMemberIds()) {
					if (!member.equals(player.m_20148_())) {
						partners++;
					}
				}
			}

			// The known routes come from the facts gathered in `readFacts`. The copy allows
			// sorting before the list is frozen with `List.copyOf`.
			List<AlliesTravelRules.Route> routes = new ArrayList<>(AlliesTravelRules.known(facts));
			routes.sort(Comparator.comparing(r -> routeName(r).getString().toLowerCase(Locale.ROOT)));

			// `ferryTargets` and `machineTargets` are looked up by the ids "whis" and "trunks". In
			// contrast, `offered` asks the actual nearby entity.
			return new View(facts, List.copyOf(routes), ferry, trunks,
					TravelDestinations.targetsFor("whis", player),
					TravelDestinations.targetsFor("trunks", player), List.copyOf(pods),
					locked, List.copyOf(signatures), partners, here);
		}

		/**
		 * Ob der Weg gerade benutzt werden kann.
		 */
		boolean usable(AlliesTravelRules.Route route) {
			// Uses the same conditions as `routeHasAction` and `routeAction`: a nearby ferryman
			// for ferry and time machine, riding a pod, or a transmission level that
			// `transmissionList` accepts.
			return switch (route) {
				case FERRY -> ferry != null;
				case INSTANT_TRANSMISSION -> AlliesTravelRules.transmissionList(facts.transmission());
				case SPACE_POD -> facts.ridingPod();
				case TIME_MACHINE -> trunks != null;
			};
		}

		/**
		 * Die Ziele, die der nahe Fährmann dieses Weges anbietet, nach Namen sortiert.
		 */
		List<TravelDestinations.Target> offered(AlliesTravelRules.Route route, LocalPlayer player) {
			// Only FERRY and TIME_MACHINE have a ferryman. Other routes get an empty list, which
			// makes `initPage` leave DESTINATIONS mode.
			Entity ferryman = route == AlliesTravelRules.Route.TIME_MACHINE ? trunks
					: route == AlliesTravelRules.Route.FERRY ? ferry : null;
			if (ferryman == null || player == null) {
				return List.of();
			}
			List<TravelDestinations.Target> out = new ArrayList<>(TravelDestinations.targetsFor(ferryman, player));
			// Sorted by the same translated names the list rows display, so the row order matches
			// the text shown.
			out.sort(Comparator.comparing(t -> targetName(t, here).getString().toLowerCase(Locale.ROOT)));
			return out;
		}
	}

	/**
	 * Sammelt, welche Wege der Spieler kennt und nutzen kann.
	 */
	private static AlliesTravelRules.RouteFacts readFacts(LocalPlayer player, Entity ferry, Entity trunks) {
		// Missing stats leave `quests` null. `podFromQuest` and the Zeno check then report false.
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		var quests = data == null ? null : data.getPlayerQuestData();

		// Riding means the vehicle is a `SpacePodEntity`, while carrying means the inventory holds
		// the saiyan ship item. Both feed separate facts.
		boolean riding = player.m_20202_() instanceof SpacePodEntity;
		boolean carrying = player.m_150109_().m_18949_(
				Set.of(MainItems.NAVE_SAIYAN_ITEM.get()));

		// OR-accumulates over every `ZENO_MET` quest, so completing any one of them counts.
		boolean zeno = false;
		if (quests != null) {
			for (String quest : AlliesTravelRules.ZENO_MET) {
				zeno |= quests.isQuestCompleted(quest);
			}
		}

		// Skill level 0 without stats data. `transmissionList` and `transmissionAnyWorld` decide
		// later what a level allows.
		int transmission = data == null ? 0 : data.getSkills().getSkillLevel("instant_transmission");

		// Argument order must follow the `RouteFacts` components. The time machine fact is true
		// when "trunks" offers this player at least one target, even when Trunks is not nearby.
		return new AlliesTravelRules.RouteFacts(
				riding, carrying, podFromQuest(quests),
				player.m_19880_().contains("dmzsparking.beerus_planet_unlocked"),
				zeno, ferry != null,
				!TravelDestinations.targetsFor("trunks", player).isEmpty(), transmission);
	}

	/**
	 * Ob eine abgeschlossene Quest die Raumkapsel als Belohnung gab.
	 */
	private static boolean podFromQuest(PlayerQuestData quests) {
		// Scans every completed quest for a reward granting the saiyan ship. Quests the client
		// registry does not know, or quests without rewards, are skipped.
		if (quests == null) return false;
		for (String id : quests.getCompletedQuestIds()) {
			Quest quest = QuestRegistry.getClientQuest(id);
			if (quest == null || quest.getRewards() == null) continue;
			for (QuestReward reward : quest.getRewards()) {
				// Both reward types are checked because they expose the item id differently. The
				// generic one is stringified before comparison.
				if (reward instanceof ItemReward item && "dragonminez:saiyan_ship".equals(item.getItemId())) {
					return true;
				}
				if (reward instanceof GenericItemReward generic
						&& generic.getItemReward() != null
						&& "dragonminez:saiyan_ship".equals(String.valueOf(generic.getItemReward().getItemId()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the closest qualifying ferryman of the requested kind, or null. Candidates come from
	 * the player's bounding box grown by 7.5 blocks in every direction.
	 */
	private static Entity nearest(LocalPlayer player, boolean trunks) {
		Entity best = null;
		for (Entity candidate : player.m_9236_().m_6249_(null, player.m_20191_().m_82400_(7.5),
				TravelDestinations::isFerryman)) {
			// The flag splits ferrymen into Trunks and everyone else. The same search therefore
			// serves both the time machine and the ferry route.
			if (TravelDestinations.isTrunks(candidate) != trunks) {
				continue;
			}
			// Whis zählt nur innerhalb seiner Reichweite.
			if (!TravelDestinations.targetsFor(candidate, player).isEmpty()
					&& !(TravelDestinations.isWhis(candidate)
						&& candidate.m_20280_(player) > WHIS_REACH * WHIS_REACH)
					&& (best == null || candidate.m_20280_(player) < best.m_20280_(player))) {
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * The switch supplies the last segment of the translation key, for example SPACE_POD gives
	 * "gui.dmzsparking.menu.routes.pod".
	 */
	private static Component routeName(AlliesTravelRules.Route route) {
		return MenuPaint.tr("gui.dmzsparking.menu.routes." + switch (route) {
			case FERRY -> "ferry";
			case INSTANT_TRANSMISSION -> "transmission";
			case SPACE_POD -> "pod";
			case TIME_MACHINE -> "machine";
		});
	}

	/**
	 * Zeile des Weges in der Icon-Leiste.
	 */
	private static int routeIcon(AlliesTravelRules.Route route) {
		// Row index in the icon strip. `initPage` turns it into the texture v offset 3 + row × 14,
		// so TIME_MACHINE (row 3) reads from v = 45.
		return switch (route) {
			case FERRY -> 2;
			case INSTANT_TRANSMISSION -> 0;
			case SPACE_POD -> 1;
			case TIME_MACHINE -> 3;
		};
	}

	/**
	 * Übersetzter Name eines Ziels, sonst das Label des Fährmanns.
	 */
	private static Component targetName(TravelDestinations.Target target, ResourceLocation here) {
		// `AlliesTravelRules.targetName` maps the target key to a translation suffix. Without a
		// mapping, the ferryman's own label is shown as plain text.
		var key = AlliesTravelRules.targetName(target.key());
		if (key == null) {
			return MenuPaint.lit(target.label());
		}
		// The time machine target is worded by direction: "back" while standing in the future
		// dimension, "there" anywhere else.
		if ("maschine".equals(target.key())) {
			return MenuPaint.tr("gui.dmzsparking.menu.routes.target.time_machine." + (inFuture(here) ? "back" : "there"));
		}

		String tr = "gui.dmzsparking.menu.routes.target." + key;
		// Falls back to the ferryman's label when the language has no entry for the derived key.
		return I18n.m_118936_(tr)
				? MenuPaint.tr(tr) : MenuPaint.lit(target.label());
	}

	/**
	 * Beschreibung eines Ziels; leer, wenn es keine gibt.
	 */
	private static Component targetWords(TravelDestinations.Target target, ResourceLocation here) {
		// Mirrors `targetName` but yields an empty component instead of the label.
		// `destinationDetail` skips the arrival section when the text is empty.
		var key = AlliesTravelRules.targetName(target.key());
		if (key == null) {
			return Component.m_237119_();
		}
		if ("maschine".equals(target.key())) {
			return MenuPaint.tr("gui.dmzsparking.menu.routes.target.time_machine."
					+ (inFuture(here) ? "back" : "there") + ".desc");
		}

		String tr = "gui.dmzsparking.menu.routes.target." + key + ".desc";
		return I18n.m_118936_(tr)
				? MenuPaint.tr(tr) : Component.m_237119_();
	}

	private static boolean inFuture(ResourceLocation here) {
		return TimeMachine.FUTURE.m_135782_().equals(here);
	}

	/**
	 * Die Welt hinter einem Zielschlüssel; die Zeitmaschine führt immer in die jeweils andere Zeit.
	 */
	private static ResourceLocation worldOf(String key, ResourceLocation here) {
		// Unknown or null keys give null, which never equals the current location. Such targets
		// never get the "you are here" mark.
		if (key == null) {
			return null;
		}
		return switch (key) {
			case "erde" -> Level.f_46428_.m_135782_();
			case "zukunft" -> TimeMachine.FUTURE.m_135782_();
			case "palast" -> PalaceLevel.DIMENSION.m_135782_();
			case "jenseits" -> ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld");
			case "turnier" -> ResourceLocation.fromNamespaceAndPath("dmzsparking", "universal_arena");
			case "expo" -> ExpoLevel.DIMENSION.m_135782_();
			case "nullreich" -> NullRealm.DIMENSION.m_135782_();
			// Example: standing in the future, "maschine" resolves to the same key as "erde";
			// anywhere else it resolves to the future dimension.
			case "maschine" -> inFuture(here) ? Level.f_46428_.m_135782_() : TimeMachine.FUTURE.m_135782_();
			default -> null;
		};
	}

	/**
	 * Filled lazily by `view()` and replaced on every `signature()` call. Layout and drawing
	 * between two signatures share one snapshot.
	 */
	private View view;

	private View view() {
		if (view == null) {
			view = View.read();
		}
		return view;
	}

	// -----------------------------------------------------------------------------------------
	// Eine anwählbare Zeile mit Icon
	// -----------------------------------------------------------------------------------------

	/**
	 * Listenzeile eines Weges: Icon aus der Leiste, Name und rechts ein optionaler Status.
	 */
	static final class IconRow extends SlantButton {

		/**
		 * `value` is the optional right-hand status. When it is null the name may use the full row
		 * width.
		 */
		private final Component name;
		private final Component value;

		private final int nameColour;
		private final int valueColour;

		/**
		 * `chosen` also selects the button look passed to the superclass and recolours a
		 * default-coloured name.
		 */
		private final boolean chosen;
		private final boolean dead;
		private final ResourceLocation icons;
		/**
		 * `u` and `v` locate the 11 × 11 icon inside the 256 × 256 strip texture given by `icons`.
		 */
		private final int u;
		private final int v;

		IconRow(int x, int y, int w, Component name, int nameColour, Component value, int valueColour,
				boolean chosen, boolean dead, ResourceLocation icons, int u, int v, Runnable press) {
			// Fixed height 13. `initPage` spaces rows 14 apart, leaving a one-pixel gap between
			// rows.
			super(x, y, w, 13, 2.5F, Component.m_237119_(),
					chosen ? Look.PAGE_CHOSEN : Look.PAGE, null, press);
			this.name = name;
			this.value = value;
			this.nameColour = nameColour;
			this.valueColour = valueColour;
			this.chosen = chosen;
			this.dead = dead;
			this.icons = icons;
			this.u = u;
			this.v = v;
		}

		@Override
		protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
			float x = m_252754_();
			float y = m_252907_();
			// Background priority: chosen panel first, then the dark "dead" fill, then the hover
			// tint. A chosen row never shows the hover tint.
			if (chosen) {
				MenuPaint.panel(g, x, y, f_93618_, f_93619_, 2.5F, -332782572, -334097910, -669616, 0.75F);
			} else if (dead) {
				MenuPaint.rect(g, x + 1.0F, y, f_93618_ - 2, f_93619_, 0x3C000000);
			} else if (m_198029_()) {
				MenuPaint.rect(g, x + 1.0F, y, f_93618_ - 2, f_93619_, MenuPaint.withAlpha(-12168592, 70));
			}

			RenderSystem.enableBlend();
			g.m_280168_().m_85836_();
			// The icon is drawn at 0.8 scale, 3 px in from the left and 1 px down, so the 11-pixel
			// region occupies about 8.8 pixels.
			g.m_280168_().m_252880_(x + 3.0F, y + 1.0F, 0.0F);
			g.m_280168_().m_85841_(0.8F, 0.8F, 1.0F);
			g.m_280163_(icons, 0, 0, u, v, 11, 11, 256, 256);
			g.m_280168_().m_85849_();

			Font font = Minecraft.m_91087_().f_91062_;
			/* Die Zeile rechnet aus, was sie tragen kann: Icon vorn, der Rest gehört dem Namen
			   und dem Wert. */
			float scale = TravelArenaFit.iconRowScale(f_93618_, font.m_92852_(name),
					value == null ? 0 : font.m_92852_(value));
			// Centres the 8-pixel-high text. With height 13 and scale 1 this gives y + 2.5 + 0.5 =
			// y + 3.
			float ty = y + (f_93619_ - 8.0F * scale) / 2.0F + 0.5F;

			// The value is drawn at 90 % of the row scale, so its width is measured the same way
			// here.
			float vw = value == null ? 0.0F : font.m_92852_(value) * scale * 0.9F;
			// Space left for the name in unscaled font units. With width 100, scale 1 and value
			// width 20, this gives (100 − 19 − 24) / 1 = 57. The 0.01 keeps a float result that
			// lands just under a whole number from losing a unit.
			int room = (int) ((f_93618_ - 19 - (vw > 0.0F ? vw + 4.0F : 0.0F)) / scale + 0.01F);
			// Swaps only the default name colour for the highlight colour on a chosen row; other
			// custom colours stay.
			int colour = chosen && nameColour == -3287836 ? -669616 : nameColour;
			MenuPaint.text(g, font, MenuPaint.fit(font, name, room), x + 15.0F, ty, colour, false, scale);
			if (value != null) {
				MenuPaint.text(g, font, value, x + f_93618_ - 4.0F - vw, ty + 0.5F, valueColour, false, scale * 0.9F);
			}
		}

		@Override
		protected MutableComponent m_5646_() {
			return m_168799_(value == null ? name : name.m_6881_().m_130946_(" ").m_7220_(value));
		}
	}

	@Override
	protected Object signature() {
		// Refreshing the cached view here is what keeps the page current. `initPage` and
		// `renderContent` read the snapshot taken by this call.
		view = View.read();

		List<Object> key = new ArrayList<>();
		for (AlliesTravelRules.Route route : view.routes()) {
			// Each route contributes its name and usability, so a ferryman walking into or out of
			// range changes the key.
			key.add(route.name() + ":" + view.usable(route));
		}
		key.add(view.pods().size());
		key.add(view.podsLocked());
		key.add(view.signatures().size());
		key.add(view.facts().transmission());
		key.add(view.ferryTargets().size());
		key.add(view.here().toString());
		key.add(String.valueOf(chosen));
		key.add(mode);
		key.add(String.valueOf(destination));
		key.add(scroll);
		// Only whether a request is pending goes into the key, not the timestamp, so the key does
		// not change while the request merely ages.
		key.add(askedAt > 0L);
		key.add(unanswered);
		// `detailScroll` is left out, so wheel scrolling on the detail plate changes only drawing,
		// not widgets.
		key.add(AngelWarpClientConfig.follows());

		return key;
	}

// -----------------------------------------------------------------------------------------
// Aufbau
// -----------------------------------------------------------------------------------------

	private int listTop(FrameRules.Box box) {
		// List top and row count depend on the mode, because the target list reserves room for its
		// back button.
		return TravelArenaFit.routesListTop(box, mode == Mode.DESTINATIONS);
	}

	private int listRows(FrameRules.Box box) {
		return TravelArenaFit.routesListRows(box, mode == Mode.DESTINATIONS);
	}

	private int primaryRow(FrameRules.Box d) {
		return TravelArenaFit.routesPrimaryRow(d);
	}

	private int secondRow(FrameRules.Box d) {
		return TravelArenaFit.routesSecondRow(d);
	}

	/**
	 * Validates the state first, then lays out the left list, then the right buttons. The
	 * validation must come first because the layout indexes into the routes and targets.
	 */
	@Override
	protected void initPage() {
		FrameRules.Plates plates = plates();
		FrameRules.Box list = plates.left();
		FrameRules.Box detail = PlateKit.detail(plates);
		View v = view();
		LocalPlayer player = Minecraft.m_91087_().f_91074_;

		/* Ist der gewählte Weg weg, fällt die Wahl auf den ersten bekannten. */
		if (chosen == null || !v.routes().contains(chosen)) {
			chosen = v.routes().isEmpty() ? null : v.routes().get(0);
			detailScroll = 0;
			mode = Mode.ROUTES;
			destination = null;
		}

		List<TravelDestinations.Target> offered = chosen == null ? List.of() : v.offered(chosen, player);

		/* Ohne Ziele gibt es keine Zielliste. */
		if (mode == Mode.DESTINATIONS && offered.isEmpty()) {
			mode = Mode.ROUTES;
			destination = null;
		}
		// Drops a selected target the ferryman no longer offers, so the travel button never refers
		// to a missing key.
		if (destination != null && offered.stream().noneMatch(t -> t.key().equals(destination))) {
			destination = null;
		}

		int rows = listRows(list);
		int x = list.x() + 6;
		int w = list.w() - 14;
		int top = listTop(list);

		if (mode == Mode.ROUTES) {
			// Clamps scroll to the last full page. With 5 routes and 3 rows the maximum is 2. With
			// fewer routes than rows, the negative bound becomes 0.
			scroll = Math.max(0, Math.min(scroll, v.routes().size() - rows));
			for (int i = 0; i < rows && scroll + i < v.routes().size(); i++) {
				AlliesTravelRules.Route route = v.routes().get(scroll + i);
				// Usable routes get a status. Instant transmission says "ready", the others say
				// "here", since they depend on something nearby.
				Component status = !v.usable(route) ? null
						: MenuPaint.tr(route == AlliesTravelRules.Route.INSTANT_TRANSMISSION
								? "gui.dmzsparking.menu.routes.status.ready" : "gui.dmzsparking.menu.routes.status.here");
				left(new IconRow(x, top + i * 14, w, routeName(route), -3287836, status,
						-8987044, route == chosen, false, TRAVEL_ICONS,
						3, 3 + routeIcon(route) * 14, () -> chooseRoute(route)));
			}
		} else {
			scroll = Math.max(0, Math.min(scroll, offered.size() - rows));
			for (int i = 0; i < rows && scroll + i < offered.size(); i++) {
				TravelDestinations.Target target = offered.get(scroll + i);
				// Marks the target whose world is the current dimension. Targets `worldOf` cannot
				// resolve are never marked.
				boolean here = v.here().equals(worldOf(target.key(), v.here()));
				left(new PlateKit.Row(x, top + i * 14, w, targetName(target, v.here()), -3287836,
						here ? MenuPaint.tr("gui.dmzsparking.menu.routes.status.you") : null,
						-12973, target.key().equals(destination), 0.85F, () -> chooseDestination(target.key())));
			}

			// The back button sits at the top of the list plate. `listPlate` indents the target
			// caption to start right of it.
			left(PlateKit.button(list.x() + 8, list.y() + 26 - 6, 50, 11,
					MenuPaint.tr("gui.dmzsparking.menu.routes.to_routes"), SlantButton.Look.ACTION, this::backToRoutes, 0.65F));
		}

		// With no known route the right side gets no buttons, matching `renderContent`, which
		// skips the detail plate.
		if (chosen == null) {
			return;
		}
		int bx = detail.x() + 8;
		int bw = detail.w() - 16;

		if (mode == Mode.ROUTES) {
			boolean ferry = chosen == AlliesTravelRules.Route.FERRY;
			// For the ferry the action takes the primary row so the camera toggle fits below it.
			// Other routes put their action in the second row.
			SlantButton action = routeAction(v, chosen, bx, ferry ? primaryRow(detail) : secondRow(detail), bw);
			if (action != null) {
				right(action);
			}
			if (ferry) {
				right(cameraButton(bx, secondRow(detail), bw));
			}
		} else {
			if (destination != null) {
				TravelDestinations.Target target = offered.stream()
						.filter(t -> t.key().equals(destination)).findFirst().orElse(null);
				if (target != null) {
					String key = target.key();
					/* Die Beschriftung wird so weit verkleinert, dass sie in den Knopf passt. */
					Component label = MenuPaint.tr("gui.dmzsparking.menu.routes.travel_to", targetName(target, v.here()));
					float scale = TravelArenaFit.scaleToFit(f_96547_.m_92852_(label),
							TravelArenaFit.buttonRoom(bw), 0.7F, 0.6F);
					right(PlateKit.button(bx, primaryRow(detail), bw, 13, label, SlantButton.Look.PRIMARY,
							() -> travel(key), scale));
				}
			}

			// The cancel button is 46 wide. The ferry camera toggle starts 50 further right,
			// leaving a 4-pixel gap.
			right(PlateKit.button(bx, secondRow(detail), 46, 12,
					MenuPaint.tr("gui.dmzsparking.menu.routes.cancel"), SlantButton.Look.ACTION, this::backToRoutes, 0.65F));

			if (chosen == AlliesTravelRules.Route.FERRY) {
				right(cameraButton(bx + 50, secondRow(detail), bw - 50));
			}
		}
	}

	/**
	 * Schaltet, ob die Kamera der Fährmann-Reise folgt.
	 */
	private SlantButton cameraButton(int x, int y, int w) {
		// The label reflects the current follow setting. The rebuild after toggling is what swaps
		// the label to the new state.
		return PlateKit.button(x, y, w, 12,
				MenuPaint.tr(AngelWarpClientConfig.follows()
						? "gui.dmzsparking.menu.routes.ferry.camera.on"
						: "gui.dmzsparking.menu.routes.ferry.camera.off"),
				SlantButton.Look.ACTION, () -> {
					AngelWarpClientConfig.toggle();
					rebuildWidgetsWithoutTransition();
				}, 0.6F);
	}

	/**
	 * Der Aktionsknopf des Weges; null, wenn der Weg gerade nicht nutzbar ist.
	 */
	private SlantButton routeAction(View v, AlliesTravelRules.Route route, int x, int y, int w) {
		// Returns null exactly where `routeHasAction` is false, so `detailPlate` reserves button
		// space only when a button exists.
		return switch (route) {
			case FERRY -> v.ferry() == null ? null
					: PlateKit.button(x, y, w, 13, MenuPaint.tr("gui.dmzsparking.menu.routes.ferry.choose"),
					SlantButton.Look.PRIMARY, () -> openDestinations(null), 0.75F);

			// While a request is pending (`askedAt` > 0), a dead button with a no-op action
			// replaces the open button, so the player cannot send a second request.
			case INSTANT_TRANSMISSION -> !AlliesTravelRules.transmissionList(v.facts().transmission()) ? null
					: askedAt > 0L
					? PlateKit.button(x, y, w, 13, MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.asking"),
					SlantButton.Look.DEAD, () -> {
					}, 0.75F)
					: PlateKit.button(x, y, w, 13, MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.open"),
					SlantButton.Look.PRIMARY, this::openTransmission, 0.75F);

			case SPACE_POD -> !v.facts().ridingPod() ? null
					: PlateKit.button(x, y, w, 13, MenuPaint.tr("gui.dmzsparking.menu.routes.pod.open"),
					SlantButton.Look.PRIMARY, () -> Minecraft.m_91087_().m_91152_(new SpacePodScreen()), 0.75F);

			case TIME_MACHINE -> v.trunks() == null ? null
					: PlateKit.button(x, y, w, 13, MenuPaint.tr("gui.dmzsparking.menu.routes.machine.board"),
					SlantButton.Look.PRIMARY, () -> openDestinations("maschine"), 0.75F);
		};
	}

	/**
	 * Clears the unanswered note so it only shows until the next route change.
	 */
	private void chooseRoute(AlliesTravelRules.Route route) {
		chosen = route;
		detailScroll = 0;
		unanswered = false;
		rebuildWidgetsWithoutTransition();
	}

	/**
	 * The ferry passes null, so no target starts selected. The time machine passes "maschine", so
	 * its single direction is selected at once.
	 */
	private void openDestinations(String destination) {
		mode = Mode.DESTINATIONS;
		this.destination = destination;
		scroll = 0;
		detailScroll = 0;
		rebuildWidgetsWithoutTransition();
	}

	private void chooseDestination(String key) {
		destination = key;
		detailScroll = 0;
		rebuildWidgetsWithoutTransition();
	}

	private void backToRoutes() {
		mode = Mode.ROUTES;
		destination = null;
		scroll = 0;
		detailScroll = 0;
		rebuildWidgetsWithoutTransition();
	}

	/**
	 * Sends the travel request by key and closes the menu immediately; it does not wait for a
	 * server reply.
	 */
	private void travel(String destination) {
		SparkingNetwork.travel(destination);
		m_7379_();
	}

	/**
	 * Öffnet die Teleportationsseite, wenn es sie gibt; sonst werden die Ziele beim Server angefragt.
	 */
	private void openTransmission() {
		// A built transmission page takes over the menu. Only when none exists or it cannot open
		// is the target request sent to the server.
		if (FramePages.BUILT.contains(FrameRules.Page.TRANSMISSION)) {
			Screen next = FramePages.open(FrameRules.Page.TRANSMISSION);
			if (next != null) {
				switchMenu(next);
				return;
			}
		}
		NetworkHandler.sendToServer(new RequestITTargetsC2S());
		// Stamps the request time. `tickPage` and `routeAction` read it to show the pending state
		// and to detect a missing reply.
		askedAt = System.currentTimeMillis();
		unanswered = false;
		rebuildWidgetsWithoutTransition();
	}

	@Override
	protected void tickPage() {
		// Once the wait has run out, the request is treated as unanswered: `askedAt` returns to 0,
		// which re-enables the open button, and the note appears.
		if (AlliesTravelRules.unanswered(askedAt, System.currentTimeMillis())) {
			askedAt = 0L;
			unanswered = true;
		}
	}

	// -----------------------------------------------------------------------------------------
	// Rollrad
	// -----------------------------------------------------------------------------------------

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// Mouse coordinates are converted to UI space before hit-testing the plates.
		double x = toUiX(mouseX);
		double y = toUiY(mouseY);
		FrameRules.Plates plates = plates();
		FrameRules.Box list = plates.left();
		FrameRules.Box detail = PlateKit.detail(plates);

		if (inside(list, x, y)) {
			// The total for the target list comes from `offered` on the cached view, the same list
			// `initPage` shows.
			int total = mode == Mode.ROUTES ? view().routes().size()
					: view().offered(chosen, Minecraft.m_91087_().f_91074_).size();
			// One row per notch, with the sign inverted so scrolling up moves toward the first
			// entry. The result is clamped like in `initPage`. Widgets are rebuilt only when the
			// value actually changes.
			int next = Math.max(0, Math.min(total - listRows(list), scroll - (int) Math.signum(delta)));
			if (next != scroll) {
				scroll = next;
				rebuildWidgetsWithoutTransition();
			}
			// Returns true even without movement, so the wheel over the list never reaches the
			// superclass.
			return true;
		}
		if (inside(detail, x, y)) {
			// 16 pixels per notch, clamped to the `detailMax` measured on the last draw. No
			// rebuild is needed because `detailPlate` reads the offset while drawing.
			detailScroll = Math.max(0, Math.min(detailMax, detailScroll - (int) Math.signum(delta) * 16));
			return true;
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}

	private static boolean inside(FrameRules.Box b, double x, double y) {
		// Half-open bounds: the right and bottom edges belong to the neighbouring area.
		return x >= b.x() && x < b.right() && y >= b.y() && y < b.bottom();
	}

// -----------------------------------------------------------------------------------------
// Darstellung
// -----------------------------------------------------------------------------------------

	@Override
	protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		FrameRules.Plates plates = plates();

		/* Der Spieler steht in der Mitte und schrumpft, wenn über ihm zu wenig Platz ist. */
		int floor = getUiHeight() - 50 - 6;
		// Scales the model to the free height, capped at 75. Example: 108 free pixels give 108 /
		// 135 = 0.8, so the scale is 60.
		int scale = Math.round(75.0F * Math.min(1.0F,
				(floor - plates.top().bottom() - 6) / 135.0F));
		renderPlayer(g, getUiWidth() / 2, floor, scale, mouseX, mouseY, partialTick);

		View v = view();
		// Both plates are shifted horizontally by per-frame offsets derived from `partialTick`.
		int left = leftOffset(partialTick);
		int right = rightOffset(partialTick);

		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(left, 0.0F, 0.0F);
		listPlate(g, plates.left(), v);
		g.m_280168_().m_85849_();

		// No chosen route means no known route, so only the list plate with its empty-state text
		// is drawn.
		if (chosen == null) {
			return;
		}

		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(right, 0.0F, 0.0F);
		detailPlate(g, PlateKit.detail(plates), v);
		g.m_280168_().m_85849_();
	}

	/**
	 * Die linke Tafel: Titel, Überschrift und Scrollleiste der Liste.
	 */
	private void listPlate(GuiGraphics g, FrameRules.Box list, View v) {
		// `side` draws the plate title and returns the y used to place the caption below it.
		float y = PlateKit.side(g, f_96547_, list, MenuPaint.tr("gui.dmzsparking.menu.routes.title"), -669616);
		int total;

		if (mode == Mode.ROUTES) {
			PlateKit.kicker(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.routes.caption"),
					list.x() + 8, y - 4.0F, list.w() - 16);
			total = v.routes().size();

			// Only route mode needs an empty text. The target list is never entered without
			// targets.
			if (total == 0) {
				PlateKit.para(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.routes.empty"),
						list.x() + 8, listTop(list) + 3, list.w() - 16, -3287836, 0.7F, 8.0F);
			}
		} else {
			/* Rechts neben dem Zurück-Knopf. */
			PlateKit.kicker(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.routes.caption.destinations"),
					list.x() + 64, y - 4.0F, list.w() - 72);
			total = v.offered(chosen, Minecraft.m_91087_().f_91074_).size();
		}

		int rows = listRows(list);
		// The scrollbar spans exactly the visible rows (14 pixels each) and is sized by `rows`
		// against `total`.
		PlateKit.scrollbar(g, list.right() - 6, listTop(list), rows * 14, scroll, rows, total);
	}

	/**
	 * Die rechte Tafel zum gewählten Weg oder Ziel.
	 */
	private void detailPlate(GuiGraphics g, FrameRules.Box detail, View v) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		// Offered targets are read again from the cached view, so the header matches the list
		// drawn on the left.
		List<TravelDestinations.Target> offered = v.offered(chosen, player);
		float x = detail.x() + 8;
		float w = detail.w() - 16;
		PlateKit.Lines lines = new PlateKit.Lines(f_96547_, w);

		/* two/one: ob unten zwei, eine oder keine Knopfreihe Platz braucht. */
		float y;
		boolean two;
		boolean one;

		if (mode == Mode.DESTINATIONS) {
			var target = destination == null ? null : offered.stream()
					.filter(o -> o.key().equals(destination)).findFirst().orElse(null);

			// The title shows the selected target's name, or the route name while nothing is
			// selected.
			y = PlateKit.side(g, f_96547_, detail,
					target == null ? routeName(chosen) : targetName(target, v.here()), -669616);
			destinationDetail(g, lines, v, target, x, y - 4.0F);
			// The cancel row is always present in target mode. A second row is added for the
			// travel button once a target is chosen.
			two = destination != null;
			one = true;
		} else {
			y = PlateKit.side(g, f_96547_, detail, routeName(chosen), -669616);

			boolean usable = v.usable(chosen);
			// An unusable transmission gets the "later" chip, passed the number 5, instead of the
			// generic "away" chip.
			if (chosen == AlliesTravelRules.Route.INSTANT_TRANSMISSION && !usable) {
				PlateKit.chip(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.routes.chip.later", 5),
						x, y - 4.0F, -12973);
			} else {
				PlateKit.chip(g, f_96547_, MenuPaint.tr(usable
						? "gui.dmzsparking.menu.routes.chip.here" : "gui.dmzsparking.menu.routes.chip.away"),
						x, y - 4.0F, usable ? -8987044 : -6906192);
			}
			routeDetail(lines, v, chosen);
			// Only the ferry can need two rows: its action button plus the camera toggle. The
			// camera toggle alone still needs one row.
			two = chosen == AlliesTravelRules.Route.FERRY && routeHasAction(v, chosen);
			one = routeHasAction(v, chosen) || chosen == AlliesTravelRules.Route.FERRY;
		}

		float bodyTop = y + 8.0F;
		// Reserves 38, 22 or 8 pixels at the bottom for two rows, one row or no buttons.
		float bodyBottom = detail.bottom() - (two ? 38 : one ? 22 : 8);

		/* Hinweis, wenn der Server auf die Anfrage nicht geantwortet hat. */
		if (unanswered && mode == Mode.ROUTES && chosen == AlliesTravelRules.Route.INSTANT_TRANSMISSION) {
			// The note takes 10 pixels from the text area and sits just above the buttons. The fit
			// width is divided by 0.6 because the note is drawn at that scale.
			bodyBottom -= 10.0F;
			MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_,
					MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.unanswered"), Math.round(w / 0.6F)),
					x, bodyBottom + 2.0F, -40876, false, 0.6F);
		}

		// The overflow of wrapped text beyond the visible body becomes the scroll limit. It is 0
		// when everything fits.
		detailMax = Math.max(0, lines.height() - Math.round(bodyBottom - bodyTop));
		detailScroll = Math.min(detailScroll, detailMax);
		// `draw` reports whether text continues below the visible area, which controls the lower
		// arrow.
		boolean below = lines.draw(g, x, bodyTop, bodyBottom, detailScroll);
		PlateKit.arrows(g, f_96547_, detail.right() - 6, bodyTop, bodyBottom, detailScroll > 0, below);
	}

	/**
	 * Must agree with `routeAction`'s null cases, or button space would be reserved without a
	 * button or a button would overlap the text.
	 */
	private boolean routeHasAction(View v, AlliesTravelRules.Route route) {
		return switch (route) {
			case FERRY -> v.ferry() != null;
			case INSTANT_TRANSMISSION -> AlliesTravelRules.transmissionList(v.facts().transmission());
			case SPACE_POD -> v.facts().ridingPod();
			case TIME_MACHINE -> v.trunks() != null;
		};
	}

	// -----------------------------------------------------------------------------------------
	// Inhalt je Weg
	// -----------------------------------------------------------------------------------------

	private static void line(PlateKit.Lines lines, Component text, int colour, boolean strong) {
		// Emphasised lines wrap at 0.65 scale, plain ones at 0.6.
		lines.wrap(text, colour, strong ? 0.65F : 0.6F);
	}

	private void routeDetail(PlateKit.Lines lines, View v, AlliesTravelRules.Route route) {
		switch (route) {
			case FERRY -> {
				lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.what"));
				line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.ferry.what"), -3287836, false);

				lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.take"));
				// When the expo or the null realm is in play, both the Whis and Zeno hints switch
				// to their "late" wording.
				boolean late = lateWorlds(v);
				line(lines, MenuPaint.tr(late
						? "gui.dmzsparking.menu.routes.ferry.whis.late" : "gui.dmzsparking.menu.routes.ferry.whis"),
						-3287836, false);
				line(lines, MenuPaint.tr(late
						? "gui.dmzsparking.menu.routes.ferry.zeno.late" : "gui.dmzsparking.menu.routes.ferry.zeno"),
						-3287836, false);

				ferrymanLine(lines, v.ferry(), "gui.dmzsparking.menu.routes.ferry.far");
				line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.ferry.talk"), -6906192, false);
				line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.ferry.camera.note"), -6906192, false);

				// Lists the targets offered to the player by "whis", marking the current world.
				leadsTo(lines, v.ferryTargets(), v.here());
			}
			case INSTANT_TRANSMISSION -> transmission(lines, v);
			case SPACE_POD -> {
				lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.what"));
				line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.pod.what"), -3287836, false);

				lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.take"));
				line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.pod.take",
						MenuPaint.inFont(KeyBinds.SPACEPOD_MENU.m_90863_())), -3287836, false);
				// Pod state is checked in priority order: riding beats carrying, and carrying
				// beats a parked pod.
				if (v.facts().ridingPod()) {
					line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.pod.riding"), -8987044, true);
				} else if (v.facts().carryingPod()) {
					line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.pod.carrying"), -1250068, true);
				} else {
					line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.pod.parked"), -3287836, false);
				}

				lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.leads"));
				// Named pods come pre-sorted from `View.read`. The one in the current dimension
				// gets the here mark and its own colour.
				for (Pod pod : v.pods()) {
					line(lines, pod.here() ? MenuPaint.tr("gui.dmzsparking.menu.routes.here_mark", pod.name())
							: pod.name(), pod.here() ? -12973 : -1250068, true);
				}
				if (v.pods().isEmpty()) {
					line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.pod.nowhere"), -6906192, false);
				}
				// Locked pods that are shown but not named appear only as a count.
				if (v.podsLocked() > 0) {
					line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.pod.locked", v.podsLocked()),
							-6906192, false);
				}
			}

			case TIME_MACHINE -> {
				lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.what"));
				line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.machine.what"), -3287836, false);

				lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.take"));
				line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.machine.take"), -3287836, false);
				ferrymanLine(lines, v.trunks(), "gui.dmzsparking.menu.routes.machine.far");

				leadsTo(lines, v.machineTargets(), v.here());
			}
		}
	}

	/**
	 * Ob die Expo oder das Nullreich angeboten werden oder man schon dort ist.
	 */
	private static boolean lateWorlds(View v) {
		// True as soon as one offered target has key "expo" or "nullreich", or when the player
		// already stands in one of those dimensions.
		for (TravelDestinations.Target target : v.ferryTargets()) {
			if ("expo".equals(target.key()) || "nullreich".equals(target.key())) {
				return true;
			}
		}
		return v.here().equals(ExpoLevel.DIMENSION.m_135782_())
				|| v.here().equals(NullRealm.DIMENSION.m_135782_());
	}

	/**
	 * Nennt den Fährmann in der Nähe oder sagt, dass keiner da ist.
	 */
	private static void ferrymanLine(PlateKit.Lines lines, Entity ferryman, String farKey) {
		// Uses the entity's display name when a ferryman is nearby, otherwise the route-specific
		// "far" text.
		if (ferryman != null) {
			line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.near",
					MenuPaint.inFont(ferryman.m_5446_())), -8987044, true);
		} else {
			line(lines, MenuPaint.tr(farKey), -6906192, false);
		}
	}

	/**
	 * Die Ziele dieses Weges, nach Namen sortiert.
	 */
	private static void leadsTo(PlateKit.Lines lines,
							   List<TravelDestinations.Target> targets, ResourceLocation here) {
		lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.leads"));

		// Sorts a copy, so the caller's list stays untouched even if it cannot be modified.
		List<TravelDestinations.Target> sorted = new ArrayList<>(targets);
		sorted.sort(Comparator.comparing(t -> targetName(t, here).getString().toLowerCase(Locale.ROOT)));

		for (TravelDestinations.Target target : sorted) {
			// `worldOf` resolves the target to a dimension, and a match with the current one earns
			// the here mark.
			boolean at = here.equals(worldOf(target.key(), here));
			/* Der Ort, an dem man schon steht, wird markiert. */
			Component name = targetName(target, here);
			line(lines, at ? MenuPaint.tr("gui.dmzsparking.menu.routes.here_mark", name) : name,
					at ? -12973 : -1250068, true);
		}
	}

	// -----------------------------------------------------------------------------------------
	// Momentane Teleportation
	// -----------------------------------------------------------------------------------------

	/**
	 * Färbt einen Textteil, damit mehrere Farben in einer umbrochenen Zeile stehen können.
	 */
	private static MutableComponent coloured(Component text, int argb) {
		// The alpha byte is masked off because the text colour takes a plain RGB value.
		return text.m_6881_().m_130938_(style ->
				style.m_131148_(TextColor.m_131266_(argb & 0xFFFFFF)));
	}

	private void transmission(PlateKit.Lines lines, View v) {
		// The skill level from the facts drives both the "level" line and whether masters in other
		// worlds stay dimmed.
		int level = v.facts().transmission();
		Component key = MenuPaint.inFont(KeyBinds.INSTANT_TRANSMISSION.m_90863_());

		lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.what"));
		line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.what"), -3287836, false);

		lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.take"));
		line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.take", key,
				5), -3287836, false);
		line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.level", level),
				-1250068, true);

		// Whether this level reaches any world or only the current one is decided by
		// `AlliesTravelRules`. The value 10 is passed into the chosen text.
		boolean any = AlliesTravelRules.transmissionAnyWorld(level);
		line(lines, MenuPaint.tr(any ? "gui.dmzsparking.menu.routes.transmission.any"
				: "gui.dmzsparking.menu.routes.transmission.same", 10),
				any ? -8987044 : -3287836, false);

		lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.known"));
		if (v.signatures().isEmpty()) {
			line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.none"), -6906192, false);
		} else {
			// All master names go into one component separated by commas, so they wrap as a single
			// paragraph while keeping per-name colours.
			MutableComponent names = MenuPaint.lit("");
			for (int i = 0; i < v.signatures().size(); i++) {
				MasterLocation master = v.signatures().get(i);
				if (i > 0) {
					names.m_7220_(MenuPaint.lit(", "));
				}
				/* Meister in anderen Welten werden gedämpft, solange die Stufe nur die eigene Welt erreicht. */
				boolean elsewhere = !v.here().toString().equals(master.getDimension());
				names.m_7220_(coloured(MenuPaint.lit(String.valueOf(master.getDisplayName())),
						elsewhere && !any ? -6906192 : -1250068));
			}
			line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.masters", v.signatures().size()),
					-3287836, false);
			line(lines, names, -1250068, false);
		}

		// The party line appears only when at least one other member exists.
		if (v.partners() > 0) {
			line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.party", v.partners()),
					-3287836, false);
		}
	}

	/**
	 * Das gewählte Ziel: ob man schon dort ist, was dort wartet und wer hinbringt.
	 */
	private void destinationDetail(GuiGraphics g, PlateKit.Lines lines, View v,
								   TravelDestinations.Target target, float chipX, float chipY) {
		// Any route other than the time machine falls back to the ferry entity. Only FERRY and
		// TIME_MACHINE ever reach this mode.
		Entity ferryman = chosen == AlliesTravelRules.Route.TIME_MACHINE ? v.trunks() : v.ferry();
		// Without a selected target only the hint to pick one is shown, and no chip is drawn.
		if (target == null) {
			lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.leads"));
			line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.pick"), -3287836, false);
			return;
		}

		// Uses the same world comparison as the list rows, so the chip and the row mark always
		// agree.
		boolean at = v.here().equals(worldOf(target.key(), v.here()));
		PlateKit.chip(g, f_96547_,
				MenuPaint.tr(at ? "gui.dmzsparking.menu.routes.chip.you" : "gui.dmzsparking.menu.routes.chip.go"),
				chipX, chipY, at ? -12973 : -9508609);

		Component words = targetWords(target, v.here());
		// Targets without a description key produce an empty component, so the arrival section is
		// skipped entirely.
		if (!words.getString().isEmpty()) {
			lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.arrival"));
			line(lines, words, -3287836, false);
		}

		if (at) {
			line(lines, MenuPaint.tr("gui.dmzsparking.menu.routes.already"), -12973, false);
		}

		lines.kicker(MenuPaint.tr("gui.dmzsparking.menu.routes.by"));
		// The ferryman can have moved away since the target was chosen. In that case the heading
		// stays but no name line follows.
		if (ferryman != null) {
			line(lines, MenuPaint.inFont(ferryman.m_5446_()), -1250068, true);
		}

		// The confirmation hint is wrapped at 0.55, smaller than any other detail line.
		lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.confirm"), -6906192, 0.55F);
	}
}
