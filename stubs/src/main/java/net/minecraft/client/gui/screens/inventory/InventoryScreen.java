// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.InventoryScreen (Minecraft can't be had here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;

/** The player's inventory; also draws entities in GUIs (nothing is drawn here). */
public class InventoryScreen extends EffectRenderingInventoryScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.f_36095_, player.m_150109_(), Component.m_237115_("container.crafting"));
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    /**
     * The body is empty in this stub, so nothing is drawn; Minecraft's method renders the entity
     * at the given position, scale and rotations.
     */
    public static void renderEntityInInventory(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose,
            Quaternionf cameraOrientation, LivingEntity entity) {
    }

    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose,
            Quaternionf cameraOrientation, LivingEntity entity) {
        renderEntityInInventory(graphics, x, y, scale, pose, cameraOrientation, entity);
    }

    /**
     * The body is empty here; Minecraft's method draws the entity turned toward the mouse.
     */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int x, int y, int scale, float mouseX,
            float mouseY, LivingEntity entity) {
    }

    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY,
            LivingEntity entity) {
        renderEntityInInventoryFollowsMouse(graphics, x, y, scale, mouseX, mouseY, entity);
    }
}
