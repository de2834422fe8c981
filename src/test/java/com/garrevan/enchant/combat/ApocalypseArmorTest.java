/*
 * Exercises the Apocalypse Armor enchantment on a head-slot item. A mob that hurts the wearer can
 * be marked, which puts it into the snf_apocalypse_mark team and raises its effects. The host's
 * ticks then drive what follows. The first test has the wearer hit a marked evoker, then checks
 * the delayed blast, whom it spares, and that the evoker gets its old team and effect levels back.
 * The second shows the tenth hit from one attacker setting off the trigger, allies never being
 * marked, the re-mark cooldown and an untouched mark fading. The two scenes sit 300 blocks apart
 * on x.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.TestHost;

import haidaomao.catchemall.pet.PetData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.junit.jupiter.api.Test;

class ApocalypseArmorTest {

    private static ServerPlayer wearer(double x, double z) {
        return TestHost.equipped(x, z, EquipmentSlot.HEAD, Items.f_42480_, ModEnchantments.APOCALYPSE_ARMOR_GOD_TECHNIQUE);
    }

    // A mob or player hit of 1 (evokers have no armour), with the victim's hurt cooldown cleared.
    private static void hit(LivingEntity victim, LivingEntity attacker) {
        victim.f_19802_ = 0;
        // Health is reset to max before every hit, so hits never add up and a blast's damage can
        // be read against max health.
        victim.m_21153_(victim.m_21233_());
        victim.m_6469_(attacker instanceof ServerPlayer player
                ? TestHost.level().m_269111_().m_269075_(player)
                : TestHost.level().m_269111_().m_269333_(attacker), 1.0F);
    }

    private static String team(Entity entity) {
        // Looks the entity up by its scoreboard name and yields null when it is on no team.
        PlayerTeam team = TestHost.level().m_6188_().m_83500_(entity.m_6302_());
        return team == null ? null : team.m_5758_();
    }

    /**
     * Both the mark team and the effect must be present; either one alone does not count.
     */
    private static boolean marked(LivingEntity entity) {
        return "snf_apocalypse_mark".equals(team(entity)) && entity.m_21023_(MobEffects.f_19619_);
    }

    /**
     * Tests compare this count before and after an action, never as an absolute number.
     */
    private static long triggers() {
        return TestHost.level().sounds.stream()
                .filter(sound -> sound.sound() == ModSounds.APOCALYPSE_ARMOR_TRIGGER.get()).count();
    }

    @Test
    void hurtingAMarkedAttackerDetonatesItAndRestoresItsTeamAndEffects() {
        ServerPlayer player = wearer(0, 0);
        Evoker target = TestHost.spawn(EntityType.EVOKER, 2, 0, 0);
        Evoker near = TestHost.spawn(EntityType.EVOKER, 4, 0, 2);
        Evoker far = TestHost.spawn(EntityType.EVOKER, 10, 0, 0);
        // The pet stands 2 blocks from the target, inside the blast, to show pets are spared.
        Evoker pet = TestHost.spawn(EntityType.EVOKER, 2, 0, 2);
        PetData.PETS.add(pet);
        Scoreboard scoreboard = TestHost.level().m_6188_();
        scoreboard.m_6546_(target.m_6302_(), scoreboard.m_83492_("raiders"));
        // The target starts on its own team with this effect at amplifier 0, so that the
        // restoration afterwards can be checked.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 1000, 0));

        hit(player, target);
        assertTrue(marked(target));
        // Marking raised this effect from amplifier 0 to 2 and added the other effect at amplifier
        // 1.
        assertEquals(2, target.m_21124_(MobEffects.f_19597_).m_19564_());
        assertEquals(1, target.m_21124_(MobEffects.f_19615_).m_19564_());

        hit(target, player);
        // 50 ticks after the wearer's hit, near is still untouched; the blast lands within the
        // next 5.
        TestHost.tick(50);
        assertEquals(24.0F, near.m_21223_());
        TestHost.tick(5);
        // 15% of the marked evoker's max health (24) to all within 5 but the one who set it off and pets.
        assertEquals(24.0F - 3.6F, near.m_21223_(), 1.0E-4F);
        // far stands 8 from the target and near about 2.8 (√8), against a radius of 5.
        assertEquals(24.0F, far.m_21223_());
        assertEquals(24.0F, pet.m_21223_());
        // The wearer was 2 away but has lost less than 1.5, so the 3.6 passed it by.
        assertTrue(player.m_21223_() > 18.5F);
        assertTrue(target.m_21223_() < 24.0F - 3.6F);

        assertEquals("raiders", team(target));
        assertEquals(0, target.m_21124_(MobEffects.f_19597_).m_19564_());
        assertFalse(target.m_21023_(MobEffects.f_19615_));
        assertFalse(target.m_21023_(MobEffects.f_19619_));
    }

    @Test
    void tenMarksDetonateAlliesAreLeftAloneAndRemarkingWaitsOutTheCooldown() {
        ServerPlayer player = wearer(300, 0);
        Evoker attacker = TestHost.spawn(EntityType.EVOKER, 302, 0, 0);
        Evoker ally = TestHost.spawn(EntityType.EVOKER, 298, 0, 0);
        Scoreboard scoreboard = TestHost.level().m_6188_();
        PlayerTeam team = scoreboard.m_83492_("apocalypse_allies");
        scoreboard.m_6546_(player.m_6302_(), team);
        scoreboard.m_6546_(ally.m_6302_(), team);
        // The ally shares the wearer's team, so its hit leaves the ally's team alone and adds no
        // effect.
        hit(player, ally);
        assertEquals("apocalypse_allies", team(ally));
        assertFalse(ally.m_21023_(MobEffects.f_19619_));

        long before = triggers();
        // Nine hits from one attacker leave the trigger count unchanged; the tenth adds exactly
        // one.
        for (int i = 0; i < 9; i++) {
            hit(player, attacker);
        }
        assertEquals(before, triggers());
        hit(player, attacker);
        assertEquals(before + 1, triggers());
        TestHost.tick(70);
        assertNull(team(attacker));
        assertTrue(attacker.m_21223_() < 24.0F);

        // 70 ticks after the trigger a hit does not mark. 60 ticks later one does, so the cooldown
        // ends somewhere in between.
        hit(player, attacker);
        assertFalse(marked(attacker));
        TestHost.tick(60);
        hit(player, attacker);
        assertTrue(marked(attacker));

        // A mark left alone for 200 ticks fades.
        TestHost.tick(200);
        assertNull(team(attacker));
        assertFalse(attacker.m_21023_(MobEffects.f_19597_));
        scoreboard.m_6519_(player.m_6302_(), team);
    }
}
