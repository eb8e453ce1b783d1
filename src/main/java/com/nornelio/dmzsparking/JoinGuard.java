package com.nornelio.dmzsparking;

import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Laesst die eigenen Arena-Figuren in die Welt, auch wenn ein anderer Handler ihr Erscheinen abgelehnt hat.
 *
 * <p>
 * Ein abgebrochenes Event wird wieder freigegeben, und eine bereits als entfernt markierte Figur wird zurueckgesetzt.
 */
@Mod.EventBusSubscriber(modid = DMZSparking.MOD_ID)
public final class JoinGuard {

    /**
     * Tags der Figuren, die immer durchgelassen werden.
     */
    private static final Set<String> ARENA_FIGURES = Set.of("dmzsparking.tournament_announcer");

    private JoinGuard() {
    }

    /**
     * Hebt eine Ablehnung der eigenen Figuren wieder auf.
     *
     * <p>
     * LOWEST, damit alle anderen Handler vorher gelaufen sind. receiveCanceled, damit auch bereits abgebrochene Events ankommen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void letThrough(EntityJoinLevelEvent incoming) {
        if (incoming.getLevel().m_5776_()) {
            return;
        }

        Entity entity = incoming.getEntity();
        // An entity is ours only if it carries at least one tag from ARENA_FIGURES. Any other
        // entity's rejection is left as it is.
        boolean ours = entity.m_19880_().stream().anyMatch(ARENA_FIGURES::contains);
        if (!ours) {
            return;
        }
        // There is only something to undo if the event was cancelled or the entity already reports
        // m_213877_.
        if (!incoming.isCanceled() && !entity.m_213877_()) {
            return;
        }

        // Both conditions are undone separately. An uncancelled event whose entity is still
        // flagged would leave the figure out anyway.
        incoming.setCanceled(false);
        if (entity.m_213877_()) {
            revert(entity);
        }

        DMZSparking.LOGGER.debug("[Join] {} was rejected and let in again (tags {}). The cause is usually dmzcombatremade's StructureSpawnGuard: it blocks whole columns above DMZ structures.", entity.m_6095_(), entity.m_19880_());
    }

    /**
     * Setzt die Entfernt-Markierung per Reflexion zurueck, unter obfuskiertem oder lesbarem Namen.
     */
    private static void revert(Entity incoming) {
        // m_146912_ is tried first, then unsetRemoved. A missing method moves on to the next name;
        // any other failure logs an error and stops.
        for (String name : new String[]{"m_146912_", "unsetRemoved"}) {
            try {
                Method method = Entity.class.getDeclaredMethod(name);
                method.setAccessible(true);
                method.invoke(incoming);
                return;
            } catch (NoSuchMethodException ignored) {
                // naechster Name
            } catch (Exception failure) {
                DMZSparking.LOGGER.error("[Join] {} could not be revived ({}): {}", incoming.m_6095_(), name, failure.toString());
                return;
            }
        }
        // This is reached only when neither name exists. The event stays uncancelled, but the
        // entity keeps its flag.
        DMZSparking.LOGGER.error("[Join] {} could not be revived: neither m_146912_ nor unsetRemoved is present. Did Minecraft rename the method?", incoming.m_6095_());
    }
}
