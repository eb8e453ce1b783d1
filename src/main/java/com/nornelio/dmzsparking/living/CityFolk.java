/*
 * Registers each city resident as its own site in the SitePeople record, with site ids that start
 * with the kind and the city's chunk. settle turns residents into sites, swaps out the city's
 * earlier sites and then rebuilds the population. count and census read those sites back out of
 * the same record, and lived only asks whether the world data holds a crew for the kind. check
 * tests the overworld's role, speech, id and trade data and returns a list of messages, which is
 * empty when nothing is wrong.
 */
package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Era;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Die Bewohner der Zentralstadt: jeder Bewohner wird als eigener Ort in
 * {@link SitePeople} eingetragen, mit seiner Rolle, seinem Zuhause und seinen Plaetzen.
 */
public final class CityFolk {
    private CityFolk() {}

    /** Die Art der Stadt-Orte in {@link SitePeople}. */
    public static final String KIND = "zentralstadt";

    /** Ein Platz eines Bewohners: Teil, Standort und Blickziel. */
    public record Spot(String part, BlockPos stand, BlockPos target) {}

    /** Ein Bewohner: Rolle, Zuhause und seine Plaetze. */
    public record Resident(String role, BlockPos home, List<Spot> spots) {}

    /** Hat die Welt eine Crew fuer die Stadt? */
    public static boolean lived(ServerLevel level) {
        // LivingData.base yields an Optional for the level's dimension key; an absent entry counts
        // as not lived.
        LivingData.World base = LivingData.base(level.m_46472_()).orElse(null);
        return base != null && base.crews().get(KIND) != null;
    }

