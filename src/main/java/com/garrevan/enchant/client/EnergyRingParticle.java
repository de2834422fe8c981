/*
 * Client-side particle for the energy ring, built by a provider registered for
 * ModParticles.ENERGY_RING. The constructor sets the velocity, fixed values, a cyan tint and a
 * random starting value for f_107231_. While f_107224_ is below f_107225_, each tick re-picks the
 * sprite, fades f_107230_, shrinks f_107663_ and shifts the tint.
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
public final class EnergyRingParticle extends TextureSheetParticle {
    private static final int LIFETIME_TICKS = 2;

    private final SpriteSet sprites;

    private EnergyRingParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107225_ = LIFETIME_TICKS;
        this.f_107663_ = 0.18F;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107219_ = false;
        // The value from m_188501_ is scaled by 2π and copied into f_107204_, so both fields start
        // with the same value.
        this.f_107231_ = level.f_46441_.m_188501_() * ((float) Math.PI * 2.0F);
        this.f_107204_ = this.f_107231_;
        this.m_107253_(0.62F, 0.94F, 1.00F);
        this.m_108339_(this.sprites);
    }

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        // Provider::new fits the factory that registerSpriteSet expects: Forge passes in the
        // SpriteSet for ModParticles.ENERGY_RING, and the Provider keeps it for every particle it
        // makes.
        event.registerSpriteSet(ModParticles.ENERGY_RING.get(), Provider::new);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.f_107224_ < this.f_107225_) {
            // m_108339_ is called again with the same SpriteSet on every tick that passes the
            // guard, as in the hit-ring particle.
            this.m_108339_(this.sprites);
            // With LIFETIME_TICKS at 2 and f_107224_ = 1, progress is 0.5, so f_107230_ becomes
            // 0.47, f_107663_ becomes 0.18 × 0.86 = 0.1548 and the tint becomes (0.85, 0.84,
            // 0.79).
            float progress = (float) this.f_107224_ / this.f_107225_;
            this.f_107230_ = (1.0F - progress) * 0.94F;
            this.f_107663_ = 0.18F * (1.0F - progress * 0.28F);
            this.m_107253_(0.70F + progress * 0.30F, 0.94F - progress * 0.20F, 1.00F - progress * 0.42F);
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    private static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        private Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public EnergyRingParticle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new EnergyRingParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
