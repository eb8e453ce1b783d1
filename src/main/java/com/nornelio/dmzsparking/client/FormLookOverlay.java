package com.nornelio.dmzsparking.client;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.BetaWhitelist;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.client.formbuilder.FormBuilderScreen;
import com.nornelio.dmzsparking.form.preview.FormLookHold;
import com.nornelio.dmzsparking.form.preview.FormLookNet;
import com.nornelio.dmzsparking.form.preview.FormLookProposals;
import com.nornelio.dmzsparking.form.preview.LookParticles;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Client half of formlook. Receives a {@link FormLookNet.Look} order from the
 * server and shows it <b>on this client only</b>: a proposal cut is laid over
 * the form's own look, and it applies to every player shown in that form on
 * this client.
 *
 * <p>A form reload, world change, respawn or logout during the test ends the
 * comparison so a stale copy is never re-applied.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class FormLookOverlay {

    private static final String MASTERED = "ultrainstinct.mastered";

    /** The parked existing look while a comparison runs. */
    private static final FormLookHold HOLD = new FormLookHold();
    /**
     * Null whenever no comparison is running.
     */
    private static FormLookProposals.Variant cut;
    /** Pseudo-variant standing for the form's current look. */
    private static final FormLookProposals.Variant CURRENT = new FormLookProposals.Variant("current", "today's look",
            new JsonObject());
    /** The cut as laid over the copy - kept so an outline change re-merges neatly. */
    private static JsonObject laid;
    private static String outline = "current";
    /**
     * Null means no explicit choice, so shellOn() falls back to the form's rule.
     */
    private static Boolean shell;
    private static ClientLevel level;
    private static LookParticles.Setting particles = LookParticles.Setting.OFF;
    /**
     * Tracked particles per player, used only to enforce the per-player cap.
     */
    private static final Map<UUID, List<Particle>> LIVE = new HashMap<>();

    private FormLookOverlay() {
    }

    // ---- the wire ------------------------------------------------------

    public static void receive(FormLookNet.Look look) {
        Minecraft mc = Minecraft.m_91087_();
        switch (look.op()) {
            case 6 -> FormBuilderScreen.open(look.form(), look.cut());
            case 5 -> FormShotClient.receive(look);
            // The message is only shown when a test was actually running; end() still resets
            // everything.
            case 0 -> end(HOLD.active() ? "Test overlay off." : null);
            case 1 -> {
                // The builder and a comparison are never allowed to run at the same time from this
                // side.
                if (FormBuilderScreen.editing()) {
                    say("The form builder is open - close it before starting a comparison.");
                    return;
                }
                FormLookProposals.Proposal proposal = FormLookProposals.all().get(look.form());
                FormLookProposals.Variant chosen = proposal == null ? null
                        : CURRENT.name().equals(look.cut()) ? CURRENT : proposal.variant(look.cut());
                FormConfig.FormData data = proposal == null ? null : lookUp(proposal);
                if (chosen == null || data == null) {
                    // end() drops any running comparison as well, so a bad request leaves nothing
                    // on test.
                    end("The comparison found no " + look.form() + ":" + look.cut() + " on this client.");
                    return;
                }
                // Failing here also ends any comparison already running, not just this request.
                if (!ownCopy()) {
                    end("DragonMineZ has not given this client its own copy of the forms yet - the comparison "
                            + "would touch the server's. Try again in a moment.");
                    return;
                }
                // A repeat packet for the form already on test keeps the
                // outline that was chosen for it.
                boolean sameForm = HOLD.active() && look.form().equals(HOLD.key());
                shell = null;                                        // back to the form's own shell
                // The light points belong solely to the ultrainstinct.mastered
                // comparison: any other form turns them off.
                if (!MASTERED.equals(look.form())) particles = LookParticles.Setting.OFF;
                // A new form always starts on the "current" outline. A repeat for the same form
                // re-lays with the saved one, and if the new cut lacks it, lay() ends the test.
                lay(proposal, data, chosen, sameForm ? outline : "current", mc);
            }
            case 4 -> {
                FormLookProposals.Proposal proposal = HOLD.active()
                        ? FormLookProposals.all().get(HOLD.key()) : null;
                if (proposal == null || cut == null) {
                    say("No comparison is running - start one with formlook <form> <look> first.");
                    return;
                }
                // Checked here first so a missing outline is only reported. lay() would end the
                // running comparison on the same miss.
                if (FormLookProposals.withOutline(proposal, cut, look.cut()) == null) {
                    say(HOLD.key() + " has no outline " + look.cut() + '.');
                    return;
                }
                // Re-merge the same cut with a different outline.
                lay(proposal, HOLD.data(), cut, look.cut(), mc);
            }
            case 3 -> {
                // Toggles the form's own passive FX while the comparison is on.
                if (!HOLD.active()) {
                    say("No comparison is running - start one with formlook <form> <look> first.");
                    return;
                }
                // Only mode 1 turns the shell on; every other value turns it off.
                shell = look.mode() == 1;
                say("Old shell " + (shell ? "on" : "off") + " on " + HOLD.key() + '.');
            }
            case 2 -> {
                LookParticles.Mode[] modes = LookParticles.Mode.values();
                // An out-of-range mode index falls back to OFF instead of throwing.
                particles = look.mode() >= 0 && look.mode() < modes.length
                        ? new LookParticles.Setting(modes[look.mode()], look.stardust())
                        : LookParticles.Setting.OFF;
                // The flow starts once ultrainstinct.mastered is on test; until
                // then the setting is only reported.
                if (!HOLD.active() || !MASTERED.equals(HOLD.key())) {
                    say("Light points set to " + particles.label()
                            + "; they start once the comparison is on " + MASTERED + '.');
                }
            }
            default -> { }
        }
    }

    // ---- the lift ------------------------------------------------------

    /**
     * Parks the form's own look and lays the proposal cut, with the given
     * outline, over it.
     */
    private static void lay(FormLookProposals.Proposal proposal, FormConfig.FormData data,
                            FormLookProposals.Variant chosen, String which, Minecraft mc) {
        JsonObject set = FormLookProposals.withOutline(proposal, chosen, which);
        if (set == null) {
            end(proposal.key() + " has no outline " + which + '.');
            return;
        }
        try {
            // HOLD.put runs before any field is assigned. If it throws, cut, laid and outline keep
            // their old values until end() below resets them all together.
            HOLD.put(proposal.key(), chosen.name(), data, set);
            cut = chosen;
            laid = set;
            outline = which;
            // Captured so the tick handler can tell when the world has changed under the
            // comparison.
            level = mc.f_91073_;
            say("Test overlay: " + proposal.key() + " cut " + chosen.name()
                    + " | outline " + which
                    + (shared() ? " (affects 2D and 3D)" : "")
                    + " - applies to every player shown in this form on your client.");
        } catch (IllegalStateException failure) {
            end("The cut could not be laid over: " + failure.getMessage());
        }
    }

    /** {@code true} when the laid cut touches any of the shared keys. */
    private static boolean shared() {
        return laid != null && laid.keySet().stream().anyMatch(FormLookProposals.SHARED::contains);
    }

    /** The form as the client will actually see it - stack form group first, else the race form. */
    private static FormConfig.FormData lookUp(FormLookProposals.Proposal p) {
        // A stack form group takes precedence; the race lookup is used only when no such group
        // exists.
        return ConfigManager.getStackFormGroup(p.group()) != null
                ? ConfigManager.getStackForm(p.group(), p.form())
                : ConfigManager.getForm(p.race(), p.group(), p.form());
    }

    /**
     * Are we holding <em>our own</em> form copy, not the server's?
     *
     * <p>ConfigManager exposes no such test, so it is read from its private
     * {@code serverSyncActive} and {@code syncClientThread} fields: sync must
     * be active, and with an integrated server running, this must be the sync
     * client thread. Any failure to read them counts as "no".
     */
    public static boolean ownCopy() {
        try {
            Field active = ConfigManager.class.getDeclaredField("serverSyncActive");
            Field thread = ConfigManager.class.getDeclaredField("syncClientThread");
            active.setAccessible(true);
            thread.setAccessible(true);
            // Both fields are read as statics (null target). If either turned out to be an
            // instance field, the read would throw a RuntimeException, which is caught below and
            // counts as "no".
            return active.getBoolean(null)
                    && (ServerLifecycleHooks.getCurrentServer() == null
                        || thread.get(null) == Thread.currentThread());
        } catch (ReflectiveOperationException | RuntimeException unknown) {
            return false;                                    // cannot prove a copy: don't touch one
        }
    }

    /**
     * Resets every piece of state to the idle defaults that shotState() reports, including tracked
     * particles.
     */
    private static void end(String why) {
        HOLD.clear();
        cut = null;
        laid = null;
        outline = "current";
        shell = null;
        level = null;
        particles = LookParticles.Setting.OFF;
        LIVE.clear();
        if (why != null) say(why);
    }

    private static void say(String text) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me != null) me.m_213846_(Component.m_237113_("[formlook] " + text));
    }

    // ---- the seams -----------------------------------------------------

    /**
     * {@code true} while the form with this key is on test and its own
     * passive FX are switched off.
     */
    public static boolean mutesShell(String key) {
        return HOLD.active() && key.equals(HOLD.key()) && !shellOn();
    }

    /**
     * Whether the form's own shell shows: the chosen setting if one was made,
     * otherwise off only for a non-current cut of ultrainstinct.mastered.
     */
    public static boolean shellOn() {
        return shell != null ? shell : !MASTERED.equals(HOLD.key()) || CURRENT.name().equals(HOLD.cut());
    }

    /**
     * The render path's lift: puts the form's own look back for one pass and
     * returns the re-apply, or a no-op when no comparison is running.
     */
    public static Runnable liftFor(FormConfig.FormData drawn) {
        // With no laid cut the render path gets a no-op, so it can always run the returned
        // Runnable.
        return laid == null ? () -> { } : HOLD.liftFor(drawn, laid);
    }

    /** The comparison state in five fixed parts: form, cut, outline, light points, shell. */
    public static List<String> shotState() {
        // Idle defaults: no form or cut, current outline, points off, shell on.
        if (!HOLD.active()) return List.of("none", "none", "current", "off", "on");
        // MIX appends the stardust share, so MIX with stardust 30 gives "mix30".
        String points = particles.mode().name().toLowerCase(Locale.ROOT)
                + (particles.mode() == LookParticles.Mode.MIX ? particles.stardust() : "");
        // Light points only count on ultrainstinct.mastered.
        return List.of(HOLD.key(), HOLD.cut(), outline,
                MASTERED.equals(HOLD.key()) ? points : "off",
                shellOn() ? "on" : "off");
    }

    /** {@code form:cut} while a test runs, else "". */
    public static String held() {
        return HOLD.active() ? HOLD.key() + ':' + HOLD.cut() : "";
    }

    // ---- lifecycle: a stale copy must never outlive its world ----------

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Ends silently; there may be no player left to show a message to.
        end(null);
    }

    /**
     * Only a running test is ended here; otherwise the clone is ignored.
     */
    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        // Respawn or dimension change creates a new player; the comparison is
        // bound to the old one.
        if (HOLD.active()) end("Test overlay off (respawn or dimension change).");
    }

    // ---- the clock: mastered's light points ----------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick (END phase) and only while a comparison is held.
        if (event.phase != TickEvent.Phase.END || !HOLD.active()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Comparing against the level captured in lay() catches a world switch. With no player
        // this is a logout, so the test ends silently.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91073_ != level) {
            end(mc.f_91074_ == null ? null : "Test overlay off (world changed).");
            return;
        }
        FormLookProposals.Proposal proposal = FormLookProposals.all().get(HOLD.key());
        // A different form object means DragonMineZ reloaded its forms.
        if (proposal == null || lookUp(proposal) != HOLD.data()) {
            end("Test overlay off (DragonMineZ reloaded its forms).");
            return;
        }
        if (!mc.m_91104_()) spawn(mc);
    }

    /**
     * Spawns light points around nearby visible players in ultrainstinct
     * mastered with an aura, at a rate scaled by particle quality and capped
     * per player by population.
     */
    private static void spawn(Minecraft mc) {
        // Light points belong solely to ultrainstinct.mastered; off, or any
        // other form on test, drops the tracked ones.
        if (!MASTERED.equals(HOLD.key()) || particles.mode() == LookParticles.Mode.OFF) {
            LIVE.clear();
            return;
        }

        // This is a per-player chance per tick. With a rate factor of 1 it is 0.6, about 12 spawns
        // a second at 20 ticks per second.
        double rate = 0.6 * LookParticles.rateFactor(mc.f_91066_.m_231929_().m_231551_().ordinal());
        List<AbstractClientPlayer> shown = new ArrayList<>();
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            if (player.m_20145_() || player.m_20280_(mc.f_91074_) > 32 * 32
                    || !masteredWithAura(player)) {
                continue;
            }
            shown.add(player);
        }
        Set<UUID> present = new HashSet<>();
        shown.forEach(p -> present.add(p.m_20148_()));
        // Drops tracking for players who left range or lost the form or aura.
        LIVE.keySet().retainAll(present);                    // forget players no longer shown
        // Particles failing m_107276_ are removed so they stop counting toward the cap.
        LIVE.values().forEach(list -> list.removeIf(p -> !p.m_107276_()));

        // The cap is worked out once per tick from how many players qualify.
        int allowed = LookParticles.allowed(shown.size());
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (AbstractClientPlayer player : shown) {
            List<Particle> own = LIVE.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>());
            // The cap is checked before the random roll, so a full player never spends a roll.
            if (own.size() >= allowed || random.nextDouble() >= rate) continue;           // capped, or this tick sleeps
            // stardust acts as a percent: nextInt(100) gives 0 to 99, so 0 never picks dust and
            // 100 or more always does.
            boolean dust = particles.mode() == LookParticles.Mode.MIX
                    && random.nextInt(100) < particles.stardust();
            // Whitelisted players get no divine points from here.
            if (!dust && BetaWhitelist.isAllowed(player.m_36316_().getName())) continue;
            Particle made = dust ? stardust(mc, player, random)
                    : divine(mc, player, random, LookParticles.PALETTE);
            // A particle that was not created is not tracked and does not count toward the cap.
            if (made != null) {
                made.m_107257_(LookParticles.lifetime(random.nextDouble()));
                own.add(made);
            }
        }
    }

    private static boolean masteredWithAura(AbstractClientPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A player without a created character never gets light points.
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) return false;
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        return character.hasActiveStackForm()
                && "ultrainstinct".equalsIgnoreCase(character.getActiveStackFormGroup())
                && "mastered".equalsIgnoreCase(character.getActiveStackForm())
                && (stats.getStatus().isAuraActive() || stats.getStatus().isPermanentAura()
                || stats.getStatus().isForcedAura());
    }

    static Particle stardust(Minecraft mc, AbstractClientPlayer player, ThreadLocalRandom random) {
        // The radius falls between 0.45 and 0.9 times m_20205_(), so dust forms a ring rather than
        // a filled disc.
        double angle = random.nextDouble(Math.PI * 2);
        double radius = player.m_20205_() * (0.45 + random.nextDouble() * 0.45);
        return mc.f_91061_.m_107370_(MainParticles.STARDUST.get(),
                player.m_20185_() + Math.cos(angle) * radius,
                player.m_20186_() + random.nextDouble() * player.m_20206_() * 1.05,
                player.m_20189_() + Math.sin(angle) * radius,
                0.0, 0.02 + random.nextDouble() * 0.015, 0.0);
    }

    /**
     * One divine spark in a colour drawn from {@code palette}, placed around
     * the lower body and rising slowly.
     */
    static Particle divine(Minecraft mc, AbstractClientPlayer player, ThreadLocalRandom random, int[] palette) {
        // palette must not be empty, since nextInt(0) throws IllegalArgumentException.
        int colour = palette[random.nextInt(palette.length)];
        double spread = player.m_20205_() * 2.0;
        Particle made = mc.f_91061_.m_107370_(MainParticles.DIVINE.get(),
                player.m_20185_() + (random.nextDouble() - 0.5) * spread,
                player.m_20186_() + random.nextDouble() * player.m_20206_() * 0.67,
                player.m_20189_() + (random.nextDouble() - 0.5) * spread,
                ((colour >> 16) & 0xFF) / 255.0,
                ((colour >> 8) & 0xFF) / 255.0,
                (colour & 0xFF) / 255.0);
        // The upward speed is set only on a particle that was actually created.
        if (made != null) made.m_172260_(0.0, 0.02 + random.nextDouble() * 0.03, 0.0);
        return made;
    }

    // ---- the label -----------------------------------------------------

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Nothing is drawn unless a comparison is held.
        if (!HOLD.active()) return;
        Minecraft mc = Minecraft.m_91087_();
        String first = "Test overlay: " + HOLD.key() + " cut " + HOLD.cut()
                + " | outline " + outline + (shared() ? " (affects 2D and 3D)" : "")
                + " | light points: "
                + (MASTERED.equals(HOLD.key()) ? particles.label() : "only on " + MASTERED)
                + " | shell " + (shellOn() ? "on" : "off");
        event.getGuiGraphics().m_280056_(mc.f_91062_, first, 4, 4, 0xFFE070, true);
        event.getGuiGraphics().m_280056_(mc.f_91062_, "applies to every player shown in this form on your client", 4, 14, 0xC0C0C0, true);
    }
}
