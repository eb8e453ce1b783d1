// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.ExecuteActionC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import java.util.Locale;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.actionmode.StackFormModeHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * The action key: {@code PERFORM} does the selected action mode's action at once - in form mode the next form, in
 * stack mode the next stack form, which is refused as not stackable where it may not join the worn form;
 * {@code NEXT_MODE} goes on to the next action mode.
 */
public class ExecuteActionC2S implements ServerboundMessage {
    public enum Action { PERFORM, NEXT_MODE }

    private final Action action;

    public ExecuteActionC2S(Action action) {
        this.action = action;
    }

    @Override
    public void handle(ServerPlayer sender) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        boolean changed;
        if (action == Action.NEXT_MODE) {
            ActionMode[] modes = ActionMode.values();
            ActionMode next = modes[(data.getStatus().getSelectedAction().ordinal() + 1) % modes.length];
            data.getStatus().setSelectedAction(next);
            sender.m_5661_(Component.m_237115_("message.dragonminez.action_mode." + next.name().toLowerCase(Locale.ROOT)), true);
            changed = true;
        } else {
            changed = switch (data.getStatus().getSelectedAction()) {
                case FORM -> transform(sender, data);
                case STACK -> instantTransformStackForm(sender, data);
                default -> false;
            };
        }
        if (changed) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(sender), sender);
    }

    /** Into the next form of the target group, when it is open to him (FormChangeEvent, which may refuse it). */
    private static boolean transform(ServerPlayer sender, StatsData data) {
        FormConfig.FormData next = TransformationsHelper.getNextAvailableForm(data);
        if (next == null) return false;
        Character character = data.getCharacter();
        String group = TransformationsHelper.getTransformTargetGroup(data);
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(sender, character.getActiveFormGroup(),
                character.getActiveForm(), group, next.getName(), true))) return false;
        character.setActiveForm(group, next.getName());
        return true;
    }

    /** Into the next stack form at once; where it may not join the worn form he is told it is not stackable. */
    private static boolean instantTransformStackForm(ServerPlayer sender, StatsData data) {
        FormConfig.FormData stack = TransformationsHelper.getNextAvailableStackForm(data);
        if (stack == null) return false;
        String group = StackFormModeHandler.stackGroup(data.getCharacter());
        if (!StackFormModeHandler.canStack(data, stack, group)) {
            sender.m_5661_(Component.m_237115_("message.dragonminez.form.not_stackable"), true);
            return false;
        }
        data.getCharacter().setActiveStackForm(group, stack.getName());
        return true;
    }
}
