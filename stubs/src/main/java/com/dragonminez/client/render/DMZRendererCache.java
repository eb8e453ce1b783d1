// Stand-in for DragonMineZ's com.dragonminez.client.render.DMZRendererCache (DragonMineZ can't be had here).
package com.dragonminez.client.render;

import com.dragonminez.client.model.DMZPlayerModel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** The player body renderers, one per player (or NPC puppet), made on first use from the renderer context. */
public class DMZRendererCache {
    /** Marks a client-side player that stands in for an NPC body. */
    public interface NpcPuppet {
    }

    private static EntityRendererProvider.Context context;
    private static final Map<UUID, DMZPlayerRenderer<?>> THIRD_PERSON = new ConcurrentHashMap<>();

    /** Set when the entity renderers are (re)built. */
    public static void setContext(EntityRendererProvider.Context ctx) {
        context = ctx;
        THIRD_PERSON.clear();
    }

    public static EntityRendererProvider.Context getContext() {
        return context;
    }

    /** The third-person renderer of the player's race body; null before the renderer context is known. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static DMZPlayerRenderer getTPRenderer(AbstractClientPlayer player) {
        if (context == null || player == null) return null;
        return THIRD_PERSON.computeIfAbsent(player.m_20148_(), id -> new DMZPlayerRenderer(context, new DMZPlayerModel("human", "")));
    }

    public static void evict(UUID player) {
        THIRD_PERSON.remove(player);
    }
}
