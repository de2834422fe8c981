/*
 * Zeroes three fields and clears one flag on the client's local player through a static helper.
 */
package com.garrevan.enchant.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class HurtFeedbackClient {
    private HurtFeedbackClient() {
    }

    // Resets the local player's hurt animation and invulnerability state
    public static void clear() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player there is nothing to reset, so it returns early.
        if (player == null) {
            return;
        }

        player.f_20916_ = 0;
        player.f_20917_ = 0;
        player.f_19864_ = false;
        player.f_19802_ = 0;
    }
}
