// Stand-in for Minecraft's ItemEntity: a dropped stack that falls, lands on blocks, and is picked up by players.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private final ItemStack item;
    private int pickupDelay;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.ITEM, level);
        item = stack;
        m_6034_(x, y, z);
        m_20256_(new Vec3(random.m_188500_() * 0.2D - 0.1D, 0.2D, random.m_188500_() * 0.2D - 0.1D));
    }

    public ItemStack m_32055_() {
        return item;
    }

    // setDefaultPickUpDelay
    public void m_32060_() {
        pickupDelay = 10;
    }

    // Falls with drag and lands on blocks; touching players take it once the delay is over; gone after 6000 ticks.
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (item.m_41619_() || ++age >= 6000) {
            m_146870_();
            return;
        }
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (!m_20068_()) {
            m_20256_(m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        }
        m_6478_(m_20184_());
        double friction = m_20096_() ? 0.6D * 0.98D : 0.98D;
        m_20256_(m_20184_().m_82542_(friction, 0.98D, friction));
        if (pickupDelay == 0) {
            for (Player player : m_9236_().m_45976_(Player.class, m_20191_().m_82377_(1.0D, 0.5D, 1.0D))) {
                if (!item.m_41619_() && player.m_150109_().m_36054_(item) && item.m_41619_()) {
                    m_146870_();
                }
            }
        }
    }
}
