/*
 * Draws a timed spell effect at the entity's origin, built only from flat-colored quads written to
 * one vertex consumer. Everything is driven by a fractional age in ticks. Five rotating rune
 * circles fade in one after another, stacked 4 units apart. A layered beam then grows down from
 * height 96, and finally a hemisphere with ground rings swells and fades. Each figure breaks down
 * into lines, each line into two crossed quads, and each quad into double-sided vertices. No state
 * is kept between frames.
 */
package com.garrevan.enchant.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.garrevan.enchant.entity.AnnihilationEffectEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Adds no per-instance state to the base renderer; every helper is static and depends only on its
 * arguments and the constants below.
 */
public final class AnnihilationEffectRenderer extends EntityRenderer<AnnihilationEffectEntity> {
    private static final ResourceLocation EMPTY_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/beacon_beam.png");
    /**
     * Side segments per beam cylinder; dome resolution is set separately by DOME_SEGMENTS around
     * and DOME_RINGS from pole to rim.
     */
    private static final int BEAM_SEGMENTS = 32;
    private static final int DOME_SEGMENTS = 48;
    private static final int DOME_RINGS = 10;
    /**
     * Base half width for layer outlines, scaled per layer in renderArcaneLayer; runes and nodes
     * use the fixed DETAIL_LINE_HALF_WIDTH instead.
     */
    private static final float LAYER_LINE_HALF_WIDTH = 0.115F;

    private static final float DETAIL_LINE_HALF_WIDTH = 0.08F;

    /**
     * Colors are RGB fractions in 0..1; alpha is passed separately to every draw call.
     */
    private static final float[] PRIMARY_COLOR = new float[]{0.553F, 0.490F, 1.0F};
    private static final float[] SECONDARY_COLOR = new float[]{0.384F, 0.847F, 1.0F};
    private static final float[] BEAM_COLOR = new float[]{0.310F, 0.616F, 1.0F};
    private static final float[] EXPLOSION_COLOR = new float[]{0.212F, 0.490F, 1.0F};
    private static final float[] WHITE_COLOR = new float[]{0.920F, 0.970F, 1.0F};

    public AnnihilationEffectRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Draws the effect for one frame by calling the three phase renderers in a fixed order on a
     * single consumer; each phase returns early when it is outside its own time window.
     */
    @Override
    public void m_7392_(AnnihilationEffectEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Adding partialTick to the f_19797_ counter makes the animation advance smoothly between
        // ticks rather than in whole-tick steps.
        float age = entity.f_19797_ + partialTick;
        // 164 ticks covers every phase. The formation is gone by 154, the explosion ends near
        // 152.4 and the beam at 130, so later frames would draw nothing anyway.
        if (age < 0.0F || age > 164.0F) {
            return;
        }

        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_110502_());
        Matrix4f pose = poseStack.m_85850_().m_252922_();

