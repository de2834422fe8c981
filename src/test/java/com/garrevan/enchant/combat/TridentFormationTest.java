package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;
import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

// C13: a Trident Mastery Formation trident thrown into the ground, driven through the host's item use and flight.
class TridentFormationTest {
    // The player throws a formation trident held for 15 ticks; it lands about 2.6 blocks ahead (+z).
    static ThrownTrident throwTrident(ServerPlayer player) {
        // The trident carries the formation enchantment, so the throw starts a formation.
        ItemStack trident = new ItemStack(Items.f_42713_);
        trident.m_41663_(ModEnchantments.TRIDENT_MASTERY_FORMATION.get(), 1);
        // 15 ticks is held long enough to throw. The 5 ticks used later is too short, and no
        // trident leaves the hand.
        hold(player, trident, 15);
        ThrownTrident thrown = (ThrownTrident) TestHost.level().getEntities().stream()
                .filter(e -> e instanceof ThrownTrident && e.f_19797_ == 0).findFirst().orElse(null);
        TestHost.tick(2);
        return thrown;
    }

    // The player raises the trident in the main hand, aiming 30 degrees down, for the ticks given, then lets go.
    static void hold(ServerPlayer player, ItemStack trident, int ticks) {
        player.m_8061_(EquipmentSlot.MAINHAND, trident);
        player.m_146926_(30.0F);
        trident.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        TestHost.tick(ticks);
        player.m_21253_();
    }

    static double speed(LivingEntity entity) {
        return entity.m_21133_(Attributes.f_22279_);
    }

    static float life(LivingEntity entity) {
        return entity.m_21223_() + entity.m_6103_();
    }

    static long cooldownPackets(ServerPlayer player) {
        return player.f_8906_.sent.stream().filter(p -> p instanceof ClientboundCooldownPacket c
                && c.item() == Items.f_42713_ && c.duration() == 600).count();
    }

