/*
 * Drives three particle types from one client-side class through a Mode. STABLE and CORE live 7
 * ticks at a fixed size, while DISSIPATE lives longer, holds briefly, then fades and grows.
 * registerProviders, on Forge's client-only mod event bus, binds each type to a Provider carrying
 * its mode. The spawn height y picks both the tint of non-CORE particles, via colorForY over
 * LAYER_COLORS, and the DISSIPATE lifetime, via dissipateLifetime; both group heights into
 * four-block layers. CORE particles are white.
 */
package com.garrevan.enchant.client;

import com.garrevan.enchant.ModParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "garrevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StableFormationParticle extends TextureSheetParticle {
    private static final int STABLE_LIFETIME_TICKS = 7;
    private static final int DISSIPATE_HOLD_TICKS = 6;
    private static final int DISSIPATE_BASE_LIFETIME_TICKS = 24;
    private static final int DISSIPATE_LAYER_LIFETIME_STEP = 4;
    private static final float QUAD_SIZE = 0.30F;
    private static final float DISSIPATE_SIZE_GROWTH = 0.12F;
    /**
     * Twenty rows of three tint channels. colorForY steps through them one row per four-block
     * layer, so the pattern repeats every 80 blocks of height.
     */
    private static final float[][] LAYER_COLORS = {
            {0.30F, 0.96F, 1.00F},
            {0.24F, 0.88F, 1.00F},
            {0.18F, 0.76F, 1.00F},
            {0.14F, 0.64F, 1.00F},
            {0.16F, 0.52F, 1.00F},
            {0.22F, 0.42F, 1.00F},
            {0.32F, 0.34F, 1.00F},
            {0.46F, 0.30F, 1.00F},
            {0.60F, 0.28F, 1.00F},
            {0.74F, 0.28F, 1.00F},
            {0.86F, 0.32F, 0.98F},
            {0.96F, 0.36F, 0.90F},
            {1.00F, 0.44F, 0.78F},
            {1.00F, 0.54F, 0.66F},
            {1.00F, 0.62F, 0.52F},
            {1.00F, 0.72F, 0.40F},
            {1.00F, 0.82F, 0.32F},
            {1.00F, 0.90F, 0.30F},
            {1.00F, 0.96F, 0.44F},
            {1.00F, 1.00F, 0.74F}
    };

    private final SpriteSet sprites;
    private final Mode mode;

    private StableFormationParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            SpriteSet sprites,
            Mode mode
    ) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.mode = mode;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        // The lifetime is computed once, from the spawn y.
        this.f_107225_ = mode == Mode.DISSIPATE ? dissipateLifetime(y) : STABLE_LIFETIME_TICKS;
        this.f_107663_ = QUAD_SIZE;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107219_ = false;
        this.f_107230_ = 1.0F;
        if (mode == Mode.CORE) {
            this.m_107253_(1.0F, 1.0F, 1.0F);
        } else {
            float[] color = colorForY(y);
            this.m_107253_(color[0], color[1], color[2]);
        }
        this.m_108339_(this.sprites);
    }

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.STABLE_FORMATION.get(), sprites -> new Provider(sprites, Mode.STABLE));
        event.registerSpriteSet(ModParticles.STABLE_FORMATION_CORE.get(), sprites -> new Provider(sprites, Mode.CORE));
        event.registerSpriteSet(ModParticles.STABLE_FORMATION_DISSIPATE.get(), sprites -> new Provider(sprites, Mode.DISSIPATE));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Once the counter reaches the lifetime, the tick leaves f_107230_ and the size as they
        // were.
        if (this.f_107224_ >= this.f_107225_) {
            return;
        }

        if (this.mode == Mode.DISSIPATE) {
            // Holds for a few ticks, then fades out while growing
            float fadeProgress = (float) (this.f_107224_ - DISSIPATE_HOLD_TICKS) / (this.f_107225_ - DISSIPATE_HOLD_TICKS);
            fadeProgress = Mth.m_14036_(fadeProgress, 0.0F, 1.0F);
            this.f_107230_ = 1.0F - fadeProgress;
            this.f_107663_ = QUAD_SIZE + DISSIPATE_SIZE_GROWTH * fadeProgress;
        } else {
            this.f_107230_ = 1.0F;
            this.f_107663_ = QUAD_SIZE;
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    private enum Mode {
        STABLE,
        CORE,
        DISSIPATE
    }

    // Lifetime varies per 4-block layer so layers dissipate at staggered times
    private static int dissipateLifetime(double y) {
        // Math.round returns a long, which is narrowed to int, and floorDiv and floorMod keep
        // negative heights in the same 0..4 cycle. y = 13.6 rounds to 14, giving layer 3 and a
        // lifetime of 24 + 3×4 = 36. y = -3 gives layer -1, variation 4 and a lifetime of 40.
        // Results span 24 to 40.
        int layer = Math.floorDiv((int) Math.round(y), 4);
        int variation = Math.floorMod(layer, 5);
        return DISSIPATE_BASE_LIFETIME_TICKS + variation * DISSIPATE_LAYER_LIFETIME_STEP;
    }

    private static float[] colorForY(double y) {
        // Uses the same layer grouping as dissipateLifetime. floorMod keeps the index in 0..19 for
        // negative heights, so y = -3 (layer -1) takes the last row and y = 13.6 (layer 3) takes
        // the fourth.
        int layer = Math.floorDiv((int) Math.round(y), 4);
        return LAYER_COLORS[Math.floorMod(layer, LAYER_COLORS.length)];
    }

    private static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final Mode mode;

        private Provider(SpriteSet sprites, Mode mode) {
            this.sprites = sprites;
            this.mode = mode;
        }

        @Override
        public StableFormationParticle m_6966_(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xSpeed,
                double ySpeed,
                double zSpeed
        ) {
            return new StableFormationParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.mode);
        }
    }
}
