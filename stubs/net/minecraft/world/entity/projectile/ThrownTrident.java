// Stand-in for Minecraft's ThrownTrident: a thrown trident carrying its item; with Loyalty it flies back to its owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownTrident extends AbstractArrow {
    private final ItemStack tridentItem;
    private boolean dealtDamage;

    public ThrownTrident(Level level, LivingEntity thrower, ItemStack stack) {
        super(EntityType.TRIDENT, thrower, level);
        tridentItem = stack.m_41777_();
    }

    @Override
    protected ItemStack getPickupItem() {
        return tridentItem.m_41777_();
    }

    @Override
    public void m_8119_() {
        if (inGroundTime > 4) {
            dealtDamage = true;
        }
        Entity owner = m_19749_();
        int loyalty = EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44955_, tridentItem);
        if (loyalty > 0 && (dealtDamage || f_19794_) && owner != null) {
            if (!owner.m_6084_() || owner.m_5833_()) {
                if (pickupRule() == Pickup.ALLOWED) {
                    m_19983_(getPickupItem());
                }
                m_146870_();
                return;
            }
            m_36790_(true);
            Vec3 toOwner = owner.m_146892_().m_82546_(m_20182_());
            m_6034_(m_20185_(), m_20186_() + toOwner.f_82480_ * 0.015D * loyalty, m_20189_());
            m_20256_(m_20184_().m_82490_(0.95D).m_82549_(toOwner.m_82541_().m_82490_(0.05D * loyalty)));
        }
        super.m_8119_();
    }

    @Override
    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        return dealtDamage ? null : super.findHitEntity(from, to);
    }

    // A trident deals a flat 8 and bounces back off what it hit.
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity owner = m_19749_();
        dealtDamage = true;
        // The game adds the Impaling damage bonus against living targets and can call down
        // lightning with Channeling; this stub deals the 8 alone and does neither.
        hit.m_82443_().m_6469_(m_9236_().m_269111_().trident(this, owner == null ? this : owner), 8.0F);
        m_20256_(m_20184_().m_82542_(-0.01D, -0.1D, -0.01D));
    }

    // A returning trident goes back into its owner's inventory.
    @Override
    protected boolean tryPickup(Player player) {
        return super.tryPickup(player)
                || f_19794_ && player == m_19749_() && player.m_150109_().m_36054_(getPickupItem());
    }
}
