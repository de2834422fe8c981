/*
 * Defines a guide item that, when used in the air or on a block, has the server push the
 * enchantment guide pages to the player over the mod network. Both use paths go through openGuide.
 * It acts only when the level flag f_46443_ is false and the player is a ServerPlayer. The pages
 * come from EnchantmentGuideContent on every use, not from the stack's own data. The name and the
 * first tooltip line come from fixed translation keys.
 */
package com.garrevan.enchant.item;

import com.garrevan.enchant.ModItems;
import com.garrevan.enchant.network.ModNetwork;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class EnchantmentGuideItem extends WrittenBookItem {

    public EnchantmentGuideItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.RARE));
    }

    /**
     * Calls get() on the ModItems.ENCHANTMENT_GUIDE registry entry at each use, so it must only
     * run after that item is registered. StarterGuideHandler uses it for the login gift.
     */
    public static ItemStack createGuideStack() {
        return new ItemStack(ModItems.ENCHANTMENT_GUIDE.get());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        openGuide(level, player);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // m_43723_ can be null, and then nothing is sent, though the result is still computed from
        // the level.
        if (player != null) {
            openGuide(context.m_43725_(), player);
        }
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_("item.garrevan.enchantment_guide");
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.garrevan.enchantment_guide.tooltip").m_130940_(ChatFormatting.GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }

    /**
     * The ServerPlayer pattern narrows the type that sendEnchantmentGuide needs. Together with the
     * f_46443_ check, it keeps the send off any other kind of player or level.
     */
    private static void openGuide(Level level, Player player) {
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            ModNetwork.sendEnchantmentGuide(serverPlayer, EnchantmentGuideContent.createSerializedPages());
        }
    }
}
