/*
 * Checks the Thousand Blades sword enchantment from the player's attack attribute and the health
 * of wardens near the target. armed equips the sword and hit deals 2 damage from the player. The
 * first test makes twenty hits to build fragments, then a 21st that starts the technique. It
 * counts the ticks up to 12 with no damage and then the strikes, checks which entities are rooted,
 * and checks that attack and movement are restored at tick 60. The second test shows that the
 * owner's death, or removal from the level, clears the bonus.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

// C10: Thousand Blades hits 1-20 add fragments (+10% attack each, MULTIPLY_TOTAL); hit 21 roots the 10-block cube
// around the target and strikes once a tick from tick 12 to 59 for 1.25 x attack; the bonus goes at the end.
class ThousandBladesTest {

    @Test
    void twentyHitsBuildFragmentsAndTheTwentyFirstStartsTheTechnique() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = armed(0, 0);
        TestHost.tick(1);
        double attack = player.m_21133_(Attributes.f_22281_);
        Warden target = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 2.0D, 0.0D, 0.0D), 1000.0D);
        Warden inside = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 2.0D, 0.0D, 4.0D), 1000.0D);
        Warden outside = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 2.0D, 0.0D, 12.0D), 1000.0D);

        for (int hit = 1; hit <= 20; hit++) {
            hit(player, target);
            // The bonus grows in steps of a tenth of base attack, e.g. after 20 hits it is 1 + 0.1
            // × 20 = 3 × attack.
            assertEquals(attack * (1.0D + 0.1D * hit), player.m_21133_(Attributes.f_22281_), 1.0E-9D);
        }
        hit(player, target);
        target.m_7911_(2000.0F);
        float afterHits = total(target);
        // For 11 ticks after the 21st hit the target's total stays the same, so no strike lands
        // before tick 12.
        TestHost.tick(11);
        assertEquals(afterHits, total(target));

        // tick 12: the cube is rooted and the strikes begin; the owner and what lies outside stay free
        TestHost.tick(1);
        Vec3 spot = inside.m_20182_();
        // The warden inside the cube is both moved to x=3 and pushed along z; two ticks later it
        // is back at the saved spot, so the root undoes both.
        inside.m_6021_(3.0D, 0.0D, 4.0D);
        inside.m_20334_(0.0D, 0.0D, 0.8D);
        outside.m_20334_(0.0D, 0.0D, 0.8D);
        player.m_20334_(-0.8D, 0.0D, 0.0D);
        TestHost.tick(2);
        assertEquals(spot, inside.m_20182_());
        assertTrue(outside.m_20189_() > 12.1D);
        assertTrue(player.m_20185_() < -0.1D);
        // An attack sourced from the rooted warden inside is refused, even on a warden outside the
        // cube.
        assertFalse(outside.m_6469_(level.m_269111_().m_269333_(inside), 3.0F));

        // 11 + 1 + 2 + 45 ticks bring the count to 59, the last strike tick.
        TestHost.tick(45);
        // Each strike is 1.25 × the tripled attack, cast to float as damage is; with a base attack
        // of 8 that is 30.
        double strike = (float) (attack * 3.0D * 1.25D);
        double strikes = (afterHits - total(target)) / strike;
        // The target's loss divided by one strike must be a whole number from 1 to 48, the most
        // strikes that fit in ticks 12 to 59.
        assertTrue(strikes >= 1.0D && strikes <= 48.0D && Math.abs(strikes - Math.rint(strikes)) < 1.0E-3D, "strikes " + strikes);
        // The fragment bonus is kept for the whole technique.
        assertEquals(attack * 3.0D, player.m_21133_(Attributes.f_22281_), 1.0E-9D);
        assertEquals(1000.0F, total(outside));

        // tick 60: the technique ends, the fragment bonus is removed and the roots let go
        TestHost.tick(1);
        assertEquals(attack, player.m_21133_(Attributes.f_22281_), 1.0E-9D);
        inside.m_20334_(0.0D, 0.0D, 0.8D);
        TestHost.tick(1);
        // Tick 60: the same z push now moves the inside warden, so the root has ended.
        assertTrue(inside.m_20189_() > spot.f_82481_ + 0.1D);
        // the next hit starts a new fragment count
        hit(player, outside);
        // One hit after the technique gives 1.1 × attack, so the count starts again from zero.
        assertEquals(attack * 1.1D, player.m_21133_(Attributes.f_22281_), 1.0E-9D);
    }

    @Test
    void theOwnersDeathOrDepartureClearsTheFragmentBonus() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = armed(600, 0);
        TestHost.tick(1);
        double attack = player.m_21133_(Attributes.f_22281_);
        Warden target = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 602.0D, 0.0D, 0.0D), 1000.0D);
        for (int hit = 0; hit < 5; hit++) {
            hit(player, target);
        }
        assertEquals(attack * 1.5D, player.m_21133_(Attributes.f_22281_), 1.0E-9D);
        // A hit of 1000 sourced from the warden; once it lands, attack is back to base with no
        // tick in between.
        player.m_6469_(level.m_269111_().m_269333_(target), 1000.0F);
        assertEquals(attack, player.m_21133_(Attributes.f_22281_), 1.0E-9D);

        // An owner who leaves the level (as for another dimension) while holding fragments loses the bonus too.
        ServerPlayer traveller = armed(800, 0);
        Warden other = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 802.0D, 0.0D, 0.0D), 1000.0D);
        TestHost.tick(1);
        hit(traveller, other);
        assertEquals(attack * 1.1D, traveller.m_21133_(Attributes.f_22281_), 1.0E-9D);
        // Taking the traveller out of the level while it holds one fragment clears the bonus by
        // the next tick.
        level.removeEntity(traveller);
        TestHost.tick(1);
        assertEquals(attack, traveller.m_21133_(Attributes.f_22281_), 1.0E-9D);
    }

    private static void hit(ServerPlayer player, LivingEntity target) {
        // Zeroing this field on the target before each call lets hits with no tick between them
        // each count, as the loop's per-hit checks require.
        target.f_19802_ = 0;
        target.m_6469_(target.m_9236_().m_269111_().m_269075_(player), 2.0F);
    }

    private static ServerPlayer armed(double x, double z) {
        return TestHost.equipped(x, z, EquipmentSlot.MAINHAND, Items.f_42393_, ModEnchantments.THOUSAND_BLADES_SWORD_GOD_TECHNIQUE);
    }


    // health and absorption
    private static float total(LivingEntity entity) {
        // The test reads the sum, so a strike is counted whether it takes health or the second
        // value.
        return entity.m_21223_() + entity.m_6103_();
    }
}
