/*
 * Gives a chestplate enchantment a last-stand shield. A hit that would take the wearer to 30% of
 * m_21233_ or below is clamped to that threshold and starts a timed shield, during which attacks
 * are cancelled, hurt amounts are zeroed and harmful effects are blocked and cleared. Outside the
 * shield, hits are capped at m_21233_ and reduced by m_21230_, and every 100 ticks the wearer
 * heals by m_21230_. Separately, a player wearing the qualifying chestplate earns the enchantment
 * as a dropped book after 10,000 accumulated raw damage. State lives in three UUID-keyed
 * concurrent maps; onServerTick maintains active shields and prunes finished ones, and
 * onServerStopping clears all three.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModMobEffects;
import com.garrevan.enchant.compat.CatchemallCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class HuangquanArmorGodCombatHandler {
    /**
     * With m_21233_ of 20, the technique triggers when a hit would leave 6 or less.
     */
    private static final float TRIGGER_HEALTH_RATIO = 0.30F;
    /**
     * 140 ticks base, plus 20 per counted enemy. The cooldown runs three times the duration from
     * the trigger tick, so 3 enemies give a 200-tick shield and the next trigger is allowed 600
     * ticks later.
     */
    private static final int BASE_SHIELD_TICKS = 7 * 20;
    private static final int EXTRA_SHIELD_TICKS_PER_ENEMY = 20;
    private static final int SHIELD_COOLDOWN_MULTIPLIER = 3;
    private static final int HEAL_INTERVAL_TICKS = 100;
    /**
     * Inflates the owner's box by 15 in every direction, so the counted region is a box, not a
     * sphere.
     */
    private static final double ENEMY_COUNT_RADIUS = 15.0D;
    private static final float ACQUISITION_DAMAGE_REQUIRED = 10_000.0F;
    private static final double PARTICLE_VIEW_DISTANCE = 128.0D;

    /**
     * An entry stays until its cooldown tick, not just its shield tick. This lets the same record
     * answer both "is shielded" and "may trigger again".
     */
    private static final Map<UUID, ActiveTechnique> ACTIVE_TECHNIQUES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> NEXT_HEAL_TICKS = new ConcurrentHashMap<>();
    /**
     * Holds raw damage per player, summed only while the qualifying chestplate is worn at the
     * moment of each hit.
     */
    private static final Map<UUID, Float> ACQUISITION_DAMAGE = new ConcurrentHashMap<>();

    // 最高优先级并接收已取消的事件，以便在其他模组处理攻击之前应用护盾。
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onLivingAttack(LivingAttackEvent event) {
        // 即使在另一个模组取消原始事件后，此护盾也会运行。
        if (isDamageShielded(event.getEntity())) {
            // Cancelled even if already cancelled, because receiveCanceled lets this run for
            // events other handlers have cancelled.
            event.setCanceled(true);
        }
    }

    // 护盾生效期间阻止施加任何不良状态。
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        MobEffectInstance effect = event.getEffectInstance();
        // Instances whose effect reports m_19486_ true are let through; this is the same test
        // clearNegativeEffects uses to keep an effect.
        if (effect == null || effect.m_19544_().m_19486_()) {
            return;
        }
        if (isDamageShielded(event.getEntity())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLivingHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level) || event.getAmount() <= 0.0F) {
            return;
        }

        ItemStack chestplate = entity.m_6844_(EquipmentSlot.CHEST);
        // Runs before the enchantment check and on the unreduced amount, so acquisition progress
        // counts hits on chestplates that do not yet carry the enchantment.
        handleAcquisition(level, entity, chestplate, event.getAmount());
        if (!hasHuangquanEnchantment(chestplate)) {
            return;
        }

        long now = level.m_46467_();
        if (isDamageShielded(entity)) {
            event.setAmount(0.0F);
            return;
        }

        // 伤害先按最大生命值封顶，再直接减去护甲值。
        float cappedDamage = Math.min(event.getAmount(), entity.m_21233_());
        // For example, 50 incoming with m_21233_ 20 and m_21230_ 8 is capped to 20 and then
        // reduced to 12.
        float reducedDamage = Math.max(0.0F, cappedDamage - entity.m_21230_());
        float triggerHealth = entity.m_21233_() * TRIGGER_HEALTH_RATIO;
        ActiveTechnique active = ACTIVE_TECHNIQUES.get(entity.m_20148_());
        // Ready when there is no record or the record's cooldown tick has been reached.
        boolean cooldownReady = active == null || now >= active.cooldownUntilTick();

        if (cooldownReady && entity.m_21223_() - reducedDamage <= triggerHealth) {
            // 触发时的这次伤害永远不会将生命值降低到阈值之下。
            float allowedDamage = Math.max(0.0F, entity.m_21223_() - triggerHealth);
            event.setAmount(Math.min(reducedDamage, allowedDamage));
            triggerTechnique(level, entity, now);
        } else {
            event.setAmount(reducedDamage);
        }
    }

    @SubscribeEvent
    public void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        ItemStack chestplate = entity.m_6844_(EquipmentSlot.CHEST);
        // Dropping the entry when the enchantment is gone means re-equipping starts a fresh
        // 100-tick wait.
        if (!hasHuangquanEnchantment(chestplate)) {
            NEXT_HEAL_TICKS.remove(entity.m_20148_());
            return;
        }

        long now = entity.m_9236_().m_46467_();
        // A first sighting schedules the first heal 100 ticks ahead rather than healing at once.
        long nextHealTick = NEXT_HEAL_TICKS.computeIfAbsent(entity.m_20148_(), ignored -> now + HEAL_INTERVAL_TICKS);
        if (now < nextHealTick) {
            return;
        }

        // The schedule advances even if the checks below skip healing, so heals happen at most
        // once per interval.
        NEXT_HEAL_TICKS.put(entity.m_20148_(), now + HEAL_INTERVAL_TICKS);
        float healing = entity.m_21230_();
        if (healing <= 0.0F || entity.m_21223_() >= entity.m_21233_()) {
            return;
        }

        entity.m_5634_(healing);
        if (entity.m_9236_() instanceof ServerLevel level) {
            sendParticles(level, ParticleTypes.f_123750_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.72D,
                    entity.m_20189_(), 4, 0.45D, 0.35D, 0.45D, 0.0D);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }

        // Every record is timed against the game time of the server's m_129783_ level, while each
        // entity is looked up in its own stored level.
        long now = event.getServer().m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, ActiveTechnique>> iterator = ACTIVE_TECHNIQUES.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveTechnique active = iterator.next().getValue();
            LivingEntity entity = getEntity(active.level(), active.ownerId());

            // If the entity can't be found, upkeep is skipped, but the record still expires
            // through the cooldown check below.
            if (entity != null && now < active.shieldUntilTick()) {
                // 护盾期间持续清除不良状态，并把无敌时间保持到护盾结束。
                clearNegativeEffects(entity);
                long remainingTicks = active.shieldUntilTick() - now;
                // Raised to at least the remaining shield ticks, clamped to the int range for the
                // field.
                entity.f_19802_ = (int) Math.max(entity.f_19802_, Math.min(Integer.MAX_VALUE, remainingTicks));
            }

            if (now >= active.cooldownUntilTick()) {
                // Removing through the iterator is supported by ConcurrentHashMap during
                // iteration.
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        ACTIVE_TECHNIQUES.clear();
        NEXT_HEAL_TICKS.clear();
        ACQUISITION_DAMAGE.clear();
    }

    private static void triggerTechnique(ServerLevel level, LivingEntity owner, long now) {
        int enemyCount = countNearbyEnemies(level, owner);
        // The shield duration is 140 plus 20 per enemy, e.g. 2 enemies give 180 ticks, a cooldown
        // until now + 540, and an effect lasting 180 ticks.
        int shieldDuration = BASE_SHIELD_TICKS + enemyCount * EXTRA_SHIELD_TICKS_PER_ENEMY;
        long shieldUntil = now + shieldDuration;
        long cooldownUntil = now + shieldDuration * (long) SHIELD_COOLDOWN_MULTIPLIER;

        ACTIVE_TECHNIQUES.put(owner.m_20148_(), new ActiveTechnique(level, owner.m_20148_(), shieldUntil, cooldownUntil));
        // 设置无敌时间、重置受击动画并清除不良状态，再附加护盾效果。
        owner.f_19802_ = Math.max(owner.f_19802_, shieldDuration);
        owner.f_20916_ = 0;
        clearNegativeEffects(owner);
        owner.m_7292_(new MobEffectInstance(ModMobEffects.HUANGQUAN_WARD.get(), shieldDuration, 0, false, false, true));

        level.m_6263_(null, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5D, owner.m_20189_(),
                SoundEvents.f_12513_, SoundSource.PLAYERS, 1.4F, 0.82F);
        sendParticles(level, ParticleTypes.f_123747_, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5D,
                owner.m_20189_(), 12, 0.7D, 0.7D, 0.7D, 0.0D);
        sendParticles(level, ParticleTypes.f_123810_, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5D,
                owner.m_20189_(), 70, 1.0D, 0.85D, 1.0D, 0.06D);
    }

    private static int countNearbyEnemies(ServerLevel level, LivingEntity owner) {
        AABB area = owner.m_20191_().m_82400_(ENEMY_COUNT_RADIUS);
        // Counts only Enemy instances that pass the pet, m_6084_ and m_5833_ checks, are not the
        // owner by UUID, and do not report m_7307_ with the owner.
        return level.m_6443_(LivingEntity.class, area, candidate -> candidate instanceof Enemy
                && !CatchemallCompat.isCapturedPet(candidate)
                && candidate.m_6084_()
                && !candidate.m_5833_()
                && !candidate.m_20148_().equals(owner.m_20148_())
                && !candidate.m_7307_(owner)).size();
    }

    /**
     * Only players accumulate, and a hit taken without the qualifying chestplate wipes the tally.
     * Reaching the threshold resets it to zero, so 9,990 plus a hit of 15 drops one book and the
     * next book needs another full 10,000.
     */
    private static void handleAcquisition(ServerLevel level, LivingEntity entity, ItemStack chestplate, float incomingDamage) {
        if (!(entity instanceof Player player)) {
            return;
        }
        if (!isAcquisitionChestplate(chestplate)) {
            ACQUISITION_DAMAGE.remove(entity.m_20148_());
            return;
        }

        float totalDamage = ACQUISITION_DAMAGE.merge(player.m_20148_(), incomingDamage, Float::sum);
        if (totalDamage < ACQUISITION_DAMAGE_REQUIRED) {
            return;
        }

        ACQUISITION_DAMAGE.remove(player.m_20148_());
        dropHuangquanBook(level, player);
    }

    /**
     * Shielded means a record exists, its cooldown has not ended and the current tick is below its
     * shield end. Expired records are pruned lazily here as well as in onServerTick.
     */
    private static boolean isDamageShielded(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        ActiveTechnique active = ACTIVE_TECHNIQUES.get(entity.m_20148_());
        if (active == null) {
            return false;
        }

        long now = level.m_46467_();
        if (now >= active.cooldownUntilTick()) {
            // The two-argument remove deletes only this exact record, so a newer one stored
            // meanwhile by triggerTechnique is kept.
            ACTIVE_TECHNIQUES.remove(entity.m_20148_(), active);
            return false;
        }

        return now < active.shieldUntilTick();
    }

    private static boolean hasHuangquanEnchantment(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        Enchantment enchantment = ModEnchantments.HUANGQUAN_ARMOR_GOD_TECHNIQUE.get();
        // The stack counts as enchanted if any of the three lookups finds the enchantment.
        return EnchantmentHelper.m_44843_(enchantment, stack) > 0
                || EnchantmentHelper.getTagEnchantmentLevel(enchantment, stack) > 0
                || EnchantmentHelper.m_44831_(stack).containsKey(enchantment);
    }

    // 获取条件：指定的胸甲，且三种保护类附魔均至少为 4 级。
    private static boolean isAcquisitionChestplate(ItemStack stack) {
        return stack.m_150930_(Items.f_42481_)
                && EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44965_, stack) >= 4
                && EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44969_, stack) >= 4
                && EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44966_, stack) >= 4;
    }

    private static void clearNegativeEffects(LivingEntity entity) {
        // Effects are collected first and removed afterwards, so the collection returned by
        // m_21220_ is not changed while it is being iterated.
        List<MobEffect> harmfulEffects = new ArrayList<>();
        for (MobEffectInstance instance : entity.m_21220_()) {
            if (!instance.m_19544_().m_19486_()) {
                harmfulEffects.add(instance.m_19544_());
            }
        }
        for (MobEffect effect : harmfulEffects) {
            entity.m_21195_(effect);
        }
    }

    private static void dropHuangquanBook(ServerLevel level, Player player) {
        // The book carries the enchantment at level 1 and spawns 0.5 above the player's feet.
        ItemStack book = EnchantedBookItem.m_41161_(
                new EnchantmentInstance(ModEnchantments.HUANGQUAN_ARMOR_GOD_TECHNIQUE.get(), 1));
        ItemEntity droppedBook = new ItemEntity(level, player.m_20185_(), player.m_20186_() + 0.5D, player.m_20189_(), book);
        droppedBook.m_32060_();
        level.m_7967_(droppedBook);

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 1.1F, 0.92F);
        sendParticles(level, ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 0.8D, player.m_20189_(),
                70, 0.8D, 1.0D, 0.8D, 0.1D);
        sendParticles(level, ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_() + 0.8D, player.m_20189_(),
                8, 0.5D, 0.5D, 0.5D, 0.0D);
    }

    private static LivingEntity getEntity(ServerLevel level, UUID entityId) {
        // Returns null both when no entity has this UUID and when the match is not a LivingEntity.
        return level.m_8791_(entityId) instanceof LivingEntity living ? living : null;
    }

    private static void sendParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                                      int count, double xDist, double yDist, double zDist, double speed) {
        // Squared range of 16384 is compared against each player's squared distance to the point.
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, x, y, z, count, xDist, yDist, zDist, speed);
            }
        }
    }

    /**
     * Keeps the level so onServerTick can look the owner up in the world it triggered in, plus the
     * absolute ticks at which the shield and the cooldown end.
     */
    private record ActiveTechnique(ServerLevel level, UUID ownerId, long shieldUntilTick, long cooldownUntilTick) {
    }
}
