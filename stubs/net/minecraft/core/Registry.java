// Stand-in for Minecraft's Registry: values by key, as the mod reads them through registryAccess().
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Registry<T> {
    // getHolderOrThrow
    Holder<T> m_246971_(ResourceKey<T> key);
}
