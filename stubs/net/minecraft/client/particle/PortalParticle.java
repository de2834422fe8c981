// Stand-in for Minecraft's PortalParticle: drifts from its start along its motion, curving in as it ages.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The quad keeps one size throughout, whereas the game's portal particle scales its quad over its
 * lifetime and brightens its light as it ages.
 */
public class PortalParticle extends TextureSheetParticle {
    private final double xStart;
    private final double yStart;
    private final double zStart;

    protected PortalParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.xStart = x;
        this.yStart = y;
        this.zStart = z;
        this.f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.2F + 0.5F);
        float shade = f_107223_.m_188501_() * 0.6F + 0.4F;
        m_107253_(shade * 0.9F, shade * 0.3F, shade);
        this.f_107225_ = f_107223_.m_188503_(10) + 40;
    }

    @Override
    public void m_5989_() {
        if (!tickAge()) {
            return;
        }
        float progress = (float) f_107224_ / (float) f_107225_;
        float pull = 1.0F - (-progress + progress * progress * 2.0F);
        this.f_107212_ = xStart + f_107215_ * pull;
        this.f_107213_ = yStart + f_107216_ * pull + (1.0F - progress);
        this.f_107214_ = zStart + f_107217_ * pull;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
    }
}
