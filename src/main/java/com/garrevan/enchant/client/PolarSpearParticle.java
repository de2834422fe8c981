/*
 * Implements one client-side particle class that serves four registered particle types, split by a
 * private Mode into MAIN and CORE variants. registerProviders, run on Forge's client-only mod
 * event bus, maps POLAR_SPEAR and COLD_SKY to MAIN and maps POLAR_SPEAR_CORE and COLD_SKY_MARK to
 * CORE, each through a Provider that carries its mode. The mode picks lifetime, size and tint in
 * the constructor, and m_5989_ reapplies the size from it. Each tick holds f_107230_ at 1.0 until
 * the last FADE_TICKS ticks, then drops it linearly.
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
public final class PolarSpearParticle extends TextureSheetParticle {
    /**
     * MAIN and CORE lifetimes; fadeStart in m_5989_ is derived from these, so main particles fade
     * from counter 8 and core particles from counter 6.
     */
    private static final int MAIN_LIFETIME_TICKS = 10;
    private static final int CORE_LIFETIME_TICKS = 8;
    /**
     * Length of the closing fade and also the divisor of the fade step, so each fading tick
     * removes 1/FADE_TICKS.
     */
    private static final int FADE_TICKS = 2;
    private static final float MAIN_SIZE = 0.1F;
    private static final float CORE_SIZE = 0.15F;

    /**
     * Kept after construction because m_5989_ reads it on every tick to pick the size.
     */
    private final Mode mode;

    private PolarSpearParticle(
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
        this.mode = mode;
        this.f_107215_ = xSpeed;
        this.f_107216_ = ySpeed;
        this.f_107217_ = zSpeed;
        this.f_107225_ = mode == Mode.CORE ? CORE_LIFETIME_TICKS : MAIN_LIFETIME_TICKS;
        this.f_107663_ = mode == Mode.CORE ? CORE_SIZE : MAIN_SIZE;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107219_ = false;
        this.f_107230_ = 1.0F;
        if (mode == Mode.CORE) {
            this.m_107253_(0.18F, 1.0F, 1.0F);
        } else {
            this.m_107253_(0.06F, 0.82F, 0.94F);
        }
        this.m_108339_(sprites);
    }

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.POLAR_SPEAR.get(), sprites -> new Provider(sprites, Mode.MAIN));
        event.registerSpriteSet(ModParticles.POLAR_SPEAR_CORE.get(), sprites -> new Provider(sprites, Mode.CORE));
        event.registerSpriteSet(ModParticles.COLD_SKY.get(), sprites -> new Provider(sprites, Mode.MAIN));
        event.registerSpriteSet(ModParticles.COLD_SKY_MARK.get(), sprites -> new Provider(sprites, Mode.CORE));
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Fully opaque until the last few ticks, then fade out linearly
        int fadeStart = this.f_107225_ - FADE_TICKS;
        if (this.f_107224_ <= fadeStart) {
            this.f_107230_ = 1.0F;
        } else {
            this.f_107230_ = 1.0F - (float) (this.f_107224_ - fadeStart) / FADE_TICKS;
        }
        // Reasserts the mode's size every tick, so the size stays at 0.15 or 0.1 for the whole
        // lifetime.
        this.f_107663_ = this.mode == Mode.CORE ? CORE_SIZE : MAIN_SIZE;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    private enum Mode {
        MAIN,
        CORE
    }

    private static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        /**
         * Carried so the same class yields a different variant for each registered type.
         */
        private final Mode mode;

        private Provider(SpriteSet sprites, Mode mode) {
            this.sprites = sprites;
            this.mode = mode;
        }

        @Override
        public PolarSpearParticle m_6966_(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xSpeed,
                double ySpeed,
                double zSpeed
        ) {
            return new PolarSpearParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites, this.mode);
        }
    }
}
