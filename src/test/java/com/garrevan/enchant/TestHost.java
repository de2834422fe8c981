package com.garrevan.enchant;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.StandInHost;
import net.minecraftforge.registries.RegistryObject;

// The stand-in host with the mod loaded, once per test JVM (surefire forks one per test class), and scene helpers.
public final class TestHost {
    /**
     * Started once by host() and shared by every test in the JVM, so world state carries over;
     * scenes use distinct x and z to keep apart.
     */
    private static StandInHost host;
    /**
     * Numbers player names, so the first is Tester1 and no two logins share a name.
     */
    private static int players;

    private TestHost() {
    }

    /**
     * Synchronized so concurrent callers start only one host.
     */
    public static synchronized StandInHost host() {
        if (host == null) {
            host = StandInHost.start();
        }
        return host;
    }

    public static ServerLevel level() {
        return host().level();
    }

    // A survival player with a fresh name standing on a stone floor at (x, 0, z).
    public static ServerPlayer player(double x, double z) {
        // A 24-block radius lays a 49 x 49 floor before the login.
        floor(x, z, 24);
        ServerPlayer player = host().login("Tester" + ++players, GameType.SURVIVAL);
        player.m_6021_(x, 0, z);
        return player;
    }

    // A player(x, z) with the item, enchanted with the enchantment, in the slot.
    public static ServerPlayer equipped(double x, double z, EquipmentSlot slot, Item item,
                                        RegistryObject<Enchantment> enchantment) {
        ServerPlayer player = player(x, z);
        ItemStack stack = new ItemStack(item);
        // Always level 1.
        stack.m_41663_(enchantment.get(), 1);
        player.m_8061_(slot, stack);
        return player;
    }

    // The mob with the max health, healed to it.
    public static <T extends LivingEntity> T tough(T mob, double maxHealth) {
        // Maximum first: healing before raising it would be capped at the old maximum.
        mob.m_21051_(Attributes.f_22276_).m_22100_(maxHealth);
        mob.m_21153_((float) maxHealth);
        return mob;
    }

    // A square of stone at y = -1, radius blocks around (x, z).
    public static void floor(double x, double z, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Writes (2r + 1)^2 blocks; radius 24 writes 2401.
                level().m_7731_(BlockPos.m_274561_(x + dx, -1, z + dz), Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }

    public static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.m_20615_(level());
        entity.m_6021_(x, y, z);
        level().m_7967_(entity);
        return entity;
    }

    public static void tick(int n) {
        host().tick(n);
    }
}
