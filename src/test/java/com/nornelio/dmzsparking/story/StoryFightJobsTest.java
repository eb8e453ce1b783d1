/*
 * Drives AllyFight directly on mobs made in the overworld. Step marks a mob as Dev's ally against
 * a list of foes, after which a killing blow from a foe leaves it down in AllyFight.DOWNED instead
 * of dead. A senzu used on a downed ally through the host's interact line stands it up at full
 * health. A second test spawns two DragonMineZ saga fighters to check that an ally's beam and
 * strike skip the usual clashes.
 */
package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Story fights: downed story allies and their senzu, giving up while not down. */
class StoryFightJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    private static Mob mob() {
        // Made but not added to the level; the first test adds the ally only when Dev has to reach
        // him.
        return (Mob) EntityType.f_147034_.m_20615_(host.server().m_129783_());
    }

    /** Dev right-clicks the nearest glow squid (the body) with the given stack in his main hand, as the host's line does. */
    private static String use(ItemStack stack) {
        host.player().m_21008_(InteractionHand.MAIN_HAND, stack);
        return host.run("interact glow_squid");
    }

    @Test
    void allyGoesDownAndASenzuBringsHimBack() {
        var dev = host.player();
        Mob ally = mob();
        Mob other = mob();
        Mob foe = mob();
        AllyFight.step(ally, dev.m_20148_(), List.of(foe));
        AllyFight.step(other, dev.m_20148_(), List.of(foe));
        float max = ally.m_21233_();
        // A fresh mob is not in the ally's foe list, so its hit is refused.
        assertFalse(ally.m_6469_(new DamageSource(DamageTypes.f_268566_, mob()), max * 5), "a stranger hit the ally");
        // Five times full health would kill outright; from a listed foe it downs the ally instead.
        ally.m_6469_(new DamageSource(DamageTypes.f_268566_, foe), max * 5);
        other.m_6469_(new DamageSource(DamageTypes.f_268566_, foe), max * 5);
        assertFalse(ally.m_21224_(), "the ally died");
        assertTrue(AllyFight.DOWNED.contains(ally.m_20148_()) && AllyFight.DOWNED.contains(other.m_20148_()),
                "the allies are not down");

        // Placed one block east of Dev and added to the level, so the host's interact line finds
        // him as the nearest.
        ally.m_6034_(dev.m_20185_() + 1, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(ally);
        String told = use(new ItemStack(Items.f_42398_));
        assertFalse(told.contains("Ally up"), told);
        // An item other than a senzu leaves the ally down.
        assertTrue(AllyFight.DOWNED.contains(ally.m_20148_()), "a plain item revived the ally");

        told = use(new ItemStack(MainItems.SENZU_BEAN.get()));
        assertTrue(told.contains("Ally up:"), told);
        assertFalse(AllyFight.DOWNED.contains(ally.m_20148_()), "the senzu did not revive");
        assertTrue(ally.m_21223_() == max, "the revived ally is not at full health");
        // Only the clicked ally stands up; the other, never added to the world, stays down.
        assertTrue(AllyFight.DOWNED.contains(other.m_20148_()), "the second ally stood up too");
        ally.m_146870_();

        // A mob no step has touched dies from the same blow, so going down instead of dying
        // applies to allies only.
        Mob plain = mob();
        plain.m_6469_(new DamageSource(DamageTypes.f_268566_, mob()), max * 5);
        assertTrue(plain.m_21224_(), "a mob that is nobody's ally went down instead of dying");
    }

    /** An ally fights outside DragonMineZ' clashes: his beam passes his foe's and his strike meets none. */
    @Test
    void allyBeamAndStrikeDoNotClash() {
        var dev = host.player();
        var level = dev.m_284548_();
        DBSagasEntity ally = MainEntities.SAGA_TIEN_EARLY.get().m_20615_(level);
        DBSagasEntity foe = MainEntities.SAGA_TIEN_EARLY.get().m_20615_(level);
        // Twelve blocks apart on x, with the ally at yaw -90 facing east and the foe at 90 facing
        // west, straight at each other.
        ally.m_7678_(dev.m_20185_() - 6, dev.m_20186_(), dev.m_20189_() + 6, -90, 0);
        foe.m_7678_(dev.m_20185_() + 6, dev.m_20186_(), dev.m_20189_() + 6, 90, 0);
        level.m_7967_(ally);
        level.m_7967_(foe);
        AllyFight.step(ally, dev.m_20148_(), List.of(foe));
        ally.m_6710_(foe);
        foe.m_6710_(ally);
        // Both fire a Kamehameha at the other, as the ally's shot does (DragonMineZ' cast).
        ally.startCasting(DBSagasEntity.KiSkillType.KAMEHAMEHA.getId());
        foe.startCasting(DBSagasEntity.KiSkillType.KAMEHAMEHA.getId());
        // Forty-five ticks for both casts to fire and the beams to meet; a hurt foe means the
        // ally's beam went through.
        String told = host.run("tick 45");
        assertTrue(foe.m_21223_() < foe.m_21233_(), "the ally's beam was held by the foe's:\n" + told);
        // Leftover beams are removed so they cannot hit or push anyone during the strike check;
        // /kill needs op.
        for (String line : new String[]{"op", "/kill @e[type=dragonminez:ki_wave]", "deop"}) host.run(line);
        // The foe strikes the ally, who strikes back at once: no strike clash throws either back.
        foe.m_6034_(ally.m_20185_() + 1.5, ally.m_20186_(), ally.m_20189_());
        host.run("tick 20");
        var allyMoving = ally.m_20184_();
        var foeMoving = foe.m_20184_();
        foe.m_7327_(ally);
        ally.m_7327_(foe);
        // Unchanged motion after both strikes shows neither was thrown back by a clash.
        assertTrue(ally.m_20184_().equals(allyMoving) && foe.m_20184_().equals(foeMoving), "the strikes clashed");
        ally.m_146870_();
        foe.m_146870_();
    }
}
