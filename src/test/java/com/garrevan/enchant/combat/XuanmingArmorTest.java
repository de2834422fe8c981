/*
 * Tests the Xuanming leggings enchantment through the test host: wearer equips and ticks once, and
 * hit refills health before dealing generic damage. The charge is read back through the static
 * client HUD state, which the enchantment keeps updated by sync. The tests cover charging and its
 * cap, the heal-and-slash release against a ring of evokers with pets among them, a release that
 * waits for a running sequence, passive charge and hiding the HUD. The last test counts sonic
 * booms on leggings with two given enchantments until a book drops.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;
import com.garrevan.enchant.client.XuanmingChargeHudState;

import haidaomao.catchemall.pet.PetData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;

class XuanmingArmorTest {

    // Netherite leggings (armour 6) carrying Xuanming; the player is the client's local player.
    private static ServerPlayer wearer(double x, double z) {
        ServerPlayer player = TestHost.equipped(x, z, EquipmentSlot.LEGS, Items.f_42482_, ModEnchantments.XUANMING_ARMOR_GOD_TECHNIQUE);
        TestHost.tick(1);
        return player;
    }

    // Generic damage skips the game's armour formula; health is refilled first so each hit stands alone.
    private static void hit(ServerPlayer player, float health, float amount) {
        player.m_21153_(health);
        // Zeroing f_19802_ lets each call land even when hits come in the same tick.
        player.f_19802_ = 0;
        player.m_6469_(TestHost.level().m_269111_().m_269264_(), amount);
    }

    private static Evoker evoker(double x, double z) {
        Evoker evoker = TestHost.spawn(EntityType.EVOKER, x, 0, z);
        // Both values are set to 1024, so several 27-point slashes still leave the evoker alive
        // and its loss reads as 1024 minus the value.
        evoker.m_21051_(Attributes.f_22276_).m_22100_(1024.0D);
        evoker.m_21153_(1024.0F);
        return evoker;
    }

    @Test
    void fullChargeReleasesSlashesThatHealHitForChargePlusTwiceAttackAndPush() {
        ServerPlayer player = wearer(0, 0);
        // Read first because the HUD state is static and may hold a value from another test in the
        // same run.
        float before = XuanmingChargeHudState.storedDamage();
        hit(player, 20.0F, 10.0F);
        // Health shows the wearer takes 0.7 of the hit: 20 - 0.7 x 10 = 13, while the charge grows
        // by the full 10; the threshold 25 is 1.25 x 20.
        assertEquals(13.0F, player.m_21223_(), 1.0E-4F);
        assertTrue(XuanmingChargeHudState.visible());
        assertEquals(before + 10.0F, XuanmingChargeHudState.storedDamage(), 1.0E-4F);
        assertEquals(25.0F, XuanmingChargeHudState.threshold(), 1.0E-4F);

        // Charge stops at 1.25 x max health; the hit that fills it does not release it.
        hit(player, 20.0F, 20.0F);
        // The stored charge is capped at 25 rather than reaching 10 + 20 = 30; health is 20 - 0.7
        // x 20 = 6.
        assertEquals(25.0F, XuanmingChargeHudState.storedDamage(), 1.0E-4F);
        assertEquals(6.0F, player.m_21223_(), 1.0E-4F);

        List<Evoker> ring = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // Sixteen evokers evenly spaced on a 5-block circle around the wearer at the origin.
            double angle = Math.PI * 2.0D * i / 16;
            ring.add(evoker(Math.cos(angle) * 5.0D, Math.sin(angle) * 5.0D));
        }
        // Every other one is a captured pet, which the slashes pass over.
        for (int i = 0; i < 16; i += 2) {
            PetData.PETS.add(ring.get(i));
        }
        // At 40 blocks, far is the out-of-range case and must stay at 1024.
        Evoker far = evoker(40, 0);
        TestHost.level().f_46441_.m_188584_(7L);
        // The next hit releases it: heal armour x 0.5 (3) then take 0.7 x 2.
        hit(player, 10.0F, 2.0F);
        // Worked through: 10 + 3 heal - 0.7 x 2 = 11.6, and the charge drops back to 0.
        assertEquals(11.6F, player.m_21223_(), 1.0E-4F);
        assertEquals(0.0F, XuanmingChargeHudState.storedDamage(), 1.0E-4F);

        // 40 ticks cover the 38-tick slash sequence.
        TestHost.tick(40);
        int struck = 0;
        for (Evoker evoker : ring) {
            float lost = 1024.0F - evoker.m_21223_();
            if (PetData.isPet(evoker)) {
                assertEquals(0.0F, lost);
            } else if (lost > 0.0F) {
                struck++;
                // Each slash that reaches it hits for the charge (25) + 2 x attack (1).
                assertEquals(0.0F, lost % 27.0F, 1.0E-3F);
                // A struck evoker has been pushed out from its 5-block spot to beyond 6 blocks.
                assertTrue(Math.hypot(evoker.m_20185_(), evoker.m_20189_()) > 6.0D);
            }
        }
        // Requires at least one hit, so the loop's checks cannot all pass with nothing struck.
        assertTrue(struck > 0);
        assertEquals(1024.0F, far.m_21223_());
        // Health is still 11.6 after the sequence, so the slashes did not touch the wearer.
        assertEquals(11.6F, player.m_21223_(), 1.0E-4F);
    }

    @Test
    void releaseWaitsForTheRunningSequenceThenPassiveChargeAndBareLeggingsHideTheHud() {
        ServerPlayer player = wearer(300, 0);
        // 30 is over the cap, so this one hit fills the charge; the 1-point hit after it releases
        // it.
        hit(player, 20.0F, 30.0F);
        hit(player, 20.0F, 1.0F);
        assertEquals(0.0F, XuanmingChargeHudState.storedDamage(), 1.0E-4F);

        // Full again while the 38-tick sequence runs: the armed hit neither heals nor spends the charge.
        hit(player, 20.0F, 30.0F);
        hit(player, 10.0F, 1.0F);
        // 10 - 0.7 x 1 = 9.3 with no heal, because the sequence from the previous release is still
        // running.
        assertEquals(9.3F, player.m_21223_(), 1.0E-4F);
        assertEquals(25.0F, XuanmingChargeHudState.storedDamage(), 1.0E-4F);
        TestHost.tick(38);
        hit(player, 10.0F, 1.0F);
        // After the 38 ticks the still-full charge releases: 10 + 3 - 0.7 = 12.3.
        assertEquals(12.3F, player.m_21223_(), 1.0E-4F);
        assertEquals(0.0F, XuanmingChargeHudState.storedDamage(), 1.0E-4F);

        // One passive point (max(1, 1% of max health)) each 20 ticks, shown by the 10-tick sync.
        TestHost.tick(20);
        // 1% of max health 20 is 0.2, so the floor of 1 applies.
        assertEquals(1.0F, XuanmingChargeHudState.storedDamage(), 1.0E-4F);

        // Leggings without the enchantment take the full 10 and hide the HUD.
        player.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42482_));
        hit(player, 20.0F, 10.0F);
        assertEquals(10.0F, player.m_21223_(), 1.0E-4F);
        assertFalse(XuanmingChargeHudState.visible());
    }

    @Test
    void twentyWardenSonicBoomsOnTheProtectedLeggingsDropTheBook() {
        ServerPlayer player = TestHost.player(-300, 0);
        Warden warden = TestHost.spawn(EntityType.WARDEN, -300, 0, 10);
        Evoker evoker = TestHost.spawn(EntityType.EVOKER, -300, 0, -10);
        ItemStack legs = new ItemStack(Items.f_42482_);
        legs.m_41663_(Enchantments.f_44965_, 4);
        // The copy is taken before the second enchantment is added, so missingOne lacks it.
        ItemStack missingOne = legs.m_41777_();
        legs.m_41663_(Enchantments.f_44969_, 4);
        DamageSource boom = TestHost.level().m_269111_().m_269387_(warden);

        player.m_8061_(EquipmentSlot.LEGS, legs);
        hits(player, boom, 10);
        player.m_8061_(EquipmentSlot.LEGS, missingOne);
        // The boom on missingOne resets the count: the first 10 do not carry over, and the 19
        // after it plus the final one make the twenty.
        hits(player, boom, 1);
        player.m_8061_(EquipmentSlot.LEGS, legs);
        hits(player, boom, 19);
        // Neither a Warden's melee nor a sonic boom from anything else counts.
        hits(player, TestHost.level().m_269111_().m_269333_(warden), 1);
        hits(player, TestHost.level().m_269111_().m_269387_(evoker), 1);
        assertTrue(books(player).isEmpty());

        hits(player, boom, 1);
        List<ItemEntity> books = books(player);
        assertEquals(1, books.size());
        // The drop must carry the Xuanming enchantment at level 1.
        assertEquals(1, EnchantmentHelper.m_44831_(books.get(0).m_32055_())
                .get(ModEnchantments.XUANMING_ARMOR_GOD_TECHNIQUE.get()));
    }

    private static void hits(ServerPlayer player, DamageSource source, int count) {
        for (int i = 0; i < count; i++) {
            // Health is set to 20 before every hit so the long run of 1-point hits cannot kill the
            // player.
            player.m_21153_(20.0F);
            player.f_19802_ = 0;
            player.m_6469_(source, 1.0F);
        }
    }

    private static List<ItemEntity> books(ServerPlayer player) {
        // Searches a box grown by 3 around the player for item entities of the item the test
        // checks for.
        return TestHost.level().m_6443_(ItemEntity.class, player.m_20191_().m_82400_(3.0D),
                item -> item.m_32055_().m_150930_(Items.f_42690_));
    }
}
