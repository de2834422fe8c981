/*
 * Tests Melee Mastery Prison by reseeding the wielder's random before each hit so the 20% roll
 * passes or fails, then counting live black-pillar beam segments near the target and reading the
 * Warden target's health, made tough by the host. A passing hit of 8 starts pillars that each
 * strike for 1.25 x 8 = 10 and root the target so a push does not move it. Root and pillars end 40
 * ticks after the last strike. A failed roll adds nothing, and pillars skip tamed pets and the
 * wielder's teammates standing on the target's spot.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.junit.jupiter.api.Test;

// C9: 20% of the damage a Melee Mastery Prison weapon deals starts 3 black pillars that hit for 1.25 x the damage
// and root for 40 ticks.
class MeleeMasteryPrisonTest {
    // java.util.Random's first nextFloat for these seeds: 0.098 (< 0.20) and 0.731
    private static final long ROLL_HITS = 4096L;
    private static final long ROLL_MISSES = 0L;
    /**
     * A tamable creature type built for the test, used as the pet that pillars must spare.
     */
    private static final EntityType<TamableAnimal> WOLF_LIKE =
            new EntityType<>(TamableAnimal::new, MobCategory.CREATURE, 0.9F, 2.9F, 2.5F, null, "entity.test.wolf_like");

    @Test
    void aHitStartsThreePillarsThatHitRootAndExpire() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = armed(0, 0);
        Warden target = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 2.0D, 0.0D, 0.0D), 1000.0D);
        Vec3 spot = target.m_20182_();

        player.m_217043_().m_188584_(ROLL_HITS);
        target.m_6469_(level.m_269111_().m_269075_(player), 8.0F);
        // Pillars come and go over the ticks, so the peak count is kept, not the last one.
        int maxPillars = 0;
        for (int tick = 0; tick < 25; tick++) {
            TestHost.tick(1);
            maxPillars = Math.max(maxPillars, pillars(level, spot));
        }
        assertTrue(maxPillars >= 3, "pillars " + maxPillars);
        // The hit's own 8 is taken off; the rest must be 1 to 3 pillar strikes of 10.
        float beamDamage = target.m_21233_() - target.m_21223_() - 8.0F;
        assertTrue(beamDamage >= 10.0F && beamDamage <= 30.0F && beamDamage % 10.0F == 0.0F, "beams " + beamDamage);

        // rooted: pushed, it stays; 40 ticks after the last hit it moves again and the pillars are gone
        target.m_20334_(0.8D, 0.0D, 0.0D);
        // Pushed and ticked twice, the rooted target keeps its x.
        TestHost.tick(2);
        assertEquals(spot.f_82479_, target.m_20185_(), 1.0E-6D);
        // 45 ticks is past the 40 after the last strike: pillars gone, and the next push moves it
        // more than 0.1.
        TestHost.tick(45);
        assertEquals(0, pillars(level, spot));
        target.m_20334_(0.8D, 0.0D, 0.0D);
        TestHost.tick(1);
        assertTrue(target.m_20185_() > spot.f_82479_ + 0.1D);
    }

    @Test
    void aMissedRollStartsNothingAndPillarsSpareTamedPetsAndAllies() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = armed(500, 0);
        Warden target = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 502.0D, 0.0D, 0.0D), 1000.0D);
        player.m_217043_().m_188584_(ROLL_MISSES);
        target.m_6469_(level.m_269111_().m_269075_(player), 8.0F);
        TestHost.tick(25);
        // The missed roll leaves only the hit's own 8 and no pillar.
        assertEquals(8.0F, target.m_21233_() - target.m_21223_());
        assertEquals(0, pillars(level, target.m_20182_()));

        // a tamed pet and a teammate standing inside the target are not hit; the target is
        TamableAnimal pet = TestHost.spawn(WOLF_LIKE, 502.0D, 0.0D, 0.0D);
        // Marked tamed, so it counts as a pet the pillars skip.
        pet.m_7105_(true);
        Warden ally = TestHost.tough(TestHost.spawn(EntityType.WARDEN, 502.0D, 0.0D, 0.0D), 1000.0D);
        // The wielder and the second Warden share a team, so the pillars treat it as an ally.
        PlayerTeam team = level.m_6188_().m_83492_("w4_prison");
        level.m_6188_().m_6546_(player.m_6302_(), team);
        level.m_6188_().m_6546_(ally.m_6302_(), team);
        TestHost.tick(30);
        float before = target.m_21223_();
        player.m_217043_().m_188584_(ROLL_HITS);
        target.m_6469_(level.m_269111_().m_269075_(player), 8.0F);
        TestHost.tick(30);
        // The target loses more than the 8 of the hit, so pillars struck it while the pet and ally
        // stay whole.
        assertTrue(target.m_21223_() < before - 8.0F);
        assertEquals(pet.m_21233_(), pet.m_21223_());
        assertEquals(ally.m_21233_(), ally.m_21223_());
    }

    private static ServerPlayer armed(double x, double z) {
        return TestHost.equipped(x, z, EquipmentSlot.MAINHAND, Items.f_42393_, ModEnchantments.MELEE_MASTERY_PRISON);
    }


    /**
     * Counts live segments in the black-pillar style within 20 blocks of the spot.
     */
    private static int pillars(ServerLevel level, Vec3 around) {
        return level.m_6443_(EnergyBeamSegmentEntity.class, new AABB(around, around).m_82400_(20.0D),
                beam -> beam.getBeamStyle() == EnergyBeamSegmentEntity.STYLE_BLACK_PILLAR && beam.m_6084_()).size();
    }
}
