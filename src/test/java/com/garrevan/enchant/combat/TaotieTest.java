/*
 * Checks the Taotie weapon enchantment, which turns kills into a stored attack bonus on the
 * weapon, and its book drop. hunter equips an enchanted sword and seeds the player's random
 * source. kill spawns a mob, deals 5000 damage from the player and asserts the mob died. bonus
 * reads the amount stored under the BONUS key on the held weapon. Worked percentages show how much
 * each kind of kill adds, and the last test seeds the roll to show when the book drops and when it
 * does not.
 */
package com.garrevan.enchant.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;

import haidaomao.catchemall.attachment.ModAttachments;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

// C4 Taotie: kills feed the weapon a permanent flat attack bonus; A5: 1% book drop from stronger prey.
class TaotieTest {
    /**
     * The key under which the weapon's tag stores its running bonus; the plain-sword check looks
     * it up by the same string.
     */
    private static final String BONUS = "garrevan_taotie_flat_attack_bonus";

    private static ServerPlayer hunter(double x, double z) {
        ServerPlayer player = TestHost.player(x, z);
        ItemStack sword = new ItemStack(Items.f_42393_);
        sword.m_41663_(ModEnchantments.ATTRIBUTE_AMPLIFICATION_TAOTIE.get(), 1);
        player.m_8061_(EquipmentSlot.MAINHAND, sword);
        // With seed 0 the first draw fails the 1% book roll, so kills in the bonus tests drop no
        // book.
        player.m_217043_().m_188584_(0);   // the book roll fails
        return player;
    }

    private static <T extends LivingEntity> T kill(ServerPlayer player, EntityType<T> type, double x, double z) {
        T target = TestHost.spawn(type, x, 0, z);
        target.m_6469_(TestHost.level().m_269111_().m_269075_(player), 5000);
        assertTrue(target.m_21224_());
        return target;
    }

    private static double bonus(ServerPlayer player) {
        return player.m_21205_().m_41784_().m_128459_(BONUS);
    }

    @Test
    void killsAddTheTargetsAttackToTheWeaponAsAMainHandAdditionModifier() {
        ServerPlayer player = hunter(0, 0);
        TestHost.tick(1);
        // 1 is the player's base attack and 7 comes from the sword.
        assertEquals(1 + 7, player.m_21133_(Attributes.f_22281_), 1e-9);

        kill(player, EntityType.DROWNED, 2, 0);      // attack 3, normal: 1%
        // The drowned's attack of 3 at 1% for a normal mob adds 0.03.
        assertEquals(0.03, bonus(player), 1e-9);
        TestHost.tick(1);
        assertEquals(1 + 7 + 0.03, player.m_21133_(Attributes.f_22281_), 1e-9);

        // moved to the off hand the weapon gives nothing
        ItemStack sword = player.m_21205_();
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.OFFHAND, sword);
        TestHost.tick(1);
        // With the sword moved to the off hand, attack falls to the base 1, dropping both the
        // weapon's 7 and the 0.03 bonus.
        assertEquals(1, player.m_21133_(Attributes.f_22281_), 1e-9);
    }

    @Test
    void eliteAndBossKillsWeighMoreWhileCapturedPetsNonPlayerKillsAndPlainWeaponsAddNothing() {
        ServerPlayer player = hunter(300, 0);
        // The warden's 500 max health is more than 5 × the player's 20, so it counts as elite: 2%
        // of its 30 attack is 0.6.
        kill(player, EntityType.WARDEN, 302, 0);     // 500 > 5 x 20 max health: elite, 2% of 30
        assertEquals(0.6, bonus(player), 1e-9);
        // A boss adds 3% of its attack of 2, which is 0.06, bringing the total to 0.66.
        kill(player, EntityType.WITHER, 302, 5);     // boss: 3% of 2
        assertEquals(0.66, bonus(player), 1e-9);
        kill(player, EntityType.ENDER_DRAGON, 302, 30);  // no attack damage: nothing
        assertEquals(0.66, bonus(player), 1e-9);

        LivingEntity pet = TestHost.spawn(EntityType.DROWNED, 298, 0, 0);
        // The pet is tied to the player's UUID; killing it, and the drowned killed by an evoker,
        // both leave the bonus at 0.66.
        ModAttachments.CAPTURED_BY.put(pet, player.m_20148_());
        pet.m_6469_(TestHost.level().m_269111_().m_269075_(player), 5000);
        LivingEntity killer = TestHost.spawn(EntityType.EVOKER, 298, 0, 5);
        TestHost.spawn(EntityType.DROWNED, 298, 0, 6).m_6469_(TestHost.level().m_269111_().m_269333_(killer), 5000);
        assertEquals(0.66, bonus(player), 1e-9);

        ItemStack plain = new ItemStack(Items.f_42393_);
        player.m_8061_(EquipmentSlot.MAINHAND, plain);
        kill(player, EntityType.DROWNED, 302, -5);
        // Passes when the plain sword has no tag at all, or a tag without the bonus key.
        assertTrue(!plain.m_41782_() || !plain.m_41783_().m_128441_(BONUS));
    }

    private static List<ItemEntity> taotieBooks(ServerLevel level, AABB area) {
        // Keeps only stacks whose enchantments are exactly Taotie at level 1, so a book with any
        // other enchantment beside it is not counted.
        return level.m_45976_(ItemEntity.class, area).stream().filter(item -> EnchantmentHelper.m_44831_(item.m_32055_())
                .equals(Map.of(ModEnchantments.ATTRIBUTE_AMPLIFICATION_TAOTIE.get(), 1))).toList();
    }

    @Test
    void aOnePercentRollDropsTheTaotieBookOnlyFromPreyWithMoreMaxHealthThanThePlayer() {
        ServerPlayer player = hunter(600, 0);
        // The hand is emptied to show the book roll does not need the weapon.
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        ServerLevel level = TestHost.level();
        AABB area = new AABB(580, -10, -20, 620, 10, 20);

        // Seed 5120's first draw is 0.006, under 1%.
        player.m_217043_().m_188584_(5120);   // first roll 0.006
        // The drowned's max health equals the player's 20, not more, so no roll is made and the
        // 0.006 draw is left for the shulker.
        kill(player, EntityType.DROWNED, 602, 0);     // 20 max health, as the player's: no roll
        kill(player, EntityType.SHULKER, 602, 10);     // 30 max health
        List<ItemEntity> books = taotieBooks(level, area);   // other loot handlers may drop their own books
        assertEquals(1, books.size());
        assertEquals(Items.f_42690_, books.get(0).m_32055_().m_41720_());
        // The book lies at z=10, where the shulker died, which shows the shulker's kill used the
        // roll.
        assertEquals(10, books.get(0).m_20189_(), 1e-6);

        // Reseeding to 0 makes the next roll fail, so the second shulker adds no book and the
        // count stays 1.
        player.m_217043_().m_188584_(0);
        kill(player, EntityType.SHULKER, 602, -10);
        assertEquals(1, taotieBooks(level, area).size());
    }
}
