// Stand-in for Minecraft's Arrow: the plain arrow a bow or crossbow shoots.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(Level level, double x, double y, double z) {
        super(EntityType.ARROW, x, y, z, level);
    }

    public Arrow(Level level, LivingEntity shooter) {
        super(EntityType.ARROW, shooter, level);
    }

    /**
     * Fixed item, while the game's Arrow yields tipped arrows with effects.
     */
    @Override
    protected ItemStack getPickupItem() {
        return new ItemStack(Items.f_42412_);
    }
}
