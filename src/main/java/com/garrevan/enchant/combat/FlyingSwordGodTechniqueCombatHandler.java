/*
 * Adds a chance-based flying blade to a player's direct hits. When the held item carries
 * FLYING_SWORD_GOD_TECHNIQUE, a 15% roll spawns a FlyingSwordEntity near the player and records
 * its state in a shared static list. At the end of each server tick, onServerTick walks that list.
 * It drops swords whose owner or entity is gone or whose 300-tick life is over; the rest either
 * steer along a wobbling orbit around the owner or advance a short straight pierce through a
 * chosen target. Pierce hits go through hurtWithGuard, whose thread-local depth counter makes
 * onLivingDamage ignore them, so strikes never spawn more swords. Death, logout and server-stop
 * events discard the entities and their list entries.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModEntities;
import com.garrevan.enchant.ModParticles;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.compat.CatchemallCompat;
import com.garrevan.enchant.entity.FlyingSwordEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

public final class FlyingSwordGodTechniqueCombatHandler {

    /**
     * A roll from the player's random source below this value spawns a sword, so about 15
     * qualifying hits in 100 trigger one.
     */
    private static final float TRIGGER_CHANCE = 0.150F;
    /**
     * Half the side of the cube, centred on the owner's mid-height, in which findSpawnPosition
     * tries random spawn points.
     */
    private static final double SPAWN_HALF_EXTENT = 3.0D;
    /**
     * Used both as the owner-centred target search range and as the distance past which tickCruise
     * adds a strong pull back toward the owner.
     */
    private static final double MAX_TARGET_RADIUS = 20.0D;
    private static final double MAX_TARGET_RADIUS_SQR = MAX_TARGET_RADIUS * MAX_TARGET_RADIUS;

    /**
     * Lifetime of one sword: 15 seconds at 20 ticks each, giving 300 ticks from the spawn tick to
     * endTick.
     */
    private static final int DURATION_TICKS = 15 * 20;

    /**
     * randomAttackInterval draws uniformly from this value up to MAX_ATTACK_INTERVAL_TICKS
     * inclusive, so the next strike waits 1 to 70 ticks.
     */
    private static final int MIN_ATTACK_INTERVAL_TICKS = 1;

    private static final int MAX_ATTACK_INTERVAL_TICKS = 70;

    /**
     * The pierce goes from start to end in this many progress steps; see tickPierce for how many
     * ticks that takes.
     */
    private static final int PIERCE_TICKS = 5;
    /**
     * The pierce runs this multiple of the start-to-target distance, so it overshoots the target:
     * a target 6 blocks away gives an 11.1-block run.
     */
    private static final double PIERCE_DISTANCE_FACTOR = 1.85D;
    /**
     * Pierce damage is the owner's attribute value times this factor, with a floor of 1; an
     * attribute of 7 gives 35.
     */
    private static final double DAMAGE_MULTIPLIER = 5.0D;
    /**
     * Each victim's box is grown by this margin before the segment test, so a blade passing within
     * 0.85 blocks still counts as a hit.
     */
    private static final double PIERCE_HIT_RADIUS = 0.85D;

    /**
     * Blocks moved per cruise tick; the direction is normalized first, so cruise speed stays
     * constant.
     */
    private static final double FLIGHT_SPEED = 0.62D;
    /**
     * Largest change of heading per cruise tick, about 10.9 degrees.
     */
    private static final double MAX_TURN_RADIANS = 0.19D;
    /**
     * Past this owner distance tickCruise starts blending in an inward push. It reaches full
     * strength 5.5 blocks further out, at 20 blocks.
     */
    private static final double BOUNDARY_TURN_START = 14.5D;
    /**
     * Each sword's base orbit radius is drawn uniformly between this value and FLIGHT_RADIUS_MAX
     * when it spawns.
     */
    private static final double FLIGHT_RADIUS_MIN = 8.0D;
    private static final double FLIGHT_RADIUS_MAX = 16.5D;
    private static final double PARTICLE_VIEW_DISTANCE = 128.0D;
    /**
     * Gap between trail particles along a moved segment; see renderBladePath for the count this
     * gives.
     */
    private static final double PATH_PARTICLE_SPACING = 0.07D;
    /**
     * How far ahead pathClearance tests for blocked space; a result equal to this value counts as
     * fully open.
     */
    private static final double COLLISION_LOOKAHEAD = 3.2D;
    private static final double COLLISION_SAMPLE_STEP = 0.4D;
    /**
     * Each pair is a yaw offset and a pitch offset in radians, applied by offsetDirection to the
     * desired heading to build detour candidates. They are tried in this order, and on equal
     * scores the earlier candidate is kept.
     */
    private static final double[][] COLLISION_DIRECTION_OFFSETS = new double[][] {
            {0.0D, 0.0D},
            {-0.45D, 0.0D}, {0.45D, 0.0D},
            {-0.90D, 0.0D}, {0.90D, 0.0D},
            {0.0D, 0.42D}, {0.0D, -0.42D},
            {-0.70D, 0.35D}, {0.70D, 0.35D},
            {-0.70D, -0.35D}, {0.70D, -0.35D},
            {0.0D, 0.82D}, {0.0D, -0.72D}
    };
    /**
     * Dust colours used in the burst and cue effects, white and a pale gold, each at scale 0.60.
     */
    private static final ParticleOptions SWORD_WHITE = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 0.60F);
    private static final ParticleOptions SWORD_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.48F), 0.60F);

    /**
     * Live swords across all levels and owners. Only the server tick, spawn, clear and stop paths
     * touch it. clearOwnerState removes entries while iterating the list itself.
     */
    private static final List<FlyingSwordState> ACTIVE_SWORDS = new ArrayList<>();
    /**
     * Nesting depth of hurtWithGuard calls on the current thread; a value above zero marks damage
     * as coming from a sword pierce.
     */
    private static final ThreadLocal<Integer> DAMAGE_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Lets other handlers tell whether damage now being dealt comes from a sword pierce on this
     * thread.
     */
    public static boolean isTechniqueDamage() {
        return DAMAGE_DEPTH.get() > 0;
    }

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent event) {
        // Sword damage, and damage flagged by the two other handlers' guards, is skipped here so a
        // technique hit can never roll for a new sword.
        if (event.getAmount() <= 0.0F || DAMAGE_DEPTH.get() > 0
                || TridentMasteryFormationCombatHandler.isFormationDamage()
                || ThousandBladesSwordGodCombatHandler.isTechniqueDamage()) {
            return;
        }

        Entity source = event.getSource().m_7639_();
        Entity directSource = event.getSource().m_7640_();
        // Both the attributing entity and the direct entity of the damage source must be the same
        // server player, and its level must be a ServerLevel.
        if (!(source instanceof ServerPlayer player) || directSource != player
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (!isValidVictim(target, player)) {
            return;
        }

        ItemStack weapon = player.m_21205_();
        // The roll happens only after the enchantment check passes. Values of 0.15 or higher end
        // the handler, so only rolls below 0.15 reach spawnSword.
        if (!hasEnchantment(weapon) || player.m_217043_().m_188501_() >= TRIGGER_CHANCE) {
            return;
        }

        spawnSword(level, player, target);
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // For any dying entity whose level's m_5776_ is false, swords owned by that UUID are
        // discarded; for an entity that owns no swords nothing matches.
        if (!event.getEntity().m_9236_().m_5776_()) {
            clearOwnerState(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clearOwnerState(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase, and only while the server's m_130010_ is
        // true.
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }

        long tick = event.getServer().m_129921_();
        // A copy: a sword's strike may kill another owner, whose death removes that owner's swords from the list.
        Iterator<FlyingSwordState> iterator = new ArrayList<>(ACTIVE_SWORDS).iterator();
        while (iterator.hasNext()) {
            FlyingSwordState state = iterator.next();
            ServerPlayer owner = getOwner(state.level, state.ownerId);
            // getOwner looks the owner up only in the sword's own level, so an owner found in
            // another level or no longer present ends the sword with no burst.
            if (owner == null || !owner.m_6084_() || !state.display.m_6084_()) {
                discardSword(state);
                ACTIVE_SWORDS.remove(state);
                continue;
            }

            // Expiry is checked before movement, so a sword whose endTick is reached mid-pierce
            // stops there and shows the expire burst at its current position.
            if (tick >= state.endTick) {
                spawnExpireBurst(state.level, state.display.m_20182_());
                discardSword(state);
                ACTIVE_SWORDS.remove(state);
                continue;
            }

            tickSword(state, owner, tick);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        for (FlyingSwordState state : ACTIVE_SWORDS) {
            discardSword(state);
        }
        ACTIVE_SWORDS.clear();
        // remove only clears the depth value held by the calling thread.
        DAMAGE_DEPTH.remove();
    }

    private static void spawnSword(ServerLevel level, ServerPlayer owner, LivingEntity primaryTarget) {
        // The entity is placed and given a heading before it is added. If adding fails, the method
        // returns before any state is recorded, so nothing is tracked for it.
        Vec3 spawn = findSpawnPosition(level, owner);
        FlyingSwordEntity display = new FlyingSwordEntity(ModEntities.FLYING_SWORD.get(), level);
        display.m_146884_(spawn);

        Vec3 initialDirection = owner.m_20154_();
        // A near-zero look vector falls back to +Z, so flightDirection always starts as a unit
        // vector that later turn-limiting can work from.
        if (initialDirection.m_82556_() < 0.0001D) {
            initialDirection = new Vec3(0.0D, 0.0D, 1.0D);
        }
        initialDirection = initialDirection.m_82541_();
        display.setFlyingDirection(initialDirection);

        if (!level.m_7967_(display)) {
            return;
        }

        // The start tick comes from the same server counter onServerTick compares against; the
        // level's m_46467_ value is used only when the level has no server.
        long tick = level.m_7654_() != null ? level.m_7654_().m_129921_() : level.m_46467_();
        // Four random phases in [0, 2π) and a random radius give each sword its own orbit shape,
        // so several swords around one owner do not fly in step.
        double phaseA = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        double phaseB = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        double phaseC = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        double phaseD = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        double radius = FLIGHT_RADIUS_MIN + level.f_46441_.m_188500_() * (FLIGHT_RADIUS_MAX - FLIGHT_RADIUS_MIN);
        // The first strike is scheduled 1 to 70 ticks after spawn; endTick is always spawn plus
        // 300.
        ACTIVE_SWORDS.add(new FlyingSwordState(level, owner.m_20148_(), primaryTarget.m_20148_(),
                display, initialDirection, phaseA, phaseB, phaseC, phaseD, radius,
                tick + randomAttackInterval(level), tick + DURATION_TICKS));
        spawnSpawnBurst(level, spawn);
        level.m_6263_(null, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                ModSounds.THOUSAND_BLADES_READY.get(), SoundSource.PLAYERS, 0.80F, 1.42F);
    }

    private static void tickSword(FlyingSwordState state, ServerPlayer owner, long tick) {
        // While a pierce runs, cruise steering and target search are both skipped.
        if (state.piercing) {
            tickPierce(state, owner, tick);
            return;
        }

        tickCruise(state, owner, tick);

        // When the attack time has passed but findTarget finds nothing, nextAttackTick is left
        // unchanged. The search then repeats every tick until a target appears.
        if (tick < state.nextAttackTick) {
            return;
        }

        LivingEntity target = findTarget(state, owner);
        if (target == null) {
            return;
        }

        startPierce(state, owner, target, tick);
    }

    /**
     * Builds one steering vector from four layers in order: orbit point, sideways weave, soft
     * boundary push and hard outer pull. It then lets chooseOpenFlightDirection apply the turn
     * limit and obstacle avoidance before moving FLIGHT_SPEED blocks.
     */
    private static void tickCruise(FlyingSwordState state, ServerPlayer owner, long tick) {
        Vec3 previous = state.display.m_20182_();
        // The orbit centre sits at 55% of the owner's height above its position.
        Vec3 ownerCenter = owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.55D, 0.0D);
        Vec3 toOwner = ownerCenter.m_82546_(previous);
        double ownerDistance = toOwner.m_82553_();

        Vec3 desired = cruiseTarget(state, ownerCenter, previous, tick).m_82546_(previous);

        if (desired.m_82556_() < 0.0001D) {
            // If the orbit point coincides with the sword, it heads for the owner; if that is also
            // zero length, it keeps its current heading.
            desired = toOwner.m_82556_() > 0.0001D ? toOwner : state.flightDirection;
        }

        // The weave axis is the cross product of the heading with world up. When the heading is
        // near vertical that product vanishes, so desired is used instead; if both vanish, no
        // weave is added.
        Vec3 horizontalSide = state.flightDirection.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (horizontalSide.m_82556_() < 0.0001D) {
            horizontalSide = desired.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        }
        if (horizontalSide.m_82556_() > 0.0001D) {
            double time = tick * 0.046D + state.phaseA;
            // The sideways offset is at most 0.28 of the normalized desired vector, which gives an
            // S-shaped path without reversing direction.
            desired = desired.m_82541_().m_82549_(horizontalSide.m_82541_()
                    .m_82490_(Math.sin(time * 2.11D + state.phaseD) * 0.28D));
        }

        // At 17 blocks from the owner, amount = (17 - 14.5) / 5.5 ≈ 0.45. The outward intent is
        // then scaled to about 0.74 and an inward push of about 0.98 is added, so the inward part
        // already dominates.
        double boundaryAmount = clamp((ownerDistance - BOUNDARY_TURN_START) / 5.5D, 0.0D, 1.0D);
        if (boundaryAmount > 0.0D && toOwner.m_82556_() > 0.0001D) {
            Vec3 inward = toOwner.m_82541_();
            desired = desired.m_82541_()
                    .m_82490_(1.0D - boundaryAmount * 0.58D)
                    .m_82549_(inward.m_82490_(boundaryAmount * 2.15D));
        }

        if (ownerDistance > MAX_TARGET_RADIUS && toOwner.m_82556_() > 0.0001D) {
            // Beyond 20 blocks the inward pull grows by 0.42 per extra block; at 25 blocks it adds
            // 2.1 on top of the unit desired vector.
            desired = desired.m_82541_().m_82549_(toOwner.m_82541_().m_82490_((ownerDistance - MAX_TARGET_RADIUS) * 0.42D));
        }

        if (desired.m_82556_() < 0.0001D) {
            desired = state.flightDirection;
        }

        // Speed is constant because the chosen direction is a unit vector, so each cruise tick
        // moves the sword exactly 0.62 blocks.
        Vec3 direction = chooseOpenFlightDirection(state, previous, desired.m_82541_());
        Vec3 current = previous.m_82549_(direction.m_82490_(FLIGHT_SPEED));
        state.display.m_146884_(current);
        state.display.setFlyingDirection(direction);
        state.flightDirection = direction;
        renderBladePath(state.level, previous, current);
    }

    /**
     * The orbit angle moves about 0.046 rad per tick plus a wobble of up to 0.86 rad. The radius
     * swings up to 3.0 blocks either side of flightRadius, and the height ranges from -0.45 to
     * 3.25 above the orbit centre. With a base radius above about 11.5, orbit points can fall past
     * BOUNDARY_TURN_START, where tickCruise's inward push works against them.
     */
    private static Vec3 cruiseTarget(FlyingSwordState state, Vec3 ownerCenter, Vec3 current, long tick) {
        double time = tick * 0.046D + state.phaseA;
        double angle = time + Math.sin(time * 0.41D + state.phaseB) * 0.86D;
        double radius = state.flightRadius
                + Math.sin(time * 1.37D + state.phaseC) * 2.2D
                + Math.cos(time * 0.63D + state.phaseD) * 0.8D;
        double height = 1.4D
                + Math.sin(time * 1.73D + state.phaseB) * 1.35D
                + Math.cos(time * 0.47D + state.phaseC) * 0.50D;

        return new Vec3(
                ownerCenter.f_82479_ + Math.cos(angle) * radius,
                ownerCenter.f_82480_ + height,
                ownerCenter.f_82481_ + Math.sin(angle) * radius);
    }

    /**
     * Returns the target direction unchanged when it is within maxRadians of the current one.
     * Otherwise it rotates the current direction by exactly maxRadians toward it, using Rodrigues'
     * rotation about the axis current × target.
     */
    private static Vec3 limitTurn(Vec3 currentDirection, Vec3 targetDirection, double maxRadians) {
        Vec3 from = currentDirection.m_82541_();
        Vec3 target = targetDirection.m_82541_();
        double dot = clamp(from.m_82526_(target), -1.0D, 1.0D);
        if (dot >= Math.cos(maxRadians)) {
            return target;
        }

        Vec3 axis = from.m_82537_(target);
        // Opposite directions give a near-zero axis, so a perpendicular helper axis is built from
        // world up, or from +Z when the heading is nearly vertical.
        if (axis.m_82556_() < 0.0001D) {
            Vec3 helper = Math.abs(from.f_82480_) > 0.95D ? new Vec3(0.0D, 0.0D, 1.0D)
                    : new Vec3(0.0D, 1.0D, 0.0D);
            axis = from.m_82537_(helper);
        }
        axis = axis.m_82541_();

        double cosine = Math.cos(maxRadians);
        double sine = Math.sin(maxRadians);
        return from.m_82490_(cosine)
                .m_82549_(axis.m_82537_(from).m_82490_(sine))
                .m_82549_(axis.m_82490_(axis.m_82526_(from) * (1.0D - cosine)))
                .m_82541_();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * If the turn-limited desired heading is clear for the full 3.2 blocks, it is used directly.
     * Otherwise it is scored against 13 offset candidates, each turn-limited the same way.
     * Candidates are built from the unlimited desired direction, and all of them are scored
     * against it.
     */
    private static Vec3 chooseOpenFlightDirection(FlyingSwordState state, Vec3 origin, Vec3 desiredDirection) {
        Vec3 currentDirection = state.flightDirection.m_82541_();
        Vec3 desiredTurn = limitTurn(currentDirection, desiredDirection, MAX_TURN_RADIANS);
        double desiredClearance = pathClearance(state, origin, desiredTurn);
        if (desiredClearance >= COLLISION_LOOKAHEAD) {
            return desiredTurn;
        }

        Vec3 bestDirection = desiredTurn;
        // Scoring the plain turn-limited heading first means a candidate must score strictly
        // higher to replace it.
        double bestScore = collisionDirectionScore(desiredDirection, desiredTurn, desiredClearance);
        for (double[] offset : COLLISION_DIRECTION_OFFSETS) {
            Vec3 candidateDesired = offsetDirection(desiredDirection, offset[0], offset[1]);
            Vec3 candidate = limitTurn(currentDirection, candidateDesired, MAX_TURN_RADIANS);
            double clearance = pathClearance(state, origin, candidate);
            double score = collisionDirectionScore(desiredDirection, candidate, clearance);
            if (score > bestScore) {
                bestScore = score;
                bestDirection = candidate;
            }
        }

        return bestDirection;
    }

    /**
     * Clearance weighs 4 per block, alignment with the desired heading up to 8, and vertical drift
     * costs 0.9 per unit of Y difference. A fully clear (3.2) path with alignment 0.9 and no drift
     * scores 12.8 + 7.2 = 20.
     */
    private static double collisionDirectionScore(Vec3 desiredDirection, Vec3 candidate, double clearance) {
        double alignment = clamp(candidate.m_82526_(desiredDirection), -1.0D, 1.0D);
        double verticalPenalty = Math.abs(candidate.f_82480_ - desiredDirection.f_82480_) * 0.90D;
        return clearance * 4.0D + alignment * 8.0D - verticalPenalty;
    }

    /**
     * Moves the sword's own bounding box along the heading in 0.4-block steps up to 3.2, eight
     * samples in all. It returns the last sample distance before the first one for which m_45756_
     * is false: 0 if the first sample fails, 0.8 if the failure is at 1.2. The small epsilon keeps
     * the 3.2 sample from being lost to floating-point drift.
     */
    private static double pathClearance(FlyingSwordState state, Vec3 origin, Vec3 direction) {
        AABB swordBox = state.display.m_20191_();
        for (double distance = COLLISION_SAMPLE_STEP; distance <= COLLISION_LOOKAHEAD + 0.0001D;
                distance += COLLISION_SAMPLE_STEP) {
            Vec3 point = origin.m_82549_(direction.m_82490_(distance));
            AABB movedBox = swordBox.m_82386_(
                    point.f_82479_ - origin.f_82479_,
                    point.f_82480_ - origin.f_82480_,
                    point.f_82481_ - origin.f_82481_);
            if (!state.level.m_45756_(state.display, movedBox)) {
                return Math.max(0.0D, distance - COLLISION_SAMPLE_STEP);
            }
        }
        return COLLISION_LOOKAHEAD;
    }

    /**
     * Rotates the horizontal part of the heading by yawOffset and sets the pitch to the current
     * pitch plus pitchOffset. The new pitch is clamped to ±1.25 rad, so candidates never point
     * straight up or down.
     */
    private static Vec3 offsetDirection(Vec3 direction, double yawOffset, double pitchOffset) {
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (horizontal.m_82556_() < 0.0001D) {
            // A vertical heading has no horizontal part, so +X stands in for it; the yaw offset
            // then turns from that axis.
            horizontal = new Vec3(1.0D, 0.0D, 0.0D);
        }
        horizontal = horizontal.m_82541_();

        double horizontalLength = Math.sqrt(direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_);
        double currentPitch = Math.atan2(direction.f_82480_, horizontalLength);
        double nextPitch = clamp(currentPitch + pitchOffset, -1.25D, 1.25D);

        double cosYaw = Math.cos(yawOffset);
        double sinYaw = Math.sin(yawOffset);
        Vec3 yawedHorizontal = new Vec3(
                horizontal.f_82479_ * cosYaw - horizontal.f_82481_ * sinYaw,
                0.0D,
                horizontal.f_82479_ * sinYaw + horizontal.f_82481_ * cosYaw);
        double cosPitch = Math.cos(nextPitch);
        return new Vec3(
                yawedHorizontal.f_82479_ * cosPitch,
                Math.sin(nextPitch),
                yawedHorizontal.f_82481_ * cosPitch).m_82541_();
    }

    private static int randomAttackInterval(ServerLevel level) {
        // The bound passed is 70, giving 0..69 plus the minimum of 1, so intervals run from 1 to
        // 70 ticks inclusive.
        return MIN_ATTACK_INTERVAL_TICKS + level.f_46441_.m_188503_(
                MAX_ATTACK_INTERVAL_TICKS - MIN_ATTACK_INTERVAL_TICKS + 1);
    }

    /**
     * Aims at the centre of the target's bounding box. If the sword is already there, the owner's
     * look vector is used instead, and +Z if that is zero too. The next attack is scheduled here
     * at the start of the pierce, so the wait includes the pierce itself.
     */
    private static void startPierce(FlyingSwordState state, ServerPlayer owner, LivingEntity target, long tick) {
        Vec3 start = state.display.m_20182_();
        Vec3 targetCenter = target.m_20191_().m_82399_();
        Vec3 delta = targetCenter.m_82546_(start);
        double distance = delta.m_82553_();
        Vec3 direction = distance > 0.0001D ? delta.m_82490_(1.0D / distance) : owner.m_20154_();
        if (direction.m_82556_() < 0.0001D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }
        direction = direction.m_82541_();

        state.piercing = true;
        state.flightDirection = direction;
        state.display.setFlyingDirection(direction);
        state.pierceStart = start;
        state.pierceEnd = start.m_82549_(direction.m_82490_(distance * PIERCE_DISTANCE_FACTOR));
        state.lastPiercePosition = start;
        state.pierceStartTick = tick;
        // Clearing the hit set lets each pierce damage each victim once, even a victim hit by the
        // previous pierce.
        state.hitThisAttack.clear();
        state.nextAttackTick = tick + randomAttackInterval(state.level);
        spawnAttackCue(state.level, start, targetCenter);
        state.level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_,
                ModSounds.THOUSAND_BLADES_STRIKE.get(), SoundSource.PLAYERS, 0.72F, 1.35F);
    }

    private static void tickPierce(FlyingSwordState state, ServerPlayer owner, long tick) {
        // The +1 makes the first call after startPierce already advance. If the tick grows by one
        // per call, the first tickPierce sees elapsed 2 and progress 0.4, and the run finishes on
        // the fourth call.
        int elapsed = (int) (tick - state.pierceStartTick) + 1;
        double progress = Math.min(1.0D, elapsed / (double) PIERCE_TICKS);
        Vec3 previous = state.lastPiercePosition;
        Vec3 current = state.pierceStart.m_165921_(state.pierceEnd, progress);
        state.lastPiercePosition = current;
        state.display.m_6034_(current.f_82479_, current.f_82480_, current.f_82481_);

        // Only the segment moved this tick is tested, so over the whole pierce the segments cover
        // the full start-to-end line exactly once.
        if (damagePath(state.level, owner, previous, current, state.hitThisAttack)) {
            spawnHitBurst(state.level, current);
        }
        renderBladePath(state.level, previous, current);

        // After the pierce the sword keeps the pierce heading, so the next cruise tick turns away
        // from it gradually under the turn limit.
        if (progress >= 1.0D) {
            state.piercing = false;
            Vec3 pierceDirection = state.pierceEnd.m_82546_(state.pierceStart);
            if (pierceDirection.m_82556_() > 0.0001D) {
                state.flightDirection = pierceDirection.m_82541_();
                state.display.setFlyingDirection(state.flightDirection);
            }
        }
    }

    /**
     * Keeps the current target while it is still a valid victim within 20 blocks of the owner.
     * Otherwise it picks the nearest valid victim to the owner and makes that the new primary
     * target.
     */
    private static LivingEntity findTarget(FlyingSwordState state, ServerPlayer owner) {
        Entity primary = state.level.m_8791_(state.primaryTargetId);
        if (primary instanceof LivingEntity living && isValidVictim(living, owner)
                && living.m_20280_(owner) <= MAX_TARGET_RADIUS_SQR) {
            return living;
        }

        LivingEntity nearest = null;
        double nearestDistanceSqr = MAX_TARGET_RADIUS_SQR;
        // The search box is a cube, so its corners reach beyond 20 blocks; the strict
        // squared-distance test against 400 drops anything outside the sphere.
        AABB searchArea = owner.m_20191_().m_82400_(MAX_TARGET_RADIUS);
        for (LivingEntity candidate : state.level.m_6443_(LivingEntity.class, searchArea,
                entity -> isValidVictim(entity, owner))) {
            double distanceSqr = candidate.m_20280_(owner);
            if (distanceSqr < nearestDistanceSqr) {
                nearest = candidate;
                nearestDistanceSqr = distanceSqr;
            }
        }

        if (nearest != null) {
            state.primaryTargetId = nearest.m_20148_();
        }
        return nearest;
    }

    private static boolean damagePath(ServerLevel level, ServerPlayer owner, Vec3 start, Vec3 end,
            Set<UUID> hitThisAttack) {
        // A zero-length step cannot hit anything, which also avoids a degenerate segment test.
        if (start.m_82557_(end) < 0.0001D) {
            return false;
        }

        AABB area = new AABB(start, end).m_82400_(PIERCE_HIT_RADIUS);
        boolean hitAny = false;
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, area,
                entity -> isValidVictim(entity, owner))) {
            // The first test is a broad box around the whole segment; this test clips the segment
            // against each victim's grown box. hitThisAttack.add returns false for a repeat, so
            // the same victim is never damaged twice in one pierce.
            if (!victim.m_20191_().m_82400_(PIERCE_HIT_RADIUS).m_82371_(start, end).isEmpty()
                    && hitThisAttack.add(victim.m_20148_())) {
                // The owner's attribute is read at hit time, so changing the held item during a
                // pierce changes later hits.
                float damage = Math.max(1.0F, (float) (owner.m_21133_(Attributes.f_22281_) * DAMAGE_MULTIPLIER));
                hurtWithGuard(level.m_269111_().m_269075_(owner), victim, damage);
                hitAny = true;
            }
        }
        return hitAny;
    }

    /**
     * Raises the depth only around the hurt call and always restores it, even if the call throws.
     * At the outermost level the thread-local entry is removed instead of being set back to 0.
     */
    private static void hurtWithGuard(DamageSource source, LivingEntity victim, float damage) {
        int previousDepth = DAMAGE_DEPTH.get();
        DAMAGE_DEPTH.set(previousDepth + 1);
        try {
            // f_19802_ is zeroed on the victim before each sword hit.
            victim.f_19802_ = 0;
            victim.m_6469_(source, damage);
        } finally {
            if (previousDepth == 0) {
                DAMAGE_DEPTH.remove();
            } else {
                DAMAGE_DEPTH.set(previousDepth);
            }
        }
    }

    private static Vec3 findSpawnPosition(ServerLevel level, ServerPlayer owner) {
        Vec3 center = owner.m_20182_().m_82520_(0.0D, owner.m_20206_() * 0.50D, 0.0D);
        // Up to 32 random points in a 6-block cube around the owner's mid-height are tried. The
        // first for which m_45772_ is true on a 0.7-block box wins; if none pass, the point 1
        // block above centre is used unchecked.
        for (int attempt = 0; attempt < 32; attempt++) {
            Vec3 candidate = center.m_82520_(
                    (level.f_46441_.m_188500_() * 2.0D - 1.0D) * SPAWN_HALF_EXTENT,
                    (level.f_46441_.m_188500_() * 2.0D - 1.0D) * SPAWN_HALF_EXTENT,
                    (level.f_46441_.m_188500_() * 2.0D - 1.0D) * SPAWN_HALF_EXTENT);
            if (level.m_45772_(new AABB(candidate, candidate).m_82400_(0.35D))) {
                return candidate;
            }
        }
        return center.m_82520_(0.0D, 1.0D, 0.0D);
    }

    private static void renderBladePath(ServerLevel level, Vec3 start, Vec3 end) {
        double length = start.m_82554_(end);
        // A 0.62-block move gives ceil(0.62 / 0.07) = 9 intervals and 10 particles. Both ends are
        // drawn, so consecutive segments each put a particle at their shared point.
        int intervals = Math.max(1, (int) Math.ceil(length / PATH_PARTICLE_SPACING));
        for (int index = 0; index <= intervals; index++) {
            Vec3 point = start.m_165921_(end, index / (double) intervals);
            sendParticles(level, ModParticles.FLYING_SWORD_TRAIL.get(), point, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnSpawnBurst(ServerLevel level, Vec3 center) {
        sendParticles(level, ParticleTypes.f_123810_, center, 18, 0.24D, 0.24D, 0.24D, 0.025D);
        sendParticles(level, SWORD_GOLD, center, 12, 0.30D, 0.30D, 0.30D, 0.0D);
        sendParticles(level, SWORD_WHITE, center, 12, 0.24D, 0.24D, 0.24D, 0.0D);
    }

    private static void spawnAttackCue(ServerLevel level, Vec3 start, Vec3 target) {
        sendParticles(level, SWORD_GOLD, start, 8, 0.13D, 0.13D, 0.13D, 0.0D);
        sendParticles(level, ParticleTypes.f_123808_, target, 14, 0.22D, 0.22D, 0.22D, 0.06D);
    }

    private static void spawnHitBurst(ServerLevel level, Vec3 center) {
        sendParticles(level, ParticleTypes.f_123808_, center, 8, 0.16D, 0.16D, 0.16D, 0.04D);
        sendParticles(level, SWORD_GOLD, center, 4, 0.12D, 0.12D, 0.12D, 0.0D);
    }

    private static void spawnExpireBurst(ServerLevel level, Vec3 center) {
        sendParticles(level, ParticleTypes.f_123810_, center, 14, 0.28D, 0.28D, 0.28D, 0.02D);
        sendParticles(level, SWORD_WHITE, center, 8, 0.20D, 0.20D, 0.20D, 0.0D);
    }

    private static void sendParticles(ServerLevel level, ParticleOptions particle, Vec3 center, int count,
            double xDist, double yDist, double zDist, double speed) {
        // Each nearby player gets the packet on its own; only players within 128 blocks (squared
        // 16384) of the effect centre receive it.
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(center.f_82479_, center.f_82480_, center.f_82481_) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, center.f_82479_, center.f_82480_, center.f_82481_,
                        count, xDist, yDist, zDist, speed);
            }
        }
    }

    /**
     * Excludes the owner, anything failing m_6084_ or passing m_20147_, captured pets, entities
     * for which m_7307_ is true with the owner, and tamed tamable animals. Target search and hit
     * tests both use it.
     */
    private static boolean isValidVictim(LivingEntity entity, ServerPlayer owner) {
        return entity != owner
                && entity.m_6084_()
                && !entity.m_20147_()
                && !CatchemallCompat.isCapturedPet(entity)
                && !entity.m_7307_(owner)
                && !(entity instanceof TamableAnimal tamable && tamable.m_21824_());
    }

    /**
     * An empty stack never qualifies. Otherwise any of three lookups finding the enchantment is
     * enough.
     */
    private static boolean hasEnchantment(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Enchantment enchantment = ModEnchantments.FLYING_SWORD_GOD_TECHNIQUE.get();
        return EnchantmentHelper.getTagEnchantmentLevel(enchantment, stack) > 0
                || EnchantmentHelper.m_44843_(enchantment, stack) > 0
                || EnchantmentHelper.m_44831_(stack).containsKey(enchantment);
    }

    private static ServerPlayer getOwner(ServerLevel level, UUID ownerId) {
        Entity entity = level.m_8791_(ownerId);
        return entity instanceof ServerPlayer player ? player : null;
    }

    /**
     * Uses the list's own iterator so entries can be removed while walking it; any number of
     * swords with that owner go in one pass.
     */
    private static void clearOwnerState(UUID ownerId) {
        Iterator<FlyingSwordState> iterator = ACTIVE_SWORDS.iterator();
        while (iterator.hasNext()) {
            FlyingSwordState state = iterator.next();
            if (state.ownerId.equals(ownerId)) {
                discardSword(state);
                iterator.remove();
            }
        }
    }

    /**
     * Discarding is skipped for an entity that already fails m_6084_, so repeat calls on one state
     * do nothing further.
     */
    private static void discardSword(FlyingSwordState state) {
        if (state.display.m_6084_()) {
            state.display.m_146870_();
        }
    }

    /**
     * Mutable per-sword record kept in ACTIVE_SWORDS. It pairs the display entity with its
     * steering and attack timing. While piercing is true, the pierce fields drive movement and
     * flightDirection is the fixed pierce heading.
     */
    private static final class FlyingSwordState {
        private final ServerLevel level;
        private final UUID ownerId;
        /**
         * Updated by findTarget when the sword switches to a new nearest victim.
         */
        private UUID primaryTargetId;
        private final FlyingSwordEntity display;
        /**
         * Kept as a unit vector; each cruise tick's turn limit is measured from it.
         */
        private Vec3 flightDirection;
        private final double phaseA;
        private final double phaseB;
        private final double phaseC;
        private final double phaseD;
        private final double flightRadius;
        /**
         * Server tick at or after which the next target search and strike may begin.
         */
        private long nextAttackTick;
        private final long endTick;
        private boolean piercing;
        private Vec3 pierceStart = Vec3.f_82478_;
        private Vec3 pierceEnd = Vec3.f_82478_;
        private Vec3 lastPiercePosition = Vec3.f_82478_;
        /**
         * Server tick the current pierce began on; tickPierce measures progress from it.
         */
        private long pierceStartTick;
        /**
         * UUIDs already damaged during the current pierce; startPierce clears it.
         */
        private final Set<UUID> hitThisAttack = new HashSet<>();

        private FlyingSwordState(ServerLevel level, UUID ownerId, UUID primaryTargetId,
                FlyingSwordEntity display, Vec3 flightDirection, double phaseA, double phaseB,
                double phaseC, double phaseD, double flightRadius, long nextAttackTick, long endTick) {
            this.level = level;
            this.ownerId = ownerId;
            this.primaryTargetId = primaryTargetId;
            this.display = display;
            this.flightDirection = flightDirection;
            this.phaseA = phaseA;
            this.phaseB = phaseB;
            this.phaseC = phaseC;
            this.phaseD = phaseD;
            this.flightRadius = flightRadius;
            this.nextAttackTick = nextAttackTick;
            this.endTick = endTick;
        }
    }
}
