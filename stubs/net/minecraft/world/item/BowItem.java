// Stand-in for Minecraft's BowItem: drawn while used; on release posts ArrowLooseEvent and shoots an arrow.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;

public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    // Power from 0 to 1 for a draw of the given ticks (full at 20).
    public static float m_40661_(int charge) {
        float seconds = charge / 20.0F;
        return Math.min(1.0F, (seconds * seconds + seconds * 2.0F) / 3.0F);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack bow = player.m_21120_(hand);
        // The game posts an arrow-nock event before this ammo check; this stub does not.
        if (!player.m_150110_().f_35937_ && findAmmo(player).m_41619_()) {
            return InteractionResultHolder.m_19100_(bow);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(bow);
    }

    @Override
    public void m_5551_(ItemStack bow, Level level, LivingEntity user, int timeLeft) {
        if (!(user instanceof Player player)) {
            return;
        }
        boolean infinite = player.m_150110_().f_35937_ || EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44952_, bow) > 0;
        ItemStack ammo = findAmmo(player);
        ArrowLooseEvent event = new ArrowLooseEvent(player, bow, level, m_8105_(bow) - timeLeft, !ammo.m_41619_() || infinite);
        if (MinecraftForge.EVENT_BUS.post(event) || ammo.m_41619_() && !infinite) {
            return;
        }
        float power = m_40661_(event.getCharge());
        if (power < 0.1F) {
            return;
        }
        if (!level.m_5776_()) {
            // The game builds the arrow from the ammo item, so tipped and spectral arrows keep
            // their kind, and also applies Punch and Flame, wears the bow and plays a sound; this
            // stub shoots a plain arrow and skips the rest.
            Arrow arrow = new Arrow(level, player);
            arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, power * 3.0F, 1.0F);
            arrow.m_36762_(power == 1.0F);
            int powerLevel = EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44988_, bow);
            if (powerLevel > 0) {
                arrow.m_36781_(arrow.m_36789_() + powerLevel * 0.5D + 0.5D);
            }
            if (infinite) {
                arrow.setPickup(AbstractArrow.Pickup.CREATIVE_ONLY);
            }
            level.m_7967_(arrow);
        }
        if (!infinite) {
            ammo.m_41774_(1);
        }
    }

    // Arrows held in a hand first, then the first arrows in the inventory.
    static ItemStack findAmmo(Player player) {
        if (player.m_21206_().m_150930_(Items.f_42412_)) {
            return player.m_21206_();
        }
        if (player.m_21205_().m_150930_(Items.f_42412_)) {
            return player.m_21205_();
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(Items.f_42412_)) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}
