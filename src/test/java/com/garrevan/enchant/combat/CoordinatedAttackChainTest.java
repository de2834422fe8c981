/*
 * Tests the Coordinated Attack Chain chestplate. The player is moved along x, one step a tick, and
 * once 50 blocks have been counted, the next player hit on a qualifying mob starts ten extra hits.
 * These land one a tick, each of 2 here, the same as the triggering hit, and a beam segment starts
 * at the first target. lost totals the health a group of mobs has lost, which is how the tests
 * count chain hits. A local tamable neutral Wolf type with a settable anger target lets the second
 * test show which mobs may start or join a chain.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

// C2 Coordinated Attack Chain: 50 blocks walked charge the chestplate; the next hit starts a 10-hit chain.
class CoordinatedAttackChainTest {
    /**
     * The 38 health asserted after a 2-point hit shows these wolves start at 40.
     */
    private static final EntityType<Wolf> WOLF = new EntityType<>(Wolf::new, MobCategory.CREATURE,
            0.6F, 0.85F, 0.68F, new EntityType.Defaults(40, 4, 0, 0.3), "entity.minecraft.wolf");

    // A neutral, tamable mob, angry at whoever it was told.
    static class Wolf extends TamableAnimal implements NeutralMob {
        /**
         * Null until a test sets it; the overridden method below returns it unchanged.
         */
        UUID angryAt;

        Wolf(EntityType<? extends Wolf> type, Level level) {
            super(type, level);
        }

        @Override
        public UUID m_6120_() {
            return angryAt;
        }
    }

    /**
     * Builds a floor ahead of the start point and puts the enchanted chestplate on the player.
     */
    private static ServerPlayer chained(double x, double z) {
        ServerPlayer player = TestHost.player(x, z);
        TestHost.floor(x + 50, z, 40);
        ItemStack chest = new ItemStack(Items.f_42481_);
        chest.m_41663_(ModEnchantments.COORDINATED_ATTACK_CHAIN.get(), 1);
        player.m_8061_(EquipmentSlot.CHEST, chest);
        return player;
    }

    // Walks the player along x, a step of the given length each tick.
    private static void walk(ServerPlayer player, int steps, double step) {
        // With this leading tick, a walk of n steps runs n + 1 ticks.
        TestHost.tick(1);
        for (int i = 0; i < steps; i++) {
            // y stays at 0 and z is unchanged, so each step's full length lies along x.
            player.m_6034_(player.m_20185_() + step, 0, player.m_20189_());
            TestHost.tick(1);
        }
    }

    private static <T extends LivingEntity> T spawn(EntityType<T> type, double x, double z) {
        return TestHost.spawn(type, x, 0, z);
    }

    private static float lost(List<? extends LivingEntity> mobs) {
        return (float) mobs.stream().mapToDouble(mob -> mob.m_21233_() - mob.m_21223_()).sum();
    }

    @Test
    void fiftyBlocksWalkedChargeATenHitChainOneHitATickAcrossHostiles() {
        ServerPlayer player = chained(0, 0);
        ServerLevel level = TestHost.level();
        int sounds = level.sounds.size();
        // 10 steps of 5 make exactly 50 blocks, and charging adds two recorded sounds.
        walk(player, 10, 5);
        assertEquals(sounds + 2, level.sounds.size(), "charged after 50 blocks");

        List<Evoker> mobs = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Five evokers sit on a circle of radius 4 around (52, 3), 1.3 radians apart, all
            // close enough to be reached from the first.
            mobs.add(spawn(EntityType.EVOKER, 52 + 4 * Math.cos(i * 1.3), 3 + 4 * Math.sin(i * 1.3)));
        }
        Evoker first = mobs.get(0);
        // Right after this call only the 2 of the triggering hit is lost; the chain has not acted
        // yet.
        first.m_6469_(level.m_269111_().m_269075_(player), 2);
        assertEquals(2, lost(mobs), 1e-4);

        TestHost.tick(1);
        assertEquals(4, lost(mobs), 1e-4);
        // One tick on, the first chain hit has also struck first: 24 - 2 - 2 = 20.
        assertEquals(20, first.m_21223_(), 1e-4, "the first chain hit lands on the first target");
        TestHost.tick(1);
        // One more tick and exactly one beam segment is in the box, starting at first's x and z.
        List<EnergyBeamSegmentEntity> beams = level.m_45976_(EnergyBeamSegmentEntity.class,
                new AABB(40, -10, -10, 70, 10, 20));
        assertEquals(1, beams.size());
        Vec3 from = beams.get(0).m_20182_();
        assertEquals(first.m_20185_(), from.f_82479_, 1e-4);
        assertEquals(first.m_20189_(), from.f_82481_, 1e-4);
        TestHost.tick(3);
        assertTrue(mobs.stream().allMatch(mob -> mob.m_21223_() < mob.m_21233_()), "five hits, five targets");
        TestHost.tick(5);
        // Ten chain hits of 2 on top of the trigger: 2 + 20 = 22.
        assertEquals(2 + 10 * 2, lost(mobs), 1e-4);

        // the chain is spent: the next hit is a plain one
        TestHost.tick(12);
        // With the chain spent, this 3-point hit adds only its own 3.
        mobs.get(1).m_6469_(level.m_269111_().m_269075_(player), 3);
        TestHost.tick(3);
        assertEquals(2 + 10 * 2 + 3, lost(mobs), 1e-4);
    }

    @Test
    void chargeNeedsFiftyBlocksOfStepsOfAtMost8AndAHostileFirstTarget() {
        ServerPlayer player = chained(300, 0);
        ServerLevel level = TestHost.level();
        // The 5 steps of 9 add nothing because each exceeds 8; the 9 steps of 5.5 then total 49.5.
        walk(player, 5, 9);     // teleport-sized steps count for nothing
        walk(player, 9, 5.5);   // 49.5 blocks: not yet
        Evoker early = spawn(EntityType.EVOKER, 360, 3);
        early.m_6469_(level.m_269111_().m_269075_(player), 2);
        TestHost.tick(3);
        // early is at 24 - 2 = 22: no chain followed, since the charge was not yet full.
        assertEquals(22, early.m_21223_(), 1e-4);

        // Another 0.5 brings the count to exactly 50.
        walk(player, 1, 0.5);
        // tamed pets (even angry ones), teammates and neutral mobs not angry at the player neither start nor join the chain
        Wolf pet = spawn(WOLF, 362, 6);
        pet.m_7105_(true);
        pet.angryAt = player.m_20148_();
        Evoker teammate = spawn(EntityType.EVOKER, 364, 4);
        level.m_6188_().m_6546_(player.m_6302_(), level.m_6188_().m_83492_("chainTeam"));
        level.m_6188_().m_6546_(teammate.m_6302_(), level.m_6188_().m_83489_("chainTeam"));
        Wolf calm = spawn(WOLF, 358, 6);
        Wolf angry = spawn(WOLF, 360, 8);
        angry.angryAt = player.m_20148_();
        pet.m_6469_(level.m_269111_().m_269075_(player), 2);
        teammate.m_6469_(level.m_269111_().m_269075_(player), 2);
        calm.m_6469_(level.m_269111_().m_269075_(player), 2);
        TestHost.tick(3);
        // Each of the three takes only its own 2: 40 - 2, 24 - 2, 40 - 2.
        assertEquals(List.of(38F, 22F, 38F), List.of(pet.m_21223_(), teammate.m_21223_(), calm.m_21223_()));

        angry.m_6469_(level.m_269111_().m_269075_(player), 2);
        TestHost.tick(12);
        assertEquals(List.of(38F, 22F, 38F), List.of(pet.m_21223_(), teammate.m_21223_(), calm.m_21223_()));
        // The ten chain hits fall only on angry and early: 2 + 2 + 10 x 2 = 24.
        assertEquals(2 + 2 + 10 * 2, lost(List.of(angry, early)), 1e-4, "all ten hits on the two hostiles");
    }
}
