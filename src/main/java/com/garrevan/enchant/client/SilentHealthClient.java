/*
 * Feeds a float to the local player's m_21153_, then zeroes three fields; nothing happens without
 * a local player.
 */
package com.garrevan.enchant.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class SilentHealthClient {
    private SilentHealthClient() {
    }

    // Sets the local player's health without the hurt animation
    public static void apply(float health) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        player.m_21153_(health);
        // The zeroing comes after the call so that anything it sets in these fields is
        // overwritten.
        player.f_20916_ = 0;
        player.f_20917_ = 0;
        player.f_19802_ = 0;
    }
}
