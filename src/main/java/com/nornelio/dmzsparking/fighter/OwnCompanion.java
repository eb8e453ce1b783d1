/*
 * Lets a player create a custom fighter companion whose temperament they choose. temperaments
 * probes seeds to find which temperaments a style can produce, for the editor to offer. keyFor
 * then searches numbered keys under a root derived from the player until it finds one that is free
 * and whose seed yields the chosen temperament. make builds the record and initial values at the
 * player's position and registers it through FighterPeople.create, and check tests these rules.
 */
package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.story.Era;
import com.nornelio.dmzsparking.story.SagaEras;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Der Wunschbegleiter: der Spieler wählt Volk, Stil, Temperament, Aussehen und Namen
 * eines eigenen Kämpfers, mit eigenem Schlüssel und eigener Herkunft.
 */
public final class OwnCompanion {

    private OwnCompanion() {}

    /** Die Temperamente, die ein Kämpfer dieses Stils haben kann (für die Auswahl im Editor). */
    public static Set<LifeRules.Temperament> temperaments(FighterRules.Style wanted) {
        Set<LifeRules.Temperament> out = EnumSet.noneOf(LifeRules.Temperament.class);
        // Only seeds 0 to 3999 are probed, and the loop stops early once every temperament has
        // appeared, so a temperament a style reaches only at higher seeds is never offered.
        for (long seed = 0; seed < 4000 && out.size() < LifeRules.Temperament.values().length; seed++) {
            out.add(LifeRules.temperament(seed, wanted));
        }
        return out;
    }

    /** Erster freier Schlüssel derselben Wurzel, dessen Seed das gewünschte Temperament ergibt. */
    static String keyFor(String base, FighterRules.Style style, LifeRules.Temperament wanted,
                         Predicate<String> taken) {
        // Tries "kaempfer:<base>_0" up to "_3999" in order and returns the first match, so the
        // lowest qualifying index wins; null means no candidate fits, and make then gives up.
        for (int i = 0; i < 4000; i++) {
            String key = "kaempfer:" + base + "_" + i;
            // The temperament follows from the key's seed alone, so the key itself fixes the
            // temperament; it must be tested with the same style that make stores on the record.
            if (!taken.test(key) && LifeRules.temperament(FighterLife.seed(key), style) == wanted) {
                return key;
            }
        }
        return null;
    }

    /** Erlaubte Form eines Namens: ein Buchstabe, dann bis zu 15 Zeichen. */
    static final String NAME = "[A-Za-z][A-Za-z0-9 '.\\-]{0,15}";

    /**
     * A name needs an ASCII letter first and 1 to 16 characters in all, with no surrounding
     * whitespace: "1st" fails the first-letter rule, and "ThisNameIsFarTooLong" has 20 characters.
     */
    public static boolean nameOk(String name) {
        return name != null && name.strip().equals(name) && name.matches(NAME);
    }

    /**
     * Legt den Wunschbegleiter an. Der Schlüssel wird aus dem Spieler abgeleitet.
     * Liefert den Schlüssel oder null.
     */
    public static String make(ServerPlayer owner, String race, FighterRules.Style style,
                              LifeRules.Temperament temper, SaiyanLook look, String name) {
        MinecraftServer server = owner.f_8924_;
        // The root uses the first eight characters of the player's UUID, so every wish by one
        // player shares a root; keys of existing companions are skipped, and a second wish takes
        // the next matching index.
        String base = "wunsch_" + owner.m_20148_().toString().substring(0, 8);
        String key = keyFor(base, style, temper, k -> CompanionPeople.exists(server, k));
        if (key == null) {
            return null;
        }
        Era era = SagaEras.own(owner);
        long now = Fighters.now(server);
        String world = owner.m_9236_().m_46472_().m_135782_().toString();
        long chunk = new ChunkPos(owner.m_20183_()).m_45588_();
        FighterRecord rec = FighterRecord.born(race, style, era, now, world, 0);
        rec.talent = KernRules.Talent.HIGH;            // Wunschbegleiter haben hohes Talent
        rec.homeWorld = world;                         // die Heimat ist der Ort des Wunsches
        rec.homeChunk = chunk;
        CompoundTag values = new CompoundTag();
        values.m_128356_("kampfkraft",
                PowerScale.effective(KernRules.talentStart(FighterRules.anchor(era), rec.talent)));
        values.m_128405_("potenzial", 1100);
        // Reads the power back from the stored values, so the start power always equals what was
        // stored.
        rec.startPower = values.m_128454_("kampfkraft");
        // The record and values are first written here; if creation fails, null is returned and no
        // story line is added.
        if (!FighterPeople.create(server, key, name, look, world, chunk, rec.save(), values, now)) {
            return null;
        }
        FighterPeople.happened(server, key, now, "gewuenscht", owner.m_36316_().getName());
        DMZSparking.LOGGER.info("[OwnCompanion] {} wished for {} '{}': {}, {}, {} - {}.",
                owner.m_36316_().getName(), key, name, race, style, temper, look.describe());
        return key;
    }

    // === Der Prüfstand ===

    static List<String> check() {
        // For each style, every offered temperament must be reachable through keyFor with no key
        // taken, and the key found must have that temperament and be accepted by ownKey.
        List<String> wrong = new ArrayList<>();
        for (FighterRules.Style s : FighterRules.Style.values()) {
            Set<LifeRules.Temperament> can = temperaments(s);
            if (can.isEmpty()) {
                wrong.add("a " + s + " companion can have no temperament");
            }
            for (LifeRules.Temperament t : can) {  // jedes wählbare Temperament ist erfüllbar
                String key = keyFor("probe", s, t, k -> false);
                if (key == null || LifeRules.temperament(FighterLife.seed(key), s) != t
                        || !FighterPeople.ownKey(key)) {
                    wrong.add("a wished " + s + " companion cannot be " + t);
                }
            }
        }
        // Die Auswahl folgt dem wirklichen Wertebereich je Stil.
        if (temperaments(FighterRules.Style.SOCIABLE).contains(LifeRules.Temperament.ALOOF)) {
            wrong.add("the editor offers a sociable aloof companion the fighters never are");
        }
        // Ein vergebener Schlüssel wird übersprungen.
        String first = keyFor("probe", FighterRules.Style.HONORABLE,
                LifeRules.Temperament.SUPPORTIVE, k -> false);
        // With the first key marked taken, the search must move past it to a different key.
        String next = keyFor("probe", FighterRules.Style.HONORABLE,
                LifeRules.Temperament.SUPPORTIVE, first::equals);
        if (first == null || first.equals(next)) {
            wrong.add("a wished companion's key is taken twice");
        }
        // Die Namensregel.
        if (!nameOk("Kale") || !nameOk("Mr. Satan") || nameOk("") || nameOk(" Goku")
                || nameOk("\u00a7cRed") || nameOk("ThisNameIsFarTooLong") || nameOk("1st")) {
            wrong.add("the companion's name rule takes a wrong name or refuses a good one");
        }
        return wrong;
    }

}
