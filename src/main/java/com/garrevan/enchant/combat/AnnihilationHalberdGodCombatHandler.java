/*
 * Runs a charge, throw and detonate ability for trident or spear-use items that carry the
 * ANNIHILATION_HALBERD_GOD_TECHNIQUE enchantment. All of its state sits in static UUID-keyed maps.
 * The event handlers fill those maps and onServerTick drains them, so every registered instance of
 * the handler shares the same state. Starting use records a ChargeState in CHARGING. Each use tick
 * calls lockInPlace, drains health every 4 ticks up to 70, then queues one ShockwaveRun. Releasing
 * at 68 or more elapsed ticks arms the user in ARMED_THROWERS for three seconds of
 * System.nanoTime. The next Projectile that user owns on joining a level goes into TRIDENTS with a
 * snapshot of attack value and missing health, and its impact becomes an AnnihilationSequence that
 * the server tick steps through formation layers, beam, damage and finish, with every particle
 * routed through sendParticles.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModParticles;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.compat.CatchemallCompat;
import com.garrevan.enchant.entity.AnnihilationEffectEntity;
import com.garrevan.enchant.network.ModNetwork;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

public final class AnnihilationHalberdGodCombatHandler {
    /**
     * Squared inside sendParticles to 25,600 and compared with each player's squared distance to
     * the emit point, so particles reach only players within 160 units.
     */
    private static final double PARTICLE_VIEW_DISTANCE = 160.0;

    /**
     * A charge counts as full on release at 70 - 2 = 68 elapsed ticks in onUseItemStop. The
     * shockwave and the end of the health drain in onUseItemTick wait for the full 70.
     */
    private static final int FULL_CHARGE_TICKS = 70;
    private static final int FULL_CHARGE_TOLERANCE_TICKS = 2;
    /**
     * Every 4th elapsed tick below 70 removes 3% of m_21233_. With m_21233_ at 20, each drain
     * takes 0.6, and the 17 drain ticks (4, 8, ... 68) total 10.2 before the floor of 1 applies.
     */
    private static final int HEALTH_DRAIN_INTERVAL_TICKS = 4;
    private static final float HEALTH_DRAIN_RATIO = 0.03f;
    /**
     * A ShockwaveRun draws steps 1..10, one per tick, at radius 10 * step / 10, so the ring grows
     * by one unit per tick. CHARGE_SHOCKWAVE_PARTICLES[step - 1] gives that frame's particle
     * count, rising from 120 to 600.
     */
    private static final double CHARGE_SHOCKWAVE_RADIUS = 10.0;
    private static final int CHARGE_SHOCKWAVE_STEPS = 10;
    private static final int CHARGE_SHOCKWAVE_FRAME_TICKS = 1;
    private static final int[] CHARGE_SHOCKWAVE_PARTICLES = {
            120, 160, 210, 260, 310, 360, 410, 470, 530, 600
    };
    private static final int SHOCKWAVE_PACKET_SIZE = 4;
    /**
     * Five layers fall due 20 ticks apart and are stacked 4 units apart starting at center y + 1.
     * FORMATION_RADII is indexed by layer, so it needs at least FORMATION_LAYERS entries or
     * formationRadius throws.
     */
    private static final int FORMATION_LAYERS = 5;
    private static final int FORMATION_LAYER_INTERVAL_TICKS = 20;
    private static final int FORMATION_Y_SPACING = 4;
    private static final int FORMATION_REFRESH_LAYERS_PER_TICK = 1;
    private static final double[] FORMATION_RADII = {
            20.0,
            15.0,
            17.0,
            30.0,
            15.0
    };
    /**
     * formationRingParticleCount divides a ring's circumference by 0.24 and clamps the result into
     * 420..1200. Radius 20 gives ceil(125.66 / 0.24) = 524 points, radius 30 gives 786, and radius
     * 15 gives 393, which is lifted to 420. The points are sent 4 per packet.
     */
    private static final int FORMATION_RING_PACKET_SIZE = 4;
    private static final int FORMATION_RING_MIN_PARTICLES = 420;
    private static final int FORMATION_RING_MAX_PARTICLES = 1200;
    private static final double FORMATION_RING_TARGET_SPACING = 0.24;
    private static final double ROOT_RADIUS = 20.0;

    /**
     * The beam ends 30 ticks after it starts. Damage lands on that end tick, while the explosion
     * visuals begin EXPLOSION_VISUAL_LEAD_TICKS = 2 ticks earlier.
     */
    private static final double BEAM_RADIUS = 12.0;
    private static final double BEAM_HEIGHT = 96.0;
    private static final int BEAM_DURATION_TICKS = 30;
    private static final int EXPLOSION_VISUAL_LEAD_TICKS = 2;
    private static final int BEAM_OUTER_SPIRAL_DURATION_TICKS = 10;
    /**
     * Damage reaches 20 units, but the hemisphere visual expands to 30, so the visible shell
     * overshoots the damaged zone.
     */
    private static final double EXPLOSION_RADIUS = 20.0;
    private static final double EXPLOSION_VISUAL_RADIUS = 30.0;
    /**
     * The dome grows over 14 steps. Shell particles scale with the square of radius / 30 and are
     * clamped to 600..14,000, while the ground ring scales linearly up to 6,000.
     */
    private static final int EXPLOSION_HEMISPHERE_STEPS = 14;
    private static final int EXPLOSION_HEMISPHERE_MIN_PARTICLES = 600;
    private static final int EXPLOSION_HEMISPHERE_MAX_PARTICLES = 14_000;
    private static final int EXPLOSION_HEMISPHERE_PACKET_SIZE = 6;
    private static final int EXPLOSION_GROUND_RING_PACKET_SIZE = 8;
    private static final int EXPLOSION_GROUND_RING_MAX_PARTICLES = 6_000;

    /**
     * FORMATION_TICKS is 5 * 20 = 100. TOTAL_DURATION_TICKS is 100 + 30 + 14 + 10 = 154, which
     * rootEnemies adds to the sequence start to get the root expiry.
     */
    private static final int FORMATION_TICKS = FORMATION_LAYERS * FORMATION_LAYER_INTERVAL_TICKS;
    private static final int TOTAL_DURATION_TICKS = FORMATION_TICKS + BEAM_DURATION_TICKS + EXPLOSION_HEMISPHERE_STEPS + 10;

    /**
     * Dust options take an RGB colour and a scale. The white, gold and cyan entries are shared by
     * the trails, rings, beam and explosion.
     */
    private static final ParticleOptions CORE_WHITE = new DustParticleOptions(new Vector3f(1.0f, 1.0f, 1.0f), 0.22f);
    private static final ParticleOptions CORE_GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.30f), 0.30f);
    private static final ParticleOptions CORE_CYAN = new DustParticleOptions(new Vector3f(0.24f, 0.86f, 1.0f), 0.26f);

    /**
     * Keys differ by map: CHARGING uses the user's UUID, ARMED_THROWERS uses the thrower's UUID
     * with a nanoTime deadline, TRIDENTS uses the projectile's UUID, and SHOCKWAVES and SEQUENCES
     * use random UUIDs. The tick passes remove entries through entry-set iterators, which
     * ConcurrentHashMap supports.
     */
    private static final Map<UUID, ChargeState> CHARGING = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ARMED_THROWERS = new ConcurrentHashMap<>();
    private static final Map<UUID, TrackedTrident> TRIDENTS = new ConcurrentHashMap<>();
    private static final Map<UUID, ShockwaveRun> SHOCKWAVES = new ConcurrentHashMap<>();
    private static final Map<UUID, AnnihilationSequence> SEQUENCES = new ConcurrentHashMap<>();

    @SubscribeEvent
    public void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        LivingEntity entity = event.getEntity();
        // Proceeds only when the level's m_5776_ is false and the used stack passes
        // isAnnihilationTrident.
        if (entity.m_9236_().m_5776_() || !isAnnihilationTrident(event.getItem())) {
            return;
        }

        ServerLevel level = (ServerLevel) entity.m_9236_();
        ChargeState existing = CHARGING.get(entity.m_20148_());
        // A charge already open for this entity in the same level is left as is, so a repeated
        // Start does not reset startTick or the captured position. An entry from another level is
        // overwritten.
        if (existing != null && existing.level() == level) {
            return;
        }
        // Captures the current level tick and coordinates. Elapsed time is measured from this
        // tick, and lockInPlace sends the entity back to these coordinates on every use tick.
        CHARGING.put(entity.m_20148_(), new ChargeState(
                level,
                entity.m_20148_(),
                level.m_46467_(),
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_()
        ));
        level.m_6263_(
                null,
                entity.m_20185_(),
                entity.m_20186_(),
                entity.m_20189_(),
                ModSounds.ANNIHILATION_HALBERD_CHARGE.get(),
                SoundSource.PLAYERS,
                1.7f,
                0.62f
        );
    }

    @SubscribeEvent
    public void onUseItemTick(LivingEntityUseItemEvent.Tick event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }

        ChargeState state = CHARGING.get(entity.m_20148_());
        if (state == null) {
            return;
        }
        // Abandons the charge when the entity's level changed or the stack from m_21211_ no longer
        // qualifies. The two-argument remove deletes the entry only while it still maps to this
        // exact state object.
        if (entity.m_9236_() != state.level() || !isAnnihilationTrident(entity.m_21211_())) {
            CHARGING.remove(entity.m_20148_(), state);
            return;
        }

        long now = state.level().m_46467_();
        long elapsed = now - state.startTick();
        // When the level time reads lower than startTick, this tick is ignored but the charge is
        // kept.
        if (elapsed < 0) {
            return;
        }

        // Below 70 ticks drainHealth may take health. From 70 on, markShockwaveFired is non-null
        // only on its first call, so one shockwave is queued per charge while lockInPlace keeps
        // running each tick until release.
        lockInPlace(entity, state);
        if (elapsed < FULL_CHARGE_TICKS) {
            drainHealth(state, entity, elapsed);
        } else if (state.markShockwaveFired() != null) {
            fireChargeShockwave(state, entity);
        }
    }

    @SubscribeEvent
    public void onUseItemStop(LivingEntityUseItemEvent.Stop event) {
        LivingEntity entity = event.getEntity();
        ChargeState state = CHARGING.get(entity.m_20148_());
        // With no recorded state there is nothing to end or arm.
        if (state == null || entity.m_9236_().m_5776_()) {
            return;
        }

        // Elapsed is measured at release. With a start of 1000, a release at 1068 gives 68, which
        // meets 70 - 2 and arms the thrower. A release at 1067 does not.
        long elapsed = state.level().m_46467_() - state.startTick();
        CHARGING.remove(entity.m_20148_(), state);
        // A fully charged release arms the next projectile thrown within a short window.
        if (elapsed >= FULL_CHARGE_TICKS - FULL_CHARGE_TOLERANCE_TICKS) {
            // The deadline uses System.nanoTime rather than level ticks, so it expires after three
            // wall-clock seconds whatever the tick rate. A later full release replaces an older
            // deadline.
            ARMED_THROWERS.put(entity.m_20148_(), System.nanoTime() + TimeUnit.SECONDS.toNanos(3));
        }
    }

    @SubscribeEvent
    public void onEntityJoinLevel(final EntityJoinLevelEvent event) {
        // Applies to any Projectile, not only tridents, as long as its m_19749_ is a ServerPlayer
        // holding an unexpired armed deadline.
        if (!(event.getEntity() instanceof final Projectile projectile) || event.getLevel().m_5776_()) {
            return;
        }
        if (!(projectile.m_19749_() instanceof final ServerPlayer thrower)) {
            return;
        }

        long now = System.nanoTime();
        Long expiresAt = ARMED_THROWERS.get(thrower.m_20148_());
        // The now > expiresAt test counts the deadline moment itself as still valid. Expired
        // entries stay in the map until tickArmedThrowers purges them.
        if (expiresAt == null || now > expiresAt) {
            return;
        }
        // Removing the entry consumes the arm, so only the first qualifying projectile after a
        // release is tracked.
        ARMED_THROWERS.remove(thrower.m_20148_());

        // Missing health is m_21233_ minus m_21223_, floored at 0. It is stored with the
        // Attributes.f_22281_ value as the fallback inputs for the damage formula.
        double lostHealth = Math.max(0.0, thrower.m_21233_() - thrower.m_21223_());
        TRIDENTS.put(projectile.m_20148_(), new TrackedTrident(
                (ServerLevel) event.getLevel(),
                thrower.m_20148_(),
                thrower.m_21133_(Attributes.f_22281_),
                lostHealth
        ));
    }

    @SubscribeEvent
    public void onProjectileImpact(final ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (projectile.m_9236_().m_5776_()) {
            return;
        }

        // Using remove instead of get lets each projectile detonate at most once. Untracked
        // projectiles, or ones already detonated, fall through here.
        TrackedTrident tracked = TRIDENTS.remove(projectile.m_20148_());
        if (tracked == null) {
            return;
        }

        // The detonation point defaults to the hit result's m_82450_. For an entity hit it moves
        // to the struck entity's m_20182_ position instead.
        HitResult result = event.getRayTraceResult();
        Vec3 impact = result.m_82450_();
        if (result instanceof EntityHitResult entityHit) {
            impact = entityHit.m_82443_().m_20182_();
        }

        triggerSequence(tracked, impact);
    }

    @SubscribeEvent
    public void onServerTick(final TickEvent.ServerTickEvent event) {
        // Acts once per server tick, in the END phase, and only while the server's m_130010_ is
        // true. The four passes then run in a fixed order.
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }

        tickArmedThrowers();
        tickTridentTrails();
        tickShockwaves();
        tickSequences();
    }

    private static void tickArmedThrowers() {
        if (ARMED_THROWERS.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        // Purges only deadlines that are already in the past, so players who armed but never threw
        // do not stay in the map.
        ARMED_THROWERS.entrySet().removeIf(entry -> entry.getValue() < now);
    }

    private static void tickTridentTrails() {
        if (TRIDENTS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, TrackedTrident>> iterator = TRIDENTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, TrackedTrident> entry = iterator.next();
            TrackedTrident tracked = entry.getValue();
            // Looks the projectile up by UUID in its recorded level each tick. When the lookup
            // yields no Projectile or m_6084_ is false, the entry is dropped and no sequence is
            // triggered.
            Entity entity = tracked.level().m_8791_(entry.getKey());
            if (!(entity instanceof Projectile projectile) || !projectile.m_6084_()) {
                iterator.remove();
                continue;
            }
            spawnTridentTrail(tracked.level(), projectile);
        }
    }

    private static void tickShockwaves() {
        if (SHOCKWAVES.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, ShockwaveRun>> iterator = SHOCKWAVES.entrySet().iterator();
        while (iterator.hasNext()) {
            ShockwaveRun run = iterator.next().getValue();
            long now = run.level().m_46467_();
            // Waits for nextStepTick. Because advance sets it to now + 1, a run draws one ring per
            // tick.
            if (now < run.nextStepTick()) {
                continue;
            }

            int step = run.step();
            // The radius grows linearly. With maxRadius 10 and totalSteps 10, step 3 draws at 3.0
            // and step 10 draws at the full 10.0.
            double radius = run.maxRadius() * step / run.totalSteps();
            spawnShockwaveRing(run.level(), run.center(), radius, step, run.maxRadius());
            run.advance(now + CHARGE_SHOCKWAVE_FRAME_TICKS);
            // The test uses the step just drawn, so the final ring at step == totalSteps is still
            // drawn before the run is removed.
            if (step >= run.totalSteps()) {
                iterator.remove();
            }
        }
    }

    private static void tickSequences() {
        if (SEQUENCES.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, AnnihilationSequence>> iterator = SEQUENCES.entrySet().iterator();
        while (iterator.hasNext()) {
            AnnihilationSequence sequence = iterator.next().getValue();
            ServerLevel level = sequence.level();
            // Drop the sequence and release its roots once the server is gone.
            if (level.m_7654_() == null || !level.m_7654_().m_130010_()) {
                DeathGodDescentCombatHandler.clearRoots(sequence.sourceId());
                iterator.remove();
                continue;
            }

            long now = level.m_46467_();
            long elapsed = now - sequence.startTick();
            // A sequence whose start tick is later than the current level time is skipped until
            // that tick arrives.
            if (elapsed < 0) {
                continue;
            }

            // The while loop catches up when several layer ticks have passed at once. Layers fall
            // due at elapsed 0, 20, 40, 60 and 80, each with its own sound.
            while (sequence.layersSpawned() < FORMATION_LAYERS && now >= sequence.nextLayerTick()) {
                int layer = sequence.layersSpawned();
                sequence.advanceLayer();
                playFormationLayerSound(sequence, layer);
            }

            // The beam needs all five layers and elapsed >= 100, so it starts at elapsed 100 even
            // though the last layer fell due at 80.
            if (sequence.layersSpawned() >= FORMATION_LAYERS && !sequence.beamStarted() && elapsed >= FORMATION_TICKS) {
                startBeam(sequence, now);
            }
            // Timeline from start tick S: the beam runs from S+100 to S+130, explosion visuals
            // start at S+128, damage lands once at S+130, explosion steps 1..14 fall on
            // S+128..S+141, and the finish comes at S+151.
            if (sequence.beamStarted() && !sequence.explosionStarted() && now >= sequence.beamEndTick() - EXPLOSION_VISUAL_LEAD_TICKS) {
                startExplosion(sequence, now);
            }
            if (sequence.beamStarted() && !sequence.explosionDamageApplied() && now >= sequence.beamEndTick()) {
                applyExplosionDamage(sequence);
                sequence.markExplosionDamageApplied();
            }
            if (sequence.explosionStarted()) {
                // The first pass consumes the step that markExplosionStarted made due now. Each
                // advance then moves nextExplosionTick by one, so the loop adds one step per tick,
                // and reaching step 14 schedules the finish ten ticks later.
                while (sequence.explosionStep() < EXPLOSION_HEMISPHERE_STEPS && now >= sequence.nextExplosionTick()) {
                    sequence.advanceExplosion();
                    if (sequence.explosionStep() >= EXPLOSION_HEMISPHERE_STEPS) {
                        sequence.markFinishing(now + 10L);
                    }
                }
            }
            // finishTick stays 0 until markFinishing sets it, and the > 0 test keeps unfinished
            // sequences running. On finish, the closing effects play and the roots keyed by
            // sourceId are released before removal.
            if (sequence.finishTick() > 0L && now >= sequence.finishTick()) {
                finishSequence(sequence);
                DeathGodDescentCombatHandler.clearRoots(sequence.sourceId());
                iterator.remove();
            }
        }
    }

    private static boolean isAnnihilationTrident(ItemStack stack) {
        // Returns false when m_41619_ is true or when the item is neither a TridentItem nor a
        // SPEAR use animation. Otherwise the stack qualifies only with a positive level of the
        // technique, read through getTagEnchantmentLevel.
        boolean tridentLike = stack.m_41720_() instanceof TridentItem || stack.m_41780_() == UseAnim.SPEAR;
        if (stack.m_41619_() || !tridentLike) {
            return false;
        }

        Enchantment enchantment = ModEnchantments.ANNIHILATION_HALBERD_GOD_TECHNIQUE.get();
        return EnchantmentHelper.getTagEnchantmentLevel(enchantment, stack) > 0;
    }

    private static void lockInPlace(LivingEntity entity, ChargeState state) {
        // Runs every use tick. It passes the captured start coordinates to m_6021_. The m_20334_
        // call gets 0 for the first and third components and min(0, current f_82480_ of m_20184_)
        // for the second, so that component can only stay negative or become 0. Two flag setters
        // get false, and f_20916_ and f_20917_ are set to 0.
        entity.m_6021_(state.x(), state.y(), state.z());
        entity.m_20334_(0.0, Math.min(0.0, entity.m_20184_().f_82480_), 0.0);
        entity.m_6858_(false);
        entity.m_6862_(false);
        entity.f_20916_ = 0;
        entity.f_20917_ = 0;
    }

    private static void drainHealth(ChargeState state, LivingEntity entity, long elapsed) {
        // Skips elapsed 0, elapsed 70 and above, ticks off the 4-tick interval, and a repeat call
        // with the same elapsed value, for which markDrain returns null.
        if (elapsed <= 0
                || elapsed >= FULL_CHARGE_TICKS
                || elapsed % HEALTH_DRAIN_INTERVAL_TICKS != 0
                || state.markDrain(elapsed) == null) {
            return;
        }

        // Health drops by 3% of m_21233_ but never below 1, so the drain alone never kills. With
        // m_21233_ at 20, 5.0 becomes 4.4 and 1.3 becomes 1.0.
        float newHealth = Math.max(1.0f,
                entity.m_21223_() - entity.m_21233_() * HEALTH_DRAIN_RATIO);
        if (entity instanceof ServerPlayer player) {
            // For players, ModNetwork.sendSilentHealth receives the new value before m_21153_
            // applies it.
            ModNetwork.sendSilentHealth(player, newHealth);
        }
        entity.m_21153_(newHealth);
        ServerLevel level = state.level();
        Vec3 center = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
        sendParticles(level, ParticleTypes.f_235898_, center.f_82479_, center.f_82480_, center.f_82481_, 10, 0.40, 0.60, 0.40, 0.06);
    }

    private static void fireChargeShockwave(ChargeState state, LivingEntity entity) {
        ServerLevel level = state.level();
        Vec3 center = entity.m_20182_();

        // Each run gets a random UUID key, so runs from different users do not share an entry. Its
        // first ring is due on the current tick.
        SHOCKWAVES.put(UUID.randomUUID(), new ShockwaveRun(
                level,
                center,
                level.m_46467_(),
                CHARGE_SHOCKWAVE_RADIUS,
                CHARGE_SHOCKWAVE_STEPS
        ));
        level.m_6263_(
                null,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                ModSounds.ANNIHILATION_HALBERD_SHOCKWAVE.get(),
                SoundSource.PLAYERS,
                2.0f,
                0.72f
        );
        level.m_6263_(
                null,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                ModSounds.ANNIHILATION_HALBERD_FULL_CHARGE.get(),
                SoundSource.PLAYERS,
                1.6f,
                1.0f
        );
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 8, 1.6, 0.6, 1.6, 0.0);
    }

    private static void spawnShockwaveRing(ServerLevel level, Vec3 center, double radius, int step, double maxRadius) {
        // index clamps step - 1 into 0..9, so step 0 uses the first entry and steps past 10 reuse
        // 600.
        int index = Math.min(Math.max(0, step - 1), CHARGE_SHOCKWAVE_PARTICLES.length - 1);
        // Steps up to 10 use the table count directly. Later steps scale it by maxRadius / 10 with
        // a floor of 600, so step 12 with maxRadius 30 gives 600 * 3 = 1800.
        int totalParticles = step <= CHARGE_SHOCKWAVE_STEPS
                ? CHARGE_SHOCKWAVE_PARTICLES[index]
                : Math.max(
                EXPLOSION_HEMISPHERE_MIN_PARTICLES,
                (int) (CHARGE_SHOCKWAVE_PARTICLES[index] * (maxRadius / CHARGE_SHOCKWAVE_RADIUS))
        );
        int particlesLeft = totalParticles;
        // Particles go out in packets of 4, spaced evenly round the circle. For example, 120
        // particles become 30 packets 12 degrees apart, and a final packet takes any remainder
        // below 4.
        int packets = Math.max(1, (totalParticles + SHOCKWAVE_PACKET_SIZE - 1) / SHOCKWAVE_PACKET_SIZE);
        double y = center.f_82480_ + 1.0;
        int packetIndex = 0;
        while (particlesLeft > 0) {
            int count = Math.min(SHOCKWAVE_PACKET_SIZE, particlesLeft);
            double angle = (Math.PI * 2.0) * packetIndex / packets;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            sendParticles(level, ModParticles.SHOCKWAVE.get(), x, y, z, count, 0.03, 0.0, 0.03, 0.0);
            particlesLeft -= count;
            packetIndex++;
        }

        // Adds an inner ring of 24 single dust points at 72% of the radius, every third one gold
        // and the rest cyan, once that radius passes 0.4. Step 1 at radius 1.0 gives 0.72, so it
        // already shows.
        double innerRadius = radius * 0.72;
        if (innerRadius > 0.4) {
            for (int i = 0; i < 24; i++) {
                double angle = (Math.PI * 2.0) * i / 24.0;
                double x = center.f_82479_ + Math.cos(angle) * innerRadius;
                double z = center.f_82481_ + Math.sin(angle) * innerRadius;
                sendParticles(level, i % 3 == 0 ? CORE_GOLD : CORE_CYAN, x, y, z, 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
    }

    private static void triggerSequence(TrackedTrident tracked, Vec3 impact) {
        ServerLevel level = tracked.level();
        // A fresh sourceId keys both the sequence and the roots applied to its victims, so
        // clearRoots later releases only this sequence's roots.
        UUID sourceId = UUID.randomUUID();
        AnnihilationSequence sequence = new AnnihilationSequence(
                level,
                new Vec3(impact.f_82479_, impact.f_82480_, impact.f_82481_),
                tracked.ownerId(),
                sourceId,
                level.m_46467_(),
                tracked.maxAttackDamage(),
                tracked.lostHealth()
        );
        // putIfAbsent guards the random key. On a clash the new sequence is dropped, with no
        // effect entity, roots, sound or particles.
        if (SEQUENCES.putIfAbsent(sourceId, sequence) != null) {
            return;
        }

        AnnihilationEffectEntity.spawn(level, sequence.center());
        rootEnemies(sequence);
        level.m_6263_(
                null,
                impact.f_82479_,
                impact.f_82480_,
                impact.f_82481_,
                ModSounds.ANNIHILATION_HALBERD_FORMATION.get(),
                SoundSource.PLAYERS,
                2.2f,
                0.66f
        );
        sendParticles(level, ParticleTypes.f_123747_, impact.f_82479_, impact.f_82480_ + 0.6, impact.f_82481_, 4, 2.4, 0.8, 2.4, 0.0);
        sendParticles(level, ParticleTypes.f_235898_, impact.f_82479_, impact.f_82480_ + 0.6, impact.f_82481_, 24, 2.6, 0.9, 2.6, 0.08);
    }

    private static void rootEnemies(AnnihilationSequence sequence) {
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        AABB area = new AABB(
                center.f_82479_ - ROOT_RADIUS,
                center.f_82480_ - ROOT_RADIUS,
                center.f_82481_ - ROOT_RADIUS,
                center.f_82479_ + ROOT_RADIUS,
                center.f_82480_ + ROOT_RADIUS,
                center.f_82481_ + ROOT_RADIUS
        );
        // Roots run until startTick + 154, past the sequence's own finish at startTick + 151,
        // where tickSequences clears them first.
        long until = sequence.startTick() + TOTAL_DURATION_TICKS;

        // The box query has half-size 20 and is trimmed to a sphere by comparing squared distance
        // with 400. Only entities with m_6084_ true and m_5833_ false that isHostileToOwner
        // accepts are rooted.
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_()
                        && !entity.m_5833_()
                        && isHostileToOwner(entity, sequence.ownerId())
                        && entity.m_20182_().m_82557_(center) <= ROOT_RADIUS * ROOT_RADIUS)) {
            DeathGodDescentCombatHandler.applyRoot(level, victim, sequence.sourceId(), until);
        }
    }

    private static boolean isHostileToOwner(LivingEntity entity, UUID ownerId) {
        // Excludes captured pets and the owner. Otherwise only Enemy implementors and Players
        // count, so other living entities are not rooted.
        if (CatchemallCompat.isCapturedPet(entity)) {
            return false;
        }
        if (entity.m_20148_().equals(ownerId)) {
            return false;
        }
        return entity instanceof Enemy || entity instanceof Player;
    }

    /**
     * Broader than isHostileToOwner: any living entity except captured pets, the owner and
     * entities with m_5833_ true can be damaged, whether or not it is an Enemy.
     */
    private static boolean isDamageTarget(LivingEntity entity, UUID ownerId) {
        if (CatchemallCompat.isCapturedPet(entity)) {
            return false;
        }
        return !entity.m_20148_().equals(ownerId)
                && !entity.m_5833_();
    }

    private static boolean isInsideUpperHemisphere(Vec3 point, Vec3 center, double radius) {
        double dx = point.f_82479_ - center.f_82479_;
        double dy = point.f_82480_ - center.f_82480_;
        double dz = point.f_82481_ - center.f_82481_;
        // Accepts points down to 0.25 below center height and within the sphere. An entity 15 out
        // and 12 up is sqrt(369) ≈ 19.2 away and inside radius 20, while one a full unit below
        // center is rejected.
        return dy >= -0.25 && dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    private static void spawnFormationLayer(AnnihilationSequence sequence, int layer) {
        // Draws the layer with sound enabled and the non-dissipating particles.
        drawFormationLayer(sequence, layer, true, false);
    }

    private static void playFormationLayerSound(AnnihilationSequence sequence, int layer) {
        Vec3 center = sequence.center();
        // Pitch rises 0.08 per layer: 0.78, 0.86, 0.94, 1.02 and 1.10 for layers 0 to 4.
        float pitch = 0.78f + layer * 0.08f;
        sequence.level().m_6263_(
                null,
                center.f_82479_,
                center.f_82480_ + 1.0,
                center.f_82481_,
                ModSounds.ANNIHILATION_HALBERD_LAYER.get(),
                SoundSource.PLAYERS,
                1.35f,
                pitch
        );
    }

    private static void refreshFormationLayers(AnnihilationSequence sequence) {
        int layerCount = sequence.layersSpawned();
        // Redraws at most one layer per call, cycling through the spawned layers with the
        // sequence's cursor. With zero layers spawned, refreshes is 0 and
        // nextFormationRefreshLayer is never reached.
        int refreshes = Math.min(FORMATION_REFRESH_LAYERS_PER_TICK, layerCount);
        for (int i = 0; i < refreshes; i++) {
            int layer = sequence.nextFormationRefreshLayer(layerCount);
            drawFormationLayer(sequence, layer, false, false);
        }
    }

    private static void dissolveFormationLayers(AnnihilationSequence sequence) {
        // Redraws every spawned layer once, using the dissipate particle for both the ring and the
        // core.
        for (int layer = 0; layer < sequence.layersSpawned(); layer++) {
            drawFormationLayer(sequence, layer, false, true);
        }
    }

    private static void drawFormationLayer(
            AnnihilationSequence sequence,
            int layer,
            boolean playSound,
            boolean dissipating
    ) {
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        // Layer y sits 1 + 4 * layer above the center. The radius comes from the sequence's copy
        // of FORMATION_RADII, so layer 3 is the widest at 30.
        double y = center.f_82480_ + 1.0 + layer * FORMATION_Y_SPACING;
        double radius = sequence.formationRadius(layer);
        ParticleOptions formation = dissipating ? ModParticles.STABLE_FORMATION_DISSIPATE.get() : ModParticles.STABLE_FORMATION.get();
        ParticleOptions core = dissipating ? ModParticles.STABLE_FORMATION_DISSIPATE.get() : ModParticles.STABLE_FORMATION_CORE.get();
        // One count drives three concentric rings: the full count at the radius, a quarter of it
        // 0.1 inside, and a fifth of it 0.1 outside in the core particle. Radius 20 gives 524, 131
        // and 104.
        int points = formationRingParticleCount(radius);
        spawnDenseRing(level, center, y, radius, formation, points);
        spawnDenseRing(level, center, y + 0.04, radius - 0.10, formation, points / 4);
        spawnDenseRing(level, center, y - 0.04, radius + 0.10, core, points / 5);

        // The layer index mod 5 picks the inner figure: inner ring, hexagon, 16 spokes, square or
        // rune dots. With five layers, each figure appears once.
        switch (layer % 5) {
            case 0 -> spawnInnerRing(level, center, y, radius * 0.62, formation, points / 3);
            case 1 -> spawnPolygon(level, center, y, radius * 0.66, 6, formation, layer);
            case 2 -> spawnSpokes(level, center, y, radius, 16, formation, points);
            case 3 -> spawnPolygon(level, center, y, radius * 0.58, 4, formation, layer);
            default -> spawnRuneDots(level, center, y, radius * 0.74, 48, formation, layer);
        }

        // Overlays by other moduli add a triangle on layer 1, a vortex on layer 2 and an outer
        // core rune band on layer 4, so those layers carry two figures.
        if (layer % 4 == 1) {
            spawnPolygon(level, center, y, radius * 0.42, 3, formation, layer);
        }
        if (layer % 3 == 2) {
            spawnVortexColumn(level, center, y, radius * 0.90, formation, layer);
        }
        if (layer % 5 == 4) {
            spawnRuneDots(level, center, y, radius * 0.95, 64, core, layer + 7);
        }
        // When playSound is set, only even layers play the formation sound, at pitch 0.80 + 0.02
        // per layer.
        if (playSound && layer % 2 == 0) {
            level.m_6263_(null, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, ModSounds.ANNIHILATION_HALBERD_FORMATION.get(), SoundSource.PLAYERS, 1.1f, 0.80f + layer * 0.02f);
        }
    }

    private static int formationRingParticleCount(double radius) {
        // A radius of 0 or below yields 0 or fewer points, which the clamp lifts to 420.
        int circumferencePoints = (int) Math.ceil((Math.PI * 2.0 * radius) / FORMATION_RING_TARGET_SPACING);
        return Math.max(FORMATION_RING_MIN_PARTICLES, Math.min(FORMATION_RING_MAX_PARTICLES, circumferencePoints));
    }

    private static void spawnDenseRing(ServerLevel level, Vec3 center, double y, double radius, ParticleOptions particle, int points) {
        // The packet count uses ceiling division and is at least 1. With zero points the loop's
        // remaining > 0 test still sends nothing.
        int packets = Math.max(1, (points + FORMATION_RING_PACKET_SIZE - 1) / FORMATION_RING_PACKET_SIZE);
        double arcLength = (Math.PI * 2.0 * radius) / packets;
        // Each packet spreads along the tangent over 46% of the arc between packet centers, with a
        // minimum of 0.025, so neighbouring packets nearly meet. For 524 points at radius 20 that
        // gives 131 packets, an arc of 0.959 and a spread of 0.441.
        double tangentSpread = Math.max(0.025, arcLength * 0.46);
        int remaining = points;
        for (int i = 0; i < packets && remaining > 0; i++) {
            int count = Math.min(FORMATION_RING_PACKET_SIZE, remaining);
            double angle = (Math.PI * 2.0) * i / packets;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double x = center.f_82479_ + cos * radius;
            double z = center.f_82481_ + sin * radius;
            // The tangent at angle a is (-sin a, cos a), so the tangent spread maps onto x by
            // |sin| and onto z by |cos|. A small radial term and a 0.01 floor are added on each
            // axis.
            double xSpread = Math.abs(sin) * tangentSpread + Math.abs(cos) * 0.030 + 0.010;
            double zSpread = Math.abs(cos) * tangentSpread + Math.abs(sin) * 0.030 + 0.010;
            sendParticles(level, particle, x, y, z, count, xSpread, 0.015, zSpread, 0.0);
            remaining -= count;
        }
    }

    private static void spawnInnerRing(ServerLevel level, Vec3 center, double y, double radius, ParticleOptions particle, int points) {
        // Draws at least 48 points, each a separate two-particle send. For radius 20 the caller
        // passes 524 / 3 = 174.
        int count = Math.max(48, points);
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2.0) * i / count;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            sendParticles(level, particle, x, y, z, 2, 0.010, 0.010, 0.010, 0.0);
        }
    }

    private static void spawnPolygon(ServerLevel level, Vec3 center, double y, double radius, int sides, ParticleOptions particle, int seed) {
        int pointsPerSide = 34;
        for (int side = 0; side < sides; side++) {
            // Vertices lie on the circle, rotated by seed * 0.21 radians. Each side is
            // interpolated with m_165921_ at 35 points, including both ends, so shared vertices
            // are drawn twice.
            double startAngle = (Math.PI * 2.0) * side / sides + seed * 0.21;
            double endAngle = (Math.PI * 2.0) * (side + 1) / sides + seed * 0.21;
            Vec3 start = new Vec3(center.f_82479_ + Math.cos(startAngle) * radius, y, center.f_82481_ + Math.sin(startAngle) * radius);
            Vec3 end = new Vec3(center.f_82479_ + Math.cos(endAngle) * radius, y, center.f_82481_ + Math.sin(endAngle) * radius);
            for (int point = 0; point <= pointsPerSide; point++) {
                Vec3 position = start.m_165921_(end, (double) point / pointsPerSide);
                sendParticles(level, particle, position.f_82479_, position.f_82480_, position.f_82481_, 2, 0.008, 0.008, 0.008, 0.0);
            }
        }
    }

    private static void spawnSpokes(ServerLevel level, Vec3 center, double y, double radius, int spokes, ParticleOptions particle, int points) {
        // Points per spoke are points / (spokes * 2), with a floor of 14. For 524 points and 16
        // spokes that gives 16. Distances run from 0.20 to 1.18 of the radius, and an 8-particle
        // burst goes at direction scaled by radius * 1.22.
        int pointsPerSpoke = Math.max(14, points / (spokes * 2));
        for (int spoke = 0; spoke < spokes; spoke++) {
            double angle = (Math.PI * 2.0) * spoke / spokes;
            Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            for (int point = 0; point <= pointsPerSpoke; point++) {
                double distance = radius * (0.20 + 0.98 * point / pointsPerSpoke);
                double x = center.f_82479_ + direction.f_82479_ * distance;
                double z = center.f_82481_ + direction.f_82481_ * distance;
                sendParticles(level, particle, x, y, z, 2, 0.008, 0.008, 0.008, 0.0);
            }
            Vec3 tip = center.m_82549_(direction.m_82490_(radius * 1.22));
            sendParticles(level, particle, tip.f_82479_, y, tip.f_82481_, 8, 0.03, 0.03, 0.03, 0.0);
        }
    }

    private static void spawnRuneDots(ServerLevel level, Vec3 center, double y, double radius, int count, ParticleOptions particle, int seed) {
        ParticleOptions accent = ModParticles.STABLE_FORMATION_CORE.get();
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2.0) * i / count + seed * 0.11;
            // Jitter is a deterministic value in 0..10/11 from (i * 37 + seed * 17) mod 11, so dot
            // radii vary between 82% and about 109% without randomness. Every third dot uses the
            // core accent.
            double jitter = ((i * 37 + seed * 17) % 11) / 11.0;
            double localRadius = radius * (0.82 + jitter * 0.30);
            double x = center.f_82479_ + Math.cos(angle) * localRadius;
            double z = center.f_82481_ + Math.sin(angle) * localRadius;
            sendParticles(level, i % 3 == 0 ? accent : particle, x, y, z, 5, 0.02, 0.02, 0.02, 0.0);
        }
    }

    private static void spawnVortexColumn(ServerLevel level, Vec3 center, double y, double radius, ParticleOptions particle, int seed) {
        for (int i = 0; i < 72; i++) {
            double angle = (Math.PI * 2.0) * i / 72.0 + seed * 0.30;
            // Places 72 points over one turn. The radius cycles through nine steps from 35% to
            // 99%, and the height through five offsets of 0.06, up to 0.24, giving a twisted band
            // rather than a flat ring.
            double localRadius = radius * (0.35 + (i % 9) * 0.08);
            double x = center.f_82479_ + Math.cos(angle) * localRadius;
            double z = center.f_82481_ + Math.sin(angle) * localRadius;
            sendParticles(level, particle, x, y + (i % 5) * 0.06, z, 3, 0.01, 0.02, 0.01, 0.0);
        }
    }

    private static void startBeam(AnnihilationSequence sequence, long now) {
        // Records beamStartTick and beamEndTick = now + 30. tickSequences uses the end tick to
        // start the explosion 2 ticks early and to apply damage at the end.
        sequence.markBeamStarted(now, now + BEAM_DURATION_TICKS);
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.ANNIHILATION_HALBERD_BEAM.get(), SoundSource.PLAYERS, 2.4f, 0.6f);
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + BEAM_HEIGHT * 0.5, center.f_82481_, 3, 3.0, 8.0, 3.0, 0.0);
    }

    private static void renderBeam(AnnihilationSequence sequence, long now) {
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        // The column has max(32, 48) = 48 layers, looped 0..48, so 49 levels two units apart up to
        // height 96. The outer ring has round(2π * 12 * 0.55) = 41 points and the inner ring
        // max(16, 20) = 20.
        int layers = Math.max(32, (int) Math.ceil(BEAM_HEIGHT * 0.5));
        double layerHeight = BEAM_HEIGHT / layers;
        int outerPoints = Math.max(32, (int) Math.round(Math.PI * 2.0 * BEAM_RADIUS * 0.55));
        int innerPoints = Math.max(16, outerPoints / 2);
        // The phase depends only on startTick, so every call in one sequence draws the spirals at
        // the same base rotation. Only the per-layer offsets twist them.
        double phase = sequence.startTick() * 0.07;
        // The outer spiral shows only during the first 10 ticks after beamStartTick.
        boolean renderOuterSpiral = now - sequence.beamStartTick() < BEAM_OUTER_SPIRAL_DURATION_TICKS;

        for (int layer = 0; layer <= layers; layer++) {
            double y = center.f_82480_ + layerHeight * layer;
            sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, y, center.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            if (layer % 4 == 0) {
                sendParticles(level, CORE_WHITE, center.f_82479_, y, center.f_82481_, 4, 0.18, 0.24, 0.18, 0.0);
            }
            if (renderOuterSpiral) {
                double outerRotation = phase + layer * 0.22;
                for (int point = 0; point < outerPoints; point++) {
                    double angle = outerRotation + (Math.PI * 2.0) * point / outerPoints;
                    double x = center.f_82479_ + Math.cos(angle) * BEAM_RADIUS;
                    double z = center.f_82481_ + Math.sin(angle) * BEAM_RADIUS;
                    ParticleOptions particle = (point % 5 == 0 && layer % 2 == 0)
                            ? ParticleTypes.f_123810_
                            : ParticleTypes.f_123789_;
                    sendParticles(level, particle, x, y, z, 4, 0.07, 0.09, 0.07, 0.0);
                }
            }

            double innerRotation = -phase - layer * 0.31;
            for (int point = 0; point < innerPoints; point++) {
                double angle = innerRotation + (Math.PI * 2.0) * point / innerPoints;
                // Inner points cycle through 0.48, 0.54 and 0.60 of 12 (5.76, 6.48, 7.2) and turn
                // opposite to the outer spiral.
                double radius = BEAM_RADIUS * (0.48 + (point % 3) * 0.06);
                double x = center.f_82479_ + Math.cos(angle) * radius;
                double z = center.f_82481_ + Math.sin(angle) * radius;
                ParticleOptions particle = (point % 2 == 0) ? CORE_CYAN : CORE_GOLD;
                sendParticles(level, particle, x, y, z, 2, 0.06, 0.08, 0.06, 0.0);
            }
        }

        sendParticles(level, ParticleTypes.f_235902_, center.f_82479_, center.f_82480_ + BEAM_HEIGHT, center.f_82481_, 4, BEAM_RADIUS * 0.20, 1.4, BEAM_RADIUS * 0.20, 0.0);
    }

    private static void applyExplosionDamage(AnnihilationSequence sequence) {
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        double maxAttackDamage = sequence.maxAttackDamage();
        double lostHealth = sequence.lostHealth();
        // If the owner resolves to a LivingEntity, live values take over. Attack is the higher of
        // the snapshot and the current value, while missing health becomes the current value even
        // if it is lower than at throw time.
        LivingEntity owner = level.m_8791_(sequence.ownerId()) instanceof LivingEntity living ? living : null;
        if (owner != null) {
            maxAttackDamage = Math.max(maxAttackDamage, owner.m_21133_(Attributes.f_22281_));
            lostHealth = Math.max(0.0, owner.m_21233_() - owner.m_21223_());
        }
        // An attack value of 9 with 6 missing health gives (10 + 9) * 15 + 6 * 10 = 345. If no
        // owner is found, the throw-time snapshot feeds the formula.
        double damage = (10.0 + maxAttackDamage) * 15.0 + lostHealth * 10.0;

        DamageSource source = level.m_269111_().m_269036_(null, owner);
        // The box reaches only 1 unit below the center but 20 above and to the sides.
        // isInsideUpperHemisphere then trims it to the dome.
        AABB area = new AABB(
                center.f_82479_ - EXPLOSION_RADIUS,
                center.f_82480_ - 1.0,
                center.f_82481_ - EXPLOSION_RADIUS,
                center.f_82479_ + EXPLOSION_RADIUS,
                center.f_82480_ + EXPLOSION_RADIUS,
                center.f_82481_ + EXPLOSION_RADIUS
        );
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_()
                        && !entity.m_20147_()
                        && isDamageTarget(entity, sequence.ownerId())
                        && isInsideUpperHemisphere(entity.m_20182_(), center, EXPLOSION_RADIUS))) {
            victim.f_19802_ = 0;
            victim.m_6469_(source, (float) damage);
        }
    }

    private static void startExplosion(AnnihilationSequence sequence, long now) {
        // Setting nextExplosionTick to now makes the first hemisphere step due in this same tick's
        // loop.
        sequence.markExplosionStarted(now);
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.ANNIHILATION_HALBERD_IMPACT.get(), SoundSource.PLAYERS, 2.4f, 0.58f);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.ANNIHILATION_HALBERD_FINISH.get(), SoundSource.PLAYERS, 2.0f, 0.7f);
        sendParticles(level, ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 1, 2.2, 1.2, 2.2, 0.0);
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 5.0, center.f_82481_, 8, 4.5, 4.0, 4.5, 0.0);
        sendParticles(level, ParticleTypes.f_235902_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 2, 4.0, 1.2, 4.0, 0.0);
        sendParticles(level, ParticleTypes.f_235898_, center.f_82479_, center.f_82480_ + 6.0, center.f_82481_, 32, 5.5, 5.0, 5.5, 0.10);
    }

    private static void spawnExplosionHemisphere(AnnihilationSequence sequence, int step) {
        // The visual radius is 30 * step / 14, about 2.14 at step 1 and 30 at step 14. The ground
        // ring is skipped only when the radius is 0.5 or less, which here means step 0.
        double radius = EXPLOSION_VISUAL_RADIUS * step / EXPLOSION_HEMISPHERE_STEPS;
        spawnHemisphereShell(sequence.level(), sequence.center(), radius, step);
        if (radius > 0.5) {
            spawnExplosionGroundRing(sequence.level(), sequence.center(), radius);
        }
    }

    private static void spawnHemisphereShell(ServerLevel level, Vec3 center, double radius, int step) {
        double ratio = radius / EXPLOSION_VISUAL_RADIUS;
        // The count scales with area. At step 7 the ratio is 0.5, giving round(14,000 * 0.25) =
        // 3,500 in 584 packets of 6, while early steps hit the 600 floor.
        int totalParticles = Math.max(EXPLOSION_HEMISPHERE_MIN_PARTICLES, (int) Math.round(EXPLOSION_HEMISPHERE_MAX_PARTICLES * ratio * ratio));
        int packets = Math.max(1, (totalParticles + EXPLOSION_HEMISPHERE_PACKET_SIZE - 1) / EXPLOSION_HEMISPHERE_PACKET_SIZE);
        double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
        double baseY = center.f_82480_ + 0.15;

        for (int packet = 0; packet < packets; packet++) {
            // Packets follow a Fibonacci spiral. vertical runs from just under 1 to just above 0,
            // horizontal is the matching circle radius, and each packet turns by the golden angle
            // (about 2.4 radians) plus a step offset, covering the dome evenly.
            double vertical = 1.0 - ((packet + 0.5) / packets);
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - vertical * vertical));
            double angle = goldenAngle * packet + step * 0.37;
            double shellRadius = radius * (0.985 + (packet % 7) * 0.004);
            double x = center.f_82479_ + Math.cos(angle) * horizontal * shellRadius;
            double y = baseY + vertical * shellRadius;
            double z = center.f_82481_ + Math.sin(angle) * horizontal * shellRadius;
            // The final packet takes what is left: 3,500 - 583 * 6 = 2 particles.
            int count = Math.min(EXPLOSION_HEMISPHERE_PACKET_SIZE, totalParticles - packet * EXPLOSION_HEMISPHERE_PACKET_SIZE);
            sendParticles(level, ModParticles.SHOCKWAVE.get(), x, y, z, count, 0.05, 0.05, 0.05, 0.0);
            if (packet % 6 == 0) {
                sendParticles(level, ParticleTypes.f_123747_, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            if (packet % 10 == 0) {
                sendParticles(level, packet % 20 == 0 ? CORE_GOLD : CORE_CYAN, x, y, z, 2, 0.03, 0.03, 0.03, 0.0);
            }
        }
    }

    private static void spawnExplosionGroundRing(ServerLevel level, Vec3 center, double radius) {
        double ratio = radius / EXPLOSION_VISUAL_RADIUS;
        // Linear in radius with a floor of 400. Step 7 (radius 15) gives 3,000 particles in 375
        // packets of 8, and every fourth packet adds cyan dust.
        int totalParticles = Math.max(400, (int) Math.round(EXPLOSION_GROUND_RING_MAX_PARTICLES * ratio));
        int packets = Math.max(1, (totalParticles + EXPLOSION_GROUND_RING_PACKET_SIZE - 1) / EXPLOSION_GROUND_RING_PACKET_SIZE);
        int remaining = totalParticles;
        double y = center.f_82480_ + 0.10;
        for (int packet = 0; packet < packets && remaining > 0; packet++) {
            int count = Math.min(EXPLOSION_GROUND_RING_PACKET_SIZE, remaining);
            double angle = (Math.PI * 2.0) * packet / packets;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            sendParticles(level, ModParticles.SHOCKWAVE.get(), x, y, z, count, 0.055, 0.008, 0.055, 0.0);
            if (packet % 4 == 0) {
                sendParticles(level, CORE_CYAN, x, y, z, 3, 0.035, 0.012, 0.035, 0.0);
            }
            remaining -= count;
        }
    }

    private static void spawnTridentTrail(ServerLevel level, Projectile projectile) {
        Vec3 end = projectile.m_20182_();
        Vec3 velocity = projectile.m_20184_();
        // start is end minus m_20184_, and the point count is max(6, 8 * m_82553_ of that vector).
        // A length of 2.5 gives 20 segments and 21 points, cycling cyan, gold and white.
        Vec3 start = end.m_82546_(velocity);
        int points = Math.max(6, (int) (velocity.m_82553_() * 8.0));
        for (int i = 0; i <= points; i++) {
            double progress = (double) i / points;
            Vec3 point = start.m_165921_(end, progress);
            ParticleOptions particle = switch (i % 3) {
                case 0 -> CORE_CYAN;
                case 1 -> CORE_GOLD;
                default -> CORE_WHITE;
            };
            sendParticles(level, particle, point.f_82479_, point.f_82480_, point.f_82481_, 3, 0.020, 0.020, 0.020, 0.0);
            if ((i & 1) == 0) {
                sendParticles(level, ParticleTypes.f_123810_, point.f_82479_, point.f_82480_, point.f_82481_, 2, 0.010, 0.010, 0.010, 0.0);
            }
            if (i % 4 == 0) {
                sendParticles(level, ParticleTypes.f_123789_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.015, 0.015, 0.015, 0.0);
            }
        }
    }

    private static void finishSequence(AnnihilationSequence sequence) {
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        // Closing burst and finish sound at the center. The caller releases the roots separately.
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 2, 2.0, 1.0, 2.0, 0.0);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.ANNIHILATION_HALBERD_FINISH.get(), SoundSource.PLAYERS, 1.6f, 0.62f);
    }

    // Sends long-distance particles only to players within the view distance.
    private static void sendParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        // Each player in range gets its own m_8624_ call with true as the third argument, so the
        // cost grows with the number of emits times the number of nearby players.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, x, y, z, count, xDist, yDist, zDist, speed);
            }
        }
    }

    /**
     * Throw-time snapshot. level is where detonation runs, and the two numbers are fallbacks if
     * the owner cannot be resolved when damage applies.
     */
    private record TrackedTrident(ServerLevel level, UUID ownerId, double maxAttackDamage, double lostHealth) {
    }

    private static final class ChargeState {
        private final ServerLevel level;
        private final UUID ownerId;
        private final long startTick;
        private final double x;
        private final double y;
        private final double z;
        /**
         * Starts at -1, so the first real drain tick (4) is never mistaken for a repeat.
         */
        private long lastDrainElapsed = -1L;
        private boolean shockwaveFired;

        private ChargeState(ServerLevel level, UUID ownerId, long startTick, double x, double y, double z) {
            this.level = level;
            this.ownerId = ownerId;
            this.startTick = startTick;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private ServerLevel level() {
            return level;
        }

        private UUID ownerId() {
            return ownerId;
        }

        private long startTick() {
            return startTick;
        }

        private double x() {
            return x;
        }

        private double y() {
            return y;
        }

        private double z() {
            return z;
        }

        /**
         * Returns elapsed for a new value and null for a repeat. The caller only tests for null.
         */
        private Long markDrain(long elapsed) {
            if (lastDrainElapsed == elapsed) {
                return null;
            }
            lastDrainElapsed = elapsed;
            return elapsed;
        }

        /**
         * One-shot latch: returns 1 on the first call and null on every later call.
         */
        private Long markShockwaveFired() {
            if (shockwaveFired) {
                return null;
            }
            shockwaveFired = true;
            return 1L;
        }
    }

    private static final class ShockwaveRun {
        private final ServerLevel level;
        private final Vec3 center;
        private final double maxRadius;
        private final int totalSteps;
        private long nextStepTick;
        private int step;

        private ShockwaveRun(ServerLevel level, Vec3 center, long startTick, double maxRadius, int totalSteps) {
            this.level = level;
            this.center = center;
            this.maxRadius = maxRadius;
            this.totalSteps = totalSteps;
            this.nextStepTick = startTick;
            // step starts at 1, so the first ring already has radius maxRadius / totalSteps rather
            // than zero.
            this.step = 1;
        }

        private ServerLevel level() {
            return level;
        }

        private Vec3 center() {
            return center;
        }

        private double maxRadius() {
            return maxRadius;
        }

        private int totalSteps() {
            return totalSteps;
        }

        private long nextStepTick() {
            return nextStepTick;
        }

        private int step() {
            return step;
        }

        private void advance(long nextTick) {
            this.nextStepTick = nextTick;
            this.step++;
        }
    }

    /**
     * Mutable per-detonation timeline. Its flags only turn on and its counters only rise, and
     * tickSequences guards each stage so it runs once.
     */
    private static final class AnnihilationSequence {
        private final ServerLevel level;
        private final Vec3 center;
        private final UUID ownerId;
        private final UUID sourceId;
        private final long startTick;
        private final double maxAttackDamage;
        private final double lostHealth;
        private final double[] formationRadii;
        private int layersSpawned;
        private int formationRefreshCursor;
        private long nextLayerTick;
        private boolean beamStarted;
        private long beamStartTick;
        private long beamEndTick;
        private boolean explosionStarted;
        private boolean explosionDamageApplied;
        private int explosionStep;
        private long nextExplosionTick;
        private long finishTick;

        private AnnihilationSequence(
                ServerLevel level,
                Vec3 center,
                UUID ownerId,
                UUID sourceId,
                long startTick,
                double maxAttackDamage,
                double lostHealth
        ) {
            this.level = level;
            this.center = center;
            this.ownerId = ownerId;
            this.sourceId = sourceId;
            this.startTick = startTick;
            this.maxAttackDamage = maxAttackDamage;
            this.lostHealth = lostHealth;
            // Each sequence reads radii from its own clone of FORMATION_RADII.
            this.formationRadii = FORMATION_RADII.clone();
            // The first layer is due on startTick itself.
            this.nextLayerTick = startTick;
        }

        private ServerLevel level() {
            return level;
        }

        private Vec3 center() {
            return center;
        }

        private UUID ownerId() {
            return ownerId;
        }

        private UUID sourceId() {
            return sourceId;
        }

        private long startTick() {
            return startTick;
        }

        private double maxAttackDamage() {
            return maxAttackDamage;
        }

        private double lostHealth() {
            return lostHealth;
        }

        private int layersSpawned() {
            return layersSpawned;
        }

        private double formationRadius(int layer) {
            return formationRadii[layer];
        }

        /**
         * Returns 0..layerCount-1 in turn on successive calls. layerCount must be positive or the
         * modulo throws.
         */
        private int nextFormationRefreshLayer(int layerCount) {
            int layer = formationRefreshCursor % layerCount;
            formationRefreshCursor++;
            return layer;
        }

        private long nextLayerTick() {
            return nextLayerTick;
        }

        private void advanceLayer() {
            layersSpawned++;
            // Advances from the previous due tick rather than from now, so a late tick keeps the
            // 20-tick grid and tickSequences' while loop can catch up.
            nextLayerTick += FORMATION_LAYER_INTERVAL_TICKS;
        }

        private boolean beamStarted() {
            return beamStarted;
        }

        private void markBeamStarted(long start, long end) {
            this.beamStartTick = start;
            this.beamStarted = true;
            this.beamEndTick = end;
        }

        private long beamEndTick() {
            return beamEndTick;
        }

        private long beamStartTick() {
            return beamStartTick;
        }

        private boolean explosionStarted() {
            return explosionStarted;
        }

        private void markExplosionStarted(long now) {
            this.explosionStarted = true;
            this.nextExplosionTick = now;
        }

        private boolean explosionDamageApplied() {
            return explosionDamageApplied;
        }

        private void markExplosionDamageApplied() {
            this.explosionDamageApplied = true;
        }

        private int explosionStep() {
            return explosionStep;
        }

        private long nextExplosionTick() {
            return nextExplosionTick;
        }

        private void advanceExplosion() {
            explosionStep++;
            nextExplosionTick += 1L;
        }

        private void markFinishing(long tick) {
            this.finishTick = tick;
        }

        private long finishTick() {
            return finishTick;
        }
    }
}
