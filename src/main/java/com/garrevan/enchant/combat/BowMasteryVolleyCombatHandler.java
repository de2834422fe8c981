/*
 * Gives enchanted bow shots a delayed volley of homing light beams, all on the server. A bow
 * release stores a short-lived pending shot for the player. The next arrow that joins the level
 * for that player claims it: the arrow is tagged and, unless the bow has a god technique, sped up
 * and hidden, and up to five orbs with beams are placed around the shooter. The impact handler
 * records where the arrow landed, and each server tick then updates orbs, tracked arrows and beams
 * in that order. All state sits in static maps and lists keyed by player or arrow UUID, and these
 * are emptied when the server stops.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModParticles;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.compat.CatchemallCompat;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds no instance fields, so every registered instance of the handler reads and writes the same
 * static collections below.
 */
public final class BowMasteryVolleyCombatHandler {
	/**
	 * Persistent-data flag marking an arrow as part of a volley; only arrows with this flag are
	 * handled on impact.
	 */
	private static final String VOLLEY_ARROW_TAG = "garrevan_bow_volley_arrow";
	/**
	 * Set on the first handled impact so that any further impact events from the same arrow are
	 * ignored.
	 */
	private static final String VOLLEY_IMPACT_HANDLED_TAG = "garrevan_bow_volley_impact_handled";
	/**
	 * Marks the display arrow placed after a block hit, so that neither the join handler nor the
	 * impact handler ever treats it as a volley shot.
	 */
	private static final String VOLLEY_LANDED_ARROW_TAG = "garrevan_bow_volley_landed_arrow";

