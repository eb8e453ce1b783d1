// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiType (Minecraft can't be had here).
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (a job site, a bed, a bell...). */
public record PoiType(int maxTickets, int validRange) {
}
