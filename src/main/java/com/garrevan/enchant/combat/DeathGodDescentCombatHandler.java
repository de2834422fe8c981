/*
 * Gives an entity wearing armor enchanted with DEATH_GOD_DESCENT one escape from a lethal hit or
 * death, then runs a 200-tick area attack centred on it. A trigger cancels the damage or death,
 * strips the enchantment from one piece and refills health. It records a DeathSequence, shields
 * the owner, and pins every living entity in a 40-block cube around it. Three static maps hold the
 * shared state: sequences by owner, roots by rooted entity, and shield end ticks by owner. The
 * server tick drives each sequence: shockwave rings, then after 100 ticks a barrier cube and six
 * damaging slashes per tick, then a finish that frees the owner's roots. Per-entity event handlers
 * enforce the roots, and public applyRoot variants let other code root entities with an optional
 * marker or launch.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModParticles;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.compat.CatchemallCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * The handlers are instance methods so an instance can be registered on the event bus, but all
 * state is static, so every registered instance shares the same maps.
 */
public final class DeathGodDescentCombatHandler {
    /**
     * Order matters: removeEnchantment strips the enchantment from the first slot in this list
     * that carries it, so feet come before head, legs and chest.
     */
    private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(EquipmentSlot.FEET, EquipmentSlot.HEAD, EquipmentSlot.LEGS, EquipmentSlot.CHEST);

    /**
     * Half the edge of the affected cube (40 blocks across); it also sets the shockwave end
     * radius, the slash length of 10, the barrier edges and the ambient particle spread.
     */
    private static final double AREA_HALF_SIZE = 20.0D;
    private static final double SHOCKWAVE_START_RADIUS = 0.6D;
    private static final double SHOCKWAVE_END_RADIUS = AREA_HALF_SIZE;
    /**
     * Each shockwave frame draws 10 rings of 72 points, one frame per tick over the steps, so
     * about 720 dust points go out per frame before the extra particles.
     */
    private static final int SHOCKWAVE_RING_COUNT = 10;
    private static final int SHOCKWAVE_STEPS = 20;
    private static final int SHOCKWAVE_RING_POINTS = 72;
    private static final int SLASH_DELAY_TICKS = 100;
    private static final int SLASH_DURATION_TICKS = 100;
    /**
     * 100 ticks of waiting plus 100 ticks of slashing gives 200; the owner's shield and every root
     * made by the sequence last this long.
     */
    private static final int TOTAL_DURATION_TICKS = SLASH_DELAY_TICKS + SLASH_DURATION_TICKS;
    /**
     * Over the 100 slash ticks this yields 600 random slashes.
     */
    private static final int SLASHES_PER_TICK = 6;
    private static final double SLASH_LENGTH = AREA_HALF_SIZE / 2.0D;
    private static final double SLASH_HIT_RADIUS = 1.35D;
    /**
     * Each slash deals SLASH_BONUS_DAMAGE plus attack damage times SLASH_DAMAGE_MULTIPLIER; with
     * the floor attack value of 1 that is 30 + 1.5 = 31.5, and with 7 it is 40.5.
     */
    private static final double SLASH_BONUS_DAMAGE = 30.0D;
    private static final double SLASH_DAMAGE_MULTIPLIER = 1.5D;
    private static final int INVULNERABLE_TICKS = TOTAL_DURATION_TICKS;
    /**
     * Only push targets within 4 blocks of the centre (squared distance up to 16) are moved. They
     * land between 9 and 10.5 blocks out, or 1 or 2 blocks farther if that spot is blocked.
     */
    private static final double PUSH_TRIGGER_RADIUS = 4.0D;
    private static final double PUSH_MIN_RADIUS = 9.0D;
    private static final double PUSH_RADIUS_JITTER = 1.5D;
    /**
     * Particles go only to players within 128 blocks, compared as a squared distance of 16384.
     */
    private static final double PARTICLE_VIEW_DISTANCE = 128.0D;
    /**
     * Dust colours are RGB fractions from 0 to 1 followed by a particle scale; all three are dark
     * tones of different sizes.
     */
    private static final ParticleOptions DEATH_BLACK = new DustParticleOptions(new Vector3f(0.014F, 0.002F, 0.024F), 0.62F);
    private static final ParticleOptions DEATH_PURPLE = new DustParticleOptions(new Vector3f(0.240F, 0.015F, 0.340F), 0.44F);
    private static final ParticleOptions DEATH_FINE = new DustParticleOptions(new Vector3f(0.008F, 0.000F, 0.014F), 0.16F);

    /**
     * Keyed by the owner's UUID, so an entity has at most one running sequence; while an entry
     * exists, tryTrigger refuses to start another.
     */
    private static final Map<UUID, DeathSequence> ACTIVE_SEQUENCES = new ConcurrentHashMap<>();
    /**
     * Keyed by the rooted entity's UUID; a new root replaces any earlier one for the same entity,
     * so the latest source and expiry win.
     */
    private static final Map<UUID, RootedTarget> ROOTED_TARGETS = new ConcurrentHashMap<>();
    /**
     * Maps the owner's UUID to the game tick at which its shield ends; expired entries are removed
     * lazily when checked.
     */
    private static final Map<UUID, Long> DAMAGE_SHIELD = new ConcurrentHashMap<>();

