package com.nornelio.dmzsparking.fighter;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.companion.CompanionRecord;
import com.nornelio.dmzsparking.companion.CompanionRules;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.living.ProtectedFigures;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.living.Techniques;
import com.nornelio.dmzsparking.meditation.Meditation;
import com.nornelio.dmzsparking.origin.SparPartner;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Fighters {

    private static final Map<String, FighterBody> ACTIVE = new ConcurrentHashMap<>();

    /** Die letzte Einschätzung zu einem Gegner - samt Zeitpunkt der Einschätzung. */
    record Sized(FighterRules.Odds odds, long at) {}

    // --- FIGHT ------------------------------------------------------------------------------
    /** Darf der Bewohner {@code t} angreifen? */
    static boolean mayFight(FighterBody self, LivingEntity t) {
        // A true result here overrides every later rule, including the player, sparring and
        // distance checks.
        if (FighterLife.defendsVegeta(self, t)) return true;
        if (t == null || t instanceof Player || !(t instanceof Enemy) || t instanceof SagaResident
                || t instanceof Creeper)
            return false;
        // Im Sparring greift er niemanden an.
        if (self.sparWith != null) return false;
        // An avoid entry defaults to 0, which means the foe was never avoided.
        if (!t.m_6084_() || t.m_9236_() != self.m_9236_() || t.m_20280_(self) > 576.0
                || !FighterRules.mayEngage(
                        self.avoid.getOrDefault(t.m_20148_(), 0L), self.m_9236_().m_46467_()))
            return false;
        // Quest-, Raid-, Story- und gebundene Mobs bleiben verschont.
        CompoundTag d = t.getPersistentData();
        boolean quest = d.m_128441_("dmz_quest_key") || d.m_128441_("dmz_quest_owner")
                || d.m_128441_("dmz_quest_objective_index");
        boolean raid = d.m_128441_("dmz_raid_id");
        boolean boss = t instanceof WorldBossEntity;
        boolean story = d.m_128441_("dmzsparking.stageId") || d.m_128441_("dmzsparking.sessionId")
                || d.m_128441_("dmzsparking.actor");
        boolean bound = d.m_128441_("dmzsparking_v2_match") || d.m_128471_("dmz_quest_no_transform")
                || d.m_128441_("dmzsparking_spar_owner") || t instanceof SparPartner;
        if (FighterRules.spared(quest, raid, boss, story, bound, t.m_19880_().contains("dmzsparking.resident"),
                ProtectedFigures.isProtected(t), d.m_128441_("dmzsparking.invasion")))
            return false;
        // The same spared flags are passed on, so companion rules judge the target the same way.
        return CompanionRules.mayTarget(new CompanionRules.Seen(Companions.kindOf(t), quest, raid, boss, story,
                bound, true, false, false, false, false));
    }

    /** Wie stark der Bewohner den Gegner sieht - dasselbe Maß, nach dem er sich einsortiert. */
    static FighterRules.Odds size(FighterBody body, LivingEntity foe) {
        long now = body.m_9236_().m_46467_();
        var last = body.sized.get(foe.m_20148_());
        // Odds are cached per foe for 20 ticks, so repeated calls within a second reuse the last
        // answer and skip the area scan.
        if (last != null && now - last.at() < 20L) return last.odds();
        // Feinde im Umkreis von 8 Blöcken um den Gegner zählen mit.
        float health = 0;
        double damage = 0;
        boolean ranged = false;
        long foePower = 0;
        int with = 0;
        for (var m : body.m_9236_().m_6443_(Mob.class, foe.m_20191_().m_82400_(8.0),
                x -> x == foe || (x.m_6084_() && x instanceof Enemy && !(x instanceof SagaResident)))) {
            health += m.m_21223_();
            double d = m.m_21204_().m_22171_(Attributes.f_22281_) ? m.m_21133_(Attributes.f_22281_) : -1;
            // -1: Schaden unbekannt
            damage = damage < 0 || d < 0 ? -1 : damage + d;
            ranged |= m instanceof RangedAttackMob || m instanceof CrossbowAttackMob;
            foePower += BattlePowerApply.trueValue(m);
            // This counts companions only, so the log shows "+0" for a lone foe.
            with += (m == foe) ? 0 : 1;
        }
        String key = body.person();
        // Without a person key or a server, his own power counts as 0, which can only worsen his
        // odds.
        long own = key != null && body.m_20194_() != null ? power(body.m_20194_(), key) : 0L;
        double ownDamage = body.m_21133_(Attributes.f_22281_);
        var odds = FighterRules.odds(body.m_21223_(), (float) ownDamage, own,
                health, damage, ranged, foePower);
        // The cache is capped by clearing it entirely once it passes 32 entries, not by evicting
        // one. Every foe is then rescanned on its next call.
        if (body.sized.size() > 32) body.sized.clear();
        body.sized.put(foe.m_20148_(), new Sized(odds, now));
        if (last == null || last.odds() != odds)
            DMZSparking.LOGGER.info("[Fighters] {} sizes up {} (+{} with it): own {}/{} hp, {} dmg,"
                            + " power {}; foe {} hp, {} dmg{}, power {} -> {}.",
                    key, ForgeRegistries.ENTITY_TYPES.getKey(foe.m_6095_()), with,
                    Math.round(body.m_21223_()), Math.round(body.m_21233_()), ownDamage, own,
                    Math.round(health), damage, ranged ? " (ranged)" : "", foePower, odds);
        return odds;
    }

    static boolean outmatched(FighterBody body, LivingEntity foe) {
        if (body.sparWith != null) return false; // die andere Seite eines Sparrings ist gewollt
        // Players are always rated as a win, so retreating from a player depends only on his own
        // health threshold.
        var odds = foe instanceof Player ? FighterRules.Odds.WIN : size(body, foe);
        // The director only changes the win case. Lose or even odds still go through
        // FighterRules.retreats.
        if (FighterConfig.director() && odds == FighterRules.Odds.WIN) {
            // Mit Regisseur: die Rückzugsschwelle hängt vom Kampfstil ab.
            return body.m_21223_() < body.m_21233_() * FighterLife.retreatAt(body, KernRules.retreatAt(body.style));
        }
        return FighterRules.retreats(body.m_21223_(), body.m_21233_(), odds);
    }

    /** Er zieht sich zurück - und lässt den Gegner zwei Minuten lang in Ruhe. */
    static void retreat(FighterBody body, LivingEntity foe) {
        long now = body.m_9236_().m_46467_();
        // 2400 ticks is the 120 s named in the log. The short flee window below is only 100 ticks.
        body.avoid.put(foe.m_20148_(), now + 2400L);
        // Dropping the defend target keeps him from turning straight back onto the foe he fled.
        if (foe.m_20148_().equals(body.defendAgainst)) body.defendAgainst = null;
        // Das Ziel loslassen, sonst schlägt er auf dem Rückzug weiter zu.
        if (body.m_5448_() == foe) body.m_6710_(null);
        body.fleeFrom = foe.m_20148_();
        body.fleeUntil = now + 100L;
        body.recovering = true;
        body.bubble("chat.dmzsparking.fighter.bubble.retreat", 60L);
        DMZSparking.LOGGER.info("[Fighters] {} retreats from {} at {}/{} hp - leaves it alone for {} s.",
                body.person(), foe.m_7755_().getString(), Math.round(body.m_21223_()), Math.round(body.m_21233_()),
                120L);
    }

    /**
     * Von einem Mob getroffen: ohne laufenden Kampf schlägt er zurück, wenn er sich den Sieg
     * zutraut, sonst zieht er sich zurück.
     */
    static void struckBy(FighterBody body, Mob mob) {
        // Hits during the flee window, from his current target, or while sparring are ignored.
        if (body.sparWith != null || body.m_5448_() == mob || body.m_9236_().m_46467_() < body.fleeUntil) return;
        // If he is already fighting a different target, the hit causes neither a switch nor a
        // retreat.
        if (body.m_5448_() == null && mayFight(body, mob) && size(body, mob) == FighterRules.Odds.WIN)
            body.m_6710_(mob);
        else if (body.m_5448_() == null) retreat(body, mob);
    }

    /**
     * The priority is sparring, then retreating, then meditating, then fighting, then recovering.
     * Only when none of these applies does the stored activity show.
     */
    static FighterRules.Doing doing(FighterBody body) {
        if (body.sparWith != null) return FighterRules.Doing.SPARRING;
        if (body.m_9236_().m_46467_() < body.fleeUntil) return FighterRules.Doing.RETREATING;
        if (body.meditateWith != null) return FighterRules.Doing.MEDITATING;
        return body.m_5448_() != null ? FighterRules.Doing.FIGHTING
                : body.recovering ? FighterRules.Doing.RECOVERING : body.doing;
    }

    // --- Meditate --------------------------------------------------------------------
    /**
     * Der nächste Spieler in der Nähe, zu dessen Meditation ({@link Meditation}) er sich setzt -
     * nur wenn er ihn gut genug kennt und gerade nichts anderes zu tun hat.
     */
    @Nullable
    static ServerPlayer meditationToJoin(FighterBody body) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        if (server == null || key == null || body.m_5448_() != null || body.sparWith != null
                || body.recovering || body.m_9236_().m_46467_() < body.fleeUntil) return null;
        ServerPlayer best = null;
        FighterRules.Together how = FighterRules.Together.NONE;
        FighterRecord r = null;
        for (var p : server.m_6846_().m_11314_()) {
            var anchor = p.m_9236_() == body.m_9236_() ? Meditation.anchor(p.m_20148_()) : null;
            // The distance is compared squared, as in meditatingWith, so 256 means 16. He joins
            // within 16 but stays up to 24 (576), so a fighter near the edge does not drop out at
            // once.
            if (anchor == null || anchor.m_82557_(body.m_20182_()) > 256.0) continue;
            if (best != null && anchor.m_82557_(body.m_20182_()) >= best.m_20280_(body)) continue;
            // The record is loaded lazily, at most once per scan, and only when some player has an
            // anchor in range.
            r = r == null ? record(server, key) : r;
            var s = r == null ? null : r.known(p.m_20148_());
            var t = FighterRules.together(FighterRules.stage(s == null ? 0 : s.value));
            // A nearer player replaces the current pick only if the fighter knows him well enough.
            // The stage of the chosen player decides whether he counts.
            if (t != FighterRules.Together.NONE) { best = p; how = t; }
        }
        // Nur Freunde zählen für die Gruppe, Vertraute sitzen nur dabei.
        body.meditationCounts = how == FighterRules.Together.COUNTS;
        return best;
    }

    /** Der Spieler meditiert noch, und er ist frei und nah genug, um sitzen zu bleiben. */
    static boolean stillMeditating(FighterBody body, ServerPlayer with) {
        var anchor = Meditation.anchor(with.m_20148_());
        // Every condition must hold on each check. Any fight, spar, flee window or world change
        // ends the sitting.
        return anchor != null && !with.m_213877_() && with.m_9236_() == body.m_9236_()
                && body.m_5448_() == null && body.sparWith == null
                && body.m_9236_().m_46467_() >= body.fleeUntil
                && anchor.m_82557_(body.m_20182_()) <= 576.0;
    }

    static void joinedMeditation(FighterBody body, ServerPlayer with) {
        say(with, body, "chat.dmzsparking.fighter.meditate.join");
        DMZSparking.LOGGER.info("[Fighters] {} joins {}'s meditation ({}).",
                body.person(), with.m_36316_().getName(),
                body.meditationCounts ? "a friend - counts for the group" : "familiar - sits with him, not counted");
    }

    /** Wie viele Bewohner und Begleiter mit diesem Spieler im Umkreis meditieren und mitzählen. */
    public static int meditatingWith(ServerPlayer player, Vec3 anchor, double radius) {
        int n = 0;
        for (var body : ACTIVE.values()) {
            // Only bodies marked as counting are included, so familiars who just sit along never
            // raise the group size.
            if (!body.m_213877_() && body.m_9236_() == player.m_9236_()
                    && player.m_20148_().equals(body.meditateWith) && body.meditating()
                    && body.meditationCounts && body.m_20182_().m_82557_(anchor) <= radius * radius) n++;
        }
        return n + Companions.meditatingWith(player, anchor, radius);
    }

    /** Gemeinsam meditiert - höchstens einmal pro Tag (24000 Ticks) ein Freundschaftsschritt. */
    static void meditatedTogether(FighterBody body, ServerPlayer with) {
        var server = with.f_8924_;
        String key = body.person();
        FighterRecord r = key == null || !FighterPeople.alive(server, key) ? null : record(server, key);
        if (r == null) return;
        // The day index is the server time divided by 24000. For example, tick 50000 is day 2, and
        // the next bond is possible from tick 72000.
        long today = now(server) / 24000L;
        var known = r.known(with.m_20148_());
        // A player he has no entry for gets no bond. A meeting has to come first.
        if (known == null || !FighterRules.bondsToday(known.meditatedDay, today)) return;
        var s = event(server, key, r, with, FighterRules.Event.MEDITATION);
        // The day is stored after the event and written in the same step, so a second call today
        // stops at bondsToday.
        s.meditatedDay = today;
        write(server, key, r);
        say(with, body, "chat.dmzsparking.fighter.meditate.bond", true);
        DMZSparking.LOGGER.info("[Fighters] {} meditated a minute with {} - standing {} ({}), next bond on day {}.",
                key, with.m_36316_().getName(), s.value, FighterRules.stage(s.value), today + 1);
    }

    // --- Train ----------------------------------------------------------------------
    /** Sein Sparringspartner, solange der online ist und noch mit ihm spart. */
    static ServerPlayer partner(FighterBody body) {
        // Outside a ServerLevel the partner is not forgotten. Only an offline partner or a partner
        // who has left the spar clears it.
        if (body.sparWith == null || !(body.m_9236_() instanceof ServerLevel level)) return null;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(body.sparWith);
        // Offline oder nicht mehr im Sparring: Partner vergessen.
        if (p == null || !Spar.partnerOf(p, body)) { body.sparWith = null; return null; }
        // In einer anderen Dimension bleibt der Partner gemerkt, zählt aber gerade nicht.
        return p.m_9236_() == body.m_9236_() ? p : null;
    }

    // --- FIRE ---
    /**
     * Schießt auf das Ziel - zuerst mit einer Signatur-Technik, sonst mit einem Ki-Schuss.
     * Im Sparring richten die Schüsse nur wenig Schaden an.
     */
    static void fireAt(FighterBody body, LivingEntity target, boolean spar) {
        long now = body.m_9236_().m_46467_();
        // techniqueAt is shared with showTechnique. A shot in a fight also postpones the next
        // display, and a display blocks shots for 120 ticks.
        if (body.known.isEmpty() || now - body.techniqueAt < 120L || target.m_9236_() != body.m_9236_()) return;
        body.techniqueAt = now;
        String signature = FighterTechniques.pick(body.known, now, body.signatureAt);
        // Signature damage is the ki damage, at least 6, times 1.5. kiDamage 4 gives 9 and
        // kiDamage 10 gives 15. A spar always gives 2.
        float harm = spar ? 2.0F : Math.max(6.0F, body.kiDamage) * 1.5F;
        if (signature != null && FighterTechniques.fire(body, signature, target, harm, spar)) {
            body.signatureAt = now;
            DMZSparking.LOGGER.info("[Fighters] {} fires {} at {} ({}, {} blocks, damage {}).",
                    body.person(), signature, target.m_7755_().getString(),
                    spar ? "spar" : target instanceof Player ? "self-defence" : "monster",
                    String.format(Locale.ROOT, "%.1f", body.m_20270_(target)), harm);
            return;
        }
        // Keine Signatur: ein gewöhnlicher Ki-Schuss.
        boolean blast = body.known.contains("ki_blast");
        // Aims at 60% of the target's height rather than its feet.
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
        Vec3 d = to.m_82546_(body.m_146892_());
        // Pitch is negative upward. A target 3 blocks higher at 4 blocks horizontal gives about
        // -36.9°.
        float pitch = (float) Math.toDegrees(Math.atan2(-d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        // Plain shots use the same floor of 6 but without the 1.5 factor of signatures.
        float damage = spar ? 2.0F : Math.max(6.0F, body.kiDamage);
        body.m_21563_().m_24950_(to.f_82479_, to.f_82480_, to.f_82481_, 360.0F, 360.0F);
        var shot = new KiBlastEntity(body.m_9236_(), body);
        if (blast) shot.setupKiBlast(body, damage, 1.2F, 16769899, 16777215, 1.4F, 0);
        else shot.setupKiSmall(body, damage, 1.2F, 16769899);
        shot.setKiDamage(damage);
        shot.setBlockDestructionEnabled(false);
        shot.setMaxLife(30);
        // The shot carries its intended target and purpose in its own data, so later handling can
        // tell spar shots from defence.
        shot.getPersistentData().m_128362_("dmzsparking_living_aim", target.m_20148_());
        shot.getPersistentData().m_128359_("dmzsparking_living_purpose", (spar ? Techniques.Purpose.SPAR : Techniques.Purpose.DEFEND).name());
        shot.m_37251_(body, pitch, yaw, 0.0F, 1.2F, 1.0F);
        DMZSparking.LOGGER.info("[Fighters] {} fires a {} at {} ({}, {} blocks, damage {}).",
                body.person(), blast ? "ki_blast" : "ki_small",
                target.m_7755_().getString(), spar ? "spar" : target instanceof Player ? "self-defence" : "monster",
                String.format(Locale.ROOT, "%.1f", Math.sqrt(d.m_82556_())), damage);
    }

    /** Zeigt einem Spieler in der Nähe eine Technik - ein harmloser Schuss schräg nach oben. */
    static void showTechnique(FighterBody body) {
        long now = body.m_9236_().m_46467_();
        // The cooldown here is 1200 ticks, ten times the combat one.
        if (body.known.isEmpty() || now - body.techniqueAt < 1200L) return;
        // Niemand in 32 Blöcken, dem er es zeigen könnte.
        if (body.m_9236_().m_45930_(body, 32.0) == null) return;
        body.techniqueAt = now;
        var shot = new KiBlastEntity(body.m_9236_(), body);
        if (body.known.contains("ki_blast")) shot.setupKiBlast(body, 0.0F, 1.2F, 16769899, 16777215, 1.4F, 0);
        else shot.setupKiSmall(body, 0.0F, 1.2F, 16769899);
        shot.setKiDamage(0.0F); // nur zum Ansehen, nicht zum Verletzen
        shot.setBlockDestructionEnabled(false);
        shot.setMaxLife(20);
        // A pitch of -70 sends the shot steeply upward along his current yaw, away from anyone
        // nearby.
        shot.m_37251_(body, -70.0F, body.m_146908_(), 0.0F, 1.2F, 1.0F);
    }

    // --- Talk ---
    // Der Übersetzungsschlüssel für den Grund einer Ablehnung ({@link Interaction}).
    static String reason(String why) {
        return "gui.dmzsparking.resident.refused." + why;
    }

    /** Der Spieler spricht ihn an: begegnen, zuwenden, dann Personenkarte oder ein Satz. */
    static void clicked(FighterBody body, ServerPlayer player) {
        var server = player.f_8924_;
        String key = body.person();
        // A dead or unbound person refuses every conversation with the reason "gone".
        if (key == null || !FighterPeople.alive(server, key)) {
            Interaction.refused(player, body, "gone");
            return;
        }
        meet(body, player);
        // During a spar he keeps moving, so only his head turns when he is not sparring.
        if (body.sparWith == null) {
            // Stehen bleiben und den Spieler ansehen.
            body.m_21573_().m_26573_();
            body.m_21563_().m_24960_(player, 30.0F, 30.0F);
        }
        // The spoken line is used only when no person card is shown. The style comes from the
        // stored record, not from the body.
        if (!PersonCard.show(body, player)) {
            say(player, body, "chat.dmzsparking.fighter.talk."
                    + FighterRecord.load(FighterPeople.block(server, key)).style.name().toLowerCase(Locale.ROOT));
        }
    }

    /** Begegnung mit einem Spieler - einmal je Körper: Gruß, Ansehen und Stand von damals merken. */
    static void meet(FighterBody body, ServerPlayer player) {
        var server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key == null ? null : record(server, key);
        // The record is checked before the set, so a missing record does not mark the player as
        // met on this body.
        if (r == null || !body.met.add(player.m_20148_())) return;
        long now = now(server);
        var before = r.known(player.m_20148_());
        // An entry with zero meetings is treated as a first meeting.
        boolean metBefore = before != null && before.meetings > 0;
        String topic = FighterRules.greeting(metBefore, FighterRules.stage(metBefore ? before.value : 0),
                metBefore ? before.rivalry : null, metBefore ? now - before.lastMet : 0);
        long p = power(server, key);
        // Was sich seit der letzten Begegnung getan hat.
        body.since.put(player.m_20148_(), metBefore
                ? FighterRules.since(before.powerThen, before.rankThen, before.techniquesThen,
                p, r.rank, r.techniques.size()) : List.of());
        var s = event(server, key, r, player, FighterRules.Event.ENCOUNTER);
        s.meetings++;
        s.lastMet = now;
        s.powerThen = p; s.rankThen = r.rank; s.techniquesThen = r.techniques.size();
        // History records only the very first meeting, not repeat greetings.
        if (!metBefore) FighterPeople.happened(server, key, now, "begegnet", player.m_36316_().getName());
        write(server, key, r);
        // An open rival challenge replaces the normal greeting topic.
        say(player, body, "chat.dmzsparking.fighter.greet." +
                (Rivals.challenging(player.m_20148_(), key) ? "rival_challenge" : topic));
        FighterLife.met(body, player, !metBefore);
    }

    // --- Actions ---------------------------------------------------------------------------
    /**
     * Was sich der Spieler von diesem Bewohner wünschen darf ({@link Interaction}) - gesperrte
     * Wünsche mit ihrem Grund.
     */
    static List<Interaction.Action> actions(FighterBody body, ServerPlayer player) {
        List<Interaction.Action> out = new ArrayList<>();
        var server = player.f_8924_;
        String key = body.person();
        FighterRecord r = key == null || !FighterPeople.alive(server, key) ? null : record(server, key);
        // A gone or dead fighter offers no actions at all, not even locked ones.
        if (r == null || !body.m_6084_()) return out;
        var s = r.known(player.m_20148_());
        if (Spar.partnerOf(player, body)) {
            out.add(new Interaction.Action("yield", true, "", "CHEVRON"));
        } else {
            String why = sparRefusal(body, player, s);
            out.add(why == null ? new Interaction.Action("spar", true, "", "CHEVRON")
                    : new Interaction.Action("spar", false, reason(why), "LOCK"));
        }
        // Strangers have no wait entry and may always talk.
        boolean wait = s != null && !FighterRules.mayTalk(s.talkUntil, now(server));
        out.add(wait ? new Interaction.Action("talk", false, reason("talk_wait"), "CLOCK")
                : new Interaction.Action("talk", true, "", "CHEVRON"));
        CompanionRecord rec = Companions.recordOf(server, key);
        // The owner of the companion gets "come along" instead of a recruit option.
        if (rec != null && player.m_20148_().equals(rec.owner())) {
            out.add(new Interaction.Action("come_along", true, "", "CHEVRON"));
        } else {
            String why = recruitRefusal(body, player, s, rec);
            out.add(why == null ? new Interaction.Action("recruit", true, "", "CHEVRON")
                    : new Interaction.Action("recruit", false, reason(why), "LOCK"));
        }
        if (player.m_20148_().equals(body.trainWith)) {
            out.add(new Interaction.Action("train_stop", true, "", "CHEVRON"));
        } else {
            String why = trainRefusal(body, player, s);
            out.add(why == null ? new Interaction.Action("train", true, "", "CHEVRON")
                    : new Interaction.Action("train", false, reason(why), "LOCK"));
        }
        boolean joins = FighterRules.together(FighterRules.stage(s == null ? 0 : s.value)) != FighterRules.Together.NONE;
        out.add(joins ? new Interaction.Action("meditate", true, "", "CHEVRON")
                : new Interaction.Action("meditate", false, reason("fighter_not_familiar"), "LOCK"));
        if (s != null && s.rival())
            out.add(new Interaction.Action("end_rivalry", true, "", "CHEVRON"));
        // Volle Kraft nur unter Freunden und wenn er gerade frei ist.
        boolean friend = s != null && FighterRules.stage(s.value).ordinal() >= FighterRules.Stage.FRIEND.ordinal();
        boolean free = body.sparWith == null && body.m_5448_() == null
                && body.m_9236_().m_46467_() >= body.fullPowerUntil;
        // "Not a friend" takes precedence over "busy", so a stranger never sees the clock.
        out.add(!friend ? new Interaction.Action("full_power", false, reason("fighter_not_friend"), "LOCK")
                : !free ? new Interaction.Action("full_power", false, reason("spar_busy"), "CLOCK")
                : new Interaction.Action("full_power", true, "", "CHEVRON"));
        Tutoring.actions(server, key, r, s, player, out);
        FighterLife.actions(body, player, out);
        return out;
    }
}
