/*
 * Tests the Flying Sword melee trigger by reseeding the wielder's random just before each hit, so
 * the 15% roll passes or fails on purpose, and then finding live sword entities in an 80-block box
 * around the owner. Each spawned sword is then followed through ticks: its pierce damage on a
 * Warden the host has made tough, its 300-tick lifetime, and its removal when its owner dies.
 * Separate tests stand at x 0, 700 and 1400 so their searches do not pick up each other's swords.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;
import com.garrevan.enchant.entity.FlyingSwordEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

// C11: 15% of a Flying Sword wielder's direct melee hits spawn a flying_sword entity that pierces targets for
// 5 x attack for 300 ticks; it leaves when its owner dies; arrows never spawn one.
class FlyingSwordTest {
    // java.util.Random's first nextFloat for these seeds: 0.098 (< 0.15) and 0.731
    private static final long ROLL_HITS = 4096L;
    private static final long ROLL_MISSES = 0L;

    @Test
    void aMeleeHitSpawnsASwordThatPiercesForFiveTimesAttackAndExpiresAfter300Ticks() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = armed(0, 0);
        TestHost.tick(1);
        // Read after one tick so the value includes the held sword, and used below as the base of
        // the 5 x attack pierce.
        double attack = player.m_21133_(Attributes.f_22281_);
        Warden target = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 3.0D, 0.0D, 0.0D), 1000.0D);

        player.m_217043_().m_188584_(ROLL_HITS);
        target.m_6469_(level.m_269111_().m_269075_(player), 4.0F);
        List<FlyingSwordEntity> swords = swords(level, player.m_20182_());
        assertEquals(1, swords.size());
        FlyingSwordEntity sword = swords.get(0);
        // Pierces are measured against the 5000 set here; each one takes exactly 5 x attack, so
        // the loss must be a positive multiple of that.
        target.m_7911_(5000.0F);

        TestHost.tick(80);
        float pierced = 5000.0F - target.m_6103_();
        assertTrue(pierced > 0.0F && pierced % (float) (attack * 5.0D) == 0.0F, "pierced " + pierced);
        // 80 + 219 = 299 ticks after the spawn the sword is still alive; one more tick reaches 300
        // and it is gone.
        TestHost.tick(219);
        assertTrue(sword.m_6084_());
        TestHost.tick(1);
        assertFalse(sword.m_6084_());
        assertTrue(swords(level, player.m_20182_()).isEmpty());
    }

    @Test
    void noSwordFromAnArrowOrAMissedRollAndTheSwordLeavesWithItsDeadOwner() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = armed(700, 0);
        Warden target = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 703.0D, 0.0D, 0.0D), 1000.0D);

        // Fired from x 701 at 2 blocks a tick toward the target at 703, so it lands within the 2
        // ticks; the target is hurt but no sword appears even with the passing seed.
        Arrow arrow = new Arrow(level, player);
        arrow.m_6034_(701.0D, 1.0D, 0.0D);
        arrow.m_20334_(2.0D, 0.0D, 0.0D);
        level.m_7967_(arrow);
        player.m_217043_().m_188584_(ROLL_HITS);
        TestHost.tick(2);
        assertTrue(target.m_21223_() < target.m_21233_());
        assertTrue(swords(level, player.m_20182_()).isEmpty());

        // Zeroed before each further hit, as the Huangquan hit helper does, so the earlier hit
        // does not make this one be refused.
        target.f_19802_ = 0;
        player.m_217043_().m_188584_(ROLL_MISSES);
        target.m_6469_(level.m_269111_().m_269075_(player), 4.0F);
        assertTrue(swords(level, player.m_20182_()).isEmpty());

        target.f_19802_ = 0;
        player.m_217043_().m_188584_(ROLL_HITS);
        target.m_6469_(level.m_269111_().m_269075_(player), 4.0F);
        FlyingSwordEntity sword = swords(level, player.m_20182_()).get(0);
        TestHost.tick(5);
        // The owner is killed outright; its sword is already gone without any tick in between.
        player.m_6469_(level.m_269111_().m_269333_(target), 1000.0F);
        assertFalse(sword.m_6084_());
    }

    @Test
    void aSwordThatKillsAnotherSwordOwnerSendsThatSwordAwayAndFliesOn() {
        ServerLevel level = TestHost.level();
        ServerPlayer rival = armed(1400, 0);
        ServerPlayer player = armed(1402, 0);
        Warden target = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 1400.0D, 0.0D, 3.0D), 1000.0D);
        rival.m_217043_().m_188584_(ROLL_HITS);
        target.m_6469_(level.m_269111_().m_269075_(rival), 4.0F);
        FlyingSwordEntity rivalSword = swords(level, rival.m_20182_()).get(0);
        player.m_217043_().m_188584_(ROLL_HITS);
        // The player hits the rival, spawning the player's sword; the rival is then set to 1
        // health so a pierce from that sword kills it.
        rival.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
        // Both owners are 2 blocks apart, so the search around the player also finds the rival's
        // sword and it is filtered out.
        FlyingSwordEntity sword = swords(level, player.m_20182_()).stream().filter(s -> s != rivalSword).findFirst().orElseThrow();
        rival.m_21153_(1.0F);

        TestHost.tick(100);
        // After 100 ticks the rival is dead, its sword left with it, and the player's sword is
        // still flying.
        assertFalse(rival.m_6084_());
        assertFalse(rivalSword.m_6084_());
        assertTrue(sword.m_6084_());
    }

    /**
     * Only live swords count, so expired or removed ones drop out of every size check.
     */
    private static List<FlyingSwordEntity> swords(ServerLevel level, Vec3 around) {
        return level.m_6443_(FlyingSwordEntity.class, new AABB(around, around).m_82400_(40.0D), sword -> sword.m_6084_());
    }

    private static ServerPlayer armed(double x, double z) {
        return TestHost.equipped(x, z, EquipmentSlot.MAINHAND, Items.f_42393_, ModEnchantments.FLYING_SWORD_GOD_TECHNIQUE);
    }
}
