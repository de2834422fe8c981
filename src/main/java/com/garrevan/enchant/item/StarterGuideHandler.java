/*
 * Gives a survival player one enchantment guide at login and stores a flag in persistent player
 * data, so later logins skip the gift.
 */
package com.garrevan.enchant.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class StarterGuideHandler {

    private static final String GRANTED_TAG = "garrevan_starter_guide_granted";

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.f_8941_.m_9290_() != GameType.SURVIVAL) {
            return;
        }

        // Kept under the tag that Forge copies to the respawned player.
        CompoundTag persistentData = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        // m_128469_ yields a detached empty compound when the sub-tag is missing. A first login
        // therefore reads false here, and the put at the end is what actually saves the flag.
        if (persistentData.m_128471_(GRANTED_TAG)) {
            return;
        }

        ItemStack guide = EnchantmentGuideItem.createGuideStack();
        if (!player.m_150109_().m_36054_(guide)) {
            player.m_36176_(guide, false);
        }

        // Set even when the guide was dropped because the inventory was full. Players who log in
        // outside survival get neither the guide nor the flag, so they can receive it on a later
        // survival login.
        persistentData.m_128379_(GRANTED_TAG, true);
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persistentData);
    }
}
