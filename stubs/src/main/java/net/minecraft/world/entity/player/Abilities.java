// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Abilities (Minecraft can't be had here).
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.GameType;

/** What a player may do: be hurt, fly, build instantly, and how fast it flies and walks. */
public class Abilities {
    /** Invulnerable. */
    public boolean f_35934_;
    /** Flying now. */
    public boolean f_35935_;
    /** May fly. */
    public boolean f_35936_;
    /** Builds instantly (creative). */
    public boolean f_35937_;
    /** May build. */
    public boolean f_35938_ = true;
    /** Copies of f_35935_ and f_35937_ under their mapped names, refreshed by {@link #syncNames()}. */
    public boolean flying;
    public boolean instabuild;
    private float flyingSpeed = 0.05f;
    private float walkingSpeed = 0.1f;

    /** Copies the flags into their mapped-name fields (after changes and each player tick). */
    public void syncNames() {
        flying = f_35935_;
        instabuild = f_35937_;
    }

    /** Sets the abilities that come with a game mode. */
    void applyGameMode(GameType mode) {
        boolean creative = mode == GameType.CREATIVE;
        boolean spectator = mode == GameType.SPECTATOR;
        f_35936_ = creative || spectator;
        f_35937_ = creative;
        f_35934_ = creative || spectator;
        f_35938_ = mode == GameType.SURVIVAL || creative;
        if (spectator) {
            f_35935_ = true;
        } else if (!creative) {
            f_35935_ = false;
        }
        syncNames();
    }

    public void m_35945_(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.m_128379_("invulnerable", f_35934_);
        a.m_128379_("flying", f_35935_);
        a.m_128379_("mayfly", f_35936_);
        a.m_128379_("instabuild", f_35937_);
        a.m_128379_("mayBuild", f_35938_);
        a.m_128350_("flySpeed", flyingSpeed);
        a.m_128350_("walkSpeed", walkingSpeed);
        tag.m_128365_("abilities", a);
    }

    public void m_35950_(CompoundTag tag) {
        if (tag.m_128425_("abilities", 10)) {
            CompoundTag a = tag.m_128469_("abilities");
            f_35934_ = a.m_128471_("invulnerable");
            f_35935_ = a.m_128471_("flying");
            f_35936_ = a.m_128471_("mayfly");
            f_35937_ = a.m_128471_("instabuild");
            if (a.m_128425_("flySpeed", 99)) {
                flyingSpeed = a.m_128457_("flySpeed");
                walkingSpeed = a.m_128457_("walkSpeed");
            }
            if (a.m_128425_("mayBuild", 1)) {
                f_35938_ = a.m_128471_("mayBuild");
            }
            syncNames();
        }
    }
}
