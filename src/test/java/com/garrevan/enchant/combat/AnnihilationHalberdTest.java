/*
 * Drives the Annihilation Halberd enchantment end to end in the test host. A player holds an
 * enchanted trident raised for a set number of ticks and lets go. The tests then read the player's
 * health, the effect entities near the throw, and whether nearby wardens can still land a hit. The
 * two scenes sit 300 blocks apart on x, and effects only counts within 50 blocks of a given x, so
 * each scene sees only its own effect. Timing runs on host ticks, except the three-second re-arm
 * window, which the second test waits out with a real sleep.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;
import com.garrevan.enchant.entity.AnnihilationEffectEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import org.junit.jupiter.api.Test;

// C14: the Annihilation Halberd charged, thrown and landing, through the host's item use and trident flight.
class AnnihilationHalberdTest {
    /**
     * Enchants a fresh trident, puts it in the main hand and lets one tick pass before handing the
     * same stack back, which callers then use.
     */
    static ItemStack halberd(ServerPlayer player) {
        ItemStack trident = new ItemStack(Items.f_42713_);
        trident.m_41663_(ModEnchantments.ANNIHILATION_HALBERD_GOD_TECHNIQUE.get(), 1);
        player.m_8061_(EquipmentSlot.MAINHAND, trident);
        player.m_146926_(30.0F);
        TestHost.tick(1);
        return trident;
    }

    // Holds the halberd raised for the given ticks, then lets go (the trident flies about 2.6 blocks ahead, +z).
    static void chargeAndThrow(ServerPlayer player, int ticks) {
        ItemStack trident = halberd(player);
        trident.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        TestHost.tick(ticks);
        player.m_21253_();
    }

    /**
     * Full health at spawn lets later assertions compare current health straight against max
     * health.
     */
    static Warden warden(double x, double y, double z) {
        Warden warden = TestHost.spawn(EntityType.WARDEN, x, y, z);
        warden.m_21153_(warden.m_21233_());
        return warden;
    }

    // A rooted mob's attacks are cancelled.
    static boolean canAttack(LivingEntity mob, LivingEntity target) {
        // Clearing the target's hurt cooldown first means a probe right after another hit is
        // judged on the root alone, not refused for the cooldown.
        target.f_19802_ = 0;
        return target.m_6469_(TestHost.level().m_269111_().m_269333_(mob), 1.0F);
    }

    /**
     * Counts live effect entities whose x lies within 50 of the given x, so the scenes at x = 0
     * and x = 300 stay apart.
     */
    static long effects(double x) {
        return TestHost.level().getEntities().stream()
                .filter(e -> e instanceof AnnihilationEffectEntity && !e.m_213877_() && Math.abs(e.m_20185_() - x) < 50).count();
    }

    @Test
    void fullChargeDrainsHealthSilentlyAndTheImpactRootsThenAnnihilatesTheUpperHemisphere() {
        ServerPlayer player = TestHost.player(0, 0);
        Warden near = warden(0, 0, 8);
        Warden far = warden(0, 0, 25);
        TestHost.level().m_7731_(BlockPos.m_274561_(0, -1, -8), Blocks.f_50016_.m_49966_(), 3);
        TestHost.level().m_7731_(BlockPos.m_274561_(0, -4, -8), Blocks.f_50069_.m_49966_(), 3);
        // near at z = 8 and far at z = 25 bracket the reach around a landing point about 2.6
        // blocks ahead. below stands about 10 blocks back and under floor level, at a spot
        // prepared by the two block changes above.
        Warden below = warden(0.5, -3, -7.5);
        ItemStack trident = halberd(player);

        // 70 ticks held in place, losing 3% of max health every 4 ticks; the client's player follows silently.
        trident.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        player.m_20256_(new Vec3(0.8D, 0.0D, 0.8D));
        TestHost.tick(70);
        // Despite the velocity of (0.8, 0, 0.8) set just above, the player is still exactly at the
        // origin.
        assertEquals(0.0D, player.m_20182_().m_82553_(), 1.0E-9);
        // 70 ticks hold 17 full 4-tick drains of 0.6 (3% of 20): 20 - 10.2 = 9.8 left.
        assertEquals(20.0F - 17 * 0.6F, player.m_21223_(), 1.0E-3);
        assertEquals(player.m_21223_(), Minecraft.m_91087_().f_91074_.m_21223_(), 1.0E-6);

        // Two ticks after letting go there is exactly one effect entity. near and below are
        // rooted, but far is out of reach.
        player.m_21253_();
        TestHost.tick(2);
        assertEquals(1, effects(0));
        assertFalse(canAttack(near, player));
        assertFalse(canAttack(below, player));
        assertTrue(canAttack(far, player));

        // 130 ticks after the impact: (10 + attack 9 with the trident) x 15 + lost health x 10, above ground only.
        float lost = 20.0F - player.m_21223_();
        float health = near.m_21223_();
        TestHost.tick(125);
        assertEquals(health, near.m_21223_(), 1.0E-3);
        TestHost.tick(10);
        // With lost = 10.2: (10 + 9) x 15 + 10.2 x 10 = 285 + 102 = 387 off near's health.
        assertEquals(health - ((10 + 9) * 15 + lost * 10), near.m_21223_(), 1.0E-2);
        // below was rooted yet keeps full health, because the blast reaches only the upper half.
        assertEquals(below.m_21233_(), below.m_21223_(), 1.0E-3);
        assertEquals(far.m_21233_(), far.m_21223_(), 1.0E-3);
        TestHost.tick(30);
        assertTrue(canAttack(near, player));
    }

    @Test
    void aShortChargeOrAThrowAfterTheThreeSecondWindowDoesNothing() throws InterruptedException {
        ServerPlayer player = TestHost.player(300, 0);
        Warden near = warden(300, 0, 8);

        // A 40-tick hold is short of a full charge: 9 drains (5.4) are taken, yet no effect
        // appears and near stays free and unhurt.
        chargeAndThrow(player, 40);
        TestHost.tick(140);
        assertEquals(20.0F - 9 * 0.6F, player.m_21223_(), 1.0E-3);
        assertEquals(0, effects(300));
        assertTrue(canAttack(near, player));
        assertEquals(near.m_21233_(), near.m_21223_(), 1.0E-3);

        // A full charge whose release throws nothing arms the next throw for 3 s only.
        ItemStack trident = halberd(player);
        trident.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        TestHost.tick(70);
        // The stop event is posted by hand and the use is ended without a throw, which arms the
        // next throw.
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(player, trident, player.m_21212_()));
        player.m_5810_();
        // The window runs on wall-clock time, so the test sleeps 3.1 s instead of ticking. The
        // 20-tick throw after it then produces nothing.
        Thread.sleep(3100);
        chargeAndThrow(player, 20);
        TestHost.tick(140);
        assertEquals(0, effects(300));
        assertEquals(near.m_21233_(), near.m_21223_(), 1.0E-3);
    }
}
