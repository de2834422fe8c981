// Stand-in for Minecraft's UniformGenerator: a number drawn uniformly between two bounds.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public final class UniformGenerator implements NumberProvider {
    private final float min;
    private final float max;

    private UniformGenerator(float min, float max) {
        this.min = min;
        this.max = max;
    }

    // between
    public static UniformGenerator m_165780_(float min, float max) {
        return new UniformGenerator(min, max);
    }

    @Override
    public float m_142688_(RandomSource random) {
        return min + random.m_188501_() * (max - min);
    }

    // getInt: a whole number from floor(min) to floor(max), both included
    @Override
    public int m_142683_(RandomSource random) {
        int low = (int) Math.floor(min);
        int high = (int) Math.floor(max);
        return low >= high ? low : low + random.m_188503_(high - low + 1);
    }
}
