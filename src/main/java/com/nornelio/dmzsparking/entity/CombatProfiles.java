/*
 * Maps entity registry names to callbacks that push a fixed combat loadout onto a DBSagasEntity
 * through its setters, addKiSkill and EnemyTechniqueRegistry.give. The static initializer fills
 * one map when the class is first initialized, and apply is the only way in: it looks the name up
 * and, when a callback exists, runs it against the given entity. The class keeps no per-entity
 * state of its own; every effect comes from the calls the callbacks make. Some names are aliases
 * that share another entry's callback object, so editing that entry changes every alias bound to
 * it.
 */
package com.nornelio.dmzsparking.entity;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.technique.EnemyTechniqueRegistry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Per-character combat tuning, looked up by exact registry name: skill colors,
 * zanzoken, evade, allowed combo moves and signature ki skills.
 */
public final class CombatProfiles {

    /**
     * Keys are exact, case-sensitive registry names. A second put with the same key replaces the
     * earlier callback, so a name ends up with whichever entry was registered last. Only the
     * static block writes to this map, and class initialization completes before any apply call
     * can read it, so later concurrent apply calls only ever read a fully built map.
     */
    private static final Map<String, Consumer<DBSagasEntity>> PROFILE = new LinkedHashMap<>();

    static {
        // These lambdas are not run here. Each one runs once per apply call, so applying the same
        // name twice to one entity repeats every setter, addKiSkill and give call on that entity.
        // In every GT dragon entry, the first addKiSkill call passes the same two color values as
        // that entry's setSkillColors call.
        PROFILE.put("saga_gt_dragon2", e -> {
            e.setSkillColors(0x7FBF3F, 0x4A7A20);
            e.setAllowedCombos(70, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.MAJIN_CANDY, 200, 1.6f, 0x7FBF3F, 0x4A7A20);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_AIR_VOLLEY, 90, 1.0f, 0x9BD65A, 0x5E8F2C);
        });
        PROFILE.put("saga_gt_dragon3", e -> {
            e.setSkillColors(0xBFE8FF, 0x5FA8D8);
            e.setEvade(true, 70);
            e.setAllowedCombos(40, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS});
            e.addKiSkill(DBSagasEntity.KiSkillType.KIENZAN, 110, 1.1f, 0xBFE8FF, 0x5FA8D8);
            e.addKiSkill(DBSagasEntity.KiSkillType.TRIPLE_LASER, 140, 1.0f, 0xDCF4FF, 0x7FC4E8);
        });
        PROFILE.put("saga_gt_dragon4", e -> {
            e.setSkillColors(0xFF7A1F, 0xB03A00);
            e.setAllowedCombos(50, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.METEOR_COMBINATION});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 150, 1.4f, 0xFF7A1F, 0xB03A00);
        });
        // This entry differs from saga_gt_dragon4 in four ways. It adds setScaleVal(1.10f) and a
        // second ki skill. It lowers the first setAllowedCombos argument from 50 to 40. It raises
        // KI_EXPLOSION's third argument from 1.4f to 1.8f.
        PROFILE.put("saga_gt_dragon4fp", e -> {
            e.setSkillColors(0xFFC13A, 0xE05A00);
            e.setScaleVal(1.10f);
            e.setAllowedCombos(40, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.METEOR_COMBINATION});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 120, 1.8f, 0xFFC13A, 0xE05A00);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 100, 1.3f, 0xFF9A2A, 0xC44400);
        });
        PROFILE.put("saga_gt_dragon5", e -> {
            e.setSkillColors(0xE8FF4A, 0x8FBF00);
            e.setAllowedCombos(55, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_LASER, 80, 0.9f, 0xE8FF4A, 0x8FBF00);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 120, 1.0f, 0xF4FF8A, 0xA8D400);
        });
        // Compared with saga_gt_dragon5, this entry adds setScaleVal(1.35f) and raises the
        // setAllowedCombos argument from 55 to 60. It also replaces KI_LASER with KI_EXPLOSION as
        // its first ki skill.
        PROFILE.put("saga_gt_dragon5fp", e -> {
            e.setSkillColors(0xFFFF8A, 0xBFE800);
            e.setScaleVal(1.35f);
            e.setAllowedCombos(60, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 130, 1.9f, 0xFFFF8A, 0xBFE800);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 90, 1.2f, 0xE8FF4A, 0x8FBF00);
        });
        PROFILE.put("saga_gt_dragon6", e -> {
            e.setSkillColors(0x4FD8E8, 0x1A7A8F);
            e.setEvade(true, 80);
            e.setAllowedCombos(50, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.AIR, DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 150, 1.6f, 0x4FD8E8, 0x1A7A8F);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_AIR_VOLLEY, 100, 1.0f, 0x8FF0FF, 0x3AA8C4);
        });
        // Compared with saga_gt_dragon6, this entry adds setScaleVal(1.15f) and lowers the evade
        // argument from 80 to 60. It also appends RAPID_KICKS to the same AIR and BASIC combo
        // list.
        PROFILE.put("saga_gt_dragon6t", e -> {
            e.setSkillColors(0x2FB8C8, 0x0F5A6F);
            e.setScaleVal(1.15f);
            e.setEvade(true, 60);
            e.setAllowedCombos(40, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.AIR, DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS});
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 120, 2.0f, 0x2FB8C8, 0x0F5A6F);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_AIR_VOLLEY, 80, 1.2f, 0x8FF0FF, 0x3AA8C4);
        });
        PROFILE.put("saga_gt_dragon7", e -> {
            e.setSkillColors(0xB07A3A, 0x6A4418);
            e.setAllowedCombos(60, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.ANDROID_ABSORPTION});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 170, 1.5f, 0xB07A3A, 0x6A4418);
        });
        // All three dragon7 entries include ANDROID_ABSORPTION in their combo arrays. Only this
        // pan variant also enables evade.
        PROFILE.put("saga_gt_dragon7pan", e -> {
            e.setSkillColors(0x9FCF5A, 0x4A6A18);
            e.setEvade(true, 70);
            e.setAllowedCombos(45, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.ANDROID_ABSORPTION, DBSagasEntity.ComboType.RAPID_KICKS});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 150, 1.7f, 0x9FCF5A, 0x4A6A18);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 100, 1.2f, 0xC8E890, 0x6A8F2A);
        });
        // Of the three dragon7 entries, only this one calls setScaleVal. It is also the only one
        // whose second ki skill is GENERIC_KI_WAVE.
        PROFILE.put("saga_gt_dragon7t", e -> {
            e.setSkillColors(0x8FBF4A, 0x4A6A18);
            e.setScaleVal(1.25f);
            e.setAllowedCombos(50, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.ANDROID_ABSORPTION, DBSagasEntity.ComboType.METEOR_COMBINATION});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 140, 2.0f, 0x8FBF4A, 0x4A6A18);
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 200, 1.8f, 0x6A8F2A, 0x35520C);
        });

        // The third skill, MAKANKOSAPPO, passes its own color pair rather than the setSkillColors
        // pair used by the first skill.
        PROFILE.put("saga_cl_giant_piccolo", e -> {
            e.setSkillColors(0x8ABF5A, 0x3E6B2E);
            e.setAllowedCombos(60, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 120, 2.4f, 0x8ABF5A, 0x3E6B2E);
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 140, 2.2f, 0xA8D878, 0x4E7B3E);
            e.addKiSkill(DBSagasEntity.KiSkillType.MAKANKOSAPPO, 200, 1.6f, 0x9A4AD8, 0xE8D24A);
        });
        PROFILE.put("saga_mv_paragus", e -> {
            e.setSkillColors(0xC0A050, 0x6A5418);
            e.setEvade(true, 70);
            e.setAllowedCombos(50, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 80, 1.1f, 0xC0A050, 0x6A5418);
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 160, 1.6f, 0xE0C880, 0x8A7028);
        });

        // ── Broly ──────────────────────────────────────────────────────────
        PROFILE.put("saga_mv_broly_base", e -> {
            // Across base, wrath, ssj and lssj, the first setAllowedCombos argument falls 42, 34,
            // 30, 24. Over the same steps, the combo list grows from BASIC alone to three types.
            e.setSkillColors(0x70C060, 0x2A6A20);
            e.setAllowedCombos(42, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_SMALL, 60, 1.2f, 0x70C060, 0x2A6A20);
        });
        // This callback object is also bound to saga_super_broly_ikari and saga_super_broly_giant
        // below. Any change here therefore applies to all three names.
        PROFILE.put("saga_mv_broly_wrath", e -> {
            e.setSkillColors(0x60D050, 0x207018);
            e.setAllowedCombos(34, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.METEOR_COMBINATION});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 110, 2.0f, 0x60D050, 0x207018);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 55, 1.2f, 0x90E880, 0x389028);
        });
        PROFILE.put("saga_mv_broly_ssj", e -> {
            e.setSkillColors(0x50E048, 0x188A10);
            // setKiBlastSpeed is called only in the Broly SSJ and LSSJ entries, the Cell Max entry
            // and the baby Oozaru entry. Every other profile leaves that value as the entity
            // already had it.
            e.setKiBlastSpeed(1.3f);
            e.setAllowedCombos(30, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.METEOR_COMBINATION, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 100, 2.2f, 0x50E048, 0x188A10);
            // The id 31 and the numbers after it are handed straight to
            // EnemyTechniqueRegistry.give. The last three arguments are hex literals in the same
            // form as the color arguments above.
            EnemyTechniqueRegistry.give(e, 31, 140, 2.2f,
                    0x50E048, 0x90FF80, 0xE0FFD0);
        });
        // The LSSJ entry has the highest setScaleVal among the Broly entries and the lowest
        // setAllowedCombos argument, 24. Its KI_EXPLOSION third argument of 2.6f is also the
        // highest of the four Broly stages.
        PROFILE.put("saga_mv_broly_lssj", e -> {
            e.setSkillColors(0x40D038, 0x107008);
            e.setKiBlastSpeed(1.5f);
            e.setScaleVal(1.25f);
            e.setAllowedCombos(24, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.METEOR_COMBINATION, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 90, 2.6f, 0x40D038, 0x107008);
            // This call uses id 31 like the SSJ entry, with the same three trailing values. Only
            // the second and third arguments change, to 110 and 2.4f instead of 140 and 2.2f.
            EnemyTechniqueRegistry.give(e, 31, 110, 2.4f,
                    0x50E048, 0x90FF80, 0xE0FFD0);
            // This second give call, with id 32, makes LSSJ one of only two entries that call give
            // twice. The other is none, actually. Every other give user calls it once.
            EnemyTechniqueRegistry.give(e, 32, 220, 3.0f,
                    0x40D038, 0x80F870, 0xD8FFC8);
        });

        // ── Gamma ──────────────────────────────────────────────────────────
        PROFILE.put("saga_mv_gamma1", e -> {
            e.setSkillColors(0xE04040, 0x8A1010);
            // Every setZanzoken call in this map passes 1 as its first argument. Entries differ
            // only in the second value: 75 here and 85 for gamma2.
            e.setZanzoken(1, 75);
            e.setEvade(true, 60);
            e.setAllowedCombos(32, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR, DBSagasEntity.ComboType.RAPID_KICKS});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_LASER, 70, 1.1f, 0xE04040, 0x8A1010);
            e.addKiSkill(DBSagasEntity.KiSkillType.TRIPLE_LASER, 130, 1.4f, 0xFF7070, 0xA02020);
        });
        // The gamma2 entry is gamma1's shape with a blue color set. Its combo list drops
        // RAPID_KICKS, and it swaps TRIPLE_LASER for KI_VOLLEY.
        PROFILE.put("saga_mv_gamma2", e -> {
            e.setSkillColors(0x4060E0, 0x10208A);
            e.setZanzoken(1, 85);
            e.setEvade(true, 65);
            e.setAllowedCombos(34, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_LASER, 75, 1.1f, 0x4060E0, 0x10208A);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 60, 1.0f, 0x7090FF, 0x2040A0);
        });

        // ── Cell Max ───────────────────────────────────────────────────────
        PROFILE.put("saga_mv_cell_max", e -> {
            // Cell Max is the only entry here that never calls setAllowedCombos. Whatever combo
            // setting the entity already holds stays in place when this profile runs.
            e.setSkillColors(0x70C040, 0x2A6A10);
            e.setKiBlastSpeed(1.5f);
            // setWildSense is called only here and in the syn, omega and baby_ssj2 entries.
            e.setWildSense(true, 120);
            e.addKiSkill(DBSagasEntity.KiSkillType.OOZARU_ROAR, 200, 15.5f, 0x70C040, 0x2A6A10);
            e.addKiSkill(DBSagasEntity.KiSkillType.OOZARU_BEAM, 300, 2.6f, 0xA0E870, 0x4A8A20);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_SMALL, 150, 2.0f, 0x90D860, 0x3A7A18);
            // These two lines run last in the callback, after the ki skills are added. They go
            // through the entity's m_21051_ accessor rather than a DBSagasEntity setter, passing
            // fixed values of 0.28 and 1.0.
            e.m_21051_(Attributes.f_22279_).m_22100_(0.28D);
            e.m_21051_(Attributes.f_22278_).m_22100_(1.0D);
        });

        // ── Aliases: these registry names reuse an existing profile ────────
        PROFILE.put("saga_super_broly", PROFILE.get("saga_mv_broly_base"));
        PROFILE.put("saga_super_broly_ikari", PROFILE.get("saga_mv_broly_wrath"));
        PROFILE.put("saga_super_broly_giant", PROFILE.get("saga_mv_broly_wrath"));
        PROFILE.put("saga_super_broly_ssj", PROFILE.get("saga_mv_broly_ssj"));
        PROFILE.put("saga_super_broly_lssj", PROFILE.get("saga_mv_broly_lssj"));
        PROFILE.put("saga_super_gamma1", PROFILE.get("saga_mv_gamma1"));
        PROFILE.put("saga_super_gamma2", PROFILE.get("saga_mv_gamma2"));
        // andThen builds a new callback that runs the Cell Max lambda and then setDBZStyle(3). So
        // only the saga_super_cell_max name gets style 3, while saga_mv_cell_max leaves the style
        // untouched. Because andThen is called on the looked-up value, a missing source entry here
        // would throw a NullPointerException during static initialization. That would fail class
        // initialization entirely, not just this one entry.
        PROFILE.put("saga_super_cell_max", PROFILE.get("saga_mv_cell_max").andThen(
                e -> e.setDBZStyle(3)));

        // The classic entries use the same setter order as the saga entries above. Some of them
        // pass ki skill colors that differ from their setSkillColors pair, as colonel_violet and
        // both officer_black entries do.
        PROFILE.put("saga_cl_colonel_violet", e -> {
            e.setSkillColors(0xB070C8, 0x502878);
            e.setAllowedCombos(48, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_SMALL, 45, 0.7f, 0xE0C060, 0x907018);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 170, 1.5f, 0xE08040, 0x904010);
        });
        PROFILE.put("saga_cl_officer_black", e -> {
            e.setSkillColors(0x707880, 0x2A3038);
            e.setAllowedCombos(50, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_SMALL, 40, 0.7f, 0xF0E060, 0x907818);
        });
        // Compared with saga_cl_officer_black, this entry raises the first setAllowedCombos
        // argument from 50 to 58 and adds KI_CHARGE_ATTACK. It also replaces the single KI_SMALL
        // skill with KI_VOLLEY and KI_EXPLOSION.
        PROFILE.put("saga_cl_officer_black2", e -> {
            e.setSkillColors(0x9AA0A8, 0x3A4048);
            e.setAllowedCombos(58, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 75, 1.1f, 0xE07038, 0x903010);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 160, 1.9f, 0xF09040, 0xA04810);
        });
        // The mummy and pilaf entries set only colors and a BASIC-only combo list. They add no ki
        // skills, so any skills the entity already has remain as they were.
        PROFILE.put("saga_cl_mummy", e -> {
            e.setSkillColors(0xD8C8A0, 0x6A5C38);
            e.setAllowedCombos(66, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
        });
        PROFILE.put("saga_cl_pilaf", e -> {
            e.setSkillColors(0x70A0C8, 0x284A70);
            e.setAllowedCombos(90, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
        });
        PROFILE.put("saga_cl_saiyan1", e -> {
            e.setSkillColors(0xE0A040, 0x8A5810);
            e.setAllowedCombos(44, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_SMALL, 60, 1.0f, 0xE0A040, 0x8A5810);
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 150, 1.5f, 0xF0C060, 0xA07018);
        });
        // Compared with saga_cl_saiyan1, this entry adds zanzoken and evade and lowers the combo
        // argument from 44 to 38. Its second ki skill is KI_EXPLOSION rather than GENERIC_KI_WAVE.
        PROFILE.put("saga_cl_saiyan2", e -> {
            e.setSkillColors(0xD88840, 0x804010);
            e.setZanzoken(1, 95);
            e.setEvade(true, 70);
            e.setAllowedCombos(38, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_SMALL, 55, 1.0f, 0xD88840, 0x804010);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 140, 1.7f, 0xF0A050, 0xA05818);
        });

        // Syn stacks zanzoken, evade and wild sense in one profile. Omega uses the same three
        // setters, each with a lower second value (60, 50, 90 against 90, 70, 120), and adds
        // setScaleVal(1.15f).
        PROFILE.put("saga_gt_syn", e -> {
            e.setSkillColors(0xD82A2A, 0x7A0000);
            e.setZanzoken(1, 90);
            e.setEvade(true, 70);
            e.setWildSense(true, 120);
            e.setAllowedCombos(35, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.METEOR_COMBINATION});
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 200, 1.9f, 0xD82A2A, 0x7A0000);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 130, 1.5f, 0xFF4A4A, 0xA00000);
        });
        PROFILE.put("saga_gt_omega", e -> {
            e.setSkillColors(0xFF3A3A, 0x8F0000);
            e.setScaleVal(1.15f);
            e.setZanzoken(1, 60);
            e.setEvade(true, 50);
            e.setWildSense(true, 90);
            e.setAllowedCombos(30, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.METEOR_COMBINATION, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 110, 2.3f, 0xFF3A3A, 0x8F0000);
            e.addKiSkill(DBSagasEntity.KiSkillType.TRIPLE_LASER, 150, 1.6f, 0xFF6A2A, 0xB03000);
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 190, 2.2f, 0xFFAA3A, 0xC46000);
        });
        // The first ki skill, KI_BARRIER, is used nowhere else in this map.
        PROFILE.put("saga_gt_rilldo_meta", e -> {
            e.setSkillColors(0xB8C8D8, 0x2A3642);
            e.setAllowedCombos(40, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.ANDROID_ABSORPTION, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_BARRIER, 110, 1.8f, 0xB8C8D8, 0x2A3642);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 140, 2.0f, 0xE0ECF8, 0x6A7684);
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 170, 1.9f, 0xC8D4E0, 0x4A5664);
        });
        PROFILE.put("saga_gt_luud_fp", e -> {
            e.setSkillColors(0xF0D060, 0x8A6420);
            e.setAllowedCombos(50, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.ANDROID_ABSORPTION, DBSagasEntity.ComboType.METEOR_COMBINATION});
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 120, 2.0f, 0xF0D060, 0x8A6420);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 160, 1.8f, 0xFFE890, 0xA07830);
        });
        // Across baby2, baby_ssj and baby_ssj2, the evade argument falls 70, 65, 55 and the combo
        // argument falls 40, 35, 30. Only the two ssj stages add zanzoken.
        PROFILE.put("saga_gt_baby2", e -> {
            e.setSkillColors(0xC060E0, 0x6A1580);
            e.setEvade(true, 70);
            e.setAllowedCombos(40, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 90, 1.3f, 0xC060E0, 0x6A1580);
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 160, 1.4f, 0xA040C0, 0x4A0A60);
        });
        PROFILE.put("saga_gt_baby_ssj", e -> {
            e.setSkillColors(0xE0A0FF, 0x8030A0);
            e.setZanzoken(1, 100);
            e.setEvade(true, 65);
            e.setAllowedCombos(35, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.METEOR_COMBINATION});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 130, 1.7f, 0xE0A0FF, 0x8030A0);
        });
        PROFILE.put("saga_gt_baby_ssj2", e -> {
            e.setSkillColors(0xF0C0FF, 0x9040B0);
            e.setScaleVal(1.10f);
            e.setZanzoken(1, 80);
            e.setEvade(true, 55);
            e.setWildSense(true, 110);
            e.setAllowedCombos(30, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.METEOR_COMBINATION});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 100, 2.0f, 0xF0C0FF, 0x9040B0);
            e.addKiSkill(DBSagasEntity.KiSkillType.TRIPLE_LASER, 150, 1.4f, 0xD080E0, 0x702090);
            // baby_ssj2 is the only baby stage besides the Oozaru entry that also calls give, here
            // with id 25.
            EnemyTechniqueRegistry.give(e, 25, 170, 2.0f,
                    0xE0A0FF, 0xF0C8FF, 0xFFF0FF);
        });
        PROFILE.put("saga_gt_baby_oozaru", e -> {
            e.setSkillColors(0xFFD040, 0xB08000);
            e.setKiBlastSpeed(1.5f);
            // The baby Oozaru entry sets style 4 directly in its own body. The only other style
            // setter in this map is the andThen step bound to saga_super_cell_max.
            e.setDBZStyle(4);
            e.setAllowedCombos(70, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.OOZARU_ROAR, 200, 2.4f, 0xFFD040, 0xB08000);
            e.addKiSkill(DBSagasEntity.KiSkillType.OOZARU_BEAM, 170, 2.2f, 0xFFE880, 0xC09000);
            // This give call uses id 24. Its three trailing hex values are unrelated to the
            // entry's own setSkillColors pair.
            EnemyTechniqueRegistry.give(e, 24, 240, 2.8f,
                    0xE83820, 0xFF7048, 0xFFD8C0);
        });

        // These one-line entries set only the combo list. They never call setSkillColors, so
        // colors stay whatever the entity held before apply ran.
        PROFILE.put("saga_cl_bacterian", e -> e.setAllowedCombos(110, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC}));
        PROFILE.put("saga_cl_pamput", e -> e.setAllowedCombos(100, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC}));
        // man_wolf and king_chappa set evade and combos without colors or ki skills. Their evade
        // arguments, 150 and 140, are the largest in this map.
        PROFILE.put("saga_cl_man_wolf", e -> {
            e.setEvade(true, 150);
            e.setAllowedCombos(80, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS});
        });
        PROFILE.put("saga_cl_king_chappa", e -> {
            e.setEvade(true, 140);
            e.setAllowedCombos(60, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS, DBSagasEntity.ComboType.METEOR_COMBINATION});
        });
        PROFILE.put("saga_cl_chiaotzu", e -> {
            e.setSkillColors(0xFFE8A0, 0xC09030);
            e.setEvade(true, 120);
            e.setAllowedCombos(75, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR});
            // chiaotzu, mercenary_tao and mercenary_tao2 all call give with id 22 and the same
            // three trailing values. Only the second and third arguments differ: 140 and 0.8f, 90
            // and 1.2f, and 70 and 1.5f.
            EnemyTechniqueRegistry.give(e, 22, 140, 0.8f,
                    0xFFE060, 0xC09020, 0xFFF8C0);
        });
        // This entry and saga_cl_grandpa_gohan share the skill colors, evade 100 and a KAMEHAMEHA
        // skill with matching colors. They differ only in the combo argument (55 against 60) and
        // in KAMEHAMEHA's numbers (150 and 1.3f against 170 and 1.1f).
        PROFILE.put("saga_cl_jackie_chun2", e -> {
            e.setSkillColors(0x9FD8FF, 0x3A6FA8);
            e.setEvade(true, 100);
            e.setAllowedCombos(55, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS});
            e.addKiSkill(DBSagasEntity.KiSkillType.KAMEHAMEHA, 150, 1.3f, 0x9FD8FF, 0x3A6FA8);
        });
        // The gunner and bazooka entries share one gray setSkillColors pair. Their single ki
        // skills pass separate colors of their own.
        PROFILE.put("saga_cl_red_ribbon_soldier_gunner", e -> {
            e.setSkillColors(0xC8C8C8, 0x606060);
            e.setAllowedCombos(140, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_SMALL, 25, 1.6f, 0xFFE080, 0xC08020);
        });
        PROFILE.put("saga_cl_red_ribbon_soldier_bazooka", e -> {
            e.setSkillColors(0xC8C8C8, 0x606060);
            e.setAllowedCombos(160, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 90, 1.2f, 0xFF9040, 0xA04010);
        });
        // general_white, ninja_murasaki and major_metallitron add ki skills without calling
        // setSkillColors. Each skill therefore carries its own color pair, while the entity's
        // general skill colors are left unchanged.
        PROFILE.put("saga_cl_general_white", e -> {
            e.setAllowedCombos(95, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_SMALL, 35, 1.5f, 0xFFE080, 0xC08020);
        });
        PROFILE.put("saga_cl_ninja_murasaki", e -> {
            e.setEvade(true, 100);
            e.setAllowedCombos(70, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS});
            e.addKiSkill(DBSagasEntity.KiSkillType.KIENZAN, 60, 1.4f, 0xB0B0B0, 0x505050);
        });
        PROFILE.put("saga_cl_major_metallitron", e -> {
            e.setAllowedCombos(150, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 120, 1.0f, 0xFF6020, 0x902000);
        });
        // buyon's combo argument of 200 is the largest setAllowedCombos value in this map.
        PROFILE.put("saga_cl_buyon", e -> e.setAllowedCombos(200, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC}));
        PROFILE.put("saga_cl_mercenary_tao", e -> {
            e.setSkillColors(0xFFE060, 0xC09020);
            e.setEvade(true, 100);
            e.setAllowedCombos(60, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS});
            EnemyTechniqueRegistry.give(e, 22, 90, 1.2f,
                    0xFFE060, 0xC09020, 0xFFF8C0);
        });
        // The tao2 entry changes tao's skill colors and lowers evade from 100 to 80. It adds
        // METEOR_COMBINATION but keeps the same give id and trailing values.
        PROFILE.put("saga_cl_mercenary_tao2", e -> {
            e.setSkillColors(0xC0D8FF, 0x5070A0);
            e.setEvade(true, 80);
            e.setAllowedCombos(50, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS, DBSagasEntity.ComboType.METEOR_COMBINATION});
            EnemyTechniqueRegistry.give(e, 22, 70, 1.5f,
                    0xFFE060, 0xC09020, 0xFFF8C0);
        });
        PROFILE.put("saga_cl_general_blue", e -> {
            e.setSkillColors(0x80B0FF, 0x304080);
            e.setEvade(true, 90);
            e.setAllowedCombos(65, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 110, 1.1f, 0x80B0FF, 0x304080);
        });
        // cymbal and king_piccolo share the same setSkillColors pair. Only king_piccolo adds evade
        // and skills.
        PROFILE.put("saga_cl_cymbal", e -> {
            e.setSkillColors(0x9060C0, 0x402060);
            e.setAllowedCombos(80, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR});
        });
        PROFILE.put("saga_cl_king_piccolo", e -> {
            e.setSkillColors(0x9060C0, 0x402060);
            e.setEvade(true, 80);
            e.setAllowedCombos(50, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR, DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 130, 1.6f, 0x9060C0, 0x402060);
            // The first of the three trailing values here equals the setSkillColors base color of
            // saga_cl_giant_piccolo, not this entry's own purple pair.
            EnemyTechniqueRegistry.give(e, 28, 160, 2.0f,
                    0x8ABF5A, 0xB8E888, 0xE8FFD0);
        });
        // king_piccolo2 has the longest combo list in this map, with four types. Both of its ki
        // skills reuse the setSkillColors pair.
        PROFILE.put("saga_cl_king_piccolo2", e -> {
            e.setSkillColors(0xA070D0, 0x502878);
            e.setEvade(true, 60);
            e.setAllowedCombos(40, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR, DBSagasEntity.ComboType.RAPID_KICKS, DBSagasEntity.ComboType.METEOR_COMBINATION});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 100, 2.0f, 0xA070D0, 0x502878);
            e.addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 150, 1.4f, 0xA070D0, 0x502878);
        });
        PROFILE.put("saga_cl_vampire", e -> {
            e.setEvade(true, 110);
            e.setAllowedCombos(75, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR});
        });
        PROFILE.put("saga_cl_devil", e -> {
            e.setSkillColors(0xE04060, 0x701020);
            e.setAllowedCombos(85, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC});
            e.addKiSkill(DBSagasEntity.KiSkillType.KI_LASER, 120, 1.2f, 0xE04060, 0x701020);
        });
        PROFILE.put("saga_cl_grandpa_gohan", e -> {
            e.setSkillColors(0x9FD8FF, 0x3A6FA8);
            e.setEvade(true, 100);
            e.setAllowedCombos(60, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS});
            e.addKiSkill(DBSagasEntity.KiSkillType.KAMEHAMEHA, 170, 1.1f, 0x9FD8FF, 0x3A6FA8);
        });
    }

    /**
     * The class has only static members, so the private constructor means it is never
     * instantiated.
     */
    private CombatProfiles() {}

    /** Applies the signature loadout for this registry path; no-op when none. */
    public static void apply(String registryName, DBSagasEntity entity) {
        // An unknown name finds no entry and returns null. So does a null name, since
        // LinkedHashMap accepts null lookups and no null key is ever stored. An alias whose source
        // was missing at registration also yields null.
        Consumer<DBSagasEntity> profile = PROFILE.get(registryName);
        // A null result means no setter runs and nothing is reported. If a profile exists but
        // entity is null, the lambda's first method call throws a NullPointerException.
        if (profile != null) profile.accept(entity);
    }
}
