/*
 * Draws energy beams on the client once per frame, at one stage of the level render event. Each
 * beam segment entity in the client level is checked, and those whose position lies within 128
 * blocks of the camera are drawn as straight beams from that position to getBeamEnd. Every beam
 * writes into one shared vertex consumer of a single render type. That batch is ended only if at
 * least one beam produced vertices. renderBeam sets up the beam's axes and its style. drawLayer,
 * quad and vertex then turn each layer into two crossed rectangles.
 */
package com.garrevan.enchant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "garrevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EnergyBeamWorldRenderer {
    /**
     * This is a squared distance, so it can be compared with a squared distance without a square
     * root for each entity. It equals 16384, which is 128 blocks.
     */
    private static final double RENDER_DISTANCE_SQR = 128.0D * 128.0D;

    private EnergyBeamWorldRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once for each stage. Without this check, beams would be drawn several
        // times every frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // With no client level loaded there are no entities to draw, so nothing is drawn.
        if (level == null) {
            return;
        }

        Vec3 cameraPos = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        RenderType renderType = RenderType.m_110502_();
        boolean rendered = false;

        poseStack.m_85836_();
        // The negated camera coordinates are applied here. Beam points can then be passed in world
        // coordinates and still end up placed relative to the camera.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        VertexConsumer consumer = bufferSource.m_6299_(renderType);

        for (Entity entity : level.m_104735_()) {
            if (entity instanceof EnergyBeamSegmentEntity beam) {
                // Distance is measured from the beam's own position, which is also where
                // renderBeam starts the beam. A long beam whose start is past 128 blocks is
                // skipped even if its far end is close to the camera.
                if (beam.m_20182_().m_82557_(cameraPos) > RENDER_DISTANCE_SQR) {
                    continue;
                }

                // Because of the |=, rendered stays true once any beam has emitted vertices.
                rendered |= renderBeam(poseStack, consumer, beam, cameraPos, event.getPartialTick());
            }
        }

        poseStack.m_85849_();

        // The shared batch is ended only when something was written to it.
        if (rendered) {
            bufferSource.m_109912_(renderType);
        }
    }

    /**
     * Returns true only when vertices were emitted. It returns false for a length under 0.02 and
     * for styles 3 and 4.
     */
    private static boolean renderBeam(PoseStack poseStack, VertexConsumer consumer, EnergyBeamSegmentEntity beam, Vec3 cameraPos, float partialTick) {
        Vec3 start = beam.m_20182_();
        Vec3 end = beam.getBeamEnd();
        Vec3 axis = end.m_82546_(start);
        double length = axis.m_82553_();
        // This also keeps the division by length used for dir away from zero.
        if (length < 0.02D) {
            return false;
        }
        // Styles 3 and 4 draw no beam here.
        if (beam.getBeamStyle() == 3) {
            return false;
        }
        if (beam.getBeamStyle() == 4) {
            return false;
        }

        Vec3 dir = axis.m_82490_(1.0D / length);
        // toCamera runs from the beam midpoint to the camera. side0 is perpendicular to both the
        // beam and the view, so the rectangle spanned by dir and side0 faces the camera.
        Vec3 toCamera = cameraPos.m_82546_(start.m_82549_(end).m_82490_(0.5D));
        Vec3 side0 = dir.m_82537_(toCamera);
        // When looking straight along the beam, the cross product is almost zero. In that case
        // world up is used instead, or Z when the beam is nearly vertical (|y| > 0.95).
        if (side0.m_82556_() < 0.0001D) {
            Vec3 fallback = Math.abs(dir.f_82480_) > 0.95D ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(0.0D, 1.0D, 0.0D);
            side0 = dir.m_82537_(fallback);
        }
        // This is a last guard in case the fallback was also parallel to the beam.
        if (side0.m_82556_() < 0.0001D) {
            side0 = dir.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side0 = side0.m_82541_();
        // side1 is the cross product of two orthogonal unit vectors, so it is already unit length.
        // It gives the second, crossed rectangle.
        Vec3 side1 = dir.m_82537_(side0).m_82541_();

        float radius = beam.getBeamRadius();
        float life = beam.getLifeProgress(partialTick);
        // life 0 gives 1.0, life 0.5 gives 0.69 and life 1 gives 0.38. The 0.28 floor only applies
        // once life passes about 1.16.
        float fade = Math.max(0.28F, 1.0F - life * 0.62F);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Layers go from wide and faint to narrow and opaque. The innermost layer's alpha is never
        // faded.
        if (beam.getBeamStyle() == 1) {
            drawLayer(consumer, matrix, start, axis, side0, side1, radius * 1.18F, 0.10F, 0.54F, 1.00F, 0.24F * fade);
            drawLayer(consumer, matrix, start, axis, side0, side1, radius * 0.94F, 0.38F, 0.82F, 1.00F, 0.48F * fade);
            drawLayer(consumer, matrix, start, axis, side0, side1, radius * 0.58F, 0.82F, 0.98F, 1.00F, 0.92F * fade);
            drawLayer(consumer, matrix, start, axis, side0, side1, radius * 0.28F, 1.00F, 1.00F, 1.00F, 1.00F);
            return true;
        }

        if (beam.getBeamStyle() == 2) {
            drawLayer(consumer, matrix, start, axis, side0, side1, radius * 1.12F, 0.56F, 0.86F, 1.00F, 0.20F * fade);
            drawLayer(consumer, matrix, start, axis, side0, side1, radius * 0.78F, 0.88F, 0.97F, 1.00F, 0.54F * fade);
            drawLayer(consumer, matrix, start, axis, side0, side1, radius * 0.42F, 1.00F, 1.00F, 1.00F, 0.96F * fade);
            return true;
        }

        // Any other style, including 0, uses this four-layer look.
        drawLayer(consumer, matrix, start, axis, side0, side1, radius * 1.125F, 0.10F, 0.70F, 1.00F, 0.20F * fade);
        drawLayer(consumer, matrix, start, axis, side0, side1, radius * 0.92F, 0.42F, 0.34F, 1.00F, 0.38F * fade);
        drawLayer(consumer, matrix, start, axis, side0, side1, radius * 0.56F, 1.00F, 0.96F, 0.84F, 0.82F * fade);
        drawLayer(consumer, matrix, start, axis, side0, side1, radius * 0.28F, 0.88F, 0.99F, 1.00F, 1.00F);
        return true;
    }

    // Two crossed quads along the beam axis.
    private static void drawLayer(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 axis, Vec3 side0, Vec3 side1, float radius, float red, float green, float blue, float alpha) {
        // radius scales the unit side vectors, so each rectangle is 2 × radius wide.
        Vec3 s0 = side0.m_82490_(radius);
        Vec3 s1 = side1.m_82490_(radius);

        quad(consumer, matrix, start, axis, s0, red, green, blue, alpha);
        quad(consumer, matrix, start, axis, s1, red, green, blue, alpha);
    }

    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 axis, Vec3 side, float red, float green, float blue, float alpha) {
        // The vertices go start−side, start+side, end+side, end−side. They form a rectangle along
        // the axis, centred on the beam line.
        Vec3 nside = side.m_82490_(-1.0D);
        vertex(consumer, matrix, start.m_82549_(nside), red, green, blue, alpha);
        vertex(consumer, matrix, start.m_82549_(side), red, green, blue, alpha);
        vertex(consumer, matrix, start.m_82549_(axis).m_82549_(side), red, green, blue, alpha);
        vertex(consumer, matrix, start.m_82549_(axis).m_82549_(nside), red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 pos, float red, float green, float blue, float alpha) {
        // World-space doubles are cast to float here. Precision relies on the camera offset being
        // applied through the matrix.
        consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }
}
