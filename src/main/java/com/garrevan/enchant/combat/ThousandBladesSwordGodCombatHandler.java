/*
 * Turns sword hits by a holder of the Thousand Blades enchantment into a charge-and-release
 * effect, with all state kept in static maps shared by every handler. Each qualifying damage event
 * either adds a fragment or, once twenty are stored, starts a technique around the target. A
 * fragment flies on a curve to a nearby ground spot, and each stored fragment adds 0.10 to a
 * multiplying modifier on the attacker. Each server tick advances flights, then runs every
 * technique: a short convergence of the stored fragments, then per-tick rooting and one random
 * piercing strike through a cube of half-size five. It then draws the indicators that orbit the
 * owner. Rooted entities are pinned by the living tick handler and their attacks cancelled, while
 * death, logout and the end of a technique clear the owner's entries.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModParticles;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.GarreVanMod;
import com.garrevan.enchant.compat.CatchemallCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

public final class ThousandBladesSwordGodCombatHandler {
    /**
     * Fragments needed before the next qualifying hit releases the technique; spawnFragment is
     * only reached below this count, so a list holds at most twenty.
     */
    private static final int MAX_FRAGMENTS = 20;
    /**
     * Modifier amount per stored fragment; twenty fragments give an amount of 2.0.
     */
    private static final double FRAGMENT_ATTACK_BONUS = 0.10D;
    private static final double FRAGMENT_LANDING_RADIUS = 6.0D;
    /**
     * Ticks a fragment takes from the target to its landing point.
     */
    private static final int FRAGMENT_FLIGHT_TICKS = 16;
    /**
     * Technique timing counts from its start tick: convergence particles before tick 12, strikes
     * from 12 until tick 60, when it ends.
     */
    private static final int TECHNIQUE_FORMATION_TICKS = 12;
    private static final int TECHNIQUE_DURATION_TICKS = 60;
    /**
     * Half the edge of the rooting cube centred on the target, so the cube is ten blocks across.
     */
    private static final double TECHNIQUE_HALF_SIZE = 5.0D;
    /**
     * Strike damage is the snapshot attack value times 1.25, so 8.0 becomes 10.0.
     */
    private static final double PIERCE_DAMAGE_MULTIPLIER = 1.25D;
    private static final double PIERCE_HIT_RADIUS = 1.0D;
    /**
     * Each strike segment extends 7.5 either side of its midpoint.
     */
    private static final double PIERCE_LENGTH = 15.0D;
    private static final double PARTICLE_VIEW_DISTANCE = 128.0D;
    /**
     * A fixed id lets applyFragmentBonus remove the previous modifier before adding a new one, so
     * calls replace rather than stack.
     */
    private static final UUID FRAGMENT_MODIFIER_ID = UUID.fromString("9a7c7ca2-8a48-4c68-b9c6-5a4bb1f4c6ad");
    private static final ParticleOptions FRAGMENT_DUST =
            new DustParticleOptions(new Vector3f(0.72F, 0.86F, 1.0F), 0.32F);
    private static final ParticleOptions BLADE_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.96F, 0.82F), 0.42F);
    private static final ParticleOptions INDICATOR_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 0.18F);
    private static final ParticleOptions READY_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.34F, 0.04F), 0.24F);
    private static final ParticleOptions CAGE_GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.58F, 0.04F), 0.42F);

    /**
     * Per-owner charge state keyed by the attacker's m_20148_ UUID.
     */
    private static final Map<UUID, BladeState> STATES = new ConcurrentHashMap<>();
    /**
     * Running techniques keyed by a random id per trigger, which BladeState.activeTechniqueId
     * points back to.
     */
    private static final Map<UUID, TechniqueSequence> TECHNIQUES = new ConcurrentHashMap<>();
    /**
     * Pinned entities keyed by their own UUID; each entry records the technique that rooted it, so
     * clearRootSource can drop them together.
     */
    private static final Map<UUID, RootedTarget> ROOTED_TARGETS = new ConcurrentHashMap<>();
    /**
     * Fragments still travelling; entries leave on landing, on trigger, on owner cleanup or when
     * the server check fails.
     */
    private static final List<FragmentFlight> FRAGMENT_FLIGHTS = new ArrayList<>();
    /**
     * Nesting depth of strike damage on this thread, so isTechniqueDamage can tell other handlers
     * that a hit came from a strike.
     */
    private static final ThreadLocal<Integer> TECHNIQUE_DAMAGE_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * True only while damageLine is inside its damage call on the current thread.
     */
    public static boolean isTechniqueDamage() {
        return TECHNIQUE_DAMAGE_DEPTH.get() > 0;
    }

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent event) {
        // Non-positive amounts and trident formation damage are ignored, so formation hits never
        // charge fragments.
        if (event.getAmount() <= 0.0F || TridentMasteryFormationCombatHandler.isFormationDamage()) {
            return;
        }
        // Only damage whose m_7639_ entity is living counts.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (attacker == target || attacker.m_9236_().m_5776_() || target.m_9236_().m_5776_()) {
            return;
        }

        // The m_21205_ item must be a SwordItem that carries the enchantment at level one or more.
        ItemStack weapon = attacker.m_21205_();
        if (!(weapon.m_41720_() instanceof SwordItem) || EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.THOUSAND_BLADES_SWORD_GOD_TECHNIQUE.get(),
                weapon) <= 0) {
            return;
        }

        ServerLevel level = (ServerLevel) attacker.m_9236_();
        // A state is created on the first qualifying hit and bound to the level of that hit.
        BladeState state = STATES.computeIfAbsent(attacker.m_20148_(), id -> new BladeState(level, attacker.m_20148_()));
        // A hit from another level discards the fragments, flights and modifier before rebinding,
        // so one charge never spans two levels.
        if (state.level != level) {
            resetFragments(attacker, state);
            state.level = level;
        }

        // While a technique runs, hits add nothing; the fragment list stays empty until
        // finishTechnique removes the state.
        if (state.techniqueActive) {
            GarreVanMod.LOGGER.debug("Thousand Blades damage accepted but technique is active: attacker={}, target={}",
                    attacker.m_20148_(), target.m_20148_());
            return;
        }

        // Hits one to twenty each add a fragment, and the twentieth also plays the ready sound;
        // the twenty-first qualifying hit triggers the technique.
        if (isReady(state)) {
            GarreVanMod.LOGGER.debug("Thousand Blades ready trigger: attacker={}, target={}, fragments={}",
                    attacker.m_20148_(), target.m_20148_(), state.fragments.size());
            triggerTechnique(attacker, target, state, level);
        } else {
            GarreVanMod.LOGGER.debug("Thousand Blades spawning fragment: attacker={}, target={}, current={}",
                    attacker.m_20148_(), target.m_20148_(), state.fragments.size());
            spawnFragment(attacker, target, state, level);
        }
    }

    @SubscribeEvent
    public void onLivingAttack(LivingAttackEvent event) {
        // Cancels any attack whose source entity is currently rooted; isRooted also drops expired
        // entries on the way.
        if (event.getSource().m_7639_() instanceof LivingEntity livingEntity && isRooted(livingEntity)) {
            event.setCanceled(true);
        }
    }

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

        // While the root holds, the recorded point and the calls below are reapplied every tick,
        // so the entity stays where it was first caught.
        if (entity.m_6084_() && serverTick((ServerLevel) entity.m_9236_()) < rootedTarget.rootedUntil()) {
            entity.m_6021_(rootedTarget.x(), rootedTarget.y(), rootedTarget.z());
            entity.m_20256_(Vec3.f_82478_);
            entity.m_6858_(false);
            entity.m_6862_(false);
            return;
        }

        // The two-argument remove deletes only this exact entry, leaving in place any newer one
        // that rootCube put.
        ROOTED_TARGETS.remove(entity.m_20148_(), rootedTarget);
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!event.getEntity().m_9236_().m_5776_()) {
            // Runs for every dying entity; for one that owns no state, it only filters flights by
            // its id.
            clearOwnerState(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears the same entries as death, including a running technique and its roots.
        clearOwnerState(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Work is done once per tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        long tick = server.m_129921_();
        // Flights, then techniques, then states: a technique that finishes this tick has already
        // removed its state before tickBladeStates runs.
        tickFragmentFlights(tick);
        tickTechniques(server, tick);
        tickBladeStates(server, tick);
    }

    private static void spawnFragment(LivingEntity owner, LivingEntity target, BladeState state, ServerLevel level) {
        // The slot is the index before adding, 0 to 19.
        int slot = state.fragments.size();
        // Launch point is 58% of the target's m_20206_ above its position.
        Vec3 start = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.58D, 0.0D);
        Vec3 end = findLandingPosition(level, target);
        // The control point sits 44% of the way to the landing spot, raised 3.4 plus 0.22 per
        // block of distance plus up to 1.2 more, with up to 0.35 of horizontal jitter; a 5-block
        // throw rises 4.5 to 5.7.
        Vec3 control = start.m_165921_(end, 0.44D)
                .m_82520_((level.f_46441_.m_188500_() - 0.5D) * 0.7D,
                        3.4D + start.m_82554_(end) * 0.22D + level.f_46441_.m_188500_() * 1.2D,
                        (level.f_46441_.m_188500_() - 0.5D) * 0.7D);

        FragmentNode node = new FragmentNode(state.ownerId, level, start, slot, randomSwordDirection(level));
        state.fragments.add(node);
        // Both ticks come from serverTick, so they match the counter that onServerTick passes to
        // tickFragmentFlights.
        FRAGMENT_FLIGHTS.add(new FragmentFlight(node, start, control, end, serverTick(level),
                serverTick(level) + FRAGMENT_FLIGHT_TICKS));
        // The bonus follows the stored count, including fragments still in flight.
        applyFragmentBonus(owner, state.fragments.size());

        // Reaching twenty plays the ready sound once, at the owner.
        if (isReady(state)) {
            level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                    ModSounds.THOUSAND_BLADES_READY.get(), SoundSource.PLAYERS, 0.9F, 1.18F);
        }
    }

    private static Vec3 findLandingPosition(ServerLevel level, LivingEntity target) {
        // Up to twelve random columns are tried with a downward ray; the first one that hits a
        // block wins.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // The square root of a uniform value spreads picks evenly over the disc of radius six
            // instead of bunching them near the centre.
            double radius = Math.sqrt(level.f_46441_.m_188500_()) * FRAGMENT_LANDING_RADIUS;
            double x = target.m_20185_() + Math.cos(angle) * radius;
            double z = target.m_20189_() + Math.sin(angle) * radius;
            // The ray runs from at least seven blocks above the target down to eighteen below its
            // position, ignoring fluids.
            double top = Math.max(target.m_20186_() + 7.0D, target.m_20188_() + 5.0D);
            double bottom = target.m_20186_() - 18.0D;

            BlockHitResult hit = level.m_45547_(new ClipContext(
                    new Vec3(x, top, z),
                    new Vec3(x, bottom, z),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    target
            ));

            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Lifted 0.12 so the fragment sits just above the surface that was hit.
                return hit.m_82450_().m_82520_(0.0D, 0.12D, 0.0D);
            }
        }

        // If every ray missed, one more random column is read from the MOTION_BLOCKING_NO_LEAVES
        // heightmap.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        double radius = Math.sqrt(level.f_46441_.m_188500_()) * FRAGMENT_LANDING_RADIUS;
        int x = Mth.m_14107_(target.m_20185_() + Math.cos(angle) * radius);
        int z = Mth.m_14107_(target.m_20189_() + Math.sin(angle) * radius);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // A height at or below the level's m_141937_ counts as no ground, so the fragment lands
        // 0.15 above the target's position.
        if (y <= level.m_141937_()) {
            return target.m_20182_().m_82520_(0.0D, 0.15D, 0.0D);
        }
        // Centred in the block column, 0.12 above the heightmap value.
        return new Vec3(x + 0.5D, y + 0.12D, z + 0.5D);
    }

    private static void triggerTechnique(LivingEntity owner, LivingEntity target, BladeState state, ServerLevel level) {
        // Repeats the caller's checks, so a second trigger while active, or with fewer than twenty
        // fragments, does nothing.
        if (state.techniqueActive || !isReady(state)) {
            return;
        }

        state.techniqueActive = true;
        UUID techniqueId = UUID.randomUUID();
        state.activeTechniqueId = techniqueId;
        // Fragments still in the air stop where they are, and their current positions become
        // convergence starts.
        FRAGMENT_FLIGHTS.removeIf(flight -> flight.node().ownerId().equals(state.ownerId));

        List<Vec3> starts = new ArrayList<>(MAX_FRAGMENTS);
        for (FragmentNode fragment : state.fragments) {
            starts.add(fragment.position());
        }
        // The fragments pass to the sequence, but the modifier stays in place until
        // finishTechnique.
        state.fragments.clear();

        // The centre is the target's mid-height at trigger time; the cube does not follow the
        // target afterwards.
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        // Damage is read once, while the fragment modifier is still applied, and is floored at
        // 1.0.
        double attackDamage = Math.max(1.0D, owner.m_21133_(Attributes.f_22281_));
        TECHNIQUES.put(techniqueId, new TechniqueSequence(
                techniqueId,
                state.ownerId,
                level,
                center,
                starts,
                attackDamage,
                serverTick(level)
        ));

        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                ModSounds.THOUSAND_BLADES_READY.get(), SoundSource.PLAYERS, 1.4F, 0.72F);
    }

    private static void tickFragmentFlights(long tick) {
        Iterator<FragmentFlight> iterator = FRAGMENT_FLIGHTS.iterator();
        while (iterator.hasNext()) {
            FragmentFlight flight = iterator.next();
            ServerLevel level = flight.node().level();
            // A flight whose level has no server, or whose server fails m_130010_, is dropped
            // without landing.
            if (level.m_7654_() == null || !level.m_7654_().m_130010_()) {
                iterator.remove();
                continue;
            }

            // Landing snaps exactly to the end point and records the tick, which tickBladeStates
            // uses to delay its redraw by two ticks.
            if (tick >= flight.endTick()) {
                flight.node().position = flight.end();
                flight.node().landed = true;
                flight.node().landedTick = tick;
                spawnFragmentSwordParticles(level, flight.node(), tick);
                iterator.remove();
                continue;
            }

            // Progress is elapsed time over duration, so 8 of 16 ticks gives 0.5; the divisor is
            // at least 1.
            double progress = (double) (tick - flight.startTick()) / Math.max(1L, flight.endTick() - flight.startTick());
            Vec3 point = quadraticPoint(flight.start(), flight.control(), flight.end(), progress);
            // Direction is the chord from the point 0.10 earlier in progress; at progress 0 both
            // points match, so nothing is drawn that tick.
            Vec3 velocity = point.m_82546_(quadraticPoint(flight.start(), flight.control(), flight.end(), Math.max(0.0D, progress - 0.10D)));
            flight.node().position = point;
            spawnFlyingSwordParticles(level, point, velocity, tick, 1.05D);
        }
    }

    private static void tickTechniques(MinecraftServer server, long tick) {
        Iterator<Map.Entry<UUID, TechniqueSequence>> iterator = TECHNIQUES.entrySet().iterator();
        while (iterator.hasNext()) {
            TechniqueSequence sequence = iterator.next().getValue();
            ServerLevel level = sequence.level();
            // When the server check fails, the technique is dropped and its roots cleared without
            // running finishTechnique.
            if (server == null || !server.m_130010_() || level.m_7654_() == null) {
                clearRootSource(sequence.id());
                iterator.remove();
                continue;
            }

            long formationEnd = sequence.startTick() + TECHNIQUE_FORMATION_TICKS;
            long techniqueEnd = sequence.startTick() + TECHNIQUE_DURATION_TICKS;

            // At tick 60 after the start, the technique ends before any strike that tick.
            if (tick >= techniqueEnd) {
                finishTechnique(sequence);
                iterator.remove();
                continue;
            }

            // Before tick 12, only convergence particles are drawn; nothing is rooted or hit.
            if (tick < formationEnd) {
                spawnConvergenceParticles(sequence, tick, formationEnd);
                continue;
            }

            // On the first tick after formation, the sound plays once and lastStrikeTick is set
            // one behind, so a strike lands that same tick.
            if (!sequence.rootsApplied()) {
                rootCube(sequence, techniqueEnd);
                level.m_6263_(null, sequence.center().f_82479_, sequence.center().f_82480_,
                        sequence.center().f_82481_, ModSounds.THOUSAND_BLADES_READY.get(), SoundSource.PLAYERS,
                        1.6F, 0.58F);
                sequence.rootsApplied = true;
                sequence.lastStrikeTick = tick - 1L;
            }

            // Rooting repeats every tick, so entities that enter the cube later are caught too.
            rootCube(sequence, techniqueEnd);

            // At most one strike per tick; with the counter rising one per tick, strikes land on
            // ticks 12 to 59, forty-eight in all.
            if (tick > sequence.lastStrikeTick()) {
                performPiercingStrike(sequence);
                sequence.lastStrikeTick = tick;
                sequence.strikes++;
            }
        }
    }

    private static void tickBladeStates(MinecraftServer server, long tick) {
        Iterator<Map.Entry<UUID, BladeState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            BladeState state = iterator.next().getValue();
            if (!server.m_130010_()) {
                // With no owner to pass, the modifier call returns without effect, and only the
                // state is removed.
                applyFragmentBonus(null, 0);
                iterator.remove();
                continue;
            }

            Entity ownerEntity = state.level.m_8791_(state.ownerId);
            // The owner is looked up by UUID only in the level the state is bound to.
            if (!(ownerEntity instanceof LivingEntity owner) || !owner.m_6084_()) {
                // An owner gone from this level (e.g. to another dimension) is still in the player list.
                applyFragmentBonus(server.m_6846_().m_11259_(state.ownerId), 0);
                iterator.remove();
                continue;
            }

            // Indicators and landed fragments are not drawn while a technique runs; the fragment
            // list is empty then anyway.
            if (state.techniqueActive) {
                continue;
            }

            boolean ready = isReady(state);
            for (int index = 0; index < state.fragments.size(); index++) {
                FragmentNode fragment = state.fragments.get(index);
                // Landed fragments redraw on even ticks, starting two ticks after landing.
                if (fragment.landed && tick - fragment.landedTick >= 2L && (tick & 1L) == 0L) {
                    spawnFragmentSwordParticles(fragment.level(), fragment, tick);
                }
                // One indicator per stored fragment, white while charging and orange once ready.
                Vec3 indicator = indicatorPoint(owner, index, tick);
                sendParticles(state.level, ready ? READY_DUST : INDICATOR_DUST,
                        indicator.f_82479_, indicator.f_82480_, indicator.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    private static void spawnConvergenceParticles(TechniqueSequence sequence, long tick, long formationEnd) {
        // Eased is a smoothstep of progress: 0.25 gives 0.15625 and 0.5 gives 0.5, reaching 1 at
        // the end of formation.
        double progress = (double) (tick - sequence.startTick()) / Math.max(1L, formationEnd - sequence.startTick());
        double eased = progress * progress * (3.0D - 2.0D * progress);

        for (int index = 0; index < sequence.fragmentStarts().size(); index++) {
            Vec3 start = sequence.fragmentStarts().get(index);
            // Each start moves straight toward the centre, while a swirl offset of up to 0.55
            // shrinks to zero with (1 - eased).
            Vec3 point = start.m_165921_(sequence.center(), eased);
            double angle = index * 1.7D + tick * 0.52D;
            point = point.m_82520_(
                    Math.cos(angle) * (1.0D - eased) * 0.55D,
                    Math.sin(angle * 0.7D) * (1.0D - eased) * 0.42D,
                    Math.sin(angle) * (1.0D - eased) * 0.55D
            );

            Vec3 travel = sequence.center().m_82546_(point);
            // Points already at the centre are skipped, since they have no direction.
            if (travel.m_82556_() > 0.0001D) {
                spawnFlyingSwordParticles(sequence.level(), point, travel, tick, 1.0D);
            }
        }
    }

    /**
     * Roots every matching entity in the cube until rootedUntil; an entity already rooted keeps
     * its first recorded position.
     */
    private static void rootCube(TechniqueSequence sequence, long rootedUntil) {
        AABB area = cubeArea(sequence.center(), TECHNIQUE_HALF_SIZE);
        LivingEntity owner = getOwner(sequence.level(), sequence.ownerId());

        // The filter needs m_6084_ and excludes the owner, entities that CatchemallCompat reports
        // as captured pets, and, when the owner is present, entities for which m_7307_ with the
        // owner is true.
        for (LivingEntity victim : sequence.level().m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_()
                        && entity != owner
                        && !CatchemallCompat.isCapturedPet(entity)
                        && (owner == null || !entity.m_7307_(owner)))) {
            RootedTarget existing = ROOTED_TARGETS.get(victim.m_20148_());
            double x = existing != null ? existing.x() : victim.m_20185_();
            double y = existing != null ? existing.y() : victim.m_20186_();
            double z = existing != null ? existing.z() : victim.m_20189_();
            victim.m_20256_(Vec3.f_82478_);
            victim.m_6858_(false);
            victim.m_6862_(false);
            // The put overwrites any earlier entry, so the latest technique becomes the root
            // source and sets the end tick.
            ROOTED_TARGETS.put(victim.m_20148_(), new RootedTarget(sequence.level(), victim.m_20148_(), sequence.id(),
                    rootedUntil, x, y, z));
        }
    }

    private static void performPiercingStrike(TechniqueSequence sequence) {
        ServerLevel level = sequence.level();
        LivingEntity owner = getOwner(level, sequence.ownerId());
        float damage = (float) (sequence.attackDamage() * PIERCE_DAMAGE_MULTIPLIER);
        // Shared by the strike loop, so one entity is hit at most once per call.
        Set<UUID> hitThisTick = new HashSet<>();
        boolean hitAny = false;

        for (int strike = 0; strike < 1; strike++) {
            Vec3[] line = createStrikeLine(sequence);
            renderPiercingLine(level, line[0], line[1]);
            hitAny |= damageLine(level, owner, line[0], line[1], damage, hitThisTick);
        }

        level.m_6263_(null, sequence.center().f_82479_, sequence.center().f_82480_, sequence.center().f_82481_,
                ModSounds.THOUSAND_BLADES_SLASH.get(), SoundSource.PLAYERS, 0.76F, 1.18F + level.f_46441_.m_188501_() * 0.22F);
        if (hitAny) {
            sendParticles(level, ParticleTypes.f_123808_, sequence.center().f_82479_, sequence.center().f_82480_, sequence.center().f_82481_,
                    10, 0.22D, 0.22D, 0.22D, 0.08D);
        }
    }

    /**
     * Builds a 15-block segment in a random direction through a random point near the centre.
     */
    private static Vec3[] createStrikeLine(TechniqueSequence sequence) {
        ServerLevel level = sequence.level();
        double azimuth = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        // A uniform vertical component with horizontal sqrt(1 - v²) gives a unit direction spread
        // evenly over the sphere; v = 0.6 gives a horizontal of 0.8.
        double vertical = level.f_46441_.m_188500_() * 2.0D - 1.0D;
        double horizontal = Math.sqrt(1.0D - vertical * vertical);
        Vec3 direction = new Vec3(
                Math.cos(azimuth) * horizontal,
                vertical,
                Math.sin(azimuth) * horizontal
        );

        // The midpoint stays within 2.25 of the centre on each axis, while the segment itself runs
        // past the cube edges.
        double spread = TECHNIQUE_HALF_SIZE * 0.45D;
        Vec3 midpoint = sequence.center().m_82520_(
                (level.f_46441_.m_188500_() * 2.0D - 1.0D) * spread,
                (level.f_46441_.m_188500_() * 2.0D - 1.0D) * spread,
                (level.f_46441_.m_188500_() * 2.0D - 1.0D) * spread
        );

        Vec3 halfLength = direction.m_82490_(PIERCE_LENGTH * 0.5D);
        return new Vec3[]{midpoint.m_82546_(halfLength), midpoint.m_82549_(halfLength)};
    }

    private static void renderPiercingLine(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        if (delta.m_82556_() < 0.0001D) {
            return;
        }

        Vec3 direction = delta.m_82541_();
        Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D);
        // With a count of 0, the direction goes in the offset slots and 1.0 in the speed slot.
        sendParticles(level, ModParticles.SWORD_SLASH_LIGHT.get(), midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_,
                0, direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.0D);

        // The side axis is perpendicular to the line; a vertical line falls back to crossing with
        // the x axis, because crossing with up would give zero.
        Vec3 side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 0.0001D) {
            side = direction.m_82537_(new Vec3(1.0D, 0.0D, 0.0D));
        }
        side = side.m_82541_();

        for (int spark = 0; spark < 5; spark++) {
            // Progress runs 0.12, 0.31, 0.50, 0.69 and 0.88; only even indices emit, at 0.12, 0.50
            // and 0.88, all on the +0.14 side.
            double progress = 0.12D + spark * 0.19D;
            double sway = (spark & 1) == 0 ? 0.14D : -0.14D;
            Vec3 point = start.m_165921_(end, progress).m_82549_(side.m_82490_(sway));
            if ((spark & 1) == 0) {
                sendParticles(level, ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.025D, 0.025D, 0.025D, 0.0D);
            }
        }
    }

    /**
     * Ends a technique: releases its roots, removes the fragment modifier and deletes the owner's
     * state, so the next hit starts a new charge.
     */
    private static void finishTechnique(TechniqueSequence sequence) {
        ServerLevel level = sequence.level();
        GarreVanMod.LOGGER.debug("Thousand Blades technique finished: owner={}, started={}, strikes={}",
                sequence.ownerId(), sequence.startTick(), sequence.strikes);
        clearRootSource(sequence.id());

        LivingEntity owner = getOwner(level, sequence.ownerId());
        applyFragmentBonus(owner, 0);
        BladeState state = STATES.get(sequence.ownerId());
        if (state != null) {
            state.fragments.clear();
            state.techniqueActive = false;
            state.activeTechniqueId = null;
            STATES.remove(sequence.ownerId(), state);
        }

        Vec3 center = sequence.center();
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_,
                5, 1.2D, 1.2D, 1.2D, 0.0D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                ModSounds.THOUSAND_BLADES_FINISH.get(), SoundSource.PLAYERS, 1.1F, 0.78F);
    }

    private static boolean damageLine(ServerLevel level, LivingEntity owner, Vec3 start, Vec3 end, float damage,
                                      Set<UUID> hitThisTick) {
        // Degenerate segments hit nothing.
        if (start.m_82557_(end) < 0.0001D) {
            return false;
        }

        // The box around the segment, grown by 1, finds candidates; the exact test for each victim
        // follows.
        AABB area = new AABB(start, end).m_82400_(PIERCE_HIT_RADIUS);
        boolean hitAny = false;
        List<LivingEntity> victims = level.m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_()
                        && !entity.m_20147_()
                        && !CatchemallCompat.isCapturedPet(entity)
                        && entity != owner
                        && (owner == null || !entity.m_7307_(owner)));

        for (LivingEntity victim : victims) {
            // A victim counts only if m_82371_ finds the segment crossing its box grown by the hit
            // radius.
            if (victim.m_20191_().m_82400_(PIERCE_HIT_RADIUS).m_82371_(start, end).isEmpty()) {
                continue;
            }
            // Skips UUIDs already hit during this strike.
            if (!hitThisTick.add(victim.m_20148_())) {
                continue;
            }

            victim.f_19802_ = 0;
            // The depth rises before the damage call and is restored in finally, even if the call
            // throws, so isTechniqueDamage stays right for nested handlers.
            int previousDepth = TECHNIQUE_DAMAGE_DEPTH.get();
            TECHNIQUE_DAMAGE_DEPTH.set(previousDepth + 1);
            try {
                victim.m_6469_(damageSource(level, owner), damage);
            } finally {
                if (previousDepth == 0) {
                    // Back at depth zero, the thread-local value is removed rather than kept at 0.
                    TECHNIQUE_DAMAGE_DEPTH.remove();
                } else {
                    TECHNIQUE_DAMAGE_DEPTH.set(previousDepth);
                }
            }
            hitAny = true;
        }

        return hitAny;
    }

    /**
     * Removes the old modifier by id, then for a positive count adds count × 0.10 as
     * MULTIPLY_TOTAL; a null owner returns at once, and a zero count only clears.
     */
    private static void applyFragmentBonus(LivingEntity owner, int fragmentCount) {
        if (owner == null || owner.m_9236_().m_5776_()) {
            return;
        }

        AttributeInstance attackDamage = owner.m_21051_(Attributes.f_22281_);
        if (attackDamage == null) {
            return;
        }

        attackDamage.m_22120_(FRAGMENT_MODIFIER_ID);
        if (fragmentCount > 0) {
            attackDamage.m_22118_(new AttributeModifier(
                    FRAGMENT_MODIFIER_ID,
                    "garrevan_thousand_blades_fragments",
                    fragmentCount * FRAGMENT_ATTACK_BONUS,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        }
    }

    private static void resetFragments(LivingEntity owner, BladeState state) {
        // Used when the owner hits from another level, before the state is rebound.
        applyFragmentBonus(owner, 0);
        state.fragments.clear();
        FRAGMENT_FLIGHTS.removeIf(flight -> flight.node().ownerId().equals(state.ownerId));
    }

    /**
     * Clears everything an owner has: the modifier, the state, a running technique with its roots,
     * and in-flight fragments.
     */
    private static void clearOwnerState(UUID ownerId) {
        BladeState state = STATES.get(ownerId);
        if (state != null) {
            applyFragmentBonus(getOwner(state.level, ownerId), 0);
            STATES.remove(ownerId, state);
        }

        if (state != null && state.activeTechniqueId != null) {
            TechniqueSequence sequence = TECHNIQUES.remove(state.activeTechniqueId);
            if (sequence != null) {
                clearRootSource(sequence.id());
            }
        }
        FRAGMENT_FLIGHTS.removeIf(flight -> flight.node().ownerId().equals(ownerId));
    }

    /**
     * Returns null when the UUID is not found in this level or is not living, and callers treat
     * that as an absent owner.
     */
    private static LivingEntity getOwner(ServerLevel level, UUID ownerId) {
        Entity entity = level.m_8791_(ownerId);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Prefers the server's counter so values match those that onServerTick passes in; the level's
     * counter is the fallback when there is no server.
     */
    private static long serverTick(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        return server != null ? server.m_129921_() : level.m_46467_();
    }

    private static Vec3 indicatorPoint(LivingEntity owner, int index, long tick) {
        // Each index steps about 2.4 radians round the owner, so neighbours sit far apart, and the
        // ring turns 0.045 radians per tick.
        double angle = index * 2.399963229728653D + tick * 0.045D;
        // The radius cycles 0.92, 1.05 and 1.18 over index mod 3; the height steps 0.23 over index
        // mod 5 and bobs by 0.12.
        double radius = 0.92D + (index % 3) * 0.13D;
        double y = owner.m_20186_() + 0.72D + (index % 5) * 0.23D + Math.sin(tick * 0.09D + index) * 0.12D;
        return new Vec3(
                owner.m_20185_() + Math.cos(angle) * radius,
                y,
                owner.m_20189_() + Math.sin(angle) * radius
        );
    }

    private static Vec3 randomSwordDirection(ServerLevel level) {
        double yaw = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        // Pitch lies between 48 and 88 degrees upward, so fragment blades point steeply up.
        double pitch = Math.toRadians(48.0D + level.f_46441_.m_188500_() * 40.0D);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.cos(yaw) * horizontal, Math.sin(pitch), Math.sin(yaw) * horizontal).m_82541_();
    }

    /**
     * Draws a small sword along direction: blade dots ahead of center, a gold guard and handle
     * dots behind, all sized by scale.
     */
    private static void spawnFlyingSwordParticles(ServerLevel level, Vec3 center, Vec3 direction, long tick,
                                                  double scale) {
        if (direction.m_82556_() < 0.0001D) {
            return;
        }

        Vec3 axis = direction.m_82541_();
        // Up is swapped for x when the axis is nearly vertical, which keeps the cross product away
        // from zero.
        Vec3 reference = Math.abs(axis.f_82480_) > 0.94D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = axis.m_82537_(reference).m_82541_();
        Vec3 up = right.m_82537_(axis).m_82541_();

        for (int step = 0; step < 5; step++) {
            // At scale 1, blade dots sit 0.02 to 0.44 along the axis, alternating 0.015 to either
            // side.
            double offset = (0.02D + step * 0.105D) * scale;
            Vec3 point = center.m_82549_(axis.m_82490_(offset)).m_82549_(right.m_82490_((step & 1) == 0 ? 0.015D * scale : -0.015D * scale));
            sendParticles(level, BLADE_DUST, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        Vec3 guardCenter = center.m_82546_(axis.m_82490_(0.035D * scale));
        for (int side = -1; side <= 1; side += 2) {
            Vec3 guardRight = guardCenter.m_82549_(right.m_82490_(side * 0.11D * scale));
            Vec3 guardUp = guardCenter.m_82549_(up.m_82490_(side * 0.09D * scale));
            sendParticles(level, CAGE_GOLD, guardRight.f_82479_, guardRight.f_82480_, guardRight.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
            sendParticles(level, CAGE_GOLD, guardUp.f_82479_, guardUp.f_82480_, guardUp.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        for (int handle = 0; handle < 2; handle++) {
            Vec3 point = center.m_82546_(axis.m_82490_((0.085D + handle * 0.075D) * scale));
            sendParticles(level, FRAGMENT_DUST, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Draws a landed fragment as a sword along swordDirection: nine blade dots from 0.14 to 0.90,
     * a guard at 0.14 and three handle dots near the base.
     */
    private static void spawnFragmentSwordParticles(ServerLevel level, FragmentNode fragment, long tick) {
        Vec3 base = fragment.position().m_82520_(0.0D, 0.03D, 0.0D);
        Vec3 axis = fragment.swordDirection;
        Vec3 reference = Math.abs(axis.f_82480_) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = axis.m_82537_(reference).m_82541_();
        Vec3 forward = right.m_82537_(axis).m_82541_();

        for (int step = 0; step <= 8; step++) {
            double bladeOffset = 0.14D + step * 0.095D;
            Vec3 point = base.m_82549_(axis.m_82490_(bladeOffset)).m_82549_(right.m_82490_((step & 1) == 0 ? 0.022D : -0.022D));
            sendParticles(level, ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        Vec3 guardCenter = base.m_82549_(axis.m_82490_(0.14D));
        for (int side = -1; side <= 1; side += 2) {
            sendParticles(level, CAGE_GOLD, guardCenter.m_82549_(right.m_82490_(side * 0.13D)).f_82479_,
                    guardCenter.m_82549_(right.m_82490_(side * 0.13D)).f_82480_,
                    guardCenter.m_82549_(right.m_82490_(side * 0.13D)).f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            sendParticles(level, CAGE_GOLD, guardCenter.m_82549_(forward.m_82490_(side * 0.10D)).f_82479_,
                    guardCenter.m_82549_(forward.m_82490_(side * 0.10D)).f_82480_,
                    guardCenter.m_82549_(forward.m_82490_(side * 0.10D)).f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        for (int handle = 0; handle < 3; handle++) {
            Vec3 point = base.m_82549_(axis.m_82490_(0.03D + handle * 0.035D));
            sendParticles(level, FRAGMENT_DUST, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        // An extra burst every eighth tick.
        if ((tick & 7L) == 0L) {
            sendParticles(level, ParticleTypes.f_123809_, base.f_82479_, base.f_82480_, base.f_82481_,
                    2, 0.08D, 0.08D, 0.08D, 0.02D);
        }
    }

    /**
     * A quadratic Bezier curve: at progress 0.5 the point is a quarter start, half control and a
     * quarter end.
     */
    private static Vec3 quadraticPoint(Vec3 start, Vec3 control, Vec3 end, double progress) {
        double remaining = 1.0D - progress;
        return start.m_82490_(remaining * remaining)
                .m_82549_(control.m_82490_(2.0D * remaining * progress))
                .m_82549_(end.m_82490_(progress * progress));
    }

    private static AABB cubeArea(Vec3 center, double halfSize) {
        return new AABB(center.f_82479_ - halfSize, center.f_82480_ - halfSize, center.f_82481_ - halfSize,
                center.f_82479_ + halfSize, center.f_82480_ + halfSize, center.f_82481_ + halfSize);
    }

    private static boolean isReady(BladeState state) {
        return state.fragments.size() >= MAX_FRAGMENTS;
    }

    /**
     * Uses the same expiry rule as onLivingTick: it must pass m_6084_ and be before rootedUntil,
     * otherwise the entry is removed and false returned.
     */
    private static boolean isRooted(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) {
            return false;
        }

        RootedTarget rootedTarget = ROOTED_TARGETS.get(entity.m_20148_());
        if (rootedTarget == null) {
            return false;
        }

        if (entity.m_6084_() && serverTick((ServerLevel) entity.m_9236_()) < rootedTarget.rootedUntil()) {
            return true;
        }

        ROOTED_TARGETS.remove(entity.m_20148_(), rootedTarget);
        return false;
    }

    /**
     * Drops every root recorded with this technique id, whatever level it is in.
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
     * Three damage kinds: one for a player owner, one for other living owners, and a fallback when
     * the owner is absent.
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

    private static void sendParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                                      int count, double xDist, double yDist, double zDist, double speed) {
        // Compares the squared distance with 128², that is 16384, to avoid a square root.
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, x, y, z, count, xDist, yDist, zDist, speed);
            }
        }
    }

    /**
     * Per-owner charge: fragments in slot order and whether a technique is running.
     */
    private static final class BladeState {
        /**
         * Rebound when the owner hits from another level.
         */
        private ServerLevel level;
        private final UUID ownerId;
        private final List<FragmentNode> fragments = new ArrayList<>(MAX_FRAGMENTS);
        private boolean techniqueActive;
        private UUID activeTechniqueId;

        private BladeState(ServerLevel level, UUID ownerId) {
            this.level = level;
            this.ownerId = ownerId;
        }
    }

    /**
     * One stored fragment; tickFragmentFlights changes position and landed as it moves the
     * fragment.
     */
    private static final class FragmentNode {
        private final UUID ownerId;
        private final ServerLevel level;
        private Vec3 position;
        private final int slot;
        private final Vec3 swordDirection;
        private boolean landed;
        private long landedTick;

        private FragmentNode(UUID ownerId, ServerLevel level, Vec3 position, int slot, Vec3 swordDirection) {
            this.ownerId = ownerId;
            this.level = level;
            this.position = position;
            this.slot = slot;
            this.swordDirection = swordDirection;
        }

        private UUID ownerId() {
            return this.ownerId;
        }

        private ServerLevel level() {
            return this.level;
        }

        private Vec3 position() {
            return this.position;
        }
    }

    /**
     * One running technique; rootsApplied, lastStrikeTick and strikes change per tick, and the
     * rest is fixed at trigger.
     */
    private static final class TechniqueSequence {
        private final UUID id;
        private final UUID ownerId;
        private final ServerLevel level;
        private final Vec3 center;
        private final List<Vec3> fragmentStarts;
        private final double attackDamage;
        private final long startTick;
        private boolean rootsApplied;
        private long lastStrikeTick;
        private int strikes;

        private TechniqueSequence(UUID id, UUID ownerId, ServerLevel level, Vec3 center, List<Vec3> fragmentStarts,
                                  double attackDamage, long startTick) {
            this.id = id;
            this.ownerId = ownerId;
            this.level = level;
            this.center = center;
            // An unmodifiable copy, so later clearing of the fragment list does not empty the
            // starts.
            this.fragmentStarts = List.copyOf(fragmentStarts);
            this.attackDamage = attackDamage;
            this.startTick = startTick;
        }

        private UUID id() {
            return this.id;
        }

        private UUID ownerId() {
            return this.ownerId;
        }

        private ServerLevel level() {
            return this.level;
        }

        private Vec3 center() {
            return this.center;
        }

        private List<Vec3> fragmentStarts() {
            return this.fragmentStarts;
        }

        private double attackDamage() {
            return this.attackDamage;
        }

        private long startTick() {
            return this.startTick;
        }

        private boolean rootsApplied() {
            return this.rootsApplied;
        }

        private long lastStrikeTick() {
            return this.lastStrikeTick;
        }
    }

    /**
     * One curve from start to end through control, timed from startTick to endTick.
     */
    private record FragmentFlight(FragmentNode node, Vec3 start, Vec3 control, Vec3 end, long startTick, long endTick) {
    }

    /**
     * A pin: the entity stays at x, y, z until rootedUntil, and sourceId links it to the technique
     * that placed it.
     */
    private record RootedTarget(ServerLevel level, UUID entityId, UUID sourceId, long rootedUntil, double x, double y,
                                double z) {
    }
}
