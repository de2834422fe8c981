/*
 * Watches client key events and turns a qualifying key press into a server message through
 * ModNetwork.sendAirJump, passing along a value read from the local player.
 */
package com.garrevan.enchant.client;

import com.garrevan.enchant.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "garrevan", value = Dist.CLIENT)
public final class PolarArmorGodClientHandler {
    private PolarArmorGodClientHandler() {
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only initial presses count, so repeats and releases are ignored; input is also skipped
        // while f_91080_ is set or no local player exists.
        if (event.getAction() != GLFW.GLFW_PRESS || minecraft.f_91080_ != null || minecraft.f_91074_ == null) {
            return;
        }

        // Jump pressed while airborne requests an air jump from the server
        if (minecraft.f_91066_.f_92089_.m_90832_(event.getKey(), event.getScanCode())) {
            if (minecraft.f_91074_.m_20096_()) {
                return;
            }
            ModNetwork.sendAirJump(minecraft.f_91074_.m_20184_());
        }
    }
}
