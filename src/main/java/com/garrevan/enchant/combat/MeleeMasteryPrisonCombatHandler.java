/*
 * Runs a melee-weapon enchantment effect that, on a random share of qualifying hits, calls down
 * three dark beams around the struck entity. The effect damages and roots anything they pass
 * through. onLivingDamage filters the hit and calls startSequence, which precomputes every beam's
 * path and timing into a PrisonSequence held in the shared ACTIVE_SEQUENCES list. onServerTick
 * then calls processSequences once per server tick, and each beam moves through four phases:
 * hover, flight, burrowing into the ground, and fade-out. Beam damage goes through hurtWithBeam,
 * whose thread-local depth counter makes onLivingDamage ignore those hits so they cannot start
 * further sequences.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.compat.CatchemallCompat;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds no per-instance state; every piece of live data sits in static fields, so every registered
 * instance reads and writes the same sequences.
 */
public final class MeleeMasteryPrisonCombatHandler {
    /**
     * A hit proceeds only when the owner's random float is below this, so about one qualifying hit
     * in five starts a sequence.
     */
    private static final float TRIGGER_CHANCE = 0.20F;
    private static final float BEAM_DAMAGE_MULTIPLIER = 1.25F;
    /**
     * One beam per entry, launched this many ticks after the sequence starts, so the beams fall
     * seven ticks apart.
     */
    private static final int[] BEAM_DELAYS_TICKS = new int[] {2, 9, 16};

    private static final double SPAWN_RADIUS = 3.0D;
    /**
     * Beams spawn between 9 and 12 blocks above the target, because the random offset adds 0 to 3.
     */
    private static final int SPAWN_MIN_HEIGHT = 9;
    private static final int SPAWN_HEIGHT_VARIANTS = 4;
    private static final double BEAM_LENGTH = 4.0D;
    /**
     * Ground segments are 2, 3 or 4 blocks long, and that length also decides how far the beam is
     * pulled back from where it hits a block.
     */
    private static final int GROUND_LENGTH_MIN = 2;
    private static final int GROUND_LENGTH_VARIANTS = 3;
    private static final float BLACK_PILLAR_THICKNESS = 0.23F;
    private static final double LOCK_RADIUS = 2.0D;
    private static final double COLLISION_RADIUS = 1.0D;
    private static final double FLIGHT_SPEED = 6.0D;
    /**
     * Even a short drop takes at least this many ticks of flight.
     */
    private static final int MIN_FLIGHT_TICKS = 2;

    private static final int PERSIST_TICKS = 40;
    private static final int ROOT_DURATION_TICKS = 40;
    private static final double GROUND_RAY_LENGTH = 16.0D;

    /**
     * Shared by every sequence. The copy-on-write list lets processSequences remove entries while
     * it is still iterating over its snapshot.
     */
    private static final List<PrisonSequence> ACTIVE_SEQUENCES = new CopyOnWriteArrayList<>();
    // Guards against beam damage re-triggering the effect
    private static final ThreadLocal<Integer> BEAM_DAMAGE_DEPTH = ThreadLocal.withInitial(() -> 0);

