/*
 * Runs a self-check of the residents' look rules and returns the problems found as one string of
 * "; "-separated messages. The result is empty when there are no problems, and also when the world
 * has no look frame. probe runs the hair-code, figure and palette checks on the frame, then checks
 * each resident's own look, then runs the save checks, which end with the named-figure checks.
 * Every check appends to one shared StringBuilder. Rolls use fixed seeds, so the same data gives
 * the same report on every run.
 */
package com.nornelio.dmzsparking.living;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairCodec;
import com.dragonminez.common.hair.HairLimits;
import com.dragonminez.common.hair.HairPresets;
import com.dragonminez.common.hair.HairSanitizer;
import com.dragonminez.common.hair.HairStyleSlot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ArmorItem;

/**
 * Checks the look rules against DragonMineZ and the residents' saving,
 * and returns what is wrong.
 */
final class LookProbe {
    /**
     * Number of seeds rolled for each outfit in palettes; it is also the divisor for the measured
     * share of women.
     */
    private static final int SWEEP = 4000;

    private LookProbe() {}

    /**
     * Returns "" straight away without a frame. Otherwise the checks run in a fixed order, so
     * messages appear grouped as codes, figures, palettes, residents, then saving.
     */
    static String probe(LivingData.World world) {
        SaiyanLook.Frame frame = world.looks();
        if (frame == null) return "";
        StringBuilder wrong = new StringBuilder();
        codes(frame, wrong);
        figures(frame, wrong);
        palettes(frame, wrong);
        for (LivingData.Person person : world.persons()) {
            // Looks that carry a figure are skipped, so only a resident's own look can be reported
            // as doubling a named figure.
            if (person.look() != null && !person.look().hasFigure()) {
                String figure = frame.resembles(person.look());
                if (figure != null) wrong.append(person.id()).append(": the data's own look doubles ").append(figure).append("; ");
            }
        }
        saved(world, wrong);
        return wrong.toString();
    }

    /**
     * Checks that every style's code decodes with DragonMineZ's codec to a non-empty hair that
     * fits the current server limits. It then checks the world-level and per-outfit style lists
     * and each outfit's hair presets.
     */
    private static void codes(SaiyanLook.Frame frame, StringBuilder wrong) {
        HairLimits limits = HairLimits.current();
        for (SaiyanLook.HairStyle style : frame.styles().values()) {
            CustomHair hair = HairCodec.fromCode(style.code());
            if (hair == null || hair.isEmpty()) {
                wrong.append("hair code ").append(style.name()).append(" does not read with DragonMineZ' codec; ");
                // An unreadable code is reported once, and the limits check is skipped because
                // there is no hair to measure.
                continue;
            }
            // The sanitizer works on a copy and returns how many values it had to clamp. Any count
            // above zero means the style exceeds the limits, and that count is shown in the
            // message.
            int clamped = HairSanitizer.sanitize(hair.copy(), HairStyleSlot.BASE, limits);
            if (clamped > 0) wrong.append("hair code ").append(style.name()).append(" is over the server's hair limits (").append(clamped).append(" values); ");
        }
        check(frame, frame.codesMale(), false, "the world's men", wrong);
        check(frame, frame.codesFemale(), true, "the world's women", wrong);
        frame.outfits().forEach((id, outfit) -> {
            // A null list means the outfit has none of its own, so only non-null lists are
            // checked.
            if (outfit.codesMale() != null) check(frame, outfit.codesMale(), false, id + "'s men", wrong);
            if (outfit.codesFemale() != null) check(frame, outfit.codesFemale(), true, id + "'s women", wrong);
            // Presets are gathered for both sexes. Any id HairPresets does not know is reported
            // with the outfit id.
            for (boolean female : new boolean[]{false, true}) {
                for (int preset : outfit.presets(frame, female)) {
                    if (!HairPresets.exists(preset)) wrong.append(id).append(": hair preset ").append(preset).append(" unknown to DragonMineZ; ");
                }
            }
        });
    }

