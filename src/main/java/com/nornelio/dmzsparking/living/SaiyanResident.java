/*
 * A resident mob that keeps its look, speech bubble, work pose, trader mark, race and battle power
 * in synced entity data, so client and server read the same values, and that also acts as a
 * merchant. A Life goal built during goal registration drives her behaviour. Right clicks pass
 * through lesson, block, sleep, recruit and trade checks before she falls back to a spoken line. A
 * trade opens through startTrade, which fills the offers, the parallel Trade.Offer list and the
 * person key. The tick then holds her still and facing the buyer while the menu stays open, and
 * closes the trade otherwise. Damage passes stance, invader, sparring and harm-rule filters before
 * it reaches the base hurt logic.
 */
package com.nornelio.dmzsparking.living;

import com.dragonminez.common.init.entities.IBattlePower;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.companion.Recruit;
import com.nornelio.dmzsparking.fighter.FighterRules;
import com.nornelio.dmzsparking.origin.LessonHud;
import com.nornelio.dmzsparking.sparring.BlockClick;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Eine Saiyajin-Bewohnerin: ein lebender Bewohner mit synchronisiertem
 * Aussehen (LOOK), Sprechblase, Arbeitshaltung, Händlermarke und Handel.
 */
public class SaiyanResident extends PathfinderMob implements ResidentBody, Merchant, IBattlePower, PuppetBody {

    /** Schlagzeiten je Spieler, für {@code FighterRules.outsideBlow}. Transient. */
    private final Map<UUID, long[]> blows = new HashMap<>();

    /**
     * Synced look tag. Each side rebuilds the cached SaiyanLook from it in the data-change
     * callback, so this tag is the shared source for her size and appearance.
     */
    private static final EntityDataAccessor<CompoundTag> LOOK =
            SynchedEntityData.m_135353_(SaiyanResident.class, EntityDataSerializers.f_135042_);

    /** Sprechschlüssel der Schwebeblase ("" = still). */
    private static final EntityDataAccessor<String> SPEECH =
            SynchedEntityData.m_135353_(SaiyanResident.class, EntityDataSerializers.f_135030_);

    /** ob sie die Händlermarke trägt. */
    private static final EntityDataAccessor<Boolean> MARK =
            SynchedEntityData.m_135353_(SaiyanResident.class, EntityDataSerializers.f_135035_);
    // alle MARK_EVERY Ticks nachschauen reicht
    static final int MARK_EVERY = 20;

    /** Kampfkraft; 0 heisst: {@code Growth.dmzOwn} rechnet sie aus. */
    private static final EntityDataAccessor<Integer> BATTLE_POWER =
            SynchedEntityData.m_135353_(SaiyanResident.class, EntityDataSerializers.f_135028_);

    /** Rasse der Puppe ("" = saiyan). */
    private static final EntityDataAccessor<String> RACE =
            SynchedEntityData.m_135353_(SaiyanResident.class, EntityDataSerializers.f_135030_);

    /**
     * Created in goal registration and null before that runs, which is why the trade-close path
     * checks it.
     */
    private Life life;
    /**
     * Decoded copy of LOOK. It stays null until a look is set or synced, and while it is null the
     * scale falls back to 1.
     */
    private SaiyanLook look;
    /** wer sie gerade handelt ({@code m_7189_}). */
    private Player tradingPlayer;
    /**
     * Null while no trade is open; m_6616_ replaces null with an empty list on demand.
     */
    private MerchantOffers offers;
    /** die Angebote hinter {@code offers}, damit ein Abschluss weiss, welcher Handel es war. */
    private List<Trade.Offer> tradeOffers = List.of();
    /**
     * Key handed to Trade.traded when an offer is used; it is cleared together with the rest of
     * the trade state.
     */
    private String tradePerson;

    public SaiyanResident(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.2)
                .m_22268_(Attributes.f_22277_, 64.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // WORK is a static field declared lower in the class, but static initialisers have run
        // before any instance exists, so it is already registered when this default is set.
        this.f_19804_.m_135372_(LOOK, new CompoundTag());
        this.f_19804_.m_135372_(SPEECH, "");
        this.f_19804_.m_135372_(MARK, false);
        this.f_19804_.m_135372_(BATTLE_POWER, 0);
        this.f_19804_.m_135372_(WORK, "");
        this.f_19804_.m_135372_(RACE, "");
    }

