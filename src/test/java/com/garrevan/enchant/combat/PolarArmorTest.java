/*
 * Checks the Polar boots enchantment through the server player and the client's key input. The
 * first test presses the jump key on the ground and then in the air, and counts how many air jumps
 * reach the same upward speed. The second drops a player from height among four wardens and two
 * HoglinLike mobs, then checks spear damage, the hold on struck enemies, and that animals go free.
 * The third compares 110-block falls in boots with Protection IV against Protection III, looking
 * for the dropped book. The boots helper builds the footwear and fall drives each drop until
 * landing; each test works at its own x, 1000 blocks or more from the others.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

// C12 and A5 (Polar): up to 10 air jumps from the client's jump key; a fall over 10 blocks is cancelled and raises
// spears that hit and root enemies, not animals; a 100-block fall in Protection IV + Feather Falling IV boots: the book.
class PolarArmorTest {
    // an animal that is also an enemy, as a hoglin is
    private static final EntityType<HoglinLike> HOGLIN_LIKE =
            new EntityType<>(HoglinLike::new, MobCategory.MONSTER, 1.4F, 1.4F, 1.3F, null, "entity.test.hoglin_like");

    /**
     * An Animal that also implements Enemy, so the spear test can show that being an animal spares
     * a mob even when it is also an enemy.
     */
    static class HoglinLike extends Animal implements Enemy {
        HoglinLike(EntityType<? extends Animal> type, Level level) {
            super(type, level);
        }
    }

    /**
     * Nothing but the test body follows this annotation.
     */
    @Test
    void theJumpKeyInTheAirGivesUpToTenAirJumps() {
        ServerPlayer player = TestHost.player(0, 0);
        player.m_8061_(EquipmentSlot.FEET, boots(4, 4));
        TestHost.tick(2);
        assertTrue(player.m_20096_());
        pressJump();
        TestHost.tick(1);
        // Upward speed stays under 0.1 after the press, so a press while standing gives no air
        // jump.
        assertTrue(player.m_20184_().f_82480_ < 0.1D, "no air jump from the ground");

        // 0.42 is the vanilla jump speed; three ticks later the player is airborne and the loop's
        // presses count as air jumps.
        player.m_20334_(0.0D, 0.42D, 0.0D);
        TestHost.tick(3);
        for (int jump = 1; jump <= 11; jump++) {
            pressJump();
            TestHost.tick(1);
            double rising = player.m_20184_().f_82480_;
            // Presses 1 to 10 each set the upward speed to exactly 0.686; the 11th leaves it under
            // 0.6, so the cap is 10.
            assertTrue(jump <= 10 ? Math.abs(rising - 0.686D) < 1.0E-6D : rising < 0.6D, "air jump " + jump);
            TestHost.tick(2);
        }

        // without Polar boots the key does nothing in the air
        player.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        pressJump();
        TestHost.tick(1);
        assertTrue(player.m_20184_().f_82480_ < 0.6D);
    }

    @Test
    void aLongFallIsCancelledAndRaisesSpearsThatHitAndRootEnemiesButSpareAnimals() {
        ServerPlayer player = TestHost.player(1000, 0);
        player.m_8061_(EquipmentSlot.FEET, boots(0, 0));
        List<Warden> wardens = List.of(
                TestHost.tough(TestHost.spawn(EntityType.WARDEN, 1004.0D, 0.0D, 0.0D), 1000.0D),
                TestHost.tough(TestHost.spawn(EntityType.WARDEN, 996.0D, 0.0D, 0.0D), 1000.0D),
                TestHost.tough(TestHost.spawn(EntityType.WARDEN, 1000.0D, 0.0D, 4.0D), 1000.0D),
                TestHost.tough(TestHost.spawn(EntityType.WARDEN, 1000.0D, 0.0D, -4.0D), 1000.0D));
        List<Animal> animals = List.of(
                TestHost.spawn(HOGLIN_LIKE, 1003.0D, 0.0D, 3.0D),
                TestHost.spawn(HOGLIN_LIKE, 997.0D, 0.0D, -3.0D));
        TestHost.tick(1);

        // A fall from y=30 is well over the 10-block threshold.
        fall(player, 30.0D);
        assertEquals(player.m_21233_(), player.m_21223_());
        float hits = 0.0F;
        for (Warden warden : wardens) {
            float taken = warden.m_21233_() - warden.m_21223_();
            // Each warden's loss must be a whole multiple of 22, so only spear hits hurt it;
            // dividing by 22 counts the hits, e.g. 44 taken is 2 hits.
            assertEquals(0.0F, taken % 22.0F, "spear damage " + taken);
            hits += taken / 22.0F;
        }
        assertTrue(hits > 0.0F);
        for (Animal animal : animals) {
            assertEquals(animal.m_21233_(), animal.m_21223_());
        }

        // a struck enemy is lifted at most 2 blocks and held there; the animals move freely
        Warden struck = wardens.stream().filter(warden -> warden.m_21223_() < warden.m_21233_()).findFirst().orElseThrow();
        TestHost.tick(14);
        Vec3 held = struck.m_20182_();
        // After 14 more ticks the struck warden is no higher than y=2, the most it may be lifted.
        assertTrue(held.f_82480_ <= 2.0D + 1.0E-6D);
        struck.m_20334_(0.8D, 0.0D, 0.0D);
        animals.get(0).m_20334_(0.8D, 0.0D, 0.0D);
        TestHost.tick(2);
        // A push of 0.8 along x is undone over two ticks, so the warden stays rooted where it was
        // lifted, while the pushed animal passes x=1003.1.
        assertEquals(held.f_82479_, struck.m_20185_(), 1.0E-6D);
        assertTrue(animals.get(0).m_20185_() > 1003.1D);
    }

    @Test
    void aHundredBlockFallInProtectionAndFeatherFallingIvBootsDropsThePolarBook() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(2000, 0);
        player.m_8061_(EquipmentSlot.FEET, boots(4, 4));
        TestHost.tick(1);
        fall(player, 110.0D);
        TestHost.tick(1);
        // Exactly one Polar book lies within 3 blocks of where the Protection IV and Feather
        // Falling IV wearer landed.
        assertEquals(1, polarBooks(level, player.m_20182_()));

        ServerPlayer weaker = TestHost.player(3000, 0);
        weaker.m_8061_(EquipmentSlot.FEET, boots(3, 4));
        TestHost.tick(1);
        fall(weaker, 110.0D);
        TestHost.tick(1);
        // With Protection III the same fall drops no book, so Protection must be at level IV.
        assertEquals(0, polarBooks(level, weaker.m_20182_()));
    }

    // netherite boots with Polar, Protection and Feather Falling (level 0: none)
    private static ItemStack boots(int protection, int featherFalling) {
        ItemStack boots = new ItemStack(Items.f_42483_);
        boots.m_41663_(ModEnchantments.POLAR_ARMOR_GOD_TECHNIQUE.get(), 1);
        // A level of 0 or less skips the enchantment entirely instead of adding it at that level.
        if (protection > 0) {
            boots.m_41663_(Enchantments.f_44965_, protection);
        }
        if (featherFalling > 0) {
            boots.m_41663_(Enchantments.f_44967_, featherFalling);
        }
        return boots;
    }

    private static void pressJump() {
        // The press goes through the client's key handler, the same path as a real keypress,
        // instead of changing the player's motion directly.
        Minecraft.m_91087_().keyPress(GLFW.GLFW_KEY_SPACE, 0, GLFW.GLFW_PRESS, 0);
    }

    private static void fall(ServerPlayer player, double height) {
        // The player is moved to the given height with zero speed, so the fall starts from rest.
        player.m_6021_(player.m_20185_(), height, player.m_20189_());
        player.m_20334_(0.0D, 0.0D, 0.0D);
        // One tick runs before the loop so the on-ground check is taken at the new height; the
        // 200-tick cap turns a fall that never lands into a failed assertion instead of an endless
        // loop.
        TestHost.tick(1);
        for (int tick = 0; tick < 200 && !player.m_20096_(); tick++) {
            TestHost.tick(1);
        }
        assertTrue(player.m_20096_());
    }


    private static long polarBooks(ServerLevel level, Vec3 around) {
        // Counts the item entities in a box reaching 3 blocks around the point that are the book
        // item and whose stored enchantments include Polar.
        return level.m_6443_(ItemEntity.class, new AABB(around, around).m_82400_(3.0D), item -> true).stream()
                .map(ItemEntity::m_32055_)
                .filter(stack -> stack.m_150930_(Items.f_42690_) && EnchantmentHelper.m_44882_(EnchantedBookItem.m_41163_(stack))
                        .containsKey(ModEnchantments.POLAR_ARMOR_GOD_TECHNIQUE.get()))
                .count();
    }
}
