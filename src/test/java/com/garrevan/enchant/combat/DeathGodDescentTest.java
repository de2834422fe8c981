package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

// C8: Death God Descent on any armour piece survives one lethal hit, throws near enemies and players out, roots the
// area, slashes it from tick 100 to 199, and ends at tick 200.
class DeathGodDescentTest {
    /**
     * A creature-category type, so the cow is neither an enemy nor a player: the throw must leave
     * it where it spawned, though the roots still hold it.
     */
    private static final EntityType<Animal> COW_LIKE =
            new EntityType<>(Animal::new, MobCategory.CREATURE, 0.9F, 1.4F, 1.3F, null, "entity.test.cow_like");

    @Test
    void lethalHitIsSurvivedOnceThenTheAreaIsRootedAndSlashed() {
        ServerLevel level = TestHost.level();
        ServerPlayer other = TestHost.player(-2, -2);
        ServerPlayer player = TestHost.player(0, 0);
        // Attack 10 sets the slash damage checked later: 30 + 1.5 x 10 = 45 per hit.
        player.m_21051_(Attributes.f_22281_).m_22100_(10.0D);
        ItemStack boots = new ItemStack(Items.f_42483_);
        boots.m_41663_(ModEnchantments.DEATH_GOD_DESCENT.get(), 1);
        // A second enchantment on the same boots must outlast the spent Death God Descent.
        boots.m_41663_(Enchantments.f_44965_, 2);
        player.m_8061_(EquipmentSlot.FEET, boots);

        Drowned near = TestHost.spawn(EntityType.DROWNED, 2.0D, 0.0D, 1.0D);
        Animal cow = TestHost.spawn(COW_LIKE, 1.0D, 0.0D, -2.0D);
        Drowned outside = TestHost.spawn(EntityType.DROWNED, 0.0D, 0.0D, 24.0D);
        // Health raised to 1000 so the wardens take many 45-point slashes without dying. All four
        // are within reach of the roots, unlike outside at z = 24.
        List<Warden> wardens = List.of(
                TestHost.tough(TestHost.spawn(EntityType.WARDEN, -14.0D, 0.0D, 3.0D), 1000.0D),
                TestHost.tough(TestHost.spawn(EntityType.WARDEN, 6.0D, 0.0D, 6.0D), 1000.0D),
                TestHost.tough(TestHost.spawn(EntityType.WARDEN, -6.0D, 0.0D, -6.0D), 1000.0D),
                TestHost.tough(TestHost.spawn(EntityType.WARDEN, 6.0D, 0.0D, -6.0D), 1000.0D));
        Warden far = wardens.get(0);
        TestHost.tick(1);

        // 1000 is far past max health; the save must leave the player alive at full health.
        player.m_6469_(level.m_269111_().m_269333_(near), 1000.0F);
        assertTrue(player.m_6084_());
        assertEquals(player.m_21233_(), player.m_21223_());
        // Level 0 after the save: the enchantment is used up, so it saves only once.
        assertEquals(0, EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.DEATH_GOD_DESCENT.get(), boots));
        assertEquals(2, EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44965_, boots));

        // enemies and players within 4 are thrown out to 9-10.5 blocks from the centre; animals and far ones stay
        for (LivingEntity thrown : List.of(near, other)) {
            // Horizontal distance from the origin, where the player stands and the sequence is
            // centred.
            double distance = Math.hypot(thrown.m_20185_(), thrown.m_20189_());
            assertTrue(distance >= 9.0D && distance <= 10.5D, "thrown to " + distance);
        }
        assertEquals(new Vec3(1.0D, 0.0D, -2.0D), cow.m_20182_());
        Vec3 farSpot = far.m_20182_();
        Vec3 nearSpot = near.m_20182_();

        // rooted: held in place, its attacks and new targets refused; the one outside the 20-block cube is free
        far.m_6021_(-12.0D, 0.0D, 3.0D);
        // Neither the move above nor this velocity may shift far; the roots keep it at the spot
        // recorded before.
        far.m_20334_(1.0D, 0.5D, 0.0D);
        cow.m_20334_(1.0D, 0.0D, 0.0D);
        outside.m_20334_(1.0D, 0.0D, 0.0D);
        TestHost.tick(5);
        assertEquals(farSpot, far.m_20182_());
        assertEquals(1.0D, cow.m_20185_(), 1.0E-9D);
        assertEquals(nearSpot, near.m_20182_());
        assertTrue(outside.m_20185_() > 0.5D);
        // A rooted mob's attack is refused even against a target outside the roots.
        assertFalse(outside.m_6469_(level.m_269111_().m_269333_(far), 4.0F));
        far.m_6710_(outside);
        assertNull(far.m_5448_());
        // the shield: nothing hurts the player during the sequence, even past its hurt-immunity
        assertFalse(player.m_6469_(level.m_269111_().m_269333_(outside), 5000.0F));
        assertEquals(player.m_21233_(), player.m_21223_());

        // no slash before tick 100; from 100 to 199 each hit is 30 + 1.5 x attack (10) = 45
        TestHost.tick(94);
        // 1 + 5 + 94 ticks: still before tick 100, so no warden has been slashed.
        for (Warden warden : wardens) {
            assertEquals(warden.m_21233_(), warden.m_21223_());
        }
        TestHost.tick(100);
        float lost = 0.0F;
        for (Warden warden : wardens) {
            // Which wardens are slashed may vary, so each loss need only be a whole number of
            // 45-point hits, and the total above zero.
            float taken = warden.m_21233_() - warden.m_21223_();
            assertEquals(0.0F, taken % 45.0F, "slash damage " + taken);
            lost += taken;
        }
        assertTrue(lost > 0.0F);
        // outside lies beyond the rooted area and is never slashed.
        assertEquals(outside.m_21233_(), outside.m_21223_());

        // tick 200: roots and shield are gone, and the spent enchantment no longer saves the player
        TestHost.tick(1);
        // At tick 200 the roots are gone, so after one more tick this push moves far.
        far.m_20334_(1.0D, 0.0D, 0.0D);
        TestHost.tick(1);
        assertTrue(far.m_20185_() > farSpot.f_82479_);
        // The enchantment is spent, so the same 1000 now kills.
        player.m_6469_(level.m_269111_().m_269333_(outside), 1000.0F);
        assertFalse(player.m_6084_());
    }
}
