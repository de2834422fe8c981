/*
 * Sends the mod's particles from the server level and checks what the client's ParticleEngine
 * builds from them. All 25 types must arrive, use the garrevan:blank sprite, draw one quad each
 * and be gone after 62 ticks. Lifetimes are measured by sending one particle and ticking until its
 * m_107276_ turns false. The dissipate cases show that the lifetime depends on the height it was
 * sent at. send() compares the engine's particle list before and after one tick, so any other
 * particle added in that tick would be mistaken for a sent one.
 */
package com.garrevan.enchant.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.garrevan.enchant.ModMobEffects;
import com.garrevan.enchant.ModParticles;
import com.garrevan.enchant.TestHost;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.Test;

// V1: the mod's particle types, sent from the server, are made on the client by their providers, tick and draw.
class ParticlesTest {

    @Test
    void everyParticleSentFromTheServerIsMadeByItsProviderTicksOverItsLifetimeAndDraws() {
        TestHost.player(0, 0);
        List<ResourceLocation> ids = ForgeRegistries.PARTICLE_TYPES.getValues().stream()
                .map(ForgeRegistries.PARTICLE_TYPES::getKey).filter(id -> id.m_135827_().equals("garrevan")).toList();
        assertEquals(25, ids.size());
        ParticleEngine engine = Minecraft.m_91087_().f_91061_;
        // Each type is sent once at (0, 2, 0). Exactly 25 made means every type reached the client
        // and its provider built it.
        List<Particle> made = send(ids.stream().map(ForgeRegistries.PARTICLE_TYPES::getValue).toList(), 0, 2, 0);
        assertEquals(25, made.size());
        for (ResourceLocation id : ids) {
            // Each draws with the texture its particles/<id>.json names, found in the resources.
            assertEquals("garrevan:blank", engine.sprites.get(id).name().toString(), id.toString());
        }
        assertNotNull(getClass().getClassLoader().getResource("assets/garrevan/textures/particle/blank.png"));
        ResourceLocation ward = ForgeRegistries.MOB_EFFECTS.getKey(ModMobEffects.HUANGQUAN_WARD.get());
        // The effect icon path is built from the effect's key as
        // assets/<namespace>/textures/mob_effect/<path>.png.
        assertNotNull(getClass().getClassLoader().getResource(
                "assets/" + ward.m_135827_() + "/textures/mob_effect/" + ward.m_135815_() + ".png"));

        Minecraft.m_91087_().render(0.0F);
        // One quad per particle, at 4 vertices each: 25 x 4 = 100 over all render-type batches.
        assertEquals(25 * 4, engine.lastFrame.values().stream().mapToInt(v -> v.vertices.size()).sum());
        // 62 ticks outlasts every lifetime asserted below (the longest, white_reverse_portal, is
        // under 62), so all particles are dead and removed.
        TestHost.tick(62);
        assertTrue(made.stream().noneMatch(Particle::m_107276_));
        assertTrue(engine.particles.isEmpty());
    }

    @Test
    void lifetimesFollowTheModeTheProviderGives() {
        // Each test uses its own x (0, 200, 400) so particles from earlier cases don't sit in the
        // engine's list.
        TestHost.player(200, 0);
        TestHost.tick(1);
        assertEquals(11, lifetime(ModParticles.SHOCKWAVE, 2));
        assertEquals(6, lifetime(ModParticles.POLAR_SHOCKWAVE, 2));
        assertEquals(5, lifetime(ModParticles.VOID_SHOCKWAVE, 2));
        assertEquals(7, lifetime(ModParticles.STABLE_FORMATION, 2));
        assertEquals(7, lifetime(ModParticles.STABLE_FORMATION_CORE, 2));
        // Dissipating formation particles live 24 + 4 x (4-block layer mod 5) ticks.
        assertEquals(24, lifetime(ModParticles.STABLE_FORMATION_DISSIPATE, 1));
        // Worked through the rule above: y=1 is layer 0, giving 24; y=4 is layer 1, giving
        // 24+4=28; y=-4 is layer -1, whose floor mod 5 is 4, giving 24+16=40; y=20 is layer 5,
        // which wraps to 0, giving 24.
        assertEquals(28, lifetime(ModParticles.STABLE_FORMATION_DISSIPATE, 4));
        assertEquals(40, lifetime(ModParticles.STABLE_FORMATION_DISSIPATE, -4));
        assertEquals(24, lifetime(ModParticles.STABLE_FORMATION_DISSIPATE, 20));
        assertEquals(10, lifetime(ModParticles.POLAR_SPEAR, 2));
        assertEquals(8, lifetime(ModParticles.POLAR_SPEAR_CORE, 2));
        assertEquals(3, lifetime(ModParticles.WHITE_ORB, 2));
        int portal = lifetime(ModParticles.WHITE_PORTAL, 2);
        // The portal lifetimes vary, so only a range is asserted: 40 to 49 and 60 to 61.
        assertTrue(portal >= 40 && portal < 50, "white_portal " + portal);
        int reverse = lifetime(ModParticles.WHITE_REVERSE_PORTAL, 2);
        assertTrue(reverse >= 60 && reverse < 62, "white_reverse_portal " + reverse);
    }