    /**
     * Every listed name must exist in the frame's styles and match the sex of the list. An unknown
     * name is reported before a sex mismatch is considered. For example, a woman's style in the
     * men's list gives "the world's men wear X, a woman's style".
     */
    private static void check(SaiyanLook.Frame frame, List<String> names, boolean female, String who, StringBuilder wrong) {
        for (String name : names) {
            SaiyanLook.HairStyle style = frame.styles().get(name);
            if (style == null) wrong.append(who).append(" wear an unknown style ").append(name).append("; ");
            else if (style.female() != female) wrong.append(who).append(" wear ").append(name).append(", a ").append(style.female() ? "woman's" : "man's").append(" style; ");
        }
    }

    /**
     * Reports any figure combination whose empty() test holds. It then checks that a few reference
     * looks of named figures are caught by frame.resembles.
     */
    private static void figures(SaiyanLook.Frame frame, StringBuilder wrong) {
        frame.figures().forEach((figure, combos) -> {
            for (SaiyanLook.Combo combo : combos) {
                if (combo.empty()) wrong.append(figure).append(" has a combination without a condition; ");
            }
        });
        Map<String, SaiyanLook> doubles = Map.of(
                "raditz", new SaiyanLook(8, 2237993, 16041902, 1, false, "raditz_armor", "", 1.0F),
                "nappa", new SaiyanLook(5, 2237993, 16041902, 1, false, "vegeta_saiyan_armor", "green_scouter", 1.0F),
                "fasha", new SaiyanLook(20, 2237993, 14262395, 1, true, "bardock_dbz_armor", "green_scouter", 1.0F),
                "bardock", new SaiyanLook(1, 2237993, 14262395, 1, false, "bardock_dbz_armor", "", 1.0F),
                "gine", new SaiyanLook(16, 2237993, 16041902, 1, true, "gine_armor", "", 1.0F));
        doubles.forEach((who, look) -> {
            // A reference look is tested only if its hair name is empty or is a style this frame
            // defines; otherwise it is skipped. A tested look that resembles no figure means the
            // rules let a figure's double through.
            if ((frame.styles().containsKey(look.hairName()) || look.hairName().isEmpty()) && frame.resembles(look) == null) {
                wrong.append("a look of ").append(who).append(" (").append(look.describe()).append(") passes the rules; ");
            }
        });
    }

    /**
     * For each outfit, rolls SWEEP seeded looks. Each roll must be repeatable, must not double a
     * figure, must stay inside the palette, must survive save and load, and must keep the sex that
     * sexOf gives. After the sweep it compares the share of women and checks the outfit's armour
     * and scouters.
     */
    private static void palettes(SaiyanLook.Frame frame, StringBuilder wrong) {
        frame.outfits().forEach((id, outfit) -> {
            int women = 0;
            for (int i = 0; i < SWEEP; i++) {
                // The seed mixes a fixed base plus the loop index with the outfit id, so each
                // outfit gets its own repeatable series of seeds.
                long seed = SaiyanLook.seed(1592590336L + i, id);
                SaiyanLook look = SaiyanLook.roll(seed, frame, outfit);
                if (!look.equals(SaiyanLook.roll(seed, frame, outfit))) {
                    wrong.append(id).append(": the same seed rolls two looks; ");
                    // This return leaves only this outfit's lambda, skipping its share, armour and
                    // scouter checks; the next outfit still runs. So each outfit reports at most
                    // one roll problem.
                    return;
                }
                String figure = frame.resembles(look);
                if (figure != null) {
                    wrong.append(id).append(": a roll doubles ").append(figure).append(" (").append(look.describe()).append("); ");
                    return;
                }
                String outside = outside(look, frame, outfit);
                if (outside != null) {
                    wrong.append(id).append(": a roll outside the palette - ").append(outside).append(" (").append(look.describe()).append("); ");
                    return;
                }
                if (!look.equals(SaiyanLook.load(look.save()))) {
                    wrong.append(id).append(": a look does not survive its saved form; ");
                    return;
                }
                if (look.female() != SaiyanLook.sexOf(seed, frame, outfit)) {
                    wrong.append(id).append(": a re-roll changed the sex (").append(look.describe()).append("); ");
                    return;
                }
                women += look.female() ? 1 : 0;
            }
            double share = women / (double) SWEEP;
            // A tolerance of 0.08 on the share. For example, 1800 women out of 4000 gives 0.45,
            // which passes against a share of 0.5. With 1400 women the share is 0.35, and "35%
            // women rolled, the data says 50%" is reported.
            if (Math.abs(share - outfit.femaleShare()) > 0.08D) {
                wrong.append(id).append(": ").append(Math.round(share * 100)).append("% women rolled, the data says ").append(Math.round(outfit.femaleShare() * 100)).append("%; ");
            }
            for (String set : outfit.armor()) armour(id, set, wrong);
            for (String set : outfit.armorFemale()) armour(id, set, wrong);
            for (String scouter : outfit.scouters()) {
                // A throwaway look that carries only this scouter is used to ask for its item
                // stack. When the stack test holds, the scouter is reported as missing.
                if (new SaiyanLook(4, 0, 0, 1, false, "", scouter, 1.0F).scouterStack().m_41619_()) wrong.append(id).append(": DragonMineZ has no scouter ").append(scouter).append("; ");
            }
        });
    }

