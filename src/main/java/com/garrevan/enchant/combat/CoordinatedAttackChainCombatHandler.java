/*
 * Grants a chestplate enchantment that charges while the wearer walks and releases a chain of hits
 * when the charged wearer damages a hostile entity. End-of-tick player events add up horizontal
 * movement per player UUID in MOVEMENT_STATES, and at 50 blocks the state is marked charged and a
 * ring effect plays. The damage handler spends that charge, picks every chain target at once and
 * stores them in ACTIVE_CHAINS. Later ticks for the same player land one hit per server tick until
 * the list runs out. While a chain runs, no movement is tracked and no new chain can start.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.compat.CatchemallCompat;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * Both handlers are instance methods for the event bus, but all state lives in static maps, so
 * every registered instance shares the same charges and chains.
 */
public final class CoordinatedAttackChainCombatHandler {
    /**
     * Blocks of horizontal walking needed to charge; the running total is clamped to this value
     * when reached.
     */
    private static final double DISTANCE_REQUIRED = 50.0D;
    private static final double MAX_TRACKED_STEP = 8.0D;
    /**
     * Used twice: to grow the current target's bounds into a search box, and as a squared-distance
     * limit that trims that box to a sphere.
     */
    private static final double CHAIN_RADIUS = 10.0D;
    /**
     * Counts the first target, so buildChainTargets returns exactly ten entries, because the null
     * fallback means every loop pass adds one.
     */
    private static final int MAX_CHAIN_HITS = 10;
    /**
     * Chain damage is the triggering hit's amount times this factor, floored at 1.
     */
    private static final float CHAIN_DAMAGE_MULTIPLIER = 1.0F;
    private static final float PARTICLE_SIZE = 0.9F;
    /**
     * Particles reach only players within this many blocks of the emission point; sendParticles
     * compares it squared.
     */
    private static final double PARTICLE_VIEW_DISTANCE = 128.0D;

