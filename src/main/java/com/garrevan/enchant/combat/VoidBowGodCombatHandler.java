/*
 * Gives bows carrying the VOID_BOW_GOD_TECHNIQUE enchantment (and not INFINITE_BOW_GOD_TECHNIQUE)
 * a charged shot whose fully drawn arrows set off a timed area attack where they land.
 * onArrowLoose halves the charge and stores a PendingShot per player; onEntityJoinLevel hands it
 * to the spawned arrow as a BeamArrowContext. The impact handler or the per-tick trail fallback
 * then calls triggerLandingEffects at most once per arrow, which deals area damage, roots targets
 * and queues the landing intro and 25 directional beams. When the beams finish, a vertical super
 * beam runs for 10 ticks and ends in an explosion and a shockwave ring. All state lives in static
 * concurrent maps keyed by UUID, advanced in fixed order by onServerTick at the end of each server
 * tick.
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
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

public final class VoidBowGodCombatHandler {
	/**
	 * Persistent-data flag set only in onEntityJoinLevel; the impact and hurt handlers check it
	 * before looking up ACTIVE_ARROWS, so ordinary arrows are ignored cheaply.
	 */
	private static final String BEAM_ARROW_TAG = "garrevan_void_bow_beam";

	private static final double PARTICLE_VIEW_DISTANCE = 128.0;
	private static final double ARROW_SPEED_MULTIPLIER = 1.5;
	/**
	 * Public draw length that onPlayerTick compares with the use ticks to fire the one-time burst;
	 * onArrowLoose already treats FULL_DRAW_TICKS - FULL_DRAW_TOLERANCE_TICKS = 68 as fully
	 * charged.
	 */
	public static final int FULL_DRAW_TICKS = 70;
	private static final int LANDING_RADIUS = 6;
	private static final double DIRECTIONAL_BEAM_HIT_INFLATION = 2.5;
	/**
	 * Number of directional beams each landing fires before the super beam starts.
	 */
	private static final int DIRECTION_BEAM_COUNT = 25;
	private static final int FIRST_BEAM_DELAY_TICKS = 4;
	private static final int MIN_BEAM_INTERVAL_TICKS = 0;
	private static final int MAX_BEAM_INTERVAL_TICKS = 4;
	private static final double DIRECTIONAL_BEAM_THICKNESS = 0.10;
	/**
	 * Beam endpoints land in a disc of this radius around the landing centre, while their start
	 * points sit in a disc of BEAM_START_MAX_RADIUS, 4 to 12 blocks above it.
	 */
	private static final double BEAM_LANDING_MAX_RADIUS = 6.0;
	private static final double BEAM_START_MAX_RADIUS = 8.0;
	private static final double BEAM_START_MIN_HEIGHT = 4.0;
	private static final double BEAM_START_MAX_HEIGHT = 12.0;
	private static final double SUPER_SHOCKWAVE_Y_OFFSET = 1.0;
	private static final double SUPER_BEAM_HEIGHT = 48.0;
	private static final double SUPER_EXPLOSION_RADIUS = 10.0;
	private static final int SUPER_BEAM_DURATION_TICKS = 10;
	private static final int ROOT_DURATION_TICKS = 100;
	private static final int FULL_CHARGE_BURST_STEPS = 12;
	private static final int FULL_CHARGE_SHOCKWAVE_STEPS = 10;
	private static final double FULL_CHARGE_SHOCKWAVE_MAX_RADIUS = 5.0;
	/**
	 * Indexed by ring step - 1, so ring step 1 sends 450 particles and step 10 sends 2100; steps
	 * past the end reuse the last entry.
	 */
	private static final int[] FULL_CHARGE_SHOCKWAVE_PARTICLE_COUNTS = {
		450, 750, 1050, 1200, 1350, 1500, 1650, 1800, 1950, 2100
	};
	private static final int SUPER_SHOCKWAVE_STEPS = 10;
	private static final int SHOCKWAVE_FRAME_INTERVAL_TICKS = 1;
	private static final int LANDING_INTRO_STAGE_INTERVAL_TICKS = 2;
	private static final double SUPER_SHOCKWAVE_MAX_RADIUS = 10.0;
	/**
	 * Ring particles are grouped this many per send, one group per angle on the ring.
	 */
	private static final int SHOCKWAVE_PACKET_SIZE = 8;
	private static final int[] SUPER_SHOCKWAVE_PARTICLE_COUNTS = {
		1000, 2000, 3000, 3000, 3600, 4400, 4200, 5000, 5500, 6120
	};
	/**
	 * Lets a release a couple of ticks short of FULL_DRAW_TICKS still count as fully charged.
	 */
	private static final int FULL_DRAW_TOLERANCE_TICKS = 2;
	/**
	 * Consecutive ticks an arrow must barely move before processArrowTrails treats it as landed.
	 */
	private static final int ARROW_STATIONARY_TICKS = 3;
	private static final ParticleOptions FULL_CHARGE_DUST = new DustParticleOptions(new Vector3f(0.55F, 0.15F, 1.0F), 0.14F);
	private static final ParticleOptions FULL_CHARGE_DUST_CORE = new DustParticleOptions(new Vector3f(0.18F, 0.62F, 1.0F), 0.11F);

	/**
	 * Keyed by the shooting player's UUID, so a second loose before the first arrow joins the
	 * level replaces the first pending shot.
	 */
	private static final Map<UUID, PendingShot> PENDING_SHOTS = new ConcurrentHashMap<>();
	/**
	 * Keyed by arrow UUID; an entry lives from the arrow's join until impact, removal or the
	 * stationary fallback.
	 */
	private static final Map<UUID, BeamArrowContext> ACTIVE_ARROWS = new ConcurrentHashMap<>();
	/**
	 * Presence marks that the full-charge burst already played for the current draw; onPlayerTick
	 * clears it as soon as the player stops drawing the bow.
	 */
	private static final Map<UUID, Boolean> FULL_CHARGE_BURSTS = new ConcurrentHashMap<>();
	/**
	 * Keyed by random UUIDs, so bursts from several draws can run their rings at the same time.
	 */
	private static final Map<UUID, FullChargeShockwave> FULL_CHARGE_SHOCKWAVES = new ConcurrentHashMap<>();
	/**
	 * These arrow-keyed maps allow one landing intro, beam sequence, super beam and shockwave per
	 * arrow; ROOTED_TARGETS is keyed by the rooted entity instead.
	 */
	private static final Map<UUID, SpecialSequence> ACTIVE_SEQUENCES = new ConcurrentHashMap<>();
	private static final Map<UUID, RootedTarget> ROOTED_TARGETS = new ConcurrentHashMap<>();
	private static final Map<UUID, ShockwaveSequence> ACTIVE_SHOCKWAVES = new ConcurrentHashMap<>();
	private static final Map<UUID, LandingIntroSequence> ACTIVE_LANDING_INTROS = new ConcurrentHashMap<>();
	private static final Map<UUID, SuperBeamSequence> ACTIVE_SUPER_BEAMS = new ConcurrentHashMap<>();

	/**
	 * Runs when the bow is released: it filters out other bows, halves the charge for this bow and
	 * records the shot data the arrow will need when it spawns.
	 */
	@SubscribeEvent
	public void onArrowLoose(ArrowLooseEvent event) {
		Player player = event.getEntity();
		ItemStack bow = event.getBow();
		if (player.m_9236_().m_5776_() || !event.hasAmmo() || !(bow.m_41720_() instanceof BowItem)) {
			return;
		}

		if (EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.VOID_BOW_GOD_TECHNIQUE.get(), bow) <= 0) {
			return;
		}
		if (EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get(), bow) > 0) {
			return;
		}
		// A rooted shooter gets a zero charge, so no pending shot is stored for that release.
		if (isRooted(player)) {
			event.setCharge(0);
			return;
		}

		// With a charge of 68 or 69 the shot counts as full even though the burst in onPlayerTick
		// only fires at 70.
		boolean fullyCharged = event.getCharge() >= FULL_DRAW_TICKS - FULL_DRAW_TOLERANCE_TICKS;
		// Integer halving, so a charge of 1 becomes 0 and returns below, leaving no pending shot;
		// a charge of 68 becomes 34.
		int reducedCharge = event.getCharge() / 2;
		event.setCharge(reducedCharge);

		if (reducedCharge <= 0) {
			return;
		}

		int powerLevel = EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44988_, bow);
		double maxAttackDamage = player.m_21133_(Attributes.f_22281_);
		// Four damage tiers from the attribute value and powerLevel; for a value of 2.0 and
		// powerLevel 3 they are 10 and 36 (fallback beam and super) and 14 and 56 (hit beam and
		// super). beamDamage and superDamage choose between them later.
		double fallbackBeamDamage = maxAttackDamage * (2.0 + powerLevel);
		double fallbackSuperDamage = maxAttackDamage * (15.0 + powerLevel);
		double hitBeamDamage = maxAttackDamage * (4.0 + powerLevel);
		double hitSuperDamage = maxAttackDamage * (25.0 + powerLevel);
		// The arrow spawned by this shot must join the level within a few ticks to pick up the pending data
		PENDING_SHOTS.put(player.m_20148_(), new PendingShot(player.m_9236_().m_46467_() + 5L, fullyCharged, fallbackBeamDamage, fallbackSuperDamage, hitBeamDamage, hitSuperDamage));
	}

	@SubscribeEvent
	public void onEntityJoinLevel(EntityJoinLevelEvent event) {
		// Arrows reloaded from disk are skipped so they never claim a pending shot from a live
		// player.
		if (event.loadedFromDisk()) {
			return;
		}
		if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof AbstractArrow arrow) || arrow.m_36795_()) {
			return;
		}
		if (!(arrow.m_19749_() instanceof ServerPlayer owner)) {
			return;
		}

		// The shot is removed even when it has expired, so each release can tag at most one arrow.
		PendingShot pendingShot = PENDING_SHOTS.remove(owner.m_20148_());
		if (pendingShot == null || level.m_46467_() > pendingShot.expiresAt()) {
			return;
		}

		CompoundTag data = arrow.getPersistentData();
		data.m_128379_(BEAM_ARROW_TAG, true);
		Vec3 velocity = arrow.m_20184_();
		// Speeds the arrow up to 1.5 times its launch velocity; for a launch speed of 2.0 it
		// leaves at 3.0.
		arrow.m_20256_(velocity.m_82490_(ARROW_SPEED_MULTIPLIER));
		arrow.m_36767_((byte) 127);
		arrow.m_6842_(true);
		arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
		// The spawn position seeds lastPosition, which finishArrowFallback uses as the landing
		// point if the arrow disappears before any impact is handled.
		ACTIVE_ARROWS.put(arrow.m_20148_(), new BeamArrowContext(level, owner.m_20148_(), arrow.m_20148_(), arrow.m_36789_(), pendingShot.fullyCharged(), pendingShot.fallbackBeamDamage(), pendingShot.fallbackSuperDamage(), pendingShot.hitBeamDamage(), pendingShot.hitSuperDamage(), arrow.m_20182_()));
	}

	/**
	 * Chooses, for each impact of a tagged arrow, between vanilla behaviour, a mid-air landing
	 * trigger and a block landing trigger.
	 */
	@SubscribeEvent
	public void onProjectileImpact(ProjectileImpactEvent event) {
		if (!(event.getProjectile() instanceof AbstractArrow arrow) || !(arrow.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		if (!arrow.getPersistentData().m_128471_(BEAM_ARROW_TAG)) {
			return;
		}

		BeamArrowContext context = ACTIVE_ARROWS.get(arrow.m_20148_());
		if (context == null || context.triggered()) {
			return;
		}

		HitResult hit = event.getRayTraceResult();
		if (hit.m_6662_() == HitResult.Type.ENTITY && hit instanceof EntityHitResult entityHit) {
			Entity target = entityHit.m_82443_();
			LivingEntity owner = getOwner(level, context.ownerId());
			// A fully charged shot hitting a target well above the shooter triggers the landing effects mid-air
			if (context.fullyCharged() && !context.entityHit() && owner != null && target.m_20186_() > owner.m_20186_() + 3.0 && context.markTriggered()) {
				ACTIVE_ARROWS.remove(arrow.m_20148_());
				context.markEntityHit();
				event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
				arrow.m_146870_();
				triggerLandingEffects(context, entityHit.m_82450_());
				return;
			}

			// Other entity hits keep the normal arrow damage; onLivingHurt records the hit so
			// later beams use the higher hit damage tier.
			event.setImpactResult(ProjectileImpactEvent.ImpactResult.DEFAULT);
			return;
		}

		if (hit.m_6662_() == HitResult.Type.BLOCK && hit instanceof BlockHitResult blockHit) {
			// A second block impact after the trigger was claimed is ignored, so landing effects
			// never repeat.
			if (!context.markTriggered()) {
				return;
			}
			ACTIVE_ARROWS.remove(arrow.m_20148_());
			event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
			arrow.m_146870_();
			// An arrow that is not fully charged is removed on a block hit with no area effects.
			if (context.fullyCharged()) {
				triggerLandingEffects(context, blockHit.m_82450_());
			}
			return;
		}

		event.setImpactResult(ProjectileImpactEvent.ImpactResult.DEFAULT);
	}

	/**
	 * Marks the context when a tagged arrow damages an entity; from then on beamDamage and
	 * superDamage return the hit tiers.
	 */
	@SubscribeEvent
	public void onLivingHurt(LivingHurtEvent event) {
		Entity directEntity = event.getSource().m_7640_();
		if (!(directEntity instanceof AbstractArrow arrow) || !arrow.getPersistentData().m_128471_(BEAM_ARROW_TAG)) {
			return;
		}
		BeamArrowContext context = ACTIVE_ARROWS.get(arrow.m_20148_());
		if (context != null) {
			context.markEntityHit();
		}
	}

	/**
	 * Cancels any attack whose source entity is a rooted living entity, so rooted mobs and players
	 * cannot deal damage.
	 */
	@SubscribeEvent
	public void onLivingAttack(LivingAttackEvent event) {
		Entity attacker = event.getSource().m_7639_();
		if (attacker instanceof LivingEntity livingEntity && isRooted(livingEntity)) {
			event.setCanceled(true);
		}
	}

	/**
	 * Keeps rooted entities pinned each tick and drops their root entry once it expires or the
	 * m_6084_ check fails.
	 */
	@SubscribeEvent
	public void onLivingTick(LivingEvent.LivingTickEvent event) {
		LivingEntity entity = event.getEntity();
		if (entity.m_9236_().m_5776_()) {
			return;
		}

		RootedTarget rootedTarget = ROOTED_TARGETS.get(entity.m_20148_());
		if (rootedTarget == null) {
			return;
		}

		if (!entity.m_6084_() || entity.m_9236_().m_46467_() >= rootedTarget.rootedUntil()) {
			// The two-argument remove deletes the entry only if it is still this record, so a
			// newer root written meanwhile survives.
			ROOTED_TARGETS.remove(entity.m_20148_(), rootedTarget);
			return;
		}

		// Rooted entities keep falling but cannot move horizontally or act
		entity.f_19802_ = 0;
		// Clamps upward velocity to zero while keeping downward speed; for a velocity y of 0.4 the
		// result is 0, and -0.3 stays -0.3.
		entity.m_20334_(0.0, Math.min(0.0, entity.m_20184_().f_82480_), 0.0);
		entity.m_6858_(false);
		entity.m_6862_(false);
		event.setCanceled(true);
	}

	/**
	 * The processing order matters: a super beam started by processSpecialSequences renders its
	 * first frame in the same pass, and a shockwave queued by finishSuperBeam draws its first ring
	 * in the same pass. A landing intro queued by processArrowTrails waits for the next pass.
	 */
	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		processSpecialSequences();
		processSuperBeams();
		processLandingIntros();
		processShockwaveRings();
		processFullChargeShockwaves();
		processArrowTrails();
		processRootMarkers();
	}

	/**
	 * Drives the charging visuals: gathering particles while drawing, then one burst once the draw
	 * reaches FULL_DRAW_TICKS.
	 */
	@SubscribeEvent
	public void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
			return;
		}

		ItemStack useItem = player.m_21211_();
		boolean usingVoidBow = player.m_6117_() &&
			useItem.m_41720_() instanceof BowItem &&
			EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.VOID_BOW_GOD_TECHNIQUE.get(), useItem) > 0;
		boolean usingInfiniteBow = player.m_6117_() &&
			useItem.m_41720_() instanceof BowItem &&
			EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get(), useItem) > 0;
		// A bow that also carries INFINITE_BOW_GOD_TECHNIQUE is handled as not using this
		// technique, matching the early return in onArrowLoose.
		usingVoidBow = usingVoidBow && !usingInfiniteBow;

		if (!usingVoidBow) {
			// Clearing the flag whenever the bow is not being drawn lets the next full draw play
			// its burst again.
			FULL_CHARGE_BURSTS.remove(player.m_20148_());
			return;
		}

		ServerLevel level = player.m_284548_();
		int chargeTicks = player.m_21252_();

		// Under 70 use ticks the gathering effect plays every tick; from 70 on only the
		// once-per-draw burst can fire.
		if (chargeTicks < FULL_DRAW_TICKS) {
			spawnGatheringParticles(level, player);
			return;
		}

		// The full-charge burst plays once per draw
		if (FULL_CHARGE_BURSTS.putIfAbsent(player.m_20148_(), Boolean.TRUE) == null) {
			spawnFullChargeBurst(level, player);
		}
	}

	/**
	 * Fires due directional beams for each landing, re-renders the beams already fired, and passes
	 * the landing to the super beam once all DIRECTION_BEAM_COUNT beams have fired.
	 */
	private static void processSpecialSequences() {
		Iterator<Map.Entry<UUID, SpecialSequence>> iterator = ACTIVE_SEQUENCES.entrySet().iterator();
		while (iterator.hasNext()) {
			SpecialSequence sequence = iterator.next().getValue();
			ServerLevel level = sequence.context().level();
			MinecraftServer server = level.m_7654_();
			// Sequences whose level has no server, or whose server fails the m_130010_ check, are
			// dropped without finishing.
			if (server == null || !server.m_130010_()) {
				iterator.remove();
				continue;
			}

			long now = level.m_46467_();
			long elapsedTicks = now - sequence.startTick();

			// A loop rather than a single test, so when the next beam's tick is already due
			// several beams fire in one pass.
			while (sequence.nextBeamIndex() < DIRECTION_BEAM_COUNT && now >= sequence.nextBeamTick()) {
				int beamIndex = sequence.nextBeamIndex();
				SpecialBeam beam = createDirectionalBeam(level, sequence.center());
				sequence.activeBeams().add(beam);
				spawnDirectionalBeam(sequence.context(), beam, beamIndex);
				sequence.advanceBeamIndex();

				if (sequence.nextBeamIndex() < DIRECTION_BEAM_COUNT) {
					// The gap is MIN_BEAM_INTERVAL_TICKS plus a value from the level's random
					// source; a gap of 0 makes the loop fire the next beam straight away.
					int intervalTicks = MIN_BEAM_INTERVAL_TICKS + level.f_46441_.m_188503_(MAX_BEAM_INTERVAL_TICKS + 1);
					sequence.scheduleNextBeam(now + intervalTicks);
				}
			}

			// The super beam starts in the same pass as the last directional beam, and the
			// finished beams stop being re-rendered.
			if (sequence.nextBeamIndex() >= DIRECTION_BEAM_COUNT) {
				iterator.remove();
				spawnSuperBeam(sequence.context(), sequence.center());
				continue;
			}

			// Re-rendering only on even ticks halves the particle traffic of up to 24 lingering
			// beams.
			if (elapsedTicks >= FIRST_BEAM_DELAY_TICKS && !sequence.activeBeams().isEmpty() && now % 2L == 0L) {
				for (SpecialBeam beam : sequence.activeBeams()) {
					renderDirectionalBeam(level, beam);
				}
			}
		}
	}

	/**
	 * Draws each tracked arrow's trail and turns vanished or stalled arrows into landings at their
	 * last known position.
	 */
	private static void processArrowTrails() {
		Iterator<Map.Entry<UUID, BeamArrowContext>> iterator = ACTIVE_ARROWS.entrySet().iterator();
		while (iterator.hasNext()) {
			BeamArrowContext context = iterator.next().getValue();
			Entity entity = context.level().m_8791_(context.arrowId());
			if (!(entity instanceof AbstractArrow arrow) || !arrow.m_6084_()) {
				// Covers arrows removed without a block impact reaching this code, for example
				// after sticking in an entity; finishArrowFallback still lands them using the
				// position from the last pass.
				finishArrowFallback(context);
				iterator.remove();
				continue;
			}

			context.updatePosition(arrow.m_20182_());
			// With ARROW_STATIONARY_TICKS = 3, an arrow moving less than 0.05 blocks per tick for
			// three passes in a row is discarded and landed.
			if (context.stationaryTicks() >= ARROW_STATIONARY_TICKS) {
				finishArrowFallback(context);
				arrow.m_146870_();
				iterator.remove();
				continue;
			}

			spawnArrowBeamTrail(context.level(), arrow);
		}
	}

	/**
	 * Lands fully charged arrows only, and only if neither the impact handler nor an earlier pass
	 * has claimed the trigger.
	 */
	private static void finishArrowFallback(BeamArrowContext context) {
		if (!context.fullyCharged() || !context.markTriggered()) {
			return;
		}
		triggerLandingEffects(context, context.lastPosition());
	}

	/**
	 * Draws one ring of the super shockwave per due tick; the sequence starts at step 1 and ends
	 * after step 10.
	 */
	private static void processShockwaveRings() {
		Iterator<Map.Entry<UUID, ShockwaveSequence>> iterator = ACTIVE_SHOCKWAVES.entrySet().iterator();
		while (iterator.hasNext()) {
			ShockwaveSequence sequence = iterator.next().getValue();
			ServerLevel level = sequence.level();
			MinecraftServer server = level.m_7654_();
			if (server == null || !server.m_130010_()) {
				iterator.remove();
				continue;
			}

			long now = level.m_46467_();
			if (now < sequence.nextRingTick()) {
				continue;
			}

			int step = sequence.nextStep();
			// Radius grows linearly with the step: step 1 gives 10 * 1 / 10 = 1 block and step 10
			// the full 10 blocks.
			double radius = SUPER_SHOCKWAVE_MAX_RADIUS * step / SUPER_SHOCKWAVE_STEPS;
			spawnShockwaveRing(level, sequence.center(), radius, step);
			sequence.advance(now + SHOCKWAVE_FRAME_INTERVAL_TICKS);
			if (sequence.nextStep() > SUPER_SHOCKWAVE_STEPS) {
				iterator.remove();
			}
		}
	}

	/**
	 * Queues a ring sequence due on the current tick at step 1 under a random key.
	 */
	private static void spawnFullChargeShockwave(ServerLevel level, Vec3 center) {
		FULL_CHARGE_SHOCKWAVES.put(UUID.randomUUID(), new FullChargeShockwave(level, center, level.m_46467_(), 1));
	}

	/**
	 * Same stepping as processShockwaveRings but with a 5-block maximum radius, so step 4 draws a
	 * ring of radius 2.0.
	 */
	private static void processFullChargeShockwaves() {
		Iterator<Map.Entry<UUID, FullChargeShockwave>> iterator = FULL_CHARGE_SHOCKWAVES.entrySet().iterator();
		while (iterator.hasNext()) {
			FullChargeShockwave sequence = iterator.next().getValue();
			ServerLevel level = sequence.level();
			MinecraftServer server = level.m_7654_();
			if (server == null || !server.m_130010_()) {
				iterator.remove();
				continue;
			}

			long now = level.m_46467_();
			if (now < sequence.nextRingTick()) {
				continue;
			}

			int step = sequence.nextStep();
			double radius = FULL_CHARGE_SHOCKWAVE_MAX_RADIUS * step / FULL_CHARGE_SHOCKWAVE_STEPS;
			spawnFullChargeShockwaveRing(level, sequence.center(), radius, step);
			sequence.advance(now + SHOCKWAVE_FRAME_INTERVAL_TICKS);
			if (sequence.nextStep() > FULL_CHARGE_SHOCKWAVE_STEPS) {
				iterator.remove();
			}
		}
	}

	private static void spawnFullChargeShockwaveRing(ServerLevel level, Vec3 center, double radius, int step) {
		// Clamps the step into the table, so step 0 uses the first entry and steps above 10 use
		// the last.
		int particleIndex = Math.min(Math.max(0, step - 1), FULL_CHARGE_SHOCKWAVE_PARTICLE_COUNTS.length - 1);
		int totalParticles = FULL_CHARGE_SHOCKWAVE_PARTICLE_COUNTS[particleIndex];
		// Ceiling division gives one angle per packet; for 1050 particles that is 132 packets, the
		// last carrying the 2 left over.
		int packets = Math.max(1, (totalParticles + SHOCKWAVE_PACKET_SIZE - 1) / SHOCKWAVE_PACKET_SIZE);
		double y = center.f_82480_ + SUPER_SHOCKWAVE_Y_OFFSET;
		int remaining = totalParticles;
		int packetIndex = 0;
		// Particles are sent in small packets spread evenly around the ring
		while (remaining > 0) {
			int count = Math.min(SHOCKWAVE_PACKET_SIZE, remaining);
			double angle = Math.PI * 2.0 * packetIndex / packets;
			double x = center.f_82479_ + Math.cos(angle) * radius;
			double z = center.f_82481_ + Math.sin(angle) * radius;
			sendParticles(level, ModParticles.VOID_SHOCKWAVE.get(), x, y, z, count, 0.025, 0.0, 0.025, 0.0);
			remaining -= count;
			packetIndex++;
		}

		// The inner ring is drawn only once radius * 0.72 exceeds 0.4; step 1 (radius 0.5, inner
		// 0.36) skips it and step 2 (radius 1.0, inner 0.72) draws it.
		double innerRadius = radius * 0.72;
		if (innerRadius > 0.4) {
			for (int index = 0; index < 24; index++) {
				double angle = Math.PI * 2.0 * index / 24.0;
				double x = center.f_82479_ + Math.cos(angle) * innerRadius;
				double z = center.f_82481_ + Math.sin(angle) * innerRadius;
				sendParticles(level, ModParticles.VOID_SHOCKWAVE.get(), x, y, z, 2, 0.02, 0.02, 0.02, 0.0);
			}
		}
	}

	/**
	 * Plays intro stages 0 to 3, one every LANDING_INTRO_STAGE_INTERVAL_TICKS, then drops the
	 * sequence; the whole intro spans 6 ticks after the first stage.
	 */
	private static void processLandingIntros() {
		Iterator<Map.Entry<UUID, LandingIntroSequence>> iterator = ACTIVE_LANDING_INTROS.entrySet().iterator();
		while (iterator.hasNext()) {
			LandingIntroSequence sequence = iterator.next().getValue();
			ServerLevel level = sequence.level();
			MinecraftServer server = level.m_7654_();
			if (server == null || !server.m_130010_()) {
				iterator.remove();
				continue;
			}

			long now = level.m_46467_();
			if (now < sequence.nextIntroTick()) {
				continue;
			}

			spawnLandingIntroStage(level, sequence.center(), sequence.nextStage());
			sequence.advance(now + LANDING_INTRO_STAGE_INTERVAL_TICKS);
			if (sequence.nextStage() > 3) {
				iterator.remove();
			}
		}
	}

	/**
	 * Removes roots whose entity can no longer be found as a living entity or whose time ran out,
	 * and draws the marker on even ticks for the rest.
	 */
	private static void processRootMarkers() {
		for (Map.Entry<UUID, RootedTarget> entry : ROOTED_TARGETS.entrySet()) {
			RootedTarget rootedTarget = entry.getValue();
			ServerLevel level = rootedTarget.level();
			Entity entity = level.m_8791_(rootedTarget.entityId());
			if (!(entity instanceof LivingEntity living) || !living.m_6084_() || level.m_46467_() >= rootedTarget.rootedUntil()) {
				// Conditional removal keeps a root that was replaced for the same entity during
				// this pass.
				ROOTED_TARGETS.remove(entry.getKey(), rootedTarget);
				continue;
			}

			if (level.m_46467_() % 2L == 0L) {
				spawnRootMarker(level, living);
			}
		}
	}

	/**
	 * Starts the landing at most once per arrow; every caller holds the result of markTriggered,
	 * and this method does not check it again.
	 */
	private static void triggerLandingEffects(BeamArrowContext context, Vec3 landingPoint) {
		ServerLevel level = context.level();
		// Lifts the centre 0.15 above the hit point, so the particles and the damage and root
		// boxes are measured from just above the surface.
		Vec3 center = new Vec3(landingPoint.f_82479_, landingPoint.f_82480_ + 0.15, landingPoint.f_82481_);
		level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.VOID_BOW_LANDING.get(), SoundSource.PLAYERS, 1.1F, 0.75F);
		level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.VOID_BOW_CHARGE.get(), SoundSource.PLAYERS, 1.0F, 1.35F);
		ACTIVE_LANDING_INTROS.put(context.arrowId(), new LandingIntroSequence(level, center, level.m_46467_(), 0));
		// The landing hit uses the beam tier as it stands now; a later entity hit by the same
		// arrow only affects the beams and the super explosion.
		damageRadius(level, getOwner(level, context.ownerId()), center, LANDING_RADIUS, (float) beamDamage(context));
		rootRadius(level, getOwner(level, context.ownerId()), center, LANDING_RADIUS, context.arrowId());
		// The beam sequence starts now, and its first beam is due FIRST_BEAM_DELAY_TICKS later, as
		// set in the SpecialSequence constructor.
		ACTIVE_SEQUENCES.put(context.arrowId(), new SpecialSequence(context, center, level.m_46467_()));
	}

	/**
	 * Builds one beam from a random point above the landing to a random point on the ground disc
	 * around it.
	 */
	private static SpecialBeam createDirectionalBeam(ServerLevel level, Vec3 center) {
		// Square root keeps the random points evenly distributed over the disc
		double landingAngle = level.f_46441_.m_188500_() * Math.PI * 2.0;
		double landingRadius = Math.sqrt(level.f_46441_.m_188500_()) * BEAM_LANDING_MAX_RADIUS;
		Vec3 landing = new Vec3(
			center.f_82479_ + Math.cos(landingAngle) * landingRadius,
			center.f_82480_,
			center.f_82481_ + Math.sin(landingAngle) * landingRadius
		);

		double startAngle = level.f_46441_.m_188500_() * Math.PI * 2.0;
		double startRadius = Math.sqrt(level.f_46441_.m_188500_()) * BEAM_START_MAX_RADIUS;
		// A draw of 0.5 puts the start 4 + 0.5 * 8 = 8 blocks above the centre.
		double startY = center.f_82480_ + BEAM_START_MIN_HEIGHT + level.f_46441_.m_188500_() * (BEAM_START_MAX_HEIGHT - BEAM_START_MIN_HEIGHT);
		Vec3 start = new Vec3(
			center.f_82479_ + Math.cos(startAngle) * startRadius,
			startY,
			center.f_82481_ + Math.sin(startAngle) * startRadius
		);
		return new SpecialBeam(start, landing);
	}

	/**
	 * Fires one beam: draws it, damages along it, and plays a sound whose pitch cycles with the
	 * beam index.
	 */
	private static void spawnDirectionalBeam(BeamArrowContext context, SpecialBeam beam, int beamIndex) {
		ServerLevel level = context.level();
		LivingEntity owner = getOwner(level, context.ownerId());
		Vec3 landing = beam.end();
		renderDirectionalBeam(level, beam);
		damageLine(level, owner, beam.start(), beam.end(), (float) beamDamage(context));
		// Pitch cycles every six beams; beam 7 gives 1.25 + 1 * 0.06 = 1.31.
		level.m_6263_(null, landing.f_82479_, landing.f_82480_, landing.f_82481_, ModSounds.VOID_BOW_BEAM.get(), SoundSource.PLAYERS, 0.8F, 1.25F + (beamIndex % 6) * 0.06F);
	}

	private static void renderDirectionalBeam(ServerLevel level, SpecialBeam beam) {
		spawnFlowingVoidBeam(level, beam.start(), beam.end());
	}

	/**
	 * Draws a straight core line from start to end, with a helix of particles around it, sparse
	 * halo particles and a six-point splash at the end, all moving towards the end.
	 */
	private static void spawnFlowingVoidBeam(ServerLevel level, Vec3 start, Vec3 end) {
		Vec3 delta = end.m_82546_(start);
		double length = delta.m_82553_();
		// Zero-length beams are skipped because the direction below divides by the length.
		if (length < 0.001) {
			return;
		}

		Vec3 direction = delta.m_82490_(1.0 / length);
		// Pick a helper axis that is not parallel to the beam to build two perpendicular normals
		Vec3 helper = Math.abs(direction.f_82480_) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
		Vec3 normalA = direction.m_82537_(helper).m_82541_();
		Vec3 normalB = direction.m_82537_(normalA).m_82541_();
		// At least 18 segments, otherwise 4 per block; a 10-block beam gives 40 segments and 41
		// sample points.
		int segments = Math.max(18, (int) (length * 4.0));

		for (int segment = 0; segment <= segments; segment++) {
			double progress = segment / (double) segments;
			Vec3 point = start.m_165921_(end, progress);
			// The core particle type repeats every four segments, giving a banded line.
			ParticleOptions core = switch (segment % 4) {
				case 0 -> ParticleTypes.f_123810_;
				case 1 -> ParticleTypes.f_123745_;
				case 2 -> ParticleTypes.f_175830_;
				default -> ParticleTypes.f_123810_;
			};
			sendDirectedParticle(level, core, point, direction.m_82490_(0.045 + (segment % 3) * 0.012));

			// Every even segment adds a particle at radius DIRECTIONAL_BEAM_THICKNESS, rotated
			// 0.58 rad further per segment, which traces a helix around the core.
			if ((segment & 1) == 0) {
				double twist = segment * 0.58;
				Vec3 offset = normalA.m_82490_(Math.cos(twist) * DIRECTIONAL_BEAM_THICKNESS).m_82549_(normalB.m_82490_(Math.sin(twist) * DIRECTIONAL_BEAM_THICKNESS));
				sendDirectedParticle(level, ParticleTypes.f_123789_, point.m_82549_(offset), direction.m_82490_(0.065));
			}

			if (segment % 7 == 0) {
				// The halo side alternates with bit 2 of the segment index: segments 0 and 21 sit
				// on one side, 7 and 14 on the other.
				double side = (segment & 2) == 0 ? 1.0 : -1.0;
				Vec3 halo = normalA.m_82490_(side * 0.17).m_82549_(normalB.m_82490_(0.08));
				sendDirectedParticle(level, ParticleTypes.f_123799_, point.m_82549_(halo), direction.m_82490_(0.025));
			}
		}

		for (int index = 0; index < 6; index++) {
			double angle = Math.PI * 2.0 * index / 6.0;
			Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
			ParticleOptions particle = (index & 1) == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_123789_;
			sendDirectedParticle(level, particle, end.m_82549_(outward.m_82490_(0.12)), outward.m_82490_(0.035));
		}
	}

	/**
	 * Ends the rooting from this landing before the super beam starts, then queues the 10-tick
	 * beam and plays its sounds.
	 */
	private static void spawnSuperBeam(BeamArrowContext context, Vec3 center) {
		ServerLevel level = context.level();
		clearRootSource(context.arrowId());
		ACTIVE_SUPER_BEAMS.put(context.arrowId(), new SuperBeamSequence(context, center, SUPER_BEAM_DURATION_TICKS));
		level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.VOID_BOW_SUPER_BEAM.get(), SoundSource.PLAYERS, 2.0F, 0.65F);
		level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.VOID_BOW_CHARGE.get(), SoundSource.PLAYERS, 1.8F, 0.8F);
	}

	/**
	 * Each pass draws the vertical beam and counts down, so a SUPER_BEAM_DURATION_TICKS of 10
	 * gives ten frames before finishSuperBeam runs.
	 */
	private static void processSuperBeams() {
		Iterator<Map.Entry<UUID, SuperBeamSequence>> iterator = ACTIVE_SUPER_BEAMS.entrySet().iterator();
		while (iterator.hasNext()) {
			SuperBeamSequence sequence = iterator.next().getValue();
			BeamArrowContext context = sequence.context();
			ServerLevel level = context.level();
			MinecraftServer server = level.m_7654_();
			if (server == null || !server.m_130010_()) {
				iterator.remove();
				continue;
			}

			Vec3 center = sequence.center();
			spawnVerticalBeam(level, center.f_82479_, center.f_82480_, center.f_82481_, 3.0, SUPER_BEAM_HEIGHT, ParticleTypes.f_123747_, ParticleTypes.f_123789_);
			sequence.tick();

			if (sequence.remainingTicks() <= 0) {
				finishSuperBeam(context, center);
				iterator.remove();
			}
		}
	}

	/**
	 * Final stage: explosion particles, super-tier damage within a 10-block radius, the shockwave
	 * rings and three sounds.
	 */
	private static void finishSuperBeam(BeamArrowContext context, Vec3 center) {
		ServerLevel level = context.level();
		LivingEntity owner = getOwner(level, context.ownerId());
		double finalDamage = superDamage(context);
		spawnSuperExplosion(level, center);
		damageRadius(level, owner, center, SUPER_EXPLOSION_RADIUS, (float) finalDamage);
		spawnSuperShockwave(context.arrowId(), level, center);
		level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.VOID_BOW_FINAL_EXPLOSION.get(), SoundSource.PLAYERS, 2.2F, 0.7F);
		level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.VOID_BOW_SHOCKWAVE.get(), SoundSource.PLAYERS, 2.0F, 0.65F);
		level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.VOID_BOW_FINISH.get(), SoundSource.PLAYERS, 2.0F, 0.75F);
	}

	private static void spawnSuperExplosion(ServerLevel level, Vec3 center) {
		// The effects centre sits 2 blocks above the landing centre; the rays use the unshifted
		// centre.
		Vec3 core = center.m_82520_(0.0, 2.0, 0.0);
		sendParticles(level, ParticleTypes.f_123812_, core.f_82479_, core.f_82480_, core.f_82481_, 14, 5.0, 3.0, 5.0, 0.0);
		sendParticles(level, ParticleTypes.f_123747_, core.f_82479_, core.f_82480_, core.f_82481_, 56, 4.2, 3.0, 4.2, 0.0);
		sendParticles(level, ParticleTypes.f_235902_, core.f_82479_, core.f_82480_ + 0.4, core.f_82481_, 24, 5.0, 3.2, 5.0, 0.0);
		spawnVoidSphere(level, core, 6.0, 220, ParticleTypes.f_123789_, 0.15);
		spawnVoidSphere(level, core, 9.0, 180, ParticleTypes.f_123799_, 0.18);
		spawnExplosionRays(level, center, SUPER_EXPLOSION_RADIUS);
	}

	/**
	 * Spreads count particles over a sphere shell, each moving outward at speed along its own
	 * direction.
	 */
	private static void spawnVoidSphere(ServerLevel level, Vec3 center, double radius, int count, ParticleOptions particle, double speed) {
		// Fibonacci sphere distribution
		double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
		for (int index = 0; index < count; index++) {
			// y runs evenly from just below 1 to just above -1; for count 220, index 0 gives y of
			// about 0.995.
			double y = 1.0 - (2.0 * (index + 0.5) / count);
			double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
			double angle = goldenAngle * index;
			Vec3 direction = new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
			// The shell radius steps through seven sizes from 0.68 to 0.95 of radius, so the
			// sphere looks layered.
			double shellRadius = radius * (0.68 + (index % 7) * 0.045);
			Vec3 point = center.m_82549_(direction.m_82490_(shellRadius));
			sendParticles(level, particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, direction.f_82479_ * speed, direction.f_82480_ * speed, direction.f_82481_ * speed, 0.0);
		}
	}

	/**
	 * Sends 24 ground-level rays out to maxRadius, each a row of particles.
	 */
	private static void spawnExplosionRays(ServerLevel level, Vec3 center, double maxRadius) {
		int rayCount = 24;
		for (int ray = 0; ray < rayCount; ray++) {
			double angle = Math.PI * 2.0 * ray / rayCount + (ray % 3) * 0.13;
			double dirX = Math.cos(angle);
			double dirZ = Math.sin(angle);
			// Points every 0.42 blocks starting at 0.5; for a maxRadius of 10 the last point is at
			// 9.74, giving 23 points per ray.
			for (double distance = 0.5; distance <= maxRadius; distance += 0.42) {
				double y = center.f_82480_ + 0.35 + (ray % 5) * 0.22;
				double x = center.f_82479_ + dirX * distance;
				double z = center.f_82481_ + dirZ * distance;
				ParticleOptions particle = (ray & 1) == 0 ? ParticleTypes.f_235898_ : ParticleTypes.f_123810_;
				sendParticles(level, particle, x, y, z, 1, dirX * 0.03, 0.03, dirZ * 0.03, 0.0);
			}
		}
	}

	/**
	 * Keyed by the arrow UUID, so this replaces any shockwave still running for the same landing.
	 */
	private static void spawnSuperShockwave(UUID sequenceId, ServerLevel level, Vec3 center) {
		ACTIVE_SHOCKWAVES.put(sequenceId, new ShockwaveSequence(level, center, level.m_46467_(), 1));
	}

	/**
	 * Same packeting as the full-charge ring; step 1 sends 1000 particles as 125 groups of 8
	 * spread evenly around the circle.
	 */
	private static void spawnShockwaveRing(ServerLevel level, Vec3 center, double radius, int step) {
		int particleIndex = Math.min(Math.max(0, step - 1), SUPER_SHOCKWAVE_PARTICLE_COUNTS.length - 1);
		int totalParticles = SUPER_SHOCKWAVE_PARTICLE_COUNTS[particleIndex];
		int remaining = totalParticles;
		int packetIndex = 0;
		double y = center.f_82480_ + SUPER_SHOCKWAVE_Y_OFFSET;
		while (remaining > 0) {
			int count = Math.min(SHOCKWAVE_PACKET_SIZE, remaining);
			double angle = Math.PI * 2.0 * packetIndex / Math.max(1, (totalParticles + SHOCKWAVE_PACKET_SIZE - 1) / SHOCKWAVE_PACKET_SIZE);
			double x = center.f_82479_ + Math.cos(angle) * radius;
			double z = center.f_82481_ + Math.sin(angle) * radius;
			sendParticles(level, ModParticles.SHOCKWAVE.get(), x, y, z, count, 0.025, 0.0, 0.025, 0.0);
			remaining -= count;
			packetIndex++;
		}
	}

	/**
	 * Stage 0 collapses particles inward; stages 1 to 3 add rings of radius 0.62, 1.35 and 2.25,
	 * plus pillars at stage 2 and rift sparks at stage 3.
	 */
	private static void spawnLandingIntroStage(ServerLevel level, Vec3 center, int stage) {
		switch (stage) {
			case 0 -> {
				sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.55, center.f_82481_, 4, 0.35, 0.18, 0.35, 0.0);
				spawnVoidCollapse(level, center);
			}
			case 1 -> spawnIntroRing(level, center, 0.62, 18, ParticleTypes.f_123810_, 0.055);
			case 2 -> {
				spawnIntroRing(level, center, 1.35, 32, ParticleTypes.f_123745_, 0.075);
				spawnIntroPillars(level, center, 12);
			}
			case 3 -> {
				spawnIntroRing(level, center, 2.25, 48, ParticleTypes.f_123789_, 0.095);
				spawnIntroRiftSparks(level, center);
			}
			default -> {
			}
		}
	}

	/**
	 * Places 48 particles around the centre at radii 2.4 to 4.08 and heights 0.15 to 2.75, each
	 * sent towards the centre.
	 */
	private static void spawnVoidCollapse(ServerLevel level, Vec3 center) {
		double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
		for (int index = 0; index < 48; index++) {
			double angle = index * goldenAngle;
			double radius = 2.4 + (index % 8) * 0.24;
			double height = 0.15 + (index % 11) * 0.26;
			Vec3 point = new Vec3(center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + height, center.f_82481_ + Math.sin(angle) * radius);
			Vec3 velocity = center.m_82546_(point).m_82541_().m_82490_(0.24 + (index % 5) * 0.035);
			ParticleOptions particle = switch (index % 3) {
				case 0 -> ParticleTypes.f_123810_;
				case 1 -> ParticleTypes.f_235898_;
				default -> ParticleTypes.f_123799_;
			};
			sendDirectedParticle(level, particle, point, velocity);
		}
	}

	/**
	 * Places points evenly around a flat circle just above the centre, each moving outward at
	 * speed.
	 */
	private static void spawnIntroRing(ServerLevel level, Vec3 center, double radius, int points, ParticleOptions particle, double speed) {
		for (int index = 0; index < points; index++) {
			double angle = Math.PI * 2.0 * index / points;
			Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
			Vec3 point = center.m_82549_(outward.m_82490_(radius)).m_82520_(0.0, 0.06, 0.0);
			sendDirectedParticle(level, particle, point, outward.m_82490_(speed));
		}
	}

	private static void spawnIntroPillars(ServerLevel level, Vec3 center, int pillars) {
		for (int pillar = 0; pillar < pillars; pillar++) {
			double angle = Math.PI * 2.0 * pillar / pillars;
			double x = center.f_82479_ + Math.cos(angle) * 1.05;
			double z = center.f_82481_ + Math.sin(angle) * 1.05;
			// Offsets 0, 0.55 ... 2.75 give six points per pillar.
			for (double offset = 0.0; offset <= 3.0; offset += 0.55) {
				ParticleOptions particle = ((pillar + (int) (offset * 2.0)) & 1) == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_123789_;
				sendParticles(level, particle, x, center.f_82480_ + offset, z, 1, 0.015, 0.02, 0.015, 0.0);
			}
		}
	}

	/**
	 * 32 sparks at four radii from 0.35 to 1.01, moving outward and upward.
	 */
	private static void spawnIntroRiftSparks(ServerLevel level, Vec3 center) {
		for (int index = 0; index < 32; index++) {
			double angle = Math.PI * 2.0 * index / 32.0;
			double radius = 0.35 + (index % 4) * 0.22;
			Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
			Vec3 point = center.m_82549_(outward.m_82490_(radius)).m_82520_(0.0, 0.12 + (index % 3) * 0.18, 0.0);
			Vec3 velocity = outward.m_82490_(0.08).m_82520_(0.0, 0.05 + (index % 5) * 0.012, 0.0);
			ParticleOptions particle = (index & 1) == 0 ? ParticleTypes.f_123799_ : ParticleTypes.f_235898_;
			sendDirectedParticle(level, particle, point, velocity);
		}
	}

	/**
	 * Fills the path covered during the last tick, from the position minus the velocity up to the
	 * current position.
	 */
	private static void spawnArrowBeamTrail(ServerLevel level, AbstractArrow arrow) {
		Vec3 end = arrow.m_20182_();
		Vec3 velocity = arrow.m_20184_();
		Vec3 start = end.m_82546_(velocity);
		// The cast applies to the length before the multiplication: a speed of 2.7 gives 2 * 6 =
		// 12 points, and speeds under 1 fall back to the minimum of 4.
		int points = Math.max(4, (int) velocity.m_82553_() * 6);
		for (int index = 0; index <= points; index++) {
			double progress = index / (double) points;
			Vec3 point = start.m_165921_(end, progress);
			sendParticles(level, ParticleTypes.f_123789_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.015, 0.015, 0.015, 0.0);
			if ((index & 1) == 0) {
				sendParticles(level, ParticleTypes.f_123760_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.01, 0.01, 0.01, 0.0);
			}
		}
	}

	/**
	 * Draws 18 particles per tick around the bow tip, sending each towards the tip; positions
	 * depend on the player's tick count, so the pattern shifts from tick to tick.
	 */
	private static void spawnGatheringParticles(ServerLevel level, ServerPlayer player) {
		Vec3 target = getBowTarget(player);
		double phase = player.f_19797_ * 0.37;
		double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
		for (int index = 0; index < 18; index++) {
			// For tick count 10, index 0: (130 % 100) / 100 = 0.30, so the distance is 1.4 + 0.93
			// = 2.33 blocks.
			double distanceSeed = ((player.f_19797_ * 13 + index * 17) % 100) / 100.0;
			double distance = 1.4 + distanceSeed * 3.1;
			double angle = phase + index * goldenAngle;
			double verticalSeed = ((player.f_19797_ * 7 + index * 11) % 100) / 50.0 - 1.0;
			double vertical = verticalSeed * (0.75 + distance * 0.42);
			Vec3 point = new Vec3(target.f_82479_ + Math.cos(angle) * distance, target.f_82480_ + vertical, target.f_82481_ + Math.sin(angle) * distance);
			Vec3 velocity = target.m_82546_(point).m_82541_().m_82490_(0.30 + distance * 0.055);
			ParticleOptions particle = voidParticleForDistance(distance);
			sendDirectedParticle(level, particle, point, velocity);
		}
	}

	/**
	 * Picks the particle type by distance band; for 2.33 the 2.2 band applies, and distances below
	 * 1.6 get the last type.
	 */
	private static ParticleOptions voidParticleForDistance(double distance) {
		if (distance >= 4.0) {
			return ParticleTypes.f_123799_;
		}
		if (distance >= 3.0) {
			return ParticleTypes.f_123789_;
		}
		if (distance >= 2.2) {
			return ParticleTypes.f_123760_;
		}
		if (distance >= 1.6) {
			return ParticleTypes.f_235898_;
		}
		return ParticleTypes.f_123810_;
	}

	/**
	 * Schedules 13 rings (steps 0 to 12) expanding from the bow tip across the plane facing the
	 * player's look direction, starts a ground shockwave at the player's feet and plays two
	 * sounds.
	 */
	private static void spawnFullChargeBurst(ServerLevel level, ServerPlayer player) {
		MinecraftServer server = level.m_7654_();
		if (server == null) {
			return;
		}

		Vec3 forward = player.m_20154_().m_82541_();
		// Switches to the x axis when the look vector is nearly vertical, because a cross product
		// with a parallel vector is zero.
		Vec3 helper = Math.abs(forward.f_82480_) > 0.95 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
		Vec3 right = forward.m_82537_(helper).m_82541_();
		Vec3 up = forward.m_82537_(right).m_82541_();
		Vec3 tip = getBowTarget(player);
		int startTick = server.m_129921_();

		// Each ring of the burst is scheduled one server tick after the previous one
		for (int step = 0; step <= FULL_CHARGE_BURST_STEPS; step++) {
			int ringStep = step;
			server.m_6937_(new TickTask(startTick + step, () -> {
				if (server.m_130010_()) {
					spawnFullChargeBurstRing(level, tip, right, up, ringStep);
				}
			}));
		}

		spawnFullChargeShockwave(level, player.m_20182_());
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.VOID_BOW_FULL_CHARGE.get(), SoundSource.PLAYERS, 0.9F, 1.35F);
		level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.VOID_BOW_CHARGE_READY.get(), SoundSource.PLAYERS, 0.8F, 1.55F);
	}

	/**
	 * Radius grows from 0.12 at step 0 to 1.8 at step 12, with 14 + step points; steps 0 to 5 use
	 * the core dust and steps 6 to 12 the outer dust.
	 */
	private static void spawnFullChargeBurstRing(ServerLevel level, Vec3 tip, Vec3 right, Vec3 up, int step) {
		double progress = step / (double) FULL_CHARGE_BURST_STEPS;
		double radius = 0.12 + 1.68 * progress;
		int points = 14 + step;
		ParticleOptions particle = progress < 0.5 ? FULL_CHARGE_DUST_CORE : FULL_CHARGE_DUST;
		double outwardSpeed = 0.10 + progress * 0.18;
		for (int index = 0; index < points; index++) {
			double angle = Math.PI * 2.0 * index / points;
			Vec3 outward = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
			Vec3 point = tip.m_82549_(outward.m_82490_(radius));
			sendDirectedParticle(level, particle, point, outward.m_82490_(outwardSpeed));
		}
	}

	/**
	 * Draws a ring 0.72 blocks wide just above the entity's top and four particles near its feet
	 * that turn 0.08 rad per tick of the entity.
	 */
	private static void spawnRootMarker(ServerLevel level, LivingEntity entity) {
		double headY = entity.m_20186_() + entity.m_20206_() + 0.2;
		double centerX = entity.m_20185_();
		double centerZ = entity.m_20189_();
		int points = 18;
		for (int index = 0; index < points; index++) {
			double angle = Math.PI * 2.0 * index / points;
			double x = centerX + Math.cos(angle) * 0.72;
			double z = centerZ + Math.sin(angle) * 0.72;
			sendParticles(level, ParticleTypes.f_123745_, x, headY, z, 1, 0.01, 0.015, 0.01, 0.0);
			if ((index & 1) == 0) {
				sendParticles(level, ParticleTypes.f_123789_, x, headY + 0.18, z, 1, 0.01, 0.02, 0.01, 0.0);
			}
		}

		for (int index = 0; index < 4; index++) {
			double angle = Math.PI * 2.0 * index / 4.0 + entity.f_19797_ * 0.08;
			double x = centerX + Math.cos(angle) * 0.4;
			double z = centerZ + Math.sin(angle) * 0.4;
			sendParticles(level, ParticleTypes.f_123810_, x, entity.m_20186_() + 0.15, z, 1, 0.0, 0.04, 0.0, 0.0);
		}
	}

	/**
	 * Stacks particle layers up to height; each layer has a core particle and, when radius is
	 * above 0.7, a rotated ring of outer particles.
	 */
	private static void spawnVerticalBeam(ServerLevel level, double x, double y, double z, double radius, double height, ParticleOptions core, ParticleOptions outer) {
		// Height 48 gives 48 layers (49 levels); a radius of 3 gives 6 + 3 * 2 = 12 ring points
		// per level.
		int layers = Math.max(12, (int) height);
		for (int layer = 0; layer <= layers; layer++) {
			double currentY = y + height * layer / layers;
			sendParticles(level, core, x, currentY, z, 1, 0.0, 0.0, 0.0, 0.0);
			if (radius <= 0.7) {
				continue;
			}
			int points = 6 + (int) radius * 2;
			for (int index = 0; index < points; index++) {
				double angle = Math.PI * 2.0 * index / points + layer * 0.25;
				double px = x + Math.cos(angle) * radius;
				double pz = z + Math.sin(angle) * radius;
				sendParticles(level, outer, px, currentY, pz, 1, 0.02, 0.03, 0.02, 0.0);
			}
		}
	}

	private static void spawnBeamLine(ServerLevel level, Vec3 start, Vec3 end, ParticleOptions core, ParticleOptions outer) {
		double distance = start.m_82554_(end);
		int points = Math.max(12, (int) (distance * 6.0));
		for (int index = 0; index <= points; index++) {
			Vec3 point = start.m_165921_(end, index / (double) points);
			sendParticles(level, core, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.01, 0.01, 0.01, 0.0);
			if ((index & 1) == 0) {
				sendParticles(level, outer, point.f_82479_, point.f_82480_ + 0.08, point.f_82481_, 1, 0.01, 0.01, 0.01, 0.0);
			}
		}
	}

	/**
	 * Chooses the hit tier once an entity was damaged by this arrow, else the fallback tier.
	 */
	private static double beamDamage(BeamArrowContext context) {
		return context.entityHit() ? context.hitBeamDamage() : context.fallbackBeamDamage();
	}

	private static double superDamage(BeamArrowContext context) {
		return context.entityHit() ? context.hitSuperDamage() : context.fallbackSuperDamage();
	}

	/**
	 * Hits every matching living entity in a box reaching radius horizontally, 2 below and 3 above
	 * the centre, so corners beyond the radius are also hit. The owner and entities
	 * CatchemallCompat reports as captured pets are skipped; when the owner is null the m_7307_
	 * test is skipped.
	 */
	private static void damageRadius(ServerLevel level, LivingEntity owner, Vec3 center, double radius, float damage) {
		AABB area = new AABB(center.f_82479_ - radius, center.f_82480_ - 2.0, center.f_82481_ - radius, center.f_82479_ + radius, center.f_82480_ + 3.0, center.f_82481_ + radius);
		for (LivingEntity victim : level.m_6443_(LivingEntity.class, area, entity -> entity.m_6084_() && !entity.m_20147_() && !CatchemallCompat.isCapturedPet(entity) && entity != owner && (owner == null || !entity.m_7307_(owner)))) {
			victim.f_19802_ = 0;
			victim.m_6469_(damageSource(level, owner), damage);
		}
	}

	private static void damageLine(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end, float damage) {
		// Segments shorter than 0.01 blocks are skipped.
		if (start.m_82557_(end) < 0.0001) {
			return;
		}
		// The box around the segment, grown by 2.5, only gathers candidates; the clip test below
		// decides the hits.
		AABB area = new AABB(start, end).m_82400_(DIRECTIONAL_BEAM_HIT_INFLATION);
		for (LivingEntity victim : level.m_6443_(LivingEntity.class, area, entity -> entity.m_6084_() && !entity.m_20147_() && !CatchemallCompat.isCapturedPet(entity) && entity != owner && (owner == null || !entity.m_7307_(owner)))) {
			// Only entities whose inflated hitbox actually intersects the beam segment are hit
			if (victim.m_20191_().m_82400_(DIRECTIONAL_BEAM_HIT_INFLATION).m_82371_(start, end).isEmpty()) {
				continue;
			}
			victim.f_19802_ = 0;
			victim.m_6469_(damageSource(level, owner), damage);
		}
	}

	/**
	 * Roots matching entities in the same box shape as damageRadius until 100 ticks from now. This
	 * predicate has no m_20147_ check, unlike the damage ones.
	 */
	private static void rootRadius(ServerLevel level, LivingEntity owner, Vec3 center, double radius, UUID sourceId) {
		long rootedUntil = level.m_46467_() + ROOT_DURATION_TICKS;
		AABB area = new AABB(center.f_82479_ - radius, center.f_82480_ - 2.0, center.f_82481_ - radius, center.f_82479_ + radius, center.f_82480_ + 3.0, center.f_82481_ + radius);
		for (LivingEntity victim : level.m_6443_(LivingEntity.class, area, entity -> entity.m_6084_() && entity != owner
			&& !CatchemallCompat.isCapturedPet(entity)
			&& (owner == null || !entity.m_7307_(owner)))) {
			victim.f_19802_ = 0;
			victim.m_20256_(Vec3.f_82478_);
			victim.m_6858_(false);
			victim.m_6862_(false);
			// put replaces any earlier root for the same entity, so a newer landing resets both
			// the end time and the source.
			ROOTED_TARGETS.put(victim.m_20148_(), new RootedTarget(level, victim.m_20148_(), sourceId, rootedUntil));
			spawnRootMarker(level, victim);
		}
	}

	/**
	 * Removes only the roots created by the given landing, so a target rooted again by a later
	 * arrow stays rooted.
	 */
	private static void clearRootSource(UUID sourceId) {
		Iterator<Map.Entry<UUID, RootedTarget>> iterator = ROOTED_TARGETS.entrySet().iterator();
		while (iterator.hasNext()) {
			if (sourceId.equals(iterator.next().getValue().sourceId())) {
				iterator.remove();
			}
		}
	}

	/**
	 * Expires stale roots as a side effect, so callers such as onArrowLoose and onLivingAttack see
	 * up-to-date state even between root marker passes.
	 */
	private static boolean isRooted(LivingEntity entity) {
		if (entity.m_9236_().m_5776_()) {
			return false;
		}
		RootedTarget rootedTarget = ROOTED_TARGETS.get(entity.m_20148_());
		if (rootedTarget == null) {
			return false;
		}
		if (!entity.m_6084_() || entity.m_9236_().m_46467_() >= rootedTarget.rootedUntil()) {
			ROOTED_TARGETS.remove(entity.m_20148_(), rootedTarget);
			return false;
		}
		return true;
	}

	/**
	 * Chooses between three sources depending on whether the owner is a player, another living
	 * entity or absent.
	 */
	private static DamageSource damageSource(ServerLevel level, LivingEntity owner) {
		if (owner instanceof Player player) {
			return level.m_269111_().m_269075_(player);
		}
		return owner != null ? level.m_269111_().m_269333_(owner) : level.m_269111_().m_269425_();
	}

	/**
	 * Returns null when the UUID does not resolve in this level to a living entity; damage, roots
	 * and allegiance checks then run without an owner.
	 */
	private static LivingEntity getOwner(ServerLevel level, UUID ownerId) {
		Entity owner = level.m_8791_(ownerId);
		return owner instanceof LivingEntity living ? living : null;
	}

	/**
	 * The gathering and burst effects centre on the eye position plus the offset m_204034_ returns
	 * for Items.f_42411_.
	 */
	private static Vec3 getBowTarget(ServerPlayer player) {
		return player.m_146892_().m_82549_(player.m_204034_(Items.f_42411_));
	}

	/**
	 * Sends one particle per call to each player in the level within PARTICLE_VIEW_DISTANCE
	 * (squared distance 16384) of the point.
	 */
	private static void sendDirectedParticle(ServerLevel level, ParticleOptions particle, Vec3 point, Vec3 velocity) {
		double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
		for (ServerPlayer player : level.m_6907_()) {
			if (player.m_20275_(point.f_82479_, point.f_82480_, point.f_82481_) <= maxDistanceSqr) {
				// A count of 0 makes the client use the offsets as the particle velocity
				level.m_8624_(player, particle, true, point.f_82479_, point.f_82480_, point.f_82481_, 0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 0.0);
			}
		}
	}

	/**
	 * Same distance filter as sendDirectedParticle, but passes count and spread through, so
	 * particles scatter instead of moving along a chosen velocity.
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
	 * Shot data held between onArrowLoose and onEntityJoinLevel; expiresAt is 5 ticks after the
	 * loose on the level clock.
	 */
	private record PendingShot(long expiresAt, boolean fullyCharged, double fallbackBeamDamage, double fallbackSuperDamage, double hitBeamDamage, double hitSuperDamage) {
	}

	/**
	 * sourceId is the arrow UUID of the landing that applied the root, used by clearRootSource.
	 */
	private record RootedTarget(ServerLevel level, UUID entityId, UUID sourceId, long rootedUntil) {
	}

	private record SpecialBeam(Vec3 start, Vec3 end) {
	}

	/**
	 * Mutable state of one landing's beam sequence; only processSpecialSequences touches it on the
	 * server tick.
	 */
	private static final class SpecialSequence {
		private final BeamArrowContext context;
		private final Vec3 center;
		private final long startTick;
		/**
		 * Grows by one beam per fire, up to DIRECTION_BEAM_COUNT, and every stored beam is redrawn
		 * on even ticks.
		 */
		private final List<SpecialBeam> activeBeams = new ArrayList<>();
		private int nextBeamIndex;
		private long nextBeamTick;

		private SpecialSequence(BeamArrowContext context, Vec3 center, long startTick) {
			this.context = context;
			this.center = center;
			this.startTick = startTick;
			this.nextBeamTick = startTick + FIRST_BEAM_DELAY_TICKS;
		}

		private BeamArrowContext context() {
			return context;
		}

		private Vec3 center() {
			return center;
		}

		private long startTick() {
			return startTick;
		}

		private List<SpecialBeam> activeBeams() {
			return activeBeams;
		}

		private int nextBeamIndex() {
			return nextBeamIndex;
		}

		private long nextBeamTick() {
			return nextBeamTick;
		}

		private void scheduleNextBeam(long tick) {
			this.nextBeamTick = tick;
		}

		private void advanceBeamIndex() {
			this.nextBeamIndex++;
		}
	}

	/**
	 * nextStage starts at 0 and each advance moves the due tick forward and moves to the next
	 * stage.
	 */
	private static final class LandingIntroSequence {
		private final ServerLevel level;
		private final Vec3 center;
		private long nextIntroTick;
		private int nextStage;

		private LandingIntroSequence(ServerLevel level, Vec3 center, long nextIntroTick, int nextStage) {
			this.level = level;
			this.center = center;
			this.nextIntroTick = nextIntroTick;
			this.nextStage = nextStage;
		}

		private ServerLevel level() {
			return level;
		}

		private Vec3 center() {
			return center;
		}

		private long nextIntroTick() {
			return nextIntroTick;
		}

		private int nextStage() {
			return nextStage;
		}

		private void advance(long nextTick) {
			this.nextIntroTick = nextTick;
			this.nextStage++;
		}
	}

	/**
	 * Counts down once per processSuperBeams pass; the beam ends when the count reaches zero.
	 */
	private static final class SuperBeamSequence {
		private final BeamArrowContext context;
		private final Vec3 center;
		private int remainingTicks;

		private SuperBeamSequence(BeamArrowContext context, Vec3 center, int remainingTicks) {
			this.context = context;
			this.center = center;
			this.remainingTicks = remainingTicks;
		}

		private BeamArrowContext context() {
			return context;
		}

		private Vec3 center() {
			return center;
		}

		private int remainingTicks() {
			return remainingTicks;
		}

		private void tick() {
			this.remainingTicks--;
		}
	}

	/**
	 * Stepping state for a full-charge ring sequence; nextStep starts at 1 so the first ring
	 * already has a non-zero radius.
	 */
	private static final class FullChargeShockwave {
		private final ServerLevel level;
		private final Vec3 center;
		private long nextRingTick;
		private int nextStep;

		private FullChargeShockwave(ServerLevel level, Vec3 center, long nextRingTick, int nextStep) {
			this.level = level;
			this.center = center;
			this.nextRingTick = nextRingTick;
			this.nextStep = nextStep;
		}

		private ServerLevel level() {
			return level;
		}

		private Vec3 center() {
			return center;
		}

		private long nextRingTick() {
			return nextRingTick;
		}

		private int nextStep() {
			return nextStep;
		}

		private void advance(long nextTick) {
			this.nextRingTick = nextTick;
			this.nextStep++;
		}
	}

	/**
	 * Stepping state for the super shockwave, used the same way as FullChargeShockwave but with
	 * its own radius and particle table.
	 */
	private static final class ShockwaveSequence {
		private final ServerLevel level;
		private final Vec3 center;
		private long nextRingTick;
		private int nextStep;

		private ShockwaveSequence(ServerLevel level, Vec3 center, long nextRingTick, int nextStep) {
			this.level = level;
			this.center = center;
			this.nextRingTick = nextRingTick;
			this.nextStep = nextStep;
		}

		private ServerLevel level() {
			return level;
		}

		private Vec3 center() {
			return center;
		}

		private long nextRingTick() {
			return nextRingTick;
		}

		private int nextStep() {
			return nextStep;
		}

		private void advance(long nextTick) {
			this.nextRingTick = nextTick;
			this.nextStep++;
		}
	}

	/**
	 * Per-arrow state shared by the impact, hurt and tick handlers; the damage tiers and charge
	 * flag are fixed at spawn, while position, hit and trigger flags change as the arrow flies.
	 */
	private static final class BeamArrowContext {
		private final ServerLevel level;
		private final UUID ownerId;
		private final UUID arrowId;
		private final double arrowDamage;
		private final boolean fullyCharged;
		private final double fallbackBeamDamage;
		private final double fallbackSuperDamage;
		private final double hitBeamDamage;
		private final double hitSuperDamage;
		private Vec3 lastPosition;
		private int stationaryTicks;
		private boolean triggered;
		/**
		 * volatile so a hit recorded by onLivingHurt is seen by later reads of entityHit.
		 */
		private volatile boolean entityHit;

		private BeamArrowContext(ServerLevel level, UUID ownerId, UUID arrowId, double arrowDamage, boolean fullyCharged, double fallbackBeamDamage, double fallbackSuperDamage, double hitBeamDamage, double hitSuperDamage, Vec3 initialPosition) {
			this.level = level;
			this.ownerId = ownerId;
			this.arrowId = arrowId;
			this.arrowDamage = arrowDamage;
			this.fullyCharged = fullyCharged;
			this.fallbackBeamDamage = fallbackBeamDamage;
			this.fallbackSuperDamage = fallbackSuperDamage;
			this.hitBeamDamage = hitBeamDamage;
			this.hitSuperDamage = hitSuperDamage;
			this.lastPosition = initialPosition;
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

		private double arrowDamage() {
			return arrowDamage;
		}

		private boolean fullyCharged() {
			return fullyCharged;
		}

		private double fallbackBeamDamage() {
			return fallbackBeamDamage;
		}

		private double fallbackSuperDamage() {
			return fallbackSuperDamage;
		}

		private double hitBeamDamage() {
			return hitBeamDamage;
		}

		private double hitSuperDamage() {
			return hitSuperDamage;
		}

		private boolean entityHit() {
			return entityHit;
		}

		private Vec3 lastPosition() {
			return lastPosition;
		}

		private int stationaryTicks() {
			return stationaryTicks;
		}

		/**
		 * A squared move below 0.0025 (0.05 blocks) counts as stationary; any larger move resets
		 * the count to zero.
		 */
		private void updatePosition(Vec3 position) {
			if (lastPosition.m_82557_(position) < 0.0025) {
				stationaryTicks++;
			} else {
				stationaryTicks = 0;
			}
			lastPosition = position;
		}

		private void markEntityHit() {
			entityHit = true;
		}

		private synchronized boolean triggered() {
			return triggered;
		}

		/**
		 * Atomic test-and-set: only the first caller gets true, so the impact handler and
		 * finishArrowFallback can never both run the landing effects for one arrow.
		 */
		private synchronized boolean markTriggered() {
			if (triggered) {
				return false;
			}
			triggered = true;
			return true;
		}
	}
}
