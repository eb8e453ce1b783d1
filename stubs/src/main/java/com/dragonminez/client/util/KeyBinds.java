// Stand-in for DragonMineZ's com.dragonminez.client.util.KeyBinds (DragonMineZ can't be had here).
package com.dragonminez.client.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dragonminez.client.events.ClientStatsEvents;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.gui.SpacePodScreen;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.ConfigMenuScreen;
import com.dragonminez.client.gui.character.MinigamesScreen;
import com.dragonminez.client.gui.character.PartyMenuScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.C2S.CastTechniqueC2S;
import com.dragonminez.common.network.C2S.CombatKeyC2S;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.C2S.RequestITTargetsC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * DragonMineZ's key bindings (GLFW key codes, category key.categories.dragonminez), registered with
 * the game. Each client tick, with no screen open, a pressed key does its work: the stats menu and
 * its tabs open, instant transmission asks the server for its targets (their screen opens with
 * the answer), the space pod menu opens while the player sits in a pod, and the technique attack
 * key casts the technique equipped in the first slot (on the server, through its message). The
 * combat keys tell the server (CombatKeyC2S) when the ki charge, the lower-release and the block
 * key are held and let go, and when the fly key, the ki sense key, the dash key, the Taiyoken key
 * or the racial skill key is pressed; the
 * use key pressed while the second function key is held fires a ki blast (at the locked-on
 * target); the lock-on key locks on to what the crosshair is on, or lets go. The action key does the selected action
 * mode's action (ExecuteActionC2S), or with the second function key held goes to the next mode; in form mode, where no
 * next form is open to the player, the client tells him why (ClientStatsEvents.notifyMasteryBlocked) instead.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public class KeyBinds {
    public static final String CATEGORY = "key.categories.dragonminez";

    public static final KeyMapping STATS_MENU = new KeyMapping("key.dragonminez.stats_menu", 86, CATEGORY);
    public static final KeyMapping STATS_TAB_PARTY = new KeyMapping("key.dragonminez.stats_tab_party", 80, CATEGORY);
    public static final KeyMapping STATS_TAB_SKILLS = new KeyMapping("key.dragonminez.stats_tab_skills", 75, CATEGORY);
    public static final KeyMapping STATS_TAB_MINIGAMES = new KeyMapping("key.dragonminez.stats_tab_minigames", 77, CATEGORY);
    public static final KeyMapping STATS_TAB_CONFIG = new KeyMapping("key.dragonminez.stats_tab_config", 67, CATEGORY);
    public static final KeyMapping SPACEPOD_MENU = new KeyMapping("key.dragonminez.spacepod_menu", 71, CATEGORY);
    public static final KeyMapping SECOND_FUNCTION_KEY = new KeyMapping("key.dragonminez.second_function_key", 342, CATEGORY);
    public static final KeyMapping INSTANT_TRANSMISSION = new KeyMapping("key.dragonminez.instant_transmission", 73, CATEGORY);
    public static final KeyMapping TECHNIQUE_ATTACK = new KeyMapping("key.dragonminez.technique_attack", 82, CATEGORY);
    public static final KeyMapping KI_CHARGE = new KeyMapping("key.dragonminez.ki_charge", 88, CATEGORY);
    public static final KeyMapping LOWER_RELEASE = new KeyMapping("key.dragonminez.lower_release", 90, CATEGORY);
    public static final KeyMapping FLY_KEY = new KeyMapping("key.dragonminez.fly_key", 72, CATEGORY);
    public static final KeyMapping BLOCK_KEY = new KeyMapping("key.dragonminez.block_key", 66, CATEGORY);
    public static final KeyMapping DASH_KEY = new KeyMapping("key.dragonminez.dash_key", 74, CATEGORY);
    public static final KeyMapping LOCK_ON = new KeyMapping("key.dragonminez.lock_on", 85, CATEGORY);
    public static final KeyMapping KI_SENSE = new KeyMapping("key.dragonminez.ki_sense", 89, CATEGORY);
    public static final KeyMapping TAIYOKEN = new KeyMapping("key.dragonminez.taiyoken", 59, CATEGORY);
    public static final KeyMapping RACIAL_SKILL = new KeyMapping("key.dragonminez.racial_skill", 76, CATEGORY);
    public static final KeyMapping ACTION_KEY = new KeyMapping("key.dragonminez.action_key", 79, CATEGORY);

    /** What the held combat keys last told the server, and whether the use key was down last tick. */
    private static final Map<KeyMapping, Boolean> HELD = new HashMap<>();
    private static boolean useWasDown;

    public static List<KeyMapping> all() {
        return List.of(STATS_MENU, STATS_TAB_PARTY, STATS_TAB_SKILLS, STATS_TAB_MINIGAMES, STATS_TAB_CONFIG,
                SPACEPOD_MENU, SECOND_FUNCTION_KEY, INSTANT_TRANSMISSION, TECHNIQUE_ATTACK,
                KI_CHARGE, LOWER_RELEASE, FLY_KEY, BLOCK_KEY, DASH_KEY, LOCK_ON, KI_SENSE, TAIYOKEN, RACIAL_SKILL, ACTION_KEY);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        for (KeyMapping key : all()) {
            while (key.consumeClick()) {
                if (mc.player == null || mc.screen != null) continue;
                if (key == STATS_MENU) mc.m_91152_(new CharacterStatsScreen());
                else if (key == STATS_TAB_PARTY) mc.m_91152_(new PartyMenuScreen());
                else if (key == STATS_TAB_SKILLS) mc.m_91152_(new SkillsMenuScreen());
                else if (key == STATS_TAB_MINIGAMES) mc.m_91152_(new MinigamesScreen());
                else if (key == STATS_TAB_CONFIG) mc.m_91152_(new ConfigMenuScreen());
                else if (key == SPACEPOD_MENU && mc.player.m_20202_() instanceof SpacePodEntity) mc.m_91152_(new SpacePodScreen());
                else if (key == INSTANT_TRANSMISSION) NetworkHandler.sendToServer(new RequestITTargetsC2S());
                else if (key == TECHNIQUE_ATTACK) NetworkHandler.sendToServer(new CastTechniqueC2S(0));
                else if (key == FLY_KEY) NetworkHandler.sendToServer(new CombatKeyC2S(CombatKeyC2S.Key.FLY, true, -1));
                else if (key == KI_SENSE) NetworkHandler.sendToServer(new CombatKeyC2S(CombatKeyC2S.Key.KI_SENSE, true, -1));
                else if (key == DASH_KEY) NetworkHandler.sendToServer(new CombatKeyC2S(CombatKeyC2S.Key.DASH, true, -1));
                else if (key == TAIYOKEN) NetworkHandler.sendToServer(new CombatKeyC2S(CombatKeyC2S.Key.TAIYOKEN, true, -1));
                else if (key == RACIAL_SKILL) NetworkHandler.sendToServer(new CombatKeyC2S(CombatKeyC2S.Key.RACIAL_SKILL, true, -1));
                else if (key == LOCK_ON) LockOnEvent.toggleLock();
                else if (key == ACTION_KEY) action(mc);
            }
        }
        if (mc.player == null) return;
        boolean free = mc.screen == null;
        held(KI_CHARGE, free, CombatKeyC2S.Key.CHARGE);
        held(LOWER_RELEASE, free, CombatKeyC2S.Key.LOWER_RELEASE);
        held(BLOCK_KEY, free, CombatKeyC2S.Key.BLOCK);
        boolean use = mc.options.keyUse.isDown();
        if (free && use && !useWasDown && SECOND_FUNCTION_KEY.isDown()) {
            LivingEntity target = LockOnEvent.getLockedTarget();
            NetworkHandler.sendToServer(new CombatKeyC2S(CombatKeyC2S.Key.KI_BLAST, true, target == null ? -1 : target.m_19879_()));
        }
        useWasDown = use;
    }

    private static void action(Minecraft mc) {
        if (SECOND_FUNCTION_KEY.isDown()) {
            NetworkHandler.sendToServer(new ExecuteActionC2S(ExecuteActionC2S.Action.NEXT_MODE));
            return;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.player).orElse(null);
        if (data == null) return;
        if (data.getStatus().getSelectedAction() == ActionMode.FORM && TransformationsHelper.getNextAvailableForm(data) == null) {
            ClientStatsEvents.notifyMasteryBlocked(data, data.getCharacter(), mc.player);
        } else {
            NetworkHandler.sendToServer(new ExecuteActionC2S(ExecuteActionC2S.Action.PERFORM));
        }
    }

    /** Tells the server when a held combat key goes down or is let go (a screen lets it go). */
    private static void held(KeyMapping key, boolean free, CombatKeyC2S.Key what) {
        boolean down = free && key.isDown();
        if (down != HELD.getOrDefault(key, false)) {
            HELD.put(key, down);
            NetworkHandler.sendToServer(new CombatKeyC2S(what, down, -1));
        }
    }

    /** The key bindings are registered on DragonMineZ's mod bus. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegister(RegisterKeyMappingsEvent event) {
            all().forEach(event::register);
        }
    }
}
