package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.SaiyanResident;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * <h1>Survivors standing in a scene</h1>
 *
 * <p>A survivor lasts only while its scene holds it, is hurt only by the
 * void or a kill, and is never saved with the world.</p>
 */
public class SceneCivilian extends SaiyanResident {
    /** The rules of the survivors and their looks. */
    static final class Rules {
        /** The four survivor looks. */
        static final List<SaiyanLook> LOOKS = List.of(
                new SaiyanLook(4, 0x222629, 0xE8B593, 1, false, "capsule_corp_armor", "", 1.00F),
                new SaiyanLook(17, 0x4A2E1B, 0xFFD3C9, 1, true, "orange_high_armor", "", 0.96F),
                new SaiyanLook(15, 0x3B2A1E, 0x8D5A3B, 2, false, "", "", 1.03F),
                new SaiyanLook(27, 0x26222A, 0xD9A07B, 2, true, "age1000_armor", "", 0.98F));

        /** Survivors are not saved. */
        static final boolean SAVED = false;

        /**
         * No instances; Rules only groups the constants and predicates.
         */
        private Rules() { }

        /** A survivor stays only while its scene holds it. */
        static boolean stays(boolean heldByScene) { return heldByScene; }

        /** Void and killing reach him - nothing else does. */
        static boolean harmedBy(boolean voidOrKill) { return voidOrKill; }

        /** The look of a survivor, cycling the four. */
        static SaiyanLook look(int i) {
            // floorMod keeps the index in 0 to 3 even for a negative i. Example: look(4) and
            // look(0) both give the first look, and look(-1) gives the fourth.
            return LOOKS.get(Math.floorMod(i, LOOKS.size()));
        }

        /** Checks the rules; returns the problems found. */
        static List<String> problems() {
            List<String> out = new ArrayList<>();
            // The cycling in look() and the probe look(4) == LOOKS.get(0) both assume exactly four
            // looks.
            if (LOOKS.size() != 4) {
                out.add("future civilians: not four survivors");
            }
            for (SaiyanLook l : LOOKS) {
                // No survivor wears a named figure's hair or armour.
                if (List.of(1, 2, 8, 11).contains(l.hairId())
                        || l.armor().contains("goku") || l.armor().contains("vegeta")
                        || l.armor().contains("trunks") || l.armor().contains("gohan")) {
                    out.add("future civilians: a survivor wears a named figure's"
                            + " hair or armour (" + l.hairId() + ", " + l.armor() + ")");
                }
            }
            // stays and harmedBy pass their argument straight through; these probes pin that. They
            // also require SAVED to stay false.
            if (stays(SAVED) || !stays(true)
                    || harmedBy(false) || !harmedBy(true) || look(4) != LOOKS.get(0)) {
                out.add("future civilians: a survivor is saved, outlasts its"
                        + " scene, can be hurt, or the looks do not cycle");
            }
            return out;
        }
    }

    public SceneCivilian(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Starts in the first look until dress picks another.
        setLook(Rules.look(0));
    }

    /** Dresses him in the i-th look, cycling the four. */
    void dress(int i) {
        setLook(Rules.look(i));
    }

    @Override
    public String puppetRace() {
        return "human";
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Every ten ticks on the server: gone once his scene no longer holds him.
        if (!m_9236_().f_46443_ && f_19797_ % 10 == 0) {
            // An empty key means no scene holds him, so he is removed.
            String key = getPersistentData().m_128461_("dmzsparking.classicCast");
            // He is removed unless ClassicScenes.figure returns this very entity for the key.
            // Another entity registered under the same key also removes him.
            if (!Rules.stays(!key.isEmpty() && ClassicScenes.figure(
                    (ServerLevel) m_9236_(), key) == this)) {
                m_146870_();
            }
        }
    }

    @Override
    protected void m_8099_() {
        // Only FloatGoal is registered, at priority 0, and no other goal.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
    }

    @Override
    protected void m_8024_() {
        // No server-side AI step of his own.
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Interaction is consumed without effect.
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Short-circuits: any other damage source returns false without calling super.
        return Rules.harmedBy(source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286979_))
                && super.m_6469_(source, amount);
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }
}