	/**
	 * Applied to the arrow's initial velocity only for converted shots, so a release speed of 3.0
	 * becomes 6.0.
	 */
	private static final double SPEED_MULTIPLIER = 2.0;
	private static final double ORB_SPAWN_RADIUS = 2.0;
	private static final int COOP_BEAM_COUNT_PER_SHOT = 5;
	/**
	 * Random tries per orb; if all of them collide, that orb and its beam are skipped.
	 */
	private static final int ORB_SAFE_ATTEMPTS = 32;
	private static final double ORB_COLLISION_HALF_SIZE = 0.24;
	private static final double COOP_BEAM_MIN_SPEED = 1.0;
	private static final double COOP_BEAM_SPEED_MULTIPLIER = 1.08;
	private static final double COOP_BEAM_HITBOX_INFLATION = 0.45;
	private static final double COOP_BEAM_HIT_ASSIST_RADIUS = 0.9;
	/**
	 * Beam i (from 0) waits (i + 1) * 3 ticks, so five beams launch after 3, 6, 9, 12 and 15
	 * ticks.
	 */
	private static final int COOP_BEAM_DELAY_STEP_TICKS = 3;
	private static final double COOP_BEAM_TARGET_RADIUS = 10.0;
	private static final double COOP_BEAM_LOITER_RADIUS = 7.0;
	private static final double COOP_BEAM_APPROACH_RADIUS = 18.0;
	/**
	 * Turn rates are fractions of beam speed and cap how much the velocity may change in one tick;
	 * the minimum applies while a beam has no target.
	 */
	private static final double COOP_BEAM_MIN_TURN_RATE = 0.18;
	private static final double COOP_BEAM_TARGET_TURN_RATE = 0.72;
	private static final double COOP_BEAM_MAX_TURN_RATE = 1.12;
	/**
	 * Counts only ticks in which a beam actually moved, because the delay phase does not increment
	 * the counter.
	 */
	private static final int COOP_BEAM_MAX_LIFETIME_TICKS = 200;
	/**
	 * Ticks after release during which a joining arrow may still claim the pending shot.
	 */
	private static final int PENDING_SHOT_TICKS = 5;
	private static final double PARTICLE_VIEW_DISTANCE = 128.0;
	private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);

	/**
	 * Keyed by player UUID, so a later release overwrites an earlier shot that no arrow has
	 * claimed yet.
	 */
	private static final Map<UUID, PendingShot> PENDING_SHOTS = new ConcurrentHashMap<>();
	/**
	 * Keyed by arrow UUID, which also serves as the shot id stored on that shot's beams.
	 */
	private static final Map<UUID, VolleyArrow> ACTIVE_ARROWS = new ConcurrentHashMap<>();
	/**
	 * Landing point per shot id; its presence is what lets beams lock onto targets.
	 */
	private static final Map<UUID, Vec3> ARROW_LANDING_POINTS = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write lists are walked by index so that entries can be removed in the middle of a
	 * pass.
	 */
	private static final List<CoopBeam> ACTIVE_COOP_BEAMS = new CopyOnWriteArrayList<>();
	private static final List<LightOrb> ACTIVE_ORBS = new CopyOnWriteArrayList<>();

	/**
	 * Runs before the arrow exists and only records the look direction, the expiry tick and
	 * whether a god technique is on the bow.
	 */
	@SubscribeEvent
	public void onArrowLoose(ArrowLooseEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| player.level().isClientSide
				|| !event.hasAmmo()
				|| !(event.getBow().getItem() instanceof BowItem)
				|| getEnchantmentLevel(event.getBow()) <= 0) {
			return;
		}

		// A near-zero look vector cannot be normalized, so no pending shot is made for it.
		Vec3 direction = player.getLookAngle();
		if (direction.lengthSqr() < 1.0E-4D) {
			return;
		}

		PENDING_SHOTS.put(player.getUUID(), new PendingShot(
				player.serverLevel(),
				direction.normalize(),
				player.level().getGameTime() + PENDING_SHOT_TICKS,
				hasBowGodTechnique(event.getBow())));
	}

	/**
	 * Turns the first fresh, non-crossbow arrow owned by a player with a pending shot into a
	 * volley shot and launches its beams.
	 */
	@SubscribeEvent
	public void onEntityJoinLevel(EntityJoinLevelEvent event) {
		// Arrows reloaded from disk and the display arrows are excluded, so neither can consume a
		// pending shot.
		if (event.loadedFromDisk()
				|| !(event.getLevel() instanceof ServerLevel level)
				|| !(event.getEntity() instanceof AbstractArrow arrow)
				|| arrow.getPersistentData().getBoolean(VOLLEY_LANDED_ARROW_TAG)
				|| arrow.shotFromCrossbow()
				|| !(arrow.getOwner() instanceof ServerPlayer owner)) {
			return;
		}

		// Removing the entry consumes it, so only the first matching arrow gets a volley; an
		// expired or wrong-level shot is also dropped here.
		PendingShot pendingShot = PENDING_SHOTS.remove(owner.getUUID());
		if (pendingShot == null
				|| pendingShot.level() != level
				|| level.getGameTime() > pendingShot.expiresAt()) {
			return;
		}

		Vec3 initialVelocity = arrow.getDeltaMovement();
		// Falls back to the stored look direction when the arrow joins with almost no motion.
		Vec3 direction = initialVelocity.lengthSqr() > 1.0E-4D ? initialVelocity.normalize() : pendingShot.direction();
		// God-technique bows keep their arrow visible and at its own speed; only the beams are
		// added.
		boolean converted = !pendingShot.bowGodTechnique();
		Vec3 shotVelocity = converted ? initialVelocity.scale(SPEED_MULTIPLIER) : initialVelocity;
		// The critical flag is read before conversion clears it, so the beams still get the
		// critical bonus.
		boolean critical = arrow.isCritArrow();
		arrow.getPersistentData().putBoolean(VOLLEY_ARROW_TAG, true);

		if (converted) {
			arrow.setDeltaMovement(shotVelocity);
			arrow.setInvisible(true);
			arrow.setCritArrow(false);
			arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
		}

		// Beam damage is base damage times shot speed, plus half again on a critical; for example
		// base 2.0 at speed 6.0 gives 12.0, or 18.0 on a critical.
		double shotDamage = Math.max(0.0D, arrow.getBaseDamage() * shotVelocity.length());
		if (critical) {
			shotDamage *= 1.5D;
		}
		ACTIVE_ARROWS.put(arrow.getUUID(), new VolleyArrow(level, owner.getUUID(), arrow.getUUID(), arrow.position(), converted));
		spawnVolleyOrbs(level, owner, arrow.getUUID(), direction, shotVelocity.length(), shotDamage);
	}

	/**
	 * Handles only the first impact of a tagged volley arrow, then stops tracking it.
	 */
	@SubscribeEvent
	public void onProjectileImpact(ProjectileImpactEvent event) {
		if (!(event.getProjectile() instanceof AbstractArrow arrow)
				|| !(arrow.level() instanceof ServerLevel level)
				|| !arrow.getPersistentData().getBoolean(VOLLEY_ARROW_TAG)
				|| arrow.getPersistentData().getBoolean(VOLLEY_IMPACT_HANDLED_TAG)
				|| arrow.getPersistentData().getBoolean(VOLLEY_LANDED_ARROW_TAG)) {
			return;
		}

		// The flag is set before any other work, so a repeated impact event cannot start a second
		// landing.
		arrow.getPersistentData().putBoolean(VOLLEY_IMPACT_HANDLED_TAG, true);
		Vec3 impactPoint = event.getRayTraceResult().getLocation();
		if (impactPoint != null) {
			// A landing point is stored only while beams of this shot exist, so no entry is left
			// without a beam to remove it.
			if (hasCoopBeams(arrow.getUUID())) {
				ARROW_LANDING_POINTS.put(arrow.getUUID(), impactPoint);
			}
			// Only converted arrows are invisible; on a block hit they get a visible arrow at the
			// impact point.
			if (arrow.isInvisible() && event.getRayTraceResult().getType() == HitResult.Type.BLOCK) {
				spawnLandedArrow(level, arrow, impactPoint);
			}
		}
		ACTIVE_ARROWS.remove(arrow.getUUID());
	}

	/**
	 * Orbs, then arrows, then beams, so beams steer toward the arrow position recorded in the same
	 * tick.
	 */
	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !event.getServer().isRunning()) {
			return;
		}

		processLightOrbs();
		processVolleyArrows();
		processCoopBeams();
	}

	/**
	 * Empties every shared collection so that no level or entity references outlive the server.
	 */
	@SubscribeEvent
	public void onServerStopping(ServerStoppingEvent event) {
		PENDING_SHOTS.clear();
		ACTIVE_ARROWS.clear();
		ARROW_LANDING_POINTS.clear();
		ACTIVE_COOP_BEAMS.clear();
		ACTIVE_ORBS.clear();
	}

	/**
	 * Draws each orb and counts down its life; the index only advances when nothing was removed at
	 * it.
	 */
	private static void processLightOrbs() {
		for (int index = 0; index < ACTIVE_ORBS.size();) {
			LightOrb orb = ACTIVE_ORBS.get(index);
			spawnOrbParticles(orb.level(), orb.position());
			orb.remainingTicks--;
			if (orb.remainingTicks <= 0) {
				ACTIVE_ORBS.remove(index);
			} else {
				index++;
			}
		}
	}

	/**
	 * Draws the trail of converted arrows and ends tracking once the arrow is gone or its owner
	 * has left the level, saving its last position as a landing point.
	 */
	private static void processVolleyArrows() {
		Iterator<Map.Entry<UUID, VolleyArrow>> iterator = ACTIVE_ARROWS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, VolleyArrow> entry = iterator.next();
			VolleyArrow state = entry.getValue();
			Entity entity = state.level().getEntity(state.arrowId());
			if (!(entity instanceof AbstractArrow arrow) || !arrow.isAlive()) {
				recordArrowLanding(state);
				iterator.remove();
				continue;
			}

			// The owner must be online and in the arrow's level; otherwise tracking ends as if the
			// arrow had landed.
			ServerPlayer owner = state.level().getServer() == null ? null
					: state.level().getServer().getPlayerList().getPlayer(state.ownerId());
			if (owner == null || owner.serverLevel() != state.level()) {
				recordArrowLanding(state);
				iterator.remove();
				continue;
			}

			if (state.converted()) {
				// The trail runs from the previous tick's position to the current one, so
				// successive segments join up.
				drawShootingBeamParticles(state.level(), state.lastPosition(), arrow.position());
			}
			state.updatePosition(arrow.position());
		}
	}

	/**
	 * Delayed beams only count down; active beams choose a centre and a target, steer, and move,
	 * and they are removed on a hit or once their lifetime is reached.
	 */
	private static void processCoopBeams() {
		for (int index = 0; index < ACTIVE_COOP_BEAMS.size();) {
			CoopBeam beam = ACTIVE_COOP_BEAMS.get(index);
			if (beam.remainingDelayTicks() > 0) {
				beam.decrementDelayTicks();
				index++;
				continue;
			}

			Vec3 targetCenter = resolveCoopBeamTargetCenter(beam);
			LivingEntity target = resolveCoopBeamTarget(beam, targetCenter);
			beam.setVelocity(nextCoopBeamVelocity(beam, targetCenter, target));
			Vec3 end = beam.position().add(beam.velocity());
			if (!advanceCoopBeam(beam, end)) {
				removeCoopBeam(index);
				continue;
			}

			if (beam.ticks() >= COOP_BEAM_MAX_LIFETIME_TICKS) {
				spawnImpactBurst(beam.level(), beam.position());
				removeCoopBeam(index);
				continue;
			}
			index++;
		}
	}

	/**
	 * Places up to five orbs on the shooter, each paired with a beam whose delay matches the orb's
	 * life, so each orb fades about when its beam launches.
	 */
	private static void spawnVolleyOrbs(
			ServerLevel level,
			ServerPlayer owner,
			UUID shotId,
			Vec3 direction,
			double arrowSpeed,
			double shotDamage) {
		// Beams fly slightly faster than the arrow with a floor of 1.0; speed 6.0 gives 6.48,
		// while speed 0.5 would give 1.0.
		double beamSpeed = Math.max(COOP_BEAM_MIN_SPEED, arrowSpeed * COOP_BEAM_SPEED_MULTIPLIER);
		Vec3 beamDirection = direction.lengthSqr() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
		for (int index = 0; index < COOP_BEAM_COUNT_PER_SHOT; index++) {
			Vec3 position = findSafeOrbPosition(level, owner);
			// A skipped orb does not shift the others, because the delay is based on the loop
			// index.
			if (position == null) {
				continue;
			}
			int delayTicks = (index + 1) * COOP_BEAM_DELAY_STEP_TICKS;
			ACTIVE_ORBS.add(new LightOrb(level, position, delayTicks));
			spawnOrbParticles(level, position);
			ACTIVE_COOP_BEAMS.add(new CoopBeam(
					level,
					owner.getUUID(),
					shotId,
					position,
					beamDirection,
					beamSpeed,
					shotDamage,
					delayTicks,
					level.getRandom()));
		}
	}

	/**
	 * Picks a random point above the shooter inside a sphere of radius 2 around the feet, and
	 * accepts it only if a small cube around it is free of collisions.
	 */
	private static Vec3 findSafeOrbPosition(ServerLevel level, ServerPlayer owner) {
		for (int attempt = 0; attempt < ORB_SAFE_ATTEMPTS; attempt++) {
			// Height of 1.05 to 2.0; the horizontal radius shrinks with it, e.g. a height of 1.6
			// leaves sqrt(4 - 2.56) = 1.2.
			double verticalOffset = 1.05D + level.getRandom().nextDouble() * 0.95D;
			double horizontalRadius = Math.sqrt(Math.max(0.0D, ORB_SPAWN_RADIUS * ORB_SPAWN_RADIUS - verticalOffset * verticalOffset));
			double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
			// Taking the square root of the random value spreads points evenly over the disc area
			// instead of bunching them near the centre.
			double radius = Math.sqrt(level.getRandom().nextDouble()) * horizontalRadius;
			double x = owner.getX() + Math.cos(angle) * radius;
			double y = owner.getY() + verticalOffset;
			double z = owner.getZ() + Math.sin(angle) * radius;
			Vec3 position = new Vec3(x, y, z);
			AABB collisionBox = new AABB(
					x - ORB_COLLISION_HALF_SIZE,
					y - ORB_COLLISION_HALF_SIZE,
					z - ORB_COLLISION_HALF_SIZE,
					x + ORB_COLLISION_HALF_SIZE,
					y + ORB_COLLISION_HALF_SIZE,
					z + ORB_COLLISION_HALF_SIZE);
			if (level.noCollision(collisionBox)) {
				return position;
			}
		}
		return null;
	}

	/**
	 * putIfAbsent keeps an exact impact point already stored by the impact handler rather than
	 * replacing it with the last tick position.
	 */
	private static void recordArrowLanding(VolleyArrow state) {
		if (hasCoopBeams(state.arrowId())) {
			ARROW_LANDING_POINTS.putIfAbsent(state.arrowId(), state.lastPosition());
		}
	}

	// A landing point is kept only while a beam of the shot may still home on it; the last beam's removal clears it.
	private static boolean hasCoopBeams(UUID shotId) {
		return ACTIVE_COOP_BEAMS.stream().anyMatch(beam -> beam.shotId().equals(shotId));
	}

	/**
	 * Prefers the landing point, then the live arrow's last position, and finally the beam's own
	 * spawn point.
	 */
	private static Vec3 resolveCoopBeamTargetCenter(CoopBeam beam) {
		Vec3 landingPoint = ARROW_LANDING_POINTS.get(beam.shotId());
		if (landingPoint != null) {
			return landingPoint;
		}

		VolleyArrow arrowState = ACTIVE_ARROWS.get(beam.shotId());
		if (arrowState != null && arrowState.level() == beam.level()) {
			return arrowState.lastPosition();
		}
		return beam.fallbackCenter();
	}

	/**
	 * Until the shot has a landing point, beams have no target and only loiter.
	 */
	private static LivingEntity resolveCoopBeamTarget(CoopBeam beam, Vec3 targetCenter) {
		if (!ARROW_LANDING_POINTS.containsKey(beam.shotId())) {
			beam.setTargetId(null);
			return null;
		}

		Entity currentTarget = beam.targetId() == null ? null : beam.level().getEntity(beam.targetId());
		// A locked target is kept while it can still be hit and stays within 10 blocks of the
		// centre, which avoids switching every tick.
		if (currentTarget instanceof LivingEntity living
				&& canBeamHit(beam, living)
				&& living.distanceToSqr(targetCenter) <= COOP_BEAM_TARGET_RADIUS * COOP_BEAM_TARGET_RADIUS) {
			return living;
		}

		AABB searchBox = new AABB(targetCenter, targetCenter).inflate(COOP_BEAM_TARGET_RADIUS);
		List<LivingEntity> candidates = beam.level().getEntitiesOfClass(
				LivingEntity.class,
				searchBox,
				entity -> canBeamHit(beam, entity)
						&& entity.distanceToSqr(targetCenter) <= COOP_BEAM_TARGET_RADIUS * COOP_BEAM_TARGET_RADIUS);
		LivingEntity nearest = null;
		double nearestScore = Double.MAX_VALUE;
		for (LivingEntity candidate : candidates) {
			// The score weights distance to the beam fully and distance to the centre by a
			// quarter: 4 from the beam and 8 from the centre scores 16 + 16 = 32, which beats 6
			// and 2 at 36 + 1 = 37.
			double score = candidate.distanceToSqr(beam.position()) + candidate.distanceToSqr(targetCenter) * 0.25D;
			if (score < nearestScore) {
				nearest = candidate;
				nearestScore = score;
			}
		}
		beam.setTargetId(nearest == null ? null : nearest.getUUID());
		return nearest;
	}

	/**
	 * Steers toward the desired direction, with the change capped at speed times turn rate, and
	 * the result always keeps the beam's fixed speed.
	 */
	private static Vec3 nextCoopBeamVelocity(CoopBeam beam, Vec3 targetCenter, LivingEntity target) {
		Vec3 desiredDirection;
		if (target == null) {
			desiredDirection = loiterDirection(beam, targetCenter);
		} else {
			Vec3 aimOffset = predictedTargetPoint(beam, target).subtract(beam.position());
			desiredDirection = aimOffset.lengthSqr() < 1.0E-4D ? beam.velocity().normalize() : aimOffset.normalize();
		}

		desiredDirection = applyIrregularCurve(beam, desiredDirection, target);
		Vec3 desiredVelocity = desiredDirection.scale(beam.speed());
		Vec3 velocityChange = desiredVelocity.subtract(beam.velocity());
		double turnRate = COOP_BEAM_MIN_TURN_RATE;
		if (target != null) {
			double distance = beam.position().distanceTo(target.getBoundingBox().getCenter());
			// Turn rate grows as the target gets closer: at a distance of 5, proximity is 0.5 and
			// the rate is 0.72 + 0.4 * 0.5 = 0.92.
			double proximity = 1.0D - clamp(distance / COOP_BEAM_TARGET_RADIUS, 0.0D, 1.0D);
			turnRate = COOP_BEAM_TARGET_TURN_RATE + (COOP_BEAM_MAX_TURN_RATE - COOP_BEAM_TARGET_TURN_RATE) * proximity;
		}

		double maxChange = beam.speed() * turnRate;
		if (velocityChange.lengthSqr() > maxChange * maxChange) {
			velocityChange = velocityChange.normalize().scale(maxChange);
		}
		Vec3 nextVelocity = beam.velocity().add(velocityChange);
		// When the current and capped change cancel out, the desired velocity is used as it is.
		if (nextVelocity.lengthSqr() < 1.0E-4D) {
			return desiredVelocity;
		}
		return nextVelocity.normalize().scale(beam.speed());
	}

	/**
	 * Leads the target by its motion over at most 2.5 ticks of travel, scaled by 0.8.
	 */
	private static Vec3 predictedTargetPoint(CoopBeam beam, LivingEntity target) {
		Vec3 targetCenter = target.getBoundingBox().getCenter();
		double distance = beam.position().distanceTo(targetCenter);
		// For example, a distance of 10 at speed 6.48 gives about 1.54 ticks, so the aim point
		// moves 1.23 times the target's per-tick motion.
		double leadTicks = clamp(distance / Math.max(COOP_BEAM_MIN_SPEED, beam.speed()), 0.0D, 2.5D);
		return targetCenter.add(target.getDeltaMovement().scale(leadTicks * 0.8D));
	}

	/**
	 * Beyond 18 blocks a beam heads straight for the centre; closer in it circles horizontally
	 * around the centre with a slight vertical bob.
	 */
	private static Vec3 loiterDirection(CoopBeam beam, Vec3 targetCenter) {
		Vec3 radial = beam.position().subtract(targetCenter);
		double distance = radial.length();
		if (distance > COOP_BEAM_APPROACH_RADIUS) {
			return targetCenter.subtract(beam.position()).normalize();
		}

		Vec3 horizontalRadial = horizontal(radial);
		// Fallbacks cover a beam directly above or below the centre and a purely vertical
		// velocity.
		if (horizontalRadial.lengthSqr() < 1.0E-4D) {
			horizontalRadial = horizontal(beam.velocity());
		}
		if (horizontalRadial.lengthSqr() < 1.0E-4D) {
			horizontalRadial = new Vec3(1.0D, 0.0D, 0.0D);
		}
		horizontalRadial = horizontalRadial.normalize();
		Vec3 tangent = horizontalRadial.cross(UP).normalize();
		// Pushes outward inside the radius of 7 and inward beyond it, clamped to 0.4; at a
		// distance of 3 the push is 0.32 outward, and at 12 it is 0.4 inward.
		double radialBias = clamp((COOP_BEAM_LOITER_RADIUS - distance) * 0.08D, -0.4D, 0.4D);
		double verticalBias = Math.sin(beam.ticks() * beam.curveFrequencyC() + beam.curvePhaseC()) * 0.1D;
		return tangent.add(horizontalRadial.scale(radialBias)).add(UP.scale(verticalBias)).normalize();
	}

	/**
	 * Adds a wobble from two sine waves sideways and one vertically, with each beam's random
	 * frequencies and phases.
	 */
	private static Vec3 applyIrregularCurve(CoopBeam beam, Vec3 desiredDirection, LivingEntity target) {
		Vec3 side = perpendicular(desiredDirection);
		Vec3 verticalAxis = side.cross(desiredDirection).normalize();
		double curveScale = 1.0D;
		if (target != null) {
			double distance = beam.position().distanceTo(target.getBoundingBox().getCenter());
			// Near a target the wobble shrinks to keep aim: at 3.5 blocks it is halved, and it
			// stays at the minimum of 0.08 within 0.56 blocks.
			curveScale = clamp(distance / COOP_BEAM_LOITER_RADIUS, 0.08D, 1.0D);
		}

		double ticks = beam.ticks();
		double lateral = Math.sin(ticks * beam.curveFrequencyA() + beam.curvePhaseA()) * 0.55D
				+ Math.sin(ticks * beam.curveFrequencyB() + beam.curvePhaseB()) * 0.25D;
		double vertical = Math.sin(ticks * beam.curveFrequencyC() + beam.curvePhaseC()) * 0.14D;
		return desiredDirection.add(side.scale(lateral * curveScale)).add(verticalAxis.scale(vertical * curveScale)).normalize();
	}

	/**
	 * Returns a unit vector at right angles to the direction, falling back to the x axis when the
	 * direction is parallel to up.
	 */
	private static Vec3 perpendicular(Vec3 direction) {
		Vec3 side = direction.cross(UP);
		if (side.lengthSqr() < 1.0E-4D) {
			side = UP.cross(direction);
		}
		if (side.lengthSqr() < 1.0E-4D) {
			side = new Vec3(1.0D, 0.0D, 0.0D);
		}
		return side.normalize();
	}

	private static Vec3 horizontal(Vec3 vector) {
		return new Vec3(vector.x, 0.0D, vector.z);
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Removes the beam and, if no other beam of the same shot remains, also drops that shot's
	 * landing point.
	 */
	private static void removeCoopBeam(int index) {
		CoopBeam removed = ACTIVE_COOP_BEAMS.remove(index);
		if (removed == null) {
			return;
		}
		for (CoopBeam remaining : ACTIVE_COOP_BEAMS) {
			if (remaining.shotId().equals(removed.shotId())) {
				return;
			}
		}
		ARROW_LANDING_POINTS.remove(removed.shotId());
	}

	/**
	 * Moves the beam one step and returns false when it ended on a block or an entity; the nearer
	 * hit wins, and a tie goes to the block.
	 */
	private static boolean advanceCoopBeam(CoopBeam beam, Vec3 end) {
		Vec3 start = beam.position();
		if (start.distanceToSqr(end) < 1.0E-4D) {
			return true;
		}

		CoopBeamHit hit = findCoopBeamHit(beam, start, end);
		BlockHitResult blockHit = beam.level().clip(new ClipContext(
				start,
				end,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				null));
		if (blockHit.getType() != HitResult.Type.MISS) {
			Vec3 blockPoint = blockHit.getLocation();
			// A block at the same distance as the entity hit, or closer, ends the beam without
			// dealing damage.
			if (hit == null || start.distanceToSqr(blockPoint) <= hit.distanceSqr()) {
				drawShootingBeamParticles(beam.level(), start, blockPoint);
				spawnImpactBurst(beam.level(), blockPoint);
				return false;
			}
		}

		if (hit != null) {
			drawShootingBeamParticles(beam.level(), start, hit.hitPoint());
			damageTarget(beam.level(), beam.ownerId(), hit.entity(), beam.damage());
			spawnImpactBurst(beam.level(), hit.hitPoint());
			return false;
		}

		drawShootingBeamParticles(beam.level(), start, end);
		beam.moveTo(end);
		beam.incrementTicks();
		return true;
	}

	/**
	 * Only the locked target can be hit; it counts if the segment crosses its hitbox grown by
	 * 0.45, or passes near enough to its centre.
	 */
	private static CoopBeamHit findCoopBeamHit(CoopBeam beam, Vec3 start, Vec3 end) {
		UUID targetId = beam.targetId();
		if (targetId == null) {
			return null;
		}

		// The search box is grown by max(0.45, 0.9) + 0.35 = 1.25, which is enough for both the
		// hitbox test and the assist test.
		AABB search = new AABB(start, end).inflate(Math.max(COOP_BEAM_HITBOX_INFLATION, COOP_BEAM_HIT_ASSIST_RADIUS) + 0.35D);
		List<LivingEntity> candidates = beam.level().getEntitiesOfClass(
				LivingEntity.class,
				search,
				entity -> targetId.equals(entity.getUUID()) && canBeamHit(beam, entity));
		LivingEntity closest = null;
		Vec3 closestPoint = null;
		double closestDistanceSqr = Double.MAX_VALUE;
		for (LivingEntity candidate : candidates) {
			Vec3 hit = candidate.getBoundingBox().inflate(COOP_BEAM_HITBOX_INFLATION).clip(start, end).orElse(null);
			double distanceSqr = hit == null ? Double.MAX_VALUE : start.distanceToSqr(hit);
			Vec3 center = candidate.getBoundingBox().getCenter();
			Vec3 assistPoint = closestPointOnSegment(start, end, center);
			// Assist radius is at least 0.9; an entity 0.6 wide gives 0.5, so 0.9 is used, while
			// one 2.0 wide gives 1.2.
			double assistRadius = Math.max(COOP_BEAM_HIT_ASSIST_RADIUS, candidate.getBbWidth() * 0.5D + 0.2D);
			if (assistPoint.distanceToSqr(center) <= assistRadius * assistRadius) {
				double assistDistanceSqr = start.distanceToSqr(assistPoint);
				// The assist point replaces the hitbox point only if it lies closer to the start.
				if (assistDistanceSqr < distanceSqr) {
					hit = assistPoint;
					distanceSqr = assistDistanceSqr;
				}
			}
			if (hit != null && distanceSqr < closestDistanceSqr) {
				closest = candidate;
				closestPoint = hit;
				closestDistanceSqr = distanceSqr;
			}
		}
		return closest == null ? null : new CoopBeamHit(closest, closestPoint, closestDistanceSqr);
	}

	/**
	 * Projects the point onto the segment and clamps the result to its ends; a near-zero segment
	 * returns its start.
	 */
	private static Vec3 closestPointOnSegment(Vec3 start, Vec3 end, Vec3 point) {
		Vec3 segment = end.subtract(start);
		double lengthSqr = segment.lengthSqr();
		if (lengthSqr < 1.0E-4D) {
			return start;
		}
		double progress = clamp(point.subtract(start).dot(segment) / lengthSqr, 0.0D, 1.0D);
		return start.add(segment.scale(progress));
	}

	/**
	 * Excludes dead and invulnerable entities, captured pets, the owner, and entities allied to
	 * the owner while the owner is in this level.
	 */
	private static boolean canBeamHit(CoopBeam beam, LivingEntity entity) {
		return entity.isAlive()
				&& !entity.isInvulnerable()
				&& !CatchemallCompat.isCapturedPet(entity)
				&& !entity.getUUID().equals(beam.ownerId())
				&& !(beam.level().getEntity(beam.ownerId()) instanceof Player player && entity.isAlliedTo(player));
	}

	private static void damageTarget(ServerLevel level, UUID ownerId, LivingEntity target, double damage) {
		if (CatchemallCompat.isCapturedPet(target)) {
			return;
		}
		// Clearing the hurt cooldown lets beams arriving a few ticks apart each deal damage.
		target.invulnerableTime = 0;
		Entity owner = level.getEntity(ownerId);
		// Damage counts as a player attack when the owner is present; otherwise a magic source is
		// used.
		if (owner instanceof Player player) {
			target.hurt(level.damageSources().playerAttack(player), (float) damage);
		} else {
			target.hurt(level.damageSources().magic(), (float) damage);
		}
	}

	/**
	 * Creates a motionless, gravity-free arrow that deals no damage and cannot be picked up, sunk
	 * 0.05 into the hit point and facing like the source arrow.
	 */
	private static void spawnLandedArrow(ServerLevel level, AbstractArrow source, Vec3 impact) {
		Arrow landedArrow = new Arrow(level, impact.x, impact.y - 0.05D, impact.z);
		landedArrow.setOwner(source.getOwner());
		landedArrow.setYRot(source.getYRot());
		landedArrow.setXRot(source.getXRot());
		landedArrow.setDeltaMovement(Vec3.ZERO);
		landedArrow.setNoGravity(true);
		landedArrow.setInvisible(false);
		landedArrow.setCritArrow(false);
		landedArrow.pickup = AbstractArrow.Pickup.DISALLOWED;
		landedArrow.setBaseDamage(0.0D);
		landedArrow.getPersistentData().putBoolean(VOLLEY_LANDED_ARROW_TAG, true);
		level.addFreshEntity(landedArrow);
	}

	private static void spawnOrbParticles(ServerLevel level, Vec3 position) {
		sendParticles(level, whiteOrb(), position.x, position.y, position.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
	}

	private static void drawShootingBeamParticles(ServerLevel level, Vec3 start, Vec3 end) {
		Vec3 delta = end.subtract(start);
		double length = delta.length();
		if (length < 0.01D) {
			return;
		}
		// The cast applies before multiplying, so a length of 2.3 gives 2 * 6 = 12 points (13
		// samples), with at least 4 points.
		int points = Math.max(4, (int) length * 6);
		for (int index = 0; index <= points; index++) {
			double progress = (double) index / points;
			Vec3 point = start.add(delta.scale(progress));
			sendParticles(level, whiteReversePortal(), point.x, point.y, point.z, 1, 0.015D, 0.015D, 0.015D, 0.0D);
			// Every other sample also gets a portal particle.
			if ((index & 1) == 0) {
				sendParticles(level, whitePortal(), point.x, point.y, point.z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
			}
		}
	}

	/**
	 * Particle burst plus the impact sound, used both for hits and for beams that reach their
	 * lifetime.
	 */
	private static void spawnImpactBurst(ServerLevel level, Vec3 impact) {
		sendParticles(level, whiteReversePortal(), impact.x, impact.y, impact.z, 28, 0.24D, 0.24D, 0.24D, 0.08D);
		sendParticles(level, whitePortal(), impact.x, impact.y, impact.z, 16, 0.14D, 0.14D, 0.14D, 0.05D);
		sendParticles(level, whiteOrb(), impact.x, impact.y, impact.z, 4, 0.08D, 0.08D, 0.08D, 0.0D);
		level.playSound(
				null,
				impact.x,
				impact.y,
				impact.z,
				ModSounds.BOW_MASTERY_VOLLEY_IMPACT.get(),
				SoundSource.PLAYERS,
				0.78F,
				1.22F);
	}

	private static ParticleOptions whitePortal() {
		return ModParticles.WHITE_PORTAL.get();
	}

	private static ParticleOptions whiteReversePortal() {
		return ModParticles.WHITE_REVERSE_PORTAL.get();
	}

	private static ParticleOptions whiteOrb() {
		return ModParticles.WHITE_ORB.get();
	}

	/**
	 * Level of the volley enchantment on the stack; 0 means the shot is ignored.
	 */
	private static int getEnchantmentLevel(ItemStack stack) {
		return EnchantmentHelper.getTagEnchantmentLevel(
				ModEnchantments.BOW_MASTERY_VOLLEY.get(),
				stack);
	}

	private static boolean hasBowGodTechnique(ItemStack bow) {
		return EnchantmentHelper.getTagEnchantmentLevel(
				ModEnchantments.VOID_BOW_GOD_TECHNIQUE.get(),
				bow) > 0
				|| EnchantmentHelper.getTagEnchantmentLevel(
						ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get(),
						bow) > 0;
	}

	/**
	 * Sends particles to each player within 128 blocks, with the long-distance flag set.
	 */
	private static void sendParticles(
			ServerLevel level,
			ParticleOptions particle,
			double x,
			double y,
			double z,
			int count,
			double xDist,
			double yDist,
			double zDist,
			double speed) {
		double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(x, y, z) <= maxDistanceSqr) {
				level.sendParticles(player, particle, true, x, y, z, count, xDist, yDist, zDist, speed);
			}
		}
	}

	/**
	 * Release data for one player that waits for its arrow to join the level.
	 */
	private static final class PendingShot {
		private final ServerLevel level;
		private final Vec3 direction;
		private final long expiresAt;
		private final boolean bowGodTechnique;

		private PendingShot(ServerLevel level, Vec3 direction, long expiresAt, boolean bowGodTechnique) {
			this.level = level;
			this.direction = direction;
			this.expiresAt = expiresAt;
			this.bowGodTechnique = bowGodTechnique;
		}

		private ServerLevel level() {
			return level;
		}

		private Vec3 direction() {
			return direction;
		}

		private long expiresAt() {
			return expiresAt;
		}

		private boolean bowGodTechnique() {
			return bowGodTechnique;
		}
	}

	/**
	 * Tracking state for one volley arrow; its last position is updated each tick and serves as a
	 * fallback landing point.
	 */
	private static final class VolleyArrow {
		private final ServerLevel level;
		private final UUID ownerId;
		private final UUID arrowId;
		private final boolean converted;
		private Vec3 lastPosition;

		private VolleyArrow(ServerLevel level, UUID ownerId, UUID arrowId, Vec3 lastPosition, boolean converted) {
			this.level = level;
			this.ownerId = ownerId;
			this.arrowId = arrowId;
			this.lastPosition = lastPosition;
			this.converted = converted;
		}

		private ServerLevel level() {
			return level;
		}

		private UUID ownerId() {
			return ownerId;
		}

		private UUID arrowId() {
			return arrowId;
		}

		private boolean converted() {
			return converted;
		}

		private Vec3 lastPosition() {
			return lastPosition;
		}

		private void updatePosition(Vec3 position) {
			this.lastPosition = position;
		}
	}

	/**
	 * Beam state: fixed speed, damage and curve parameters, plus a position, velocity, target and
	 * moving-tick count that change each tick.
	 */
	private static final class CoopBeam {
		private final ServerLevel level;
		private final UUID ownerId;
		private final UUID shotId;
		private final Vec3 fallbackCenter;
		private final double speed;
		private final double damage;
		private final double curveFrequencyA;
		private final double curveFrequencyB;
		private final double curveFrequencyC;
		private final double curvePhaseA;
		private final double curvePhaseB;
		private final double curvePhaseC;
		private Vec3 velocity;
		private int remainingDelayTicks;
		private UUID targetId;
		private Vec3 position;
		private int ticks;

		private CoopBeam(
				ServerLevel level,
				UUID ownerId,
				UUID shotId,
				Vec3 position,
				Vec3 initialDirection,
				double speed,
				double damage,
				int delayTicks,
				RandomSource random) {
			this.level = level;
			this.ownerId = ownerId;
			this.shotId = shotId;
			// The spawn position is kept as the centre to loiter around when neither a landing
			// point nor the arrow is known.
			this.fallbackCenter = position;
			this.position = position;
			this.speed = speed;
			this.damage = damage;
			this.remainingDelayTicks = delayTicks;
			// Frequencies in radians per moving tick, paired with random phases, so that beams
			// from the same shot wobble differently.
			this.curveFrequencyA = 0.18D + random.nextDouble() * 0.13D;
			this.curveFrequencyB = 0.37D + random.nextDouble() * 0.18D;
			this.curveFrequencyC = 0.23D + random.nextDouble() * 0.15D;
			this.curvePhaseA = random.nextDouble() * Math.PI * 2.0D;
			this.curvePhaseB = random.nextDouble() * Math.PI * 2.0D;
			this.curvePhaseC = random.nextDouble() * Math.PI * 2.0D;

			Vec3 baseDirection = initialDirection.lengthSqr() < 1.0E-4D ? new Vec3(0.0D, 0.0D, 1.0D)
					: initialDirection.normalize();
			Vec3 side = BowMasteryVolleyCombatHandler.perpendicular(baseDirection);
			// Spreads the launch direction sideways by up to ±0.425 and vertically by up to ±0.175
			// before normalizing to the beam speed.
			double lateralOffset = (random.nextDouble() - 0.5D) * 0.85D;
			double verticalOffset = (random.nextDouble() - 0.5D) * 0.35D;
			this.velocity = baseDirection
					.add(side.scale(lateralOffset))
					.add(BowMasteryVolleyCombatHandler.UP.scale(verticalOffset))
					.normalize()
					.scale(speed);
		}

		private ServerLevel level() {
			return level;
		}

		private UUID ownerId() {
			return ownerId;
		}

		private UUID shotId() {
			return shotId;
		}

		private double speed() {
			return speed;
		}

		private double damage() {
			return damage;
		}

		private Vec3 position() {
			return position;
		}

		private Vec3 velocity() {
			return velocity;
		}

		private void setVelocity(Vec3 velocity) {
			this.velocity = velocity;
		}

		private Vec3 fallbackCenter() {
			return fallbackCenter;
		}

		private UUID targetId() {
			return targetId;
		}

		private void setTargetId(UUID targetId) {
			this.targetId = targetId;
		}

		private double curveFrequencyA() {
			return curveFrequencyA;
		}

		private double curveFrequencyB() {
			return curveFrequencyB;
		}

		private double curveFrequencyC() {
			return curveFrequencyC;
		}

		private double curvePhaseA() {
			return curvePhaseA;
		}

		private double curvePhaseB() {
			return curvePhaseB;
		}

		private double curvePhaseC() {
			return curvePhaseC;
		}

		private int ticks() {
			return ticks;
		}

		private int remainingDelayTicks() {
			return remainingDelayTicks;
		}

		/**
		 * Never drops below zero.
		 */
		private void decrementDelayTicks() {
			if (remainingDelayTicks > 0) {
				remainingDelayTicks--;
			}
		}

		private void moveTo(Vec3 position) {
			this.position = position;
		}

		private void incrementTicks() {
			this.ticks++;
		}
	}

	/**
	 * A hit on an entity, with the squared distance from the segment start used to compare it with
	 * block hits.
	 */
	private record CoopBeamHit(LivingEntity entity, Vec3 hitPoint, double distanceSqr) {
	}

	/**
	 * A purely visual orb that is redrawn each tick until its countdown reaches zero.
	 */
	private static final class LightOrb {
		private final ServerLevel level;
		private final Vec3 position;
		private int remainingTicks;

		private LightOrb(ServerLevel level, Vec3 position, int remainingTicks) {
			this.level = level;
			this.position = position;
			this.remainingTicks = remainingTicks;
		}

		private ServerLevel level() {
			return level;
		}

		private Vec3 position() {
			return position;
		}
	}
}
