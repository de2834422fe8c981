/*
 * Client particle for four short white effects that share one behaviour and differ only in
 * starting size. registerProviders binds each type to a Provider carrying that size. The provider
 * passes spawn position and velocity unchanged into the constructor, which keeps the velocity,
 * applies a white tint and stores the size. Each tick, m_5989_ derives both f_107230_ and the
 * current size from the ratio f_107224_/f_107225_, fading and shrinking from the stored baseSize.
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
public final class WhiteBeamParticle extends TextureSheetParticle {
    private static final int LIFETIME_TICKS = 3;
    private static final float BEAM_SIZE = 0.68F;
    private static final float ORB_SIZE = 0.5F;
    private static final float COOP_BEAM_SIZE = 0.35F;

    /**
     * The starting size is kept separate from f_107663_ so each tick scales from the original
     * value instead of compounding the previous shrink.
     */
    private final float baseSize;

    private WhiteBeamParticle(ClientLevel level, double x, double y, double z,
                              double velocityX, double velocityY, double velocityZ,
                              SpriteSet sprites, float baseSize) {
        super(level, x, y, z);
        // The velocity arguments are kept as given here, whereas the slash particle sets them to
        // zero.
        this.f_107215_ = velocityX;
        this.f_107216_ = velocityY;
        this.f_107217_ = velocityZ;
        this.baseSize = baseSize;
        this.f_107225_ = LIFETIME_TICKS;
        this.f_107663_ = baseSize;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107219_ = false;
        this.m_107253_(1.0F, 1.0F, 1.0F);
        this.m_108339_(sprites);
    }

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.WHITE_BEAM.get(),
                sprites -> new Provider(sprites, BEAM_SIZE));
        event.registerSpriteSet(ModParticles.WHITE_ORB.get(),
                sprites -> new Provider(sprites, ORB_SIZE));
        event.registerSpriteSet(ModParticles.COOP_BEAM.get(),
                sprites -> new Provider(sprites, COOP_BEAM_SIZE));
        // COLD_SKY_MARK_WHITE reuses the orb size of 0.5.
        event.registerSpriteSet(ModParticles.COLD_SKY_MARK_WHITE.get(),
                sprites -> new Provider(sprites, ORB_SIZE));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (f_107224_ < f_107225_) {
            // Fade out and shrink slightly over the lifetime.
            float progress = (float) f_107224_ / f_107225_;
            // For BEAM_SIZE 0.68 at a ratio of 1/3, this gives 0.733 and a size of 0.635; at 2/3
            // it gives 0.467 and 0.589. f_107230_ drops by at most 0.8 and size by at most 0.2 of
            // the base.
            this.f_107230_ = 1.0F - progress * 0.8F;
            this.f_107663_ = baseSize * (1.0F - progress * 0.2F);
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    private static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final float baseSize;

        private Provider(SpriteSet sprites, float baseSize) {
            this.sprites = sprites;
            this.baseSize = baseSize;
        }

        @Override
        public WhiteBeamParticle m_6966_(SimpleParticleType type, ClientLevel level,
                                         double x, double y, double z,
                                         double velocityX, double velocityY, double velocityZ) {
            return new WhiteBeamParticle(level, x, y, z, velocityX, velocityY, velocityZ,
                    sprites, baseSize);
        }
    }
}