    /**
     * Builds a look that carries only the armour set, then asks for its chest, legs and boots
     * pieces. Each piece whose stack test holds is reported as set name plus slot name.
     */
    private static void armour(String id, String set, StringBuilder wrong) {
        SaiyanLook probe = new SaiyanLook(4, 0, 0, 1, false, set, "", 1.0F);
        for (ArmorItem.Type type : new ArmorItem.Type[]{ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS}) {
            if (probe.armorPiece(type).m_41619_()) wrong.append(id).append(": DragonMineZ has no ").append(set).append('_').append(type.m_266355_()).append("; ");
        }
    }

    /** Where a rolled look has left its outfit's palette, null if it has not. */
    static String outside(SaiyanLook look, SaiyanLook.Frame frame, SaiyanLook.Outfit outfit) {
        // The checks run in order and the first failure is returned. An empty hair code means a
        // preset look, which is checked against the outfit's presets. A non-empty code must name
        // one of the outfit's styles, and that style must exist with exactly that code.
        if (!outfit.armours(look.female()).contains(look.armor())) return "armour " + look.armor();
        if (!look.scouter().isEmpty() && !outfit.scouters().contains(look.scouter())) return "scouter " + look.scouter();
        if (look.hairCode().isEmpty()) {
            if (!outfit.presets(frame, look.female()).contains(look.hairId())) return "hair preset " + look.hairId();
        } else {
            SaiyanLook.HairStyle style = frame.styles().get(look.hairName());
            if (!outfit.codes(frame, look.female()).contains(look.hairName()) || style == null || !style.code().equals(look.hairCode())) return "hair style " + look.hairName();
        }
        // Skin and hair colours are reported together as "tone", without the values.
        if (!frame.skins().contains(look.skinColor()) || !frame.hairColors().contains(look.hairColor())) return "tone";
        if (!(look.female() ? frame.bodyFemale() : frame.bodyMale()).contains(look.bodyType())) return "body " + look.bodyType();
        // The size may stray by 0.01 beyond the frame's range to absorb float rounding. With
        // sizeMax 1.1, a size of 1.105 passes and 1.12 is reported.
        if (look.size() < frame.sizeMin() - 0.01F || look.size() > frame.sizeMax() + 0.01F) return "size " + look.size();
        return null;
    }

