/*
 * Gives entities wearing boots with the polar armor enchantment up to ten extra jumps in the air,
 * and runs a forty-tick technique after a fall of more than ten blocks: thirty spears drawn with
 * particles strike nearby enemies and players, and a ground shockwave spreads out. Fall events
 * feed handleFall, which starts the technique and may also queue an enchanted book drop. Entity
 * and player tick events drive the per-entity jump state, and the END phase of each server tick
 * processes pending book drops, spear sequences and shockwave frames, in that order. All state
 * sits in four static concurrent maps keyed by UUID, so every handler instance shares it.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerFlyableFallEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

public final class PolarArmorGodCombatHandler {
    /**
     * Caps the air jumps allowed between resets; jumpsUsed counts toward it and returns to zero
     * only in the m_20096_ branch of tickJumpAbility or when the state is removed.
     */
    private static final int MAX_AIR_JUMPS = 10;
    /**
     * airTicks is already 1 on the first tick the m_20096_ check fails, so the earliest an air
     * jump can fire is the second such tick.
     */
    private static final int AIR_JUMP_MIN_AIR_TICKS = 2;
    /**
     * A sequence ends 40 ticks after it is triggered, and triggerTechnique ignores a new trigger
     * for the same owner until then.
     */
    private static final int TECHNIQUE_DURATION_TICKS = 40;
    /**
     * Over the last 12 ticks before endTick, renderSpears lowers keepChance so that spear
     * particles thin out.
     */
    private static final int DISSOLVE_DURATION_TICKS = 12;
    /**
     * Spears are redrawn on every fourth tick of the sequence, with odd- and even-indexed spears
     * taking alternate frames, so each spear is drawn every eight ticks.
     */
    private static final int RENDER_INTERVAL_TICKS = 4;
    private static final int SPEAR_COUNT = 30;
    /**
     * These three knock-up values are passed unchanged to DeathGodDescentCombatHandler for each
     * Enemy the spears hit.
     */
    private static final double SPEAR_KNOCKUP_HEIGHT = 2.0D;
    private static final double SPEAR_KNOCKUP_VELOCITY = 0.72D;
    private static final int SPEAR_KNOCKUP_TICKS = 12;
    /**
     * The shockwave reaches radius 8 over 8 frames that are 1 tick apart, so its ring grows by one
     * block per tick.
     */
    private static final double LANDING_SHOCKWAVE_RADIUS = 8.0D;
    private static final int LANDING_SHOCKWAVE_STEPS = 8;
    private static final int LANDING_SHOCKWAVE_FRAME_TICKS = 1;
    /**
     * Caps the particles per ring send; renderLandingShockwave splits each frame's total into
     * packets of at most this many.
     */
    private static final int SHOCKWAVE_PACKET_SIZE = 8;
    /**
     * Only scales the spread of the trigger particle bursts; createSpears places spears with its
     * own range of 1.8 to 10 blocks.
     */
    private static final double SPEAR_SPAWN_RADIUS = 10.0D;
    private static final int SPEAR_MIN_LENGTH = 3;
    private static final int SPEAR_MAX_LENGTH = 7;
    private static final double SPEAR_BASE_EXTENSION = 1.5D;
    private static final double SPEAR_DAMAGE_RADIUS = 3.0D;
    /**
     * Each hit deals 20 + 2 × attackDamage; with an attack value of 7 that is 34.
     */
    private static final double SPEAR_BONUS_DAMAGE = 20.0D;
    private static final double SPEAR_DAMAGE_MULTIPLIER = 2.0D;
    private static final double AIR_JUMP_VELOCITY = 0.78D;
    /**
     * Compared against squared distance in sendParticles, which is 25600.
     */
    private static final double PARTICLE_VIEW_DISTANCE = 160.0D;
    private static final ParticleOptions SPEAR_CYAN = new DustParticleOptions(new Vector3f(0.16F, 0.95F, 0.90F), 0.28F);
    private static final ParticleOptions SPEAR_DEEP_CYAN = new DustParticleOptions(new Vector3f(0.03F, 0.42F, 0.52F), 0.34F);
    private static final ParticleOptions SPEAR_WHITE = new DustParticleOptions(new Vector3f(0.92F, 1.00F, 1.00F), 0.22F);
    private static final ParticleOptions SPEAR_EDGE = new DustParticleOptions(new Vector3f(0.38F, 0.96F, 1.00F), 0.30F);

    /**
     * One JumpState per entity that has the enchanted boots, removed as soon as the boots lack the
     * enchantment.
     */
    private static final Map<UUID, JumpState> JUMP_STATES = new ConcurrentHashMap<>();
    /**
     * Keyed by owner UUID, so each owner has at most one running sequence.
     */
    private static final Map<UUID, PolarSequence> ACTIVE_SEQUENCES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingAcquisition> PENDING_ACQUISITIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by random UUIDs, so shockwaves from different triggers can overlap.
     */
    private static final Map<UUID, LandingShockwave> LANDING_SHOCKWAVES = new ConcurrentHashMap<>();

    /**
     * Runs first and also receives events another handler has already cancelled, so enchanted
     * boots still trigger the technique. Cancelling the fall event is what stops the fall from
     * being applied normally.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onLivingFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        float distance = event.getDistance();
        ItemStack boots = entity.m_6844_(EquipmentSlot.FEET);
        boolean enchanted = hasPolarEnchantment(boots);
        if (enchanted) {
            event.setCanceled(true);
        }

        // handleFall runs whether or not the event was cancelled above, so the enchantment check
        // is repeated there.
        handleFall(level, entity, distance);
    }

    @SubscribeEvent
    public void onPlayerFlyableFall(PlayerFlyableFallEvent event) {
        Player player = event.getEntity();
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        handleFall(level, player, event.getDistance());
    }

    private static void handleFall(ServerLevel level, LivingEntity entity, float distance) {
        ItemStack boots = entity.m_6844_(EquipmentSlot.FEET);
        boolean enchanted = hasPolarEnchantment(boots);
        // A book drop needs a player, a fall of at least 100 blocks and the acquisition boots. put
        // overwrites any earlier entry, so each player has at most one pending drop per server
        // tick, at the position where the fall was reported.
        if (entity instanceof Player player && distance >= 100.0F && isAcquisitionBoots(boots)) {
            PENDING_ACQUISITIONS.put(player.m_20148_(), new PendingAcquisition(level, player.m_20148_(), player.m_20182_()));
        }

        // The distance must be strictly greater than 10, so a fall of exactly 10.0 does nothing.
        if (enchanted && distance > 10.0F) {
            triggerTechnique(level, entity);
        }
    }

    @SubscribeEvent
    public void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        // Players are handled by onPlayerTick.
        if (entity instanceof Player) {
            return;
        }

        tickJumpAbility(entity);
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the START phase is handled, so each player goes through tickJumpAbility once per
        // tick.
        if (event.phase != TickEvent.Phase.START || event.player.m_9236_().m_5776_()) {
            return;
        }

        tickJumpAbility(event.player);
    }

    private static void tickJumpAbility(LivingEntity entity) {
        // While the f_35935_ ability flag is set, any queued jump is dropped and the counters are
        // left as they are, neither reset nor advanced.
        if (entity instanceof Player player && player.m_150110_().f_35935_) {
            JumpState state = JUMP_STATES.get(entity.m_20148_());
            if (state != null) {
                state.jumpQueued = false;
            }
            return;
        }

        ItemStack boots = entity.m_6844_(EquipmentSlot.FEET);
        if (!hasPolarEnchantment(boots)) {
            // Removing the state means jumpsUsed starts again at zero if the boots are re-equipped
            // mid-air.
            JUMP_STATES.remove(entity.m_20148_());
            return;
        }

        JumpState state = JUMP_STATES.computeIfAbsent(entity.m_20148_(), ignored -> new JumpState());
        boolean jumping = entity.f_20899_;
        // Whenever m_20096_ holds, every counter and queued input is cleared, which gives back all
        // ten air jumps.
        if (entity.m_20096_()) {
            state.jumpsUsed = 0;
            state.airTicks = 0;
            state.jumpQueued = false;
            state.hasQueuedHorizontal = false;
        } else {
            state.airTicks++;
        }

        // Mobs queue a jump on the rising edge of f_20899_, that is true this tick but false last
        // tick. Players are excluded here and queue only through queueAirJump.
        if (!(entity instanceof Player) && !entity.m_20096_() && jumping && !state.wasJumping) {
            state.jumpQueued = true;
        }

        // The jump fires on the tick it is queued if all the limits allow it; otherwise the queue
        // flag stays set until they do or the next reset.
        if (!entity.m_20096_() && state.jumpQueued && state.airTicks >= AIR_JUMP_MIN_AIR_TICKS && state.jumpsUsed < MAX_AIR_JUMPS) {
            Vec3 movement = entity.m_20184_();
            double horizontalX = movement.f_82479_;
            double horizontalZ = movement.f_82481_;
            // Players use the horizontal velocity supplied to queueAirJump, while mobs keep their
            // current horizontal motion.
            if (entity instanceof Player && state.hasQueuedHorizontal) {
                horizontalX = state.queuedHorizontalX;
                horizontalZ = state.queuedHorizontalZ;
            }

            // The vertical velocity is replaced, not added to, so an air jump gives the same lift
            // whether the entity was rising or falling fast.
            entity.m_20334_(horizontalX, AIR_JUMP_VELOCITY, horizontalZ);
            entity.f_19812_ = true;
            entity.f_19864_ = true;
            state.jumpsUsed++;
            state.jumpQueued = false;
            state.hasQueuedHorizontal = false;
            spawnJumpBurst(entity);
        }

        // Stored after the checks so the next tick can detect a new press rather than a held
        // input.
        state.wasJumping = jumping;
    }

    /**
     * Records a pending air jump with an explicit horizontal velocity, which tickJumpAbility
     * applies on the player's next tick. A call made off a ServerLevel, with f_35935_ set, without
     * the enchantment, while m_20096_ holds, or before two air ticks have passed is dropped, not
     * held for later.
     */
    public static void queueAirJump(Player player, double horizontalX, double horizontalZ) {
        if (!(player.m_9236_() instanceof ServerLevel) || player.m_150110_().f_35935_ || !hasPolarEnchantment(player.m_6844_(EquipmentSlot.FEET))) {
            return;
        }

        JumpState state = JUMP_STATES.computeIfAbsent(player.m_20148_(), ignored -> new JumpState());
        if (player.m_20096_() || state.airTicks < AIR_JUMP_MIN_AIR_TICKS) {
            return;
        }

        state.jumpQueued = true;
        state.queuedHorizontalX = horizontalX;
        state.queuedHorizontalZ = horizontalZ;
        state.hasQueuedHorizontal = true;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, and only while the server's m_130010_ check holds.
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }

        processPendingAcquisitions();
        processSequences();
        tickLandingShockwaves();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        JUMP_STATES.clear();
        PENDING_ACQUISITIONS.clear();
        LANDING_SHOCKWAVES.clear();
        // Roots are released for every live sequence's sourceId before the map is cleared, because
        // after the clear those ids are lost.
        for (PolarSequence sequence : ACTIVE_SEQUENCES.values()) {
            DeathGodDescentCombatHandler.clearRoots(sequence.sourceId());
        }
        ACTIVE_SEQUENCES.clear();
    }

    private static void triggerTechnique(ServerLevel level, LivingEntity owner) {
        PolarSequence existing = ACTIVE_SEQUENCES.get(owner.m_20148_());
        // The old sequence stays in the map until processSequences removes it, so the check
        // compares against its endTick instead of relying on its presence.
        if (existing != null && level.m_46467_() < existing.endTick()) {
            return;
        }

        long now = level.m_46467_();
        // A fresh id for each trigger ties the roots from this trigger together, so clearRoots
        // releases them as a group.
        UUID sourceId = UUID.randomUUID();
        Vec3 center = owner.m_20182_();
        // Uses the owner's value for the f_22281_ attribute, floored at 1.0, which fixes the
        // damage for the whole sequence.
        double attackDamage = Math.max(1.0D, owner.m_21133_(Attributes.f_22281_));
        // Spear positions are chosen once and reused for every render frame; damage is dealt only
        // below, once per spear, at trigger time.
        List<Spear> spears = createSpears(level, center);
        PolarSequence sequence = new PolarSequence(level, owner.m_20148_(), sourceId, center, attackDamage, now, now + TECHNIQUE_DURATION_TICKS, spears);
        ACTIVE_SEQUENCES.put(owner.m_20148_(), sequence);

        playTriggerEffects(sequence);
        startLandingShockwave(level, center);
        // An entity within reach of several spears is hit by each of them in turn.
        for (Spear spear : spears) {
            applySpearDamage(sequence, spear);
        }
    }

    private static void startLandingShockwave(ServerLevel level, Vec3 center) {
        double groundY = findGroundY(level, center.f_82479_, center.f_82481_, center.f_82480_);
        // The shockwave sits 0.08 above the ground found under the trigger point, not at the
        // entity's height.
        Vec3 origin = new Vec3(center.f_82479_, groundY + 0.08D, center.f_82481_);
        LANDING_SHOCKWAVES.put(UUID.randomUUID(), new LandingShockwave(level, origin, level.m_46467_()));
    }

    /**
     * nextStepTick starts at the creation tick, so the first frame is drawn in the same server
     * tick. Step s has radius s blocks, and the entry is removed after drawing step 8, which gives
     * eight frames.
     */
    private static void tickLandingShockwaves() {
        if (LANDING_SHOCKWAVES.isEmpty()) {
            return;
        }

        var iterator = LANDING_SHOCKWAVES.entrySet().iterator();
        while (iterator.hasNext()) {
            LandingShockwave shockwave = iterator.next().getValue();
            long now = shockwave.level().m_46467_();
            if (now < shockwave.nextStepTick()) {
                continue;
            }

            int step = shockwave.step();
            double radius = LANDING_SHOCKWAVE_RADIUS * step / LANDING_SHOCKWAVE_STEPS;
            renderLandingShockwave(shockwave, radius, step);
            if (step >= LANDING_SHOCKWAVE_STEPS) {
                iterator.remove();
            } else {
                shockwave.advance(now + LANDING_SHOCKWAVE_FRAME_TICKS);
            }
        }
    }

    private static void renderLandingShockwave(LandingShockwave shockwave, double radius, int step) {
        ServerLevel level = shockwave.level();
        Vec3 center = shockwave.center();
        // Particle totals grow each frame. Step 1 gives 410, split by ceiling division into 52
        // packets: 51 of 8 and a final one of 2.
        int total = 320 + step * 90;
        int packets = Math.max(1, (total + SHOCKWAVE_PACKET_SIZE - 1) / SHOCKWAVE_PACKET_SIZE);
        int remaining = total;
        for (int packet = 0; packet < packets && remaining > 0; packet++) {
            int count = Math.min(SHOCKWAVE_PACKET_SIZE, remaining);
            remaining -= count;

            // Packets are spaced evenly around the ring, and the step × 0.09 offset turns the ring
            // slightly each frame.
            double angle = Math.PI * 2.0D * packet / packets + step * 0.09D;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            sendParticles(level, ModParticles.POLAR_SHOCKWAVE.get(), x, center.f_82480_, z, count, 0.035D, 0.0D, 0.035D, 0.0D);
            sendParticles(level, packet % 3 == 0 ? SPEAR_WHITE : SPEAR_EDGE, x, center.f_82480_ + 0.05D, z, 4, 0.025D, 0.025D, 0.025D, 0.0D);
        }

        // The inner ring sits at 72% of the radius; at step 1 that is 0.72, which passes the 0.35
        // threshold, and it uses max(12, 52/2) = 26 points.
        double innerRadius = radius * 0.72D;
        if (innerRadius > 0.35D) {
            int innerPackets = Math.max(12, packets / 2);
            for (int index = 0; index < innerPackets; index++) {
                double angle = Math.PI * 2.0D * index / innerPackets + step * 0.07D;
                double x = center.f_82479_ + Math.cos(angle) * innerRadius;
                double z = center.f_82481_ + Math.sin(angle) * innerRadius;
                sendParticles(level, index % 4 == 0 ? SPEAR_WHITE : SPEAR_CYAN, x, center.f_82480_, z, 3, 0.018D, 0.018D, 0.018D, 0.0D);
            }
        }
    }

    private static List<Spear> createSpears(ServerLevel level, Vec3 center) {
        List<Spear> spears = new ArrayList<>(SPEAR_COUNT);
        for (int index = 0; index < SPEAR_COUNT; index++) {
            // Each spear is placed at a random angle and at a radius from 1.8 to 10.0. Taking the
            // square root pushes picks outward, so spears spread more evenly over the ring's area
            // than a linear pick would.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double radius = 1.8D + Math.sqrt(level.f_46441_.m_188500_()) * 8.2D;
            double groundY = findGroundY(level, center.f_82479_ + Math.cos(angle) * radius, center.f_82481_ + Math.sin(angle) * radius, center.f_82480_);
            Vec3 origin = new Vec3(center.f_82479_ + Math.cos(angle) * radius, groundY, center.f_82481_ + Math.sin(angle) * radius);
            double azimuth = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double horizontalTilt = 0.16D + level.f_46441_.m_188500_() * 0.48D;
            // The direction is mostly upward: a horizontal tilt of 0.16 to 0.64 against a vertical
            // of 1 before normalising.
            Vec3 direction = new Vec3(Math.cos(azimuth) * horizontalTilt, 1.0D, Math.sin(azimuth) * horizontalTilt).m_82541_();
            // The bound passed is SPEAR_MAX_LENGTH - SPEAR_MIN_LENGTH + 1 = 5, and the result is
            // added to SPEAR_MIN_LENGTH.
            int spearLength = SPEAR_MIN_LENGTH + level.f_46441_.m_188503_(SPEAR_MAX_LENGTH - SPEAR_MIN_LENGTH + 1);
            Vec3 tip = origin.m_82549_(direction.m_82490_(spearLength));
            // The base works out to origin - direction × 1.5, so the shaft starts below the ground
            // point. A length-5 spear spans 6.5 blocks, 5 of them above the origin.
            Vec3 base = tip.m_82546_(direction.m_82490_(spearLength + SPEAR_BASE_EXTENSION));
            // The last value, from 0.86 to 1.16, is the phase that offsets the rotation of the
            // cross and band particles in renderSpear.
            spears.add(new Spear(base, tip, direction, 0.86D + level.f_46441_.m_188500_() * 0.30D));
        }
        return spears;
    }

    /**
     * Scans down one column from fallbackY + 5, clamped into the level's height bounds, and
     * returns the top face of the first block whose shape is not empty. If none is found it
     * returns fallbackY; for example, fallbackY 64.3 starts the scan at 69.
     */
    private static double findGroundY(ServerLevel level, double x, double z, double fallbackY) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        int startY = Math.min(level.m_151558_() - 1, Math.max(level.m_141937_(), (int) Math.floor(fallbackY + 5.0D)));
        for (int y = startY; y >= level.m_141937_(); y--) {
            if (!level.m_8055_(new BlockPos(blockX, y, blockZ)).m_60812_(level, new BlockPos(blockX, y, blockZ)).m_83281_()) {
                return y + 1.0D;
            }
        }
        return fallbackY;
    }

    /**
     * Checks run from the captured-pet compat check, through liveness and the owner's own id, to
     * alliance with the owner and owned entities. Animals are refused even if they also implement
     * Enemy, and anything left must be an Enemy or a Player.
     */
    private static boolean canDamageSpearTarget(LivingEntity entity, PolarSequence sequence, LivingEntity owner) {
        if (CatchemallCompat.isCapturedPet(entity)) {
            return false;
        }
        if (!entity.m_6084_() || entity.m_5833_() || entity.m_20147_() || entity.m_20148_().equals(sequence.ownerId())) {
            return false;
        }
        if (owner != null && entity.m_7307_(owner)) {
            return false;
        }
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            return false;
        }
        if (entity instanceof Animal) {
            return false;
        }
        return entity instanceof Enemy || entity instanceof Player;
    }

    private static void applySpearDamage(PolarSequence sequence, Spear spear) {
        ServerLevel level = sequence.level();
        // The owner is looked up by id and may be null if it is not found in this level, which
        // damageSource and the target filter both handle.
        LivingEntity owner = getOwner(level, sequence.ownerId());
        DamageSource source = damageSource(level, owner);
        float damage = (float) (SPEAR_BONUS_DAMAGE + sequence.attackDamage() * SPEAR_DAMAGE_MULTIPLIER);
        // The box only narrows the entity query; the exact test below measures from the centre of
        // each victim's bounding box to the spear segment.
        AABB area = new AABB(spear.base(), spear.tip()).m_82400_(SPEAR_DAMAGE_RADIUS);
        double radiusSqr = SPEAR_DAMAGE_RADIUS * SPEAR_DAMAGE_RADIUS;
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, area, entity -> canDamageSpearTarget(entity, sequence, owner))) {
            if (distanceToSegmentSqr(victim.m_20191_().m_82399_(), spear.base(), spear.tip()) > radiusSqr) {
                continue;
            }

            victim.f_19802_ = 0;
            victim.f_20916_ = 0;
            victim.m_6469_(source, damage);
            // Only Enemy victims are rooted and launched; Players hit by a spear only take damage.
            // The root carries the sequence's sourceId and endTick so it can be cleared with the
            // sequence.
            if (victim instanceof Enemy) {
                DeathGodDescentCombatHandler.applyRootWithLaunchWithoutMarker(
                        level,
                        victim,
                        sequence.sourceId(),
                        sequence.endTick(),
                        SPEAR_KNOCKUP_HEIGHT,
                        SPEAR_KNOCKUP_VELOCITY,
                        SPEAR_KNOCKUP_TICKS
                );
            }
        }
    }

    /**
     * Projects the point onto the segment, clamps the fraction to the range 0 to 1, and returns
     * the squared distance to that nearest point. For a segment from (0,0,0) to (0,4,0) and the
     * point (1,6,0), the fraction 1.5 clamps to 1, giving 1 + 4 = 5.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        // A segment of near-zero length would divide by almost nothing, so the start point stands
        // in for the whole segment.
        if (lengthSqr < 1.0E-4D) {
            return point.m_82557_(start);
        }
        double projection = point.m_82546_(start).m_82526_(segment) / lengthSqr;
        double clamped = Math.max(0.0D, Math.min(1.0D, projection));
        return point.m_82557_(start.m_82549_(segment.m_82490_(clamped)));
    }

    private static void processSequences() {
        Iterator<Map.Entry<UUID, PolarSequence>> iterator = ACTIVE_SEQUENCES.entrySet().iterator();
        while (iterator.hasNext()) {
            PolarSequence sequence = iterator.next().getValue();
            ServerLevel level = sequence.level();
            // If the level's server is null or fails its m_130010_ check, the sequence is dropped
            // and its roots released, without the finishing effects.
            if (level.m_7654_() == null || !level.m_7654_().m_130010_()) {
                DeathGodDescentCombatHandler.clearRoots(sequence.sourceId());
                iterator.remove();
                continue;
            }

            long now = level.m_46467_();
            long elapsed = now - sequence.startTick();
            // A negative elapsed time skips the sequence this tick without removing it.
            if (elapsed < 0L) {
                continue;
            }
            if (now >= sequence.endTick()) {
                finishSequence(sequence);
                DeathGodDescentCombatHandler.clearRoots(sequence.sourceId());
                iterator.remove();
                continue;
            }

            long remaining = sequence.endTick() - now;
            // Sequences triggered during the tick render at elapsed 0, because triggers happen
            // before this END-phase pass. Renders follow at elapsed 4 through 36, ten in all, and
            // the sequence finishes at 40.
            if (elapsed % RENDER_INTERVAL_TICKS == 0L) {
                renderSpears(sequence, remaining);
            }
        }
    }

    private static void renderSpears(PolarSequence sequence, long remainingTicks) {
        // At elapsed 32 there are 8 ticks left, so progress is 1 - 8/12 ≈ 0.33 and keepChance ≈
        // 0.69. At elapsed 36, with 4 left, keepChance ≈ 0.39. keepChance never falls below 0.08.
        double dissolveProgress = remainingTicks >= DISSOLVE_DURATION_TICKS
                ? 0.0D
                : 1.0D - remainingTicks / (double) DISSOLVE_DURATION_TICKS;
        double keepChance = 1.0D - dissolveProgress * 0.92D;
        long renderFrame = sequence.level().m_46467_() / RENDER_INTERVAL_TICKS;
        for (int spearIndex = 0; spearIndex < sequence.spears().size(); spearIndex++) {
            // The parity of the frame number picks the even- or odd-indexed spears, so each frame
            // draws 15 of the 30.
            if ((spearIndex & 1) != (int) (renderFrame & 1L)) {
                continue;
            }
            Spear spear = sequence.spears().get(spearIndex);
            renderSpear(sequence.level(), spear, spearIndex, keepChance);
        }
    }

    private static void renderSpear(ServerLevel level, Spear spear, int spearIndex, double keepChance) {
        Vec3 segment = spear.tip().m_82546_(spear.base());
        double length = segment.m_82553_();
        if (length < 0.001D) {
            return;
        }

        Vec3 direction = segment.m_82490_(1.0D / length);
        // side and up form an orthonormal frame around the shaft for the spiral and band offsets;
        // the fallback covers a direction that is parallel to world up.
        Vec3 side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 0.001D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.m_82541_();
        Vec3 up = side.m_82537_(direction).m_82541_();

        // The head length is 18% of the spear, clamped to between 0.65 and 1.15; a 6.5-block spear
        // gives 1.17, clamped to 1.15.
        double headLength = Math.min(1.15D, Math.max(0.65D, length * 0.18D));
        Vec3 headBase = spear.tip().m_82546_(direction.m_82490_(headLength));
        // Points along the shaft are about 0.28 apart; a 5.35-block shaft needs ceil(19.1) = 20
        // steps, drawing 21 points.
        int steps = Math.max(1, (int) Math.ceil(spear.base().m_82554_(headBase) / 0.28D));
        for (int step = 0; step <= steps; step++) {
            // During the dissolve each point is skipped independently, so the spears flicker out
            // instead of shortening.
            if (keepChance < 1.0D && level.f_46441_.m_188500_() > keepChance) {
                continue;
            }
            double progress = (double) step / steps;
            Vec3 point = spear.base().m_165921_(headBase, progress);
            sendParticles(level, ModParticles.POLAR_SPEAR.get(), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.025D, 0.025D, 0.025D, 0.0D);
            // Even steps add one point on a spiral of radius 0.32 whose angle advances 0.12 per
            // step.
            if ((step & 1) == 0) {
                double angle = spear.phase() + step * 0.12D;
                Vec3 crossPoint = point.m_82549_(side.m_82490_(Math.cos(angle) * 0.32D)).m_82549_(up.m_82490_(Math.sin(angle) * 0.32D));
                sendParticles(level, ModParticles.POLAR_SPEAR_CORE.get(), crossPoint.f_82479_, crossPoint.f_82480_, crossPoint.f_82481_, 1, 0.015D, 0.015D, 0.015D, 0.0D);
            }
            // Every eighth step adds a ring of four points at quarter turns, radius 0.44.
            if (step % 8 == 0) {
                for (int band = 0; band < 4; band++) {
                    double angle = spear.phase() + band * Math.PI * 0.5D;
                    Vec3 bandPoint = point.m_82549_(side.m_82490_(Math.cos(angle) * 0.44D)).m_82549_(up.m_82490_(Math.sin(angle) * 0.44D));
                    sendParticles(level, ModParticles.POLAR_SPEAR.get(), bandPoint.f_82479_, bandPoint.f_82480_, bandPoint.f_82481_, 1, 0.012D, 0.012D, 0.012D, 0.0D);
                }
            }
        }

        renderHeavySpearHead(level, spear, side, up, headBase, keepChance);
    }

    // Draws the spear head as a dense particle silhouette with a collar ring at its base.
    private static void renderHeavySpearHead(
            ServerLevel level,
            Spear spear,
            Vec3 side,
            Vec3 up,
            Vec3 headBase,
            double keepChance
    ) {
        int steps = 8;
        for (int step = 0; step <= steps; step++) {
            if (keepChance < 1.0D && level.f_46441_.m_188500_() > keepChance) {
                continue;
            }
            double progress = (double) step / steps;
            // Width grows from 0.06 at the head's base to about 0.336 at step 3 (progress 0.375),
            // then tapers to 0 at the tip by step 8.
            double width = progress < 0.38D
                    ? 0.06D + 0.28D * (progress / 0.38D)
                    : 0.34D * (1.0D - (progress - 0.38D) / 0.62D);
            Vec3 center = headBase.m_165921_(spear.tip(), progress);
            sendParticles(level, ModParticles.POLAR_SPEAR.get(), center.f_82479_ + side.f_82479_ * width, center.f_82480_ + side.f_82480_ * width, center.f_82481_ + side.f_82481_ * width, 1, 0.015D, 0.015D, 0.015D, 0.0D);
            sendParticles(level, ModParticles.POLAR_SPEAR.get(), center.f_82479_ - side.f_82479_ * width, center.f_82480_ - side.f_82480_ * width, center.f_82481_ - side.f_82481_ * width, 1, 0.015D, 0.015D, 0.015D, 0.0D);
            sendParticles(level, ModParticles.POLAR_SPEAR_CORE.get(), center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
        // Six collar points, 60 degrees apart, lie on an ellipse of 0.26 along side by 0.22 along
        // up.
        for (int collar = 0; collar < 6; collar++) {
            double angle = spear.phase() + collar * Math.PI / 3.0D;
            Vec3 point = headBase.m_82549_(side.m_82490_(Math.cos(angle) * 0.26D)).m_82549_(up.m_82490_(Math.sin(angle) * 0.22D));
            sendParticles(level, ModParticles.POLAR_SPEAR_CORE.get(), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.015D, 0.015D, 0.015D, 0.0D);
        }
    }

    private static void playTriggerEffects(PolarSequence sequence) {
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.POLAR_ARMOR_TRIGGER.get(), SoundSource.PLAYERS, 1.15F, 0.74F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_276532_, SoundSource.PLAYERS, 1.35F, 0.62F);
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_, 24, 1.2D, 0.7D, 1.2D, 0.0D);
        // The two wide bursts spread about 8.5 and 8 blocks horizontally, roughly matching where
        // spears land.
        sendParticles(level, ParticleTypes.f_175827_, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_, 100, SPEAR_SPAWN_RADIUS * 0.85D, 1.0D, SPEAR_SPAWN_RADIUS * 0.85D, 0.06D);
        sendParticles(level, ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_, 80, SPEAR_SPAWN_RADIUS * 0.8D, 1.5D, SPEAR_SPAWN_RADIUS * 0.8D, 0.08D);
    }

    private static void finishSequence(PolarSequence sequence) {
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.POLAR_ARMOR_FINISH.get(), SoundSource.PLAYERS, 1.10F, 0.88F);
        // Each spear ends with a burst at its tip, so a finished sequence sends 30 pairs of
        // bursts.
        for (Spear spear : sequence.spears()) {
            sendParticles(level, SPEAR_CYAN, spear.tip().f_82479_, spear.tip().f_82480_, spear.tip().f_82481_, 10, 0.35D, 0.35D, 0.35D, 0.03D);
            sendParticles(level, ModParticles.POLAR_SPEAR_CORE.get(), spear.tip().f_82479_, spear.tip().f_82480_, spear.tip().f_82481_, 4, 0.22D, 0.22D, 0.22D, 0.02D);
        }
    }

    private static void spawnJumpBurst(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        Vec3 center = entity.m_20182_();
        sendParticles(level, SPEAR_CYAN, center.f_82479_, center.f_82480_ + 0.18D, center.f_82481_, 28, 0.48D, 0.08D, 0.48D, 0.02D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.POLAR_ARMOR_SPEAR.get(), SoundSource.PLAYERS, 0.48F, 1.28F);
    }

    /**
     * Each entry is removed before its checks, so a pending drop is attempted only once. A book
     * spawns at the recorded position only if the player is found in the same level, passes
     * m_6084_, and is in a level whose m_46472_ key matches.
     */
    private static void processPendingAcquisitions() {
        var iterator = PENDING_ACQUISITIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingAcquisition pending = iterator.next().getValue();
            iterator.remove();

            ServerLevel level = pending.level();
            Entity entity = level.m_8791_(pending.playerId());
            if (!(entity instanceof Player player) || !player.m_6084_() || !player.m_9236_().m_46472_().equals(level.m_46472_())) {
                continue;
            }

            dropPolarBook(level, pending.position());
        }
    }

    private static void dropPolarBook(ServerLevel level, Vec3 position) {
        // The dropped book always carries the polar enchantment at level 1.
        ItemStack book = EnchantedBookItem.m_41161_(new EnchantmentInstance(ModEnchantments.POLAR_ARMOR_GOD_TECHNIQUE.get(), 1));
        ItemEntity droppedBook = new ItemEntity(level, position.f_82479_, position.f_82480_ + 0.35D, position.f_82481_, book);
        droppedBook.m_32060_();
        level.m_7967_(droppedBook);
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, ModSounds.POLAR_ARMOR_TRIGGER.get(), SoundSource.PLAYERS, 1.50F, 1.18F);
        sendParticles(level, ParticleTypes.f_123767_, position.f_82479_, position.f_82480_ + 0.5D, position.f_82481_, 80, 0.8D, 1.0D, 0.8D, 0.12D);
        sendParticles(level, ParticleTypes.f_123747_, position.f_82479_, position.f_82480_ + 0.5D, position.f_82481_, 10, 0.5D, 0.5D, 0.5D, 0.0D);
    }

    /**
     * Any of the three lookups counts, whether it finds a positive level or just a map entry, so
     * the check passes however the enchantment is stored on the stack.
     */
    private static boolean hasPolarEnchantment(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Enchantment enchantment = ModEnchantments.POLAR_ARMOR_GOD_TECHNIQUE.get();
        return EnchantmentHelper.m_44843_(enchantment, stack) > 0
                || EnchantmentHelper.getTagEnchantmentLevel(enchantment, stack) > 0
                || EnchantmentHelper.m_44831_(stack).containsKey(enchantment);
    }

    /**
     * Requires the f_42483_ item with tag levels of at least 4 in both f_44965_ and f_44967_.
     */
    private static boolean isAcquisitionBoots(ItemStack stack) {
        if (!stack.m_150930_(Items.f_42483_)) {
            return false;
        }
        return EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44965_, stack) >= 4
                && EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44967_, stack) >= 4;
    }

    private static LivingEntity getOwner(ServerLevel level, UUID ownerId) {
        Entity entity = level.m_8791_(ownerId);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Uses a player-type source for players and a mob-type source for other living owners. When
     * the owner cannot be found, it falls back to the owner-less m_269264_ source.
     */
    private static DamageSource damageSource(ServerLevel level, LivingEntity owner) {
        if (owner instanceof Player player) {
            return level.m_269111_().m_269075_(player);
        }
        return owner != null ? level.m_269111_().m_269333_(owner) : level.m_269111_().m_269264_();
    }

    /**
     * Sends to each player in the level separately and skips any player farther than
     * PARTICLE_VIEW_DISTANCE from the emitting point.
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
     * Per-entity air-jump bookkeeping, changed only by tickJumpAbility and queueAirJump.
     */
    private static final class JumpState {
        private int jumpsUsed;
        private int airTicks;
        private boolean wasJumping;
        private boolean jumpQueued;
        private double queuedHorizontalX;
        private double queuedHorizontalZ;
        private boolean hasQueuedHorizontal;
    }

    /**
     * A fixed snapshot of one trigger: where it happened, its damage basis, its tick window and
     * its spears. Nothing is changed after construction.
     */
    private static final class PolarSequence {
        private final ServerLevel level;
        private final UUID ownerId;
        private final UUID sourceId;
        private final Vec3 center;
        private final double attackDamage;
        private final long startTick;
        private final long endTick;
        private final List<Spear> spears;

        private PolarSequence(ServerLevel level, UUID ownerId, UUID sourceId, Vec3 center, double attackDamage, long startTick, long endTick, List<Spear> spears) {
            this.level = level;
            this.ownerId = ownerId;
            this.sourceId = sourceId;
            this.center = center;
            this.attackDamage = attackDamage;
            this.startTick = startTick;
            this.endTick = endTick;
            this.spears = spears;
        }

        private ServerLevel level() {
            return this.level;
        }

        private UUID ownerId() {
            return this.ownerId;
        }

        private UUID sourceId() {
            return this.sourceId;
        }

        private Vec3 center() {
            return this.center;
        }

        private double attackDamage() {
            return this.attackDamage;
        }

        private long startTick() {
            return this.startTick;
        }

        private long endTick() {
            return this.endTick;
        }

        private List<Spear> spears() {
            return this.spears;
        }
    }

    /**
     * The only mutable piece of tick state: advance moves nextStepTick forward and raises step,
     * which starts at 1 so the first frame already has radius 1.
     */
    private static final class LandingShockwave {
        private final ServerLevel level;
        private final Vec3 center;
        private long nextStepTick;
        private int step = 1;

        private LandingShockwave(ServerLevel level, Vec3 center, long startTick) {
            this.level = level;
            this.center = center;
            this.nextStepTick = startTick;
        }

        private ServerLevel level() {
            return this.level;
        }

        private Vec3 center() {
            return this.center;
        }

        private long nextStepTick() {
            return this.nextStepTick;
        }

        private int step() {
            return this.step;
        }

        private void advance(long nextTick) {
            this.nextStepTick = nextTick;
            this.step++;
        }
    }

    /**
     * Endpoints and direction of a spear fixed at creation, plus its particle rotation phase.
     */
    private record Spear(Vec3 base, Vec3 tip, Vec3 direction, double phase) {
    }

    /**
     * The level, player id and fall position captured when the fall was reported, used one server
     * tick later.
     */
    private record PendingAcquisition(ServerLevel level, UUID playerId, Vec3 position) {
    }
}
