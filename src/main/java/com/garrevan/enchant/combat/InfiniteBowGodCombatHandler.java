/*
 * Turns a fully drawn bow carrying the INFINITE_BOW_GOD_TECHNIQUE enchantment into a special shot,
 * handled through Forge event handlers that share static UUID-keyed maps. While the draw is held
 * at full, onPlayerTick registers a ChargeState and each server tick adds waves of floating
 * fragment seeds around the player; reaching MAX_CHARGED_FRAGMENTS turns the charge into an
 * energy-beam charge. Releasing consumes that ChargeState into a PendingShot, and the owner's next
 * arrow to join the level consumes the PendingShot, becoming either a particle-trailed arrow that
 * launches the fragments or an energy-beam arrow. onServerTick then advances arrow trails, ring
 * effects and fragment flight, landing and delayed beams, which damage living entities other than
 * the owner.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModParticles;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.compat.CatchemallCompat;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

public final class InfiniteBowGodCombatHandler {
    /**
     * Persistent-data keys. Every converted arrow gets BEAM_ARROW_TAG so onProjectileImpact can
     * pick it out; energy arrows also carry ENERGY_BEAM_ARROW_TAG and their damage under
     * ENERGY_BEAM_DAMAGE_TAG, which onLivingHurt reads back from the arrow itself.
     */
    private static final String BEAM_ARROW_TAG = "garrevan_infinite_bow_beam";
    private static final String ENERGY_BEAM_ARROW_TAG = "garrevan_infinite_bow_energy_beam";
    private static final String ENERGY_BEAM_DAMAGE_TAG = "garrevan_infinite_bow_energy_damage";

    /**
     * sendParticle compares squared distances, so this 128-block reach is tested as 16384.
     */
    private static final double PARTICLE_VIEW_DISTANCE = 128.0;
    private static final double SPEED_MULTIPLIER = 1.50;
    /**
     * Works out to 3.0; it scales the normalized aim direction times the arrow's base speed,
     * unlike SPEED_MULTIPLIER, which scales the arrow's own velocity.
     */
    private static final double ENERGY_SPEED_MULTIPLIER = SPEED_MULTIPLIER * 2.0;
    /**
     * Measured from ArrowContext.initialPosition and tested squared (10000) in processArrowTrails,
     * where a segment that passes it is clipped back to exactly 100 blocks.
     */
    private static final double ENERGY_BEAM_MAX_DISTANCE = 100.0;
    private static final float ENERGY_CORE_BEAM_RADIUS = 2.0F;
    private static final int ENERGY_RING_STEPS = 16;
    private static final double ENERGY_RING_START_DISTANCE = 8.0;
    /**
     * With one frame per tick and a one-tick interval, an energy ring sequence draws one ring per
     * tick, so its 16 steps last 16 ticks.
     */
    private static final int ENERGY_RING_FRAMES_PER_TICK = 1;
    private static final int ENERGY_RING_INTERVAL_TICKS = 1;
    private static final double ENERGY_RING_MAX_RADIUS = 10.0;
    private static final int HIT_RING_STEPS = 16;
    private static final int HIT_RING_INTERVAL_TICKS = 1;
    private static final double HIT_RING_MAX_RADIUS = 3.0;
    /**
     * A draw counts as full at 20 - 1 = 19 ticks or more; the same threshold is used at release,
     * in onPlayerTick and in processChargingPlayers.
     */
    private static final int FULL_DRAW_TICKS = 20;
    private static final int FULL_DRAW_TOLERANCE_TICKS = 1;
    /**
     * A wave every 6 ticks of 3 seeds up to 60: the first wave comes 6 ticks after the ChargeState
     * is made and the 20th, 120 ticks in, reaches the cap and readies the energy beam.
     */
    private static final int FRAGMENT_WAVE_INTERVAL_TICKS = 6;
    private static final int FRAGMENT_WAVE_SIZE = 3;
    private static final int MAX_CHARGED_FRAGMENTS = 60;
    /**
     * Each axis of a seed offset is drawn uniformly from -4.5 to 4.5 around the player's position,
     * a 9-block cube.
     */
    private static final double FRAGMENT_SPAWN_RADIUS = 4.5;
    /**
     * Works out to 1.725 blocks per tick before the launch spread and the 0.04 upward nudge.
     */
    private static final double FRAGMENT_FLIGHT_SPEED = 1.15 * 1.5;
    private static final double FRAGMENT_GRAVITY = 0.018;
    private static final double FRAGMENT_HIT_INFLATION = 0.35;
    /**
     * A flying fragment stays tied to the arrow's anchor until its next step would be more than 10
     * blocks away; after that it keeps flying with its horizontal velocity scaled by 0.72 and is
     * forced down 240 ticks later.
     */
    private static final double FRAGMENT_MAX_ARROW_DISTANCE = 10.0;
    private static final int FRAGMENT_RELEASE_LANDING_TICKS = 240;
    private static final double FRAGMENT_RELEASE_HORIZONTAL_DAMPING = 0.72;
    /**
     * After a fragment stops, its beam fires 100 ticks plus a random 2 to 20 ticks later, so 102
     * to 120 ticks in all.
     */
    private static final int FRAGMENT_LANDING_DURATION_TICKS = 100;
    private static final int LANDING_BEAM_MIN_DELAY_TICKS = 2;
    private static final int LANDING_BEAM_MAX_DELAY_TICKS = 20;
    /**
     * Both the radius searched for a fragment beam target and the beam's fixed length.
     */
    private static final double FRAGMENT_BEAM_RANGE = 15.0;
    /**
     * The fragment beam grows hitboxes by 0.25 and the energy beam by 1.8 before testing a segment
     * against them.
     */
    private static final double BEAM_HITBOX_INFLATION = 0.25;
    private static final double ENERGY_BEAM_HITBOX_INFLATION = 1.8;
    /**
     * A PendingShot is honored only by an arrow that joins the level within 5 ticks of release.
     */
    private static final int MAX_PENDING_TICKS = 5;
    /**
     * Number of random spots tried for a seed before falling back, and the half-width of the empty
     * cube (0.56 wide) each spot must have.
     */
    private static final int FRAGMENT_SAFE_POSITION_ATTEMPTS = 32;
    private static final double FRAGMENT_SAFE_HALF_SIZE = 0.28;

    /**
     * Dust options take a colour vector and a size; they are built once and shared by every call
     * that sends them.
     */
    private static final ParticleOptions FRAGMENT_DUST =
            new DustParticleOptions(new Vector3f(0.68F, 0.16F, 1.0F), 0.65F);
    private static final ParticleOptions FRAGMENT_DUST_CORE =
            new DustParticleOptions(new Vector3f(0.30F, 0.05F, 0.65F), 0.45F);
    private static final ParticleOptions FRAGMENT_ITEM =
            new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_151049_));
    private static final ParticleOptions ARROW_BEAM_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.34F, 0.04F), 0.74F);
    private static final ParticleOptions ARROW_BEAM_CORE =
            new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.12F), 0.42F);
    private static final ParticleOptions ENERGY_BEAM_CORE =
            new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 4.0F);
    private static final ParticleOptions ENERGY_BEAM_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.58F, 0.08F), 2.45F);
    /**
     * Shared tick state. Charging and pending entries are keyed by player UUID, arrows and energy
     * rings by arrow UUID, hit rings and fragments by random UUIDs; the process methods drop
     * finished entries through their iterators while walking them.
     */
    private static final Map<UUID, ChargeState> CHARGING_PLAYERS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingShot> PENDING_SHOTS = new ConcurrentHashMap<>();
    private static final Map<UUID, ArrowContext> ACTIVE_ARROWS = new ConcurrentHashMap<>();
    private static final Map<UUID, EnergyRingSequence> ACTIVE_ENERGY_RINGS = new ConcurrentHashMap<>();
    private static final Map<UUID, HitRingSequence> ACTIVE_HIT_RINGS = new ConcurrentHashMap<>();
    private static final Map<UUID, FragmentState> ACTIVE_FRAGMENTS = new ConcurrentHashMap<>();

    @SubscribeEvent
    public void onArrowLoose(ArrowLooseEvent event) {
        Player player = event.getEntity();
        ItemStack bow = event.getBow();
        // Leaves the shot untouched unless the level check on the player passes and the shot has
        // ammo, a BowItem and a positive enchantment level.
        if (player.m_9236_().m_5776_()
                || !event.hasAmmo()
                || !(bow.m_41720_() instanceof BowItem)
                || EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get(), bow) <= 0) {
            return;
        }

        // A release below 19 ticks of draw is an ordinary shot and throws away any fragments
        // gathered so far.
        boolean fullyCharged = event.getCharge() >= FULL_DRAW_TICKS - FULL_DRAW_TOLERANCE_TICKS;
        if (!fullyCharged) {
            CHARGING_PLAYERS.remove(player.m_20148_());
            return;
        }

        // Removing the state consumes it; a full release with no ChargeState (the tick handler
        // never saw the full draw) stays an ordinary shot.
        ChargeState chargeState = CHARGING_PLAYERS.remove(player.m_20148_());
        if (chargeState == null) {
            return;
        }

        // A second enchantment level on the same bow, kept as powerLevel; it raises the energy
        // damage and both fragment damage formulas.
        int powerLevel = EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44988_, bow);
        double maxAttackDamage = player.m_21133_(Attributes.f_22281_);
        // The aim is frozen at release and normalized; energy arrows and fragment launches both
        // use this direction, not the arrow's own.
        Vec3 aimDirection = player.m_20154_().m_82541_();
        List<Vec3> fragmentPositions = new ArrayList<>(chargeState.fragments().size());
        // Seeds hold offsets from the player, so they turn into world positions around where the
        // player stands at release, not where the seeds first appeared.
        for (FragmentSeed seed : chargeState.fragments()) {
            fragmentPositions.add(player.m_20182_().m_82549_(seed.offset()));
        }
        boolean energyBeam = chargeState.energyBeamReady();
        // An energy shot launches no fragments, only the beam.
        if (energyBeam) {
            fragmentPositions.clear();
        }

        // One pending shot per player, overwritten by a newer release; it stays usable through the
        // tick at release time plus 5.
        PENDING_SHOTS.put(player.m_20148_(), new PendingShot(
                player.m_9236_().m_46467_() + MAX_PENDING_TICKS,
                aimDirection,
                maxAttackDamage,
                powerLevel,
                fragmentPositions,
                energyBeam
        ));
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Works only at the END phase and only for ServerPlayer instances, with a further check on
        // the player's level.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }

        ItemStack useItem = player.m_21211_();
        boolean usingInfiniteBow = player.m_6117_()
                && useItem.m_41720_() instanceof BowItem
                && EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get(), useItem) > 0;

        // computeIfAbsent keeps an existing state, so seeds and wave timing carry over tick to
        // tick; a new state waits 6 ticks before its first wave.
        if (usingInfiniteBow && player.m_21252_() >= FULL_DRAW_TICKS - FULL_DRAW_TOLERANCE_TICKS) {
            CHARGING_PLAYERS.computeIfAbsent(player.m_20148_(), id -> new ChargeState(
                    player.m_284548_(), new ArrayList<>(), player.m_9236_().m_46467_() + FRAGMENT_WAVE_INTERVAL_TICKS));
            return;
        }

        // Any tick without a full draw of an enchanted bow drops the charge and its seeds.
        CHARGING_PLAYERS.remove(player.m_20148_());
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only fresh arrows in a ServerLevel whose owner is a ServerPlayer qualify; arrows loaded
        // from disk are skipped, as are those for which the arrow's own boolean query holds.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof AbstractArrow arrow)
                || arrow.m_36795_()
                || !(arrow.m_19749_() instanceof ServerPlayer owner)) {
            return;
        }

        // The pending shot is removed before the expiry test, so only the first qualifying arrow
        // after release is converted. Release at tick 1000 gives expiresAt 1005: an arrow joining
        // at 1005 converts, one at 1006 is plain.
        PendingShot pendingShot = PENDING_SHOTS.remove(owner.m_20148_());
        if (pendingShot == null || level.m_46467_() > pendingShot.expiresAt()) {
            return;
        }

        arrow.getPersistentData().m_128379_(BEAM_ARROW_TAG, true);
        arrow.m_6842_(true);
        Vec3 initialVelocity = arrow.m_20184_();
        // Floors the speed at 1.0: an arrow launched at speed 3.0 becomes an energy arrow moving
        // 9.0 along the aim, one at 0.5 moves 3.0.
        double baseSpeed = Math.max(1.0, initialVelocity.m_82553_());
        // Attack value times 30 times (1 + 0.5 per power level): attack 10 with power 5 gives 10 ×
        // 30 × 3.5 = 1050. It is worked out for every shot but used only on energy ones.
        double energyDamage = pendingShot.maxAttackDamage() * (30.0 * (1.0 + pendingShot.powerLevel() * 0.50));
        // The energy arrow keeps its damage in persistent data so onLivingHurt can find the
        // arrow's own hits and cancel them.
        if (pendingShot.energyBeam()) {
            arrow.getPersistentData().m_128379_(ENERGY_BEAM_ARROW_TAG, true);
            arrow.getPersistentData().m_128347_(ENERGY_BEAM_DAMAGE_TAG, energyDamage);
            arrow.m_20242_(true);
            arrow.m_36767_((byte) 127);
            arrow.m_36781_((float) energyDamage);
            arrow.m_36762_(true);
            arrow.m_20256_(pendingShot.aimDirection().m_82490_(baseSpeed * ENERGY_SPEED_MULTIPLIER));
        } else {
            // Plain beam arrows keep their own direction and gain 50% speed.
            arrow.m_20256_(initialVelocity.m_82490_(SPEED_MULTIPLIER));
        }
        // The shot cannot be picked back up.
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;

        // The context starts with initial, previous and anchor positions all at the arrow's spawn
        // point; trails and fragment tethers are measured from there.
        ArrowContext arrowContext = new ArrowContext(
                level, owner.m_20148_(), arrow.m_20148_(), arrow.m_20182_(), pendingShot.energyBeam(), energyDamage);
        ACTIVE_ARROWS.put(arrow.m_20148_(), arrowContext);

        // Rings are drawn around an anchor 8 blocks along the aim from the owner's position query,
        // facing the aim.
        if (pendingShot.energyBeam()) {
            startEnergyRings(
                    level,
                    arrow.m_20148_(),
                    pendingShot.aimDirection(),
                    owner.m_146892_().m_82549_(pendingShot.aimDirection().m_82490_(ENERGY_RING_START_DISTANCE))
            );
        } else {
            // Fragments get the same ArrowContext object, so they keep following its anchor even
            // after the arrow leaves ACTIVE_ARROWS.
            launchFragments(level, owner, pendingShot, arrowContext);
        }
        level.m_6263_(
                null,
                owner.m_20185_(),
                owner.m_20186_(),
                owner.m_20189_(),
                pendingShot.energyBeam() ? ModSounds.INFINITE_BOW_BEAM.get() : ModSounds.INFINITE_BOW_FRAGMENT_FLY.get(),
                SoundSource.PLAYERS,
                pendingShot.energyBeam() ? 1.8F : 1.0F,
                pendingShot.energyBeam() ? 0.72F : 0.82F
        );
    }

    /**
     * Lowest priority with receiveCanceled, so this runs after other listeners, even on cancelled
     * events, and its impact result is set last.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow)
                || !(arrow.m_9236_() instanceof ServerLevel level)
                || !arrow.getPersistentData().m_128471_(BEAM_ARROW_TAG)) {
            return;
        }

        ArrowContext context = ACTIVE_ARROWS.get(arrow.m_20148_());
        // Skips arrows whose context is gone or already resolved by processArrowTrails, so an
        // impact is handled once.
        if (context == null || context.resolved()) {
            return;
        }

        // Energy arrows fly through entities, since their damage comes from beam scans; plain beam
        // arrows hit entities as ordinary arrows.
        if (event.getRayTraceResult().m_6662_() == HitResult.Type.ENTITY) {
            if (context.energyBeam()) {
                event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            }
            return;
        }

        if (!(event.getRayTraceResult() instanceof BlockHitResult blockHit)) {
            return;
        }
        // On a block the arrow stops without dealing damage; resolving and removing the context
        // here keeps processArrowTrails from drawing or damaging again.
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
        context.markResolved();
        ACTIVE_ARROWS.remove(arrow.m_20148_());
        // Read before fixPosition, which overwrites previousPosition with the impact point; this
        // last stretch from the previous tick's point to the block has not been scanned yet.
        Vec3 segmentStart = context.previousPosition();
        context.fixPosition(blockHit.m_82450_());
        if (context.energyBeam()) {
            Vec3 impactPosition = blockHit.m_82450_();
            // Hits come sorted by squared distance from segmentStart, so the loop stops at the
            // first entity beyond the block; the 0.0001 margin keeps an entity right at the impact
            // point.
            double blockDistanceSqr = segmentStart.m_82557_(impactPosition);
            List<EnergyBeamHit> hits = findEnergyBeamHits(level, context.ownerId(), segmentStart, impactPosition, context.hitEntityIds());
            for (EnergyBeamHit hit : hits) {
                if (hit.distanceSqr() > blockDistanceSqr + 0.0001) {
                    break;
                }
                LivingEntity target = hit.entity();
                context.markEntityHit(target.m_20148_());
                Vec3 beamDirection = impactPosition.m_82546_(segmentStart);
                // A zero-length segment would normalize to NaN, so straight up is used as the
                // direction for the hit effect.
                beamDirection = beamDirection.m_82556_() < 0.0001 ? new Vec3(0, 1, 0) : beamDirection.m_82541_();
                damageEnergyBeamTarget(level, context.ownerId(), target, context.energyDamage(), hit.hitPoint(), beamDirection);
            }
            // Draws the final beam segment up to the block, then the impact effect.
            EnergyBeamSegmentEntity.spawn(level, segmentStart, impactPosition, ENERGY_CORE_BEAM_RADIUS);
            spawnEnergyImpact(level, context, blockHit.m_82450_());
        } else {
            spawnImpactBurst(level, blockHit.m_82450_());
        }
        arrow.m_146870_();
    }

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        // The arrow's own hurt is cancelled only when its stored energy damage is positive, so
        // energy targets take damage only from the beam scans, which run through applyDamage.
        Entity directEntity = event.getSource().m_7640_();
        if (!(directEntity instanceof AbstractArrow arrow) || !arrow.getPersistentData().m_128471_(ENERGY_BEAM_ARROW_TAG)) {
            return;
        }

        double energyDamage = arrow.getPersistentData().m_128459_(ENERGY_BEAM_DAMAGE_TAG);
        if (energyDamage > 0.0) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs once per server tick at END; arrow trails run before fragments, so fragments read an
     * anchor updated this same tick.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        processChargingPlayers();
        processArrowTrails();
        processEnergyRings();
        processHitRings();
        processFragments();
    }

    private static void processChargingPlayers() {
        Iterator<Map.Entry<UUID, ChargeState>> iterator = CHARGING_PLAYERS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ChargeState> entry = iterator.next();
            ChargeState state = entry.getValue();
            ServerLevel level = state.level();
            // Finds the player by UUID through the server's player list; a player who is gone or
            // now in another level than the one recorded loses the charge.
            ServerPlayer player = level.m_7654_() == null ? null : level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (player == null || player.m_284548_() != level) {
                iterator.remove();
                continue;
            }

            ItemStack useItem = player.m_21211_();
            // Same full-draw test as onPlayerTick, repeated because this loop runs on the server
            // tick and can see a draw already let go.
            boolean stillCharging = player.m_6117_()
                    && useItem.m_41720_() instanceof BowItem
                    && EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get(), useItem) > 0
                    && player.m_21252_() >= FULL_DRAW_TICKS - FULL_DRAW_TOLERANCE_TICKS;

            if (!stillCharging) {
                iterator.remove();
                continue;
            }

            long now = level.m_46467_();
            // A wave is added once the scheduled tick is reached, while every seed is redrawn each
            // tick.
            if (now >= state.nextWaveTick()) {
                spawnFragmentWave(player, state);
            }
            renderChargedFragments(level, player, state, now);
        }
    }

    private static void spawnFragmentWave(ServerPlayer player, ChargeState state) {
        ServerLevel level = player.m_284548_();
        // A ready charge only pushes the wave time forward, so its seed list stays empty until
        // release.
        if (state.energyBeamReady()) {
            state.scheduleNextWave(level.m_46467_() + FRAGMENT_WAVE_INTERVAL_TICKS);
            return;
        }
        int spawned = 0;
        // Adds up to 3 seeds while under 60; as 60 is a multiple of 3, each wave adds exactly 3
        // until the cap.
        for (int index = 0; index < FRAGMENT_WAVE_SIZE && state.fragments().size() < MAX_CHARGED_FRAGMENTS; index++) {
            Vec3 position = findSafeFragmentPosition(level, player);
            // Kept as an offset so seeds follow the player as they move while charging.
            Vec3 offset = position.m_82546_(player.m_20182_());
            state.fragments().add(new FragmentSeed(offset));
            spawnFragmentBurst(level, position);
            spawned++;
        }

        state.scheduleNextWave(level.m_46467_() + FRAGMENT_WAVE_INTERVAL_TICKS);
        if (spawned > 0) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.INFINITE_BOW_CHARGE.get(), SoundSource.PLAYERS, 0.55F, 1.0F);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.INFINITE_BOW_FRAGMENT_SPAWN.get(), SoundSource.PLAYERS, 0.65F, 1.2F);
        }
        // At the cap the seeds are cleared and the charge becomes an energy-beam charge; it stays
        // that way until the ChargeState is removed.
        if (state.fragments().size() >= MAX_CHARGED_FRAGMENTS) {
            state.fragments().clear();
            state.markEnergyBeamReady();
            spawnEnergyChargeCollapse(level, player);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.INFINITE_BOW_CHARGE.get(), SoundSource.PLAYERS, 1.35F, 0.66F);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.INFINITE_BOW_BEAM.get(), SoundSource.PLAYERS, 1.25F, 1.35F);
        }
    }

    /**
     * Random spots in the 9-block cube around the player; if all 32 tries are blocked, the
     * player's eye-height position query is tried, then one block above the feet is returned
     * without any check.
     */
    private static Vec3 findSafeFragmentPosition(ServerLevel level, ServerPlayer player) {
        Vec3 base = player.m_20182_();
        for (int attempt = 0; attempt < FRAGMENT_SAFE_POSITION_ATTEMPTS; attempt++) {
            Vec3 candidate = base.m_82520_(
                    (level.f_46441_.m_188500_() - 0.5) * FRAGMENT_SPAWN_RADIUS * 2.0,
                    (level.f_46441_.m_188500_() - 0.5) * FRAGMENT_SPAWN_RADIUS * 2.0,
                    (level.f_46441_.m_188500_() - 0.5) * FRAGMENT_SPAWN_RADIUS * 2.0
            );
            if (isFragmentPositionClear(level, player, candidate)) {
                return candidate;
            }
        }

        Vec3 eyePosition = player.m_146892_();
        if (isFragmentPositionClear(level, player, eyePosition)) {
            return eyePosition;
        }
        return base.m_82520_(0.0, 1.0, 0.0);
    }

    private static boolean isFragmentPositionClear(ServerLevel level, ServerPlayer player, Vec3 position) {
        AABB clearance = new AABB(
                position.f_82479_ - FRAGMENT_SAFE_HALF_SIZE,
                position.f_82480_ - FRAGMENT_SAFE_HALF_SIZE,
                position.f_82481_ - FRAGMENT_SAFE_HALF_SIZE,
                position.f_82479_ + FRAGMENT_SAFE_HALF_SIZE,
                position.f_82480_ + FRAGMENT_SAFE_HALF_SIZE,
                position.f_82481_ + FRAGMENT_SAFE_HALF_SIZE
        );
        // A spot is clear when the level query for the player and the 0.56-wide box gives no
        // elements.
        return !level.m_186434_(player, clearance).iterator().hasNext();
    }

    private static void renderChargedFragments(ServerLevel level, ServerPlayer player, ChargeState state, long now) {
        int index = 0;
        for (FragmentSeed seed : state.fragments()) {
            // Each seed bobs up and down within ±0.22 blocks; index × 7 shifts the phase so seeds
            // do not move in step. Seed 0 at tick 0 sits at its offset exactly.
            double bob = Math.sin((now + index * 7L) * 0.22) * 0.22;
            Vec3 point = player.m_20182_().m_82549_(seed.offset()).m_82520_(0.0, bob, 0.0);
            sendParticle(level, FRAGMENT_ITEM, point, Vec3.f_82478_);
            sendParticle(level, FRAGMENT_DUST_CORE, point, Vec3.f_82478_);
            sendParticle(level, ParticleTypes.f_175830_, point, Vec3.f_82478_);
            // The extra dust and sparkle go out only on even ticks, halving that particle load.
            if (now % 2L == 0L) {
                sendParticle(level, FRAGMENT_DUST, point, new Vec3(0.0, 0.015, 0.0));
                sendParticle(level, ParticleTypes.f_123810_, point, new Vec3(0.0, 0.01, 0.0));
            }
            index++;
        }
    }

    private static void launchFragments(ServerLevel level, ServerPlayer owner, PendingShot shot, ArrowContext arrowContext) {
        long now = level.m_46467_();
        for (Vec3 position : shot.fragmentPositions()) {
            // Random spread of ±0.17 on x and z and ±0.11 on y added to the unit aim before
            // normalizing, so fragments fan out while keeping their 1.725 speed.
            double spreadX = (level.f_46441_.m_188500_() - 0.5) * 0.34;
            double spreadY = (level.f_46441_.m_188500_() - 0.5) * 0.22;
            double spreadZ = (level.f_46441_.m_188500_() - 0.5) * 0.34;
            Vec3 direction = shot.aimDirection().m_82520_(spreadX, spreadY, spreadZ).m_82541_();
            // The small upward add gives each fragment a slight lift before gravity takes over in
            // FragmentState.tick.
            Vec3 velocity = direction.m_82490_(FRAGMENT_FLIGHT_SPEED).m_82520_(0.0, 0.04, 0.0);
            FragmentState fragment = new FragmentState(
                    level, owner.m_20148_(), position, velocity, now, shot.maxAttackDamage(),
                    shot.powerLevel(), arrowContext);
            ACTIVE_FRAGMENTS.put(fragment.id(), fragment);
        }
    }

    private static void processArrowTrails() {
        Iterator<Map.Entry<UUID, ArrowContext>> iterator = ACTIVE_ARROWS.entrySet().iterator();
        while (iterator.hasNext()) {
            ArrowContext context = iterator.next().getValue();
            // The arrow is found by UUID in the level stored in the context; a missing or
            // non-living arrow ends tracking, and an unresolved energy arrow still gets its impact
            // effect at its last sampled point.
            Entity entity = context.level().m_8791_(context.arrowId());
            if (!(entity instanceof AbstractArrow arrow) || !arrow.m_6084_()) {
                if (context.energyBeam() && !context.resolved()) {
                    spawnEnergyImpact(context.level(), context, context.previousPosition());
                    context.markResolved();
                }
                iterator.remove();
                continue;
            }
            Vec3 current = arrow.m_20182_();
            if (context.energyBeam()) {
                Vec3 previous = context.previousPosition();
                Vec3 segmentEnd = current;
                // Squared test against 10000: an arrow first seen at the origin and now at (0, 0,
                // 105) has its segment cut to end at (0, 0, 100).
                boolean exceededRange = current.m_82557_(context.initialPosition())
                        > ENERGY_BEAM_MAX_DISTANCE * ENERGY_BEAM_MAX_DISTANCE;
                if (exceededRange) {
                    Vec3 direction = current.m_82546_(context.initialPosition()).m_82541_();
                    segmentEnd = context.initialPosition().m_82549_(direction.m_82490_(ENERGY_BEAM_MAX_DISTANCE));
                }
                // Block ray along this tick's segment, ignoring fluids; a MISS sets the block
                // distance to Double.MAX_VALUE so every beam hit counts.
                BlockHitResult blockHit = context.level().m_45547_(new ClipContext(
                        previous, segmentEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow));
                double blockDistanceSqr = blockHit.m_6662_() == HitResult.Type.MISS
                        ? Double.MAX_VALUE : previous.m_82557_(blockHit.m_82450_());
                // Entities already in hitEntityIds are filtered out, and markEntityHit adds each
                // new one, so an energy arrow damages a given entity at most once.
                List<EnergyBeamHit> hits = findEnergyBeamHits(context.level(), context.ownerId(), previous, segmentEnd, context.hitEntityIds());
                Vec3 beamDirection = segmentEnd.m_82546_(previous);
                beamDirection = beamDirection.m_82556_() < 0.0001 ? new Vec3(0, 1, 0) : beamDirection.m_82541_();
                for (EnergyBeamHit hit : hits) {
                    if (hit.distanceSqr() > blockDistanceSqr + 0.0001) {
                        break;
                    }
                    LivingEntity target = hit.entity();
                    context.markEntityHit(target.m_20148_());
                    damageEnergyBeamTarget(context.level(), context.ownerId(), target, context.energyDamage(), hit.hitPoint(), beamDirection);
                }
                // A beam segment is spawned every tick from the previous point to the clipped end,
                // building the beam piece by piece.
                EnergyBeamSegmentEntity.spawn(context.level(), previous, segmentEnd, ENERGY_CORE_BEAM_RADIUS);
                context.updatePosition(current);
                // A block hit or going past range ends the beam: the anchor is fixed at the stop
                // point, the context resolved and the map entry removed.
                if (blockHit.m_6662_() != HitResult.Type.MISS || exceededRange) {
                    Vec3 impactPosition = blockHit.m_6662_() == HitResult.Type.MISS ? segmentEnd : blockHit.m_82450_();
                    context.fixPosition(impactPosition);
                    context.markResolved();
                    spawnEnergyImpact(context.level(), context, impactPosition);
                    arrow.m_146870_();
                    iterator.remove();
                    continue;
                }
            } else {
                // Plain beam arrows only draw particles between where they were last tick and
                // where they are now.
                spawnArrowBeamParticles(context.level(), context.previousPosition(), current);
            }
            // Moves both previous and anchor points unless the anchor has been fixed.
            context.updatePosition(current);
        }
    }

    private static void processFragments() {
        Iterator<Map.Entry<UUID, FragmentState>> iterator = ACTIVE_FRAGMENTS.entrySet().iterator();
        while (iterator.hasNext()) {
            FragmentState fragment = iterator.next().getValue();
            // FragmentState.tick returns false once the fragment has fired its beam, and the entry
            // is dropped.
            if (!fragment.tick()) {
                iterator.remove();
            }
        }
    }

    private static void spawnFragmentBurst(ServerLevel level, Vec3 center) {
        sendParticle(level, ParticleTypes.f_123810_, center, new Vec3(0.0, 0.05, 0.0));
        for (int index = 0; index < 8; index++) {
            // Eight puffs 45° apart, moving outward at 0.08 with a small upward share.
            double angle = Math.PI * 2.0 * index / 8.0;
            Vec3 velocity = new Vec3(Math.cos(angle), 0.12, Math.sin(angle)).m_82490_(0.08);
            sendParticle(level, FRAGMENT_DUST, center, velocity);
        }
    }

    private static void spawnImpactBurst(ServerLevel level, Vec3 center) {
        sendParticle(level, ParticleTypes.f_123810_, center, Vec3.f_82478_);
        sendParticle(level, FRAGMENT_DUST_CORE, center, Vec3.f_82478_);
        for (int index = 0; index < 10; index++) {
            // Ten puffs 36° apart, with a larger upward share than the fragment burst.
            double angle = Math.PI * 2.0 * index / 10.0;
            Vec3 velocity = new Vec3(Math.cos(angle), 0.25, Math.sin(angle)).m_82490_(0.09);
            sendParticle(level, FRAGMENT_DUST, center, velocity);
        }
    }

    private static void spawnArrowBeamParticles(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        double distance = delta.m_82553_();
        // Skips segments under 0.001, which would otherwise divide by nearly zero.
        if (distance < 0.001) {
            return;
        }

        Vec3 direction = delta.m_82490_(1.0 / distance);
        // The x axis is used as the cross-product helper when the direction is almost vertical,
        // since crossing with the near-parallel y axis would give a near-zero normal.
        Vec3 helper = Math.abs(direction.f_82480_) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 normalA = direction.m_82537_(helper).m_82541_();
        Vec3 normalB = direction.m_82537_(normalA).m_82541_();
        // About one point every 0.07 blocks, never fewer than 3 steps: a 3-block segment gets
        // ceil(42.9) = 43 steps and 44 points.
        int steps = Math.max(3, (int) Math.ceil(distance / 0.07));
        for (int step = 0; step <= steps; step++) {
            Vec3 point = start.m_165921_(end, step / (double) steps);
            sendParticle(level, ARROW_BEAM_DUST, point, Vec3.f_82478_);
            if ((step & 1) == 0) {
                sendParticle(level, ARROW_BEAM_CORE, point, Vec3.f_82478_);
            }
            // Every third point adds a spark on a spiral of radius 0.12 around the segment, its
            // angle turning 0.55 radians per step.
            if (step % 3 == 0) {
                double phase = step * 0.55;
                Vec3 offset = normalA.m_82490_(Math.cos(phase) * 0.12).m_82549_(normalB.m_82490_(Math.sin(phase) * 0.12));
                sendParticle(level, ParticleTypes.f_123744_, point.m_82549_(offset), Vec3.f_82478_);
            }
        }
    }

    private static void startEnergyRings(ServerLevel level, UUID arrowId, Vec3 direction, Vec3 anchorPosition) {
        // The sequence starts at step 0 and is due this same tick, so the first ring is drawn in
        // this tick's processEnergyRings.
        ACTIVE_ENERGY_RINGS.put(arrowId,
                new EnergyRingSequence(level, arrowId, direction.m_82541_(), anchorPosition, level.m_46467_(), 0));
    }

    private static void processEnergyRings() {
        Iterator<Map.Entry<UUID, EnergyRingSequence>> iterator = ACTIVE_ENERGY_RINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            EnergyRingSequence sequence = iterator.next().getValue();
            long now = sequence.level().m_46467_();
            if (now < sequence.nextTick()) {
                continue;
            }

            // Draws at most ENERGY_RING_FRAMES_PER_TICK steps per due tick and stops at
            // ENERGY_RING_STEPS; the entry is removed once all steps are drawn.
            for (int frame = 0; frame < ENERGY_RING_FRAMES_PER_TICK && sequence.nextStep() < ENERGY_RING_STEPS; frame++) {
                spawnEnergyRingFrame(sequence.level(), sequence.anchorPosition(), sequence.direction(), sequence.nextStep());
                sequence.advance(now + ENERGY_RING_INTERVAL_TICKS);
            }
            if (sequence.nextStep() >= ENERGY_RING_STEPS) {
                iterator.remove();
            }
        }
    }

    private static void processHitRings() {
        Iterator<Map.Entry<UUID, HitRingSequence>> iterator = ACTIVE_HIT_RINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            HitRingSequence sequence = iterator.next().getValue();
            long now = sequence.level().m_46467_();
            if (now < sequence.nextTick()) {
                continue;
            }
            // One ring per due tick; the sequence ends after HIT_RING_STEPS frames.
            if (sequence.nextStep() < HIT_RING_STEPS) {
                spawnHitRingFrame(sequence.level(), sequence.center(), sequence.direction(), sequence.nextStep());
                sequence.advance(now + HIT_RING_INTERVAL_TICKS);
            }
            if (sequence.nextStep() >= HIT_RING_STEPS) {
                iterator.remove();
            }
        }
    }

    private static void spawnHitRingFrame(ServerLevel level, Vec3 center, Vec3 direction, int step) {
        Vec3 normalizedDirection = direction.m_82556_() < 0.0001 ? new Vec3(0, 1, 0) : direction.m_82541_();
        Vec3 helper = Math.abs(normalizedDirection.f_82480_) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 normalA = normalizedDirection.m_82537_(helper).m_82541_();
        Vec3 normalB = normalizedDirection.m_82537_(normalA).m_82541_();
        // Progress runs from 0 at step 0 to 1 at step 15.
        double progress = step / (double) (HIT_RING_STEPS - 1);
        // Radius grows linearly from 0.15 to 3.0 over the sequence.
        double radius = 0.15 + 2.85 * progress;
        // Points thin out as the ring grows: 32 at step 0, ceil(32 × (8/15)^1.18) = 15 at step 7,
        // and the floor of 1 at step 15.
        int points = Math.max(1, (int) Math.ceil(32.0 * Math.pow(1.0 - progress, 1.18)));
        // The ring turns 0.28 radians each step; every fourth point also sends a sparkle drifting
        // along the tangent.
        double phase = step * 0.28;
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0 * index / points + phase;
            Vec3 radial = normalA.m_82490_(Math.cos(angle)).m_82549_(normalB.m_82490_(Math.sin(angle)));
            Vec3 tangent = normalA.m_82490_(-Math.sin(angle)).m_82549_(normalB.m_82490_(Math.cos(angle)));
            Vec3 point = center.m_82549_(radial.m_82490_(radius));
            Vec3 velocity = radial.m_82490_(0.055 + progress * 0.04).m_82549_(tangent.m_82490_(0.018));
            sendParticle(level, ModParticles.ENERGY_HIT_RING.get(), point, velocity);
            if ((index & 3) == 0) {
                sendParticle(level, ParticleTypes.f_123810_, point, tangent.m_82490_(0.025));
            }
        }
    }

    private static void spawnEnergyRingFrame(ServerLevel level, Vec3 center, Vec3 direction, int step) {
        Vec3 normalizedDirection = direction.m_82556_() < 0.0001 ? new Vec3(0, 1, 0) : direction.m_82541_();
        Vec3 helper = Math.abs(normalizedDirection.f_82480_) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 normalA = normalizedDirection.m_82537_(helper).m_82541_();
        Vec3 normalB = normalizedDirection.m_82537_(normalA).m_82541_();
        double progress = step / (double) (ENERGY_RING_STEPS - 1);
        // Ease-out curve: at halfway progress the ring is already 1 - 0.5^1.7 ≈ 0.69 of the way
        // out.
        double eased = 1.0 - Math.pow(1.0 - progress, 1.7);
        // Radius goes from 0.45 at step 0 to 10.0 at step 15, reaching about 7.0 at halfway.
        double radius = 0.45 + 9.55 * eased;
        // 38 points on the first ring, thinning toward the floor of 2 on the last.
        int points = Math.max(2, (int) Math.ceil(38.0 * Math.pow(1.0 - progress, 1.22)));
        double phase = step * 0.31;
        for (int index = 0; index < points; index++) {
            double angle = Math.PI * 2.0 * index / points + phase;
            Vec3 radial = normalA.m_82490_(Math.cos(angle)).m_82549_(normalB.m_82490_(Math.sin(angle)));
            Vec3 tangent = normalA.m_82490_(-Math.sin(angle)).m_82549_(normalB.m_82490_(Math.cos(angle)));
            // Each point drifts outward, along the ring and slightly forward along the beam
            // direction.
            Vec3 velocity = radial.m_82490_(0.07 + progress * 0.035)
                    .m_82549_(tangent.m_82490_(0.022))
                    .m_82549_(normalizedDirection.m_82490_(0.014));
            sendParticle(level, ModParticles.ENERGY_RING.get(), center.m_82549_(radial.m_82490_(radius)), velocity);
            if ((index & 1) == 0) {
                sendParticle(level, ParticleTypes.f_123810_, center.m_82549_(radial.m_82490_(radius)), radial.m_82490_(0.02));
            }
        }
    }

    private static void spawnEnergyChargeCollapse(ServerLevel level, ServerPlayer player) {
        // Center raised from the player's position by half of the player's size query.
        Vec3 center = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        for (int index = 0; index < 72; index++) {
            // 72 points in a loose shell: angles 5° apart with a small jitter from index % 5,
            // heights from -1.1 to about 2.07 set by (index × 17) % 100, radii from 2.1 to 3.54.
            double angle = Math.PI * 2.0 * index / 72.0 + (index % 5) * 0.11;
            double height = ((index * 17) % 100) / 100.0 * 3.2 - 1.1;
            double radius = 2.1 + (index % 7) * 0.24;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
            // Every point moves toward the center at 0.32 to 0.455, and the particle type cycles
            // over three options by index % 3.
            Vec3 velocity = center.m_82546_(point).m_82541_().m_82490_(0.32 + (index % 4) * 0.045);
            ParticleOptions particle = switch (index % 3) {
                case 0 -> ENERGY_BEAM_CORE;
                case 1 -> ParticleTypes.f_123744_;
                default -> ENERGY_BEAM_DUST;
            };
            sendParticle(level, particle, point, velocity);
        }
        sendParticle(level, ParticleTypes.f_123747_, center, Vec3.f_82478_);
    }

    private static void spawnEnergyImpact(ServerLevel level, ArrowContext context, Vec3 center) {
        sendParticle(level, ParticleTypes.f_123812_, center, Vec3.f_82478_);
        for (int index = 0; index < 20; index++) {
            sendParticle(level, ParticleTypes.f_123747_, center, Vec3.f_82478_);
        }

        // Four expanding rings with radii 0.45, 1.07, 1.69, 2.31 and 18, 25, 32, 39 points, slower
        // the farther out they start.
        for (int ring = 0; ring < 4; ring++) {
            double radius = 0.45 + ring * 0.62;
            int points = 18 + ring * 7;
            for (int index = 0; index < points; index++) {
                double angle = Math.PI * 2.0 * index / points + ring * 0.21;
                Vec3 outward = new Vec3(Math.cos(angle), 0.18, Math.sin(angle));
                ParticleOptions particle = index % 2 == 0 ? ENERGY_BEAM_CORE : ParticleTypes.f_123744_;
                sendParticle(level, particle, center.m_82549_(outward.m_82490_(radius)), outward.m_82541_().m_82490_(0.26 - ring * 0.045));
            }
        }

        // 42 points spread evenly over a sphere of radius 1.35 by stepping the golden angle around
        // while y goes from near 1 to near -1.
        for (int index = 0; index < 42; index++) {
            double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
            double y = 1.0 - 2.0 * (index + 0.5) / 42.0;
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = goldenAngle * index;
            Vec3 direction = new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
            sendParticle(level, index % 3 == 0 ? ENERGY_BEAM_CORE : ENERGY_BEAM_DUST,
                    center.m_82549_(direction.m_82490_(1.35)), direction.m_82490_(0.22));
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.INFINITE_BOW_IMPACT.get(), SoundSource.PLAYERS, 2.0F, 0.62F);
        if (context != null) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.INFINITE_BOW_BEAM.get(), SoundSource.PLAYERS, 1.7F, 0.68F);
        }
    }

    private static void spawnLandedFragmentParticles(ServerLevel level, Vec3 center, long now) {
        // Four points circle the fragment at radius 0.32, their phase looping every 20 ticks; a
        // second particle goes out every fourth tick.
        double phase = (now % 20L) * 0.16;
        for (int index = 0; index < 4; index++) {
            double angle = phase + index * Math.PI * 0.5;
            Vec3 point = center.m_82520_(Math.cos(angle) * 0.32, 0.15, Math.sin(angle) * 0.32);
            sendParticle(level, FRAGMENT_DUST, point, new Vec3(0.0, 0.02, 0.0));
        }
        if (now % 4L == 0L) {
            sendParticle(level, ParticleTypes.f_123760_, center, new Vec3(0.0, 0.03, 0.0));
        }
    }

    private static void spawnFragmentBeam(ServerLevel level, Vec3 start, Vec3 end) {
        // Four points per block with at least 20 steps: a full 15-block fragment beam uses 60
        // steps.
        int steps = Math.max(20, (int) (start.m_82554_(end) * 4.0));
        for (int step = 0; step <= steps; step++) {
            double progress = step / (double) steps;
            Vec3 point = start.m_165921_(end, progress);
            sendParticle(level, FRAGMENT_DUST, point, Vec3.f_82478_);
            if (step % 2 == 0) {
                sendParticle(level, ParticleTypes.f_123810_, point, Vec3.f_82478_);
            }
            if (step % 5 == 0) {
                sendParticle(level, FRAGMENT_DUST_CORE, point, Vec3.f_82478_);
            }
        }
    }

    private static void spawnBeamParticles(ServerLevel level, Vec3 start, Vec3 end, double stepSize) {
        double distance = start.m_82554_(end);
        // Steps of stepSize with at least 2: a fragment moving 1.725 per tick with stepSize 0.16
        // gets ceil(10.8) = 11 steps.
        int steps = Math.max(2, (int) Math.ceil(distance / stepSize));
        for (int step = 0; step <= steps; step++) {
            double progress = step / (double) steps;
            Vec3 point = start.m_165921_(end, progress);
            sendParticle(level, FRAGMENT_DUST, point, Vec3.f_82478_);
            if (step % 3 == 0) {
                sendParticle(level, ParticleTypes.f_123810_, point, Vec3.f_82478_);
            }
        }
    }

    /**
     * Sends each particle one at a time to every player of the level within 128 blocks, with count
     * 0 and the velocity placed in the offset slots.
     */
    private static void sendParticle(ServerLevel level, ParticleOptions particle, Vec3 position, Vec3 velocity) {
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(position.f_82479_, position.f_82480_, position.f_82481_) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, position.f_82479_, position.f_82480_, position.f_82481_, 0,
                        velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 0.0);
            }
        }
    }

    /**
     * Cloud form: count particles with the same spread on all three axes and the given speed.
     */
    private static void sendParticleCloud(ServerLevel level, ParticleOptions particle, Vec3 position, int count, double spread, double speed) {
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(position.f_82479_, position.f_82480_, position.f_82481_) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, position.f_82479_, position.f_82480_, position.f_82481_, count, spread, spread, spread, speed);
            }
        }
    }

    /**
     * Candidates come from the segment's box grown by 0.8 and leave out dead entities, captured
     * pets, the owner and those failing the boolean query; the winner is the one whose box, grown
     * by 0.35, the segment enters nearest to start.
     */
    private static LivingEntity findFragmentHit(ServerLevel level, UUID ownerId, Vec3 start, Vec3 end) {
        AABB search = new AABB(start, end).m_82400_(0.8);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6084_()
                        && !CatchemallCompat.isCapturedPet(entity)
                        && !entity.m_20147_()
                        && !entity.m_20148_().equals(ownerId));

        LivingEntity closest = null;
        double closestDistanceSqr = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            Vec3 hit = candidate.m_20191_().m_82400_(FRAGMENT_HIT_INFLATION).m_82371_(start, end).orElse(null);
            if (hit == null) {
                continue;
            }
            double distanceSqr = start.m_82557_(hit);
            if (distanceSqr < closestDistanceSqr) {
                closest = candidate;
                closestDistanceSqr = distanceSqr;
            }
        }
        return closest;
    }

    private static void damageTarget(ServerLevel level, UUID ownerId, LivingEntity target, double damage) {
        // Drops applyDamage's result, as fragment hits show no per-target effect.
        applyDamage(level, ownerId, target, damage);
    }

    private static void damageEnergyBeamTarget(ServerLevel level, UUID ownerId, LivingEntity target, double damage, Vec3 hitPoint, Vec3 beamDirection) {
        // The hit effect and hit ring are spawned only when the damage actually landed.
        if (applyDamage(level, ownerId, target, damage)) {
            spawnBeamHitEffect(level, hitPoint, beamDirection);
        }
    }

    private static boolean applyDamage(ServerLevel level, UUID ownerId, LivingEntity target, double damage) {
        // Captured pets never take damage, even if a search let them through.
        if (CatchemallCompat.isCapturedPet(target)) {
            return false;
        }

        // The owner is found by UUID in the target's level; when it is not a Player there, the
        // other damage source builder is used.
        Entity owner = level.m_8791_(ownerId);
        // This field of the target is zeroed just before each hurt call.
        target.f_19802_ = 0;
        boolean damaged;
        if (owner instanceof Player player) {
            damaged = target.m_6469_(level.m_269111_().m_269075_(player), (float) damage);
        } else {
            damaged = target.m_6469_(level.m_269111_().m_269425_(), (float) damage);
        }
        return damaged;
    }

    private static void spawnBeamHitEffect(ServerLevel level, Vec3 center, Vec3 beamDirection) {
        // Builds two normals at right angles to the beam, like the ring frames, to place eight
        // sparks in a 0.45-radius circle around the hit point.
        Vec3 beamAxis = beamDirection.m_82556_() < 0.0001 ? new Vec3(0, 1, 0) : beamDirection.m_82541_();
        Vec3 helper = Math.abs(beamAxis.f_82480_) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 normalA = beamAxis.m_82537_(helper).m_82541_();
        Vec3 normalB = beamAxis.m_82537_(normalA).m_82541_();

        sendParticle(level, ParticleTypes.f_123747_, center, Vec3.f_82478_);
        sendParticle(level, ModParticles.ENERGY_HIT_SPARK.get(), center, Vec3.f_82478_);
        for (int index = 0; index < 8; index++) {
            double angle = Math.PI * 2.0 * index / 8.0;
            Vec3 radial = normalA.m_82490_(Math.cos(angle)).m_82549_(normalB.m_82490_(Math.sin(angle)));
            sendParticle(level, ModParticles.ENERGY_HIT_SPARK.get(), center.m_82549_(radial.m_82490_(0.45)), radial.m_82490_(0.14).m_82549_(beamAxis.m_82490_(0.04)));
        }
        // Every landed hit gets its own ring under a random key, so rings from several targets run
        // side by side; the first frame is one tick later.
        ACTIVE_HIT_RINGS.put(UUID.randomUUID(),
                new HitRingSequence(level, center, beamAxis, level.m_46467_() + HIT_RING_INTERVAL_TICKS, 0));
    }

    private static LivingEntity findBeamTarget(ServerLevel level, UUID ownerId, Vec3 start) {
        // The cube search is narrowed to a 15-block sphere by the squared test: an entity at
        // offset (15, 15, 0) is 450 away squared and is rejected against 225.
        AABB area = new AABB(start, start).m_82400_(FRAGMENT_BEAM_RANGE);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_()
                        && !CatchemallCompat.isCapturedPet(entity)
                        && !entity.m_20147_()
                        && !entity.m_20148_().equals(ownerId));

        LivingEntity closest = null;
        double closestDistanceSqr = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            double distanceSqr = candidate.m_20238_(start);
            if (distanceSqr <= FRAGMENT_BEAM_RANGE * FRAGMENT_BEAM_RANGE && distanceSqr < closestDistanceSqr) {
                closest = candidate;
                closestDistanceSqr = distanceSqr;
            }
        }
        return closest;
    }

    private static List<BeamHit> findBeamHits(ServerLevel level, UUID ownerId, Vec3 start, Vec3 end) {
        // Searches the segment's box grown by 2.3 blocks; every entity whose box, grown by 0.25,
        // crosses the segment is returned, unsorted.
        AABB search = new AABB(start, end).m_82400_(BEAM_HITBOX_INFLATION + 2.05);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6084_()
                        && !CatchemallCompat.isCapturedPet(entity)
                        && !entity.m_20147_()
                        && !entity.m_20148_().equals(ownerId));

        List<BeamHit> hits = new ArrayList<>();
        Vec3 line = end.m_82546_(start);
        double lengthSqr = line.m_82556_();
        // A segment shorter than 0.01 blocks returns no hits.
        if (lengthSqr < 0.0001) {
            return hits;
        }

        for (LivingEntity candidate : candidates) {
            Vec3 hitPoint = candidate.m_20191_().m_82400_(BEAM_HITBOX_INFLATION).m_82371_(start, end).orElse(null);
            if (hitPoint != null) {
                hits.add(new BeamHit(candidate, hitPoint));
            }
        }
        return hits;
    }

    private static List<EnergyBeamHit> findEnergyBeamHits(ServerLevel level, UUID ownerId, Vec3 start, Vec3 end, Set<UUID> hitEntityIds) {
        // Candidates come from a box grown by 0.9 and also skip entities already hit by this
        // arrow; each hit keeps its squared distance from start.
        AABB search = new AABB(start, end).m_82400_(0.9);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6084_()
                        && !CatchemallCompat.isCapturedPet(entity)
                        && !entity.m_20147_()
                        && !entity.m_20148_().equals(ownerId)
                        && !hitEntityIds.contains(entity.m_20148_()));

        List<EnergyBeamHit> hits = new ArrayList<>();
        for (LivingEntity candidate : candidates) {
            Vec3 hitPoint = candidate.m_20191_().m_82400_(ENERGY_BEAM_HITBOX_INFLATION).m_82371_(start, end).orElse(null);
            if (hitPoint != null) {
                hits.add(new EnergyBeamHit(candidate, start.m_82557_(hitPoint), hitPoint));
            }
        }
        // Sorted nearest first so callers can stop at the first hit beyond a block.
        hits.sort(Comparator.comparingDouble(EnergyBeamHit::distanceSqr));
        return hits;
    }

    /**
     * Offset of a charged seed from the player's position.
     */
    private record FragmentSeed(Vec3 offset) {
    }

    /**
     * What a full release hands to onEntityJoinLevel: expiry tick, frozen aim, attack value, power
     * level, world positions of the seeds and whether the shot is an energy beam.
     */
    private record PendingShot(long expiresAt, Vec3 aimDirection, double maxAttackDamage, int powerLevel, List<Vec3> fragmentPositions, boolean energyBeam) {
    }

    private record BeamHit(LivingEntity entity, Vec3 hitPoint) {
    }

    /**
     * distanceSqr is measured from the segment start and is the sort key.
     */
    private record EnergyBeamHit(LivingEntity entity, double distanceSqr, Vec3 hitPoint) {
    }

    /**
     * Per-arrow tracking. previousPosition is where the next trail or beam segment starts;
     * anchorPosition is what fragments stay tethered to and, once fixed at impact, no longer
     * follows the arrow; resolved blocks a second impact or range stop.
     */
    private static final class ArrowContext {
        private final ServerLevel level;
        private final UUID ownerId;
        private final UUID arrowId;
        private final Vec3 initialPosition;
        private final boolean energyBeam;
        private final double energyDamage;
        /**
         * Entities this energy arrow has already damaged, filled by markEntityHit and checked by
         * findEnergyBeamHits.
         */
        private final Set<UUID> hitEntityIds = new HashSet<>();
        private Vec3 previousPosition;
        private Vec3 anchorPosition;
        private boolean fixed;
        private boolean resolved;

        private ArrowContext(ServerLevel level, UUID ownerId, UUID arrowId, Vec3 initialPosition, boolean energyBeam, double energyDamage) {
            this.level = level;
            this.ownerId = ownerId;
            this.arrowId = arrowId;
            this.initialPosition = initialPosition;
            this.energyBeam = energyBeam;
            this.energyDamage = energyDamage;
            this.previousPosition = initialPosition;
            this.anchorPosition = initialPosition;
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

        private Vec3 initialPosition() {
            return initialPosition;
        }

        private boolean energyBeam() {
            return energyBeam;
        }

        private double energyDamage() {
            return energyDamage;
        }

        private Set<UUID> hitEntityIds() {
            return hitEntityIds;
        }

        private void markEntityHit(UUID entityId) {
            hitEntityIds.add(entityId);
        }

        private boolean resolved() {
            return resolved;
        }

        private void markResolved() {
            resolved = true;
        }

        private Vec3 previousPosition() {
            return previousPosition;
        }

        private Vec3 anchorPosition() {
            return anchorPosition;
        }

        /**
         * The anchor tracks the arrow only until fixPosition has run.
         */
        private void updatePosition(Vec3 position) {
            previousPosition = position;
            if (!fixed) {
                anchorPosition = position;
            }
        }

        /**
         * Pins both points at the stopping point, so fragments still in flight are tethered to
         * where the arrow stopped.
         */
        private void fixPosition(Vec3 position) {
            previousPosition = position;
            anchorPosition = position;
            fixed = true;
        }
    }

    /**
     * One launched fragment: it flies tethered to the arrow anchor, stops on an entity, a block or
     * a forced landing, waits, then fires one beam at the nearest target. The -1 values mean no
     * forced landing or beam is scheduled yet.
     */
    private static final class FragmentState {
        private final UUID id = UUID.randomUUID();
        private final ServerLevel level;
        private final UUID ownerId;
        private final double maxAttackDamage;
        private final int powerLevel;
        private final ArrowContext arrowContext;
        private Vec3 position;
        private Vec3 velocity;
        private boolean anchorReleased;
        private long forcedLandingAt = -1L;
        private long beamTriggerAt = -1L;
        private boolean finished;

        private FragmentState(ServerLevel level, UUID ownerId, Vec3 position, Vec3 velocity, long startTick, double maxAttackDamage,
                              int powerLevel, ArrowContext arrowContext) {
            this.level = level;
            this.ownerId = ownerId;
            this.arrowContext = arrowContext;
            this.position = position;
            this.velocity = velocity;
            this.maxAttackDamage = maxAttackDamage;
            this.powerLevel = powerLevel;
        }

        private UUID id() {
            return id;
        }

        private boolean tick() {
            // Once the beam has fired, the fragment reports done.
            if (finished) {
                return false;
            }

            long now = level.m_46467_();
            // A scheduled beam means the fragment has stopped: it only draws its landed particles
            // until the trigger tick, then fires once.
            if (beamTriggerAt >= 0L) {
                spawnLandedFragmentParticles(level, position, now);
                if (now >= beamTriggerAt) {
                    fireFragmentBeam();
                    finished = true;
                    return false;
                }
                return true;
            }

            Vec3 previous = position;
            Vec3 next = previous.m_82549_(velocity);
            Vec3 arrowAnchor = arrowContext.anchorPosition();
            if (!anchorReleased) {
                double maxDistanceSqr = FRAGMENT_MAX_ARROW_DISTANCE * FRAGMENT_MAX_ARROW_DISTANCE;
                // The leash is tested against the next position, before moving; it is let go only
                // once, which also schedules the forced landing 240 ticks on and damps the
                // horizontal speed.
                if (next.m_82557_(arrowAnchor) > maxDistanceSqr) {
                    anchorReleased = true;
                    forcedLandingAt = now + FRAGMENT_RELEASE_LANDING_TICKS;
                    velocity = new Vec3(velocity.f_82479_ * FRAGMENT_RELEASE_HORIZONTAL_DAMPING, velocity.f_82480_, velocity.f_82481_ * FRAGMENT_RELEASE_HORIZONTAL_DAMPING);
                }
            } else if (forcedLandingAt >= 0L && now >= forcedLandingAt) {
                forceLand(now);
                return true;
            }

            // Entities are checked before blocks, so a target in front of a wall within the same
            // step is hit first.
            LivingEntity entityHit = findFragmentHit(level, ownerId, previous, next);
            if (entityHit != null) {
                // Contact damage is the attack value times (2 + power): attack 10 with power 5
                // deals 70.
                damageTarget(level, ownerId, entityHit, maxAttackDamage * (2.0 + powerLevel));
                // The fragment moves to the target's position raised by half the target's size
                // query, and its beam later fires from there.
                position = entityHit.m_20182_().m_82520_(0.0, entityHit.m_20206_() * 0.5, 0.0);
                velocity = Vec3.f_82478_;
                scheduleBeam(now);
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, ModSounds.INFINITE_BOW_IMPACT.get(),
                        SoundSource.PLAYERS, 1.0F, 1.15F);
                spawnImpactBurst(level, position);
                return true;
            }

            BlockHitResult blockHit = level.m_45547_(new ClipContext(
                    previous, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            if (blockHit.m_6662_() != HitResult.Type.MISS) {
                // Settles 0.18 above the block hit point, where the landed particles and the later
                // beam start.
                position = blockHit.m_82450_().m_82520_(0.0, 0.18, 0.0);
                velocity = Vec3.f_82478_;
                scheduleBeam(now);
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, ModSounds.INFINITE_BOW_FRAGMENT_LAND.get(),
                        SoundSource.PLAYERS, 0.9F, 1.10F);
                spawnImpactBurst(level, position);
                return true;
            }

            spawnBeamParticles(level, previous, next, 0.16);
            sendParticle(level, FRAGMENT_ITEM, next, Vec3.f_82478_);
            position = next;
            // Gravity of 0.018 is taken from the vertical speed after each move.
            velocity = new Vec3(velocity.f_82479_, velocity.f_82480_ - FRAGMENT_GRAVITY, velocity.f_82481_);
            return true;
        }

        private void scheduleBeam(long now) {
            velocity = Vec3.f_82478_;
            // The random bound is 20 - 2 + 1 = 19, giving a delay of 2 to 20 ticks, so the beam
            // fires 102 to 120 ticks after stopping.
            int randomDelay = LANDING_BEAM_MIN_DELAY_TICKS
                    + level.f_46441_.m_188503_(LANDING_BEAM_MAX_DELAY_TICKS - LANDING_BEAM_MIN_DELAY_TICKS + 1);
            beamTriggerAt = now + FRAGMENT_LANDING_DURATION_TICKS + randomDelay;
        }

        private void forceLand(long now) {
            // Looks up to 320 blocks straight down for ground; if nothing is found the fragment
            // stays where it is but still waits and fires.
            BlockHitResult groundHit = level.m_45547_(new ClipContext(
                    position, position.m_82520_(0.0, -320.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
            if (groundHit.m_6662_() != HitResult.Type.MISS) {
                position = groundHit.m_82450_().m_82520_(0.0, 0.18, 0.0);
            }
            scheduleBeam(now);
            level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, ModSounds.INFINITE_BOW_FRAGMENT_LAND.get(),
                    SoundSource.PLAYERS, 0.9F, 1.10F);
            spawnImpactBurst(level, position);
        }

        private void fireFragmentBeam() {
            // Aims at the nearest valid entity within 15 blocks, at the center of its box; with no
            // target or a target centered on the fragment, a random direction is used.
            LivingEntity target = findBeamTarget(level, ownerId, position);
            Vec3 direction;
            if (target != null) {
                direction = target.m_20191_().m_82399_().m_82546_(position);
                direction = direction.m_82556_() < 0.0001 ? randomBeamDirection() : direction.m_82541_();
            } else {
                direction = randomBeamDirection();
            }

            // The beam always reaches its full 15 blocks; its hits come from findBeamHits alone,
            // with no block test along the line.
            Vec3 end = position.m_82549_(direction.m_82490_(FRAGMENT_BEAM_RANGE));
            spawnFragmentBeam(level, position, end);
            level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, ModSounds.INFINITE_BOW_BEAM.get(),
                    SoundSource.PLAYERS, 1.15F, 0.88F);
            List<BeamHit> hits = findBeamHits(level, ownerId, position, end);
            for (BeamHit hit : hits) {
                // Every entity the beam crosses takes the attack value times (4 + power): attack
                // 10 with power 5 deals 90 each.
                damageTarget(level, ownerId, hit.entity(), maxAttackDamage * (4.0 + powerLevel));
            }
            if (!hits.isEmpty()) {
                level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_, ModSounds.INFINITE_BOW_IMPACT.get(),
                        SoundSource.PLAYERS, 1.0F, 0.78F);
            }
        }

        private Vec3 randomBeamDirection() {
            // Random yaw over a full turn and pitch within ±0.35 radians, so random beams stay
            // near the horizontal.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double pitch = (level.f_46441_.m_188500_() - 0.5) * 0.70;
            return new Vec3(Math.cos(angle) * Math.cos(pitch), Math.sin(pitch), Math.sin(angle) * Math.cos(pitch)).m_82541_();
        }
    }

    /**
     * Charge progress for one player: the level it started in, the seed list that waves fill, the
     * tick of the next wave, and a ready flag that stays set until the state is removed.
     */
    private static final class ChargeState {
        private final ServerLevel level;
        private final List<FragmentSeed> fragments;
        private long nextWaveTick;
        private boolean energyBeamReady;

        private ChargeState(ServerLevel level, List<FragmentSeed> fragments, long nextWaveTick) {
            this.level = level;
            this.fragments = fragments;
            this.nextWaveTick = nextWaveTick;
        }

        private ServerLevel level() {
            return level;
        }

        private List<FragmentSeed> fragments() {
            return fragments;
        }

        private long nextWaveTick() {
            return nextWaveTick;
        }

        private boolean energyBeamReady() {
            return energyBeamReady;
        }

        private void markEnergyBeamReady() {
            energyBeamReady = true;
        }

        private void scheduleNextWave(long tick) {
            nextWaveTick = tick;
        }
    }

    /**
     * Timing for one hit-ring effect: advance stores the next due tick and moves to the next
     * frame.
     */
    private static final class HitRingSequence {
        private final ServerLevel level;
        private final Vec3 center;
        private final Vec3 direction;
        private long nextTick;
        private int nextStep;

        private HitRingSequence(ServerLevel level, Vec3 center, Vec3 direction, long nextTick, int nextStep) {
            this.level = level;
            this.center = center;
            this.direction = direction;
            this.nextTick = nextTick;
            this.nextStep = nextStep;
        }

        private ServerLevel level() {
            return level;
        }

        private Vec3 center() {
            return center;
        }

        private Vec3 direction() {
            return direction;
        }

        private long nextTick() {
            return nextTick;
        }

        private int nextStep() {
            return nextStep;
        }

        private void advance(long tick) {
            nextTick = tick;
            nextStep++;
        }
    }

    /**
     * Timing for one energy-ring effect, anchored at a fixed point with a fixed direction set when
     * the energy arrow joined.
     */
    private static final class EnergyRingSequence {
        private final ServerLevel level;
        private final UUID arrowId;
        private final Vec3 direction;
        private final Vec3 anchorPosition;
        private long nextTick;
        private int nextStep;

        private EnergyRingSequence(ServerLevel level, UUID arrowId, Vec3 direction, Vec3 anchorPosition, long nextTick, int nextStep) {
            this.level = level;
            this.arrowId = arrowId;
            this.direction = direction;
            this.anchorPosition = anchorPosition;
            this.nextTick = nextTick;
            this.nextStep = nextStep;
        }

        private ServerLevel level() {
            return level;
        }

        private UUID arrowId() {
            return arrowId;
        }

        private Vec3 direction() {
            return direction;
        }

        private Vec3 anchorPosition() {
            return anchorPosition;
        }

        private long nextTick() {
            return nextTick;
        }

        private int nextStep() {
            return nextStep;
        }

        private void advance(long tick) {
            nextTick = tick;
            nextStep++;
        }
    }
}
