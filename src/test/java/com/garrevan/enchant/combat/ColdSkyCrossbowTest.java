package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.*;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import org.junit.jupiter.api.Test;

// C18 Cold Sky Crossbow: the beam bolt, the mark, the second hit's three freezing beams, the mark's end.
class ColdSkyCrossbowTest {
    // A warden (500 health, no armour) that keeps each hit's damage type id, amount and game time.
    static final ResourceKey<DamageType> COLD_SKY_BEAM =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("garrevan", "cold_sky_beam"));

    /**
     * Records only hits that landed, with the game time after "@".
     */
    static final class Target extends Warden {
        final List<String> hits = new ArrayList<>();

        Target(double x, double z) {
            super(EntityType.WARDEN, TestHost.level());
            m_6021_(x, 0, z);
            TestHost.level().m_7967_(this);
        }

        @Override
        public boolean m_6469_(DamageSource source, float amount) {
            boolean hurt = super.m_6469_(source, amount);
            if (hurt) {
                // The beam type is checked first, so a beam credited to the player counts as a
                // beam, not as "player".
                String kind = source.m_276093_(COLD_SKY_BEAM) ? "cold_sky_beam"
                        : source.m_7639_() instanceof Player ? "player" : source.m_19385_();
                hits.add(kind + " " + amount + " @" + TestHost.level().m_46467_());
            }
            return hurt;
        }

        /**
         * Prefix match: "player" counts bolt hits and "cold" counts beam pulses.
         */
        long count(String prefix) {
            return hits.stream().filter(h -> h.startsWith(prefix)).count();
        }
    }

    private static ServerPlayer crossbowman(double x, ItemStack crossbow) {
        // The targets are placed at this same x, 12 and 20 blocks along z.
        ServerPlayer player = TestHost.player(x, 0);
        crossbow.m_41663_(ModEnchantments.COLD_SKY_CROSSBOW_GOD_TECHNIQUE.get(), 1);
        player.m_8061_(EquipmentSlot.MAINHAND, crossbow);
        player.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 64));
        return player;
    }

    // Loads the crossbow (a full draw, released), then uses it again to fire; one tick lets the bolt fly.
    private static void fire(ServerPlayer player, ItemStack crossbow) {
        crossbow.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        // 26 ticks load the crossbow fully before release; the second use fires it.
        TestHost.tick(26);
        player.m_21253_();
        crossbow.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        TestHost.tick(3);
    }

    private static String team(Target target) {
        PlayerTeam team = target.m_5647_();
        return team == null ? null : team.m_5758_();
    }

    @Test
    void boltMarksThenTheSecondHitCallsThreeFreezingBeams() {
        ItemStack crossbow = new ItemStack(Items.f_42717_);
        ServerPlayer player = crossbowman(0, crossbow);
        Target first = new Target(0, 12);
        Target behind = new Target(0, 20);
        TestHost.tick(1);
        fire(player, crossbow);
        // the bolt pierces as a beam: (10 + attack 1) x 10 to each on its path, its own arrow hit cancelled
        assertEquals(List.of("player 110.0"), first.hits.stream().map(h -> h.split(" @")[0]).toList());
        // The bolt passes through the first target and hits the one behind.
        assertEquals(1, behind.count("player 110.0"));
        assertEquals("snf_cold_mark", team(first));
        assertNotNull(first.m_21124_(MobEffects.f_19619_));
        assertTrue(TestHost.level().getEntities().stream().anyMatch(e -> e instanceof EnergyBeamSegmentEntity s
                && s.getBeamStyle() == EnergyBeamSegmentEntity.STYLE_COLD));

        TestHost.level().m_213780_().m_188584_(6L); // where the beams start: none of the second's crosses the first
        fire(player, crossbow);
        // The second bolt still deals its 110 and, now striking a marked target, calls the beams.
        assertEquals(2, first.count("player 110.0"));
        assertEquals(5, first.m_21124_(MobEffects.f_19597_).m_19564_());
        assertTrue(first.m_146888_() >= 150);
        TestHost.tick(45);
        // 3 beams for 40 ticks, a pulse every 4 ticks: 9 pulses x 3 of (1 + attack 1) x 5 with the mod's damage type
        assertEquals(27, first.count("cold_sky_beam 10.0"));
        // Nine distinct game times: the three beams pulse together.
        assertEquals(9, first.hits.stream().filter(h -> h.startsWith("cold")).map(h -> h.split("@")[1]).distinct().count());
        // 29 = 2 bolt hits + 27 beam pulses, nothing else.
        assertEquals(29, first.hits.size());
        // 500 - 2 x 110 - 27 x 10 leaves 10 health.
        assertEquals(500.0F - 220.0F - 270.0F, first.m_21223_(), 1.0E-3);
        // The one behind took both bolts but no beam: the beams only seek the marked target.
        assertEquals(2, behind.count("player 110.0"));
        // the beams' end ends the mark
        assertNull(team(first));
        assertNull(first.m_21124_(MobEffects.f_19619_));
    }

    @Test
    void anUnconsumedMarkEndsAfterThirtySecondsAndGivesTheOldTeamBack() {
        ItemStack crossbow = new ItemStack(Items.f_42717_);
        ServerPlayer player = crossbowman(300, crossbow);
        Target target = new Target(300, 12);
        // The server's scoreboard; the target is put on "red" so its return can be checked.
        Scoreboard scoreboard = TestHost.host().server().m_129896_();
        scoreboard.m_6546_(target.m_6302_(), scoreboard.m_83492_("red"));
        TestHost.tick(1);
        fire(player, crossbow);
        assertEquals("snf_cold_mark", team(target));
        // 590 + 10 = 600 ticks, 30 s at 20 ticks a second; the target is still marked 10 ticks
        // short.
        TestHost.tick(590);
        assertEquals("snf_cold_mark", team(target));
        assertNotNull(target.m_21124_(MobEffects.f_19619_));
        TestHost.tick(10);
        assertEquals("red", team(target));
        assertNull(target.m_21124_(MobEffects.f_19619_));
        // a hit after the end marks again instead of calling the beams
        fire(player, crossbow);
        TestHost.tick(45);
        // One bolt hit from each fire: the first marked, the second marks anew.
        assertEquals(2, target.count("player"));
        assertEquals(0, target.count("cold"));
        assertEquals("snf_cold_mark", team(target));
    }
}
