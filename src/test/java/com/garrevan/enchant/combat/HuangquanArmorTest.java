/*
 * Tests the Huangquan chestplate on a player, using generic damage so the only reduction is the
 * mod's flat one equal to the armour value, 8 for this chestplate. A hit that would leave under
 * 30% of max health stops at 30% and raises the ward effect for 140 ticks plus 20 per hostile mob
 * within 15 blocks; while it lasts, attacks and harmful effects are refused and the armour value
 * heals once. Once the ward ends it cannot rise again until three times its length has passed. A
 * separate tally drops a Huangquan book after 10,000 damage taken in a row on a chestplate that
 * carries three Protection-family enchantments at IV.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModMobEffects;
import com.garrevan.enchant.TestHost;

import haidaomao.catchemall.pet.PetData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.junit.jupiter.api.Test;

class HuangquanArmorTest {

    // A netherite chestplate (armour 8) carrying Huangquan; one tick lets the host apply its armour.
    private static ServerPlayer wearer(double x, double z) {
        ServerPlayer player = TestHost.equipped(x, z, EquipmentSlot.CHEST, Items.f_42481_, ModEnchantments.HUANGQUAN_ARMOR_GOD_TECHNIQUE);
        TestHost.tick(1);
        return player;
    }

    // Generic damage skips the game's armour formula, so only the mod's flat reduction acts on it.
    private static boolean hit(ServerPlayer player, DamageSource source, float amount) {
        // Zeroed so back-to-back hits in one test all land; the returned flag says whether the hit
        // was accepted.
        player.f_19802_ = 0;
        return player.m_6469_(source, amount);
    }

    private static DamageSource generic() {
        return TestHost.level().m_269111_().m_269264_();
    }

    @Test
    void shieldAtThirtyPercentHoldsOffAttacksAndHarmfulEffectsAndArmourHeals() {
        ServerPlayer player = wearer(0, 0);
        // Two hostile drowned at 3 blocks count toward the ward; the one at x 40 is past 15, the
        // teammate and the pet below are excluded.
        Drowned drowned = TestHost.spawn(EntityType.DROWNED, 3, 0, 0);
        TestHost.spawn(EntityType.DROWNED, -3, 0, 0);
        TestHost.spawn(EntityType.DROWNED, 40, 0, 0);
        Drowned ally = TestHost.spawn(EntityType.DROWNED, 0, 0, 3);
        PetData.PETS.add(TestHost.spawn(EntityType.DROWNED, 0, 0, -3));
        Scoreboard scoreboard = TestHost.level().m_6188_();
        PlayerTeam team = scoreboard.m_83492_("huangquan_allies");
        scoreboard.m_6546_(player.m_6302_(), team);
        scoreboard.m_6546_(ally.m_6302_(), team);

        // 12 - 8 = 4 taken, leaving 16, above 30% of 20, so no ward yet.
        hit(player, generic(), 12.0F);
        assertEquals(16.0F, player.m_21223_(), 1.0E-4F);
        assertNull(player.m_21124_(ModMobEffects.HUANGQUAN_WARD.get()));

        // 20 (capped at max health) - 8 would leave 4: the hit stops at 30% and the shield rises.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 400));
        hit(player, generic(), 50.0F);
        assertEquals(6.0F, player.m_21223_(), 1.0E-4F);
        // 140 ticks + 20 for each of the two hostile drowned within 15 (not the far one, the ally or the pet).
        assertEquals(180, player.m_21124_(ModMobEffects.HUANGQUAN_WARD.get()).m_19557_());
        assertFalse(player.m_21023_(MobEffects.f_19597_));

        // Refused outright while the ward holds, as are the two effects below, and health stays at
        // 6.
        assertFalse(hit(player, TestHost.level().m_269111_().m_269333_(drowned), 30.0F));
        assertFalse(player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100)));
        assertFalse(player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100)));
        assertEquals(6.0F, player.m_21223_(), 1.0E-4F);

        // One heal of the armour value (8) in the next 100 ticks.
        TestHost.tick(100);
        assertEquals(14.0F, player.m_21223_(), 1.0E-4F);
        // Leaves the team so the shared scoreboard carries no ally into later tests.
        scoreboard.m_6519_(player.m_6302_(), team);
    }

    @Test
    void shieldEndsAndWaitsOutThreeTimesItsLengthBeforeRisingAgain() {
        // At x 200 no drowned are near, so the ward lasts the base 140 ticks.
        ServerPlayer player = wearer(200, 0);
        player.m_21153_(12.0F);
        // 16 - 8 = 8 would leave 4, under the floor of 6, so the hit stops at 6 and the ward
        // rises.
        hit(player, generic(), 16.0F);
        assertEquals(6.0F, player.m_21223_(), 1.0E-4F);
        assertEquals(140, player.m_21124_(ModMobEffects.HUANGQUAN_WARD.get()).m_19557_());

        TestHost.tick(140);
        player.m_21153_(12.0F);
        // After the ward ends the same hit goes through to 4 and no ward rises, since 3 x 140 =
        // 420 ticks have not passed.
        assertTrue(hit(player, generic(), 16.0F));
        assertEquals(4.0F, player.m_21223_(), 1.0E-4F);
        assertNull(player.m_21124_(ModMobEffects.HUANGQUAN_WARD.get()));

        // 140 + 280 = 420 ticks since the ward began, so it can rise again.
        TestHost.tick(280);
        player.m_21153_(12.0F);
        hit(player, generic(), 16.0F);
        assertEquals(6.0F, player.m_21223_(), 1.0E-4F);
        assertEquals(140, player.m_21124_(ModMobEffects.HUANGQUAN_WARD.get()).m_19557_());

        // Without the enchantment nothing is taken off.
        ServerPlayer plain = TestHost.player(200, 200);
        plain.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42481_));
        TestHost.tick(1);
        hit(plain, generic(), 5.0F);
        // The same chestplate without the enchantment: 5 generic damage takes the full 5.
        assertEquals(15.0F, plain.m_21223_(), 1.0E-4F);
    }

    @Test
    void tenThousandDamageOnTheProtectedChestplateDropsTheBook() {
        ServerPlayer player = TestHost.player(-200, 0);
        // Max health 1024 lets each 1000 hit be survived, so hits can be tallied.
        player.m_21051_(Attributes.f_22276_).m_22100_(1024.0D);
        ItemStack chest = new ItemStack(Items.f_42481_);
        chest.m_41663_(Enchantments.f_44965_, 4);
        chest.m_41663_(Enchantments.f_44966_, 4);
        // Copied before the third enchantment is added, so it lacks only that one.
        ItemStack missingOne = chest.m_41777_();
        chest.m_41663_(Enchantments.f_44969_, 4);

        // A hit in a chestplate lacking Projectile Protection IV resets the tally.
        player.m_8061_(EquipmentSlot.CHEST, chest);
        hits(player, 6);
        player.m_8061_(EquipmentSlot.CHEST, missingOne);
        hits(player, 1);
        player.m_8061_(EquipmentSlot.CHEST, chest);
        // The reset drops the first 6000; 9 more hits give 9000, still short of the book.
        hits(player, 9);
        assertTrue(books(player).isEmpty());

        // The tenth hit in a row reaches 10,000 and the book drops near the wearer.
        hits(player, 1);
        List<ItemEntity> books = books(player);
        assertEquals(1, books.size());
        // The dropped book carries Huangquan at level 1.
        assertEquals(1, EnchantmentHelper.m_44831_(books.get(0).m_32055_())
                .get(ModEnchantments.HUANGQUAN_ARMOR_GOD_TECHNIQUE.get()));
    }

    // Hits of 1000 at full health (max health 1024), so the wearer lives through each.
    private static void hits(ServerPlayer player, int count) {
        for (int i = 0; i < count; i++) {
            // Health is refilled before each hit so the count, not the wearer's death, decides the
            // outcome.
            player.m_21153_(1024.0F);
            hit(player, generic(), 1000.0F);
        }
    }

    private static List<ItemEntity> books(ServerPlayer player) {
        // Books are looked for within 3 blocks of the player's box, matched by item.
        return TestHost.level().m_6443_(ItemEntity.class, player.m_20191_().m_82400_(3.0D),
                item -> item.m_32055_().m_150930_(Items.f_42690_));
    }
}
