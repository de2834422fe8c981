/*
 * Defines a short-lived client-side trail particle for the FLYING_SWORD_TRAIL type, registered
 * through Forge's client-only mod event bus. The static registerProviders handler binds the type's
 * sprite set to a Provider, whose m_6966_ builds each particle with that sprite set and the spawn
 * velocity. The constructor fixes a six-tick lifetime and a base size. m_5989_ then shrinks the
 * size and lowers f_107230_ in step with the counter f_107224_.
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
public final class FlyingSwordTrailParticle extends TextureSheetParticle {
    /**
     * Lifetime in ticks; it is also the divisor for progress in m_5989_, so changing it changes
     * how fast size and f_107230_ fall.
     */
    private static final int LIFETIME_TICKS = 6;
    private static final float BASE_QUAD_SIZE = 0.22F;

    private final SpriteSet sprites;

    private FlyingSwordTrailParticle(
            ClientLevel level,
            double x,
            double y,
            double z,
            double xSpeed,
            double ySpeed,
            double zSpeed,
            SpriteSet sprites
    ) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.f_107225_ = LIFETIME_TICKS;
        this.f_107663_ = BASE_QUAD_SIZE;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107219_ = false;

        // Randomly pick a warm gold or plain white tint
        if (this.f_107223_.m_188499_()) {
            this.m_107253_(1.0F, 0.86F, 0.58F);
        } else {
            this.m_107253_(1.0F, 1.0F, 1.0F);
        }
        this.m_108339_(this.sprites);
    }

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        // Provider::new fits the sprite-set-to-provider function the event expects because
        // Provider's only constructor takes the SpriteSet.
        event.registerSpriteSet(ModParticles.FLYING_SWORD_TRAIL.get(), Provider::new);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Skips both updates once the counter reaches the lifetime, so progress stays below 1
        // inside the branch.
        if (this.f_107224_ < this.f_107225_) {
            // Progress runs 0, 1/6 … 5/6. At counter 3 it is 0.5, giving f_107230_ of 1 - 0.41 =
            // 0.59 and size 0.22 × 0.86 ≈ 0.189. At counter 5 f_107230_ bottoms out near 0.317 and
            // size near 0.169.
            float progress = (float) this.f_107224_ / this.f_107225_;
            this.f_107230_ = 1.0F - progress * 0.82F;
            this.f_107663_ = BASE_QUAD_SIZE * (1.0F - progress * 0.28F);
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
        public FlyingSwordTrailParticle m_6966_(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xSpeed,
                double ySpeed,
                double zSpeed
        ) {
            return new FlyingSwordTrailParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
