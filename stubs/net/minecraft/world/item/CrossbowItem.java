// Stand-in for Minecraft's CrossbowItem: a full draw loads an arrow (charged); using it charged shoots it.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CrossbowItem extends Item {
    private static final int CHARGE_TICKS = 25;

    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    public static boolean isCharged(ItemStack stack) {
        // Only a boolean "Charged" flag is kept here; Minecraft stores the loaded projectiles
        // themselves in a ChargedProjectiles list on the stack.
        return stack.m_41783_() != null && stack.m_41783_().m_128471_("Charged");
    }

    public static void setCharged(ItemStack stack, boolean charged) {
        stack.m_41784_().m_128379_("Charged", charged);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return CHARGE_TICKS + 3;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack crossbow = player.m_21120_(hand);
        if (isCharged(crossbow)) {
            setCharged(crossbow, false);
            if (!level.m_5776_()) {
                shoot(level, player);
            }
            return InteractionResultHolder.m_19096_(crossbow);
        }
        if (!player.m_150110_().f_35937_ && BowItem.findAmmo(player).m_41619_()) {
            return InteractionResultHolder.m_19100_(crossbow);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(crossbow);
    }

    // Released after a full draw: takes one arrow and stays charged.
    @Override
    public void m_5551_(ItemStack crossbow, Level level, LivingEntity user, int timeLeft) {
        if (!(user instanceof Player player) || m_8105_(crossbow) - timeLeft < CHARGE_TICKS || isCharged(crossbow)) {
            return;
        }
        ItemStack ammo = BowItem.findAmmo(player);
        if (player.m_150110_().f_35937_ || !ammo.m_41619_()) {
            if (!player.m_150110_().f_35937_) {
                ammo.m_41774_(1);
            }
            setCharged(crossbow, true);
        }
    }

    // A critical arrow shot from a crossbow along the shooter's view at speed 3.15.
    private static void shoot(Level level, Player player) {
        // One plain arrow is shot whatever ammo was loaded, and neither Multishot, Piercing nor
        // durability loss applies here, unlike Minecraft.
        Arrow arrow = new Arrow(level, player);
        arrow.m_36762_(true);
        arrow.setShotFromCrossbow(true);
        if (player.m_150110_().f_35937_) {
            arrow.setPickup(AbstractArrow.Pickup.CREATIVE_ONLY);
        }
        Vec3 view = player.m_20252_(1.0F);
        arrow.m_6686_(view.f_82479_, view.f_82480_, view.f_82481_, 3.15F, 1.0F);
        level.m_7967_(arrow);
    }
}
