/*
 * Client variant of PortalParticle with a white tint and a mod sprite set, in a normal form and a
 * reverse form. registerProviders binds WHITE_PORTAL to a Provider with reverse off and
 * WHITE_REVERSE_PORTAL to one with reverse on. The provider forwards the spawn arguments to the
 * constructor. The constructor lets the superclass handle position and velocity first, then
 * overrides the sprite, the tint and f_107225_.
 */
package com.garrevan.enchant.client;

import com.garrevan.enchant.ModParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.PortalParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "garrevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WhitePortalParticle extends PortalParticle {
    private static final float REVERSE_SIZE_MULTIPLIER = 1.5F;

    private WhitePortalParticle(ClientLevel level, double x, double y, double z,
                                double velocityX, double velocityY, double velocityZ,
                                SpriteSet sprites, boolean reverse) {
        // The superclass runs with the raw velocities first. The sprite, tint and f_107225_ set
        // afterwards replace whatever it assigned.
        super(level, x, y, z, velocityX, velocityY, velocityZ);
        this.m_108335_(sprites);
        this.m_107253_(1.0F, 1.0F, 1.0F);
        if (reverse) {
            // This multiplies the size the superclass already set, so the reverse form is always
            // 1.5 times that value rather than a fixed size.
            this.f_107663_ *= REVERSE_SIZE_MULTIPLIER;
            // The reverse form uses a base of 60 with a spread bound of 2, while the normal form
            // below uses a base of 40 with a wider bound of 10.
            this.f_107225_ = 60 + this.f_107223_.m_188503_(2);
        } else {
            this.f_107225_ = 40 + this.f_107223_.m_188503_(10);
        }
    }

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.WHITE_PORTAL.get(),
                sprites -> new Provider(sprites, false));
        event.registerSpriteSet(ModParticles.WHITE_REVERSE_PORTAL.get(),
                sprites -> new Provider(sprites, true));
    }

    private static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final boolean reverse;

        private Provider(SpriteSet sprites, boolean reverse) {
            this.sprites = sprites;
            this.reverse = reverse;
        }

        @Override
        public WhitePortalParticle m_6966_(SimpleParticleType type, ClientLevel level,
                                           double x, double y, double z,
                                           double velocityX, double velocityY, double velocityZ) {
            return new WhitePortalParticle(level, x, y, z, velocityX, velocityY, velocityZ,
                    sprites, reverse);
        }
    }
}
