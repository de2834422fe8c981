/*
 * Adds a cooldown-gated splash attack to hits dealt by an entity whose
 * FLAME_SKY_COORDINATED_ATTACK level is above zero, along with a particle pillar, an expanding
 * particle ring and layered sounds at the target. onLivingHurt filters the hit, writes the
 * attacker's ready-at tick into the shared COOLDOWNS map, then calls spawnFirePillar,
 * spawnFlameShockwave and damageArea in that order. The shockwave queues one server task per ring,
 * so rings appear on successive ticks after the hit. All particles go through sendParticles, which
 * sends only to players within PARTICLE_VIEW_DISTANCE of the point.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.compat.CatchemallCompat;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FlameSkyCombatHandler {
    /**
     * Added to the attacker's level game time when the effect fires: 120 ticks is six seconds at
     * the standard 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 120;
    /**
     * Used as the horizontal inflation of the target's box for the splash, and as the radius of
     * the last shockwave ring.
     */
    private static final double AOE_RADIUS = 2.0D;
    private static final int PILLAR_HEIGHT = 10;
    /**
     * Ring radius is AOE_RADIUS * step / RING_STEPS, giving 0.25, 0.5, … up to 2.0 blocks for
     * steps 1 to 8.
     */
    private static final int RING_STEPS = 8;
    private static final double PARTICLE_VIEW_DISTANCE = 128.0D;
    /**
     * Maps attacker UUID to the game tick at which the effect may fire again; isOnCooldown drops
     * an entry once that tick is reached.
     */
    private static final Map<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        // Hits of zero or less never trigger, and neither do sources whose m_7639_ result is not a
        // LivingEntity.
        if (event.getAmount() <= 0.0F || !(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (attacker == target || attacker.m_9236_().m_5776_() || target.m_9236_().m_5776_()) {
            return;
        }

        // 附魔等级取自攻击者本身，而不是被击中的目标。
        Enchantment enchantment = ModEnchantments.FLAME_SKY_COORDINATED_ATTACK.get();
        // A result of 0 means the attacker has no level of the enchantment.
        int level = EnchantmentHelper.m_44836_(enchantment, attacker);
        if (level <= 0 || isOnCooldown(attacker)) {
            return;
        }

        float sourceDamage = event.getAmount();
        // The incoming amount is floored at 1 before scaling. For example, 6 damage at level 2
        // gives 6 × 1.8 = 10.8, and 0.5 damage at level 1 gives 1 × 1.4 = 1.4.
        float aoeDamage = Math.max(1.0F, sourceDamage) * (1.0F + level * 0.4F);
        // Written before damageArea runs, so any hurt event that the splash hits raise for this
        // same attacker finds it on cooldown and returns early.
        COOLDOWNS.put(attacker.m_20148_(), attacker.m_9236_().m_46467_() + COOLDOWN_TICKS);

        ServerLevel serverLevel = (ServerLevel) target.m_9236_();
        spawnFirePillar(serverLevel, target);
        // Coordinates are copied now, so the delayed rings stay centred on the spot that was hit
        // even if the target moves.
        spawnFlameShockwave(serverLevel, target.m_20185_(), target.m_20186_(), target.m_20189_());
        damageArea(serverLevel, attacker, target, aoeDamage);
    }

    /**
     * Returns true only while the attacker level's current game tick is below the stored ready-at
     * tick. An expired entry is removed as a side effect.
     */
    private static boolean isOnCooldown(LivingEntity attacker) {
        Long readyAt = COOLDOWNS.get(attacker.m_20148_());
        if (readyAt == null) {
            return false;
        }
        long gameTime = attacker.m_9236_().m_46467_();
        if (gameTime >= readyAt) {
            COOLDOWNS.remove(attacker.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * The box reaches 2 blocks sideways and 1.5 vertically beyond the centre's own box. Only the
     * attacker is excluded, so the struck target is also in the list and takes the splash on top
     * of the original hit.
     */
    private static void damageArea(ServerLevel level, LivingEntity attacker, LivingEntity center, float damage) {
        AABB area = center.m_20191_().m_82377_(AOE_RADIUS, 1.5D, AOE_RADIUS);
        List<LivingEntity> victims = level.m_6443_(LivingEntity.class, area, entity -> entity != attacker
                && entity.m_6084_()
                && !entity.m_20147_()
                && !CatchemallCompat.isCapturedPet(entity));

        for (LivingEntity victim : victims) {
            // Checked again because the list is built before any splash hit lands.
            if (victim == attacker || !victim.m_6084_()) {
                continue;
            }
            // Players and other attackers get damage sources from different factories (m_269075_
            // and m_269333_), both carrying the attacker.
            if (attacker instanceof Player player) {
                victim.m_6469_(level.m_269111_().m_269075_(player), damage);
            } else {
                victim.m_6469_(level.m_269111_().m_269333_(attacker), damage);
            }
        }
    }

    private static void sendParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                                      int count, double xDist, double yDist, double zDist, double speed) {
        // 只向可视范围内的玩家发送粒子包。
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        // Compares squared distances, so 128 becomes 16384 and no square root is needed.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, x, y, z, count, xDist, yDist, zDist, speed);
            }
        }
    }

    private static void spawnFlameShockwave(ServerLevel level, double baseX, double baseY, double baseZ) {
        // 分步生成火焰波，每一圈比上一圈晚一刻出现。
        MinecraftServer server = level.m_7654_();
        for (int step = 1; step <= RING_STEPS; step++) {
            // A per-iteration copy is needed because the lambda can only capture effectively final
            // locals, and step changes.
            int ringStep = step;
            double radius = AOE_RADIUS * step / RING_STEPS;
            // Ring n is queued for n ticks after the current m_129921_ value, so ring 1 fires
            // after 1 tick and ring 8 after 8 ticks.
            server.m_6937_(new TickTask(server.m_129921_() + step, () -> {
                // Rechecked when the task actually runs, since that happens on a later tick than
                // the scheduling.
                if (server.m_130010_()) {
                    spawnFlameRing(level, baseX, baseY, baseZ, radius, ringStep);
                }
            }));
        }
    }

    private static void spawnFlameRing(ServerLevel level, double baseX, double baseY, double baseZ,
                                       double radius, int step) {
        // Point count grows with circumference but never drops below 16. Radius 0.25 gives 8,
        // which is raised to 16, and radius 2.0 gives 64.
        int points = Math.max(16, (int) (radius * 32.0D));
        // Each ring sits slightly higher than the last; step 8 is 0.38 above the base.
        double y = baseY + 0.18D + step * 0.025D;
        for (int point = 0; point < points; point++) {
            double angle = Math.PI * 2.0D * point / points;
            double x = baseX + Math.cos(angle) * radius;
            double z = baseZ + Math.sin(angle) * radius;
            sendParticles(level, ParticleTypes.f_123744_, x, y, z, 2, 0.05D, 0.03D, 0.05D, 0.015D);
            if ((point & 1) == 0) {
                sendParticles(level, ParticleTypes.f_123745_, x, y + 0.08D, z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
            }
            if (point % 4 == 0) {
                sendParticles(level, ParticleTypes.f_123756_, x, y + 0.12D, z, 1, 0.02D, 0.04D, 0.02D, 0.0D);
            }
        }

        // Only the outermost ring adds two bursts whose spread scales with its radius, which is
        // 1.1 and 0.9 at radius 2.0.
        if (step == RING_STEPS) {
            sendParticles(level, ParticleTypes.f_123815_, baseX, y + 0.2D, baseZ, 40,
                    radius * 0.55D, 0.12D, radius * 0.55D, 0.04D);
            sendParticles(level, ParticleTypes.f_123755_, baseX, y + 0.35D, baseZ, 28,
                    radius * 0.45D, 0.18D, radius * 0.45D, 0.02D);
        }
    }

    private static void spawnFirePillar(ServerLevel level, LivingEntity center) {
        double baseX = center.m_20185_();
        double baseY = center.m_20186_();
        double baseZ = center.m_20189_();

        // 音效层次：冲击 -> 施放 -> 燃烧 -> 收尾。
        level.m_6263_(null, baseX, baseY, baseZ, ModSounds.FLAME_SKY_IMPACT.get(), SoundSource.BLOCKS, 0.55F, 1.45F);
        level.m_6263_(null, baseX, baseY + 1.0D, baseZ, ModSounds.FLAME_SKY_CAST.get(), SoundSource.HOSTILE, 1.35F, 0.75F);
        level.m_6263_(null, baseX, baseY + 1.0D, baseZ, ModSounds.FLAME_SKY_BURN.get(), SoundSource.BLOCKS, 1.2F, 0.65F);
        level.m_6263_(null, baseX, baseY + 2.0D, baseZ, ModSounds.FLAME_SKY_FINISH.get(), SoundSource.PLAYERS, 0.8F, 1.1F);

        // Ten one-block layers with 8 points each, 45° apart. The 0.45 rad phase per layer twists
        // the points into a spiral, and the radius alternates between 0.35 and 0.53 on odd layers.
        for (int layer = 0; layer < PILLAR_HEIGHT; layer++) {
            double y = baseY + layer;
            double phase = layer * 0.45D;
            double radius = 0.35D + (layer % 2) * 0.18D;
            for (int point = 0; point < 8; point++) {
                double angle = phase + point * (Math.PI / 4.0D);
                double x = baseX + Math.cos(angle) * radius;
                double z = baseZ + Math.sin(angle) * radius;
                sendParticles(level, ParticleTypes.f_123744_, x, y, z, 4, 0.1D, 0.18D, 0.1D, 0.035D);
                if ((point & 1) == 0) {
                    sendParticles(level, ParticleTypes.f_123745_, x, y + 0.16D, z, 2, 0.05D, 0.11D, 0.05D, 0.02D);
                }
            }
        }

        // 中央核心柱与柱顶的火焰爆发。
        sendParticles(level, ParticleTypes.f_123756_, baseX, baseY + 0.2D, baseZ, 48, 1.1D, 4.8D, 1.1D, 0.0D);
        sendParticles(level, ParticleTypes.f_123755_, baseX, baseY + 0.7D, baseZ, 40, 0.9D, 4.5D, 0.9D, 0.02D);
        // This burst sits at the pillar top, PILLAR_HEIGHT blocks above the base.
        sendParticles(level, ParticleTypes.f_123744_, baseX, baseY + PILLAR_HEIGHT, baseZ, 60, 0.55D, 1.0D, 0.55D, 0.08D);
        sendParticles(level, ParticleTypes.f_123815_, baseX, baseY + 8.5D, baseZ, 30, 0.35D, 0.8D, 0.35D, 0.08D);
    }
}
