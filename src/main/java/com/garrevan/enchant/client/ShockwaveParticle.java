/*
 * Provides one client-side particle class for three shockwave types that differ only in lifetime.
 * registerProviders, on Forge's client-only mod event bus, gives each type a Provider holding its
 * own tick count, and m_6966_ forwards that count to the constructor. All three share the 0.18
 * size and the same tint. On each tick before the lifetime ends, m_5989_ calls m_108339_ again
 * with the stored sprite set and sets f_107230_ to fall linearly from 1 toward 0.
 */
package com.garrevan.enchant.client;

import com.garrevan.enchant.ModParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "garrevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ShockwaveParticle extends TextureSheetParticle {
    /**
     * Tick counts for SHOCKWAVE, POLAR_SHOCKWAVE and VOID_SHOCKWAVE respectively; a shorter count
     * makes the fall of f_107230_ in m_5989_ steeper.
     */
    private static final int DEFAULT_LIFETIME_TICKS = 11;
    private static final int POLAR_LIFETIME_TICKS = 6;
    private static final int VOID_LIFETIME_TICKS = 5;

    /**
     * Stored because m_5989_ passes it to m_108339_ on every tick, not only at construction.
     */
    private final SpriteSet sprites;

    private ShockwaveParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            SpriteSet sprites,
            int lifetimeTicks
    ) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.f_107225_ = lifetimeTicks;
        this.f_107663_ = 0.18F;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107219_ = false;

        this.m_107253_(0.52F, 0.20F, 1.0F);
        this.m_108339_(sprites);
    }

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.SHOCKWAVE.get(), sprites -> new Provider(sprites, DEFAULT_LIFETIME_TICKS));
        event.registerSpriteSet(ModParticles.POLAR_SHOCKWAVE.get(), sprites -> new Provider(sprites, POLAR_LIFETIME_TICKS));
        event.registerSpriteSet(ModParticles.VOID_SHOCKWAVE.get(), sprites -> new Provider(sprites, VOID_LIFETIME_TICKS));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // The guard keeps the ratio below 1 and stops both updates once the counter reaches the
        // lifetime.
        if (this.f_107224_ < this.f_107225_) {
            this.m_108339_(this.sprites);
            // For a VOID particle (lifetime 5), counter 2 gives 1 - 2/5 = 0.6. With the default
            // lifetime of 11, the same counter gives about 0.818.
            this.f_107230_ = 1.0F - (float) this.f_107224_ / this.f_107225_;
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    private static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final int lifetimeTicks;

        private Provider(SpriteSet sprites, int lifetimeTicks) {
            this.lifetimeTicks = lifetimeTicks;
            this.sprites = sprites;
        }

        @Override
        public ShockwaveParticle m_6966_(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xSpeed,
                double ySpeed,
                double zSpeed
        ) {
            return new ShockwaveParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.lifetimeTicks);
        }
    }
}
