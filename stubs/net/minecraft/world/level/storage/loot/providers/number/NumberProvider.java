// Stand-in for Minecraft's NumberProvider: a number drawn when loot is rolled.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public interface NumberProvider {
    // getFloat
    float m_142688_(RandomSource random);

    // getInt
    default int m_142683_(RandomSource random) {
        return Math.round(m_142688_(random));
    }
}