    @SubscribeEvent
    public void onLivingDamage(LivingDamageEvent event) {
        // Skips hits that deal no damage, hits dealt by this handler's own beams, and hits that
        // the other listed handlers report as their own technique damage, so one effect cannot
        // chain into another.
        if (event.getAmount() <= 0.0F
                || BEAM_DAMAGE_DEPTH.get() > 0
                || TridentMasteryFormationCombatHandler.isFormationDamage()
                || ThousandBladesSwordGodCombatHandler.isTechniqueDamage()
                || FlyingSwordGodTechniqueCombatHandler.isTechniqueDamage()) {
            return;
        }

        // Only a living attacker in a server level can own a sequence.
        Entity source = event.getSource().m_7639_();
        if (!(source instanceof LivingEntity owner) || !(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (target == owner || !target.m_6084_()) {
            return;
        }

        ItemStack weapon = owner.m_21205_();
        // The weapon is checked before the random roll, so owners without the enchantment do not
        // use up a random value.
        if (!hasEnchantment(weapon) || owner.m_217043_().m_188501_() >= TRIGGER_CHANCE) {
            return;
        }

        startSequence(level, owner, target, event.getAmount());
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Works only in the END phase, so each server tick advances the sequences exactly once.
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }

        processSequences();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Drops all pending sequences so none survive into the next server start. The thread-local
        // is cleared only for the thread that handles this event.
        ACTIVE_SEQUENCES.clear();
        BEAM_DAMAGE_DEPTH.remove();
    }

    private static void startSequence(ServerLevel level, LivingEntity owner, LivingEntity target, float sourceDamage) {
        // Every beam is aimed using the target's bounding-box center as it was at the moment of
        // the hit, so the beams do not follow a target that moves afterwards.
        Vec3 targetCenter = target.m_20191_().m_82399_();
        List<PrisonBeam> beams = new ArrayList<>(BEAM_DELAYS_TICKS.length);
        RandomSource random = owner.m_217043_();

        for (int beamIndex = 0; beamIndex < BEAM_DELAYS_TICKS.length; beamIndex++) {
            Vec3 spawn = randomSpawn(level, random, target, targetCenter);
            Vec3 initialDirection = safeDirection(targetCenter.m_82546_(spawn), new Vec3(0.0D, -1.0D, 0.0D));
            Vec3 destination = randomNearTarget(random, targetCenter, LOCK_RADIUS);
            Vec3 flightDirection = safeDirection(destination.m_82546_(spawn), initialDirection);
            double travelDistance = spawn.m_82554_(destination);
            // For example, a 13-block drop at 6 blocks per tick gives ceil(2.17) = 3 flight ticks,
            // while an 11-block drop gives 2, which is also the minimum.
            int flightTicks = Math.max(MIN_FLIGHT_TICKS, (int) Math.ceil(travelDistance / FLIGHT_SPEED));
            int groundLength = GROUND_LENGTH_MIN + random.m_188503_(GROUND_LENGTH_VARIANTS);
            Vec3 embeddedCenter = findGroundCenter(level, destination, flightDirection, groundLength);
            // The time spent burrowing from the destination to the embedded center is at least one
            // tick, so the ground phase always runs for at least one tick.
            int groundTicks = Math.max(1, (int) Math.ceil(destination.m_82554_(embeddedCenter) / FLIGHT_SPEED));

            beams.add(new PrisonBeam(
                    spawn,
                    initialDirection,
                    destination,
                    flightDirection,
                    embeddedCenter,
                    groundLength,
                    BEAM_DELAYS_TICKS[beamIndex],
                    flightTicks,
                    groundTicks));
        }

        // Damage is fixed here from the triggering hit, scaled by 1.25 and raised to at least 1. A
        // hit of 8 gives 10, and a hit of 0.5 gives 0.625, which becomes 1.
        ACTIVE_SEQUENCES.add(new PrisonSequence(
                level,
                owner.m_20148_(),
                level.m_46467_(),
                Math.max(1.0F, sourceDamage * BEAM_DAMAGE_MULTIPLIER),
                beams));
    }

    private static Vec3 randomSpawn(ServerLevel level, RandomSource random, LivingEntity target, Vec3 targetCenter) {
        double angle = random.m_188500_() * Math.PI * 2.0D;
        // Taking the square root of the uniform value spreads the spawn points evenly over the
        // area of the 3-block disk, instead of crowding them near its center.
        double radius = Math.sqrt(random.m_188500_()) * SPAWN_RADIUS;
        double x = target.m_20185_() + Math.cos(angle) * radius;
        double z = target.m_20189_() + Math.sin(angle) * radius;
        int heightOffset = SPAWN_MIN_HEIGHT + random.m_188503_(SPAWN_HEIGHT_VARIANTS);
        double y = target.m_20186_() + heightOffset;
        Vec3 spawn = new Vec3(x, y, z);
        // When the level check on the spawn block fails, the height is measured from the
        // bounding-box center instead of the entity's position, and x and z stay the same.
        if (level.m_46859_(BlockPos.m_274446_(spawn))) {
            return spawn;
        }
        return new Vec3(spawn.f_82479_, targetCenter.f_82480_ + heightOffset, spawn.f_82481_);
    }

    private static Vec3 randomNearTarget(RandomSource random, Vec3 center, double radius) {
        double distance = Math.sqrt(random.m_188500_()) * radius;
        double theta = random.m_188500_() * Math.PI * 2.0D;
        // A uniform height in the range -1 to 1, combined with a uniform angle, gives a direction
        // spread evenly over the sphere. The distance is sqrt(u) times the radius, so u = 0.25
        // gives 1 block.
        double vertical = random.m_188500_() * 2.0D - 1.0D;
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - vertical * vertical));
        Vec3 offset = new Vec3(Math.cos(theta) * horizontal, vertical, Math.sin(theta) * horizontal)
                .m_82490_(distance);
        return center.m_82549_(offset);
    }

    private static Vec3 safeDirection(Vec3 direction, Vec3 fallback) {
        // A vector whose squared length is below 1e-4 (length under 0.01) is replaced by the
        // fallback, so a zero vector is never normalized.
        return direction.m_82556_() < 1.0E-4D ? fallback : direction.m_82541_();
    }

    private static Vec3 findGroundCenter(ServerLevel level, Vec3 destination, Vec3 direction, double groundLength) {
        // Casts a 16-block ray onward along the flight direction, checking block colliders and
        // ignoring fluids. If it hits nothing, the ray's end stands in as the contact point.
        Vec3 rayEnd = destination.m_82549_(direction.m_82490_(GROUND_RAY_LENGTH));
        BlockHitResult hit = level.m_45547_(new ClipContext(
                destination,
                rayEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                null));
        Vec3 contact = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : rayEnd;
        // The center is pulled back by half the ground length, so the beam's far end lands on the
        // contact point. A 4-block beam is centered 2 blocks before the contact.
        return contact.m_82546_(direction.m_82490_(groundLength * 0.5D));
    }

    private static void processSequences() {
        for (PrisonSequence sequence : ACTIVE_SEQUENCES) {
            ServerLevel level = sequence.level();
            // A sequence is dropped as soon as its level has no server or the server fails its
            // check, or when the owner cannot be found in that level or fails the same check used
            // on victims.
            if (level.m_7654_() == null || !level.m_7654_().m_130010_()) {
                ACTIVE_SEQUENCES.remove(sequence);
                continue;
            }

            LivingEntity owner = getOwner(level, sequence.ownerId());
            if (owner == null || !owner.m_6084_()) {
                ACTIVE_SEQUENCES.remove(sequence);
                continue;
            }

            // All phases are measured from the game time recorded at the start. For a beam with
            // delay 9, 2 flight ticks and 1 ground tick, ticks 0 to 8 hover, 9 and 10 fly, 11
            // burrows, 12 to 51 fade, and the beam resolves at tick 52.
            long elapsed = level.m_46467_() - sequence.startTick();
            for (PrisonBeam beam : sequence.beams()) {
                if (beam.resolved) {
                    continue;
                }

                double beamElapsed = elapsed - beam.launchDelayTicks;
                if (beamElapsed < 0.0D) {
                    renderBeam(level, beam.spawn, beam.initialDirection, BEAM_LENGTH, 1.0F);
                } else if (beamElapsed < beam.flightTicks) {
                    // During flight beamElapsed stays below flightTicks, so the progress never
                    // reaches 1 in this branch. The ground phase then starts exactly at the
                    // destination.
                    double progress = Math.min(1.0D, beamElapsed / beam.flightTicks);
                    Vec3 currentCenter = beam.spawn.m_165921_(beam.destination, progress);
                    renderFlightPath(level, beam, beamElapsed, currentCenter);
                    applyBeamCollision(level, owner, sequence.damage(), currentCenter, beam.flightDirection, BEAM_LENGTH, beam.hitTargets);
                } else {
                    double groundElapsed = beamElapsed - beam.flightTicks;
                    if (groundElapsed < beam.groundTicks) {
                        // Plays at most once per beam, on the first ground tick, thanks to the
                        // flag inside playGroundImpactSound.
                        playGroundImpactSound(level, beam);
                        double progress = Math.min(1.0D, groundElapsed / beam.groundTicks);
                        Vec3 groundCenter = beam.destination.m_165921_(beam.embeddedCenter, progress);
                        renderBeam(level, groundCenter, beam.flightDirection, beam.groundLength, 1.0F);
                        applyBeamCollision(level, owner, sequence.damage(), groundCenter, beam.flightDirection, beam.groundLength, beam.hitTargets);
                    } else {
                        double persistentElapsed = groundElapsed - beam.groundTicks;
                        if (persistentElapsed < PERSIST_TICKS) {
                            // The beam fades linearly from 1 down to 0.025 at elapsed tick 39.
                            // That is still above renderBeam's 0.02 cutoff, so the last faded
                            // frame is still drawn.
                            float fade = 1.0F - (float) (persistentElapsed / PERSIST_TICKS);
                            renderBeam(level, beam.embeddedCenter, beam.flightDirection, beam.groundLength, fade);
                            applyBeamCollision(level, owner, sequence.damage(), beam.embeddedCenter, beam.flightDirection, beam.groundLength, beam.hitTargets);
                        } else {
                            beam.resolved = true;
                        }
                    }
                }
            }

            // A sequence is removed only after all three beams have run their full fade-out.
            if (sequence.beams().stream().allMatch(beam -> beam.resolved)) {
                ACTIVE_SEQUENCES.remove(sequence);
            }
        }
    }

    private static void renderFlightPath(ServerLevel level, PrisonBeam beam, double beamElapsed, Vec3 currentCenter) {
        // Reaches back to the previous tick's position, clamped at the spawn point, so that the
        // gap between the two positions can be filled in.
        double previousProgress = Math.min(1.0D, Math.max(0.0D, (beamElapsed - 1.0D) / beam.flightTicks));
        Vec3 previousCenter = beam.spawn.m_165921_(beam.destination, previousProgress);
        double moved = previousCenter.m_82554_(currentCenter);
        // Segments are placed at most 2.2 blocks apart (0.55 times the beam length), with both
        // ends included. A 6-block move gives ceil(2.73) = 3 steps and 4 segments, at 0, 1/3, 2/3
        // and 1 of the way.
        int steps = Math.max(1, (int) Math.ceil(moved / (BEAM_LENGTH * 0.55D)));
        for (int step = 0; step <= steps; step++) {
            Vec3 center = previousCenter.m_165921_(currentCenter, step / (double) steps);
            renderBeam(level, center, beam.flightDirection, BEAM_LENGTH, 1.0F);
        }
    }

    private static void playGroundImpactSound(ServerLevel level, PrisonBeam beam) {
        if (beam.groundImpactSoundPlayed) {
            return;
        }

        beam.groundImpactSoundPlayed = true;
        level.m_6263_(
                null,
                beam.destination.f_82479_,
                beam.destination.f_82480_,
                beam.destination.f_82481_,
                SoundEvents.f_12515_,
                SoundSource.PLAYERS,
                0.85F,
                0.65F);
    }

    private static void renderBeam(ServerLevel level, Vec3 center, Vec3 direction, double beamLength, float visibility) {
        // Visibility is clamped to the range 0 to 1, and nearly invisible beams are skipped
        // entirely.
        float clampedVisibility = Math.max(0.0F, Math.min(1.0F, visibility));
        if (clampedVisibility <= 0.02F) {
            return;
        }

        Vec3 half = direction.m_82490_(beamLength * 0.5D);
        Vec3 start = center.m_82546_(half);
        Vec3 end = center.m_82549_(half);
        EnergyBeamSegmentEntity.spawnBlackPillar(level, start, end, BLACK_PILLAR_THICKNESS, clampedVisibility, 2);
    }

    private static void applyBeamCollision(ServerLevel level, LivingEntity owner, float damage, Vec3 center,
            Vec3 direction, double beamLength, Set<UUID> hitTargets) {
        Vec3 half = direction.m_82490_(beamLength * 0.5D);
        Vec3 start = center.m_82546_(half);
        Vec3 end = center.m_82549_(half);
        // A broad box around the segment, padded by the collision radius, narrows down the
        // entities that need the exact test below.
        AABB area = new AABB(start, end).m_82400_(COLLISION_RADIUS);

        DamageSource source = owner instanceof ServerPlayer player
                ? level.m_269111_().m_269075_(player)
                : level.m_269111_().m_269333_(owner);

        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                area,
                entity -> isValidVictim(entity, owner));
        for (LivingEntity victim : targets) {
            // The exact test pads the victim's box by the same radius and clips the segment from
            // start to end against it. An empty result means the beam passes outside that
            // distance.
            if (victim.m_20191_().m_82400_(COLLISION_RADIUS).m_82371_(start, end).isEmpty()) {
                continue;
            }

            // Each beam hits a given entity at most once during its whole life, so one sequence
            // can damage the same victim up to three times.
            if (hitTargets.add(victim.m_20148_())) {
                hurtWithBeam(source, victim, damage);
                // The root lasts until 40 ticks after the hit, and it is keyed to the owner's
                // UUID.
                DeathGodDescentCombatHandler.applyRootWithoutMarker(
                        level,
                        victim,
                        owner.m_20148_(),
                        level.m_46467_() + ROOT_DURATION_TICKS);
            }
        }
    }

    private static void hurtWithBeam(DamageSource source, LivingEntity victim, float damage) {
        int previousDepth = BEAM_DAMAGE_DEPTH.get();
        // The depth counter stays raised while m_6469_ runs, so onLivingDamage on this thread sees
        // a value above zero and ignores this hit.
        BEAM_DAMAGE_DEPTH.set(previousDepth + 1);
        try {
            victim.f_19802_ = 0;
            victim.m_6469_(source, damage);
        } finally {
            // The outermost call removes the thread-local entry; nested calls restore the depth
            // that was there before.
            if (previousDepth == 0) {
                BEAM_DAMAGE_DEPTH.remove();
            } else {
                BEAM_DAMAGE_DEPTH.set(previousDepth);
            }
        }
    }

    private static boolean isValidVictim(LivingEntity entity, LivingEntity owner) {
        // Excludes the owner, any entity failing either of the two state checks, and captured pets
        // reported by the compat layer.
        if (entity == owner || !entity.m_6084_() || entity.m_20147_() || CatchemallCompat.isCapturedPet(entity)) {
            return false;
        }
        if (entity.m_7307_(owner)) {
            return false;
        }
        // TamableAnimals are spared only when m_21824_ returns true for them; every other entity
        // that gets this far is a valid victim.
        return !(entity instanceof TamableAnimal tamable) || !tamable.m_21824_();
    }

    private static boolean hasEnchantment(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Enchantment enchantment = ModEnchantments.MELEE_MASTERY_PRISON.get();
        // Counts the enchantment as present if any of these three lookups finds it, and an empty
        // stack never counts.
        return EnchantmentHelper.getTagEnchantmentLevel(enchantment, stack) > 0
                || EnchantmentHelper.m_44843_(enchantment, stack) > 0
                || EnchantmentHelper.m_44831_(stack).containsKey(enchantment);
    }

    private static LivingEntity getOwner(ServerLevel level, UUID ownerId) {
        // The owner is stored only as a UUID and is looked up again every tick, so a sequence ends
        // once the owner can no longer be found in its level.
        Entity entity = level.m_8791_(ownerId);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Fixed for the whole life of a sequence. Only the PrisonBeam objects inside it change from
     * tick to tick.
     */
    private record PrisonSequence(
            ServerLevel level,
            UUID ownerId,
            long startTick,
            float damage,
            List<PrisonBeam> beams) {
    }

    /**
     * Holds a beam's precomputed path and timing, plus the mutable state that processSequences
     * updates.
     */
    private static final class PrisonBeam {
        private final Vec3 spawn;
        private final Vec3 initialDirection;
        private final Vec3 destination;
        private final Vec3 flightDirection;
        private final Vec3 embeddedCenter;
        private final double groundLength;
        private final int launchDelayTicks;
        private final int flightTicks;
        private final int groundTicks;
        /**
         * Keeps the UUIDs this beam has already damaged during any of its phases, so repeated
         * overlaps do not hit the same entity twice.
         */
        private final Set<UUID> hitTargets = new HashSet<>();
        private boolean groundImpactSoundPlayed;
        /**
         * Once set, the beam is skipped on every later tick, and it counts towards removing its
         * sequence.
         */
        private boolean resolved;

        private PrisonBeam(Vec3 spawn, Vec3 initialDirection, Vec3 destination, Vec3 flightDirection,
                Vec3 embeddedCenter, double groundLength, int launchDelayTicks, int flightTicks, int groundTicks) {
            this.spawn = spawn;
            this.initialDirection = initialDirection;
            this.destination = destination;
            this.flightDirection = flightDirection;
            this.embeddedCenter = embeddedCenter;
            this.groundLength = groundLength;
            this.launchDelayTicks = launchDelayTicks;
            this.flightTicks = flightTicks;
            this.groundTicks = groundTicks;
        }
    }
}
