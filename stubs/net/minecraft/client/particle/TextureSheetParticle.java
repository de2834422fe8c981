// Stand-in for Minecraft's TextureSheetParticle (with SingleQuadParticle): a camera-facing quad with a sprite.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class TextureSheetParticle extends Particle {
    private static final int FULL_BRIGHT = 0xF000F0;

    protected float f_107663_;
    protected TextureAtlasSprite f_108321_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;
    }

    protected void m_108337_(TextureAtlasSprite sprite) {
        this.f_108321_ = sprite;
    }

    public void m_108335_(SpriteSet sprites) {
        m_108337_(sprites.m_213979_(f_107223_));
    }

    public void m_108339_(SpriteSet sprites) {
        if (!f_107220_) {
            m_108337_(sprites.m_5819_(f_107224_, f_107225_));
        }
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTick) {
        Vec3 cameraPos = camera.m_90583_();
        float x = (float) (f_107209_ + (f_107212_ - f_107209_) * partialTick - cameraPos.f_82479_);
        float y = (float) (f_107210_ + (f_107213_ - f_107210_) * partialTick - cameraPos.f_82480_);
        float z = (float) (f_107211_ + (f_107214_ - f_107211_) * partialTick - cameraPos.f_82481_);
        Quaternionf rotation = new Quaternionf(camera.m_253121_());
        if (f_107231_ != 0.0F) {
            rotation.rotateZ(f_107204_ + (f_107231_ - f_107204_) * partialTick);
        }
        float[][] corners = {{-1.0F, -1.0F, 1.0F, 1.0F}, {-1.0F, 1.0F, 1.0F, 0.0F}, {1.0F, 1.0F, 0.0F, 0.0F}, {1.0F, -1.0F, 0.0F, 1.0F}};
        for (float[] corner : corners) {
            Vector3f point = new Vector3f(corner[0], corner[1], 0.0F).rotate(rotation).mul(f_107663_).add(x, y, z);
            // Each corner gets full light and raw 0-to-1 texture coordinates, whereas the game's
            // quad reads the level's light, the sprite's own atlas coordinates and a size that
            // subclasses may change each frame.
            buffer.m_5483_(point.x(), point.y(), point.z())
                    .m_7421_(corner[2], corner[3])
                    .m_85950_(f_107227_, f_107228_, f_107229_, f_107230_)
                    .m_85969_(FULL_BRIGHT);
            buffer.m_5752_();
        }
    }
}