    /**
     * Uses the first resident who is not a Namekian and has no look as the host for a hand-built
     * save. If no such resident exists, every save check is skipped, and so are the figure checks.
     */
    private static void saved(LivingData.World world, StringBuilder wrong) {
        LivingData.Person someone = null;
        for (LivingData.Person person : world.persons()) {
            if (person.look() == null && !person.namekian()) { someone = person; break; }
        }
        if (someone == null) return;
        // Builds a look tag with only the round-1 fields, with no HairCode, HairName or Parts, to
        // test that old saves still read.
        CompoundTag oldLook = new CompoundTag();
        oldLook.m_128405_("Hair", 8);
        oldLook.m_128405_("HairColor", 2237993);
        oldLook.m_128405_("SkinColor", 16041902);
        oldLook.m_128405_("Body", 1);
        oldLook.m_128379_("Female", false);
        oldLook.m_128359_("Armor", "raditz_armor");
        oldLook.m_128359_("Scouter", "");
        oldLook.m_128350_("Size", 1.02F);
        CompoundTag person = new CompoundTag();
        person.m_128362_("body", new UUID(1L, 2L));
        person.m_128356_("chunk", 7L);
        person.m_128365_("look", oldLook);
        CompoundTag people = new CompoundTag();
        people.m_128365_(someone.id(), person);
        CompoundTag file = new CompoundTag();
        file.m_128365_("people", people);
        // The look is read back through Village.Record. If it is missing, it reads as null, fails
        // the comparison and shows as "null" in the message.
        Village.Record record = loadRecord(file);
        SaiyanLook kept = record.looks.get(someone.id());
        SaiyanLook expected = new SaiyanLook(8, 2237993, 16041902, 1, false, "raditz_armor", "", 1.02F);
        if (!expected.equals(kept)) {
            wrong.append("a saved look of round 1 reads as ").append(kept).append("; ");
            return;
        }
        // Writing the record into a fresh tag must reproduce the hand-built look tag exactly.
        if (!record.m_7176_(new CompoundTag()).m_128469_("people").m_128469_(someone.id()).m_128469_("look").equals(oldLook)) wrong.append("a saved look of round 1 is written back otherwise; ");
        // Given an existing look, choose must keep it unchanged and mark it KEPT.
        Village.Choice choice = Village.choose(world, someone, kept, 4711L);
        if (choice.from() != Village.Origin.KEPT || !choice.look().equals(expected)) wrong.append("a saved look is not kept as saved when today's rules would forbid it; ");
        // Without a prior look, choose must roll, and two calls with the same seed must give equal
        // looks.
        Village.Choice first = Village.choose(world, someone, null, 4711L);
        if (first.from() != Village.Origin.ROLLED || !first.look().equals(Village.choose(world, someone, null, 4711L).look())) wrong.append("a first look is not rolled the same from the same seed; ");
        // A look with a style name and code must round-trip, and its code must come back verbatim.
        SaiyanLook styled = new SaiyanLook(4, 2237993, 16041902, 1, true, "gine_armor", "", 1.0F, "f_lang", "DMZ22:old-code");
        if (!styled.equals(SaiyanLook.load(styled.save())) || !SaiyanLook.load(styled.save()).hairCode().equals("DMZ22:old-code")) wrong.append("a style of ours does not keep its saved code; ");
        // These save keys of a preset look are reused below to check that no Parts entry is
        // written.
        List<String> keys = new ArrayList<>(expected.save().m_128431_());
        if (keys.contains("HairCode") || keys.contains("HairName")) wrong.append("a preset's look is saved with fields round 1 never had; ");
        // A look with race parts is saved, and EyesType is removed from a copy. Loading must still
        // give back the full look, must give none() for a look saved without parts, must read -1
        // for the missing eyes and must keep the head part.
        SaiyanLook horned = new SaiyanLook(0, 9116620, 16777215, 1, false, "fighter_armor", "", 1.0F, "", "", "", new SaiyanLook.Parts(8018902, 3837439, 11534378, 11534378, 3, "horns2"));
        CompoundTag halfParts = horned.save();
        halfParts.m_128469_("Parts").m_128473_("EyesType");
        if (!horned.equals(SaiyanLook.load(horned.save()))
                || keys.contains("Parts")
                || !SaiyanLook.load(expected.save()).parts().none()
                || SaiyanLook.load(halfParts).parts().eyesType() != -1
                || !"horns2".equals(SaiyanLook.load(halfParts).parts().head())) {
            wrong.append("a look's race parts are lost in saving, added to an old look, or a missing part breaks the rest; ");
        }
        figure(wrong);
    }