    /**
     * Runs at highest priority, even on already-cancelled events, so a shielded owner's damage is
     * zeroed before other handlers act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The shield check comes first, so a shielded owner takes no damage at all and cannot
        // trigger a second time.
        if (isDamageShielded(entity)) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }
        // Non-lethal hits pass through untouched; only a hit that would kill is intercepted.
        if (!isLethalDamage(event.getAmount(), entity)) {
            return;
        }
        // A successful trigger has already refilled health, so cancelling here lets the owner
        // survive the hit that set it off.
        if (tryTrigger(entity, level)) {
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }

    /**
     * Catches deaths that did not come through a lethal LivingDamageEvent. If the entity has no
     * enchanted piece or already has a sequence, tryTrigger returns false and the death goes
     * ahead.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (tryTrigger(entity, level)) {
            event.setCanceled(true);
        }
    }

    /**
     * Blocks every attack on a shielded owner. It also blocks attacks whose source entity is
     * rooted, so pinned entities cannot hit anything.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onLivingAttack(LivingAttackEvent event) {
        if (isDamageShielded(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof LivingEntity livingEntity && isRooted(livingEntity)) {
            event.setCanceled(true);
        }
    }

    /**
     * Only a switch to a non-null target is blocked, so a rooted mob can still drop its target.
     */
    @SubscribeEvent
    public void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (event.getNewTarget() != null && isRooted(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Rooted entities cannot start using an item; the three handlers below block right-clicks on
     * items, blocks and entities the same way.
     */
    @SubscribeEvent
    public void onLivingUseItem(LivingEntityUseItemEvent.Start event) {
        if (isRooted(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (isRooted(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isRooted(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
        if (isRooted(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Pins a rooted entity to its stored anchor and facing every tick, on the server side only.
     */
    @SubscribeEvent
    public void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        RootedTarget rooted = ROOTED_TARGETS.get(entity.m_20148_());
        if (rooted == null) {
            return;
        }
        // A root ends when the entity fails m_6084_, has moved to another level, or game time has
        // reached rootedUntil. The two-argument remove leaves a root that replaced this one in
        // place.
        if (!entity.m_6084_() || entity.m_9236_() != rooted.level || entity.m_9236_().m_46467_() >= rooted.rootedUntil) {
            ROOTED_TARGETS.remove(entity.m_20148_(), rooted);
            return;
        }

        long gameTime = entity.m_9236_().m_46467_();
        // launchUntilTick of 0 means no launch phase. For example, with launchHeight 3 applied at
        // y 64, the anchor is 67; the entity may climb to 67 during the launch ticks and is then
        // held there.
        if (rooted.launchUntilTick > 0L && gameTime < rooted.launchUntilTick) {
            // While launching, the target may rise but never past the anchor height.
            double clampedY = Math.min(entity.m_20186_(), rooted.y);
            entity.m_6021_(rooted.x, clampedY, rooted.z);
            // Only upward vertical speed is kept while launching; afterwards only downward speed
            // survives, so a rooted entity cannot jump off its anchor.
            entity.m_20334_(0.0D, Math.max(0.0D, entity.m_20184_().f_82480_), 0.0D);
        } else {
            entity.m_6021_(rooted.x, rooted.y, rooted.z);
            entity.m_20334_(0.0D, Math.min(0.0D, entity.m_20184_().f_82480_), 0.0D);
        }
        entity.m_6858_(false);
        entity.m_6862_(false);
        entity.f_19864_ = true;
        // The stored rotations are reapplied every tick so the entity keeps the facing it had when
        // rooted.
        entity.m_146922_(rooted.yRot);
        entity.m_146926_(rooted.xRot);
        entity.m_5616_(rooted.yHeadRot);
        entity.m_5618_(rooted.yRot);
        if (entity.m_6117_()) {
            entity.m_5810_();
        }
        // Mobs lose their target and their navigation every tick, so the AI cannot resume chasing
        // while pinned.
        if (entity instanceof Mob mob) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
            mob.m_21561_(false);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Work is done once per server tick, at the end phase, and only while the server passes
        // m_130010_.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (!server.m_130010_()) {
            return;
        }

        // Sequences tick before roots, so the roots of a sequence that finishes this tick are
        // already gone before markers are drawn.
        tickSequences();
        tickRootedTargets();
    }

    /**
     * Returns true only when a new sequence starts, which tells the caller to cancel the damage or
     * death.
     */
    private static boolean tryTrigger(LivingEntity entity, ServerLevel level) {
        // The quick containsKey check is repeated by putIfAbsent below, so two triggers for the
        // same UUID cannot both create a sequence.
        if (!hasAnyArmorEnchantment(entity) || ACTIVE_SEQUENCES.containsKey(entity.m_20148_())) {
            return false;
        }

        // The centre is the entity's position raised by half its height. The attack damage is
        // floored at 1, so slashes always deal at least 31.5.
        DeathSequence previous = ACTIVE_SEQUENCES.putIfAbsent(entity.m_20148_(), new DeathSequence(
                entity.m_20148_(),
                level,
                entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0),
                level.m_46467_(),
                Math.max(1.0D, entity.m_21133_(Attributes.f_22281_))
        ));
        if (previous != null) {
            return false;
        }

        // The enchantment is removed before anything else, so a later lethal hit can trigger again
        // only if another armor piece still carries it.
        removeEnchantment(entity);
        entity.m_21153_(entity.m_21233_());
        entity.f_19802_ = INVULNERABLE_TICKS;
        entity.f_20916_ = 0;
        entity.f_20919_ = 0;
        entity.m_20095_();
        // The stored sequence is read back; it is null only if the entry was removed in the
        // meantime, and then the trigger reports failure.
        DeathSequence sequence = ACTIVE_SEQUENCES.get(entity.m_20148_());
        if (sequence == null) {
            return false;
        }

        // The shield ends at startTick + 200, the same tick the sequence finishes, so the owner
        // takes no damage for the whole attack.
        DAMAGE_SHIELD.put(entity.m_20148_(), sequence.startTick() + INVULNERABLE_TICKS);
        clearNegativeEffects(entity);
        // Nearby entities are pushed and rooted before the effects play, so the burst is seen with
        // everything already pinned.
        pushAndRootArea(sequence);
        playTriggerEffects(sequence);
        spawnAmbient(sequence, true);
        return true;
    }

    /**
     * Damage counts as lethal when it reaches the sum of m_21223_ and m_6103_. For example, with
     * 10 and 4, an amount of 14 is lethal and 13.9 is not; zero and negative amounts never are.
     */
    private static boolean isLethalDamage(float amount, LivingEntity entity) {
        if (amount <= 0.0F) {
            return false;
        }
        return amount >= entity.m_21223_() + entity.m_6103_();
    }

    /**
     * Expired shields are removed here on first check. The conditional remove keeps a newer end
     * tick that may have been stored meanwhile.
     */
    private static boolean isDamageShielded(LivingEntity entity) {
        Long until = DAMAGE_SHIELD.get(entity.m_20148_());
        if (until == null) {
            return false;
        }
        if (entity.m_9236_().m_46467_() >= until) {
            DAMAGE_SHIELD.remove(entity.m_20148_(), until);
            return false;
        }
        return true;
    }

    /**
     * True if any of the four armor slots carries the enchantment at level 1 or higher.
     */
    private static boolean hasAnyArmorEnchantment(LivingEntity entity) {
        Enchantment enchantment = ModEnchantments.DEATH_GOD_DESCENT.get();
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = entity.m_6844_(slot);
            if (EnchantmentHelper.getTagEnchantmentLevel(enchantment, stack) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the stack's enchantment map, removes this enchantment and writes the map back. It
     * stops after the first slot where the enchantment was found, so other pieces keep theirs.
     */
    private static void removeEnchantment(LivingEntity entity) {
        Enchantment enchantment = ModEnchantments.DEATH_GOD_DESCENT.get();
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = entity.m_6844_(slot);
            Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
            if (enchantments.remove(enchantment) != null) {
                EnchantmentHelper.m_44865_(enchantments, stack);
                clearItemTags(stack);
                return;
            }
        }
    }

    /**
     * Drops the "Enchantments" key when the stack fails m_41793_, always drops "RepairCost", and
     * clears the whole tag if nothing else remains.
     */
    private static void clearItemTags(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }
        if (!stack.m_41793_()) {
            tag.m_128473_("Enchantments");
        }
        tag.m_128473_("RepairCost");
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }

    /**
     * Every living entity in the cube except the owner, captured pets and those passing m_5833_ is
     * rooted until the sequence ends.
     */
    private static void pushAndRootArea(DeathSequence sequence) {
        AABB area = cubeArea(sequence.center());
        List<LivingEntity> victims = sequence.level().m_6443_(
                LivingEntity.class,
                area,
                entity -> entity.m_6084_()
                        && !CatchemallCompat.isCapturedPet(entity)
                        && !entity.m_5833_()
                        && !entity.m_20148_().equals(sequence.ownerId())
        );

        for (LivingEntity victim : victims) {
            // The push happens before rootTarget, so the root's anchor is the landing spot;
            // reversing the order would snap pushed entities back to where they stood.
            if (isPushTarget(victim, sequence) && sequence.center().m_82557_(victim.m_20182_()) <= PUSH_TRIGGER_RADIUS * PUSH_TRIGGER_RADIUS) {
                knockOutward(sequence, victim);
            }
            rootTarget(sequence, victim);
        }
    }

    /**
     * Only monsters and players are pushed; other living entities in range are rooted in place.
     */
    private static boolean isPushTarget(LivingEntity victim, DeathSequence sequence) {
        if (victim.m_20148_().equals(sequence.ownerId())) {
            return false;
        }
        return victim instanceof Enemy || victim instanceof Player;
    }

    private static void knockOutward(DeathSequence sequence, LivingEntity victim) {
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        double dx = victim.m_20185_() - center.f_82479_;
        double dz = victim.m_20189_() - center.f_82481_;
        // A victim standing within 0.001 of the centre on both horizontal axes has no usable
        // direction, so a random angle is drawn instead.
        double baseAngle = Math.abs(dx) < 0.001D && Math.abs(dz) < 0.001D
                ? level.f_46441_.m_188500_() * Math.PI * 2.0D
                : Math.atan2(dz, dx);
        Vec3 previous = victim.m_20182_();
        Vec3 landing = findPushSpot(level, victim, center, baseAngle);
        // If no free spot is found the victim is not moved, but it is still rooted where it
        // stands.
        if (landing == null) {
            return;
        }
        victim.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
        victim.f_19864_ = true;
        renderPushTrail(level, previous, victim.m_20182_());
        level.m_6263_(
                null,
                landing.f_82479_,
                landing.f_82480_,
                landing.f_82481_,
                ModSounds.DEATH_GOD_SHOCKWAVE.get(),
                SoundSource.PLAYERS,
                0.9F,
                1.35F
        );
    }

    /**
     * Tries 3 radii by 7 angles, 21 candidates in all, with the nearest radius first and angles
     * spreading out by ±30°, ±60° and ±90° from straight out. For example, a first radius of 9.7
     * gives 9.7, 10.7 and 11.7. The victim keeps its current height, and the first spot that
     * passes m_45756_ for the shifted box wins.
     */
    private static Vec3 findPushSpot(ServerLevel level, LivingEntity victim, Vec3 center, double baseAngle) {
        double firstRadius = PUSH_MIN_RADIUS + level.f_46441_.m_188500_() * PUSH_RADIUS_JITTER;
        double[] radii = new double[] {firstRadius, firstRadius + 1.0D, firstRadius + 2.0D};
        double[] angleOffsets = new double[] {0.0D, Math.PI / 6.0D, -Math.PI / 6.0D, Math.PI / 3.0D, -Math.PI / 3.0D, Math.PI / 2.0D, -Math.PI / 2.0D};
        Vec3 from = victim.m_20182_();
        for (double radius : radii) {
            for (double offset : angleOffsets) {
                double angle = baseAngle + offset;
                Vec3 candidate = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
                AABB moved = victim.m_20191_().m_82386_(candidate.f_82479_ - from.f_82479_, 0.0D, candidate.f_82481_ - from.f_82481_);
                if (level.m_45756_(victim, moved)) {
                    return new Vec3(candidate.f_82479_, from.f_82480_, candidate.f_82481_);
                }
            }
        }
        return null;
    }

    /**
     * Skips moves shorter than 0.2 blocks (squared 0.04). Otherwise it draws 25 points from start
     * to end, raised 0.9 blocks: every 4th point is purple and every 3rd adds an extra particle.
     */
    private static void renderPushTrail(ServerLevel level, Vec3 start, Vec3 end) {
        if (start.m_82557_(end) < 0.04D) {
            return;
        }
        int points = 24;
        for (int index = 0; index <= points; index++) {
            Vec3 point = start.m_165921_(end, index / (double) points);
            ParticleOptions particle = index % 4 == 0 ? DEATH_PURPLE : DEATH_BLACK;
            sendParticles(level, particle, point.f_82479_, point.f_82480_ + 0.9D, point.f_82481_, 1, 0.03D, 0.05D, 0.03D, 0.0D);
            if (index % 3 == 0) {
                sendParticles(level, ParticleTypes.f_123745_, point.f_82479_, point.f_82480_ + 0.9D, point.f_82481_, 1, 0.02D, 0.03D, 0.02D, 0.0D);
            }
        }
    }

    /**
     * Effects for which m_19486_ is false are collected first and removed afterwards, so the
     * active-effect collection is not changed while it is being iterated.
     */
    private static void clearNegativeEffects(LivingEntity entity) {
        List<MobEffect> harmful = new ArrayList<>();
        for (MobEffectInstance instance : entity.m_21220_()) {
            if (!instance.m_19544_().m_19486_()) {
                harmful.add(instance.m_19544_());
            }
        }
        for (MobEffect effect : harmful) {
            entity.m_21195_(effect);
        }
    }

    /**
     * The root lasts until the sequence ends and names the owner as its source, so clearRootSource
     * frees it when the sequence finishes.
     */
    private static void rootTarget(DeathSequence sequence, LivingEntity victim) {
        applyRoot(sequence.level(), victim, sequence.ownerId(), sequence.startTick() + TOTAL_DURATION_TICKS);
    }

    /**
     * Public entry point for other callers: it roots until untilTick with a marker, and that
     * marker is redrawn every 4th tick while the root lasts.
     */
    public static void applyRoot(ServerLevel level, LivingEntity victim, UUID sourceId, long untilTick) {
        applyRoot(level, victim, sourceId, untilTick, true);
    }

    public static void applyRootWithoutMarker(ServerLevel level, LivingEntity victim, UUID sourceId, long untilTick) {
        applyRoot(level, victim, sourceId, untilTick, false);
    }

    public static void applyRootWithLaunchWithoutMarker(
            ServerLevel level,
            LivingEntity victim,
            UUID sourceId,
            long untilTick,
            double launchHeight,
            double launchVelocity,
            int launchTicks) {
        // A positive launchHeight raises the anchor and opens a launch window; launchVelocity sets
        // the initial upward speed.
        applyRoot(level, victim, sourceId, untilTick, false, launchHeight, launchVelocity, launchTicks);
    }

    private static void applyRoot(ServerLevel level, LivingEntity victim, UUID sourceId, long untilTick, boolean renderMarker) {
        applyRoot(level, victim, sourceId, untilTick, renderMarker, 0.0D, 0.0D, 0);
    }

    private static void applyRoot(
            ServerLevel level,
            LivingEntity victim,
            UUID sourceId,
            long untilTick,
            boolean renderMarker,
            double launchHeight,
            double launchVelocity,
            int launchTicks) {
        // Captured pets are never rooted by any entry point.
        if (CatchemallCompat.isCapturedPet(victim)) {
            return;
        }
        double anchorY = launchHeight > 0.0D ? victim.m_20186_() + launchHeight : victim.m_20186_();
        // The launch window is at least one tick even if launchTicks is 0 or negative; for
        // example, at game time 500 with launchTicks 0 it ends at 501.
        long launchUntilTick = launchHeight > 0.0D
                ? level.m_46467_() + Math.max(1, launchTicks)
                : 0L;
        // The starting velocity is purely vertical and never downward, so a negative
        // launchVelocity is treated as 0.
        victim.m_20334_(0.0D, Math.max(0.0D, launchVelocity), 0.0D);
        victim.f_19789_ = 0.0F;
        victim.m_6858_(false);
        victim.m_6862_(false);
        victim.f_19864_ = true;
        // put replaces any existing root for this entity, including its anchor, expiry and source.
        ROOTED_TARGETS.put(victim.m_20148_(), new RootedTarget(
                level,
                victim.m_20148_(),
                sourceId,
                untilTick,
                victim.m_20185_(),
                anchorY,
                victim.m_20189_(),
                victim.m_146908_(),
                victim.m_146909_(),
                victim.m_6080_(),
                renderMarker,
                launchUntilTick
        ));
        if (renderMarker) {
            spawnRootMarker(level, victim);
        }
    }

    /**
     * Frees every root whose source is sourceId, whichever entry point created it.
     */
    public static void clearRoots(UUID sourceId) {
        clearRootSource(sourceId);
    }

    /**
     * Iterates with the entry iterator so finished sequences can be removed during the loop. If
     * the server is missing or no longer passes m_130010_, the shield and roots are dropped
     * without the finish effects.
     */
    private static void tickSequences() {
        Iterator<Map.Entry<UUID, DeathSequence>> iterator = ACTIVE_SEQUENCES.entrySet().iterator();
        while (iterator.hasNext()) {
            DeathSequence sequence = iterator.next().getValue();
            ServerLevel level = sequence.level();
            long tick = level.m_46467_();
            MinecraftServer server = level.m_7654_();
            if (server == null || !server.m_130010_()) {
                DAMAGE_SHIELD.remove(sequence.ownerId());
                clearRootSource(sequence.ownerId());
                iterator.remove();
                continue;
            }
            // With startTick 1000: ticks 1000 to 1099 only show shockwaves and ambient particles,
            // tick 1100 starts the barrier and the first slashes, and tick 1200 finishes. The
            // barrier is redrawn on every third tick in between.
            long elapsed = tick - sequence.startTick();
            if (elapsed < 0L) {
                continue;
            }

            tickShockwaves(sequence, elapsed);
            spawnAmbient(sequence, false);

            if (elapsed < SLASH_DELAY_TICKS) {
                continue;
            }
            if (!sequence.barrierStarted()) {
                startBarrier(sequence);
            }

            if (elapsed < TOTAL_DURATION_TICKS) {
                performSlash(sequence, tick);
                if (elapsed % 3L == 0L) {
                    renderBarrier(sequence);
                }
            } else {
                finishSequence(sequence);
                DAMAGE_SHIELD.remove(sequence.ownerId());
                clearRootSource(sequence.ownerId());
                iterator.remove();
            }
        }
    }

    /**
     * Draws step n once elapsed reaches n, at most one step per call, so steps 0 to 20 give 21
     * frames. Once elapsed passes 20, any steps not yet drawn are dropped.
     */
    private static void tickShockwaves(DeathSequence sequence, long elapsed) {
        if (elapsed > SHOCKWAVE_STEPS || elapsed < sequence.nextShockwaveStep()) {
            return;
        }
        int step = sequence.nextShockwaveStep();
        spawnShockwaveFrame(sequence, step);
        sequence.advanceShockwaveStep();
    }

    /**
     * The radius grows linearly: at step 10 it is 0.6 + 19.4 × 0.5 = 10.3. Each ring turns 0.035
     * radians per step on top of its own phase.
     */
    private static void spawnShockwaveFrame(DeathSequence sequence, int step) {
        double progress = step / (double) SHOCKWAVE_STEPS;
        double radius = SHOCKWAVE_START_RADIUS + (SHOCKWAVE_END_RADIUS - SHOCKWAVE_START_RADIUS) * progress;
        for (RingWave ring : sequence.rings()) {
            for (int index = 0; index < SHOCKWAVE_RING_POINTS; index++) {
                double angle = Math.PI * 2.0D * index / SHOCKWAVE_RING_POINTS + ring.phase() + step * 0.035D;
                Vec3 point = sequence.center()
                        .m_82549_(ring.axisA().m_82490_(Math.cos(angle) * radius))
                        .m_82549_(ring.axisB().m_82490_(Math.sin(angle) * radius));
                ParticleOptions particle = index % 5 == 0 ? DEATH_PURPLE : DEATH_BLACK;
                sendParticles(sequence.level(), particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.018D, 0.018D, 0.018D, 0.0D);
                if (index % 8 == 0) {
                    sendParticles(sequence.level(), ParticleTypes.f_123745_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.015D, 0.020D, 0.015D, 0.0D);
                }
            }
        }
    }

    /**
     * The flag is set first, so tickSequences calls this only once per sequence.
     */
    private static void startBarrier(DeathSequence sequence) {
        sequence.markBarrierStarted();
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        level.m_6263_(
                null,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                ModSounds.DEATH_GOD_BARRIER.get(),
                SoundSource.PLAYERS,
                2.0F,
                0.62F
        );
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 16, 3.0D, 3.0D, 3.0D, 0.0D);
        sendParticles(level, ParticleTypes.f_235902_, center.f_82479_, center.f_82480_, center.f_82481_, 12, 4.5D, 4.5D, 4.5D, 0.0D);
        sendParticles(level, ParticleTypes.f_235898_, center.f_82479_, center.f_82480_, center.f_82481_, 90, 3.8D, 3.8D, 3.8D, 0.06D);
        renderBarrier(sequence);
    }

    /**
     * Each of the six strikes draws its own random line but deals the same amount. The owner is
     * looked up again for each strike and may be null, which changes the damage source and the
     * exclusions.
     */
    private static void performSlash(DeathSequence sequence, long tick) {
        for (int strike = 0; strike < SLASHES_PER_TICK; strike++) {
            Vec3[] line = randomSlashLine(sequence);
            renderSlash(sequence.level(), line[0], line[1]);
            damageLine(sequence.level(), getOwner(sequence.level(), sequence.ownerId()), line[0], line[1], (float) (SLASH_BONUS_DAMAGE + sequence.attackDamage() * SLASH_DAMAGE_MULTIPLIER));
        }
        // The strike sound plays on game ticks divisible by 4, with pitch between 0.72 and 0.90.
        if (tick % 4L == 0L) {
            Vec3 center = sequence.center();
            sequence.level().m_6263_(
                    null,
                    center.f_82479_,
                    center.f_82480_,
                    center.f_82481_,
                    ModSounds.DEATH_GOD_STRIKE.get(),
                    SoundSource.PLAYERS,
                    0.72F,
                    0.72F + sequence.level().f_46441_.m_188501_() * 0.18F
            );
        }
    }

    /**
     * A uniform vertical component in [-1, 1] with a matching horizontal radius gives a direction
     * spread evenly over the sphere. The midpoint lies within ±16.4 of the centre on each axis (20
     * × 0.82), and the endpoints sit 5 blocks either side of it.
     */
    private static Vec3[] randomSlashLine(DeathSequence sequence) {
        ServerLevel level = sequence.level();
        double azimuth = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        double vertical = level.f_46441_.m_188500_() * 2.0D - 1.0D;
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - vertical * vertical));
        Vec3 direction = new Vec3(Math.cos(azimuth) * horizontal, vertical, Math.sin(azimuth) * horizontal).m_82541_();
        Vec3 midpoint = sequence.center().m_82520_(
                (level.f_46441_.m_188500_() * 2.0D - 1.0D) * AREA_HALF_SIZE * 0.82D,
                (level.f_46441_.m_188500_() * 2.0D - 1.0D) * AREA_HALF_SIZE * 0.82D,
                (level.f_46441_.m_188500_() * 2.0D - 1.0D) * AREA_HALF_SIZE * 0.82D
        );
        Vec3 halfLength = direction.m_82490_(SLASH_LENGTH / 2.0D);
        return new Vec3[] {midpoint.m_82546_(halfLength), midpoint.m_82549_(halfLength)};
    }

    private static void renderSlash(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 0.0001D) {
            return;
        }
        Vec3 direction = delta.m_82490_(1.0D / length);
        Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D);
        // A particle count of 0 sends the offsets as one direction vector scaled by the speed
        // argument. The slash direction is scaled by length / 15, so a 10-block slash gives about
        // 0.667.
        double sizeScale = length / (SLASH_LENGTH * 1.5D);
        sendParticles(level, ModParticles.DEATH_GOD_SLASH_LIGHT.get(), midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 0, direction.f_82479_ * sizeScale, direction.f_82480_ * sizeScale, direction.f_82481_ * sizeScale, 1.0D);
    }

    /**
     * Walks all 12 cube edges: four parallel edges for each of the three axes, one for each pair
     * of signs on the other two axes. At 41 points per edge that is 492 particles per draw.
     */
    private static void renderBarrier(DeathSequence sequence) {
        double h = AREA_HALF_SIZE;
        Vec3 center = sequence.center();
        for (int axis = 0; axis < 3; axis++) {
            for (int firstSign = -1; firstSign <= 1; firstSign += 2) {
                for (int secondSign = -1; secondSign <= 1; secondSign += 2) {
                    Vec3 start;
                    Vec3 end;
                    if (axis == 0) {
                        start = center.m_82520_(-h, firstSign * h, secondSign * h);
                        end = center.m_82520_(h, firstSign * h, secondSign * h);
                    } else if (axis == 1) {
                        start = center.m_82520_(firstSign * h, -h, secondSign * h);
                        end = center.m_82520_(firstSign * h, h, secondSign * h);
                    } else {
                        start = center.m_82520_(firstSign * h, secondSign * h, -h);
                        end = center.m_82520_(firstSign * h, secondSign * h, h);
                    }
                    renderBarrierEdge(sequence.level(), start, end);
                }
            }
        }
    }

    private static void renderBarrierEdge(ServerLevel level, Vec3 start, Vec3 end) {
        int points = 40;
        for (int index = 0; index <= points; index++) {
            Vec3 point = start.m_165921_(end, index / (double) points);
            // Every 7th point along the edge is purple, the rest black.
            sendParticles(level, index % 7 == 0 ? DEATH_PURPLE : DEATH_BLACK, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    private static void finishSequence(DeathSequence sequence) {
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        sendParticles(level, ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_, 8, 2.5D, 2.5D, 2.5D, 0.0D);
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 24, 3.0D, 3.0D, 3.0D, 0.0D);
        sendParticles(level, ParticleTypes.f_235898_, center.f_82479_, center.f_82480_, center.f_82481_, 100, 4.0D, 4.0D, 4.0D, 0.08D);
        level.m_6263_(
                null,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                ModSounds.DEATH_GOD_FINISH.get(),
                SoundSource.PLAYERS,
                1.8F,
                0.66F
        );
    }

    private static void playTriggerEffects(DeathSequence sequence) {
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        level.m_6263_(
                null,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                ModSounds.DEATH_GOD_TRIGGER.get(),
                SoundSource.PLAYERS,
                2.2F,
                0.58F
        );
        level.m_6263_(
                null,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                ModSounds.DEATH_GOD_SHOCKWAVE.get(),
                SoundSource.PLAYERS,
                1.8F,
                0.66F
        );
        sendParticles(level, ParticleTypes.f_123767_, center.f_82479_, center.f_82480_, center.f_82481_, 180, 2.8D, 2.0D, 2.8D, 0.18D);
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 28, 1.2D, 1.0D, 1.2D, 0.0D);
        sendParticles(level, ParticleTypes.f_235898_, center.f_82479_, center.f_82480_, center.f_82481_, 120, 4.0D, 3.0D, 4.0D, 0.08D);
    }

    /**
     * A burst sends 80 points at a radius of 1.5 to 15.5; the per-tick call sends 12 at 2 to 12.
     * Heights range from 2 below to 5 above the centre, and every 7th point adds a second
     * particle.
     */
    private static void spawnAmbient(DeathSequence sequence, boolean burst) {
        ServerLevel level = sequence.level();
        int count = burst ? 80 : 12;
        for (int index = 0; index < count; index++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double radius = burst ? 1.5D + level.f_46441_.m_188500_() * (AREA_HALF_SIZE - 6.0D) : 2.0D + level.f_46441_.m_188500_() * (AREA_HALF_SIZE / 2.0D);
            double x = sequence.center().f_82479_ + Math.cos(angle) * radius;
            double y = sequence.center().f_82480_ - 2.0D + level.f_46441_.m_188500_() * 7.0D;
            double z = sequence.center().f_82481_ + Math.sin(angle) * radius;
            sendParticles(level, DEATH_FINE, x, y, z, 1, 0.04D, 0.05D, 0.04D, 0.008D);
            if (index % 7 == 0) {
                sendParticles(level, ParticleTypes.f_123762_, x, y, z, 1, 0.03D, 0.04D, 0.03D, 0.002D);
            }
        }
    }

    /**
     * Draws a 24-point ring of radius 0.88 just above the head, plus a column every 0.22 blocks
     * from the feet to 0.8 above the top.
     */
    private static void spawnRootMarker(ServerLevel level, LivingEntity entity) {
        double headY = entity.m_20186_() + entity.m_20206_() + 0.22D;
        int points = 24;
        ParticleOptions rootParticle = ModParticles.STABLE_ROOT.get();
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0D * index / points;
            double x = entity.m_20185_() + Math.cos(angle) * 0.88D;
            double z = entity.m_20189_() + Math.sin(angle) * 0.88D;
            sendParticles(level, rootParticle, x, headY, z, 1, 0.01D, 0.012D, 0.01D, 0.0D);
        }
        for (double offset = 0.0D; offset <= entity.m_20206_() + 0.80D; offset += 0.22D) {
            sendParticles(level, rootParticle, entity.m_20185_(), entity.m_20186_() + offset, entity.m_20189_(), 1, 0.04D, 0.02D, 0.04D, 0.0D);
        }
    }

    /**
     * Drops roots whose entity is not found in the stored level, is not a living entity, fails
     * m_6084_, or has expired; surviving roots with markers are redrawn every 4th tick.
     */
    private static void tickRootedTargets() {
        Iterator<Map.Entry<UUID, RootedTarget>> iterator = ROOTED_TARGETS.entrySet().iterator();
        while (iterator.hasNext()) {
            RootedTarget rooted = iterator.next().getValue();
            Entity entity = rooted.level.m_8791_(rooted.entityId);
            long tick = rooted.level.m_46467_();
            if (!(entity instanceof LivingEntity living) || !living.m_6084_() || tick >= rooted.rootedUntil) {
                iterator.remove();
                continue;
            }
            if (rooted.renderMarker() && tick % 4L == 0L) {
                spawnRootMarker(rooted.level, living);
            }
        }
    }

    /**
     * Shares onLivingTick's lazy expiry but does not check for a level change, and always reports
     * false on the client side.
     */
    private static boolean isRooted(LivingEntity entity) {
        if (entity.m_9236_().m_5776_()) {
            return false;
        }
        RootedTarget rooted = ROOTED_TARGETS.get(entity.m_20148_());
        if (rooted == null) {
            return false;
        }
        if (!entity.m_6084_() || entity.m_9236_().m_46467_() >= rooted.rootedUntil) {
            ROOTED_TARGETS.remove(entity.m_20148_(), rooted);
            return false;
        }
        return true;
    }

    private static void clearRootSource(UUID sourceId) {
        ROOTED_TARGETS.entrySet().removeIf(entry -> sourceId.equals(entry.getValue().sourceId));
    }

    /**
     * First collects candidates with a box around the segment grown by the hit radius. Then it
     * keeps only those whose own box, grown by the same radius, is crossed by the segment; an
     * empty result from m_82371_ means no crossing.
     */
    private static void damageLine(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end, float damage) {
        if (start.m_82557_(end) < 0.0001D) {
            return;
        }
        AABB area = new AABB(start, end).m_82400_(SLASH_HIT_RADIUS);
        List<LivingEntity> victims = level.m_6443_(
                LivingEntity.class,
                area,
                entity -> entity.m_6084_()
                        && !entity.m_20147_()
                        && !CatchemallCompat.isCapturedPet(entity)
                        && (owner == null || entity != owner)
                        && (owner == null || !entity.m_7307_(owner))
        );
        for (LivingEntity victim : victims) {
            if (victim.m_20191_().m_82400_(SLASH_HIT_RADIUS).m_82371_(start, end).isEmpty()) {
                continue;
            }
            // f_19802_ is reset to 0 before each hit, so several slashes in the same tick can all
            // land on one victim.
            victim.f_19802_ = 0;
            victim.m_6469_(damageSource(level, owner), damage);
        }
    }

    /**
     * Picks the player-attributed source for a player owner, the mob-attributed source for any
     * other owner, and the plain fallback when the owner is null.
     */
    private static DamageSource damageSource(ServerLevel level, LivingEntity owner) {
        if (owner instanceof Player player) {
            return level.m_269111_().m_269075_(player);
        }
        if (owner != null) {
            return level.m_269111_().m_269333_(owner);
        }
        return level.m_269111_().m_269425_();
    }

    /**
     * Looks only in the sequence's level, so an owner in another level counts as absent.
     */
    private static LivingEntity getOwner(ServerLevel level, UUID ownerId) {
        Entity entity = level.m_8791_(ownerId);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static AABB cubeArea(Vec3 center) {
        return new AABB(
                center.f_82479_ - AREA_HALF_SIZE,
                center.f_82480_ - AREA_HALF_SIZE,
                center.f_82481_ - AREA_HALF_SIZE,
                center.f_82479_ + AREA_HALF_SIZE,
                center.f_82480_ + AREA_HALF_SIZE,
                center.f_82481_ + AREA_HALF_SIZE
        );
    }

    /**
     * Sends to each player in the level separately, within PARTICLE_VIEW_DISTANCE of the point.
     */
    private static void sendParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, x, y, z, count, xDist, yDist, zDist, speed);
            }
        }
    }

    /**
     * Normalises a random vector from the unit cube; a near-zero vector, with squared length under
     * 0.0001, falls back to straight up.
     */
    private static Vec3 randomAxis(ServerLevel level) {
        Vec3 axis = new Vec3(
                level.f_46441_.m_188500_() * 2.0D - 1.0D,
                level.f_46441_.m_188500_() * 2.0D - 1.0D,
                level.f_46441_.m_188500_() * 2.0D - 1.0D
        );
        return axis.m_82556_() < 0.0001D ? new Vec3(0.0D, 1.0D, 0.0D) : axis.m_82541_();
    }

    private static RingWave createRingWave(ServerLevel level) {
        Vec3 axisA = randomAxis(level);
        Vec3 axisB = randomAxis(level);
        // Redraws the second axis until the absolute dot product is at most 0.92, so the two axes
        // are never nearly parallel and their cross product is usable.
        while (Math.abs(axisA.m_82526_(axisB)) > 0.92D) {
            axisB = randomAxis(level);
        }
        Vec3 normal = axisA.m_82537_(axisB).m_82541_();
        // Crossing the normal with axisA gives a unit vector at right angles to axisA in the same
        // plane, so each ring is a true circle rather than an ellipse.
        Vec3 orthogonal = normal.m_82537_(axisA).m_82541_();
        return new RingWave(axisA, orthogonal, level.f_46441_.m_188500_() * Math.PI * 2.0D);
    }

    /**
     * Holds fixed setup data for one trigger plus two progress fields: the next shockwave step to
     * draw and whether the barrier has started.
     */
    private static final class DeathSequence {
        private final UUID ownerId;
        private final ServerLevel level;
        private final Vec3 center;
        private final long startTick;
        private final double attackDamage;
        private final List<RingWave> rings;
        private int nextShockwaveStep;
        private boolean barrierStarted;

        /**
         * Draws all 10 rings from the level's random source once, so each sequence keeps the same
         * ring orientations for every frame.
         */
        private DeathSequence(UUID ownerId, ServerLevel level, Vec3 center, long startTick, double attackDamage) {
            this.ownerId = ownerId;
            this.level = level;
            this.center = center;
            this.startTick = startTick;
            this.attackDamage = attackDamage;
            this.rings = new ArrayList<>(SHOCKWAVE_RING_COUNT);
            for (int index = 0; index < SHOCKWAVE_RING_COUNT; index++) {
                rings.add(createRingWave(level));
            }
        }

        private UUID ownerId() {
            return ownerId;
        }

        private ServerLevel level() {
            return level;
        }

        private Vec3 center() {
            return center;
        }

        private long startTick() {
            return startTick;
        }

        private double attackDamage() {
            return attackDamage;
        }

        private List<RingWave> rings() {
            return rings;
        }

        private int nextShockwaveStep() {
            return nextShockwaveStep;
        }

        private void advanceShockwaveStep() {
            nextShockwaveStep++;
        }

        private boolean barrierStarted() {
            return barrierStarted;
        }

        private void markBarrierStarted() {
            barrierStarted = true;
        }
    }

    /**
     * Stores the anchor position and facing captured at root time, the source UUID that
     * clearRootSource matches on, and a launch end tick where 0 means no launch phase.
     */
    private record RootedTarget(
            ServerLevel level,
            UUID entityId,
            UUID sourceId,
            long rootedUntil,
            double x,
            double y,
            double z,
            float yRot,
            float xRot,
            float yHeadRot,
            boolean renderMarker,
            long launchUntilTick) {
    }

    /**
     * Two unit axes spanning the ring's plane and the starting angle for its points.
     */
    private record RingWave(Vec3 axisA, Vec3 axisB, double phase) {
    }
}