        renderFormation(consumer, pose, age);
        renderBeam(consumer, pose, age);
        renderExplosion(consumer, pose, age);
    }

    /**
     * Times each of the five layers on its own. Layer n starts at age 20n and fades in over 15
     * ticks. Example: layer 2 starts at 40, reaches progress 0.5 at 47.5 and is fully shown at 55.
     */
    private static void renderFormation(VertexConsumer consumer, Matrix4f pose, float age) {
        double time = age / 20.0D;
        // Dims all layers to 30% between ages 107.5 and 135.5, while the beam is active, without
        // hiding them.
        float formationFade = 1.0F
                - clamp01((age - 107.5F) / 28.0F) * 0.7F;

        // Fades the layers completely between 130 and 154, in step with the explosion.
        float explosionFade = 1.0F - clamp01((age - 130.0F) / 24.0F);

        for (int layer = 0; layer < 5; layer++) {
            float layerAge = age - layer * 20;
            float progress = clamp01(layerAge / 15.0F);
            float alpha = smoothstep(progress) * formationFade * explosionFade * 0.88F;
            // Skips layers that have not started yet or have fully faded, so they cost no
            // geometry.
            if (alpha <= 0.001F) {
                continue;
            }

            // The radius grows from 76% to 100% of the entity's FORMATION_RADII entry as the layer
            // fades in.
            double radius = AnnihilationEffectEntity.FORMATION_RADII[layer] * (0.76D + smoothstep(progress) * 0.24D);
            // Layers sit 4 units apart (layer 4 at about 16.08) and bob by ±0.035; adding the
            // layer index to the phase keeps them from bobbing in unison.
            double y = 0.08D + layer * 4.0D + Math.sin(time * 0.90D + layer) * 0.035D;
            // Even layers turn one way and odd layers the other, at 0.58 radians per second.
            double spin = time * 0.58D * (layer % 2 == 0 ? 1.0D : -1.0D);
            Vec3 center = new Vec3(0.0D, y, 0.0D);
            renderArcaneLayer(consumer, pose, center, radius, spin, layer, alpha);
        }
    }

    /**
     * Draws one layer as a dashed ring and spokes, plus one of five decorations chosen by layer %
     * 5. With layers 0..4, each layer gets a different style.
     */
    private static void renderArcaneLayer(VertexConsumer consumer, Matrix4f pose, Vec3 center, double radius,
                                          double spin, int layer, float alpha) {
        float primaryAlpha = alpha * 0.78F;
        float secondaryAlpha = alpha * 0.67F;
        float detailAlpha = alpha * 0.88F;

        // Line width grows with radius but never goes below 72% of the base. Example: radius 12
        // gives factor 0.72 and hw 0.0828, while radius 36 gives 1.5 and hw 0.1725.
        float scaleFactor = (float) Math.max(0.72D, radius / 24.0D);
        float hw = LAYER_LINE_HALF_WIDTH * scaleFactor;

        // The dash count cycles 8, 9, 10, 8, 9 over the five layers; spokes number 12 plus 2 per
        // layer.
        renderDashedRing(consumer, pose, center, radius, 8 + layer % 3, 0.34D, spin, hw, PRIMARY_COLOR, primaryAlpha);
        renderSpokes(consumer, pose, center, 12 + layer * 2, radius * 0.11D, radius * 0.96D, spin,
                hw * 0.72F, SECONDARY_COLOR, secondaryAlpha);

        int style = layer % 5;
        if (style == 0) {
            renderRunes(consumer, pose, center, 28, radius * 0.90D, radius * 0.075D, spin, layer, SECONDARY_COLOR, secondaryAlpha);
            renderStar(consumer, pose, center, 12, radius * 0.72D, radius * 0.42D, spin, hw, PRIMARY_COLOR, primaryAlpha);
            renderNodes(consumer, pose, center, 8, radius * 1.02D, radius * 0.035D, spin, 0.22D, SECONDARY_COLOR, detailAlpha);
        } else if (style == 1) {
            renderStar(consumer, pose, center, 10, radius * 0.78D, radius * 0.31D, spin, hw, PRIMARY_COLOR, primaryAlpha);
            renderPetalCurve(consumer, pose, center, radius * 0.61D, 5, 128, spin, hw * 0.82F, SECONDARY_COLOR, secondaryAlpha);
            renderNodes(consumer, pose, center, 10, radius * 0.96D, radius * 0.030D, spin, 0.12D, PRIMARY_COLOR, detailAlpha);
        } else if (style == 2) {
            renderStar(consumer, pose, center, 14, radius * 0.82D, radius * 0.50D, spin, hw, SECONDARY_COLOR, secondaryAlpha);
            renderRunes(consumer, pose, center, 20, radius * 0.86D, radius * 0.060D, spin, layer, PRIMARY_COLOR, primaryAlpha);
            renderNodes(consumer, pose, center, 6, radius * 0.38D, radius * 0.055D, spin, 0.40D, SECONDARY_COLOR, detailAlpha);
        } else if (style == 3) {
            renderPetalCurve(consumer, pose, center, radius * 0.72D, 7, 160, spin, hw, PRIMARY_COLOR, primaryAlpha);
            renderHex(consumer, pose, center, radius * 0.48D, 0.0D, spin, hw * 0.82F, SECONDARY_COLOR, secondaryAlpha);
            renderHex(consumer, pose, center, radius * 0.70D, Math.PI / 6.0D, spin, hw, PRIMARY_COLOR, primaryAlpha);
        } else {
            renderHex(consumer, pose, center, radius * 0.68D, 0.0D, spin, hw, SECONDARY_COLOR, secondaryAlpha);
            renderHex(consumer, pose, center, radius * 0.50D, Math.PI / 6.0D, spin, hw, PRIMARY_COLOR, primaryAlpha);
            renderStar(consumer, pose, center, 6, radius * 0.78D, radius * 0.36D, spin, hw * 0.82F, SECONDARY_COLOR, secondaryAlpha);
        }
    }

    /**
     * Runs from age 100 to 130. Over the first 10 ticks the beam's lower end moves from 96 down to
     * 0; for example, beamAge 5 gives bottomY 48.
     */
    private static void renderBeam(VertexConsumer consumer, Matrix4f pose, float age) {
        float beamAge = age - 100.0F;
        if (beamAge < 0.0F || beamAge > 30.0F) {
            return;
        }

        float growthDurationTicks = 10.0F;
        float descent = clamp01(beamAge / growthDurationTicks);
        float appear = clamp01(beamAge / 2.0F);
        // Full strength until beamAge 26, then a linear fade to zero at 30.
        float decay = beamAge <= 26.0F ? 1.0F : 1.0F - clamp01((beamAge - 26.0F) / 4.0F);
        // Two sines multiplied together give an irregular flicker between 0.62 and 1.0.
        float jitter = 0.62F + 0.38F * (float) Math.abs(Math.sin(age * 2.67D) * Math.sin(age * 0.91D));
        float intensity = appear * decay * jitter;
        // Returns at beamAge 0, where appear is 0, so no zero-alpha cylinders are sent.
        if (intensity <= 0.001F) {
            return;
        }

        float topY = 96.0F;
        float bottomY = topY * (1.0F - descent);
        // The radius wobbles between 10.56 and 12.48.
        float baseRadius = 12.0F * (0.96F + 0.08F * (float) Math.sin(age * 3.31D));

        // Three nested cylinders: the outer one is faintest and the white core is most opaque, so
        // the beam looks brighter toward its axis.
        renderCylinder(consumer, pose, baseRadius, bottomY, topY, BEAM_COLOR, 0.13F * intensity);
        renderCylinder(consumer, pose, baseRadius * 0.68F, bottomY, topY, BEAM_COLOR, 0.31F * intensity);
        renderCylinder(consumer, pose, baseRadius * 0.28F, bottomY, topY, WHITE_COLOR, 0.62F * intensity);
    }

    /**
     * Starts 1.6 ticks before age 130, so the window runs from 128.4 to 152.4.
     */
    private static void renderExplosion(VertexConsumer consumer, Matrix4f pose, float age) {
        float explosionAge = age - 130.0F + 1.6F;
        if (explosionAge < 0.0F || explosionAge > 24.0F) {
            return;
        }

        float progress = clamp01(explosionAge / 24.0F);
        // The sine envelope is 0 at both ends and peaks at progress 0.5 (age 140.4). At the first
        // instant the check below returns because ease is 0.
        float ease = (float) Math.sin(progress * Math.PI);
        if (ease <= 0.001F) {
            return;
        }

        // This is an ease-out. At progress 0.5, eruption is 0.75 and the radius is 22.5; it
        // reaches 30 at the end.
        float eruption = 1.0F - (1.0F - progress) * (1.0F - progress);
        double radius = 30.0D * eruption;
        if (radius <= 0.05D) {
            return;
        }

        float pulse = 0.96F + 0.04F * (float) Math.sin(age * 2.17D);
        // Five concentric shells, each with its own color and alpha, layered over one another;
        // only the outermost one pulses.
        renderDomeFill(consumer, pose, radius * 1.08D, EXPLOSION_COLOR, 0.09F * ease * pulse);
        renderDomeFill(consumer, pose, radius * 1.00D, SECONDARY_COLOR, 0.15F * ease);
        renderDomeFill(consumer, pose, radius * 0.88D, EXPLOSION_COLOR, 0.20F * ease * pulse);
        renderDomeFill(consumer, pose, radius * 0.68D, SECONDARY_COLOR, 0.18F * ease);
        renderDomeFill(consumer, pose, radius * 0.44D, WHITE_COLOR, 0.17F * ease);

        // Flat ground rings around the base of the dome
        renderFlatRing(consumer, pose, new Vec3(0.0D, -0.035D, 0.0D), radius * 1.08D, 0.22D, 180, EXPLOSION_COLOR, 0.48F * ease);
        // The rings sit at three slightly different heights below zero so they never share a
        // plane.
        renderFlatRing(consumer, pose, new Vec3(0.0D, -0.020D, 0.0D), radius * 1.00D, 0.10D, 180, WHITE_COLOR, 0.64F * ease);
        renderFlatRing(consumer, pose, new Vec3(0.0D, -0.005D, 0.0D), radius * 0.90D, 0.28D, 180, SECONDARY_COLOR, 0.30F * ease);
    }
    
    /**
     * Splits the circle into dashCount equal arcs and trims gapRatio radians from each, half at
     * each end. Each dash is drawn as 10 straight pieces. Example: 8 dashes span about 0.785
     * radians each, so about 0.445 is drawn.
     */
    private static void renderDashedRing(VertexConsumer consumer, Matrix4f pose, Vec3 center, double radius,
                                         int dashCount, double gapRatio, double rotation, float halfWidth,
                                         float[] color, float alpha) {
        int steps = 10;
        for (int i = 0; i < dashCount; i++) {
            double a0 = (double) i / dashCount * Math.PI * 2.0D + gapRatio * 0.5D;
            double a1 = (double) (i + 1) / dashCount * Math.PI * 2.0D - gapRatio * 0.5D;
            for (int s = 0; s < steps; s++) {
                double t0 = lerp(a0, a1, (double) s / steps);
                double t1 = lerp(a0, a1, (double) (s + 1) / steps);
                Vec3 p0 = center.m_82549_(rotatedPoint(Math.cos(t0) * radius, 0.0D, Math.sin(t0) * radius, rotation));
                Vec3 p1 = center.m_82549_(rotatedPoint(Math.cos(t1) * radius, 0.0D, Math.sin(t1) * radius, rotation));
                line(consumer, pose, p0, p1, halfWidth, color, alpha);
            }
        }
    }

    /**
     * Evenly spaced radial strokes from innerRadius to outerRadius, turned by the layer's
     * rotation.
     */
    private static void renderSpokes(VertexConsumer consumer, Matrix4f pose, Vec3 center, int count,
                                     double innerRadius, double outerRadius, double rotation, float halfWidth,
                                     float[] color, float alpha) {
        for (int i = 0; i < count; i++) {
            double angle = (double) i / count * Math.PI * 2.0D;
            Vec3 inner = center.m_82549_(rotatedPoint(Math.cos(angle) * innerRadius, 0.0D, Math.sin(angle) * innerRadius, rotation));
            Vec3 outer = center.m_82549_(rotatedPoint(Math.cos(angle) * outerRadius, 0.0D, Math.sin(angle) * outerRadius, rotation));
            line(consumer, pose, inner, outer, halfWidth, color, alpha);
        }
    }

    /**
     * Places count glyphs around the circle. Each glyph has a radial stroke and a tangential
     * crossbar, and the glyph index adds up to two more strokes. Glyph extents are fractions of
     * runeSize.
     */
    private static void renderRunes(VertexConsumer consumer, Matrix4f pose, Vec3 center, int count,
                                    double radius, double runeSize, double rotation, int layer, float[] color, float alpha) {
        for (int i = 0; i < count; i++) {
            double angle = (double) i / count * Math.PI * 2.0D;
            double cosA = Math.cos(angle);
            double sinA = Math.sin(angle);
            double tangentX = -sinA * runeSize * 0.35D;
            double tangentZ = cosA * runeSize * 0.35D;
            double innerR = radius - runeSize * 0.58D;
            double outerR = radius + runeSize * 0.58D;

            // The index mixes glyph and layer so neighbors differ. Example: i=1, layer=0 gives 17
            // % 4 = 1, which adds the diagonal only. The sign check covers negative inputs, since
            // Java's % keeps the sign of the dividend.
            int rune = (i * 17 + layer * 13) % 4;
            if (rune < 0) {
                rune += 4;
            }

            addLine(consumer, pose, center, rotation, color, alpha, cosA * innerR, sinA * innerR, cosA * outerR, sinA * outerR);
            addLine(consumer, pose, center, rotation, color, alpha, cosA * radius + tangentX, sinA * radius + tangentZ, cosA * radius - tangentX, sinA * radius - tangentZ);

            if (rune != 0) {
                addLine(consumer, pose, center, rotation, color, alpha, cosA * innerR + tangentX, sinA * innerR + tangentZ, cosA * outerR - tangentX, sinA * outerR - tangentZ);
            }
            if (rune == 2 || rune == 3) {
                addLine(consumer, pose, center, rotation, color, alpha, cosA * radius - tangentX, sinA * radius - tangentZ, cosA * outerR, sinA * outerR);
            }
        }
    }

    /**
     * Alternates vertices between outerRadius (even indices) and innerRadius (odd), then closes
     * the loop with the modulo. The even counts used here give points/2 tips; for example, 12
     * points make 6 tips.
     */
    private static void renderStar(VertexConsumer consumer, Matrix4f pose, Vec3 center, int points,
                                   double outerRadius, double innerRadius, double rotation, float halfWidth,
                                   float[] color, float alpha) {
        for (int i = 0; i < points; i++) {
            int next = (i + 1) % points;
            double a0 = (double) i / points * Math.PI * 2.0D;
            double a1 = (double) next / points * Math.PI * 2.0D;
            double r0 = i % 2 == 0 ? outerRadius : innerRadius;
            double r1 = next % 2 == 0 ? outerRadius : innerRadius;
            Vec3 p0 = center.m_82549_(rotatedPoint(Math.cos(a0) * r0, 0.0D, Math.sin(a0) * r0, rotation));
            Vec3 p1 = center.m_82549_(rotatedPoint(Math.cos(a1) * r1, 0.0D, Math.sin(a1) * r1, rotation));
            line(consumer, pose, p0, p1, halfWidth, color, alpha);
        }
    }

    /**
     * Traces a closed rose curve in steps straight pieces. The radius swings between 0.40 and 0.76
     * times avgRadius, with one lobe per petal.
     */
    private static void renderPetalCurve(VertexConsumer consumer, Matrix4f pose, Vec3 center, double avgRadius,
                                         int petals, int steps, double rotation, float halfWidth,
                                         float[] color, float alpha) {
        for (int i = 0; i < steps; i++) {
            double a0 = (double) i / steps * Math.PI * 2.0D;
            double a1 = (double) (i + 1) / steps * Math.PI * 2.0D;
            double r0 = avgRadius * (0.58D + Math.cos(a0 * petals) * 0.18D);
            double r1 = avgRadius * (0.58D + Math.cos(a1 * petals) * 0.18D);
            Vec3 p0 = center.m_82549_(rotatedPoint(Math.cos(a0) * r0, 0.0D, Math.sin(a0) * r0, rotation));
            Vec3 p1 = center.m_82549_(rotatedPoint(Math.cos(a1) * r1, 0.0D, Math.sin(a1) * r1, rotation));
            line(consumer, pose, p0, p1, halfWidth, color, alpha);
        }
    }

    /**
     * Six edges on a circle of the given radius. An angleOffset of π/6 turns the hexagon 30
     * degrees, which is how the paired hexes in styles 3 and 4 become offset.
     */
    private static void renderHex(VertexConsumer consumer, Matrix4f pose, Vec3 center, double radius,
                                  double angleOffset, double rotation, float halfWidth,
                                  float[] color, float alpha) {
        for (int i = 0; i < 6; i++) {
            double a0 = i / 6.0D * Math.PI * 2.0D + angleOffset;
            double a1 = (i + 1) / 6.0D * Math.PI * 2.0D + angleOffset;
            Vec3 p0 = center.m_82549_(rotatedPoint(Math.cos(a0) * radius, 0.0D, Math.sin(a0) * radius, rotation));
            Vec3 p1 = center.m_82549_(rotatedPoint(Math.cos(a1) * radius, 0.0D, Math.sin(a1) * radius, rotation));
            line(consumer, pose, p0, p1, halfWidth, color, alpha);
        }
    }

    /**
     * Draws a small diamond at each of count points, with corners nodeSize away along the radial
     * and tangential directions. The phase shifts the whole set around the circle.
     */
    private static void renderNodes(VertexConsumer consumer, Matrix4f pose, Vec3 center, int count,
                                    double radius, double nodeSize, double rotation, double phase,
                                    float[] color, float alpha) {
        for (int i = 0; i < count; i++) {
            double angle = (double) i / count * Math.PI * 2.0D + phase;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            double tx = -Math.sin(angle) * nodeSize;
            double tz = Math.cos(angle) * nodeSize;
            double nx = Math.cos(angle) * nodeSize;
            double nz = Math.sin(angle) * nodeSize;
            addLine(consumer, pose, center, rotation, color, alpha, x + nx, z + nz, x + tx, z + tz);
            addLine(consumer, pose, center, rotation, color, alpha, x + tx, z + tz, x - nx, z - nz);
            addLine(consumer, pose, center, rotation, color, alpha, x - nx, z - nz, x - tx, z - tz);
            addLine(consumer, pose, center, rotation, color, alpha, x - tx, z - tz, x + nx, z + nz);
        }
    }

    /**
     * Takes two points in the layer's local x/z plane, applies the layer rotation, places them
     * relative to center, and draws them at the fixed detail width.
     */
    private static void addLine(VertexConsumer consumer, Matrix4f pose, Vec3 center, double rotation,
                                float[] color, float alpha, double x1, double z1, double x2, double z2) {
        Vec3 start = center.m_82549_(rotatedPoint(x1, 0.0D, z1, rotation));
        Vec3 end = center.m_82549_(rotatedPoint(x2, 0.0D, z2, rotation));
        line(consumer, pose, start, end, DETAIL_LINE_HALF_WIDTH, color, alpha);
    }

    /**
     * Turns a segment into visible geometry. The perpendicular (-dz, 0, dx) lies in the horizontal
     * plane, and the second quad is always widened vertically. Segments too short to measure are
     * skipped.
     */
    private static void line(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end, float halfWidth,
                             float[] color, float alpha) {
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 1.0E-8D) {
            return;
        }

        Vec3 horizontal = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        // A vertical segment has no horizontal perpendicular from the swap above, so the x axis is
        // used instead.
        if (horizontal.m_82556_() < 1.0E-8D) {
            horizontal = new Vec3(1.0D, 0.0D, 0.0D);
        }

        ribbon(consumer, pose, start, end, horizontal.m_82541_(), new Vec3(0.0D, 1.0D, 0.0D), halfWidth, color, alpha);
    }

    /**
     * Only the side walls are built, with no caps. The guard avoids an empty, inverted or
     * invisible cylinder.
     */
    private static void renderCylinder(VertexConsumer consumer, Matrix4f pose, float radius,
                                       float bottomY, float topY, float[] color, float alpha) {
        if (topY <= bottomY || radius <= 0.001F || alpha <= 0.001F) {
            return;
        }

        for (int s = 0; s < BEAM_SEGMENTS; s++) {
            double a0 = Math.PI * 2.0D * s / BEAM_SEGMENTS;
            double a1 = Math.PI * 2.0D * (s + 1) / BEAM_SEGMENTS;
            Vec3 b0 = new Vec3(Math.cos(a0) * radius, bottomY, Math.sin(a0) * radius);
            Vec3 b1 = new Vec3(Math.cos(a1) * radius, bottomY, Math.sin(a1) * radius);
            Vec3 t1 = new Vec3(Math.cos(a1) * radius, topY, Math.sin(a1) * radius);
            Vec3 t0 = new Vec3(Math.cos(a0) * radius, topY, Math.sin(a0) * radius);
            quad(consumer, pose, b0, b1, t1, t0, color, alpha);
        }
    }

    /**
     * Builds a hemisphere from DOME_SEGMENTS × DOME_RINGS quads, 480 in all, running from the pole
     * to the rim.
     */
    private static void renderDomeFill(VertexConsumer consumer, Matrix4f pose, double radius,
                                       float[] color, float alpha) {
        for (int s = 0; s < DOME_SEGMENTS; s++) {
            double a0 = Math.PI * 2.0D * s / DOME_SEGMENTS;
            double a1 = Math.PI * 2.0D * (s + 1) / DOME_SEGMENTS;
            for (int r = 0; r < DOME_RINGS; r++) {
                double phi0 = Math.PI * 0.5D * r / DOME_RINGS;
                double phi1 = Math.PI * 0.5D * (r + 1) / DOME_RINGS;
                Vec3 p1 = domePoint(a0, phi0, radius);
                Vec3 p2 = domePoint(a1, phi0, radius);
                Vec3 p3 = domePoint(a1, phi1, radius);
                Vec3 p4 = domePoint(a0, phi1, radius);
                quad(consumer, pose, p1, p2, p3, p4, color, alpha);
            }
        }
    }

    /**
     * Builds a flat band between radius - halfWidth and radius + halfWidth. The guard stops the
     * inner edge from reaching or crossing the center.
     */
    private static void renderFlatRing(VertexConsumer consumer, Matrix4f pose, Vec3 center, double radius,
                                       double halfWidth, int segments, float[] color, float alpha) {
        if (radius <= halfWidth || alpha <= 0.001F) {
            return;
        }

        for (int s = 0; s < segments; s++) {
            double a0 = Math.PI * 2.0D * s / segments;
            double a1 = Math.PI * 2.0D * (s + 1) / segments;
            Vec3 inner0 = new Vec3(center.f_82479_ + Math.cos(a0) * (radius - halfWidth), center.f_82480_, center.f_82481_ + Math.sin(a0) * (radius - halfWidth));
            Vec3 inner1 = new Vec3(center.f_82479_ + Math.cos(a1) * (radius - halfWidth), center.f_82480_, center.f_82481_ + Math.sin(a1) * (radius - halfWidth));
            Vec3 outer1 = new Vec3(center.f_82479_ + Math.cos(a1) * (radius + halfWidth), center.f_82480_, center.f_82481_ + Math.sin(a1) * (radius + halfWidth));
            Vec3 outer0 = new Vec3(center.f_82479_ + Math.cos(a0) * (radius + halfWidth), center.f_82480_, center.f_82481_ + Math.sin(a0) * (radius + halfWidth));
            quad(consumer, pose, inner0, inner1, outer1, outer0, color, alpha);
        }
    }

    /**
     * Phi is measured from straight up, so phi 0 gives the top at radius - 0.03 and phi π/2 gives
     * the rim at height -0.03.
     */
    private static Vec3 domePoint(double angle, double phi, double radius) {
        double horizontal = Math.sin(phi) * radius;
        double x = Math.cos(angle) * horizontal;
        double y = Math.cos(phi) * radius - 0.03D;
        double z = Math.sin(angle) * horizontal;
        return new Vec3(x, y, z);
    }

    /**
     * Rotates about the vertical axis and leaves y as it is. Example: rotation π/2 maps (1, 0, 0)
     * to (0, 0, 1).
     */
    private static Vec3 rotatedPoint(double x, double y, double z, double rotation) {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        return new Vec3(x * cos - z * sin, y, x * sin + z * cos);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Expects input already in 0..1, which callers guarantee by clamping first. Example: 0.25
     * gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smoothstep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Draws two quads along the segment, one offset by halfWidth along each given direction. The
     * line therefore has width when seen from more than one angle.
     */
    private static void ribbon(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end,
                               Vec3 normalA, Vec3 normalB, float halfWidth, float[] color, float alpha) {
        Vec3 offsetA = normalA.m_82541_().m_82490_(halfWidth);
        Vec3 offsetB = normalB.m_82541_().m_82490_(halfWidth);

        quad(consumer, pose,
                start.m_82546_(offsetA), end.m_82546_(offsetA), end.m_82549_(offsetA), start.m_82549_(offsetA),
                color, alpha);
        quad(consumer, pose,
                start.m_82546_(offsetB), end.m_82546_(offsetB), end.m_82549_(offsetB), start.m_82549_(offsetB),
                color, alpha);
    }

    /**
     * Emits the four corners and then the same four in reverse order, so the quad has both
     * windings and shows from either side, at the cost of twice the vertices.
     */
    private static void quad(VertexConsumer consumer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float[] color, float alpha) {
        vertex(consumer, pose, a, color, alpha);
        vertex(consumer, pose, b, color, alpha);
        vertex(consumer, pose, c, color, alpha);
        vertex(consumer, pose, d, color, alpha);

        vertex(consumer, pose, d, color, alpha);
        vertex(consumer, pose, c, color, alpha);
        vertex(consumer, pose, b, color, alpha);
        vertex(consumer, pose, a, color, alpha);
    }

    /**
     * Positions are narrowed from double to float and transformed by the pose. Color comes from
     * the array with alpha supplied separately, and m_5752_ closes the chain for the vertex.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 pos, float[] color, float alpha) {
        consumer.m_252986_(pose, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(color[0], color[1], color[2], alpha)
                .m_5752_();
    }

    /**
     * Returns true for every entity and frustum, so the frustum and camera position are never
     * consulted.
     */
    @Override
    public boolean m_5523_(AnnihilationEffectEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        return true;
    }

    /**
     * Returns the same fixed location for every entity.
     */
    @Override
    public ResourceLocation m_5478_(AnnihilationEffectEntity entity) {
        return EMPTY_TEXTURE;
    }
}
