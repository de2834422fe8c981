/*
 * Registers a renderer for each of three mod entity types when Forge posts the renderer
 * registration event on the client's mod event bus. Each renderer class is passed as a constructor
 * reference, so Forge builds the renderer instances itself and hands each one its context.
 */
package com.garrevan.enchant.client;

import com.garrevan.enchant.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "garrevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModEntityRenderers {
    private ModEntityRenderers() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.FLYING_SWORD.get(), FlyingSwordRenderer::new);
        event.registerEntityRenderer(ModEntities.ENERGY_BEAM_SEGMENT.get(), EnergyBeamSegmentRenderer::new);
        event.registerEntityRenderer(ModEntities.ANNIHILATION_EFFECT.get(), AnnihilationEffectRenderer::new);
    }
}