    @Test
    void coldSkyParticlesAreIceBlueCyanAndWhite() {
        TestHost.player(400, 0);
        ParticleEngine engine = Minecraft.m_91087_().f_91061_;
        List<Particle> made = send(List.of(ModParticles.COLD_SKY.get(), ModParticles.COLD_SKY_MARK.get(),
                ModParticles.COLD_SKY_MARK_WHITE.get()), 400, 2, 0);
        assertEquals(3, made.size());
        Minecraft.m_91087_().render(0.0F);
        // All three cold sky quads land in the batch for render type f_107431_, 4 vertices each:
        // 12.
        List<VertexConsumer.Vertex> drawn = engine.lastFrame.get(ParticleRenderType.f_107431_).vertices;
        assertEquals(12, drawn.size());
        // Expected RGB per particle, in send order. Vertex i*4 is the first corner of the i-th
        // quad, so this assumes the engine draws them in the order they were sent.
        float[][] colours = {{0.06F, 0.82F, 0.94F}, {0.18F, 1.0F, 1.0F}, {1.0F, 1.0F, 1.0F}};
        for (int i = 0; i < 3; i++) {
            VertexConsumer.Vertex vertex = drawn.get(i * 4);
            assertEquals(colours[i][0], vertex.red(), 1e-4);
            assertEquals(colours[i][1], vertex.green(), 1e-4);
            assertEquals(colours[i][2], vertex.blue(), 1e-4);
        }
        assertEquals(List.of(10, 8, 3), List.of(lifetime(ModParticles.COLD_SKY, 2),
                lifetime(ModParticles.COLD_SKY_MARK, 2), lifetime(ModParticles.COLD_SKY_MARK_WHITE, 2)));
    }

    // Sends one particle of each type from the server at (x, y, z) and answers the ones the client made, in order.
    private static List<Particle> send(List<? extends ParticleType<?>> types, double x, double y, double z) {
        ParticleEngine engine = Minecraft.m_91087_().f_91061_;
        // A copy of the particles already alive, so removeAll leaves only the ones this send
        // added.
        List<Particle> before = new ArrayList<>(engine.particles);
        for (ParticleType<?> type : types) {
            // The cast means only option-less simple types can be passed; any other type would
            // throw ClassCastException here.
            TestHost.level().m_8767_((SimpleParticleType) type, x, y, z, 1, 0, 0, 0, 0);
        }
        // One tick carries the sends to the client and lets the engine add the particles.
        TestHost.tick(1);
        List<Particle> made = new ArrayList<>(engine.particles);
        made.removeAll(before);
        return made;
    }

    // The ticks a particle sent at height y above the local player (its client moved there) stays alive on the client, counting the tick it arrives in.
    private static int lifetime(RegistryObject<SimpleParticleType> type, double y) {
        // Sent at the local player's own x and z 0, so the particle is near the client.
        double x = Minecraft.m_91087_().f_91074_.m_20185_();
        Particle particle = send(List.of(type.get()), x, y, 0).get(0);
        // ticks starts at 1 for the tick inside send. If the particle dies on the 11th tick after
        // send, ticks ends at 12 and 11 is returned.
        int ticks = 1;
        while (particle.m_107276_()) {
            TestHost.tick(1);
            ticks++;
        }
        return ticks - 1;
    }
}
