// Stand-in for Minecraft's RandomSource: a seedable java.util.Random behind the calls this mod makes.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    protected RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource m_216327_() { return new RandomSource(System.nanoTime()); }
    public static RandomSource m_216335_(long seed) { return new RandomSource(seed); }
    // setSeed
    public void m_188584_(long seed) { random.setSeed(seed); }

    public boolean m_188499_() { return random.nextBoolean(); }
    public double m_188500_() { return random.nextDouble(); }
    public float m_188501_() { return random.nextFloat(); }
    public int m_188503_(int bound) { return random.nextInt(bound); }
    public double m_188583_() { return random.nextGaussian(); }
    public double nextDouble() { return m_188500_(); }
}