    /** Wie viele Orte dieser Stadt sind eingetragen? */
    public static int count(ServerLevel level, ChunkPos city) {
        // The trailing underscore keeps a neighbouring chunk's ids out of the count: the prefix
        // "ort_zentralstadt_p3_m5_" does not match "ort_zentralstadt_p3_m50_01".
        String prefix = SitePeople.siteId(KIND, city) + "_";
        int n = 0;
        for (String id : SitePeople.Record.of(level).sites.keySet()) {
            n += id.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /**
     * Siedelt die Bewohner einer Stadt an: ersetzt die bisherigen Orte derselben Stadt
     * und baut die Population neu auf.
     *
     * @return die Zahl der angelegten Orte
     */
    public static int settle(ServerLevel level, ChunkPos city, List<Resident> residents) {
        // Without world data nothing is replaced, so the city's earlier sites stay as they were
        // and 0 is returned.
        LivingData.World base = LivingData.base(level.m_46472_()).orElse(null);
        if (base == null) return 0;
        String prefix = SitePeople.siteId(KIND, city);

        List<SitePeople.Site> sites = new ArrayList<>();
        for (Resident r : residents) {
            LivingData.Role template = base.roles().get(r.role());
            // Skipping residents with no spots matters because the site below takes its position
            // from places.get(0).
            if (template == null || !template.template() || r.spots().isEmpty()) {
                DMZSparking.LOGGER.warn("[City] the data has no role {} for the city, or the plan no spot - that resident is left out.", r.role());
                continue;
            }
            // Numbering by the count of built sites leaves no gaps for skipped residents. The
            // third kept resident gets "_03", and a hundredth would get three digits.
            String id = prefix + "_" + String.format(Locale.ROOT, "%02d", sites.size() + 1);
            List<LivingData.Place> places = new ArrayList<>();
            int n = 0;
            for (Spot s : r.spots()) {
                // Place ids read id:group_n, with n restarting at 1 for each resident. An empty
                // part would make substring(1) throw.
                String group = s.part().substring(1);   // ohne das erste Zeichen des Teils
                places.add(SitePeople.point(id + ':' + group + '_' + (++n),
                        SitePeople.group(id, s.part()), s.stand(), s.target()));
                // Plaetze in geladenen Chunks gleich bekanntgeben.
                if (level.m_7726_().m_7131_(s.stand().m_123341_() >> 4, s.stand().m_123343_() >> 4) != null)
                    SitePeople.told(level, id, s.part(), s.stand());
            }
            // The site stands at its first place and holds exactly one person, whose id is the
            // site id itself.
            sites.add(new SitePeople.Site(id, KIND, places.get(0).where(),
                    level.m_46467_(), List.copyOf(places),
                    List.of(new SitePeople.SitePerson(id, r.role(), r.home(), null)),
                    new CompoundTag(), false));
        }

        // Die bisherigen Orte dieser Stadt werden ersetzt.
        SitePeople.Record record = SitePeople.Record.of(level);
        // Old sites are removed only after every new site is built, and only those carrying this
        // city's prefix. Other cities and other kinds stay untouched.
        record.sites.keySet().removeIf(id -> id.startsWith(prefix + "_"));
        for (SitePeople.Site s : sites) record.sites.put(s.id(), s);
        // m_77762_ is called once, after the record holds the final set of sites.
        record.m_77762_();
        // The rebuild must come after the record update so that it reads the new sites.
        Population.rebuild(level, base);
        // The result can be smaller than residents.size() when residents were skipped.
        return sites.size();
    }

    /**
     * Zaehlt die Menschen aller intakten Stadt-Orte.
     *
     * @return {Menschen, davon mit der Rolle {@code role}}
     */
    public static int[] census(ServerLevel level, String role) {
        // all counts people in every intact city site, and of counts only those whose template
        // equals role.
        int all = 0, of = 0;
        for (SitePeople.Site s : SitePeople.Record.of(level).sites.values()) {
            if (!KIND.equals(SitePeople.kindOf(s.id())) || s.broken()) continue;
            all += s.people().size();
            of += s.people().stream().filter(p -> p.template().equals(role)).count();
        }
        return new int[]{all, of};
    }

    /** Prueft die Daten der Stadt und meldet, was falsch ist. */
    public static List<String> check(Collection<String> roles, String shopRole) {
        List<String> wrong = new ArrayList<>();
        // Every check reads the data for Level.f_46428_, whatever dimension the caller is in.
        LivingData.World earth = LivingData.base(Level.f_46428_).orElse(null);
        LivingData.SiteCrew crew = earth == null ? null : earth.crews().get(KIND);
        // The check returns early here, because every later check needs earth and a valid crew.
        if (crew == null || crew.members().size() != 1 || crew.places() != 0) {
            wrong.add("the overworld's data has no crew of one person per city site, or counts the cities' people in its cap");
            return wrong;
        }
        Set<String> voices = new HashSet<>();
        for (String id : roles) {
            LivingData.Role role = earth.roles().get(id);
            if (role == null || !role.template() || earth.looks() == null || earth.looks().outfit(role.outfit()) == null) {
                wrong.add(id + " is no role of recurring places with an outfit");
                continue;
            }
            voices.add(role.voice());
            // A key missing from Speech.LINES counts as zero lines.
            if (Speech.LINES.getOrDefault(KIND + ".click." + role.voice(), 0) <= 0)
                wrong.add(id + " has no lines of its own when spoken to");
            for (LivingData.Step s : role.steps()) {
                if (s.work() != null && Speech.LINES.getOrDefault(KIND + ".work." + s.work(), 0) <= 0)
                    wrong.add(id + " works at " + s.work() + " without a line for it");
                if (s.act().equals("wache") && Speech.LINES.getOrDefault(KIND + ".work.wache", 0) <= 0)
                    wrong.add(id + " keeps a watch without a line for it");
            }
        }
        // Jede Rolle braucht ihre eigene Stimme.
        if (voices.size() != roles.size()) wrong.add("two of the city's roles speak as one");
        // UNKNOWN is the only era that needs no line of its own.
        for (Era era : Era.values()) {
            if (era == Era.UNKNOWN) continue;
            if (Speech.LINES.getOrDefault(KIND + ".era." + era.name().toLowerCase(Locale.ROOT), 0) <= 0)
                wrong.add("the city has nothing to say in the era " + era);
        }
        for (String topic : new String[]{"greet.plain", "rest", "alone", "hit", "sleep", "talk", "visit"})
            if (Speech.LINES.getOrDefault(KIND + "." + topic, 0) <= 0)
                wrong.add("the city speaks the pass village's lines for " + topic);
        // The expected id shows how chunk coordinates are written: (3, -5) becomes "p3_m5", and
        // "_07" marks the seventh resident.
        String person = SitePeople.siteId(KIND, new ChunkPos(3, -5)) + "_07";
        if (!"ort_zentralstadt_p3_m5_07".equals(person) || !KIND.equals(SitePeople.kindOf(person)))
            wrong.add("a city person's kind is not read back off their id");
        // The armour string joins the person id and the shop role with '#', the form that
        // Trade.offersOf is asked with below.
        LivingData.Person p = new LivingData.Person(person, person + '#' + shopRole, "",
                null, 0xFFFFFF, 1f, "mensch", null, null, null, false, null, null, false, LivingData.Origin.SITE);
        if (ResidentNames.candidate(p)) wrong.add("a city person would take a name from the overworld's list");
        if (Trade.offersOf(Trade.lists(), "minecraft/overworld", person + '#' + shopRole).isEmpty())
            wrong.add("the city's shops have no offers");
        // A Vegeta place id must find no offers, so a role there may not borrow the template's
        // trades.
        if (!Trade.offersOf(Trade.lists(), "vegeta", "ort_dorf_p1_p2#ort_werker").isEmpty())
            wrong.add("a Vegeta place's role trades through the template fallback");
        return wrong;
    }
}