    /**
     * Null is stored as "" so the synced string is never null; puppetRace reads "" back as saiyan.
     */
    void setPuppetRace(String race) { this.f_19804_.m_135381_(RACE, race == null ? "" : race); }

    @Override
    public int getBattlePower() {
        // Example: the default 0 makes Growth.dmzOwn compute the value, while a stored 150 is
        // returned unchanged.
        int stored = this.f_19804_.m_135370_(BATTLE_POWER);
        // 0 == noch nie gesetzt -> die Formel rechnet
        return stored > 0 ? stored : Growth.dmzOwn(this);
    }

    @Override
    public void setBattlePower(int value) {
        // Negative input clamps to 0, which getBattlePower treats as unset, so setting -5 hands
        // the value back to the formula.
        this.f_19804_.m_135381_(BATTLE_POWER, Math.max(0, value));
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // This runs on both sides for every synced change. Only LOOK rebuilds the cached look and
        // refreshes the box, because m_6134_ reads look.size().
        super.m_7350_(key);
        if (LOOK.equals(key)) {
            // Client und Server lesen dasselbe Tag; die Grösse kommt aus look.size()
            this.look = SaiyanLook.load(this.f_19804_.m_135370_(LOOK));
            m_6210_();
        }
    }

    @Override
    public float m_6134_() {
        // die Grösse als Faktor der Basisbox -- siehe SaiyanStature
        return this.look == null ? 1.0F : SaiyanStature.scale(this.look.size());
    }

    protected void setLook(SaiyanLook look) {
        // A null or unchanged look returns early, so no redundant sync or box refresh happens. The
        // field is assigned before the tag is pushed, so the refresh already sees the new size.
        if (look == null || look.equals(this.look)) return;
        this.look = look;
        this.f_19804_.m_135381_(LOOK, look.save());
        m_6210_();
    }

    @Override public String puppetRace() { String r = this.f_19804_.m_135370_(RACE); return r.isEmpty() ? "saiyan" : r; }
    @Override public String puppetForm() { return ""; }

    /* -------------------------------------------------------------------------
     * ResidentBody
     * ---------------------------------------------------------------------- */

    @Override public SaiyanLook look() { return look; }

    // Die Schwungzeit mitführen, damit ein Armschwung auch abläuft.
    @Override
    public void m_8107_() {
        super.m_8107_();
        this.m_21203_();
    }
    /**
     * Null becomes "", the silent state of the bubble.
     */
    @Override public void setSpeech(String speech) { this.f_19804_.m_135381_(SPEECH, speech == null ? "" : speech); }
    @Override public String speech()     { return this.f_19804_.m_135370_(SPEECH); }
    @Override public Life life()         { return life; }

    /* -------------------------------------------------------------------------
     * Arbeit
     * ---------------------------------------------------------------------- */

    private static final EntityDataAccessor<String> WORK =
            SynchedEntityData.m_135353_(SaiyanResident.class, EntityDataSerializers.f_135030_);

    @Override
    public void setWork(String job) {
        // The job is stored as given; "" is the free state, which workPose maps to no pose.
        this.f_19804_.m_135381_(WORK, job);
    }

    @Override public String work() { return this.f_19804_.m_135370_(WORK); }

    /**
     * Die Animationshaltung zu einer Verrichtung, oder {@code null}, wenn sie keine hat.
     */
    public static String workPose(String work) {
        // Example: "wartung" gives work.repair and "giessen" gives work.water. Work must not be
        // null, because switching on a null String throws NullPointerException.
        return switch (work) {
            case "kisten", "markt"    -> "work.handle";
            case "werk", "wartung", "schiff" -> "work.repair";
            case "analyse"            -> "work.analyse";
            case "abholen", "abgeben" -> "work.hand_over";
            case "beet"               -> "work.plant";
            case "wasser"             -> "work.carry";
            case "giessen"            -> "work.water";
            default -> null; // "" (frei) und alles Unbekannte: keine Haltung
        };
    }

