/*
 * Drives a Void Bow through the test host's item use and arrow flight, then checks speed, landing,
 * beam and explosion damage, the roots and the client pull property. archer builds the armed
 * player, shoot draws, releases and finds the new arrow, and sounds counts recorded sound events
 * near a given x. The level and its sound record are shared, so each test works at its own x (0,
 * 300, 600, 900). The 50-block window in sounds and the owner check in shoot then keep one scene's
 * sounds and arrows out of another's counts.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.TestHost;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

// C15 and V5: the Void Bow drawn, released and its arrow landing, through the host's item use and arrow flight.
class VoidBowTest {
    // A player with attack 2 holding a Void Bow with Power II, arrows in the pack, aiming at the given pitch.
    static ServerPlayer archer(double x, double z, float pitch) {
        ServerPlayer player = TestHost.player(x, z);
        // Every damage figure asserted below is this 2 times a multiplier: 2 x (2 + 2) = 8 per
        // beam, 2 x (4 + 2) = 12 for a hit beam, 2 x (15 + 2) = 34 for the explosion.
        player.m_21051_(Attributes.f_22281_).m_22100_(2.0D);
        player.m_8061_(EquipmentSlot.MAINHAND, bow(ModEnchantments.VOID_BOW_GOD_TECHNIQUE.get()));
        player.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 64));
        player.m_146926_(pitch);
        return player;
    }

    static ItemStack bow(Enchantment... enchantments) {
        ItemStack bow = new ItemStack(Items.f_42411_);
        // Power II is applied first on every bow built here, so even bow() with no arguments
        // carries the level that the damage formulas add.
        bow.m_41663_(Enchantments.f_44988_, 2);
        for (Enchantment enchantment : enchantments) {
            // Each extra enchantment is added at level 1; bow() with none gives the plain Power II
            // bow the pull test uses for comparison.
            bow.m_41663_(enchantment, 1);
        }
        return bow;
    }

    static void draw(ServerPlayer player, int ticks) {
        // Starts using the held item as a right click would; the draw only advances with host
        // ticks, so the tick count passed in is the draw time.
        player.m_21205_().m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        TestHost.tick(ticks);
    }

    // Draws for the given ticks and lets go; answers the arrow the release shot.
    static AbstractArrow shoot(ServerPlayer player, int ticks) {
        draw(player, ticks);
        // The filter below keeps only arrows owned by this player whose f_19797_ is still 0, which
        // skips arrows left by earlier shots in the same test; orElseThrow fails the test if the
        // release shot nothing.
        player.m_21253_();
        return (AbstractArrow) TestHost.level().getEntities().stream()
                .filter(e -> e instanceof AbstractArrow a && a.m_19749_() == player && a.f_19797_ == 0).findFirst().orElseThrow();
    }

    static Warden warden(double x, double y, double z) {
        return TestHost.spawn(EntityType.WARDEN, x, y, z);
    }

    static long sounds(SoundEvent sound, double x) {
        // Counts every sound recorded so far, not just this tick's, so counts only grow during a
        // test.
        return TestHost.level().sounds.stream().filter(s -> s.sound() == sound && Math.abs(s.x() - x) < 50).count();
    }

    static boolean canAttack(LivingEntity mob, LivingEntity target) {
        // f_19802_ is zeroed before each probe so an earlier hit or probe leaves nothing behind;
        // the result is whether the mob's 1-point attack on the target is accepted.
        target.f_19802_ = 0;
        return target.m_6469_(TestHost.level().m_269111_().m_269333_(mob), 1.0F);
    }

    @Test
    void fullDrawBeamLandsRootsFiresTwentyFiveBeamsThenASuperBeamExplosion() {
        ServerPlayer player = archer(0, 0, 30.0F);
        // With the landing about 2.6 blocks ahead, near (about 2.4 away) is inside the 6-block
        // beam radius, ring (about 8.4) is outside it but inside the explosion's 10, and far
        // (about 13.4) is outside both.
        Warden near = warden(0, 0, 5);
        Warden ring = warden(0, 0, 11);
        Warden far = warden(0, 0, 16);

        // Lands about 2.6 blocks ahead: beam damage attack x (2 + Power) = 8 within 6, and the roots.
        AbstractArrow arrow = shoot(player, 70);
        // A 70-tick draw is full for this bow: full-power speed 3 times 1.5 gives 4.5.
        assertEquals(4.5D, arrow.m_20184_().m_82553_(), 0.1D);
        TestHost.tick(2);
        assertTrue(arrow.m_213877_());
        assertEquals(1, sounds(ModSounds.VOID_BOW_LANDING.get(), 0));
        assertEquals(500.0F - 8.0F, near.m_21223_(), 1.0E-3);
        assertEquals(500.0F, ring.m_21223_(), 1.0E-3);
        // near, rooted by the landing, cannot hurt the archer; far, outside the area, still can.
        assertFalse(canAttack(near, player));
        assertTrue(canAttack(far, player));

        // 25 beams hit for 8 each; then the super beam's explosion hits within 10 for attack x (15 + Power) = 34.
        SoundEvent explosion = ModSounds.VOID_BOW_FINAL_EXPLOSION.get();
        // Advances one tick at a time for at most 140 ticks and stops once the explosion sound
        // appears, so the tick that plays it is the one whose damage is checked as 34.
        for (int tick = 0; tick < 140 && sounds(explosion, 0) == 0; tick++) {
            float nearBefore = near.m_21223_();
            float ringBefore = ring.m_21223_();
            TestHost.tick(1);
            float nearHit = nearBefore - near.m_21223_();
            float ringHit = ringBefore - ring.m_21223_();
            if (sounds(explosion, 0) == 1) {
                assertEquals(34.0F, nearHit, 1.0E-3);
                assertEquals(34.0F, ringHit, 1.0E-3);
                assertEquals(25, sounds(ModSounds.VOID_BOW_BEAM.get(), 0));
                assertEquals(1, sounds(ModSounds.VOID_BOW_SUPER_BEAM.get(), 0));
            } else {
                // A tick may bring no beam hit, one, or several, so only divisibility by 8 is
                // checked, for ring as well as near.
                assertEquals(0.0F, nearHit % 8.0F, 1.0E-3);
                assertEquals(0.0F, ringHit % 8.0F, 1.0E-3);
            }
        }
        // Fails here if 140 ticks pass without the explosion.
        assertEquals(1, sounds(explosion, 0));
        assertEquals(500.0F, far.m_21223_(), 1.0E-3);
        // Once the sequence ends the roots no longer hold and near can attack again.
        assertTrue(canAttack(near, player));
    }

    @Test
    void aPartialDrawIsAHalvedPlainShotAndAFullDrawStoppedHighUpLandsThere() {
        // 20 ticks draw as 10: a 1.5x arrow of power 0.42, which lands without any void effect.
        ServerPlayer player = archer(300, 0, 30.0F);
        Warden near = warden(300, 0, 5);
        AbstractArrow arrow = shoot(player, 20);
        // Worked through: 3 x (0.25 + 1) / 3 = 1.25, times 1.5 gives 1.875.
        assertEquals(3.0D * (0.25D + 1.0D) / 3.0D * 1.5D, arrow.m_20184_().m_82553_(), 0.1D);
        // 60 ticks give the slower arrow time to land; no landing sound and an untouched warden
        // show the void effect did not run.
        TestHost.tick(60);
        assertTrue(arrow.m_213877_());
        assertEquals(0, sounds(ModSounds.VOID_BOW_LANDING.get(), 300));
        assertEquals(500.0F, near.m_21223_(), 1.0E-3);

        // A full draw hitting a target more than 3 blocks above the archer stops there and lands on it:
        // the target takes the hit beam damage attack x (4 + Power) = 12 instead of the arrow's.
        ServerPlayer high = archer(600.5D, 0.5D, -50.9F);
        // The block set here stands under the warden spawned at y 5, which keeps it high enough
        // for the stop-and-land case.
        TestHost.level().m_7731_(BlockPos.m_274561_(600, 4, 4), Blocks.f_50069_.m_49966_(), 3);
        Warden target = warden(600.5D, 5, 4.5D);
        // The negative pitch aims upward; the .5 coordinates put archer and target on block
        // centres so the steep shot meets the warden.
        arrow = shoot(high, 70);
        TestHost.tick(3);
        assertTrue(arrow.m_213877_());
        assertEquals(1, sounds(ModSounds.VOID_BOW_LANDING.get(), 600));
        // A single landing sound and 12 rather than the arrow's own damage show the stop-and-land
        // branch ran.
        assertEquals(500.0F - 12.0F, target.m_21223_(), 1.0E-3);
    }

    @Test
    void clientPullPropertyDrawsOverSeventyTicksWithTheVoidBowAndTwentyOtherwise() {
        ServerPlayer player = archer(900, 0, 0.0F);
        // The bow's client-side "pull" property, read the way the bow model reads it.
        var pull = ItemProperties.m_117829_(Items.f_42411_, new ResourceLocation("minecraft", "pull"));
        assertEquals(0.0F, pull.m_142187_(player.m_21205_(), null, player, 0), 1.0E-6);
        draw(player, 35);
        // 35 of 70 ticks reads 0.5 for the Void Bow.
        assertEquals(0.5F, pull.m_142187_(player.m_21205_(), null, player, 0), 1.0E-6);
        // Ends the current draw so the next bow's use starts from zero.
        player.m_5810_();

        // A plain Power II bow and one carrying both Void and Infinite take the 20-tick scale, so
        // 10 ticks read 0.5.
        for (ItemStack other : new ItemStack[] {bow(), bow(ModEnchantments.VOID_BOW_GOD_TECHNIQUE.get(),
                ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get())}) {
            player.m_8061_(EquipmentSlot.MAINHAND, other);
            draw(player, 10);
            assertEquals(0.5F, pull.m_142187_(other, null, player, 0), 1.0E-6);
            player.m_5810_();
        }
    }
}
