/*
 * Turns a picture request from the server into a screenshot of the local player in a set pose.
 * receive records the request in the shared static fields and the ledger. onClientTick re-applies
 * the pose each tick and watches the form and aura until they count as settled, then shoot saves
 * the picture and a line in index.csv. Every path ends in finish, which closes the ledger entry,
 * restores the saved camera and GUI settings and, except on logout, reports the outcome to the
 * server. The field who marks a picture under way, and the other fields only matter while it is
 * set.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.render.effects.Aura3DRenderer;
import com.dragonminez.client.render.effects.AuraModeState;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.systems.FormVisualTransition;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.NativeImage;
import com.nornelio.dmzsparking.form.preview.FormLookNet;
import com.nornelio.dmzsparking.form.preview.ShotLedger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * The client side of the form look tool: while a picture is being prepared the camera is held in
 * third-person front view with the GUI hidden and the player facing a fixed yaw.
 * <p>The picture is taken once DragonMineZ' aura renderer state (read by reflection) has stayed still
 * for a number of ticks, after a longer wait if it keeps moving, or after a fixed wait when that state
 * cannot be read. The charge state reported by DragonMineZ has to match the requested one. Each picture
 * is saved with a line in an index.csv next to it, and the camera and GUI settings are restored.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class FormShotClient
{
    /**
     * Deadline for one picture, 600 ticks, handed to the ledger as an absolute tick count; the
     * timeout messages call it 30 s.
     */
    private static final int CLIENT_TICKS = 20 * 30;
    /**
     * Settle thresholds in ticks of age: a still aura counts only from tick 20 and after 10 steady
     * ticks, a moving aura is shot anyway at tick 300, and an unreadable aura is shot at tick 60.
     */
    private static final int LEAST_TICKS = 20;
    private static final int STILL_TICKS = 10;
    private static final int LATE_TICKS = 20 * 15;
    private static final int FIXED_TICKS = 20 * 3;
    /**
     * Column order matches the line built in shoot; the header is written only when index.csv does
     * not exist yet.
     */
    private static final String HEADER = "build,form,look,cut,outline,particles,shell,aura,shader,state,settle,file,label";

    /**
     * Camera type and GUI-hidden flag from before the picture, kept in the ledger so finish can
     * put them back.
     */
    private record Before(CameraType camera, boolean hideGui) {}

    private static final ShotLedger<Before> LEDGER = new ShotLedger<>();
    /**
     * Player whose picture is under way, or null when idle; every event handler checks it first.
     */
    private static UUID who;
    private static ClientLevel level;
    private static String label = "";
    /**
     * Requested state from the look's cut field: "charge" requires DragonMineZ to report charging,
     * and any other value requires that it does not.
     */
    private static String state = "rest";
    private static float yaw;
    private static int age;
    /**
     * Consecutive ticks in which the aura readings stayed within tolerance of the previous tick.
     */
    private static int still;
    private static float[] last;
    /**
     * Client ticks counted even while idle, used as the clock for ledger deadlines.
     */
    private static long ticks;
    private static String build;
    private static Field AURA_CACHE, RELEASE, ALPHA, GROWTH;
    /**
     * Set before the first lookup so reflection is tried only once, even if it fails.
     */
    private static boolean reflected;

    private FormShotClient() {}

    static void receive(FormLookNet.Look look)
    {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        // An unfinished picture is ended first, so its camera settings are restored before the new
        // ones are captured.
        if (who != null) finish(false, "a new picture replaced the unfinished one", true);
        // Saves the current camera and GUI settings with a deadline CLIENT_TICKS from now; a
        // refusal is answered to the server as busy.
        if (!LEDGER.begin(player.m_20148_(), new Before(mc.f_91066_.m_92176_(), mc.f_91066_.f_92062_), ticks + CLIENT_TICKS))
        {
            FormLookNet.done(false, "client still busy");
            return;
        }

        who = player.m_20148_();
        level = mc.f_91073_;
        label = look.form();
        state = look.cut();
        // The requested yaw arrives as the raw bits of a float in the mode field.
        yaw = Float.intBitsToFloat(look.mode());
        age = 0;
        still = 0;
        // Clearing the previous reading makes the first tick count as moving, so still starts from
        // zero.
        last = null;
        hold(mc, player);
        say(state.equals("charge")
            ? "Hold DragonMineZ' charge key - the picture is taken once the charge aura has settled."
            : "Hands off - the picture is taken once the form has settled.");
    }

    /**
     * Forces third-person front view, hides the GUI and writes the requested yaw and a zero pitch
     * into the player's rotation fields; it runs again every tick so the view cannot drift.
     */
    private static void hold(Minecraft mc, LocalPlayer player)
    {
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
        mc.f_91066_.f_92062_ = true;
        player.m_146922_(yaw);
        player.m_146926_(0f);
        player.f_19859_ = yaw;
        player.f_19860_ = 0f;
        player.m_5616_(yaw);
        player.f_20883_ = yaw;
        player.f_20884_ = yaw;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        // Only the end phase is handled, so ticks advances once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        ticks++;
        if (who == null) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // A changed level or a different player entity ends the picture, because the saved pose
        // and the ledger key no longer match.
        if (player == null || mc.f_91073_ != level || !player.m_20148_().equals(who))
        {
            finish(false, "world changed", true);
            return;
        }
        // These are ledger entries whose deadline has passed; if ours is among them, the 30 s ran
        // out.
        if (LEDGER.due(ticks).contains(who))
        {
            finish(false, state.equals("charge")
                ? "DragonMineZ reported no charge in 30 s - was the charge key held?"
                : "not settled in 30 s (chat open, or charging?)", true);
            return;
        }

        hold(mc, player);
        // age grows even while a screen is open or the game is paused, but still is reset then, so
        // a settle needs steady ticks after returning.
        age++;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (mc.f_91080_ != null || mc.m_91104_() || stats == null)
        {
            still = 0;
            return;
        }
        boolean charging = stats.getStatus().isChargingKi() && stats.getStatus().isAuraActive();
        // Charging must match the requested state; a mismatch keeps still at zero, so for state
        // charge the wait lasts until the key is held.
        if (charging != state.equals("charge"))
        {
            still = 0;
            return;
        }

        float[] now = auraNow(player.m_19879_());
        // A running form transition, an unreadable aura or the first reading each count as moving.
        boolean moving = transitionRunning(stats) || now == null || last == null || !close(now, last);
        last = now;
        still = moving ? 0 : still + 1;

        String settle;
        // Example: with readings that never change, still reaches 10 at age 11, but the shot waits
        // for age 20 (dmz). An aura that keeps changing is shot at age 300 (late), and an
        // unreadable aura at age 60 (fixed); these last two wait until no transition is running.
        if (now == null)
        {
            settle = age >= FIXED_TICKS && !transitionRunning(stats) ? "fixed" : null;
        }
        else
        {
            settle = age >= LEAST_TICKS && still >= STILL_TICKS ? "dmz"
                     : age >= LATE_TICKS && !transitionRunning(stats) ? "late" : null;
        }
        if (settle != null) shoot(mc, player, settle);
    }

    /**
     * A transition counts as running while the form transition is not ready or a visual charge or
     * revert is active; an exception from these calls is treated as no transition.
     */
    private static boolean transitionRunning(StatsData stats)
    {
        try
        {
            return !stats.getFormTransition().isReady()
                   || FormVisualTransition.charge(stats) != null
                   || FormVisualTransition.revert(stats) != null;
        }
        catch (RuntimeException unknown)
        {
            return false;
        }
    }

    /** Reads DragonMineZ' own aura renderer state for this player. Returns alpha, growth and release scale. */
    private static float[] auraNow(int id)
    {
        // The fields are looked up once and cached; any failure here or on a later read nulls
        // AURA_CACHE, and every call after that returns null.
        try
        {
            if (!reflected)
            {
                reflected = true;
                Field cache = AuraRenderer.class.getDeclaredField("AURA_CACHE");
                Field release = AuraRenderer.class.getDeclaredField("RELEASE_SCALE_PROGRESS");
                Class<?> type = Class.forName("com.dragonminez.client.render.effects.AuraRenderer$CachedAuraData");
                Field alpha = type.getDeclaredField("alphaProgress");
                Field growth = type.getDeclaredField("growth");
                for (Field f : new Field[]{cache, release, alpha, growth}) f.setAccessible(true);
                AURA_CACHE = cache; RELEASE = release; ALPHA = alpha; GROWTH = growth;
            }
            if (AURA_CACHE == null) return null;
            Object entry = ((Map<?, ?>) AURA_CACHE.get(null)).get(id);
            Object scale = ((Map<?, ?>) RELEASE.get(null)).get(id);
            // A missing cache entry or release scale becomes -1, so two missing readings still
            // compare as equal.
            return new float[]{entry == null ? -1 : ALPHA.getFloat(entry),
                entry == null ? -1 : GROWTH.getFloat(entry),
                scale instanceof Float f ? f : -1};
        }
        catch (ReflectiveOperationException | RuntimeException unknown)
        {
            AURA_CACHE = null; // stop reading; the fixed timer takes over
            return null;
        }
    }

    /**
     * Arrays match when each component differs by at most 0.002: alpha 0.500 against 0.5015 is
     * close, against 0.503 it is not.
     */
    private static boolean close(float[] a, float[] b)
    {
        for (int i = 0; i < a.length; i++) if (Math.abs(a[i] - b[i]) > 0.002f) return false;
        return true;
    }

    private static void shoot(Minecraft mc, LocalPlayer player, String settle)
    {
        NativeImage image = null;
        try
        {
            // Overlay state is read by position, 0 form, 1 cut, 2 outline, 3 particles and 4
            // shell, matching the CSV columns.
            List<String> look = FormLookOverlay.shotState();
            String aura = Aura3DRenderer.isAvailable() && AuraModeState.isAura3D(player) ? "3d" : "2d";
            String shader = shader();
            String cutName = look.get(1);
            Path dir = mc.f_91069_.toPath().resolve("screenshots").resolve("sparking_formshots")
                .resolve(LocalDate.now() + "_" + build());
            Files.createDirectories(dir);
            int run;
            // The run number is the count of existing PNG files plus one, so with three pictures
            // in the folder the next file starts with 004.
            try (Stream<Path> files = Files.list(dir)) { run = (int) files.filter(f -> f.getFileName().toString().endsWith(".png")).count() + 1; }
            String file = String.format(Locale.ROOT, "%03d_%s_%s_%s_%s_%s_%s_%s.png", run,
                part(look.get(0)), part(cutName), part(look.get(2)), part(look.get(3)), part(look.get(4)), aura, state);

            image = Screenshot.m_92279_(mc.m_91385_());
            image.m_85066_(dir.resolve(file));
            Path index = dir.resolve("index.csv");
            // The look column is proposal for any cut other than current or none. The label is
            // quoted, with its double quotes turned into single ones, so commas stay inside one
            // field.
            String line = String.join(",", build(), look.get(0), !cutName.equals("current") && !cutName.equals("none") ? "proposal" : cutName,
                cutName, look.get(2), look.get(3), look.get(4),
                aura.toUpperCase(Locale.ROOT), shader, state, settle, file, "\"" + label.replace("\"", "'") + "\"") + System.lineSeparator();
            if (!Files.exists(index)) line = HEADER + System.lineSeparator() + line;
            Files.writeString(index, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // finish runs before the chat line, so the camera and GUI are already restored when
            // the success message appears.
            finish(true, file, true);
            say("Picture " + dir.getFileName() + "/" + file + " (" + aura.toUpperCase(Locale.ROOT) + ", shader " + shader + ", settled: " + settle + ").");
        }
        catch (IOException | RuntimeException failure)
        {
            finish(false, "picture failed: " + failure.getMessage(), true);
        }
        finally
        {
            // The image is closed on success and on failure alike.
            if (image != null) image.close();
        }
    }

    private static String part(String text)
    {
        // Replaces every character that is not a letter, digit, dot or hyphen, so Super Saiyan 2
        // becomes Super-Saiyan-2.
        return text.replaceAll("[^A-Za-z0-9.-]", "-");
    }

    private static void finish(boolean ok, String note, boolean tellServer)
    {
        Minecraft mc = Minecraft.m_91087_();
        // who is cleared before the restore can fail, so the tick handler stops even if restoring
        // throws; with no picture active nothing is restored.
        Before before = who == null ? null : LEDGER.end(who);
        who = null;
        level = null;
        if (before != null)
        {
            mc.f_91066_.m_92157_(before.camera());
            mc.f_91066_.f_92062_ = before.hideGui();
        }
        // onLoggingOut passes false here, and the other callers report the outcome.
        if (tellServer) FormLookNet.done(ok, note);
        if (!ok) say("No picture: " + note + ". Camera and GUI are back.");
    }

    private static String shader()
    {
        try
        {
            // Iris is asked first through its API class. If that class is absent, OptiFine's
            // loaded flag is read, and if neither exists the result is off; other reflection
            // errors give unknown.
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            return Boolean.TRUE.equals(api.getMethod("isShaderPackInUse").invoke(instance)) ? "on" : "off";
        }
        catch (ClassNotFoundException e)
        {
            try
            {
                return Class.forName("net.optifine.shaders.Shaders").getField("shaderPackLoaded").getBoolean(null) ? "on" : "off";
            }
            catch (ClassNotFoundException none) { return "off"; }
            catch (ReflectiveOperationException | RuntimeException unknown) { return "unknown"; }
        }
        catch (ReflectiveOperationException | RuntimeException unknown) { return "unknown"; }
    }

    private static String build()
    {
        // Computed once and cached: the first eight hex digits of the SHA-256 of the mod jar, dev
        // when the mod path is not a regular file, and unknown on any error.
        if (build == null)
        {
            try
            {
                Path jar = ModList.get().getModFileById("dmzsparking").getFile().getFilePath();
                build = Files.isRegularFile(jar)
                        ? HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar))).substring(0, 8)
                        : "dev";
            }
            catch (Exception unknown) { build = "unknown"; }
        }
        return build;
    }

    private static void say(String text)
    {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) player.m_213846_(Component.m_237113_("[formshot] " + text));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event)
    {
        // No report is sent to the server on logout.
        if (who != null) finish(false, "logged out", false);
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event)
    {
        if (who != null) finish(false, "respawn or world change", true);
    }
}
