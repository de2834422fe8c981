package com.garrevan.enchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

// A1-A4: books from chests, from mobs and the totem, the anvil's rules and the Apocalypse ritual.
class FindingEnchantmentsTest {
    private static final Enchantment PROTECTION = Enchantments.f_44965_;
    private static final Enchantment FIRE = Enchantments.f_44966_;
    private static final Enchantment PROJECTILE = Enchantments.f_44969_;
    /**
     * Shared across kill() calls. Each mob spawns 40 blocks past the last, the first at 1040, so
     * the 9-block box searched by books() never reaches another mob's drops.
     */
    private static int spot = 1000;

    @Test
    void chestTablesRollTheirBooksAtTheirRates() {
        // Each of the five tables gains the four pools; the rates, the same in each, are read on the first.
        for (ResourceLocation id : List.of(BuiltInLootTables.f_78742_, BuiltInLootTables.f_78692_,
                BuiltInLootTables.f_78695_, BuiltInLootTables.f_78741_, BuiltInLootTables.f_78697_)) {
            // In 300 rolls each table must yield exactly these four books, no fewer and no others.
            assertEquals(Set.of("coordinated_attack_chain", "perfect_dodge_sword_slash", "bow_mastery_volley",
                    "melee_mastery_prison"), roll(TestHost.host().lootTable(id), 300, new TreeSet<>()).keySet(), id::toString);
        }
        Map<String, Integer> dungeon = roll(TestHost.host().lootTable(BuiltInLootTables.f_78742_), 2000, new TreeSet<>());
        // Over 2000 rolls these counts are rates of about 5%, 2%, 3% and 3% a roll.
        assertNear(100, dungeon.get("coordinated_attack_chain"));
        assertNear(40, dungeon.get("perfect_dodge_sword_slash"));
        assertNear(60, dungeon.get("bow_mastery_volley"));
        assertNear(60, dungeon.get("melee_mastery_prison"));
        Set<Integer> levels = new TreeSet<>();
        // 200 in 3000 fortress rolls is about 1 in 15. Levels 1, 2 and 3 must all appear, and no
        // other level.
        Map<String, Integer> fortress = roll(TestHost.host().lootTable(BuiltInLootTables.f_78760_), 3000, levels);
        assertEquals(Set.of("flame_sky_coordinated_attack"), fortress.keySet());
        assertNear(200, fortress.get("flame_sky_coordinated_attack"));
        assertEquals(Set.of(1, 2, 3), levels);
        // Any other table the game loads is left as it was.
        LootTable mineshaft = LootTable.m_79147_().m_79167_();
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(new ResourceLocation("chests/abandoned_mineshaft"), mineshaft));
        assertTrue(roll(mineshaft, 200, levels).isEmpty());
    }

    @Test
    void mobsKilledByAPlayerDropTheirBooksAtTheirChances() {
        DamageSource byPlayer = TestHost.level().m_269111_().m_269075_(TestHost.player(1000, 0));
        record Drop(EntityType<? extends LivingEntity> type, float chance, String book) {
        }
        for (Drop drop : List.of(new Drop(EntityType.ELDER_GUARDIAN, 0.10F, "annihilation_halberd_god_technique"),
                new Drop(EntityType.EVOKER, 0.10F, "cold_sky_crossbow_god_technique"),
                new Drop(EntityType.WARDEN, 0.20F, "thousand_blades_sword_god_technique"),
                new Drop(EntityType.DROWNED, 0.15F, "trident_mastery_formation"),
                new Drop(EntityType.SHULKER, 0.15F, "flying_sword_god_technique"))) {
            boolean trident = drop.type() == EntityType.DROWNED;
            // A first roll just under the chance drops the book, and one at exactly the chance
            // does not, because the check is a strict <. The Drowned counts only when it holds a
            // trident.
            assertEquals(List.of(drop.book()), kill(drop.type(), trident, seed(drop.chance() - 0.005F, drop.chance()),
                    byPlayer), drop.book());
            assertEquals(List.of(), kill(drop.type(), trident, seed(drop.chance(), drop.chance() + 0.005F), byPlayer));
        }
        // The Wither rolls twice: 20% Void Bow, then 15% Infinite Bow. The dragon always drops Flying Sword.
        assertEquals(List.of("void_bow_god_technique"),
                kill(EntityType.WITHER, false, seed(0.195F, 0.2F, 0.15F, 0.155F), byPlayer));
        // The first roll, at 0.2, misses Void Bow; the second, at 0.145, wins Infinite Bow. The
        // two rolls are read in this order.
        assertEquals(List.of("infinite_bow_god_technique"),
                kill(EntityType.WITHER, false, seed(0.2F, 0.205F, 0.145F, 0.15F), byPlayer));
        // A roll near 1 still drops, because no roll is compared for the dragon.
        assertEquals(List.of("flying_sword_god_technique"), kill(EntityType.ENDER_DRAGON, false, seed(0.995F, 1F), byPlayer));
        // No trident, or no player killer: nothing, even on a winning roll.
        assertEquals(List.of(), kill(EntityType.DROWNED, false, seed(0F, 0.01F), byPlayer));
        // A Warden's source with a winning roll on the Evoker: still no book.
        DamageSource byMob = TestHost.level().m_269111_().m_269333_(TestHost.spawn(EntityType.WARDEN, 1000, 0, 60));
        assertEquals(List.of(), kill(EntityType.EVOKER, false, seed(0F, 0.01F), byMob));
    }

    @Test
    void aTotemSavingAPlayerGivesDeathGodDescentOneTimeInTen() {
        ServerPlayer player = TestHost.player(1000, 1000);
        for (float[] roll : new float[][] {{0.095F, 0.1F}, {0.1F, 0.105F}}) {
            // The totem is put back each round, since saving the player uses it up.
            player.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42747_));
            player.m_217043_().m_188584_(seed(roll));
            // 1000 damage is far beyond full health, so only the totem keeps the player alive.
            player.m_6469_(TestHost.level().m_269111_().m_269425_(), 1000.0F);
            assertTrue(player.m_6084_() && player.m_21206_().m_41619_());
            // books() clears what it finds, so the second round cannot see the first round's book.
            assertEquals(roll[0] < 0.1F ? List.of("death_god_descent") : List.of(), books(player.m_20183_()));
            player.m_21153_(player.m_21233_());
            TestHost.tick(25);
        }
    }

    @Test
    void anvilRefusesMisplacedModEnchantmentsAndLetsArmourProtectionsCoexist() {
        ServerPlayer player = TestHost.player(-1000, 0);
        Enchantment voidBow = ForgeRegistries.ENCHANTMENTS.getValue(new ResourceLocation("garrevan", "void_bow_god_technique"));
        // A mod enchantment the target cannot take cancels the merge, whichever side the book is on;
        // one it can take, or two books, are left to the game.
        assertTrue(anvil(stack(Items.f_42393_), stack(Items.f_42690_, voidBow, 1), player).isCanceled());
        assertTrue(anvil(stack(Items.f_42690_, voidBow, 1), stack(Items.f_42393_), player).isCanceled());
        // f_42411_ is B in EnchantmentRulesTest and can take Void Bow. Book on book is not checked
        // either. Neither case is canceled or given an output.
        for (AnvilUpdateEvent untouched : List.of(anvil(stack(Items.f_42411_), stack(Items.f_42690_, voidBow, 1), player),
                anvil(stack(Items.f_42690_, voidBow, 1), stack(Items.f_42690_, PROTECTION, 4), player))) {
            assertFalse(untouched.isCanceled());
            assertTrue(untouched.getOutput().m_41619_());
        }
        // On armour the protections merge: equal levels level up, a lower one is kept, a new one comes at the
        // book's level; cost 1 + the book's levels, one material, repair cost up by one.
        ItemStack chestplate = stack(Items.f_42481_, PROTECTION, 3, PROJECTILE, 2);
        // The value set here, 3, must come back as 4 on the output.
        chestplate.m_41742_(3);
        // Cost 9 = 1 + the book's levels 3 + 4 + 1. Protection 3 and 3 become 4, Projectile keeps
        // the higher 2, and Fire comes in new at 4.
        AnvilUpdateEvent merge = anvil(chestplate, stack(Items.f_42690_, PROTECTION, 3, FIRE, 4, PROJECTILE, 1), player);
        assertEquals(Map.of(PROTECTION, 4, PROJECTILE, 2, FIRE, 4), EnchantmentHelper.m_44831_(merge.getOutput()));
        assertEquals(List.of(9, 1, 4), List.of(merge.getCost(), merge.getMaterialCost(), merge.getOutput().m_41610_()));
        // Feather Falling goes on any armour; levels stop at their maximum and the cost at 39.
        AnvilUpdateEvent feather = anvil(stack(Items.f_42480_), stack(Items.f_42690_, Enchantments.f_44967_, 50), player);
        // The level-50 book is cut to 4, and its cost of 1 + 50 = 51 is cut to 39.
        assertEquals(Map.of(Enchantments.f_44967_, 4), EnchantmentHelper.m_44831_(feather.getOutput()));
        assertEquals(39, feather.getCost());
        // No conflict to bypass, or nothing changed: left to the game.
        assertTrue(anvil(stack(Items.f_42481_, PROTECTION, 4), stack(Items.f_42690_, Enchantments.f_44972_, 3), player)
                .getOutput().m_41619_());
        assertTrue(anvil(stack(Items.f_42481_, PROTECTION, 4, FIRE, 4), stack(Items.f_42690_, FIRE, 4), player)
                .getOutput().m_41619_());
        // Two armour pieces merge only when they are the same item.
        assertTrue(anvil(stack(Items.f_42480_, PROTECTION, 4), stack(Items.f_42481_, FIRE, 4), player).getOutput().m_41619_());
        // When the same item is on both sides, the two protections join despite the game's
        // conflict between them.
        assertEquals(Map.of(PROTECTION, 4, FIRE, 4), EnchantmentHelper.m_44831_(
                anvil(stack(Items.f_42481_, PROTECTION, 4), stack(Items.f_42481_, FIRE, 4), player).getOutput()));
    }

    @Test
    void helmetOnTheLavaRingBecomesTheApocalypseBookOnlyWhenStrongEnoughAndTheRingHolds() {
        TestHost.host();
        // Four rings 100 blocks apart along z, so helmets and books never mix: a good ring, one
        // with a Protection 3 helmet, one broken before the throw, and one broken at 50 ticks.
        BlockPos center = ring(3000, 0);
        BlockPos weak = ring(3000, 100);
        BlockPos broken = ring(3000, 200);
        BlockPos brokenLater = ring(3000, 300);
        // Replaces the ring block at (+1, +1) before any helmet lands.
        TestHost.level().m_7731_(broken.m_7918_(1, 0, 1), Blocks.f_50069_.m_49966_(), 3);
        ItemEntity helmet = throwHelmet(center, 4);
        List<ItemEntity> failing = List.of(throwHelmet(weak, 3), throwHelmet(broken, 4), throwHelmet(brokenLater, 4));
        TestHost.tick(50);
        // Breaks the fourth ring while its helmet is already lying on it.
        TestHost.level().m_7731_(brokenLater.m_7918_(-1, 0, 0), Blocks.f_50016_.m_49966_(), 3);
        TestHost.tick(45);
        // At 95 ticks the helmet and lava are still there. By 110 the helmet is gone and all nine
        // positions pass m_60795_, so the ritual ends between the two.
        assertTrue(helmet.m_6084_() && TestHost.level().m_8055_(center).m_60713_(Blocks.f_49991_));
        TestHost.tick(15);
        assertFalse(helmet.m_6084_());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                assertTrue(TestHost.level().m_8055_(center.m_7918_(dx, 0, dz)).m_60795_());
            }
        }
        assertEquals(List.of("apocalypse_armor_god_technique"), books(center));
        // The three failing rings keep their helmet and lava and give no book. Their helmets are
        // cleared afterwards.
        for (int i = 0; i < failing.size(); i++) {
            BlockPos pos = List.of(weak, broken, brokenLater).get(i);
            assertTrue(failing.get(i).m_6084_() && TestHost.level().m_8055_(pos).m_60713_(Blocks.f_49991_), pos::toString);
            assertEquals(List.of(), books(pos));
            failing.get(i).m_146870_();
        }
    }

    // Rolls the table with a seeded random: how many books of each enchantment came out (their levels noted).
    private static Map<String, Integer> roll(LootTable table, int times, Set<Integer> levels) {
        // A fixed seed, 42, makes the counts the same on every run, so the 30% margins cannot
        // flicker.
        RandomSource random = RandomSource.m_216335_(42L);
        Map<String, Integer> counts = new TreeMap<>();
        for (int i = 0; i < times; i++) {
            for (ItemStack stack : table.getRandomItems(random)) {
                assertTrue(stack.m_150930_(Items.f_42690_));
                // One count per enchantment on a book, so a book with two enchantments counts
                // twice.
                EnchantmentHelper.m_44831_(stack).forEach((enchantment, level) -> {
                    counts.merge(ForgeRegistries.ENCHANTMENTS.getKey(enchantment).m_135815_(), 1, Integer::sum);
                    levels.add(level);
                });
            }
        }
        return counts;
    }

    /**
     * Within 30% of expected: 100 passes from 70 to 130, and 40 from 28 to 52.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(Math.abs(actual - expected) <= expected * 0.3, actual + " not near " + expected);
    }

    // A seed whose first float rolls fall in the given [low, high) ranges, one pair a roll.
    private static long seed(float... ranges) {
        // Tries seeds from 0 upward and never returns if the ranges cannot all be met. Each
        // 0.005-wide range takes about 200 tries, so two take about 40000. An odd number of bounds
        // throws.
        for (long seed = 0; ; seed++) {
            RandomSource random = RandomSource.m_216335_(seed);
            boolean fits = true;
            for (int i = 0; fits && i < ranges.length; i += 2) {
                float roll = random.m_188501_();
                fits = roll >= ranges[i] && roll < ranges[i + 1];
            }
            if (fits) {
                return seed;
            }
        }
    }

    // Spawns the mob, seeds the random its drop reads (the shulker's and dragon's handler reads the level's) and
    // kills it: the books it dropped.
    private static List<String> kill(EntityType<? extends LivingEntity> type, boolean trident, long seed,
            DamageSource source) {
        LivingEntity mob = TestHost.spawn(type, spot += 40, 0, 0);
        if (trident) {
            mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42713_));
        }
        boolean levelRandom = type == EntityType.SHULKER || type == EntityType.ENDER_DRAGON;
        (levelRandom ? TestHost.level().m_213780_() : mob.m_217043_()).m_188584_(seed);
        if (source.m_7639_() instanceof ServerPlayer player) {
            player.m_217043_().m_188584_(0L); // its first roll (0.73) gives no Taotie book
        }
        // 1.0E6 damage kills any of these mobs in one hit, so the drop roll happens on this call.
        mob.m_6469_(source, 1.0E6F);
        assertTrue(mob.m_21224_(), type.toString());
        return books(mob.m_20183_());
    }

    // The enchantments of the enchanted books lying within 4 blocks, which are then cleared away.
    private static List<String> books(BlockPos pos) {
        List<String> found = new ArrayList<>();
        // The box runs from 4 below to 5 above each coordinate, a 9-block cube around the block.
        for (ItemEntity item : TestHost.level().m_6443_(ItemEntity.class, new AABB(pos.m_123341_() - 4,
                pos.m_123342_() - 4, pos.m_123343_() - 4, pos.m_123341_() + 5, pos.m_123342_() + 5, pos.m_123343_() + 5),
                item -> item.m_6084_() && item.m_32055_().m_150930_(Items.f_42690_))) {
            EnchantmentHelper.m_44831_(item.m_32055_()).keySet()
                    .forEach(e -> found.add(ForgeRegistries.ENCHANTMENTS.getKey(e).m_135815_()));
            // Cleared so a later check at the same spot does not count this book again.
            item.m_146870_();
        }
        return found;
    }

    private static AnvilUpdateEvent anvil(ItemStack left, ItemStack right, ServerPlayer player) {
        // Empty name and zero cost. Only the handlers on EVENT_BUS set the output, cost and cancel
        // flag that are read back.
        AnvilUpdateEvent event = new AnvilUpdateEvent(left, right, "", 0, player);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /**
     * Arguments come in pairs, an Enchantment then an Integer level. An odd count throws an index
     * error, and wrong types throw ClassCastException. LinkedHashMap keeps the given order.
     */
    private static ItemStack stack(Item item, Object... enchantmentsAndLevels) {
        ItemStack stack = new ItemStack(item);
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        for (int i = 0; i < enchantmentsAndLevels.length; i += 2) {
            enchantments.put((Enchantment) enchantmentsAndLevels[i], (Integer) enchantmentsAndLevels[i + 1]);
        }
        EnchantmentHelper.m_44865_(enchantments, stack);
        return stack;
    }

    // A stone floor, and on it lava ringed by eight emerald blocks: the centre.
    private static BlockPos ring(int x, int z) {
        TestHost.floor(x, z, 3);
        BlockPos center = BlockPos.m_274561_(x, 0, z);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Flag 3 updates neighbours and sends each change to clients.
                TestHost.level().m_7731_(center.m_7918_(dx, 0, dz),
                        (dx == 0 && dz == 0 ? Blocks.f_49991_ : Blocks.f_50268_).m_49966_(), 3);
            }
        }
        return center;
    }

    // A netherite helmet with Protection (at the given level) and Thorns III, dropped on the ring beside the lava.
    private static ItemEntity throwHelmet(BlockPos center, int protection) {
        // x + 1.5 places it on the +x ring block beside the lava, at y 1 on top of the ring layer.
        ItemEntity item = new ItemEntity(TestHost.level(), center.m_123341_() + 1.5D, 1.0D, center.m_123343_() + 0.5D,
                stack(Items.f_42480_, PROTECTION, protection, Enchantments.f_44972_, 3));
        item.m_20256_(Vec3.f_82478_); // set down, not tossed: no random drift off the ring
        TestHost.level().m_7967_(item);
        return item;
    }
}
