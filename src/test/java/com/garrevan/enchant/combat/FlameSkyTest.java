/*
 * Exercises the Flame Sky area hit through the shared test host: each test gives a player or an
 * evoker the enchanted sword, hurts a target as that wielder (or hurts the wielder), then reads
 * health, the level's recorded sounds and its recorded particles. The level's sound and particle
 * lists keep growing across calls, so each check slices them from a size taken just before the
 * action. The tests sit at x 0, 300 and 600, which keeps one test's evokers outside another's
 * inflated target box, and the 120-tick cooldown belongs to the attacker, not the target.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.TestHost;

import haidaomao.catchemall.pet.PetData;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

// C1 Flame Sky Coordinated Attack: a hurt dealt by its wielder hits everyone around the target.
class FlameSkyTest {

    /**
     * Builds the diamond-style sword with the enchantment at the given level; by the asserts the
     * spread amount is hit x (1 + 0.4 x level), so level 1 gives x 1.4 and level 3 gives x 2.2.
     */
    private static ItemStack sword(int level) {
        ItemStack sword = new ItemStack(Items.f_42393_);
        sword.m_41663_(ModEnchantments.FLAME_SKY_COORDINATED_ATTACK.get(), level);
        return sword;
    }

    /**
     * Evokers here start at 24 health, the value every assert counts down from.
     */
    private static Evoker evoker(double x, double z) {
        return TestHost.spawn(EntityType.EVOKER, x, 0, z);
    }

    @Test
    void hurtByTheWielderHitsEveryLivingThingAroundTheTargetButTheAttacker() {
        ServerPlayer player = TestHost.player(0, 0);
        player.m_8061_(EquipmentSlot.MAINHAND, sword(2));
        ServerLevel level = TestHost.level();
        Evoker target = evoker(1.5, 0);
        Evoker beside = evoker(3.2, 1);
        Evoker away = evoker(6, 0);
        // Taken before the hit so only this hit's sounds are compared below.
        int sounds = level.sounds.size();

        // The source names the player as attacker, which is what lets the wielder's sword spread
        // the hit.
        target.m_6469_(level.m_269111_().m_269075_(player), 5);

        // 5 x (1 + 0.4 x 2) = 9 to everyone in the target's box inflated (2, 1.5, 2), the target included
        assertEquals(15, target.m_21223_(), 1e-4);
        // The target ends at 15 rather than 10, so the spread 9 stands in for its own 5; the
        // bystander at (3.2, 1) is 1.7 from the target on x, inside the box.
        assertEquals(15, beside.m_21223_(), 1e-4);
        // At x 6 it is 4.5 from the target, past the 2-block inflation, so it keeps full health.
        assertEquals(24, away.m_21223_());
        assertEquals(20, player.m_21223_());
        // Mapped to Object so List.equals compares the played sounds, in order, against the
        // registered sound objects.
        List<Object> played = level.sounds.subList(sounds, level.sounds.size()).stream()
                .map(Level.SoundRecord::sound).map(Object.class::cast).toList();
        assertEquals(List.of(ModSounds.FLAME_SKY_IMPACT.get(), ModSounds.FLAME_SKY_CAST.get(),
                ModSounds.FLAME_SKY_BURN.get(), ModSounds.FLAME_SKY_FINISH.get()), played);
        assertTrue(level.particles.stream().anyMatch(p -> p.options() == ParticleTypes.f_123744_
                && p.y() > 9 && p.count() == 60), "the pillar's top burst");

        // the 8 rings of the shockwave come one a tick; the last one ends in a firework burst
        int particles = level.particles.size();
        // The final ring is told apart by its particle type and count 40; absent after 7 ticks,
        // present after 8.
        Predicate<Level.ParticleRecord> lastRing = p -> p.options() == ParticleTypes.f_123815_ && p.count() == 40;
        TestHost.tick(7);
        assertTrue(level.particles.subList(particles, level.particles.size()).stream().noneMatch(lastRing));
        TestHost.tick(1);
        assertTrue(level.particles.subList(particles, level.particles.size()).stream().anyMatch(lastRing));
    }

    @Test
    void cooldownOf120TicksPerAttackerAndTheAmountByLevel() {
        ServerPlayer player = TestHost.player(300, 0);
        player.m_8061_(EquipmentSlot.MAINHAND, sword(3));
        ServerLevel level = TestHost.level();
        Evoker first = evoker(301.5, 0);
        // The hit is 0.5, but the spread uses at least 1, giving 1 x 2.2.
        first.m_6469_(level.m_269111_().m_269075_(player), 0.5F);
        // below 1 the area hit counts as 1: 1 x 2.2
        assertEquals(24 - 2.2F, first.m_21223_(), 1e-4);

        // At tick 119 the cooldown still holds: the target takes only its own 5 (24 to 19) and its
        // neighbour nothing.
        TestHost.tick(119);
        Evoker early = evoker(301.5, 10);
        Evoker earlyBeside = evoker(302.5, 11);
        early.m_6469_(level.m_269111_().m_269075_(player), 5);
        assertEquals(19, early.m_21223_(), 1e-4);
        assertEquals(24, earlyBeside.m_21223_());

        // At tick 120 the cooldown is over; swapping to a level 1 sword shows the level is read at
        // hit time, 5 x 1.4 = 7.
        TestHost.tick(1);
        player.m_8061_(EquipmentSlot.MAINHAND, sword(1));
        Evoker ready = evoker(301.5, 20);
        Evoker readyBeside = evoker(302.5, 21);
        ready.m_6469_(level.m_269111_().m_269075_(player), 5);
        assertEquals(24 - 7, readyBeside.m_21223_(), 1e-4);
    }

    @Test
    void aWieldingMobHitsAroundItsTargetButNotCapturedPetsAndHittingTheWielderSpreadsNothing() {
        ServerPlayer player = TestHost.player(600, 0);
        ServerLevel level = TestHost.level();
        Evoker wielder = evoker(597, 0);
        wielder.m_8061_(EquipmentSlot.MAINHAND, sword(1));
        Evoker bystander = evoker(601, 1);
        Evoker pet = evoker(599.5, 0.5);
        // Registered as a captured pet, which the spread must skip though it stands within the
        // player's box.
        PetData.PETS.add(pet);

        // Here the evoker is the attacker, so its sword spreads 4 x 1.4 = 5.6 around the player:
        // the player and the bystander lose 5.6, the pet and the wielder nothing.
        player.m_6469_(level.m_269111_().m_269333_(wielder), 4);
        assertEquals(20 - 5.6F, player.m_21223_(), 1e-4);
        assertEquals(24 - 5.6F, bystander.m_21223_(), 1e-4);
        assertEquals(24, pet.m_21223_());
        assertEquals(24, wielder.m_21223_());

        // the level is the attacker's: hurting the wielder spreads nothing
        Evoker besideWielder = evoker(597, 1.5);
        // The player attacks the wielder; the player holds no sword, so the evoker beside the
        // wielder stays at 24.
        wielder.m_6469_(level.m_269111_().m_269075_(player), 4);
        assertEquals(24, besideWielder.m_21223_());
    }
}
