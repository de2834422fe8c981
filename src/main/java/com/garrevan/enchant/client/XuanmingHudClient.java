/*
 * Client-only wiring for a charge HUD: it loads saved HUD settings at client setup, registers a
 * rebindable key and an overlay, and opens an editor screen when that key fires. The nested class
 * exists because lifecycle and registration events arrive on the mod bus, while key input arrives
 * on the default Forge bus. The key must be registered through the registration event before the
 * input handler polls it.
 */
package com.garrevan.enchant.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "garrevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class XuanmingHudClient {
    /**
     * One shared mapping with an F8 default; registration, the public accessor and the input
     * handler all use this same instance.
     */
    private static final KeyMapping EDITOR_KEY = new KeyMapping(
            "key.garrevan.xuanming_hud_editor",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8,
            "key.categories.garrevan"
    );

    private XuanmingHudClient() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        XuanmingHudSettings.load();
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(EDITOR_KEY);
    }

    @SubscribeEvent
    public static void onRegisterGuiOverlays(RegisterGuiOverlaysEvent event) {
        // registerAboveAll draws this overlay after every other registered overlay, under the id
        // "xuanming_charge".
        event.registerAboveAll("xuanming_charge", XuanmingHudRenderer::render);
    }

    public static KeyMapping editorKey() {
        return EDITOR_KEY;
    }

    @Mod.EventBusSubscriber(modid = "garrevan", value = Dist.CLIENT)
    public static final class KeyInput {
        private KeyInput() {
        }

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            // Runs on every key event, so the editor opens only when m_90859_ reports true for
            // EDITOR_KEY; each trigger builds a fresh editor screen.
            if (EDITOR_KEY.m_90859_()) {
                Minecraft.m_91087_().m_91152_(new XuanmingHudEditorScreen());
            }
        }
    }
}