    // Eine RawAnimation je Haltung, nur einmal gebaut.
    private static final Map<String, RawAnimation> WORK_ANIMATIONS = new ConcurrentHashMap<>();

    /** Die Animation, die die Haltung {@code pose} abspielt (zwischengespeichert). */
    public static RawAnimation workAnimation(String pose) {
        // computeIfAbsent builds each pose's animation once and reuses it afterwards. A null pose
        // would throw, because ConcurrentHashMap rejects null keys, so pass only a non-null result
        // of workPose.
        return WORK_ANIMATIONS.computeIfAbsent(pose,
                name -> RawAnimation.begin().thenPlay(name));
    }

    /**
     * Prüft, ob jede Verrichtung aus {@code LivingData.WORKS} eine Haltung hat
     * und ob diese in der Animationsdatei der Jar vorkommt. Gibt die Fehler zurück.
     */
    public static List<String> checkWorkPoses() {
        // Problems are collected into a list instead of thrown, so the caller receives every
        // mismatch in one report.
        List<String> wrong = new ArrayList<>();
        JsonObject animations = null;
        // A missing resource yields a null stream. A file without an animations object leaves
        // animations null. A parse error lands in the catch and also leaves it null, so that case
        // adds both the unreadable and the not-in-jar entries.
        try (InputStream in = SaiyanResident.class.getResourceAsStream(
                "/assets/dmzsparking/animations/entity/races/sparking.animation.json")) {
            if (in != null)
                animations = JsonParser
                        .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("animations");
        } catch (IOException | RuntimeException e) {
            wrong.add("sparking.animation.json unreadable: " + e.getMessage());
        }
        if (animations == null) {
            wrong.add("sparking.animation.json not in the jar");
            return wrong;
        }
        // The TreeSet sorts the works, so the report lists them in a stable alphabetical order. A
        // work without a pose is reported and skipped before the lookup.
        for (String work : new TreeSet<>(LivingData.WORKS)) {
            String pose = workPose(work);
            if (pose == null) { wrong.add("work " + work + " has no pose and would swing"); continue; }
            if (!animations.has(pose))
                wrong.add("work " + work + ": pose " + pose + " missing from sparking.animation.json");
        }
        return wrong;
    }

    @Override public boolean traderMark() { return this.f_19804_.m_135370_(MARK); }

