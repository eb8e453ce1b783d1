package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks a player's learned techniques of ours on login.
 *
 * <ol>
 *   <li>A learned technique that shows one of our earlier looks is brought
 *       up to the catalog's look (values, levels and experience stay).</li>
 *   <li>Migrations that are still due run, each one exactly once.</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TechniqueSync {

    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private TechniqueSync() {}

    /** Runs the checks for a player logging in, on the server only. */
    @SubscribeEvent
    public static void onRegister(PlayerEvent.PlayerLoggedInEvent e) {
        Player player = e.getEntity();
        // A missing player is skipped; so is the case this check excludes, which keeps the checks
        // to the server side named above.
        if (player == null || player.m_9236_().m_5776_()) return;
        ownTechniques(player);
    }

    // SHA-256 digests of the DragonMineZ 2.2 classes our code was checked
    // against.
    static final Map<String, String> DMZ_CLASS_DIGESTS = Map.of(
        "com/dragonminez/client/events/LockOnEvent.class",
            "c85c01ab877dcfe1b1a291efddf8ab078504f2da419b576c08c739b430eb5c9c",
        "com/dragonminez/common/network/C2S/UpgradeTechniqueC2S.class",
            "aebb4cc28900d90bb266ee6bea563fab0a827b4239b63e4247e534bb7cd7c292"
    );

    /** Lists the classes above that cannot be read or no longer match the
     *  checked release. */
    public static List<String> dmzClassesChanged() {
        List<String> changed = new ArrayList<>();
        // Map.of has no fixed iteration order, so the entries are walked sorted by path to keep
        // the report in the same order every run.
        for (Map.Entry<String, String> e : new TreeMap<>(DMZ_CLASS_DIGESTS).entrySet()) {
            String now;
            // Class files are read through the class loader that loaded DragonMineZ's own classes.
            try (InputStream in = ConfigManager.class.getClassLoader()
                    .getResourceAsStream(e.getKey())) {
                // A class file that is absent gives null rather than a digest, and is reported as
                // unreadable.
                now = in == null ? null : HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
            } catch (Exception unreadable) { now = null; }
            if (now == null) changed.add(e.getKey()
                + " cannot be read - re-check our copy of its numbers");
            else if (!now.equals(e.getValue())) changed.add(e.getKey() + " is not the checked DragonMineZ 2.2 release's ("
                + now.substring(0, 8) + ") - re-check our copy of its numbers");
        }
        // Empty when every listed class matches its recorded digest.
        return changed;
    }

    /** The visible part of a technique: name, author, animation and colours. */
    record Look(String name, String author, String animation,
                int interior, int exterior, int outline) {
        static Look of(KiAttackData t) {
            // Records compare by value, so two looks are equal only when all six fields match.
            // Numbers, levels and experience are not part of a look.
            return new Look(t.getName(), t.getAuthor(), t.getAnimation(),
                t.getColorInterior(), t.getColorExterior(), t.getColorOutline());
        }
        void onto(KiAttackData t) {
            t.setName(name); t.setAuthor(author); t.setAnimation(animation);
            t.setColorInterior(interior); t.setColorExterior(exterior);
            t.setColorOutline(outline);
        }
    }

    /** Earlier looks of ours per technique id. A learned technique showing
     *  one of them is brought up to the catalog's look; one showing neither
     *  the catalog's look nor one of these is left alone. */
    static final Map<String, List<Look>> OUR_EARLIER_LOOKS = Map.of();

    /** What the sync does about one learned technique. */
    enum LookState {
        /** Exactly the look this catalog makes. */
        CURRENT,
        /** One of our earlier looks - brought up to the catalog's
         *  (values, levels and experience stay). */
        BROUGHT_UP,
        /** Neither the catalog's look nor one of our earlier ones. Hands off. */
        NOT_OURS
    }

    /** The presentation step:
     *  <ul>
     *    <li>today's look &mdash; nothing moves;</li>
     *    <li>an earlier look of ours &mdash; comes up to the catalog's, the
     *        numbers and levels stay;</li>
     *    <li>neither of these &mdash; left alone.</li>
     *  </ul>
     *  Without a list of earlier looks, a differing look is never changed. */
    static LookState presentation(KiAttackData learned, Consumer<KiAttackData> blueprint,
                                  List<Look> earlier) {
        // The catalog look is built on a fresh instance, so working it out never changes the
        // learned technique.
        KiAttackData want = new KiAttackData();
        blueprint.accept(want);
        Look now = Look.of(learned);
        Look catalog = Look.of(want);
        if (now.equals(catalog)) return LookState.CURRENT;
        // A null list counts as having no earlier looks, so a differing look is left as it is.
        if (earlier != null && earlier.contains(now)) {
            // Only the six look fields are written, so values, levels and experience stay. A
            // second pass then finds the look CURRENT.
            catalog.onto(learned);
            return LookState.BROUGHT_UP;
        }
        return LookState.NOT_OURS;
    }

    /** A one-time migration of a learned technique to the catalog. */
    record Migration(int version, String technique, String why) {}

    // ── Migrations that are still due ──────────────────────────────────
    //
    // Each one exactly once: versions rise, and a marker in the player's
    // persistent data remembers the last version run. Without migrations,
    // no marker is ever written.
    static final List<Migration> MIGRATIONS = List.of();

    static final String MIGRATED = "dmzsparking_technikstand";

    /** What is due now: every migration above the stored version. Version
     *  order is migration order, a player picks up several at once. */
    static List<Migration> due(List<Migration> all, int done) {
        List<Migration> out = new ArrayList<>();
        // Relies on MIGRATIONS rising in version. For example, with versions 1, 2 and 3 and 1
        // stored, migrations 2 and 3 are due, in that order.
        for (Migration m : all) if (m.version() > done) out.add(m);
        return out;
    }

    /** Sets a learned technique to the catalog's current numbers and adds
     *  back what its size, speed, damage and armor-penetration levels are
     *  worth. Meant for one-time repairs; not idempotent. */
    static void rebase(KiAttackData ki, Consumer<KiAttackData> blueprint) {
        // The levels are read before the blueprint runs, so their worth is still added if the
        // blueprint writes the level fields.
        int sizeLevels = ki.getSizeLevel(), speedLevels = ki.getSpeedLevel();
        int damageLevels = ki.getDamageLevel(), armorPenLevels = ki.getArmorPenLevel();
        blueprint.accept(ki);
        // Each level is worth a fixed step. For example, size level 2 adds 0.2, speed level 3 adds
        // 0.15, damage level 3 adds 0.15 and armor-penetration level 4 adds 4.
        ki.setSize(ki.getSize() + sizeLevels * 0.1F);
        ki.setSpeed(ki.getSpeed() + speedLevels * 0.05F);
        ki.setDamageMultiplier(ki.getDamageMultiplier() + damageLevels * 0.05F);
        ki.setArmorPenetration(ki.getArmorPenetration() + armorPenLevels);
    }

    private static void ownTechniques(Player player) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null || stats.getBaseTechniques() == null) return;
            Map<String, TechniqueData> learned = stats.getBaseTechniques().getUnlockedTechniques();
            // With no learned techniques, migrate is not reached either, so the marker stays and
            // the migrations are still due at a later login.
            if (learned == null || learned.isEmpty()) return;

            int shown = 0;
            List<String> kept = new ArrayList<>();   // ids whose look is left as it is
            for (String id : TechniqueCatalog.ids()) {
                if (!TechniqueCatalog.isOurs(id)) continue;
                // The pattern also rejects an id the player has not learned, because a missing
                // entry is null.
                if (!(learned.get(id) instanceof KiAttackData ki)) continue;
                Consumer<KiAttackData> blueprint = TechniqueCatalog.template(id);
                // A technique of ours without a template is skipped rather than compared against
                // nothing.
                if (blueprint == null) continue;
                switch (presentation(ki, blueprint, OUR_EARLIER_LOOKS.get(id))) {
                    case BROUGHT_UP -> shown++;
                    case NOT_OURS -> kept.add(id);
                    case CURRENT -> { /* nothing to do */ }
                }
            }
            if (shown > 0) DMZSparking.LOGGER.info(
                    "[Technique] {}: name, animation or colours of {} learned techniques go from an earlier look of ours to the catalog's (values, levels and experience unchanged).",
                    player.m_36316_().getName(), shown);
            if (!kept.isEmpty()) DMZSparking.LOGGER.info(
                "[Technique] {}: {} look different from our catalog and from every earlier look of ours - left as they are.",
                player.m_36316_().getName(), kept);

            // Runs after the look step, inside the same try, so a failure here is logged the same
            // way.
            migrate(player, learned);
        } catch (RuntimeException ex) {
            DMZSparking.LOGGER.error("[Technique] Learned techniques could not be checked: {}", ex.toString());
        }
    }

    /** Runs the due migrations and moves the marker in the player's
     *  persisted data to the last version run. */
    private static void migrate(Player player, Map<String, TechniqueData> learned) {
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        List<Migration> due = due(MIGRATIONS, persisted.m_128451_(MIGRATED));
        if (due.isEmpty()) return;
        for (Migration m : due) {
            Consumer<KiAttackData> blueprint = TechniqueCatalog.template(m.technique());
            // A migration skipped here for a foreign or missing technique still counts as run once
            // the marker moves below.
            if (!TechniqueCatalog.isOurs(m.technique()) || blueprint == null) continue;
            if (!(learned.get(m.technique()) instanceof KiAttackData ki)) continue;
            rebase(ki, blueprint);
            DMZSparking.LOGGER.info("[Technique] {}: migration {} - {} set to the catalog with its levels ({}).",
                    player.m_36316_().getName(), m.version(), m.technique(), m.why());
        }
        // The last due entry carries the highest version, because versions rise.
        persisted.m_128405_(MIGRATED, due.get(due.size() - 1).version());
        // Writes the tag back under the persisted key so the moved marker is stored with the
        // player's data.
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    public static List<String> checkOwn() {
        List<String> wrong = new ArrayList<>();
        // Migration versions must rise and name techniques of ours.
        for (int i = 0; i < MIGRATIONS.size(); i++) {
            Migration m = MIGRATIONS.get(i);
            if (i > 0 && m.version() <= MIGRATIONS.get(i - 1).version())
                wrong.add("migration " + m.version() + " does not rise");
            if (!TechniqueCatalog.isOurs(m.technique()))
                wrong.add("migration " + m.version() + " names " + m.technique() + ", no technique of ours");
        }
        // Only migrations above the stored version are due, so each runs
        // exactly once; an empty list has nothing due.
        List<Migration> sample = List.of(new Migration(1, "kamehameha_super", "a"),
                                         new Migration(2, "death_ball", "b"));
        // With versions 1 and 2, a stored 0 leaves both due, a stored 1 leaves one, and a stored 2
        // leaves none.
        if (due(sample, 0).size() != 2 || due(sample, 1).size() != 1 || !due(sample, 2).isEmpty()
                || !due(List.of(), 0).isEmpty())
            wrong.add("a migration would run twice, or one due would not run");

        Consumer<KiAttackData> blueprint = TechniqueCatalog.template("kamehameha_super");
        // The checks below all need this blueprint, so they stop here without it.
        if (blueprint == null) { wrong.add("kamehameha_super has no catalog entry for the checks"); return wrong; }

        // A technique with today's look, levels and experience is current.
        KiAttackData learned = new KiAttackData();
        blueprint.accept(learned);
        // Damage level 3 is worth 0.15 and size level 1 is worth 0.1, the same rates that rebase
        // uses. Changed numbers must not make the look count as different.
        learned.setDamageLevel(3); learned.setDamageMultiplier(learned.getDamageMultiplier() + 0.15F);
        learned.setSizeLevel(1);   learned.setSize(learned.getSize() + 0.1F);
        learned.setExperience(777);
        if (presentation(learned, blueprint, List.of()) != LookState.CURRENT) wrong.add("today's look is not taken as today's");

        // A look that is no earlier one of ours is left untouched.
        learned.setColorInterior(0x123456); learned.setAnimation("ki.old");
        // This snapshot of the changed look stands in as one of our earlier looks for the check
        // further down.
        Look earlierOfOurs = Look.of(learned);          // a look we once sent
        float damage = learned.getDamageMultiplier(); float size = learned.getSize();
        if (presentation(learned, blueprint, List.of()) != LookState.NOT_OURS
                || learned.getColorInterior() != 0x123456 || !"ki.old".equals(learned.getAnimation()))
            wrong.add("a look that is no earlier one of ours was overwritten");
        // A null list of earlier looks must behave like an empty one.
        if (presentation(learned, blueprint, null) != LookState.NOT_OURS       // no record of earlier looks
                || learned.getColorInterior() != 0x123456)
            wrong.add("a technique without a record of earlier looks was overwritten");

        // An earlier look of ours comes up to the catalog's - numbers,
        // levels and experience stay.
        if (presentation(learned, blueprint, List.of(earlierOfOurs)) != LookState.BROUGHT_UP
                || learned.getDamageMultiplier() != damage || learned.getSize() != size
                || learned.getDamageLevel() != 3 || learned.getExperience() != 777
                || "ki.old".equals(learned.getAnimation()) || learned.getColorInterior() == 0x123456)
            wrong.add("an earlier look of ours was not brought up, or a number, a level or the experience moved");
        // A second pass changes nothing.
        if (presentation(learned, blueprint, List.of(earlierOfOurs)) != LookState.CURRENT) wrong.add("the look changes something on a second login");

        // Earlier looks may only be recorded for techniques of ours.
        for (Map.Entry<String, List<Look>> e : OUR_EARLIER_LOOKS.entrySet())
            if (!TechniqueCatalog.isOurs(e.getKey()))
                wrong.add("earlier looks recorded for " + e.getKey() + ", no technique of ours");

        // A rebase sets the catalog's values, adds back the levels' worth
        // and keeps the experience.
        learned.setDamageMultiplier(9.0F);
        // The damage multiplier was pushed to 9.0 above. A correct rebase replaces it with the
        // catalog value plus 0.15, and size becomes the catalog value plus 0.1. Floats are
        // compared within 0.001.
        rebase(learned, blueprint);
        KiAttackData fresh = new KiAttackData();
        blueprint.accept(fresh);
        if (Math.abs(learned.getDamageMultiplier() - (fresh.getDamageMultiplier() + 0.15F)) > 0.001F
                || Math.abs(learned.getSize() - (fresh.getSize() + 0.1F)) > 0.001F
                || learned.getExperience() != 777 || learned.getDamageLevel() != 3)
            wrong.add("a migration's rebase lost a level or the experience");

        return wrong;
    }
}
