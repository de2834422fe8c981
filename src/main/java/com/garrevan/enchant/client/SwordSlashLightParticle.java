/*
 * Client particle that draws a short-lived slash sprite oriented along a direction passed in
 * through the particle's velocity arguments. On the mod event bus, registerProviders binds four
 * particle types to a Provider that holds a sprite set, a rotate flag and an RGB tint. Each spawn
 * goes through Provider.m_6966_ into the constructor. The constructor turns the velocity into a
 * unit axis and a clamped size, then sets f_107215_, f_107216_ and f_107217_ to zero, so the
 * velocity only supplies direction and size. Each frame m_5744_ recomputes the sprite angle from
 * the camera before delegating, and each tick m_5989_ lowers f_107230_ linearly.
 */
package com.garrevan.enchant.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.garrevan.enchant.ModParticles;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "garrevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SwordSlashLightParticle extends TextureSheetParticle {
    private static final int LIFETIME_TICKS = 3;
    private static final float SLASH_SIZE = 15.0F;

    private final Vec3 axis;
    private final boolean rotateWithAxis;

    private SwordSlashLightParticle(ClientLevel level, double x, double y, double z,
                                    double velocityX, double velocityY, double velocityZ,
                                    SpriteSet sprites, boolean rotateWithAxis, float red, float green, float blue) {
        super(level, x, y, z);
        // The velocity arguments carry the slash direction; their length scales the slash size.
        Vec3 velocity = new Vec3(velocityX, velocityY, velocityZ);
        double requestedSize = velocity.m_82553_();
        // Dividing by the length gives a unit axis. Below 0.0001 the direction is unusable, so
        // zero velocity falls back to +X.
        this.axis = requestedSize > 0.0001D ? velocity.m_82490_(1.0D / requestedSize) : new Vec3(1.0D, 0.0D, 0.0D);
        this.rotateWithAxis = rotateWithAxis;

        this.f_107215_ = 0.0D;
        this.f_107216_ = 0.0D;
        this.f_107217_ = 0.0D;
        this.f_107225_ = LIFETIME_TICKS;
        // The length is clamped to 0.35–2.0 before it scales 15. A length of 0.5 gives 7.5, a
        // length of 0.1 gives 5.25, and a length of 3 gives 30. Zero velocity also gives 5.25.
        this.f_107663_ = SLASH_SIZE * (float) Math.max(0.35D, Math.min(2.0D, requestedSize));
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107219_ = false;
        this.m_107253_(red, green, blue);
        this.m_108335_(sprites);
    }

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        // All four types rotate with their axis. Only DEATH_GOD_SLASH_LIGHT gets a 0,0,0 tint; the
        // other three get 1,1,1.
        event.registerSpriteSet(ModParticles.SWORD_SLASH_LIGHT.get(),
                sprites -> new Provider(sprites, true, 1.0F, 1.0F, 1.0F));
        event.registerSpriteSet(ModParticles.PERFECT_DODGE_SLASH.get(),
                sprites -> new Provider(sprites, true, 1.0F, 1.0F, 1.0F));
        event.registerSpriteSet(ModParticles.XUANMING_SLASH_LIGHT.get(),
                sprites -> new Provider(sprites, true, 1.0F, 1.0F, 1.0F));
        event.registerSpriteSet(ModParticles.DEATH_GOD_SLASH_LIGHT.get(),
                sprites -> new Provider(sprites, true, 0.0F, 0.0F, 0.0F));
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
        if (rotateWithAxis) {
            // Project the slash axis onto the screen plane to orient the sprite.
            Vector3f left = camera.m_252775_();
            Vector3f up = camera.m_253028_();
            // Negating the camera's left vector gives the screen-right direction, so projectedX is
            // positive when the slash points right on screen.
            Vec3 screenRight = new Vec3(-left.x(), -left.y(), -left.z());
            Vec3 screenUp = new Vec3(up.x(), up.y(), up.z());
            float projectedX = (float) axis.m_82526_(screenRight);
            float projectedY = (float) axis.m_82526_(screenUp);
            // When the axis points almost straight along the view, both projections are near zero
            // and atan2 would give an arbitrary angle. In that case the previous angle is left in
            // place.
            if (Math.abs(projectedX) + Math.abs(projectedY) > 0.0001F) {
                // For example, an axis that projects to (0, 1) gives π/2, and one that projects to
                // (−1, 0) gives π.
                float rotation = (float) Math.atan2(projectedY, projectedX);
                this.f_107231_ = rotation;
                this.f_107204_ = rotation;
            }
        } else {
            this.f_107231_ = 0.0F;
            this.f_107204_ = 0.0F;
        }
        super.m_5744_(buffer, camera, partialTick);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (this.f_107224_ < this.f_107225_) {
            // With f_107225_ at 3, this gives 1 − 1/3 ≈ 0.67 when f_107224_ is 1 and 0.33 when it
            // is 2. Once f_107224_ reaches 3, the value is no longer updated.
            this.f_107230_ = 1.0F - (float) this.f_107224_ / this.f_107225_;
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    private static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final boolean rotateWithAxis;
        private final float red;
        private final float green;
        private final float blue;

        private Provider(SpriteSet sprites, boolean rotateWithAxis, float red, float green, float blue) {
            this.sprites = sprites;
            this.rotateWithAxis = rotateWithAxis;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        @Override
        public SwordSlashLightParticle m_6966_(SimpleParticleType type, ClientLevel level,
                                               double x, double y, double z,
                                               double velocityX, double velocityY, double velocityZ) {
            return new SwordSlashLightParticle(level, x, y, z, velocityX, velocityY, velocityZ,
                    sprites, rotateWithAxis, red, green, blue);
        }
    }
}