    private static final ParticleOptions CHAIN_BLUE = new DustParticleOptions(new Vector3f(0.08F, 0.55F, 1.0F), PARTICLE_SIZE);
    private static final ParticleOptions CHAIN_WHITE = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), PARTICLE_SIZE);
    private static final ParticleOptions CHAIN_ELECTRIC = ParticleTypes.f_175830_;
    private static final ParticleOptions CHAIN_SOUL = ParticleTypes.f_123745_;

    /**
     * Per-player walking charge keyed by UUID; entries are dropped while a chain runs or the
     * enchantment is missing, so charging then restarts from zero.
     */
    private static final Map<UUID, MovementState> MOVEMENT_STATES = new ConcurrentHashMap<>();
    /**
     * A chain in progress per player; while an entry exists, charging stops and no second chain
     * can start.
     */
    private static final Map<UUID, ChainState> ACTIVE_CHAINS = new ConcurrentHashMap<>();

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the end phase, for server players only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }
        // When this check holds, both the charge and any unfinished chain are thrown away rather
        // than resumed later.
        if (player.m_21224_()) {
            MOVEMENT_STATES.remove(player.m_20148_());
            ACTIVE_CHAINS.remove(player.m_20148_());
            return;
        }

        // Advancing the chain first means the tick that lands the last hit also removes the chain,
        // so that same tick can already create a fresh movement state.
        tickActiveChain(player);
        if (ACTIVE_CHAINS.containsKey(player.m_20148_()) || !hasEnchantment(player)) {
            MOVEMENT_STATES.remove(player.m_20148_());
            return;
        }

        double x = player.m_20185_();
        double z = player.m_20189_();
        MovementState state = MOVEMENT_STATES.get(player.m_20148_());
        // The first tracked tick only records a baseline; distance starts counting from the next
        // tick.
        if (state == null) {
            MOVEMENT_STATES.put(player.m_20148_(), new MovementState(x, z));
            return;
        }

        double dx = x - state.lastX;
        double dz = z - state.lastZ;
        // Only x and z count, so vertical movement adds nothing; a step of 0.3 in x and 0.4 in z
        // adds 0.5.
        double distance = Math.sqrt(dx * dx + dz * dz);
        // The baseline is updated before the step-size check, so after a rejected jump the next
        // step is measured from the new position.
        state.lastX = x;
        state.lastZ = z;

        // Large jumps (teleports, respawns) do not count towards the charge
        if (distance > MAX_TRACKED_STEP) {
            return;
        }

        // Once charged, further walking is ignored until a hit spends the charge. For example, 180
        // ticks of 0.28-block steps add 50.4, which is clamped to 50 and sets charged.
        if (!state.charged) {
            state.distance += distance;
            if (state.distance >= DISTANCE_REQUIRED) {
                state.distance = DISTANCE_REQUIRED;
                state.charged = true;
                spawnChargeReadyEffect((ServerLevel) player.m_9236_(), player);
            }
        }
    }

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent event) {
        // Ignores zero or negative damage and any damage whose source does not resolve to a server
        // player.
        if (event.getAmount() <= 0.0F || !(event.getSource().m_7639_() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }
        // A player cannot start a second chain while one is still running.
        if (ACTIVE_CHAINS.containsKey(player.m_20148_())) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (!hasEnchantment(player) || !isHostileEnemy(target, player)) {
            return;
        }

        MovementState state = MOVEMENT_STATES.get(player.m_20148_());
        if (state == null || !state.charged) {
            return;
        }

        // The charge is spent here, before any targets are chosen, so one charge triggers at most
        // one chain.
        state.charged = false;
        state.distance = 0.0D;
        state.lastX = player.m_20185_();
        state.lastZ = player.m_20189_();

        ServerLevel level = (ServerLevel) player.m_9236_();
        // A 6.5 hit gives 6.5 per chain hit; a 0.4 hit is raised to 1.0.
        float damage = Math.max(1.0F, event.getAmount() * CHAIN_DAMAGE_MULTIPLIER);
        playChainStartSound(level, target);
        // The first hit is scheduled for the next value of the server tick counter, so the chain
        // begins after this damage event has finished.
        int nextTick = level.m_7654_().m_129921_() + 1;
        // Targets are fixed now; later ticks only replay this list, so entities that arrive
        // afterwards are never added.
        List<LivingEntity> targets = buildChainTargets(level, target, player);
        ACTIVE_CHAINS.put(player.m_20148_(), new ChainState(level, targets, damage, nextTick));
    }

    /**
     * Only the chest slot is checked, and any level above zero enables the effect.
     */
    private static boolean hasEnchantment(ServerPlayer player) {
        ItemStack chestplate = player.m_6844_(EquipmentSlot.CHEST);
        return EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.COORDINATED_ATTACK_CHAIN.get(), chestplate) > 0;
    }

    /**
     * The list always starts with the damaged entity, and entries may repeat. With one other
     * hostile B near A, each hop excludes its own entity, so the list runs A, B, A, B and so on
     * for ten entries.
     */
    private static List<LivingEntity> buildChainTargets(ServerLevel level, LivingEntity firstTarget, ServerPlayer player) {
        List<LivingEntity> targets = new ArrayList<>(MAX_CHAIN_HITS);
        targets.add(firstTarget);
        LivingEntity current = firstTarget;
        for (int hit = 1; hit < MAX_CHAIN_HITS; hit++) {
            LivingEntity next = selectNextTarget(level, current, player, targets);
            // With nothing left in range the chain bounces back to the first target
            if (next == null) {
                next = firstTarget;
            }
            targets.add(next);
            current = next;
        }
        return targets;
    }

    /**
     * Candidates never include the current entity, so a hop stays on the same entity only when
     * nothing else qualifies.
     */
    private static LivingEntity selectNextTarget(ServerLevel level, LivingEntity current, ServerPlayer player, List<LivingEntity> visited) {
        List<LivingEntity> candidates = findHostilesAround(level, current, player);
        candidates.removeIf(entity -> entity == current || !entity.m_6084_());

        List<LivingEntity> unvisited = new ArrayList<>();
        for (LivingEntity candidate : candidates) {
            if (!containsEntity(visited, candidate)) {
                unvisited.add(candidate);
            }
        }

        // Prefer entities not yet hit, then any nearby hostile, then the current one again
        if (!unvisited.isEmpty()) {
            return randomEntity(level, unvisited);
        }
        if (!candidates.isEmpty()) {
            return randomEntity(level, candidates);
        }
        // A null here makes buildChainTargets fall back to the first target.
        return current.m_6084_() && isHostileEnemy(current, player) ? current : null;
    }

    private static List<LivingEntity> findHostilesAround(ServerLevel level, LivingEntity center, ServerPlayer player) {
        AABB area = center.m_20191_().m_82377_(CHAIN_RADIUS, CHAIN_RADIUS, CHAIN_RADIUS);
        // The results are wrapped in a new list because selectNextTarget removes entries from what
        // this returns.
        return new ArrayList<>(level.m_6443_(LivingEntity.class, area,
            entity -> isHostileEnemy(entity, player) && entity.m_20280_(center) <= CHAIN_RADIUS * CHAIN_RADIUS));
    }

    /**
     * Compares by identity, not equals, so only the very same entity object counts as visited.
     */
    private static boolean containsEntity(List<LivingEntity> entities, LivingEntity target) {
        for (LivingEntity entity : entities) {
            if (entity == target) {
                return true;
            }
        }
        return false;
    }

    private static LivingEntity randomEntity(ServerLevel level, List<LivingEntity> entities) {
        // Picks an index below the list size using the level's random source; both callers pass
        // only non-empty lists.
        return entities.get(level.m_213780_().m_188503_(entities.size()));
    }

    /**
     * Rejects null, the attacker itself, pets the compat layer reports as captured, tamed tamables
     * and entities failing the other shown checks. Of the rest, any Enemy qualifies, and a
     * NeutralMob qualifies only if its check against the attacker passes.
     */
    private static boolean isHostileEnemy(LivingEntity entity, LivingEntity attacker) {
        if (entity == null || entity == attacker || !entity.m_6084_() || entity.m_20147_() || CatchemallCompat.isCapturedPet(entity) || entity.m_7307_(attacker)) {
            return false;
        }
        if (entity instanceof TamableAnimal tamable && tamable.m_21824_()) {
            return false;
        }
        if (entity instanceof Enemy) {
            return true;
        }
        return entity instanceof NeutralMob neutralMob && neutralMob.m_21674_(attacker);
    }

    /**
     * Lands at most one hit per call, and only once the server tick reaches nextHitTick, so
     * further calls within the same tick do nothing.
     */
    private static void tickActiveChain(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        ChainState state = ACTIVE_CHAINS.get(playerId);
        if (state == null) {
            return;
        }

        // The clock and effects use the level stored when the chain started, not the player's
        // current level.
        ServerLevel level = state.level;
        int currentTick = level.m_7654_().m_129921_();
        if (currentTick < state.nextHitTick) {
            return;
        }

        state.nextHitTick = currentTick + 1;
        int hitIndex = state.nextHitIndex;
        if (hitIndex >= state.targets.size()) {
            ACTIVE_CHAINS.remove(playerId);
            return;
        }

        LivingEntity target = state.targets.get(hitIndex);
        // The first hit has no previous entry, so no beam is drawn to it.
        LivingEntity previous = hitIndex == 0 ? null : state.targets.get(hitIndex - 1);
        // Effects play for every entry, even when the hit itself is skipped below.
        spawnChainHitEffect(level, previous, target, hitIndex);

        // Entries that died or stopped qualifying after the list was built are skipped but still
        // use up their tick.
        if (target.m_6084_() && isHostileEnemy(target, player)) {
            // Clear hurt cooldown so consecutive chain hits on the same entity land
            target.f_19802_ = 0;
            target.m_6598_(player);
            target.m_6469_(level.m_269111_().m_269425_(), state.damage);
            // Reset again after the hit, so a later entry on the same entity is not blocked by a
            // cooldown from this one.
            if (target.m_6084_()) {
                target.f_19802_ = 0;
            }
        }

        // With ten entries, the hit at index 9 raises nextHitIndex to 10 and removes the chain in
        // the same call, so ten hits take ten consecutive ticks.
        state.nextHitIndex++;
        if (state.nextHitIndex >= state.targets.size()) {
            ACTIVE_CHAINS.remove(playerId);
        }
    }

    /**
     * Draws a beam from the previous entry to this one, then either the larger first-hit burst or
     * a smaller per-hop burst. In the smaller burst the dust colour alternates by index and the
     * sound pitch rises 0.045 per hop, reaching 1.655 at index 9.
     */
    private static void spawnChainHitEffect(ServerLevel level, LivingEntity previous, LivingEntity target, int index) {
        Vec3 end = centerPosition(target);
        if (previous != null) {
            EnergyBeamSegmentEntity.spawnLightningChain(level, centerPosition(previous), end, PARTICLE_SIZE, 4);
        }

        if (index == 0) {
            spawnFirstChainHitEffect(level, target, end);
            level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_, SoundEvents.f_12521_, SoundSource.PLAYERS, 0.62F, 1.42F);
            level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_, SoundEvents.f_276532_, SoundSource.PLAYERS, 0.85F, 1.75F);
            return;
        }

        sendParticles(level, ParticleTypes.f_123747_, end.f_82479_, end.f_82480_, end.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        sendParticles(level, index % 2 == 0 ? CHAIN_WHITE : CHAIN_BLUE, end.f_82479_, end.f_82480_, end.f_82481_, 8, 0.18D, 0.22D, 0.18D, 0.0D);
        sendParticles(level, CHAIN_ELECTRIC, end.f_82479_, end.f_82480_, end.f_82481_, 6, 0.20D, 0.24D, 0.20D, 0.015D);
        sendParticles(level, CHAIN_SOUL, end.f_82479_, end.f_82480_, end.f_82481_, 5, 0.16D, 0.20D, 0.16D, 0.010D);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_, SoundEvents.f_144243_, SoundSource.PLAYERS, 0.48F, 1.25F + index * 0.045F);
    }

    /**
     * Builds a wavy ground ring with four bumps and a radius of 1.48 plus or minus 0.07, then a
     * 0.92 ring that rises and falls twice per circle by 0.34, then a column in 0.16 steps up to
     * pillarTop, then loose bursts. Neighbouring ring points alternate colour by parity.
     */
    private static void spawnFirstChainHitEffect(ServerLevel level, LivingEntity target, Vec3 center) {
        double groundY = target.m_20186_() + 0.08D;
        int groundRingPoints = 96;
        for (int point = 0; point < groundRingPoints; point++) {
            double angle = (Math.PI * 2.0D) * point / groundRingPoints;
            double radius = 1.48D + Math.sin(angle * 4.0D) * 0.07D;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            sendParticles(level, (point & 1) == 0 ? CHAIN_WHITE : CHAIN_BLUE, x, groundY, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        int middleRingPoints = 72;
        for (int point = 0; point < middleRingPoints; point++) {
            double angle = (Math.PI * 2.0D) * point / middleRingPoints;
            double radius = 0.92D;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            double y = center.f_82480_ + Math.sin(angle * 2.0D) * 0.34D;
            sendParticles(level, (point & 1) == 0 ? CHAIN_BLUE : CHAIN_WHITE, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        double pillarTop = target.m_20186_() + target.m_20206_() + 0.8D;
        for (double y = target.m_20186_(); y <= pillarTop; y += 0.16D) {
            // The column colour follows the parity of the rounded y times ten, so it depends on
            // absolute height rather than the step count.
            sendParticles(level, ((int) Math.round(y * 10.0D) & 1) == 0 ? CHAIN_WHITE : CHAIN_BLUE, center.f_82479_, y, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        sendParticles(level, ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_, 18, 0.42D, 0.55D, 0.42D, 0.025D);
        sendParticles(level, CHAIN_ELECTRIC, center.f_82479_, center.f_82480_, center.f_82481_, 20, 0.68D, 0.82D, 0.68D, 0.04D);
        sendParticles(level, CHAIN_SOUL, center.f_82479_, center.f_82480_, center.f_82481_, 14, 0.58D, 0.72D, 0.58D, 0.025D);
    }

    /**
     * Marks the completed charge with a three-lobed ring of radius 1.15 plus or minus 0.08, a
     * burst and two sounds. It runs only once per charge because the caller sets charged just
     * before.
     */
    private static void spawnChargeReadyEffect(ServerLevel level, ServerPlayer player) {
        double centerX = player.m_20185_();
        double centerY = player.m_20186_() + 0.18D;
        double centerZ = player.m_20189_();
        int ringPoints = 96;
        for (int point = 0; point < ringPoints; point++) {
            double angle = (Math.PI * 2.0D) * point / ringPoints;
            double radius = 1.15D + Math.sin(angle * 3.0D) * 0.08D;
            double x = centerX + Math.cos(angle) * radius;
            double z = centerZ + Math.sin(angle) * radius;
            sendParticles(level, (point & 1) == 0 ? CHAIN_WHITE : CHAIN_BLUE, x, centerY, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        sendParticles(level, ParticleTypes.f_123810_, centerX, player.m_20186_() + 1.0D, centerZ, 18, 0.35D, 0.65D, 0.35D, 0.04D);
        level.m_6263_(null, centerX, centerY, centerZ, SoundEvents.f_11736_, SoundSource.PLAYERS, 0.8F, 1.65F);
        level.m_6263_(null, centerX, centerY, centerZ, SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.90F);
    }

    /**
     * The beam and effect anchor keeps the entity's x and z and raises m_20186_() by 0.55 times
     * m_20206_().
     */
    private static Vec3 centerPosition(LivingEntity entity) {
        return new Vec3(entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.55D, entity.m_20189_());
    }

    private static void playChainStartSound(ServerLevel level, LivingEntity target) {
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12089_, SoundSource.PLAYERS, 0.7F, 1.35F);
    }

    /**
     * Sends separately to each player in the level's player list who is within
     * PARTICLE_VIEW_DISTANCE of the point; players farther away receive nothing.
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
        double speed
    ) {
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, x, y, z, count, xDist, yDist, zDist, speed);
            }
        }
    }

    /**
     * Mutable per-player charge holding the last sampled x and z, the accumulated distance capped
     * at DISTANCE_REQUIRED, and whether the charge is ready.
     */
    private static final class MovementState {
        private double lastX;
        private double lastZ;
        private double distance;
        private boolean charged;

        private MovementState(double lastX, double lastZ) {
            this.lastX = lastX;
            this.lastZ = lastZ;
        }
    }

    /**
     * Holds a chain's fixed targets and damage plus a cursor; tickActiveChain advances nextHitTick
     * and nextHitIndex together.
     */
    private static final class ChainState {
        private final ServerLevel level;
        private final float damage;
        private final List<LivingEntity> targets;
        private int nextHitTick;
        private int nextHitIndex;

        private ChainState(ServerLevel level, List<LivingEntity> targets, float damage, int nextHitTick) {
            this.level = level;
            this.targets = targets;
            this.damage = damage;
            this.nextHitTick = nextHitTick;
        }
    }
}
