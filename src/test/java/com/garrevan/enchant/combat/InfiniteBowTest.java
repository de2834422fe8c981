/*
 * Drives the Infinite Bow through the real draw and release and watches the outcome through the
 * host level's recorded sounds, its entity list and a Warden subclass that logs each accepted hit.
 * Holding past full draw at 19 ticks adds a wave of 3 fragment seeds every 6 ticks, each wave
 * marked by one spawn sound at volume 0.65. Landed fragments wait at least 100 ticks and beam the
 * nearest enemy; 20 waves instead collapse into one energy beam, made of beam segment entities,
 * that hits each target on the arrow's path once up to a wall. A draw short of 19 ticks gives a
 * plain arrow, and a full draw without waves a beam arrow with no seeds.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.TestHost;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

// C16 Infinite Bow: fragment seeds while drawing, their landing and beams; after 20 waves the energy beam.
class InfiniteBowTest {
    // A warden (500 health, no armour) that keeps each hit: amount, damage type and game time.
    static final class Target extends Warden {
        /**
         * Each entry holds the damage amount and the game time of the hit, stored as floats.
         */
        final List<float[]> hits = new ArrayList<>();
        final List<DamageSource> sources = new ArrayList<>();

        /**
         * Placed and added to the level directly, so hurt calls reach the override below.
         */
        Target(double x, double y, double z) {
            super(EntityType.WARDEN, TestHost.level());
            m_6021_(x, y, z);
            TestHost.level().m_7967_(this);
        }

        @Override
        public boolean m_6469_(DamageSource source, float amount) {
            // Only hits the Warden accepts are logged, so refused or immune hits do not count.
            boolean hurt = super.m_6469_(source, amount);
            if (hurt) {
                hits.add(new float[] {amount, TestHost.level().m_46467_()});
                sources.add(source);
            }
            return hurt;
        }
    }

    private static ServerLevel level() {
        return TestHost.level();
    }

    // A player at (x, 0, z) holding an Infinite Bow with Power II, arrows in the inventory.
    private static ServerPlayer archer(double x, double z, ItemStack bow) {
        ServerPlayer player = TestHost.player(x, z);
        bow.m_41663_(ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get(), 1);
        bow.m_41663_(Enchantments.f_44988_, 2);
        player.m_8061_(EquipmentSlot.MAINHAND, bow);
        // 64 arrows in the inventory give the bow ammunition for every release.
        player.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 64));
        return player;
    }

    // Draws for the given ticks and releases; answers the arrow the release added.
    private static Arrow shoot(ServerPlayer player, ItemStack bow, int ticks) {
        // A snapshot of entities, so the arrow is found as the first new Arrow after the release.
        List<Object> before = new ArrayList<>(level().getEntities());
        // Starts using the bow; the ticks that follow are the draw time, and stopping use releases
        // the arrow.
        bow.m_41720_().m_7203_(level(), player, InteractionHand.MAIN_HAND);
        TestHost.tick(ticks);
        player.m_21253_();
        return (Arrow) level().getEntities().stream()
                .filter(e -> e instanceof Arrow && !before.contains(e)).findFirst().orElseThrow();
    }

    /**
     * Matches on volume as well as event, since the beam sound plays at 1.15 for fragment beams
     * and 1.25 for the 20-wave collapse.
     */
    private static long sounds(int from, SoundEvent sound, float volume) {
        return level().sounds.subList(from, level().sounds.size()).stream()
                .filter(r -> r.sound() == sound && r.volume() == volume).count();
    }

    @Test
    void drawnFragmentsLandThenBeamTheNearestEnemy() {
        ItemStack bow = new ItemStack(Items.f_42411_);
        ServerPlayer player = archer(0, 0, bow);
        player.m_146926_(30);
        // Stone at y -5 to -2 over a 13 x 13 area around the archer.
        for (int y = -5; y <= -2; y++) { // a thick floor: seeds below y = -1 land at once instead of falling
            for (int dx = -6; dx <= 6; dx++) {
                for (int dz = -6; dz <= 6; dz++) {
                    level().m_7731_(BlockPos.m_274561_(dx, y, dz), Blocks.f_50069_.m_49966_(), 3);
                }
            }
        }
        Target target = new Target(7, 0, 3);
        TestHost.tick(1);
        // Reseeding the level's random makes where the seeds scatter repeat from run to run.
        level().m_213780_().m_188584_(1L);
        int soundsBefore = level().sounds.size();
        Arrow arrow = shoot(player, bow, 40);
        long released = level().m_46467_();
        // full draw at 19 ticks, then a wave of 3 seeds every 6 ticks: 3 waves by 40 ticks
        assertEquals(3, sounds(soundsBefore, ModSounds.INFINITE_BOW_FRAGMENT_SPAWN.get(), 0.65F));
        assertTrue(arrow.m_20145_());
        assertEquals(AbstractArrow.Pickup.DISALLOWED, arrow.pickupRule());
        // Arrow speed 3 x 1.5 = 4.5, within 0.1.
        assertEquals(3.0 * 1.5, arrow.m_20184_().m_82553_(), 0.1);

        TestHost.tick(200);
        // each of the 9 fragments lands and beams once; a fragment's own hit is attack x (2 + Power), a beam's x (4 + Power)
        assertEquals(9, sounds(soundsBefore, ModSounds.INFINITE_BOW_BEAM.get(), 1.15F));
        assertFalse(target.hits.isEmpty());
        long beamHits = 0;
        for (float[] hit : target.hits) {
            // With attack 1 and Power II, a fragment hit is 1 x (2 + 2) = 4 and a beam 1 x (4 + 2)
            // = 6; nothing else may hit the target.
            assertTrue(hit[0] == 4.0F || hit[0] == 6.0F, "hit " + hit[0]);
            if (hit[0] == 6.0F) {
                beamHits++;
                // Beam hits are told by their 6 and must come at least 100 ticks after the
                // release.
                assertTrue(hit[1] - released >= 100, "a landed fragment waits 100 ticks and more");
            }
        }
        assertTrue(beamHits > 0);
    }

    @Test
    void twentyWavesMakeAnEnergyBeamThatHitsAllOnItsPathUpToAWall() {
        ItemStack bow = new ItemStack(Items.f_42411_);
        ServerPlayer player = archer(200, 0, bow);
        TestHost.floor(200, 40, 24);
        for (int dx = -3; dx <= 3; dx++) {
            for (int y = 0; y < 4; y++) {
                level().m_7731_(BlockPos.m_274561_(200 + dx, y, 40), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        Target near = new Target(200, 0, 12);
        Target far = new Target(200, 0, 30);
        Target atWall = new Target(200.9, 0, 39); // beside the arrow's path, in the beam's last stretch
        Target behindWall = new Target(200, 0, 46);
        TestHost.tick(1);
        int soundsBefore = level().sounds.size();
        // 19 ticks to full draw, 6 x 20 = 120 for twenty waves, and 2 spare ticks: 141 in all.
        Arrow arrow = shoot(player, bow, 19 + 6 * 20 + 2);
        assertEquals(20, sounds(soundsBefore, ModSounds.INFINITE_BOW_FRAGMENT_SPAWN.get(), 0.65F));
        assertEquals(1, sounds(soundsBefore, ModSounds.INFINITE_BOW_BEAM.get(), 1.25F), "the seeds collapse once");
        // Set for the energy-beam arrow; the full draw without waves below leaves it false.
        assertTrue(arrow.m_20068_());

        TestHost.tick(10);
        // attack 1 x 30 x (1 + 0.5 x Power II), once per target, by the owner (the arrow's own hit is skipped)
        for (Target target : List.of(near, far, atWall)) {
            assertEquals(1, target.hits.size());
            assertEquals(60.0F, target.hits.get(0)[0], 1.0E-4);
            assertEquals(player, target.sources.get(0).m_7639_());
            assertEquals(player, target.sources.get(0).m_7640_());
        }
        // The target at z 46 is past the stone wall at z 40, so the beam never reaches it.
        assertTrue(behindWall.hits.isEmpty());
        assertFalse(arrow.m_6084_());
        assertEquals(0, sounds(soundsBefore, ModSounds.INFINITE_BOW_BEAM.get(), 1.15F), "no fragment beams");
        List<EnergyBeamSegmentEntity> segments = level().getEntities().stream()
                .filter(e -> e instanceof EnergyBeamSegmentEntity).map(e -> (EnergyBeamSegmentEntity) e).toList();
        // At least one segment ends at the wall's z 40, and the loop below checks no segment goes
        // past it.
        assertTrue(segments.stream().anyMatch(s -> s.getBeamEnd().f_82481_ > 40.0 - 1.0E-6), "the beam reaches the wall");
        for (EnergyBeamSegmentEntity segment : segments) {
            assertEquals(EnergyBeamSegmentEntity.STYLE_ENERGY, segment.getBeamStyle());
            assertTrue(segment.getBeamEnd().f_82481_ <= 40.0 + 1.0E-6);
        }
    }

    @Test
    void aPartialDrawIsAPlainArrowAndAFullDrawWithoutSeedsABeamArrowAlone() {
        ItemStack bow = new ItemStack(Items.f_42411_);
        ServerPlayer player = archer(400, 0, bow);
        player.m_146926_(10);
        TestHost.tick(1);
        int soundsBefore = level().sounds.size();
        // 10 ticks is short of the 19-tick full draw, so the arrow is neither flagged nor tagged
        // as a beam arrow.
        Arrow plain = shoot(player, bow, 10);
        assertFalse(plain.m_20145_());
        assertFalse(plain.getPersistentData().m_128471_("garrevan_infinite_bow_beam"));
        TestHost.tick(5);
        // 20 ticks is just past full draw but before the first wave at 25, so it is a beam arrow
        // with no seeds.
        Arrow beam = shoot(player, bow, 20);
        assertTrue(beam.m_20145_());
        assertFalse(beam.m_20068_());
        TestHost.tick(200);
        // Over the 200 ticks that follow, neither release made a seed wave or a fragment beam.
        assertEquals(0, sounds(soundsBefore, ModSounds.INFINITE_BOW_FRAGMENT_SPAWN.get(), 0.65F));
        assertEquals(0, sounds(soundsBefore, ModSounds.INFINITE_BOW_BEAM.get(), 1.15F));
    }
}