    @Test
    void formationSlowsAndHitsEnemiesShieldsFriendsScalesDamageAndGivesTheTridentBack() {
        ServerPlayer owner = TestHost.player(0, 0);
        // Base attack 10 sets the pulse damage: 0.5 x 10 = 5.
        owner.m_21051_(Attributes.f_22281_).m_22100_(10.0D);
        ServerPlayer friend = TestHost.player(0, 4);
        PlayerTeam team = TestHost.level().m_6188_().m_83492_("formation");
        TestHost.level().m_6188_().m_6546_(owner.m_6302_(), team);
        TestHost.level().m_6188_().m_6546_(friend.m_6302_(), team);
        Evoker inside = TestHost.spawn(EntityType.EVOKER, 2, 0, 4);
        Evoker outside = TestHost.spawn(EntityType.EVOKER, 0, 0, 12);
        ServerPlayer rival = TestHost.player(-2, 3);
        double baseSpeed = speed(outside);
        double rivalSpeed = speed(rival);

        ThrownTrident trident = throwTrident(owner);
        assertNotNull(trident);
        assertEquals(1, cooldownPackets(owner));
        // The enemy inside is slowed to 0.2 x its speed, while the evoker 12 away is not.
        assertEquals(baseSpeed * 0.2D, speed(inside), 1.0E-9);
        // A slowed player who leaves the level (as for another dimension) gets the speed back.
        assertEquals(rivalSpeed * 0.2D, speed(rival), 1.0E-9);
        TestHost.level().removeEntity(rival);
        TestHost.tick(1);
        assertEquals(rivalSpeed, speed(rival), 1.0E-9);
        assertEquals(baseSpeed, speed(outside), 1.0E-9);
        // The owner and the teammate both get a 20-point shield.
        assertEquals(20.0F, friend.m_6103_(), 1.0E-4);
        assertEquals(20.0F, owner.m_6103_(), 1.0E-4);

        // Every 20 ticks the enemy inside takes 0.5 x the owner's attack (10 once the trident left the hand).
        TestHost.tick(45);
        // The pulses land at ticks 20 and 40 within the 45, so 24 - 2 x 5 = 14.
        assertEquals(24.0F - 2 * 5.0F, inside.m_21223_(), 1.0E-4);
        assertEquals(24.0F, outside.m_21223_(), 1.0E-4);
        assertEquals(0.0D, trident.m_20184_().m_82553_(), 1.0E-9);

        // An enemy outside hitting into the formation deals 0.2x; an enemy inside deals 0.8x.
        float before = life(friend);
        friend.m_6469_(TestHost.level().m_269111_().m_269333_(outside), 10.0F);
        // An enemy outside hitting in deals 10 x 0.2 = 2.
        assertEquals(before - 2.0F, life(friend), 1.0E-4);
        before = life(owner);
        owner.m_6469_(TestHost.level().m_269111_().m_269333_(inside), 10.0F);
        // An enemy inside deals 10 x 0.8 = 8.
        assertEquals(before - 8.0F, life(owner), 1.0E-4);

        // Using the planted trident takes it back: the formation ends and the slow is lifted.
        PlayerInteractEvent.EntityInteract use = new PlayerInteractEvent.EntityInteract(owner, InteractionHand.MAIN_HAND, trident);
        // The post returns true because the interaction is cancelled once the trident has been
        // taken back.
        assertTrue(MinecraftForge.EVENT_BUS.post(use));
        assertTrue(trident.m_213877_());
        assertTrue(owner.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(Items.f_42713_)));
        assertEquals(baseSpeed, speed(inside), 1.0E-9);
        float health = inside.m_21223_();
        TestHost.tick(40);
        // Once the trident is taken back, no further pulse lands over 40 ticks.
        assertEquals(health, inside.m_21223_(), 1.0E-4);
    }

    @Test
    void aFormationTridentReleasedTooEarlyLetsAPlainTridentThrownNextLandAlone() {
        ServerPlayer owner = TestHost.player(800, 0);
        Warden enemy = TestHost.spawn(EntityType.WARDEN, 802, 0, 4);
        double baseSpeed = speed(enemy);
        ItemStack formation = new ItemStack(Items.f_42713_);
        formation.m_41663_(ModEnchantments.TRIDENT_MASTERY_FORMATION.get(), 1);
        hold(owner, formation, 5);
        // No trident was thrown at this position, since 5 ticks was released too early.
        assertTrue(TestHost.level().getEntities().stream().noneMatch(e -> e instanceof ThrownTrident && e.m_20185_() > 700));

        hold(owner, new ItemStack(Items.f_42713_), 15);
        TestHost.tick(2);
        // The plain trident must not start a formation, because no cooldown is sent and the enemy
        // is not slowed.
        assertEquals(0, cooldownPackets(owner));
        assertEquals(baseSpeed, speed(enemy), 1.0E-9);
    }

    @Test
    void cooldownBlocksASecondFormationUntilTheFirstEndsAfterThirtySeconds() {
        ServerPlayer owner = TestHost.player(400, 0);
        Warden enemy = TestHost.spawn(EntityType.WARDEN, 402, 0, 4);
        double baseSpeed = speed(enemy);
        ThrownTrident first = throwTrident(owner);
        assertEquals(1, cooldownPackets(owner));
        assertEquals(baseSpeed * 0.2D, speed(enemy), 1.0E-9);

        // A second throw during the cooldown lands without a formation.
        owner.m_146922_(180.0F);
        assertNotNull(throwTrident(owner));
        // The second throw happens during the cooldown, so no second cooldown packet is sent.
        assertEquals(1, cooldownPackets(owner));

        // The formation ends 600 ticks after it began: the slow goes, the trident may be picked up again.
        TestHost.tick(590);
        assertEquals(baseSpeed, speed(enemy), 1.0E-9);
        assertFalse(first.m_213877_());
        // When it ends, the trident stays in the world and can be picked up.
        assertEquals(AbstractArrow.Pickup.ALLOWED, first.f_36705_);
        float health = enemy.m_21223_();
        TestHost.tick(40);
        assertEquals(health, enemy.m_21223_(), 1.0E-4);
        assertTrue(enemy.m_6084_());

        owner.m_146922_(0.0F);
        throwTrident(owner);
        // After the cooldown a new formation starts and sends a second packet.
        assertEquals(2, cooldownPackets(owner));
        assertEquals(baseSpeed * 0.2D, speed(enemy), 1.0E-9);
    }
}
