package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.divine.DestroyerPlanetBuilder;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * Decides when a ki blast must not break blocks: an ally's blast while allies may not
 * break blocks, any blast on Beerus' planet while it is protected, and any blast in one
 * of the ring worlds.
 */
public final class KiGriefGuard {

    /** How many projectile owners are followed to find who fired a blast. */
    private static final int OWNER_HOPS = 4;

    private KiGriefGuard() {}

    /**
     * True when the hit must not damage the landscape.
     *
     * @param fromAlly       the blast came from an ally ({@link #allyBlast})
     * @param alliesBreak    the server owner allows allies to break blocks
     * @param onBeerusPlanet the world is Beerus' planet
     * @param guardedPlanet  the owner asks that Beerus' planet be left untouched
     */
    static boolean spares(boolean fromAlly, boolean alliesBreak, boolean onBeerusPlanet, boolean guardedPlanet) {
        // The two rules are independent. A player's blast on a protected Beerus' planet is spared,
        // and an ally's blast is spared in any world while allies may not break blocks.
        return (fromAlly && !alliesBreak) || (onBeerusPlanet && guardedPlanet);
    }

    /**
     * The rule applied to a world and the entity behind a hit; never spares on the client.
     */
    public static boolean spares(Level level, Entity source) {
        // On the client the answer is always false, so the decision is taken only on the server.
        if (level == null || level.m_5776_()) return false;
        return spares(allyBlast(source),
                SparkingServerConfig.alliesBreakBlocks(),
                DestroyerPlanetBuilder.isPlanet(level),
                SparkingServerConfig.beerusPlanetProtected())
                // the ring worlds are never broken
                || ringWorld(level);
    }

    /** One of the ring worlds. */
    static boolean ringWorld(Level level) {
        return SuperScenes.RINGS.contains(level.m_46472_().m_135782_());
    }

    static boolean allyBlast(Entity source) {
        // follow projectiles back to their owner, a few hops at most
        Entity walk = source;
        // At most four owners are followed, so a long chain of projectiles owning projectiles
        // still ends. A null owner ends the walk at once.
        for (int hops = 0; walk instanceof Projectile shot
                && hops < OWNER_HOPS; hops++) {
            walk = shot.m_19749_();
        }
        return walk instanceof CompanionBody
                || AllyFight.isAlly(walk);
    }

    /**
     * The rule without a world or a config under it.
     */
    static List<String> check() {
        List<String> out = new ArrayList<>();
        // Each rule is checked on both sides: spared when it applies, left to DragonMineZ when the
        // config turns it off.
        if (!spares(true, false, false, true) || spares(true, true, false, true))
            out.add("ki grief: an ally's blast is not spared exactly while alliesBreakBlocks is off");
        if (spares(false, false, false, true) || spares(false, true, false, false))
            out.add("ki grief: a player's or an enemy's blast off Beerus' planet is not left to DragonMineZ");
        if (!spares(false, true, true, true) || spares(false, true, true, false))
            out.add("ki grief: Beerus' planet is not spared exactly while beerusPlanetProtected is on");
        // a hit without a source is not an ally's
        if (allyBlast(null))
            out.add("ki grief: a blast without a source counts as an ally's");
        return out;
    }
}
