/*
 * Renders single frames and checks the batches the client's buffer source recorded. The flying
 * sword draws one "lightning" batch, turned to its flying direction. Each of the five beam styles
 * draws a lightning batch from its entity renderer, and styles 0 to 2 draw a second, smaller one;
 * style 4 also draws a textured prism. The annihilation effect draws nothing at first and one
 * formation batch after 20 ticks. frame() discards its entity after rendering, which lets only()
 * find exactly one beam on each pass.
 */
package com.garrevan.enchant.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.garrevan.enchant.ModEntities;
import com.garrevan.enchant.TestHost;
import com.garrevan.enchant.entity.AnnihilationEffectEntity;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;
import com.garrevan.enchant.entity.FlyingSwordEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

// V2: the three entity types are drawn by the renderers the mod registers; EnergyBeamWorldRenderer adds styles 0-2
// at AFTER_PARTICLES.
class RenderersTest {

    @Test
    void entitiesAreDrawnByTheirRenderersAndBeamStylesZeroToTwoAgainAfterParticles() {
        TestHost.player(0, 0);
        ServerLevel level = TestHost.level();

        FlyingSwordEntity sword = TestHost.spawn(ModEntities.FLYING_SWORD.get(), 0, 1.6, 4);
        sword.setFlyingDirection(new Vec3(1, 0, 0));
        List<MultiBufferSource.Batch> frame = frame(sword);
        assertEquals(1, frame.size());
        assertEquals("lightning", frame.get(0).renderType().name);
        // 7 x 6 x 4 = 168 vertices in the single sword batch.
        assertEquals(7 * 6 * 4, frame.get(0).vertices().size());
        // Turned to its flying direction: the blade's tip (1.12 along the local z) points along +x.
        double tip = frame.get(0).vertices().stream().mapToDouble(VertexConsumer.Vertex::x).max().orElseThrow();
        assertEquals(1.12, tip, 1e-3);

        // Entity renderer layers are 3 quads, world renderer layers 2 quads; styles 3 and 4 are left to the entity.
        int[] entityVertices = {4 * 12, 4 * 12, 3 * 12};
        int[] worldVertices = {4 * 8, 4 * 8, 3 * 8};
        for (int style = 0; style <= 4; style++) {
            Vec3 start = new Vec3(-3, 1, 6);
            Vec3 end = new Vec3(3, 1, 6);
            switch (style) {
                case 0 -> EnergyBeamSegmentEntity.spawn(level, start, end, 0.5F);
                case 1 -> EnergyBeamSegmentEntity.spawnCold(level, start, end, 0.5F, 20);
                case 2 -> EnergyBeamSegmentEntity.spawnWhite(level, start, end, 0.5F, 20);
                case 3 -> EnergyBeamSegmentEntity.spawnLightningChain(level, start, end, 0.5F, 20);
                default -> EnergyBeamSegmentEntity.spawnBlackPillar(level, start, end, 1.0F, 1.0F, 20);
            }
            // only() also asserts that frame() removed the previous style's beam, since two beams
            // here would fail it.
            EnergyBeamSegmentEntity beam = only(level, EnergyBeamSegmentEntity.class);
            assertEquals(style, beam.getBeamStyle());
            frame = frame(beam);
            List<MultiBufferSource.Batch> lightning = frame.stream().filter(b -> b.renderType().name.equals("lightning")).toList();
            if (style <= 2) {
                // The first lightning batch is the entity renderer's and the second is the world
                // renderer's, in that order.
                assertEquals(2, lightning.size(), "style " + style);
                assertEquals(entityVertices[style], lightning.get(0).vertices().size());
                assertEquals(worldVertices[style], lightning.get(1).vertices().size());
            } else {
                assertEquals(1, lightning.size(), "style " + style);
                assertTrue(lightning.get(0).vertices().size() > 0);
            }
            if (style == 4) {
                // The black prism: 6 two-sided quads with the pillar texture, which the resources hold.
                MultiBufferSource.Batch prism = frame.stream().filter(b -> b.renderType().texture != null).findFirst().orElseThrow();
                assertEquals("garrevan:textures/entity/prison_black_pillar.png", prism.renderType().texture.toString());
                // 6 two-sided quads give 6 x 2 faces x 4 vertices = 48.
                assertEquals(6 * 8, prism.vertices().size());
                assertNotNull(getClass().getClassLoader().getResource("assets/garrevan/textures/entity/prison_black_pillar.png"));
            }
        }

        AnnihilationEffectEntity.spawn(level, new Vec3(0, 0, 10));
        AnnihilationEffectEntity effect = only(level, AnnihilationEffectEntity.class);
        // frame(null) renders without discarding, so the effect stays for the 20-tick check.
        // Nothing is drawn on its first frame.
        assertEquals(0, vertices(frame(null)));
        TestHost.tick(20);
        // The first formation layer has faded in by tick 20.
        frame = frame(null);
        assertEquals(1, frame.size());
        assertTrue(frame.get(0).vertices().size() > 100);
        // Discarded at the end so later tests in the same JVM do not meet it.
        discardAndTick(effect);
    }

    @Test
    void theWorldRendererSkipsBeamsBeyond128BlocksThatTheEntityRendererStillDraws() {
        TestHost.player(1000, 0);
        TestHost.tick(1);
        // The player is at z 0 and the beam runs from z 140 to 150, so all of it lies more than
        // 128 blocks away.
        EnergyBeamSegmentEntity.spawn(TestHost.level(), new Vec3(1000, 1, 140), new Vec3(1000, 1, 150), 0.5F);
        EnergyBeamSegmentEntity far = only(TestHost.level(), EnergyBeamSegmentEntity.class);
        List<MultiBufferSource.Batch> frame = frame(far);
        assertEquals(1, frame.size());
        // 48 vertices is the style 0 entity batch alone; the world renderer's 32 are missing.
        assertEquals(4 * 12, frame.get(0).vertices().size());
    }

    // Renders one frame and answers its batches; then the entity (if any) is discarded for the next case.
    private static List<MultiBufferSource.Batch> frame(Entity entity) {
        Minecraft client = Minecraft.m_91087_();
        client.render(0.0F);
        // List.copyOf snapshots the batches of this frame before the discard and tick that follow.
        List<MultiBufferSource.Batch> drawn = List.copyOf(client.m_91269_().m_110104_().drawn);
        if (entity != null) {
            discardAndTick(entity);
        }
        return drawn;
    }

    private static void discardAndTick(Entity entity) {
        entity.m_146870_();
        // The tick after discarding lets the removal take effect before the next case renders.
        TestHost.tick(1);
    }

    private static int vertices(List<MultiBufferSource.Batch> frame) {
        return frame.stream().mapToInt(b -> b.vertices().size()).sum();
    }

    private static <T extends Entity> T only(ServerLevel level, Class<T> type) {
        List<T> found = level.getEntities().stream().filter(type::isInstance).map(type::cast).toList();
        assertEquals(1, found.size());
        return found.get(0);
    }
}
