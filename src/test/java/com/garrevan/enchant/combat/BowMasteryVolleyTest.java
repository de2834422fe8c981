package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

// C17 Bow Mastery Volley: the converted arrow, the decoy where it lands, five co-op beams homing on enemies near it.
class BowMasteryVolleyTest {
    // A warden (500 health, no armour) on a one-block pillar top at y = 30, keeping each hit as "type amount".
    static final class Target extends Warden {
        /**
         * Only hits that landed, in order, as "damage id amount".
         */
        final List<String> hits = new ArrayList<>();

        Target(double x, double z) {
            super(EntityType.WARDEN, TestHost.level());
            pillar(x, z);
            // Stands on the pillar top at y = 30, centred in its block.
            m_6021_(x + 0.5, 30, z + 0.5);
            TestHost.level().m_7967_(this);
        }

        @Override
        public boolean m_6469_(DamageSource source, float amount) {
            boolean hurt = super.m_6469_(source, amount);
            if (hurt) {
                hits.add(source.m_269415_().msgId() + " " + amount);
            }
            return hurt;
        }
    }

    private static ServerLevel level() {
        return TestHost.level();
    }

    // One stone block at y = 29: the scenes stand high up so that beams curving low do not meet a floor.
    private static void pillar(double x, double z) {
        level().m_7731_(BlockPos.m_274561_(x, 29, z), Blocks.f_50069_.m_49966_(), 3);
    }

    // A player on a pillar at (x, 30, 0) aiming level along +z with a Bow Mastery Volley bow (and the extra enchantment).
    private static ServerPlayer archer(double x, ItemStack bow) {
        // Moved onto its own pillar below, after the bow and the stack it draws from are set.
        ServerPlayer player = TestHost.player(x, -40);
        bow.m_41663_(ModEnchantments.BOW_MASTERY_VOLLEY.get(), 1);
        player.m_8061_(EquipmentSlot.MAINHAND, bow);
        player.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 64));
        pillar(x, 0);
        player.m_6021_(x + 0.5, 30, 0.5);
        return player;
    }

    private static Arrow shoot(ServerPlayer player, ItemStack bow, int ticks, long seed) {
        // A copy taken before the shot, so the new arrow is found as the one entity not in it.
        List<Object> before = new ArrayList<>(level().getEntities());
        bow.m_41720_().m_7203_(level(), player, InteractionHand.MAIN_HAND);
        TestHost.tick(ticks);
        // Seeded after the draw and just before release, so the draw ticks cannot shift the
        // layout, and both scenes shot with seed 4 get the same one.
        level().m_213780_().m_188584_(seed); // where the orbs sit and how the beams curve
        player.m_21253_();
        return (Arrow) level().getEntities().stream()
                .filter(e -> e instanceof Arrow && !before.contains(e)).findFirst().orElseThrow();
    }

    @Test
    void arrowCallsFiveBeamsOnTheEnemyNearItsLandingAndLeavesADecoy() {
        ItemStack bow = new ItemStack(Items.f_42411_);
        ServerPlayer player = archer(0, bow);
        Target target = new Target(0, 12);
        Target farAway = new Target(20, 12);
        TestHost.tick(1);
        // 25 ticks is a full draw: arrow speed 3 before the doubling.
        Arrow arrow = shoot(player, bow, 25, 4L);
        // converted: invisible, no crit shown, no pickup, twice as fast as a full draw (3)
        double speed = arrow.m_20184_().m_82553_();
        assertEquals(6.0, speed, 0.15);
        assertTrue(arrow.m_20145_());
        assertFalse(arrow.isCritArrow());
        assertEquals(AbstractArrow.Pickup.DISALLOWED, arrow.pickupRule());

        TestHost.tick(100);
        // the arrow's own hit, then five beams of base damage 2 x speed x 1.5 (the full draw was a crit)
        float beam = (float) (2.0 * speed * 1.5);
        // Six landed hits: the arrow first, then five beams.
        assertEquals(6, target.hits.size());
        assertTrue(target.hits.get(0).startsWith("arrow "));
        // distinct() leaves a single entry only if all five beams dealt the same damage.
        assertEquals(List.of("player_attack " + beam), target.hits.subList(1, 6).stream().distinct().toList());
        assertTrue(farAway.hits.isEmpty());
        // a shot that hits an enemy leaves no arrow behind
        assertEquals(0, level().getEntities().stream().filter(e -> e instanceof Arrow a && a.m_20185_() < 10).count());

        // the decoy: a visible arrow resting where a shot landed in a block, worth nothing and not to be picked up
        ItemStack wallBow = new ItemStack(Items.f_42411_);
        ServerPlayer wallArcher = archer(100, wallBow);
        // A five-block wall at z = 12, from y 29 to 33, catches the arrow in a block so that it
        // leaves a decoy there.
        for (int y = 29; y <= 33; y++) {
            level().m_7731_(BlockPos.m_274561_(100, y, 12), Blocks.f_50069_.m_49966_(), 3);
        }
        TestHost.tick(1);
        Arrow wallArrow = shoot(wallArcher, wallBow, 25, 4L);
        TestHost.tick(100);
        List<Arrow> decoys = level().getEntities().stream()
                .filter(e -> e instanceof Arrow a && a != wallArrow && a.m_20185_() > 90 && a.m_20185_() < 110).map(e -> (Arrow) e).toList();
        assertEquals(1, decoys.size());
        Arrow decoy = decoys.get(0);
        assertFalse(decoy.m_20145_());
        assertTrue(decoy.m_20068_());
        assertEquals(0.0, decoy.m_36789_());
        assertEquals(AbstractArrow.Pickup.DISALLOWED, decoy.pickupRule());
        // The decoy rests at the wall, z = 12.
        assertEquals(12.0, decoy.m_20189_(), 0.5);
    }

    @Test
    void aBowGodTechniqueKeepsTheArrowAsShotAndItsBeamsUnscaled() {
        ItemStack bow = new ItemStack(Items.f_42411_);
        ServerPlayer player = archer(300, bow);
        // Added after the volley enchantment, so the bow carries both.
        bow.m_41663_(ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get(), 1);
        Target target = new Target(300, 12);
        TestHost.tick(1);
        Arrow arrow = shoot(player, bow, 12, 4L); // a partial draw: the Infinite Bow leaves it alone
        double speed = arrow.m_20184_().m_82553_();
        // A 12-tick draw stays under full-draw speed 3, so it is no crit and is not doubled.
        assertTrue(speed < 3.0);
        assertFalse(arrow.m_20145_());
        TestHost.tick(100);
        // Neither doubled nor raised by 1.5: just twice the arrow's speed.
        float beam = (float) (2.0 * speed);
        assertTrue(target.hits.stream().filter(h -> h.startsWith("player_attack")).allMatch(h -> h.equals("player_attack " + beam)));
        // allMatch alone would also hold with no beam hits at all, so at least one is required.
        assertTrue(target.hits.stream().anyMatch(h -> h.startsWith("player_attack")));
        // Neither a decoy nor any other arrow is left in this scene.
        assertEquals(0, level().getEntities().stream()
                .filter(e -> e instanceof Arrow a && a != arrow && a.m_20185_() > 290 && a.m_20185_() < 310).count());
    }
}
