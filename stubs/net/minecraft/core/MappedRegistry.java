// Stand-in for Minecraft's MappedRegistry: values by key in a map.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceKey<T>, T> values = new LinkedHashMap<>();

    public void register(ResourceKey<T> key, T value) {
        // Duplicates overwrite here; Minecraft's registry throws on a duplicate key.
        values.put(key, value);
    }

    @Override
    public Holder<T> m_246971_(ResourceKey<T> key) {
        T value = values.get(key);
        if (value == null) {
            throw new IllegalStateException("Missing key in registry: " + key);
        }
        return new Holder.Reference<>(key, value);
    }
}
