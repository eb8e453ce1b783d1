package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.Budget;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.sparring.SparringStats;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Kibito's sparring lesson in the Sacred World, offered by Shin at the end of the Glind prologue.
 * Kibito yields at a share of his health and the spar is won; a knockdown by him spares the player
 * at a tenth of the player's health and the spar is lost.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class GlindSpar {
    private GlindSpar() {}

    /**
     * Marks spar bodies, so the attack, damage and load handlers can recognise them.
     */
    static final String TAG = "dmzsparking.glindspar";
    private static final String OWNER = "dmzsparking_glindspar_owner";
    static final String BODY = "dragonminez:saga_kibito";
    /**
     * Key in the saved prologue record. If it is renamed, records saved under the old key read as
     * not trained.
     */
    static final String KAMPF = "kampf";

    /** Shin must be within this to begin the spar. */
    static final double TALK_REACH = 6.0D;
    /** Further from the spar's ground than this and the spar ends. */
    static final double LEAVE_REACH = 24.0D;
    /** Wait after a knockdown before a new spar may begin. */
    private static final long BREATH_TICKS = 100L;
    /** Ticks Kibito stands still before the fight starts. */
    private static final long BELL_TICKS = 60L;
    /** Kibito yields at this share of his health - then the spar is won. */
    static final double YIELD = 0.15D;
    /** With Overhaul, the player's hardest hits it takes to bring Kibito to his yield. */
    static final int YIELD_HITS = 12;
    /** A knockdown by Kibito leaves the player at this share of the player's health. */
    static final float KNOCKDOWN_SHARE = 0.10F;
    /** A skin Shin may still carry when loaded; reset to his own on load. */
    private static final String HIDDEN_SKIN = "dmzsparking:textures/entity/resident_voice.png";

    /** Per player: his Kibito, and the ground the spar is fought on. */
    private static final Map<UUID, UUID> FIGHTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> GROUND = new ConcurrentHashMap<>();
    /** When the bell rings for them. */
    private static final Map<UUID, Long> BELL = new ConcurrentHashMap<>();
    /** Earliest game time a new spar may begin after a knockdown. */
    private static final Map<UUID, Long> AGAIN_AT = new ConcurrentHashMap<>();

    /** Kibito's spar keeps no lesson owner. */
    static ServerPlayer ownerOf(Entity trainer) {
        // Always null. The handlers below read the owner from the body's persistent data instead.
        return null;
    }

    /** Is this trainer the player's running spar partner. */
    static boolean isPartner(Entity trainer, ServerPlayer player) {
        // Same level required, so a matching UUID in another dimension does not count.
        return trainer != null && trainer.level() == player.level()
                && trainer.getUUID().equals(FIGHTS.get(player.getUUID()));
    }

    /** Kibito's spar has no lesson phases. */
    static IslandSpar.Phase phaseOf(ServerPlayer player) {
        return null;
    }

    static void callDown(ServerPlayer player) {}

    /** The battle power as text, or "?" when it is not known. */
    static String strength(long trueBattlePower) { return trueBattlePower > 0L ? BattlePowerText.of(trueBattlePower) : "?"; }

    /** The answer to a Begin in the offer. */
    enum Verdict { BEGIN, BUSY, DONE, FAR, BREATH, GONE }

    static Verdict verdict(boolean onThePrologue, boolean trained, boolean sparring,
                           boolean shinHere, double reach, boolean breathing) {
        // The order decides which answer wins. BUSY beats everything, then DONE, GONE, FAR and
        // BREATH.
        if (sparring) return Verdict.BUSY;
        if (!onThePrologue || trained) return Verdict.DONE;
        if (!shinHere) return Verdict.GONE;
        // Strictly greater, so a player at exactly 6 blocks may still begin.
        if (reach > TALK_REACH) return Verdict.FAR;
        return breathing ? Verdict.BREATH : Verdict.BEGIN;
    }

    /** Only the player's own Kibito is kept from killing him. */
    static boolean spares(UUID body, UUID author) {
        // A null on either side never spares, so a death with no killer goes through.
        return body != null && body.equals(author);
    }

    /** Kibito's health with Overhaul, scaled from the matched budget. */
    static double tutorialHealth(double budgetHealth) {
        // Worked example: a budget of 250 gives 250/25*12/0.85 ≈ 141.2. The 85% above a 15% yield
        // is 120, which is twelve hits of 10. 0.85 is 1 - YIELD, so changing YIELD alone breaks
        // the twelve-hit count.
        return budgetHealth / 25.0D * 12.0D / 0.85D;
    }

    public static boolean inSpar(ServerPlayer player) { return FIGHTS.containsKey(player.getUUID()); }

    /** Are these two fighting each other. */
    public static boolean opposes(UUID player, UUID body) { return body.equals(FIGHTS.get(player)); }

    /** One line of the spar, Shin's voice. */
    private static void says(ServerPlayer player, String key, Object... args) {
        Present.line(player, PlacePrologue.guideName(PlacePrologue.Origin.GLIND),
                Component.translatable("prologue.dmzsparking.kai.spar." + key, args));
    }

    /** Was the spar won in this record. */
    static boolean trained(CompoundTag state) {
        // A null record, or one without the field, reads as not trained.
        return state != null && state.getBoolean(KAMPF);
    }

    /**
     * True only the first time. A null or already-trained record is left unchanged and returns
     * false.
     */
    static boolean markTrained(CompoundTag state) {
        if (state == null || trained(state)) return false;
        state.putBoolean(KAMPF, true);
        return true;
    }

    /** The offer: the player's strength up front, then Begin or Not yet. */
    static void offer(ServerPlayer player, Entity npc) {
        String k = "prologue.dmzsparking.kai.spar.";
        Component guide = PlacePrologue.guideName(PlacePrologue.Origin.GLIND);
        Component kibito = Component.translatable("entity.dragonminez.saga_kibito");
        String power = strength(BattlePowerApply.trueValue(player));
        Present.dialog(player, npc, guide, List.of(Component.translatable(k + "offer.why"),
                        Component.translatable(k + "offer.title", kibito).append(" ")
                                .append(Component.translatable(k + "offer.strength", power)),
                        Component.translatable(k + "offer.parts", Math.round(15.0D))),
                List.of(Component.translatable(k + "choice.begin"),
                        Component.translatable("prologue.dmzsparking.place.end.notyet")),
                (p, choice) -> {
                    // Choice 0 is Begin; any other choice is Not yet.
                    if (choice != 0) { says(p, "later"); return; }
                    PlacePrologue.Running running = PlacePrologue.running(p);
                    boolean onStep = running != null && running.origin() == PlacePrologue.Origin.GLIND
                            && running.step() == PlacePrologue.Step.ABSCHLUSS;
                    // Distance is measured only when Shin is alive on the player's level.
                    // Otherwise 0 is passed, and GONE is decided before reach is looked at.
                    boolean shinHere = npc.isAlive() && npc.level() == p.level();
                    long now = p.serverLevel().getGameTime();
                    // Any running spar, whoever's, answers BUSY, so only one runs on the server at
                    // a time. With no AGAIN_AT entry the default 0 never counts as breathing.
                    Verdict verdict = verdict(onStep, trained(PrologueState.record(p)), !FIGHTS.isEmpty(),
                            shinHere, shinHere ? Math.sqrt(p.distanceToSqr(npc)) : 0.0D,
                            now < AGAIN_AT.getOrDefault(p.getUUID(), 0L));
                    // A BEGIN where the npc is not a QuestNPCEntity falls through to the "refused"
                    // line.
                    if (verdict == Verdict.BEGIN && npc instanceof QuestNPCEntity shin) begin(p, shin);
                    else {
                        says(p, switch (verdict) {
                            case FAR -> "far";
                            case BREATH -> "breath";
                            case BUSY -> "busy";
                            default -> "refused";
                        });
                        DMZSparking.LOGGER.info("[Prologue] {}: said Begin to Kibito's spar, refused ({}).", name(p), verdict);
                    }
                });
        DMZSparking.LOGGER.info("[Prologue] {} (kai): Shin offers the spar with Kibito at {} (Begin or Not yet).",
                name(player), power);
    }

    /** Stands Kibito beside Shin and starts the fight, or refuses when he has no ground to stand on. */
    private static void begin(ServerPlayer player, QuestNPCEntity shin) {
        ServerLevel level = player.serverLevel();
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(BODY));
        Entity body = type == null ? null : type.create(level);
        // An unregistered type, or one that is not a DBSagasEntity, refuses. The created entity is
        // never added to the world.
        if (!(body instanceof DBSagasEntity kibito)) {
            says(player, "refused");
            DMZSparking.LOGGER.warn("[Prologue] {}: {} is not DragonMineZ' saga fighter here - the spar stays off.",
                    name(player), BODY);
            return;
        }
        Vec3 stand = PlacePrologue.standSpot(level, kibito, shin.position());
        BlockPos footing = BlockPos.containing(stand);
        // Kibito needs a block with a collision shape under his feet.
        boolean grounded = !level.getBlockState(footing.below()).getCollisionShape(level, footing.below()).isEmpty();
        DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                "[Prologue] %s (kai) spar start: Kibito at %.2f %.2f %.2f beside Shin at %.2f %.2f %.2f | below %s, feet %s, head %s | player at %.1f | rule standing ground -> %s",
                name(player), stand.x, stand.y, stand.z, shin.getX(), shin.getY(), shin.getZ(),
                level.getBlockState(footing.below()).getBlock(),
                level.getBlockState(footing).getBlock(), level.getBlockState(footing.above()).getBlock(),
                Math.sqrt(player.distanceToSqr(shin)), grounded ? "stands" : "no ground - refused"));
        if (!grounded) { says(player, "refused"); return; }
        // Face him to the player before he joins the world.
        float facing = (float) Math.toDegrees(Math.atan2(-(player.getX() - stand.x), player.getZ() - stand.z));
        kibito.moveTo(stand.x, stand.y, stand.z, facing, 0.0F);
        // moveTo sets only the yaw, so head and body rotation are set to match.
        kibito.setYHeadRot(facing);
        kibito.setYBodyRot(facing);
        kibito.finalizeSpawn(level, level.getCurrentDifficultyAt(footing), MobSpawnType.MOB_SUMMONED, null, null);
        kibito.addTag(TAG);
        // The owner is stored on the body itself. It is the only link the event handlers and the
        // load check have back to the player.
        kibito.getPersistentData().putUUID(OWNER, player.getUUID());
        kibito.setTransformationDisabled(true);
        kibito.getPersistentData().putBoolean("dmz_quest_no_transform", true);
        // He stands still until the bell rings.
        kibito.setNoAi(true);
        // If the world rejects him, no spar maps are filled and nothing is left to clean up.
        if (!level.addFreshEntity(kibito)) { says(player, "refused"); return; }
        // Kibito takes on the player's strength.
        long power = BattlePowerApply.trueValue(player);
        SparringStats.apply(kibito, power);
        // With Overhaul his health comes from the matched budget, so the yield stays at 12 hardest hits.
        if (OverhaulGate.loaded()) {
            Budget budget = Budget.matched(player, "saga_kibito", Difficulty.NORMAL);
            // Applied a second time, so the matched budget's health, melee and ki replace the
            // values from the first apply.
            SparringStats.apply(kibito, tutorialHealth(budget.health()), budget.melee(), budget.ki());
        }
        // With unknown power, the body's own battle power is left as it is.
        if (power > 0L) {
            kibito.getPersistentData().putLong("dmzsparking_bp", power);
            kibito.setBattlePower(BattlePowerApply.fieldValue(power));
        }
        // The maps are filled only after a successful spawn. FIGHTS and GROUND go in together, and
        // watch needs both.
        FIGHTS.put(player.getUUID(), kibito.getUUID());
        // The ground is Shin's spot at the start, not Kibito's.
        GROUND.put(player.getUUID(), shin.position());
        BELL.put(player.getUUID(), level.getGameTime() + BELL_TICKS);
        says(player, "start");
        DMZSparking.LOGGER.info("[Prologue] {} spars with Kibito ({}, health {}).",
                name(player), strength(power), Math.round(kibito.getMaxHealth()));
    }

    /**
     * Called on the player's tick: walking off the spar's ground or losing Kibito ends the spar;
     * otherwise the bell is rung, Kibito kept on the player, and the board redrawn.
     */
    static void watch(ServerPlayer player) {
        UUID id = player.getUUID();
        UUID fighter = FIGHTS.get(id);
        Vec3 ground = GROUND.get(id);
        if (fighter == null || ground == null) return;
        // Looked up on the player's level. If he is in another dimension or unloaded, this is null
        // and the spar ends below.
        Entity body = player.serverLevel().getEntity(fighter);
        // Checked before Kibito's presence, so walking off is the reason logged even when he is
        // also gone.
        if (player.position().distanceTo(ground) > LEAVE_REACH) {
            end(player.getServer(), id, "walked off the spar's ground");
            says(player, "left");
            return;
        }
        if (!(body instanceof DBSagasEntity kibito) || !kibito.isAlive()) {
            end(player.getServer(), id, "Kibito is gone");
            says(player, "left");
            return;
        }
        long now = player.serverLevel().getGameTime();
        // With no bell entry the default 0 makes him start at once.
        if (kibito.isNoAi() && now >= BELL.getOrDefault(id, 0L)) {
            // the bell: Kibito starts fighting
            kibito.setNoAi(false);
            says(player, "go");
        }
        // Re-targeted every tick once he fights, so he stays on his own player.
        if (!kibito.isNoAi() && kibito.getTarget() != player) kibito.setTarget(player);
        // redraw the board every two seconds
        if (player.tickCount % 40 == 0) {
            // The hold of 60 ticks outlasts the 40-tick redraw gap. The max(1, …) keeps a zero max
            // health from dividing by zero.
            StatusBoard.show(player, StatusBoard.duel(StatusBoard.title("spar"),
                    Component.translatable("status.dmzsparking.board.spar.yield"), kibito.getName(),
                    kibito.getHealth() / Math.max(1.0F, kibito.getMaxHealth()), (float) YIELD,
                    player.getHealth() / Math.max(1.0F, player.getMaxHealth()), 0.0F).hold(60));
        }
    }

    /** Kibito of the spar only hurts his own player. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Quick exit while no spar runs.
        if (FIGHTS.isEmpty()) return;
        Entity source = event.getSource().getEntity();
        if (source == null || !source.getTags().contains(TAG)) return;
        UUID owner = source.getPersistentData().hasUUID(OWNER) ? source.getPersistentData().getUUID(OWNER) : null;
        // A tagged body without an owner has every attack cancelled. With an owner, it can hit
        // only that player.
        if (owner == null || !owner.equals(event.getEntity().getUUID())) event.setCanceled(true);
    }

    /** Hits on Kibito follow [ClassicEnds]: at his yield share he stays standing and his player wins. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity hit = event.getEntity();
        if (!hit.getTags().contains(TAG)) return;
        UUID owner = hit.getPersistentData().hasUUID(OWNER) ? hit.getPersistentData().getUUID(OWNER) : null;
        Entity source = event.getSource().getEntity();
        boolean byPlayer = source instanceof ServerPlayer;
        boolean theirs = byPlayer && source.getUUID().equals(owner) && hit.getUUID().equals(FIGHTS.get(owner));
        ClassicEnds.Verdict verdict = ClassicEnds.verdict(hit.getHealth(), event.getAmount(), hit.getMaxHealth(),
                YIELD, hit.isInvulnerable(), byPlayer, theirs);
        // In the self-check with yield 0.15 and 100 health, a hit of 50 leaves 50 and passes. A
        // hit of 90 leaves 10, below 15, and is DOWN.
        if (verdict == ClassicEnds.Verdict.PASS) return;
        event.setCanceled(true);
        if (verdict == ClassicEnds.Verdict.DOWN) {
            // At least 1 health, so a very small max health never leaves him at 0.
            hit.setHealth(Math.max(1.0F, (float) (hit.getMaxHealth() * YIELD)));
            won((ServerPlayer) source);
        }
    }

    /** A deadly blow by the player's own Kibito knocks him down instead: a tenth of his health, the spar lost. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onDeathBlow(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || FIGHTS.isEmpty()) return;
        Entity killer = event.getSource().getEntity();
        UUID hitBy = killer == null ? null : killer.getUUID();
        // Only a killer that is exactly this player's own bound Kibito spares him.
        if (!spares(FIGHTS.get(player.getUUID()), hitBy)) return;
        event.setCanceled(true);
        // Example: a max health of 20 leaves the player at 2.
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * KNOCKDOWN_SHARE));
        // 100 ticks is five seconds at 20 ticks a second.
        AGAIN_AT.put(player.getUUID(), player.serverLevel().getGameTime() + BREATH_TICKS);
        DMZSparking.LOGGER.info("[Prologue] {} knocked down by Kibito ({}, direct {}) - spared at a tenth, the spar is lost.",
                name(player), event.getSource().getMsgId(),
                event.getSource().getDirectEntity() == null ? "-" : event.getSource().getDirectEntity().getType().toShortString());
        // onDeath does not receive cancelled events, so the spar must be ended here.
        end(player.getServer(), player.getUUID(), "knocked down by Kibito");
        says(player, "lost");
    }

    /** He yields: the spar is won. */
    private static void won(ServerPlayer player) {
        // Wins only while the spar is still bound.
        if (!FIGHTS.containsKey(player.getUUID())) return;
        end(player.getServer(), player.getUUID(), "Kibito yields");
        PlacePrologue.sparWon(player);
    }

    /** Unbinds the spar and removes Kibito. */
    static void end(MinecraftServer server, UUID player, String why) {
        // The maps are cleared first, so the spar is unbound even when Kibito cannot be found.
        UUID body = FIGHTS.remove(player);
        GROUND.remove(player);
        BELL.remove(player);
        ServerLevel level = server == null ? null : server.getLevel(DmzArrival.Place.GLIND.dimension);
        // Kibito is looked up only in the Glind dimension. A body not loaded there stays, and
        // onJoin drops it the next time it loads.
        Entity entity = level != null && body != null ? level.getEntity(body) : null;
        if (entity != null) entity.discard();
        DMZSparking.LOGGER.info("[Prologue] Kibito's spar of {} ended: {}.", player, why);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID player = event.getEntity().getUUID();
        // Logging out also clears the wait after a knockdown.
        AGAIN_AT.remove(player);
        if (FIGHTS.containsKey(player)) end(event.getEntity().getServer(), player, "logged out");
    }

    /** Left the Sacred World: Kibito would otherwise wait where his player is not. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (FIGHTS.containsKey(event.getEntity().getUUID())) {
            end(event.getEntity().getServer(), event.getEntity().getUUID(), "left the Sacred World");
        }
    }

    /** The player's death ends the spar. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && FIGHTS.containsKey(player.getUUID())) {
            end(player.getServer(), player.getUUID(), "his death");
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates over a copy because end removes entries from FIGHTS.
        for (UUID player : new java.util.ArrayList<>(FIGHTS.keySet())) end(event.getServer(), player, "server stops");
        AGAIN_AT.clear();
    }

    /**
     * On load: a saved Kibito without a running spar is dropped, and Shin, if hidden or in the
     * hidden skin, is shown again in his own.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Only entities read from disk are checked, so the body begin adds is untouched.
        if (!event.loadedFromDisk()) return;
        if (entity.getTags().contains(TAG)) {
            UUID owner = entity.getPersistentData().hasUUID(OWNER) ? entity.getPersistentData().getUUID(OWNER) : null;
            // After a restart FIGHTS is empty, so every saved spar body is dropped.
            if (owner == null || !entity.getUUID().equals(FIGHTS.get(owner))) {
                event.setCanceled(true);
                DMZSparking.LOGGER.info("[Prologue] a spar body without a spar was left in the world - removed on load.");
            }
        }
        // Runs for every loaded entity, apart from the tag check above.
        if (entity instanceof QuestNPCEntity shin
                && "shin".equals(PlacePrologue.figureOf(entity))
                && (shin.isInvisible() || HIDDEN_SKIN.equals(shin.getNpcTexture()))) {
            shin.setInvisible(false);
            shin.setNpcTexture("saga_shin");
        }
    }

    /** Self-checks; returns what is wrong. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (!BODY.equals("dragonminez:saga_kibito")) wrong.add("the spar's body is not DragonMineZ' own Kibito");
        UUID kibito = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        if (!spares(kibito, kibito) || spares(kibito, other) || spares(kibito, null) || spares(null, kibito))
            wrong.add("the player can die by his own Kibito in the spar, or another death is taken from DragonMineZ");
        double share = YIELD;
        if (ClassicEnds.verdict(100, 50, 100, share, false, true, true) != ClassicEnds.Verdict.PASS
                || ClassicEnds.verdict(100, 90, 100, share, false, true, true) != ClassicEnds.Verdict.DOWN
                || ClassicEnds.verdict(100, 90, 100, share, false, true, false) != ClassicEnds.Verdict.BLOCK)
            wrong.add("Kibito does not yield at his threshold to his player, or yields to someone else");
        if (!"?".equals(strength(0)) || "?".equals(strength(5_000)) || "0".equals(strength(5_000)))
            wrong.add("the window names a strength of 0 instead of \"?\", or hides a known one");
        CompoundTag record = new CompoundTag();
        boolean first = markTrained(record);
        boolean repeat = markTrained(record);
        if (!first || repeat || !trained(record) || trained(new CompoundTag()) || markTrained(null))
            wrong.add("the spar can be won twice, or a record without the field reads as trained");
        if (verdict(true, false, false, true, 2.0D, false) != Verdict.BEGIN
                || verdict(true, false, true, true, 2.0D, false) != Verdict.BUSY
                || verdict(true, true, false, true, 2.0D, false) != Verdict.DONE
                || verdict(false, false, false, true, 2.0D, false) != Verdict.DONE
                || verdict(true, false, false, false, 2.0D, false) != Verdict.GONE
                || verdict(true, false, false, true, 7.0D, false) != Verdict.FAR
                || verdict(true, false, false, true, 2.0D, true) != Verdict.BREATH)
            wrong.add("a Begin to the spar starts while one runs, after it was won, off the end, without Shin, from afar or right after a drop");
        // with Overhaul, 85% of Kibito's health is 12 hits of 10
        double island = 250.0D;
        // 250 gives ≈ 141.18, and 85% of that is 120, twelve hits of 10. The tolerance absorbs
        // floating-point rounding.
        double floor = tutorialHealth(island) * 0.85D;
        if (Math.abs(floor / 10.0D - YIELD_HITS) > 1e-6D)
            wrong.add("with Overhaul Kibito does not yield after 12 of the player's hardest hits");
        if (!KAMPF.equals("kampf"))
            wrong.add("the spar's reaches or its record field do not fit");
        return wrong;
    }

    private static String name(ServerPlayer player) { return player.getGameProfile().getName(); }
}
