package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.LivingWorldScreen;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.fighter.FighterBody;
import com.nornelio.dmzsparking.fighter.FighterRules;
import com.nornelio.dmzsparking.fighter.LivingWorldView;
import com.nornelio.dmzsparking.fighter.ProfileRules;
import com.nornelio.dmzsparking.living.PuppetBody;
import com.nornelio.dmzsparking.living.ResidentWarrior;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What people look like to you: a small badge before the name of the
 * fighter or companion you are looking at, and the lines of nearby
 * speakers optionally repeated in the chat.
 *
 * <p>Options (dmzsparking/people-client.toml): badges, bubblesInChat.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class PersonBadges {

    private PersonBadges() {}

    // how often the client may ask the server for the standings at most
    private static final long ASK_EVERY_MS = 30_000L;
    /**
     * Starts at zero, so the first unknown name asks at once.
     */
    private static long askedAt;

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        Entity e = event.getEntity();
        if (!(e instanceof FighterBody) && !(e instanceof CompanionBody)) return;
        if (!PersonOptions.badges()) return;
        // Only bodies with a name are looked up; the name's text is the key into the standings.
        if (e.m_7770_() == null) return;

        // only the entity under the crosshair gets the badge
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91076_ != e) return;

        String name = e.m_7770_().getString();
        ProfileRules.Badge mark = badge(name);
        // Nothing known yet: the plain tag is drawn this time, and the standings are requested,
        // throttled by ask().
        if (mark == null) {
            ask();
            return;
        }

		// A badge goes before the name only when the standings already know that name.
		event.setContent(Component.m_237113_(mark.mark + " ")
                .m_130940_(mark.colour).m_7220_(e.m_7770_()));
        // ALLOW makes the tag show even where it would otherwise stay hidden.
        event.setResult(Event.Result.ALLOW);
	}

    /**
     * The badge for a given name from the last standings the client
     * received; null when nothing is known about that name.
     */
    static ProfileRules.Badge badge(String name) {
        LivingWorldView.ListPacket list = LivingWorldScreen.lastList();
        if (list == null) return null;
        for (LivingWorldView.Row r : list.rows()) {
            // Matching is by name text, so bodies sharing a name share the first usable row.
            if (!r.name().equals(name)) continue;
            // FALLEN and CANON rows never give a badge; the search goes on to later rows of the
            // same name.
            if (r.group() == LivingWorldView.Group.FALLEN
                    || r.group() == LivingWorldView.Group.CANON) continue;
            FighterRules.Stage stage;
			try {
				// ROOT keeps the upper-casing independent of the user's language; a stage the
				// client does not know falls back to NEUTRAL.
				stage = FighterRules.Stage.valueOf(r.stage().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException unknown) {
				stage = FighterRules.Stage.NEUTRAL;
			}
			return ProfileRules.badge(stage,
                    r.group() == LivingWorldView.Group.COMPANION);
        }
        return null;
    }

    // asks for the standings only while no screen is open and at most
    // once per ASK_EVERY_MS
	private static void ask() {
		long now = System.currentTimeMillis();
		if (Minecraft.m_91087_().f_91080_ != null || now - askedAt < ASK_EVERY_MS) return;
        // Stamped only when a request really goes out, so a blocked attempt does not delay the
        // next one.
        askedAt = now;
        LivingWorldView.ask(0, "", "");
    }

    // speech lines in the chat: a line is posted once, when it differs
    // from the last line seen for that entity
    private static final double HEARD = 24.0;
    private static final Map<Integer, String> SAID = new HashMap<>();

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Runs only on every tenth value of the counter.
        if (mc.f_91074_.f_19797_ % 10 != 0) return;
        if (!PersonOptions.bubblesInChat()) {
            // Clearing here means that, once switched back on, lines already showing are posted
            // again.
            SAID.clear();
            return;
        }

        Map<Integer, String> seen = new HashMap<>();
        for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class,
                mc.f_91074_.m_20191_().m_82400_(HEARD),
                x -> x instanceof PuppetBody || x instanceof ResidentWarrior)) {
            String line = e instanceof PuppetBody p ? p.speech()
                    : ((ResidentWarrior) e).speech();
            // Silent entities are left out of seen, so the same line spoken again later is posted
            // again.
            if (line == null || line.isEmpty()) continue;
            // The box reaches beyond HEARD at its corners; this drops those, comparing squared
            // distances (24 × 24 = 576).
            if (e.m_20280_(mc.f_91074_) > HEARD * HEARD) continue;
            seen.put(e.m_19879_(), line);
            if (!line.equals(SAID.get(e.m_19879_()))) {
				mc.f_91065_.m_93076_().m_93785_(Component.m_237119_()
                        .m_7220_(e.m_5446_()).m_130946_(": ")
                        .m_7220_(Component.m_237115_(line)));
            }
        }
        // Replacing SAID with seen forgets entities that left range or fell silent.
        SAID.clear();
        SAID.putAll(seen);
    }
}