    // ------------------------------ Speicherung ----------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        // Only non-default values are written. No look, an empty race and battle power 0 leave
        // their keys out, and loading then keeps the defaults.
        super.m_7380_(tag);
        if (this.look != null) tag.m_128365_("ResidentLook", this.look.save());
        if (!this.f_19804_.m_135370_(RACE).isEmpty())
            tag.m_128359_("ResidentRace", this.f_19804_.m_135370_(RACE));
        if (this.f_19804_.m_135370_(BATTLE_POWER) > 0)
            tag.m_128405_("ResidentBattlePower", this.f_19804_.m_135370_(BATTLE_POWER));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("ResidentLook")) setLook(SaiyanLook.load(tag.m_128469_("ResidentLook")));
        // There is no presence check here: a missing key reads as "", which setPuppetRace keeps as
        // the saiyan default.
        setPuppetRace(tag.m_128461_("ResidentRace"));
        // The key exists only if the value was above 0 at save time, so a fixed value survives
        // reloading and otherwise the formula stays in charge.
        if (tag.m_128441_("ResidentBattlePower")) setBattlePower(tag.m_128451_("ResidentBattlePower"));
    }

    /* -------------------------------------------------------------------------
     * Verhalten
     * ---------------------------------------------------------------------- */

    @Override
    protected void m_8099_() {
        // Life serves both as a goal and as the state that the speech, trade and growth hooks
        // receive. It sits at priority 1 behind floating at 0, so staying afloat wins when both
        // want to run.
        this.life = new Life(this, this);
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, life);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (this.m_9236_().f_46443_ && LessonHud.clientLesson()) return InteractionResult.PASS;
        if (BlockClick.blocking(player)) return InteractionResult.PASS;
        // All effects run only on the server and only for the main hand, so a single click does
        // not act once per hand.
        if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer sp && hand == InteractionHand.MAIN_HAND) {
            if (this.m_5803_()) {
                Speech.asleep(this, sp); // schlafend: kein Handel
            } else if (Recruit.clicked(this, sp)) {
                // Recruit hat den Klick übernommen -- Handel und Gespräch schweigen
                return InteractionResult.SUCCESS;
            } else if (!Interaction.offer(sp, this)) {
                // She speaks only when Interaction.offer reports that no trade was opened.
                Speech.clicked(this, sp);
            }
        }
        // Returns the sided result for this level, so client and server answer the click
        // consistently.
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    /* -------------------------------------------------------------------------
     * Handel (Merchant)
     * ---------------------------------------------------------------------- */

    void startTrade(Player player, MerchantOffers built, List<Trade.Offer> shown, String personKey) {
        // These three fields must be filled before m_7189_, because a non-null player keeps them.
        // The copy of shown keeps its order fixed, so index i of offers still matches index i here
        // when m_6996_ looks it up.
        this.offers = built;
        this.tradeOffers = List.copyOf(shown);
        this.tradePerson = personKey;
        m_7189_(player);
    }

    @Override
    public void m_7189_(Player player) {
        // endet ein Handel auf dem Server, erfährt das Leben davon
        if (player == null && this.tradingPlayer != null && this.life != null && !this.m_9236_().f_46443_)
            Residents.talk(this.life, this.tradingPlayer.m_20148_(), 0L);
        this.tradingPlayer = player;
        if (player == null) {
            this.offers = null;
            this.tradeOffers = List.of();
            this.tradePerson = null;
        }
    }

    @Override
    public Player m_7962_() { return this.tradingPlayer; }

    @Override
    public MerchantOffers m_6616_() {
        // An empty list is created on demand so callers never see null. It is dropped again when
        // the trade closes.
        if (this.offers == null) this.offers = new MerchantOffers();
        return this.offers;
    }

    @Override
    public void m_6255_(MerchantOffers offers) { /* sie hält ihre Liste */ }

    @Override
    public void m_6996_(MerchantOffer offer) {
        // m_45374_ runs first. The offer's position in offers is then mapped to the same position
        // in tradeOffers. Example: using the second offer gives index 1, so tradeOffers.get(1) is
        // reported; an offer not in the list gives -1 and nothing is reported.
        offer.m_45374_();
        int index = this.offers == null ? -1 : this.offers.indexOf(offer);
        if (index >= 0 && index < this.tradeOffers.size()
                && this.tradePerson != null && this.m_9236_() instanceof ServerLevel server)
            Trade.traded(server, this.tradePerson, this.tradeOffers.get(index));
    }

    @Override public void m_7713_(ItemStack stack) { }
    @Override public int m_7809_() { return 0; }
    @Override public void m_6621_(int xp) { /* keine Stufen */ }
    @Override public boolean m_7826_() { return false; }
    @Override public SoundEvent m_7596_() { return SoundEvents.f_12509_; }
    @Override public boolean m_183595_() { return this.m_9236_().f_46443_; }

    /* -------------------------------------------------------------------------
     * Tick und Abreissen
     * ---------------------------------------------------------------------- */

    @Override
    protected void m_8024_() {
        super.m_8024_();

        // Adding the entity id staggers the checks, so residents do not all poll on the same tick.
        // Example: id 7 at tick 13 gives 20 % 20 == 0. MARK is written only when it differs, which
        // avoids resending the same value.
        if ((this.f_19797_ + this.m_19879_()) % MARK_EVERY == 0 && this.m_9236_() instanceof ServerLevel) {
            boolean mark = Interaction.marked(this);
            if (mark != this.f_19804_.m_135370_(MARK))
                this.f_19804_.m_135381_(MARK, mark);
        }

        // The buyer is kept in a local because m_7189_(null) below clears the field.
        Player buyer = this.tradingPlayer;
        if (buyer == null) return;
        // steht der Käufer noch nah am offenen Handelsfenster, bleibt sie stehen und sieht ihn an
        if (buyer instanceof ServerPlayer sp && !sp.m_213877_() && sp.m_6084_()
                && sp.m_9236_() == this.m_9236_() && !(sp.m_20280_(this) > 64.0)
                && Trade.enabled(this.m_9236_().m_46472_())
                && sp.f_36096_ instanceof MerchantMenu) {
            // Stopping navigation and setting the move target to her own spot at speed 0 holds her
            // in place on every tick while the buyer stays.
            this.m_21573_().m_26573_();
            this.m_21566_().m_6849_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0);
            this.m_21563_().m_24960_(sp, 30.0F, 30.0F);
        } else {
            // Any failed condition closes the trade through m_7189_, which also tells Life: buyer
            // removed or dead, another level, too far away, trading disabled for this dimension,
            // or the merchant menu closed.
            m_7189_(null);
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // An open trade is closed before removal, so Life still hears that it ended.
        if (this.tradingPlayer != null) m_7189_(null);
        super.m_142687_(reason);
    }

    // -------------------------------------------------------------------------
    // Stand: trägt sie "dmzsparking_standing", bleibt sie an Ort und Stelle --
    // kein Schieben, kein Rückstoss.
    // -------------------------------------------------------------------------
    @Override public boolean m_6094_() { return !this.getPersistentData().m_128441_("dmzsparking_standing") && super.m_6094_(); }
    @Override public void m_5997_(double dx, double dy, double dz) { if (!this.getPersistentData().m_128441_("dmzsparking_standing")) super.m_5997_(dx, dy, dz); }
    @Override public void m_147240_(double strength, double dx, double dz) { if (!this.getPersistentData().m_128441_("dmzsparking_standing")) super.m_147240_(strength, dx, dz); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // im Stand gehen nur die beiden immer geltenden Schadensarten durch
        if (this.getPersistentData().m_128441_("dmzsparking_standing")
                && !source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.f_286979_))
            return false;
        // Invader and sparring handlers may take the hit first; when either claims it, no damage
        // is applied here.
        if (!this.m_9236_().f_46443_ && PlanetFolk.struckByInvader(this, source)) return false;
        if (!this.m_9236_().f_46443_ && Spar.struck(this, source)) return false;
        if (harmable(source)) {
            if (!this.m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player) {
                // Each attacking player gets a two-slot timestamp array that starts at -1.
                // outsideBlow reads it together with the game time and whether this player is her
                // current target, and its verdict decides whether the hit is warned about, dropped
                // or applied.
                FighterRules.Blow kind = FighterRules.outsideBlow(
                        this.blows.computeIfAbsent(player.m_20148_(), id -> new long[]{-1L, -1L}),
                        this.m_9236_().m_46467_(), this.m_5448_() == player);
                if (kind == FighterRules.Blow.WARN) Speech.hit(this, player);
                // Only REAL lets damage through; a WARN verdict speaks first and is then cancelled
                // like any other non-REAL verdict.
                if (kind != FighterRules.Blow.REAL) return false;
            }
            boolean hurt = super.m_6469_(source, amount);
            // Growth.fought runs only on the server, and only if the hit landed, she is still
            // alive and the source is a player.
            if (hurt && !this.m_9236_().f_46443_ && this.m_6084_() && source.m_7639_() instanceof ServerPlayer attacker)
                Growth.fought(life(), attacker);
            return hurt;
        }
        // nicht verwundbar: sie wacht auf und beschwert sich
        if (!this.m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player) {
            if (this.m_5803_()) this.m_5796_();
            Speech.hit(this, player);
        }
        return false;
    }

    /**
     * Ob dieser Schaden sie treffen darf: die beiden immer geltenden
     * Schadensarten ja, sonst nur, wenn die Welt Bewohner verwundbar macht,
     * sie nicht im Dorf geschützt ist und gerade nicht handelt.
     */
    protected boolean harmable(DamageSource source) {
        // && binds tighter than ||. So the two listed damage types always pass, and any other
        // damage needs all of these together: a server level, the vulnerable rule, no village
        // shelter and no open trade.
        return source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_)
                || this.m_9236_() instanceof ServerLevel sl && LifeRule.vulnerable(sl)
                && !Village.sheltered(sl, this) && this.tradingPlayer == null;
    }

    public boolean m_6072_() { return false; }

    public boolean m_6573_(Player player) { return false; }
    @Override public boolean m_6785_(double distanceToClosestPlayer) { return false; }
}
