/*
 * Checks the Perfect Dodge Sword Slash leggings enchantment. The wearer's random source is seeded
 * so the dodge roll has a known first draw, then the wearer is attacked for 6, and the test reads
 * health, sounds, facing, position and the nearby mobs' health over the ticks that follow. dodger
 * builds the enchanted wearer. Each test puts its player 300 blocks from the other's, so the
 * target search only finds that test's own mobs. The first test follows a dodge from the cancelled
 * hit through the dash to the waves; the second covers a dodge with no target, then a failed roll.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

// C3 Perfect Dodge Sword Slash: a 20% roll cancels the wearer's hurt, then a dash back and 48 slash waves.
class PerfectDodgeSwordSlashTest {
    private static final long DODGES = 5120;   // the first roll of this seed is 0.006
    private static final long MISSES = 0;      // and of this one 0.73

    /**
     * Puts level 1 of the enchantment on a leggings stack and equips it in the legs slot, since
     * the effect is checked on that slot.
     */
    private static ServerPlayer dodger(double x, double z) {
        ServerPlayer player = TestHost.player(x, z);
        ItemStack leggings = new ItemStack(Items.f_42482_);
        leggings.m_41663_(ModEnchantments.PERFECT_DODGE_SWORD_SLASH.get(), 1);
        player.m_8061_(EquipmentSlot.LEGS, leggings);
        return player;
    }

    @Test
    void aDodgeCancelsTheHurtClearsItOnTheClientThenDashesBackAndSlashesEachHostileOnce() {
        ServerPlayer player = dodger(0, 0);
        ServerLevel level = TestHost.level();
        Drowned strongest = TestHost.spawn(EntityType.DROWNED, 3, 0, 0);
        Evoker closer = TestHost.spawn(EntityType.EVOKER, 0, 0, 1.5);
        Warden tooFar = TestHost.spawn(EntityType.WARDEN, 0, 0, -20);
        Evoker ally = TestHost.spawn(EntityType.EVOKER, 6, 0, 0);
        // The player and the evoker at x=6 join one team, and the assertion on its full 24 health
        // shows that teammates are spared by the waves.
        level.m_6188_().m_6546_(player.m_6302_(), level.m_6188_().m_83492_("dodgeTeam"));
        level.m_6188_().m_6546_(ally.m_6302_(), level.m_6188_().m_83489_("dodgeTeam"));
        LocalPlayer client = Minecraft.m_91087_().f_91074_;
        // The client's fields are set non-zero here so that the assertion after the hit can prove
        // the dodge zeroed all three.
        client.f_20916_ = 10;
        client.f_20917_ = 10;
        client.f_19802_ = 20;
        // The sound list's size is saved before the hit, so the entry at this index is the first
        // sound played by the dodge.
        int sounds = level.sounds.size();

        // The seed is set just before the attack, so the dodge roll is the seed's first draw:
        // 0.006, well under the 20% chance.
        player.m_217043_().m_188584_(DODGES);
        player.m_6469_(level.m_269111_().m_269333_(strongest), 6);

        // 20 is full health, so none of the 6 damage got through.
        assertEquals(20, player.m_21223_());
        assertEquals(ModSounds.PERFECT_DODGE_TRIGGER.get(), level.sounds.get(sounds).sound());
        assertEquals(0, client.f_20916_ + client.f_20917_ + client.f_19802_, "the client's hurt state is cleared");
        // A yaw of -90 faces +x, toward the drowned at x=3 rather than the evoker 1.5 blocks off,
        // so the turn does not go to the nearest hostile.
        assertEquals(-90, player.m_146908_(), 1e-3, "turned to the strongest hostile within 4 (east)");
        TestHost.tick(1);
        assertEquals(0, player.f_20916_, "the server's hurt flash is cleared on the next tick too");
        assertEquals(-2, player.m_20185_(), 1e-6, "halfway after one tick");
        TestHost.tick(3);
        assertEquals(-4, player.m_20185_(), 1e-6, "dashed 4 blocks away from it");
        assertEquals(0, player.m_20189_(), 1e-6);

        TestHost.tick(12);
        // 48 waves sweep east from the dash's end; each hostile is hit once for half the player's max health
        assertEquals(24 - 10, closer.m_21223_(), 1e-4);
        // Worked through the armour formula: 10 × (1 − max(2/5, 2 − 10/2)/25) = 10 × 0.984 = 9.84.
        assertEquals(20 - 9.84F, strongest.m_21223_(), 1e-3);   // 10 through the drowned's 2 armour
        // The warden sits 20 blocks behind the start, so the waves never reach it and it keeps its
        // full 500.
        assertEquals(500, tooFar.m_21223_());
        assertEquals(24, ally.m_21223_());
        assertTrue(closer.m_20184_().f_82481_ > 0, "knocked away from the beams' origin");
    }

    @Test
    void aFailedRollHurtsAndWithNoHostileNearTheDodgeStaysInPlace() {
        ServerPlayer player = dodger(300, 0);
        ServerLevel level = TestHost.level();
        // The attacker is 5 blocks off, outside the 4-block search, so the dodge has no target to
        // turn toward or dash from.
        Drowned attacker = TestHost.spawn(EntityType.DROWNED, 305, 0, 0);

        player.m_217043_().m_188584_(DODGES);
        player.m_6469_(level.m_269111_().m_269333_(attacker), 6);
        TestHost.tick(5);
        assertEquals(20, player.m_21223_());
        // x is still 300, so with no target there was no dash.
        assertEquals(300, player.m_20185_(), 1e-6);

        TestHost.tick(20);
        // A fresh seed whose first draw, 0.73, is above 20%, so this hit is taken.
        player.m_217043_().m_188584_(MISSES);
        player.m_6469_(level.m_269111_().m_269333_(attacker), 6);
        assertEquals(20 - 5.0836F, player.m_21223_(), 1e-3);   // 6 through the leggings' armour
        TestHost.tick(1);
        // After one tick the hurt flash reads 9, so a failed roll leaves it running instead of
        // clearing it.
        assertEquals(9, player.f_20916_);
        // The attacker is unhurt, which shows a taken hit sets off no waves.
        assertEquals(20, attacker.m_21223_());
    }
}