    /**
     * The default look must neither save nor load as a figure, and a key like "../x" must not
     * count as a figure. The figures' data must hold 11 figures including the whole team. Each
     * figure must then have a language entry, a round-tripping look, a readable hair code, no
     * scouter, registered armour and its textures in the build.
     */
    private static void figure(StringBuilder wrong) {
        if (SaiyanLook.DEFAULT.save().m_128441_("Figure") || SaiyanLook.load(SaiyanLook.DEFAULT.save()).hasFigure()) wrong.append("a resident's look is saved or read as a named figure; ");
        if (new SaiyanLook(4, 0, 0, 1, true, "", "", 1.0F, "", "", "../x").hasFigure()) wrong.append("a figure key that is no plain resource path is taken; ");
        Figures.Figure fasha = Figures.get("fasha");
        if (fasha == null || !FigureProbe.FASHA.equals(fasha.look()) || fasha.body() != null) wrong.append("Fasha reads from the figures' data otherwise than 6b72a3f3 drew her (scouter aside); ");
        if (Figures.all().size() != 11) wrong.append("the figures' data holds ").append(Figures.all().size()).append(" figures, not Bardock's team of five, the four of F4 and Leek and Beets; ");
        Figures.all().forEach((name, f) -> {
            // Only "beets" may have a free tail; any other figure with a free tail, or beets
            // without one, is reported.
            if (f.tailFree() != name.equals("beets")) wrong.append(name).append("'s tail ").append(f.tailFree() ? "hangs" : "is worn round the waist").append(" against its data; ");
            // A tail colour must be "#" followed by six uppercase hex digits. "#A1B2C3" passes and
            // "#a1b2c3" is reported.
            if (f.tailColor() != null && !f.tailColor().matches("#[0-9A-F]{6}")) wrong.append(name).append("'s tail colour ").append(f.tailColor()).append(" is no colour DragonMineZ reads; ");
        });
        if (!Figures.all().keySet().containsAll(FigureProbe.TEAM)) wrong.append("the figures' data lacks one of Bardock's team, so 'test team' would set down fewer than five; ");
        String lang = "";
        try (InputStream in = LookProbe.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            // A missing language file leaves lang empty, so every figure name is then reported as
            // missing. A read error is reported once.
            lang = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            wrong.append("the language file does not read; ");
        }
        for (Figures.Figure figure : Figures.all().values()) {
            SaiyanLook look = figure.look();
            String key = look.figure();
            // A plain substring search for the quoted key, such as "figure.dmzsparking.<key>".
            if (!lang.contains("\"figure.dmzsparking." + key + "\"")) wrong.append(key).append("'s name is missing in the language file; ");
            if (!look.hasFigure() || !look.equals(SaiyanLook.load(look.save()))) wrong.append(key).append("'s look does not keep its figure when saved; ");
            if (!look.hairCode().isEmpty() && HairCodec.fromCode(look.hairCode()) == null)
                wrong.append(key).append("'s hair code does not read with DragonMineZ' codec; ");
            if (!look.scouter().isEmpty()) wrong.append(key).append(" wears a scouter (").append(look.scouter()).append("); the team wears none; ");
            // The figure's own texture is always required. Armour in this mod's namespace adds two
            // layer textures: "dmzsparking:x" requires textures/armor/x_layer1.png and
            // textures/armor/x_layer2.png.
            List<String> paths = new ArrayList<>(List.of("textures/entity/figure/" + key + ".png"));
            if (!look.armor().isEmpty()) {
                for (ArmorItem.Type type : new ArmorItem.Type[]{ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS}) {
                    if (look.armorPiece(type).m_41619_()) wrong.append(key).append("'s armour piece ").append(type.m_266355_()).append(" is not registered; ");
                }
                if (look.armor().startsWith("dmzsparking:")) {
                    String set = look.armor().substring(look.armor().indexOf(':') + 1);
                    paths.add("textures/armor/" + set + "_layer1.png");
                    paths.add("textures/armor/" + set + "_layer2.png");
                }
            }
            for (String path : paths) {
                if (LookProbe.class.getResource("/assets/dmzsparking/" + path) == null) wrong.append("missing in the build: ").append(path).append("; ");
            }
            // Only a body in this mod's namespace is looked up as a resource; bodies from other
            // namespaces are not checked.
            if (figure.body() != null && figure.body().m_135827_().equals("dmzsparking") && LookProbe.class.getResource("/assets/" + figure.body().m_135827_() + "/" + figure.body().m_135815_()) == null)
                wrong.append(key).append("'s body ").append(figure.body()).append(" is not in the game; ");
        }
    }

    /**
     * Reads a village record from a whole save tag, as the game would on load.
     */
    private static Village.Record loadRecord(CompoundTag tag) {
        return Village.Record.read(tag);
    }
}
