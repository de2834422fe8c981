// Stand-in for Minecraft's ItemProperties: model property functions per item.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {
    }

    public static synchronized void register(Item item, ResourceLocation name, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, key -> new HashMap<>()).put(name, function);
    }

    public static synchronized ClampedItemPropertyFunction m_117829_(Item item, ResourceLocation name) {
        // Has no generic properties shared by all items, which Minecraft's lookup checks first.
        return PROPERTIES.getOrDefault(item, Map.of()).get(name);
    }
}
