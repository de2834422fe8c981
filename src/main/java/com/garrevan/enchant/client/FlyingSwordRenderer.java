/*
 * Draws a flying sword entity as untextured, coloured geometry. Seven tapered boxes are laid along
 * the local +Z axis, from z −1.03 at the back to z 1.12 at the tip. The whole model is rotated so
 * that +Z points along the entity's flying direction. Vertices carry only position and colour; the
 * light value and yaw passed in are not used. m_5523_ ignores its frustum and camera arguments and
 * always returns true.
 */
package com.garrevan.enchant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.garrevan.enchant.entity.FlyingSwordEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FlyingSwordRenderer extends EntityRenderer<FlyingSwordEntity> {
    /**
     * This is only returned by m_5478_; no texture coordinates are ever written for the vertices.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/beacon_beam.png");
    /**
     * This is the model's forward axis; every prism's z range runs along it.
     */
    private static final Vector3f LOCAL_TIP = new Vector3f(0.0F, 0.0F, 1.0F);

    public FlyingSwordRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(FlyingSwordEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Vec3 direction = entity.getFlyingDirection();
        Vector3f target = new Vector3f((float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_);
        // With a zero or near-zero direction, target equals LOCAL_TIP. The rotation below is then
        // the identity and the sword keeps pointing along +Z.
        if (target.lengthSquared() < 0.0001F) {
            target.set(LOCAL_TIP);
        } else {
            target.normalize();
        }

        poseStack.m_85836_();
        // rotationTo gives the shortest-arc rotation that carries LOCAL_TIP onto target.
        poseStack.m_252781_(new Quaternionf().rotationTo(LOCAL_TIP, target));

        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110502_());
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        drawSword(consumer, pose);

        poseStack.m_85849_();
    }

    /**
     * Prisms are listed from back to front by z. The third has half-width 0.335, the widest part.
     * The fourth to sixth overlap over about −0.39 to 0.56, each narrower and thinner than the
     * last.
     */
    private static void drawSword(VertexConsumer consumer, Matrix4f pose) {
        drawPrism(consumer, pose, -1.03F, 0.105F, 0.075F, -0.91F, 0.105F, 0.075F, 0.90F, 0.66F, 0.20F, 0.88F);
        drawPrism(consumer, pose, -0.92F, 0.050F, 0.050F, -0.47F, 0.050F, 0.050F, 0.38F, 0.25F, 0.12F, 0.78F);
        drawPrism(consumer, pose, -0.49F, 0.335F, 0.078F, -0.37F, 0.335F, 0.078F, 1.00F, 0.73F, 0.25F, 0.96F);
        drawPrism(consumer, pose, -0.39F, 0.130F, 0.050F, 0.54F, 0.115F, 0.043F, 0.38F, 0.62F, 0.78F, 0.34F);
        drawPrism(consumer, pose, -0.39F, 0.105F, 0.036F, 0.55F, 0.092F, 0.031F, 0.90F, 0.94F, 1.00F, 0.98F);
        drawPrism(consumer, pose, -0.37F, 0.018F, 0.041F, 0.56F, 0.014F, 0.035F, 1.00F, 1.00F, 1.00F, 0.92F);
        // A far width and thickness of 0 collapse the z1 end to a point, so the last prism tapers
        // to a tip at z 1.12.
        drawPrism(consumer, pose, 0.54F, 0.115F, 0.043F, 1.12F, 0.000F, 0.000F, 0.98F, 1.00F, 1.00F, 1.00F);
    }

    // Tapered box from z0 to z1: four sides, then both end caps.
    private static void drawPrism(VertexConsumer consumer, Matrix4f pose, float z0, float width0, float thickness0, float z1, float width1, float thickness1, float red, float green, float blue, float alpha) {
        // width and thickness are half-extents, so a prism is 2 × width across. For example,
        // half-width 0.335 gives a span of 0.67.
        float x00 = -width0;
        float x01 = width0;
        float y00 = -thickness0;
        float y01 = thickness0;
        float x10 = -width1;
        float x11 = width1;
        float y10 = -thickness1;
        float y11 = thickness1;

        // There are four vertices per face and six faces, so 24 in all: the −y face, the +y face,
        // the −x face, the +x face, then the z0 cap and the z1 cap.
        vertex(consumer, pose, x00, y00, z0, red, green, blue, alpha);
        vertex(consumer, pose, x01, y00, z0, red, green, blue, alpha);
        vertex(consumer, pose, x11, y10, z1, red, green, blue, alpha);
        vertex(consumer, pose, x10, y10, z1, red, green, blue, alpha);

        vertex(consumer, pose, x01, y01, z0, red, green, blue, alpha);
        vertex(consumer, pose, x00, y01, z0, red, green, blue, alpha);
        vertex(consumer, pose, x10, y11, z1, red, green, blue, alpha);
        vertex(consumer, pose, x11, y11, z1, red, green, blue, alpha);

        vertex(consumer, pose, x00, y01, z0, red, green, blue, alpha);
        vertex(consumer, pose, x00, y00, z0, red, green, blue, alpha);
        vertex(consumer, pose, x10, y10, z1, red, green, blue, alpha);
        vertex(consumer, pose, x10, y11, z1, red, green, blue, alpha);

        vertex(consumer, pose, x01, y00, z0, red, green, blue, alpha);
        vertex(consumer, pose, x01, y01, z0, red, green, blue, alpha);
        vertex(consumer, pose, x11, y11, z1, red, green, blue, alpha);
        vertex(consumer, pose, x11, y10, z1, red, green, blue, alpha);

        vertex(consumer, pose, x00, y01, z0, red, green, blue, alpha);
        vertex(consumer, pose, x01, y01, z0, red, green, blue, alpha);
        vertex(consumer, pose, x01, y00, z0, red, green, blue, alpha);
        vertex(consumer, pose, x00, y00, z0, red, green, blue, alpha);

        vertex(consumer, pose, x10, y10, z1, red, green, blue, alpha);
        vertex(consumer, pose, x11, y10, z1, red, green, blue, alpha);
        vertex(consumer, pose, x11, y11, z1, red, green, blue, alpha);
        vertex(consumer, pose, x10, y11, z1, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float z, float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose, x, y, z)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    /**
     * It returns true whatever the frustum and camera position.
     */
    @Override
    public boolean m_5523_(FlyingSwordEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }

    /**
     * Every entity gets the same TEXTURE.
     */
    @Override
    public ResourceLocation m_5478_(FlyingSwordEntity entity) {
        return TEXTURE;
    }
}
