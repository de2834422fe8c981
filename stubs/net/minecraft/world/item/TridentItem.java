// Stand-in for Minecraft's TridentItem: raised while used; released after 10 ticks it is thrown as a ThrownTrident.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }

    // In the main hand a trident adds 8 to its holder's attack damage.
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return SwordItem.mainHandDamage(slot, 8.0F);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        // Riptide is not handled and no wear or throw sound is applied here; in Minecraft a
        // riptide trident launches its user instead of being thrown, and each throw costs one
        // durability.
        if (!(user instanceof Player player) || m_8105_(stack) - timeLeft < 10 || level.m_5776_()) {
            return;
        }
        boolean creative = player.m_150110_().f_35937_;
        ThrownTrident trident = new ThrownTrident(level, player, stack);
        trident.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 2.5F, 1.0F);
        if (creative) {
            trident.setPickup(AbstractArrow.Pickup.CREATIVE_ONLY);
        }
        level.m_7967_(trident);
        if (!creative) {
            stack.m_41774_(1);
        }
    }
}
