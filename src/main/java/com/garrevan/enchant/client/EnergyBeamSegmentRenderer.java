/*
 * Draws a beam entity as translucent crossed quads, in one of five looks chosen by
 * entity.getBeamStyle(). The entry method takes the offset from entity.m_20182_() to getBeamEnd()
 * as the beam axis. It builds two side vectors from the axis and the camera, then dispatches:
 * style 4 draws a dark textured prism with glowing edges, filaments and tilted rings; style 3
 * draws a multi-layer lightning chain with bursts at both ends; style 1, style 2 and every other
 * value draw stacked coloured layers. All points are relative to the entity position and go
 * through the pose matrix per vertex. Animation uses world time plus partialTick, and the hash in
 * noise, seeded with entity.m_19879_(), gives each beam its own repeatable pattern.
 */
package com.garrevan.enchant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class EnergyBeamSegmentRenderer extends EntityRenderer<EnergyBeamSegmentEntity> {
    /**
     * Number of pieces each lightning layer is split into; the point array holds one more entry so
     * that piece i runs from point i to point i + 1.
     */
    private static final int LIGHTNING_SEGMENTS = 32;
    private static final int LIGHTNING_LAYERS = 3;
    /**
     * Bursts drawn at each of the two ends of a lightning chain, so 20 bursts per beam at most.
     */
    private static final int LIGHTNING_ENDPOINT_BURSTS = 10;
    /**
     * Only returned by m_5478_; no drawing code in this class binds it.
     */
    private static final ResourceLocation EMPTY_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/beacon_beam.png");
    /**
     * Texture bound only for the solid prism of style 4.
     */
    private static final ResourceLocation BLACK_PILLAR_TEXTURE = ResourceLocation.fromNamespaceAndPath("garrevan", "textures/entity/prison_black_pillar.png");

    public EnergyBeamSegmentRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Later steps need a nonzero axis, so a near-zero axis draws nothing. The axis and the
     * first/second vectors are shared by every style helper, which builds its offsets from them.
     */
    @Override
    public void m_7392_(EnergyBeamSegmentEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Vec3 axis = entity.getBeamEnd().m_82546_(entity.m_20182_());

        if (axis.m_82556_() < 0.0001) {
            return;
        }

        Vec3 direction = axis.m_82541_();
        // The axis is scaled by 0.5 to reach the beam's midpoint, so the side vectors are chosen
        // relative to where the camera sees the middle of the beam.
        Vec3 toCamera = this.f_114476_.f_114358_.m_90583_().m_82546_(entity.m_20182_().m_82549_(axis.m_82490_(0.5)));
        Vec3 first = direction.m_82537_(toCamera);

        // When direction and toCamera give a near-zero result (under 0.0001), a fixed reference is
        // used instead: (0, 0, 1) when |direction.f_82480_| exceeds 0.95, else (0, 1, 0), so the
        // reference never lines up closely with the beam.
        if (first.m_82556_() < 0.0001) {
            Vec3 fallback = Math.abs(direction.f_82480_) > 0.95 ? new Vec3(0.0, 0.0, 1.0) : new Vec3(0.0, 1.0, 0.0);
            first = direction.m_82537_(fallback);
        }

        first = first.m_82541_();
        // Built from direction and the normalised first, so first and second together give the two
        // across-beam directions that every helper offsets along.
        Vec3 second = direction.m_82537_(first).m_82541_();
        float radius = entity.getBeamRadius();
        float life = entity.getLifeProgress(partialTick);
        // Fade factor for alpha, e.g. life 0 gives 1.0, life 0.5 gives 0.66 and life 1 gives 0.32.
        float fadeOut = 1.0F - life * 0.68F;
        // Shared translucent buffer for styles 1 to 3 and the default; style 4 asks bufferSource
        // for its own buffers.
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110502_());
        Matrix4f pose = poseStack.m_85850_().m_252922_();

        // Style 4 ignores fadeOut and computes its own alpha from visibility and life; time is
        // world time plus partialTick as a float.
        if (entity.getBeamStyle() == 4) {
            drawBlackPillar(bufferSource, pose, axis, first, second, radius, entity.getBeamVisibility(), life, entity.m_19879_(), entity.m_9236_().m_46467_() + partialTick, packedLight);
            return;
        }

        if (entity.getBeamStyle() == 3) {
            drawLightningChain(buffer, pose, axis, first, second, entity.m_19879_(), entity.m_9236_().m_46467_() + partialTick, fadeOut);
            return;
        }

        // Four layers from widest and faintest to narrowest and brightest; the innermost core
        // (0.28 of radius) keeps alpha 1.0 and does not fade.
        if (entity.getBeamStyle() == 1) {
            drawLayer(buffer, pose, axis, first, second, radius * 1.18F, 0.10F, 0.54F, 1.0F, 0.26F * fadeOut);
            drawLayer(buffer, pose, axis, first, second, radius * 0.94F, 0.38F, 0.82F, 1.0F, 0.50F * fadeOut);
            drawLayer(buffer, pose, axis, first, second, radius * 0.58F, 0.82F, 0.98F, 1.0F, 0.94F * fadeOut);
            drawLayer(buffer, pose, axis, first, second, radius * 0.28F, 1.0F, 1.0F, 1.0F, 1.0F);
            return;
        }

        // Three layers only, lighter blue outside and white core, all fading with fadeOut.
        if (entity.getBeamStyle() == 2) {
            drawLayer(buffer, pose, axis, first, second, radius * 1.12F, 0.56F, 0.86F, 1.0F, 0.20F * fadeOut);
            drawLayer(buffer, pose, axis, first, second, radius * 0.78F, 0.88F, 0.97F, 1.0F, 0.54F * fadeOut);
            drawLayer(buffer, pose, axis, first, second, radius * 0.42F, 1.0F, 1.0F, 1.0F, 0.96F * fadeOut);
            return;
        }

        // Any style value other than 1 to 4 falls through to this four-layer look, whose third
        // layer is tinted warm (blue 0.90).
        drawLayer(buffer, pose, axis, first, second, radius * 1.125F, 0.10F, 0.72F, 1.0F, 0.22F * fadeOut);
        drawLayer(buffer, pose, axis, first, second, radius * 0.84F, 0.48F, 0.28F, 1.0F, 0.34F * fadeOut);
        drawLayer(buffer, pose, axis, first, second, radius * 0.48F, 1.0F, 0.98F, 0.90F, 0.78F * fadeOut);
        drawLayer(buffer, pose, axis, first, second, radius * 0.24F, 0.74F, 0.96F, 1.0F, 0.98F * fadeOut);
    }

    /**
     * alpha is clamped visibility times a life fade floored at 0.18; e.g. visibility 1 and life 1
     * give 1 × 0.42 = 0.42, and life 2 would give 1 - 1.16 = -0.16, raised to 0.18.
     */
    private static void drawBlackPillar(MultiBufferSource bufferSource, Matrix4f pose, Vec3 axis, Vec3 first, Vec3 second, float radius, float visibility, float life, long seed, float pillarTime, int packedLight) {
        float alpha = Math.max(0.0F, Math.min(1.0F, visibility)) * Math.max(0.18F, 1.0F - life * 0.58F);

        // A near-invisible pillar skips all four passes.
        if (alpha <= 0.02F) {
            return;
        }

        // The solid prism goes into a textured buffer with lighting; the wireframe, filaments and
        // rings after it all share one translucent buffer.
        VertexConsumer solid = bufferSource.m_6299_(RenderType.m_110473_(BLACK_PILLAR_TEXTURE));
        drawBlackPrism(solid, pose, axis, first, second, radius, alpha, packedLight);

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110502_());
        drawPillarWireframe(buffer, pose, axis, first, second, radius, alpha);
        drawPillarFilaments(buffer, pose, axis, first, second, radius, alpha, seed, pillarTime);
        drawPillarOrbitRings(buffer, pose, axis, first, second, radius, alpha, seed, pillarTime);
    }

    /**
     * A tapered box: base corners at the entity origin use 0.78 of radius, top corners are shifted
     * by the full axis and use the full radius. Four side faces come first, then the base cap and
     * the top cap, all in the same near-black colour.
     */
    private static void drawBlackPrism(VertexConsumer buffer, Matrix4f pose, Vec3 axis, Vec3 first, Vec3 second, float radius, float alpha, int packedLight) {
        float baseRadius = radius * 0.78F;
        Vec3[] base = pillarCorners(first, second, baseRadius);
        Vec3[] top = pillarCorners(first, second, radius);
        Vec3 base0 = base[0];
        Vec3 base1 = base[1];
        Vec3 base2 = base[2];
        Vec3 base3 = base[3];
        Vec3 top0 = axis.m_82549_(top[0]);
        Vec3 top1 = axis.m_82549_(top[1]);
        Vec3 top2 = axis.m_82549_(top[2]);
        Vec3 top3 = axis.m_82549_(top[3]);
        float r = 0.010F;
        float g = 0.006F;
        float b = 0.018F;
        quadPillar(buffer, pose, base0, base1, top1, top0, r, g, b, alpha, packedLight);
        quadPillar(buffer, pose, base1, base2, top2, top1, r, g, b, alpha, packedLight);
        quadPillar(buffer, pose, base2, base3, top3, top2, r, g, b, alpha, packedLight);
        quadPillar(buffer, pose, base3, base0, top0, top3, r, g, b, alpha, packedLight);
        quadPillar(buffer, pose, base0, base3, base2, base1, r, g, b, alpha, packedLight);
        quadPillar(buffer, pose, top0, top1, top2, top3, r, g, b, alpha, packedLight);
    }

    /**
     * Corner order is (+a +b), (-a +b), (-a -b), (+a -b), which walks around the square, so index
     * i and (i + 1) & 3 are always neighbours and index 3 wraps to 0.
     */
    private static Vec3[] pillarCorners(Vec3 first, Vec3 second, float radius) {
        Vec3 a = first.m_82490_(radius);
        Vec3 b = second.m_82490_(radius);
        return new Vec3[] {
                a.m_82549_(b),
                a.m_82490_(-1.0).m_82549_(b),
                a.m_82490_(-1.0).m_82549_(b.m_82490_(-1.0)),
                a.m_82549_(b.m_82490_(-1.0))
        };
    }

    /**
     * The face normal comes from edges ab and ad, with (0, 1, 0) used when they give a near-zero
     * result. Each quad is emitted twice, the second time in reverse vertex order with matching
     * UVs, so both windings are present; UVs map a to (0,1), b to (1,1), c to (1,0) and d to
     * (0,0).
     */
    private static void quadPillar(VertexConsumer buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float r, float g, float bl, float alpha, int packedLight) {
        Vec3 ab = b.m_82546_(a);
        Vec3 ad = d.m_82546_(a);
        Vec3 normal = ab.m_82537_(ad);
        normal = normal.m_82556_() > 0.000001 ? normal.m_82541_() : new Vec3(0.0, 1.0, 0.0);
        texturedVertex(buffer, pose, a, normal, 0.0F, 1.0F, r, g, bl, alpha, packedLight);
        texturedVertex(buffer, pose, b, normal, 1.0F, 1.0F, r, g, bl, alpha, packedLight);
        texturedVertex(buffer, pose, c, normal, 1.0F, 0.0F, r, g, bl, alpha, packedLight);
        texturedVertex(buffer, pose, d, normal, 0.0F, 0.0F, r, g, bl, alpha, packedLight);
        texturedVertex(buffer, pose, d, normal, 0.0F, 0.0F, r, g, bl, alpha, packedLight);
        texturedVertex(buffer, pose, c, normal, 1.0F, 0.0F, r, g, bl, alpha, packedLight);
        texturedVertex(buffer, pose, b, normal, 1.0F, 1.0F, r, g, bl, alpha, packedLight);
        texturedVertex(buffer, pose, a, normal, 0.0F, 1.0F, r, g, bl, alpha, packedLight);
    }

    /**
     * Writes position, colour, UV, the fixed pair (0, 10) through m_7122_, packedLight and the
     * normal, in that order, then ends the vertex; buffers from RenderType.m_110473_ take this
     * fuller vertex.
     */
    private static void texturedVertex(VertexConsumer buffer, Matrix4f pose, Vec3 position, Vec3 normal, float u, float v, float r, float g, float b, float alpha, int packedLight) {
        buffer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(r, g, b, alpha)
                .m_7421_(u, v)
                .m_7122_(0, 10)
                .m_85969_(packedLight)
                .m_5601_((float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * Each of the 4 corner indices adds a vertical edge, a base edge and a top edge, giving all 12
     * edges of the tapered box once each.
     */
    private static void drawPillarWireframe(VertexConsumer buffer, Matrix4f pose, Vec3 axis, Vec3 first, Vec3 second, float radius, float alpha) {
        Vec3[] base = pillarCorners(first, second, radius * 0.78F);
        Vec3[] top = pillarCorners(first, second, radius);

        for (int index = 0; index < 4; index++) {
            Vec3 bottomA = base[index];
            Vec3 bottomB = base[(index + 1) & 3];
            Vec3 topA = axis.m_82549_(top[index]);
            Vec3 topB = axis.m_82549_(top[(index + 1) & 3]);

            drawPillarEdge(buffer, pose, bottomA, topA, first, second, alpha);
            drawPillarEdge(buffer, pose, bottomA, bottomB, first, second, alpha);
            drawPillarEdge(buffer, pose, topA, topB, first, second, alpha);
        }
    }

    /**
     * A wide dim pass (0.020, alpha × 0.30) under a thin bright pass (0.009, alpha × 0.58) gives
     * each edge a soft halo around a red core.
     */
    private static void drawPillarEdge(VertexConsumer buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 first, Vec3 second, float alpha) {
        drawGlowSegment(buffer, pose, a, b, first, second, 0.020F, new float[] {0.333F, 0.008F, 0.008F}, 0.30F * alpha);
        drawGlowSegment(buffer, pose, a, b, first, second, 0.009F, new float[] {0.800F, 0.000F, 0.000F}, 0.58F * alpha);
    }

    /**
     * Filaments only change when animationTick changes, every 20 / 3.5 ≈ 5.7 time units; e.g.
     * pillarTime 40 gives floor(7.0) = 7.
     */
    private static void drawPillarFilaments(VertexConsumer buffer, Matrix4f pose, Vec3 axis, Vec3 first, Vec3 second, float radius, float alpha, long seed, float pillarTime) {
        int animationTick = (int) Math.floor(pillarTime * 3.5F / 20.0F);

        for (int index = 0; index < 11; index++) {
            // Each of 11 candidates is shown when its noise is at least 0.44, so about 56% appear
            // per tick, a different set each tick.
            if (noise(seed, 29, index, animationTick) < 0.44F) {
                continue;
            }

            // Start height lies between 0.08 and 0.92 of the axis, and the sideways offsets stay
            // within ±0.92 × radius.
            double t = 0.08 + noise(seed, 31, index, animationTick) * 0.84;
            Vec3 start = axis.m_82490_(t)
                    .m_82549_(first.m_82490_((noise(seed, 37, index, animationTick) * 2.0F - 1.0F) * radius * 0.92))
                    .m_82549_(second.m_82490_((noise(seed, 41, index, animationTick) * 2.0F - 1.0F) * radius * 0.92));
            Vec3 cursor = start;

            // Three pieces with growing steps of 0.10, 0.20 and 0.30 along the normalised axis, so
            // a filament climbs about 0.6 units whatever the beam length, wobbling up to ±0.035
            // sideways per piece. Salts 43-45 and 47-49 stay apart from 29, 31, 37 and 41, so each
            // noise draw is separate.
            for (int segment = 0; segment < 3; segment++) {
                double step = (segment + 1) * 0.10;
                double sideA = (noise(seed, 43 + segment, index, animationTick) * 2.0F - 1.0F) * 0.035;
                double sideB = (noise(seed, 47 + segment, index, animationTick) * 2.0F - 1.0F) * 0.035;
                Vec3 next = cursor.m_82549_(axis.m_82541_().m_82490_(step))
                        .m_82549_(first.m_82490_(sideA))
                        .m_82549_(second.m_82490_(sideB));
                drawGlowSegment(buffer, pose, cursor, next, first, second, 0.008F, new float[] {1.0F, 0.080F, 0.080F}, 0.42F * alpha);
                cursor = next;
            }
        }
    }

    /**
     * Orbit radius has a floor, e.g. radius 0.1 gives max(0.21, 0.34) = 0.34 and radius 0.5 gives
     * 1.05. The negative speed makes phase fall as time grows.
     */
    private static void drawPillarOrbitRings(VertexConsumer buffer, Matrix4f pose, Vec3 axis, Vec3 first, Vec3 second, float radius, float alpha, long seed, float pillarTime) {
        Vec3 axisDirection = axis.m_82541_();
        float orbitRadius = Math.max(radius * 2.10F, 0.34F);
        float tilt = (float) Math.toRadians(24.0);
        float speed = -0.20750001F;

        for (int ring = 0; ring < 2; ring++) {
            // The noise term uses tick 0, so each ring's extra offset stays fixed for a given
            // seed; only the time term animates.
            float phase = pillarTime * speed + ring * 2.39F + noise(seed, 53, ring, 0) * 1.6F;
            float spin = phase * 0.73F + ring * 1.31F;
            // The ring plane's normal leans 24 degrees off the beam direction, and spin swings
            // that lean around the beam as time passes.
            Vec3 ringNormal = axisDirection.m_82490_(Math.cos(tilt))
                    .m_82549_(first.m_82490_(Math.sin(tilt) * Math.cos(spin)))
                    .m_82549_(second.m_82490_(Math.sin(tilt) * Math.sin(spin)))
                    .m_82541_();
            Vec3 ringFirst = ringNormal.m_82537_(first);

            // If ringNormal lines up with first, second is used instead so the in-plane basis is
            // never zero.
            if (ringFirst.m_82556_() < 0.0001) {
                ringFirst = ringNormal.m_82537_(second);
            }

            ringFirst = ringFirst.m_82541_();
            Vec3 ringSecond = ringNormal.m_82537_(ringFirst).m_82541_();
            // The two rings sit at 0.42 and 0.70 of the axis.
            Vec3 center = axis.m_82490_(0.42 + ring * 0.28);
            int points = 40;
            Vec3 previous = orbitPoint(center, ringFirst, ringSecond, orbitRadius, phase);

            // Starting from index 1 and stopping at 40, the last angle is phase + 2π, so the last
            // piece ends where the first began and the ring closes.
            for (int index = 1; index <= points; index++) {
                double angle = phase + index * Math.PI * 2.0 / points;
                Vec3 current = orbitPoint(center, ringFirst, ringSecond, orbitRadius, angle);
                drawGlowSegment(buffer, pose, previous, current, first, second, 0.012F, new float[] {0.800F, 0.000F, 0.000F}, 0.43F * alpha);
                previous = current;
            }
        }
    }

    private static Vec3 orbitPoint(Vec3 center, Vec3 right, Vec3 up, float radius, double angle) {
        return center.m_82549_(right.m_82490_(Math.cos(angle) * radius))
                .m_82549_(up.m_82490_(Math.sin(angle) * radius));
    }

    /**
     * Two double-sided quads at 0 and 90 degrees (along first, then along second) form a
     * cross-shaped strip between a and b.
     */
    private static void drawGlowSegment(VertexConsumer buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 first, Vec3 second, float radius, float[] color, float alpha) {
        for (int plane = 0; plane < 2; plane++) {
            double angle = Math.PI * plane / 2.0;
            Vec3 offset = first.m_82490_(Math.cos(angle)).m_82549_(second.m_82490_(Math.sin(angle))).m_82490_(radius);
            quadDoubleSided(buffer, pose, a.m_82546_(offset), a.m_82549_(offset), b.m_82549_(offset), b.m_82546_(offset), color[0], color[1], color[2], alpha);
        }
    }

    /**
     * Lightning width is fixed by thickness (layer half-widths 0.3195, 0.207 and 0.0702) and does
     * not use the entity's beam radius.
     */
    private static void drawLightningChain(VertexConsumer buffer, Matrix4f pose, Vec3 axis, Vec3 first, Vec3 second, long seed, float lightningTime, float fade) {
        double length = axis.m_82553_();

        if (length < 0.02) {
            return;
        }

        float thickness = 0.90F;
        float[] layerRadii = new float[] {thickness * 0.355F, thickness * 0.230F, thickness * 0.078F};
        float[] layerAlphas = new float[] {0.30F * fade, 0.62F * fade, 0.96F * fade};
        float[][] layerColors = new float[][] {
                new float[] {0.235F, 0.427F, 1.000F},
                new float[] {0.549F, 0.918F, 1.000F},
                new float[] {1.000F, 1.000F, 1.000F}
        };
        // Wobble amplitude is length × 0.007 kept in 0.03..0.07; e.g. length 2 gives 0.03, length
        // 5 gives 0.035, length 20 gives 0.07.
        double deviation = Math.min(0.07, Math.max(0.03, length * 0.007));
        // The on/off pattern of pieces changes every 20 / 13 ≈ 1.54 time units, while the wobble
        // in the sine terms moves smoothly with lightningTime.
        int animationTick = (int) Math.floor(lightningTime * 13.0F / 20.0F);
        // Reused for each layer; every entry is rewritten before that layer's pieces are drawn.
        Vec3[] points = new Vec3[LIGHTNING_SEGMENTS + 1];

        for (int layer = 0; layer < LIGHTNING_LAYERS; layer++) {
            // Layers 0, 1 and 2 are shifted along first by -0.07, 0 and +0.07.
            double layerOffset = (layer - 1) * 0.070;

            for (int index = 0; index <= LIGHTNING_SEGMENTS; index++) {
                double progress = index / (double) LIGHTNING_SEGMENTS;
                // sin(progress × π) is 0 at both ends, so every layer is pinned to the beam start
                // and the beam end and wobbles most in the middle.
                double sway = Math.sin(progress * Math.PI);
                double seedPhase = seed * 0.0173 + layer * 1.91;
                double sideOffset = (Math.sin(index * 1.73 + seedPhase + lightningTime * 0.31) + 0.45 * Math.sin(index * 0.61 + seedPhase * 1.7 - lightningTime * 0.83)) * deviation * sway;
                double verticalOffset = (Math.cos(index * 1.37 + seedPhase * 1.3 - lightningTime * 0.27) + 0.35 * Math.cos(index * 0.83 + seedPhase - lightningTime * 0.71)) * deviation * 0.72 * sway;
                points[index] = axis.m_82490_(progress)
                        .m_82549_(first.m_82490_(layerOffset + sideOffset))
                        .m_82549_(second.m_82490_(verticalOffset));
            }

            for (int index = 0; index < LIGHTNING_SEGMENTS; index++) {
                float visibilityNoise = noise(seed, layer, index, animationTick);
                // Layer 0 shows pieces whose noise is above 0.53 (about 47%), layer 1 above 0.25
                // (about 75%), and layer 2 every piece except noise exactly 0.
                float threshold = layer == 0 ? 0.53F : layer == 1 ? 0.25F : 0.0F;

                if (visibilityNoise <= threshold) {
                    continue;
                }

                drawLightningSegment(buffer, pose, points[index], points[index + 1], first, second, layerRadii[layer], layerColors[layer], layerAlphas[layer]);
            }
        }

        drawEndpointBursts(buffer, pose, Vec3.f_82478_, first, second, seed, lightningTime, animationTick, fade);
        // XOR with a fixed constant gives the far end a different seed, so its bursts differ from
        // those at the start.
        drawEndpointBursts(buffer, pose, axis, first, second, seed ^ 0x5deece66dL, lightningTime, animationTick, fade);
    }

    /**
     * The direction mixes side and vertical values in -1..1 along first and second with a third
     * term in -0.4..0.4 built from first and second. A near-zero direction is skipped. Lengths run
     * 0.22 to 0.38, using a tick from lightningTime × 0.75 that is truncated and steps more slowly
     * than animationTick.
     */
    private static void drawEndpointBursts(VertexConsumer buffer, Matrix4f pose, Vec3 origin, Vec3 first, Vec3 second, long seed, float lightningTime, int animationTick, float fade) {
        for (int index = 0; index < LIGHTNING_ENDPOINT_BURSTS; index++) {
            float side = noise(seed, 7, index, animationTick) * 2.0F - 1.0F;
            float vertical = noise(seed, 11, index, animationTick) * 2.0F - 1.0F;
            Vec3 direction = first.m_82490_(side).m_82549_(second.m_82490_(vertical)).m_82549_(first.m_82537_(second).m_82490_(noise(seed, 13, index, animationTick) * 0.8F - 0.4F));

            if (direction.m_82556_() < 0.0001) {
                continue;
            }

            double distance = 0.22 + noise(seed, 17, index, (int) (lightningTime * 0.75F)) * 0.16;
            Vec3 end = origin.m_82549_(direction.m_82541_().m_82490_(distance));
            drawLightningSegment(buffer, pose, origin, end, first, second, 0.045F, new float[] {0.722F, 0.957F, 1.000F}, 0.88F * fade);
        }
    }

    /**
     * Three double-sided quads at 0, 60 and 120 degrees around the segment, so it shows width from
     * more angles than the two-plane pillar glow.
     */
    private static void drawLightningSegment(VertexConsumer buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 first, Vec3 second, float radius, float[] color, float alpha) {
        for (int plane = 0; plane < 3; plane++) {
            double angle = Math.PI * plane / 3.0;
            Vec3 offset = first.m_82490_(Math.cos(angle)).m_82549_(second.m_82490_(Math.sin(angle))).m_82490_(radius);
            quadDoubleSided(buffer, pose, a.m_82546_(offset), a.m_82549_(offset), b.m_82549_(offset), b.m_82546_(offset), color[0], color[1], color[2], alpha);
        }
    }

    /**
     * Hashes the four inputs into one long with large multipliers, then mixes it with three
     * xor-shift steps and two multiplies. Long overflow wraps, so any input gives a defined value.
     * The low 16 bits divided by 65535 give 0.0 to 1.0 inclusive, and equal inputs always give
     * equal output.
     */
    private static float noise(long seed, int layer, int index, int animationTick) {
        long value = seed * 6364136223846793005L + layer * 1442695040888963407L + index * -7046029254386353131L + animationTick * -4658895280553007687L;
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        return (value & 0xFFFFL) / 65535.0F;
    }

    /**
     * The second call repeats the quad in reverse order, so both windings are emitted.
     */
    private static void quadDoubleSided(VertexConsumer buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float r, float g, float bl, float alpha) {
        quad(buffer, pose, a, b, c, d, r, g, bl, alpha);
        quad(buffer, pose, d, c, b, a, r, g, bl, alpha);
    }

    /**
     * Each of the three quads at 0, 60 and 120 degrees spans from -offset to +offset at the start
     * and at the axis end, giving a flat ribbon 2 × radius wide along the whole beam.
     */
    private static void drawLayer(VertexConsumer buffer, Matrix4f pose, Vec3 axis, Vec3 right, Vec3 up, float radius, float red, float green, float blue, float alpha) {
        for (int plane = 0; plane < 3; plane++) {
            double angle = Math.PI * plane / 3.0;
            Vec3 offset = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle))).m_82490_(radius);
            quad(buffer, pose, offset.m_82490_(-1.0), offset, axis.m_82549_(offset), axis.m_82549_(offset.m_82490_(-1.0)), red, green, blue, alpha);
        }
    }

    private static void quad(VertexConsumer buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float red, float green, float blue, float alpha) {
        vertex(buffer, pose, a, red, green, blue, alpha);
        vertex(buffer, pose, b, red, green, blue, alpha);
        vertex(buffer, pose, c, red, green, blue, alpha);
        vertex(buffer, pose, d, red, green, blue, alpha);
    }

    /**
     * Writes only position and colour, unlike texturedVertex, for the translucent buffer that
     * every non-textured helper shares.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f pose, Vec3 position, float red, float green, float blue, float alpha) {
        buffer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }

    /**
     * Returns true for every entity and frustum.
     */
    @Override
    public boolean m_5523_(EnergyBeamSegmentEntity entity, Frustum frustum, double x, double y, double z) {
        return true;
    }

    /**
     * Returns EMPTY_TEXTURE for every entity.
     */
    @Override
    public ResourceLocation m_5478_(EnergyBeamSegmentEntity entity) {
        return EMPTY_TEXTURE;
    }

}
