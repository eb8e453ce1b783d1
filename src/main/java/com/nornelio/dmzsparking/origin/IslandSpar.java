package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/// The prologue's sparring circle on the island - a three-phase lesson taught by Limaks.
///
///  - STRIKE - five hits on Limaks; each one makes him flinch.
///  - BLOCK - three of his swings blocked with the block key.
///  - BOUT - eight hits landed on him while he strikes back. A taken hit costs
///    [`#HIT_CAP`] of the player's maximum health (at least one point), at most once every
///    [`#HARM_EVERY`] ticks; a swing blocked in the same tick costs nothing. The harm is
///    taken from the absorption first and from health only for the rest.
///
/// Nobody dies in the spar. A blow that would drop the player ends it as lost, heals him
/// and holds the circle off for a breath; a blow that would drop Limaks ends it as won when
/// the owner struck it, and calls it off otherwise. While a spar runs, the Limaks quest NPC
/// is hidden and the spar body (tagged [`#TAG`]) stands in for him.
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class IslandSpar {

    /**
     * The handlers recognise the body by this tag first and check the maps afterwards.
     */
    static final String TAG = "dmzsparking.islandspar";

    private static final String OWNER = "dmzsparking_islandspar_owner";
    private static final ResourceLocation WARRIOR = ResourceLocation.fromNamespaceAndPath("dragonminez", "namek_warrior");
    private static final double CHALLENGE_REACH = 6.0;

    /// Hits to land in the STRIKE phase.
    static final int STRIKES = 5;
    /// Blocks to make in the BLOCK phase.
    static final int BLOCKS = 3;
    /// Hits to land in the BOUT.
    static final int BOUT_HITS = 8;
    /// Share of the player's maximum health one of Limaks' bout strikes takes.
    static final float HIT_CAP = 0.04F;

    /**
     * Phases only move forward: STRIKE, then BLOCK, then BOUT.
     */
    enum Phase { STRIKE, BLOCK, BOUT }

    /// {player UUID -> body entity UUID} while the spar runs.
    private static final Map<UUID, UUID> FIGHTS = new ConcurrentHashMap<>();
    /// {player UUID -> the dimension the body fights in}.
    private static final Map<UUID, ResourceKey<Level>> FIGHT_WORLD = new ConcurrentHashMap<>();
    /// {player UUID -> current phase}
    private static final Map<UUID, Phase> PHASES = new ConcurrentHashMap<>();
    /// {player UUID -> actions counted in the current phase}
    private static final Map<UUID, Integer> COUNTS = new ConcurrentHashMap<>();
    /// {player UUID -> game time of the last block during the bout}.
    private static final Map<UUID, Long> BLOCKED_AT = new ConcurrentHashMap<>();
    /// {player UUID -> game time Limaks last harmed him}.
    private static final Map<UUID, Long> LAST_HARM = new ConcurrentHashMap<>();
    /// Minimum ticks between two harms in the bout.
    static final long HARM_EVERY = 20L;

    /// {player UUID -> game time before which no new spar starts}.
    private static final Map<UUID, Long> AGAIN_AT = new ConcurrentHashMap<>();
    /// How long the circle holds off after a loss, in ticks.
    private static final long BREATH_TICKS = 100L;

    private IslandSpar() {}

    /// The player `body` fights, as long as he is online and this is still his spar's body;
    /// `null` otherwise.
    static ServerPlayer ownerOf(Entity body) {
        // Three conditions must hold: the body has an owner tag, the owner is online, and this
        // body is still the one recorded for his spar.
        UUID owner = body.getPersistentData().m_128403_(OWNER) ? body.getPersistentData().m_128342_(OWNER) : null;
        ServerPlayer trainer = (Object) body.m_20194_() instanceof MinecraftServer server && owner != null ? server.m_6846_().m_11259_(owner) : null;
        return trainer != null && body.m_20148_().equals(FIGHTS.get(owner)) ? trainer : null;
    }

    /// The player's current spar phase - `null` unless he is sparring.
    static Phase phaseOf(ServerPlayer trainer) {
        return PHASES.get(trainer.m_20148_());
    }

    /// True while the player is in a spar.
    public static boolean inSpar(ServerPlayer trainer) {
        return PHASES.containsKey(trainer.m_20148_());
    }

    /// Is `body` the spar body fighting this player?
    public static boolean opposes(UUID trainer, UUID body) {
        return body.equals(FIGHTS.get(trainer));
    }

    /// The spot the spar body was placed at - or `null` when it carries none.
    static Vec3 homeOf(Entity body) {
        return body.getPersistentData().m_128441_(HOME)
                ? Vec3.m_82539_(BlockPos.m_122022_(body.getPersistentData().m_128454_(HOME))) : null;
    }

    /// Tells the player the spar has been called down.
    static void callDown(ServerPlayer trainer) {
        Present.line(trainer, null, Component.m_237115_("prologue.dmzsparking.namek.spar.down"));
    }

    private static final String HOME = "dmzsparking_islandspar_home";

    private static final String TALKER_SKIN = "saga_nail";

    private static final String HIDDEN_SKIN = "dmzsparking:textures/entity/resident_voice.png";

    /// Keeps a new spar from starting for the given number of ticks.
    static void holdOff(ServerPlayer trainer, long ticks) {
        AGAIN_AT.put(trainer.m_20148_(), trainer.m_284548_().m_46467_() + ticks);
    }

    /// Opens the spar with `trainer` at `handAt`. `talker` is the Limaks quest NPC, if any;
    /// the spar body takes his place and facing.
    static void approach(ServerPlayer trainer, Vec3 handAt, QuestNPCEntity talker) {
        ServerLevel level = trainer.m_284548_();
        // No new spar while one runs, while the breath after a loss lasts, or without a spot.
        if (FIGHTS.containsKey(trainer.m_20148_()) || level.m_46467_() < AGAIN_AT.getOrDefault(trainer.m_20148_(), 0L) || handAt == null) {
            return;
        }
        BlockPos spot = BlockPos.m_274446_(handAt);
        // Only within six blocks of the player.
        if (trainer.m_20275_(handAt.f_82479_, handAt.f_82480_, handAt.f_82481_) > 36.0) {
            return;
        }
        SparPartner body = SparkingEntities.NAMEK_SPAR_PARTNER.get().m_20615_(level);
        if (body == null) {
            return;
        }
        // With a talker, the body takes his exact position and yaw. Otherwise it stands centred on
        // the block at `handAt`, facing yaw 90.
        BlockPos at = talker != null ? talker.m_20183_() : spot;
        body.m_7678_(talker != null ? talker.m_20185_() : at.m_123341_() + 0.5,
                talker != null ? talker.m_20186_() : spot.m_123342_(),
                talker != null ? talker.m_20189_() : at.m_123343_() + 0.5,
                talker != null ? talker.m_146908_() : 90.0F, 0.0F);
        // HOME keeps the block position packed into one long, and homeOf reads it back.
        body.getPersistentData().m_128356_(HOME, at.m_121878_());
        body.m_6593_(Component.m_237115_("entity.dragonminez.questnpc.limaks"));
        body.m_20340_(true);
        body.m_21530_();
        body.m_20049_(TAG);
        // The owner tag lets the handlers and onJoin tie the body to its player without the maps.
        body.getPersistentData().m_128362_(OWNER, trainer.m_20148_());
        // If the body does not join the level, nothing is recorded and no spar starts.
        if (!level.m_7967_(body)) {
            return;
        }
        // State is recorded before progress, because progress reads the phase and count from these
        // maps.
        FIGHTS.put(trainer.m_20148_(), body.m_20148_());
        FIGHT_WORLD.put(trainer.m_20148_(), level.m_46472_());
        PHASES.put(trainer.m_20148_(), Phase.STRIKE);
        COUNTS.put(trainer.m_20148_(), 0);
        progress(trainer);
        // The quest NPC is hidden for every player, not just this one.
        showTalker(level, false, null);
        Present.line(trainer, null, Component.m_237115_("prologue.dmzsparking.namek.spar.start"));
        DMZSparking.LOGGER.info("[Prologue] {} spars with Limaks (true power {}, health {}).", name(trainer),
                BattlePowerApply.trueValue(trainer), Math.round(body.m_21233_()));
    }

    /// Keeps the spar body from being hurt by anything but a kill command, and counts the
    /// hits its own player lands in the STRIKE phase and the BOUT.
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (!target.m_19880_().contains(TAG) || event.getSource().m_276093_(DamageTypes.f_268724_)) {
            return;
        }
        // Cancelled for every attacker, not just the owner, so no one else's hits reach the body.
        event.setCanceled(true);
        UUID owner = target.getPersistentData().m_128403_(OWNER) ? target.getPersistentData().m_128342_(OWNER) : null;
        Entity source = event.getSource().m_7639_();
        // Only the owner's hits on the body of his current spar count toward progress.
        if (!(source instanceof ServerPlayer trainer) || !trainer.m_20148_().equals(owner) || !target.m_20148_().equals(FIGHTS.get(owner))) {
            return;
        }
        Phase phase = PHASES.get(owner);
        if (target instanceof SparPartner body && phase == Phase.STRIKE) {
            body.flinch(trainer);
        }
        // count runs only in the STRIKE and BOUT phases and is raised before the compare. So the
        // fifth hit, which counts as 5, opens the BLOCK phase. In the BLOCK phase hits are still
        // cancelled but are not counted.
        if (phase == Phase.STRIKE && count(trainer) >= STRIKES) {
            PHASES.put(owner, Phase.BLOCK);
            COUNTS.put(owner, 0);
            Present.line(trainer, null, Component.m_237110_("prologue.dmzsparking.namek.spar.block",
                    Component.m_237117_("key.dragonminez.block_key")));
            DMZSparking.LOGGER.info("[Prologue] {}: spar phase strike done - now blocking.", name(trainer));
        } else if (phase == Phase.BOUT && count(trainer) >= BOUT_HITS) {
            won(trainer, target);
            return;
        }
        progress(trainer);
    }

    @SubscribeEvent
    public static void onBlock(DMZEvent.PlayerBlockEvent event) {
        blocked(event.getVictim(), event.getAttacker());
    }

    /// The player blocked a swing of `by`. In the BOUT the block is only marked for this
    /// tick; in the BLOCK phase it is counted.
    public static void blocked(ServerPlayer trainer, LivingEntity by) {
        // Only a swing of this player's own spar body counts as a block.
        if (trainer == null || by == null || !by.m_20148_().equals(FIGHTS.get(trainer.m_20148_()))) {
            return;
        }
        if (PHASES.get(trainer.m_20148_()) == Phase.BOUT) {
            // The block is stored by game time, and onDamage reads it in the same tick. So a block
            // only spares the swing if the block event arrives before that swing's damage event.
            BLOCKED_AT.put(trainer.m_20148_(), trainer.m_284548_().m_46467_());
            return;
        }
        if (PHASES.get(trainer.m_20148_()) != Phase.BLOCK) {
            return;
        }
        // The third counted block opens the BOUT with a fresh count.
        if (count(trainer) >= BLOCKS) {
            PHASES.put(trainer.m_20148_(), Phase.BOUT);
            COUNTS.put(trainer.m_20148_(), 0);
            Present.line(trainer, null, Component.m_237115_("prologue.dmzsparking.namek.spar.bout"));
            DMZSparking.LOGGER.info("[Prologue] {}: spar phase block done - the bout begins.", name(trainer));
        }
        progress(trainer);
    }

    /// Counts one action in the current phase and returns the new count.
    private static int count(ServerPlayer trainer) {
        // An absent count starts at 1, and the call returns the new value.
        return COUNTS.merge(trainer.m_20148_(), 1, Integer::sum);
    }

    /// Shows the current phase's progress on the [`StatusBoard`].
    private static void progress(ServerPlayer trainer) {
        Phase phase = PHASES.get(trainer.m_20148_());
        int done = COUNTS.getOrDefault(trainer.m_20148_(), 0);
        if (phase == Phase.STRIKE) {
            board(trainer, 1, Component.m_237110_("prologue.dmzsparking.namek.bar.strike", done, STRIKES), "", done, STRIKES);
        } else if (phase == Phase.BLOCK) {
            board(trainer, 2, Component.m_237110_("prologue.dmzsparking.namek.bar.block",
                    Component.m_237117_("key.dragonminez.block_key"), done, BLOCKS), "key.dragonminez.block_key", done, BLOCKS);
        } else if (phase == Phase.BOUT) {
            board(trainer, 3, Component.m_237110_("prologue.dmzsparking.namek.bar.bout", done, BOUT_HITS), "", done, BOUT_HITS);
        }
    }

    /// One spar phase as a step bar, built through [`StatusBoard#steps`].
    static void board(ServerPlayer trainer, int phase, Component line, String key, int done, int total) {
        StatusBoard.show(trainer, StatusBoard.steps(StatusBoard.title("spar_phase", phase, 3), line, key, done, total).hold(600));
    }

    /// Limaks yields: the spar counts as won and the prologue moves on.
    private static void won(ServerPlayer trainer, LivingEntity body) {
        endFight(trainer.m_20194_(), trainer.m_20148_(), "Limaks yields");
        Present.line(trainer, null, Component.m_237115_("prologue.dmzsparking.namek.spar.won"));
        NamekPrologue.sparWon(trainer);
    }

    /// Health and absorption left after `damageAfterArmour`: the absorption is spent first,
    /// health only for the rest.
    static float[] afterHarm(float health, float absorption, float damageAfterArmour) {
        // For example, health 10, absorption 6 and damage 4 give {10, 2}. Health 4, absorption 6
        // and damage 8 give {2, 0}.
        float onShield = Math.min(absorption, damageAfterArmour);
        return new float[]{ health - (damageAfterArmour - onShield), absorption - onShield };
    }

    /// Self-check of [`#afterHarm`]; returns the failures found.
    public static List<String> check() {
        List<String> failures = new ArrayList<>();
        float[] inWindow = afterHarm(4F, 6F, 8F);
        float[] mounted = afterHarm(10F, 6F, 4F);
        float[] submerged = afterHarm(10F, 0F, 4F);
        if (inWindow[0] <= 0 || inWindow[0] != 2F || inWindow[1] != 0F) {
            failures.add("a blow between health and health plus absorption still kills, or the shield is not spent first");
        }
        if (mounted[0] != 10F || mounted[1] != 2F || submerged[0] != 6F || submerged[1] != 0F) {
            failures.add("the lesson's harm is not taken from the absorption first and from health only for the rest");
        }
        return failures;
    }

    /// Replaces the damage inside a spar: Limaks harms the player only in the BOUT and by
    /// the spar's own measure, and a blow that would drop either side ends the spar instead.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Runs at LOWEST priority, after the higher handlers, so it judges the amount they leave.
        LivingEntity victim = event.getEntity();
        if (victim instanceof ServerPlayer trainer && FIGHTS.containsKey(trainer.m_20148_())) {
            Entity source = event.getSource().m_7639_();
            boolean fromBody = source != null && source.m_20148_().equals(FIGHTS.get(trainer.m_20148_()));
            Phase phase = PHASES.get(trainer.m_20148_());
            // Outside the BOUT, the body's swings never harm the player.
            if (fromBody && phase != Phase.BOUT) {
                event.setCanceled(true);
                return;
            }
            if (fromBody) {
                // The damage computed by the platform is always thrown away here. Its amount is
                // only logged.
                event.setCanceled(true);
                // A swing blocked in this tick costs nothing; otherwise at most one harm every HARM_EVERY ticks.
                boolean blocked = BLOCKED_AT.getOrDefault(trainer.m_20148_(), -1L) == trainer.m_284548_().m_46467_();
                long now = trainer.m_284548_().m_46467_();
                // The default sits far in the past so that `now` minus it cannot overflow and
                // always exceeds HARM_EVERY. With `now` = 1000, the gap is about 4.6e18, so the
                // first bout strike always harms.
                boolean spent = now - LAST_HARM.getOrDefault(trainer.m_20148_(), Long.MIN_VALUE / 2) < HARM_EVERY;
                // The harm is at least one point. For example, a maximum health of 20 gives 0.8,
                // which becomes 1, and a maximum health of 200 gives 8.
                float harm = !blocked && !spent ? Math.max(1.0F, trainer.m_21233_() * HIT_CAP) : 0.0F;
                // The window only restarts on real harm, so a blocked or spent swing does not push
                // the next harm further back.
                if (harm > 0.0F) {
                    LAST_HARM.put(trainer.m_20148_(), now);
                }
                float before = trainer.m_21223_();
                float shield = trainer.m_6103_();
                // A harm that equals or exceeds health plus absorption skips this branch and goes
                // on to the lost path below.
                if (harm < before + shield) {
                    float[] left = afterHarm(before, shield, harm);
                    // Absorption is set before health. Both come from the same afterHarm result.
                    trainer.m_7911_(left[1]);
                    trainer.m_21153_(left[0]);
                    DMZSparking.LOGGER.info("[Prologue] {}: Limaks' strike - {} (DragonMineZ would have dealt {}); health {} -> {} of {}.",
                            name(trainer), blocked ? "blocked, no harm" : "harm " + harm, event.getAmount(),
                            Math.round(before), Math.round(trainer.m_21223_()), Math.round(trainer.m_21233_()));
                    return;
                }
            } else if (event.getAmount() < trainer.m_21223_() + trainer.m_6103_()) {
                return;
            }
            // The blow would drop the player: the spar is lost instead.
            event.setCanceled(true);
            // The player is healed to full, and the circle holds off for BREATH_TICKS (100 ticks,
            // five seconds at twenty ticks a second).
            trainer.m_21153_(trainer.m_21233_());
            AGAIN_AT.put(trainer.m_20148_(), trainer.m_284548_().m_46467_() + BREATH_TICKS);
            endFight(trainer.m_20194_(), trainer.m_20148_(), "the player dropped");
            Present.line(trainer, null, Component.m_237115_("prologue.dmzsparking.namek.spar.lost"));
            NamekPrologue.sparLost(trainer);
            return;
        }
        // For the body, absorption is not counted. Any blow of at least its current health ends
        // the spar.
        if (victim.m_19880_().contains(TAG) && !(event.getAmount() < victim.m_21223_())) {
            // The blow would drop the spar body: won if its own player struck it, called off otherwise.
            event.setCanceled(true);
            UUID owner = victim.getPersistentData().m_128403_(OWNER) ? victim.getPersistentData().m_128342_(OWNER) : null;
            MinecraftServer server = victim.m_20194_();
            ServerPlayer dealt = owner != null && server != null ? server.m_6846_().m_11259_(owner) : null;
            boolean byOwner = dealt != null && event.getSource().m_7639_() == dealt;
            // Without an owner tag there is no fight to end, so only the body is discarded.
            if (owner != null) {
                endFight(server, owner, byOwner ? "Limaks yields" : "Limaks fell to something else - the spar is off");
            } else {
                victim.m_146870_();
            }
            if (byOwner) {
                Present.line(dealt, null, Component.m_237115_("prologue.dmzsparking.namek.spar.won"));
                NamekPrologue.sparWon(dealt);
            } else if (dealt != null) {
                // The owner is told the spar is off only when someone else struck the blow.
                dealt.m_213846_(Component.m_237115_("prologue.dmzsparking.namek.v.lack.partner"));
            }
        }
    }

    /// Ends the player's spar, if he is in one.
    static void stop(ServerPlayer trainer, String why) {
        if (FIGHTS.containsKey(trainer.m_20148_())) {
            endFight(trainer.m_20194_(), trainer.m_20148_(), why);
        }
    }

    /// Ends the spar when its body is gone from its dimension; true if it did.
    static boolean watch(ServerPlayer trainer) {
        UUID fight = FIGHTS.get(trainer.m_20148_());
        ResourceKey<Level> dimension = FIGHT_WORLD.get(trainer.m_20148_());
        ServerLevel level = dimension != null && trainer.m_20194_() != null ? trainer.m_20194_().m_129880_(dimension) : null;
        // A body missing from a loaded level ends the spar. If the dimension is not loaded,
        // nothing ends.
        if (fight != null && level != null && level.m_8791_(fight) == null) {
            endFight(trainer.m_20194_(), trainer.m_20148_(), "his body is gone");
            return true;
        }
        return false;
    }

    /// Drops this player's spar: clears his bar and state, removes the body and, once no
    /// spar runs any more, shows the Limaks NPC again where the body last stood on the ground.
    private static void endFight(MinecraftServer server, UUID trainer, String why) {
        // The board is cleared even when the player is offline or the server is null.
        StatusBoard.clear(server == null ? null : server.m_6846_().m_11259_(trainer), false);
        UUID fight = FIGHTS.remove(trainer);
        ResourceKey<Level> dimension = FIGHT_WORLD.remove(trainer);
        PHASES.remove(trainer);
        COUNTS.remove(trainer);
        BLOCKED_AT.remove(trainer);
        LAST_HARM.remove(trainer);
        if (server == null) {
            return;
        }
        // A spar with no recorded dimension falls back to the Namek dimension to look for the body
        // and NPC.
        ServerLevel level = server.m_129880_(dimension != null ? dimension : OriginWorld.NAMEK.dimension());
        if (level != null) {
            Vec3 settled = null;
            if (fight != null) {
                Entity body = level.m_8791_(fight);
                if (body != null) {
                    // Only a body standing on the ground gives a spot. Otherwise the NPC is shown
                    // where he already is.
                    settled = body.m_20096_() ? body.m_20182_() : null;
                    body.m_146870_();
                }
            }
            // One NPC stands in for all spars, so he reappears only once the last spar has ended.
            if (FIGHTS.isEmpty()) {
                showTalker(level, true, settled);
            }
        }
        DMZSparking.LOGGER.info("[Prologue] spar of {} ended: {}.", trainer, why);
    }

    /// Shows or hides every Limaks quest NPC in the level; when shown with `at`, he is
    /// moved there and made his home there.
    private static void showTalker(ServerLevel level, boolean on, Vec3 at) {
        for (Entity member : level.m_142646_().m_142273_()) {
            if (talker(member) && member instanceof QuestNPCEntity talker) {
                // The hidden NPC also wears HIDDEN_SKIN, which lets onJoin recognise one saved
                // while hidden.
                talker.setNpcTexture(on ? TALKER_SKIN : HIDDEN_SKIN);
                talker.m_6842_(!on);
                if (on && at != null) {
                    talker.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, talker.m_146908_(), 0F);
                    talker.setHomePosition(at.f_82479_, at.f_82481_);
                }
            }
        }
    }

    private static boolean talker(Entity body) {
        return body instanceof QuestNPCEntity talker && ("limaks".equals(talker.getNpcId())
                && (body.m_19880_().contains("dmzsparking.islander") || body.m_19880_().contains("dmzsparking.namek_village")));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (FIGHTS.containsKey(event.getEntity().m_20148_())) {
            endFight(event.getEntity().m_20194_(), event.getEntity().m_20148_(), "logged out");
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // ConcurrentHashMap's key view tolerates the removals endFight makes during this loop.
        for (UUID trainer : FIGHTS.keySet()) {
            endFight(event.getServer(), trainer, "server stops");
        }
    }

    /// On load from disk: drops a spar body that belongs to no running spar, and shows a
    /// Limaks NPC that was saved hidden while no spar runs.
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity body = event.getEntity();
        // The spar maps live only in memory, so a body saved before a restart never matches FIGHTS
        // and is refused.
        if (event.loadedFromDisk() && body.m_19880_().contains(TAG)) {
            UUID owner = body.getPersistentData().m_128403_(OWNER) ? body.getPersistentData().m_128342_(OWNER) : null;
            if (owner == null || !body.m_20148_().equals(FIGHTS.get(owner))) {
                event.setCanceled(true);
                DMZSparking.LOGGER.info("[Prologue] a spar body without a fight was left in the world - removed on load.");
            }
        }
        // A Limaks saved hidden or in the hidden skin is shown again, unless a spar is running
        // now.
        if (event.loadedFromDisk() && talker(body) && body instanceof QuestNPCEntity talker
                && ((talker.m_20145_() || HIDDEN_SKIN.equals(talker.getNpcTexture())) && FIGHTS.isEmpty())) {
            talker.m_6842_(false);
            talker.setNpcTexture(TALKER_SKIN);
        }
    }

    private static String name(ServerPlayer trainer) {
        return trainer.m_36316_().getName();
    }
}
