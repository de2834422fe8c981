/*
 * Gives a player wearing leggings with the perfect-dodge enchantment a chance to cancel incoming
 * damage and answer with a dash and a barrage of slash beams. onLivingHurt rolls the chance,
 * cancels the event and, if a hostile target is within reach, stores a DodgeSequence keyed by the
 * player's UUID. onServerTick then advances every stored sequence once per tick: first the dash
 * steps, then the timed beam waves that damage and knock back enemies. Both static maps are shared
 * between the hurt and tick handlers and are emptied when the server stops.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModParticles;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.compat.CatchemallCompat;
import com.garrevan.enchant.network.ModNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class PerfectDodgeSwordSlashCombatHandler {
    /**
     * Probability that one hurt event triggers the dodge; the roll must come out below this value,
     * so about one hit in five.
     */
    private static final float TRIGGER_CHANCE = 0.20F;

    /**
     * Search radius for the enemy the dodge reacts to, applied both as a box inflation and as a
     * squared-distance limit of 16.
     */
    private static final double ENEMY_RADIUS = 4.0D;
    private static final double DODGE_DISTANCE = 4.0D;

    private static final double BEAM_CENTER_HEIGHT_OFFSET = 1.0D;
    /**
     * Each wave's centre is shifted sideways by a random amount in [-5, 5) blocks, which scatters
     * the slashes across the path.
     */
    private static final double BEAM_MAX_LATERAL_OFFSET = 5.0D;
    private static final int DASH_TICKS = 4;
    /**
     * Waves start six to a tick, so the 48 waves span eight ticks after the first one starts.
     */
    private static final int BEAM_WAVES_PER_TICK = 6;
    private static final double BEAM_WAVE_LIFETIME_TICKS = 1.0D;
    private static final int HORIZONTAL_WAVE_COUNT = 48;
    private static final double BEAM_BASE_LENGTH = 8.0D;
    private static final double BEAM_TRAVEL_DISTANCE = 24.0D;
    private static final double BEAM_HIT_RADIUS = 0.45D;
    private static final double KNOCKBACK_DISTANCE = 1.0D;
    private static final float MAX_HEALTH_DAMAGE_RATIO = 0.5F;
    private static final double PARTICLE_VIEW_DISTANCE = 128.0D;

    /**
     * One running sequence per player UUID; a second trigger while one exists only plays the burst
     * effect.
     */
    private static final Map<UUID, DodgeSequence> ACTIVE_SEQUENCES = new ConcurrentHashMap<>();
    /**
     * Player UUID mapped to the last game tick on which hurt feedback is still cleared, repeating
     * the clear for a short window after a dodge.
     */
    private static final Map<UUID, Long> HURT_FEEDBACK_CLEAR_UNTIL = new ConcurrentHashMap<>();

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLivingHurt(LivingHurtEvent event) {
        // Bails out on non-positive damage, non-server players, players not in a ServerLevel, or
        // players without the enchantment, before any random roll is spent.
        if (event.getAmount() <= 0.0F || !(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level) || !hasEnchantment(player)) {
            return;
        }

        if (player.m_217043_().m_188501_() >= TRIGGER_CHANCE) {
            return;
        }

        // The dodge cancels the whole hurt event, so the player takes none of this damage even
        // when no enemy is found.
        event.setCanceled(true);
        clearHurtFeedback(player);
        // Keeps re-clearing feedback through two ticks after the current one so that later hurt
        // effects are also suppressed.
        HURT_FEEDBACK_CLEAR_UNTIL.put(player.m_20148_(), level.m_46467_() + 2L);
        playPerfectDodgeSound(level, player);
        LivingEntity reference = findReferenceEnemy(level, player);
        if (reference == null) {
            spawnPerfectDodgeEffect(level, player);
            return;
        }

        startSequence(level, player, reference);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only once per tick, in the END phase, and only when the server's m_130010_ check
        // passes.
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }

        processSequences();
        processHurtFeedbackClears(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        ACTIVE_SEQUENCES.clear();
        HURT_FEEDBACK_CLEAR_UNTIL.clear();
    }

    private static void startSequence(ServerLevel level, ServerPlayer player, LivingEntity reference) {
        // Guard against overlapping sequences; the existing dash and beams continue untouched.
        if (ACTIVE_SEQUENCES.containsKey(player.m_20148_())) {
            spawnPerfectDodgeEffect(level, player);
            return;
        }

        Vec3 start = player.m_20182_();
        // Horizontal direction from the enemy toward the player; if they overlap, the reversed
        // horizontal look vector is used, then plain +X as a last resort.
        Vec3 away = horizontal(start.m_82546_(reference.m_20182_()));
        if (away.m_82556_() < 0.0001D) {
            Vec3 look = player.m_20154_();
            away = horizontal(new Vec3(-look.f_82479_, 0.0D, -look.f_82481_));
        }
        if (away.m_82556_() < 0.0001D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        away = away.m_82541_();

        faceReference(player, reference);

        Vec3 desiredEnd = start.m_82549_(away.m_82490_(DODGE_DISTANCE));
        // When any sample along the dash is obstructed, the dash is dropped entirely: the player
        // stays put and the sequence fires both horizontal and vertical beams instead.
        boolean blocked = !hasClearDashPath(level, player, start, desiredEnd);
        Vec3 dashEnd = blocked ? start : desiredEnd;
        Vec3 beamOrigin = dashEnd;

        // Beams aim from the original position toward the enemy, falling back to the reverse of
        // the dash direction when the two coincide; the beams still start from the dash end.
        Vec3 beamDirection = horizontal(reference.m_20182_().m_82546_(start));
        if (beamDirection.m_82556_() < 0.0001D) {
            beamDirection = away.m_82490_(-1.0D);
        }
        beamDirection = beamDirection.m_82541_();

        double beamDistance = BEAM_TRAVEL_DISTANCE;
        long startTick = level.m_46467_();
        // Beam damage is MAX_HEALTH_DAMAGE_RATIO times the player's m_21233_ value, e.g. 20 gives
        // 10 per hit.
        float damage = player.m_21233_() * MAX_HEALTH_DAMAGE_RATIO;
        // All wave positions and random offsets are fixed here, so later ticks only replay them.
        List<BeamWave> beamWaves = createBeamWaves(player, beamOrigin, beamDirection);
        DodgeSequence sequence = new DodgeSequence(level, player.m_20148_(), start, dashEnd, beamOrigin, beamDirection, beamDistance, damage, startTick, blocked, beamWaves);
        ACTIVE_SEQUENCES.put(player.m_20148_(), sequence);

        sendParticles(level, ModParticles.SHOCKWAVE.get(), player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55D, player.m_20189_(), 4, 0.25D, 0.35D, 0.25D, 0.0D);
    }

    private static void processSequences() {
        // ConcurrentHashMap iterators tolerate removal during the loop, which is how finished or
        // orphaned sequences are dropped.
        Iterator<Map.Entry<UUID, DodgeSequence>> iterator = ACTIVE_SEQUENCES.entrySet().iterator();
        while (iterator.hasNext()) {
            DodgeSequence sequence = iterator.next().getValue();
            ServerLevel level = sequence.level();
            // Sequences whose level has no running server, or whose owner is gone or fails
            // m_6084_, are discarded without firing further beams.
            if (level.m_7654_() == null || !level.m_7654_().m_130010_()) {
                iterator.remove();
                continue;
            }

            LivingEntity owner = getOwner(level, sequence.ownerId());
            if (!(owner instanceof ServerPlayer player) || !player.m_6084_()) {
                iterator.remove();
                continue;
            }

            long elapsed = level.m_46467_() - sequence.startTick();
            // A tick count earlier than startTick skips this pass rather than computing negative
            // wave times.
            if (elapsed < 0L) {
                continue;
            }

            // Unblocked sequences spend elapsed ticks 0 to 3 dashing; beams begin at elapsed 4.
            // Blocked ones start beams at elapsed 0, which is the same tick as the trigger.
            if (!sequence.blocked() && elapsed < DASH_TICKS) {
                performDashStep(sequence, player, elapsed);
                continue;
            }

            double firstWaveStart = sequence.blocked() ? 0.0D : DASH_TICKS;
            for (int waveIndex = 0; waveIndex < HORIZONTAL_WAVE_COUNT; waveIndex++) {
                // Wave i starts i/6 ticks after the first. Example unblocked, elapsed 5: wave 0
                // gives 1.0 and is done, waves 1 to 6 give 0.83 down to 0 and fire.
                double waveElapsed = elapsed - firstWaveStart - waveIndex / (double) BEAM_WAVES_PER_TICK;
                if (!isBeamWaveActive(waveElapsed)) {
                    continue;
                }
                BeamWave wave = sequence.beamWaves().get(waveIndex);
                renderAndDamageBeam(sequence, player, wave, false, waveElapsed);
                if (sequence.blocked()) {
                    renderAndDamageBeam(sequence, player, wave, true, waveElapsed);
                }
            }

            // Last wave starts at 4 + 47/6 ≈ 11.83 when unblocked, so the sequence is removed once
            // elapsed reaches 13.
            double lastWaveStart = firstWaveStart + (HORIZONTAL_WAVE_COUNT - 1) / (double) BEAM_WAVES_PER_TICK;
            if (elapsed >= lastWaveStart + BEAM_WAVE_LIFETIME_TICKS) {
                iterator.remove();
            }
        }
    }

    private static boolean isBeamWaveActive(double waveElapsed) {
        return waveElapsed >= 0.0D && waveElapsed < BEAM_WAVE_LIFETIME_TICKS;
    }

    /**
     * Fraction of BEAM_TRAVEL_DISTANCE that wave i sits along the path: wave 0 at 1/48 (0.5
     * blocks), wave 47 at 1.0 (24 blocks).
     */
    private static double horizontalWaveProgress(int waveIndex) {
        return (waveIndex + 1.0D) / HORIZONTAL_WAVE_COUNT;
    }

    private static List<BeamWave> createBeamWaves(ServerPlayer player, Vec3 origin, Vec3 forward) {
        RandomSource random = player.m_217043_();
        // Horizontal vector perpendicular to forward; waves are offset along it and also use it as
        // their slash axis.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        List<BeamWave> waves = new ArrayList<>(HORIZONTAL_WAVE_COUNT);
        for (int waveIndex = 0; waveIndex < HORIZONTAL_WAVE_COUNT; waveIndex++) {
            double progress = horizontalWaveProgress(waveIndex);
            double lateralOffset = (random.m_188500_() * 2.0D - 1.0D) * BEAM_MAX_LATERAL_OFFSET;
            double height = origin.f_82480_ + BEAM_CENTER_HEIGHT_OFFSET;
            Vec3 pathCenter = origin.m_82549_(forward.m_82490_(BEAM_TRAVEL_DISTANCE * progress)).m_82549_(side.m_82490_(lateralOffset));
            Vec3 center = new Vec3(pathCenter.f_82479_, height, pathCenter.f_82481_);
            // Length grows by one block every two waves: wave 0 is 8 blocks, wave 47 is 8 + 23 =
            // 31.
            double beamLength = BEAM_BASE_LENGTH + Math.floor(waveIndex * BEAM_TRAVEL_DISTANCE / HORIZONTAL_WAVE_COUNT);
            waves.add(new BeamWave(center, side, beamLength));
        }
        return List.copyOf(waves);
    }

    private static void performDashStep(DodgeSequence sequence, ServerPlayer player, long elapsed) {
        // Progress runs 0.25, 0.5, 0.75, 1.0 over elapsed 0 to 3, so the player lands exactly on
        // dashEnd on the fourth step.
        double progress = Math.min(1.0D, (elapsed + 1.0D) / DASH_TICKS);
        Vec3 point = sequence.dashStart().m_165921_(sequence.dashEnd(), progress);
        player.m_6021_(point.f_82479_, point.f_82480_, point.f_82481_);
        // Two player fields are written after each step, the second set to true, so every step is
        // applied directly.
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;

        ServerLevel level = sequence.level();
        sendParticles(level, ModParticles.SHOCKWAVE.get(), player.m_20185_(), player.m_20186_() + 0.55D, player.m_20189_(), 9, 0.18D, 0.28D, 0.18D, 0.015D);
        sendParticles(level, ModParticles.SHOCKWAVE.get(), player.m_20185_(), player.m_20186_() + 0.85D, player.m_20189_(), 7, 0.14D, 0.22D, 0.14D, 0.0D);
    }

    private static void renderAndDamageBeam(DodgeSequence sequence, ServerPlayer player, BeamWave wave, boolean vertical, double beamElapsed) {
        Vec3 center = wave.center();
        // Horizontal slashes lie along the wave's side vector, across the travel path; vertical
        // ones stand upright with the same length.
        Vec3 axis = vertical ? new Vec3(0.0D, 1.0D, 0.0D) : wave.direction();
        double beamLength = wave.length();
        Vec3 beamStart = center.m_82549_(axis.m_82490_(-beamLength * 0.5D));
        Vec3 beamEnd = center.m_82549_(axis.m_82490_(beamLength * 0.5D));

        renderBeam(sequence.level(), beamStart, beamEnd);
        // Vertical and horizontal passes keep separate hit sets, so in a blocked sequence one
        // enemy can be struck once by each.
        applyBeamDamage(sequence, player, beamStart, beamEnd, vertical ? sequence.verticalHitTargets() : sequence.horizontalHitTargets());

        // Only waves starting exactly on a tick boundary play a sound, i.e. indices 0, 6, 12 up to
        // 42, which is eight per pass.
        if (beamElapsed <= 0.0001D) {
            sequence.level().m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, vertical ? SoundEvents.f_12516_ : SoundEvents.f_12520_, SoundSource.PLAYERS, 1.2F, vertical ? 1.55F : 1.3F);
        }
    }

    private static void renderBeam(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 0.0001D) {
            return;
        }

        Vec3 direction = delta.m_82490_(1.0D / length);
        Vec3 midpoint = start.m_82549_(end).m_82490_(0.5D);
        // The slash particle is scaled relative to a 15-block base beam length.
        double sizeScale = length / 15.0D;
        // Count is zero, and the three offset values carry the unit direction times sizeScale
        // instead of a spread.
        sendParticles(level, ModParticles.PERFECT_DODGE_SLASH.get(), midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 0, direction.f_82479_ * sizeScale, direction.f_82480_ * sizeScale, direction.f_82481_ * sizeScale, 1.0D);
    }

    private static void applyBeamDamage(DodgeSequence sequence, ServerPlayer owner, Vec3 beamStart, Vec3 beamEnd, Set<UUID> hitTargets) {
        ServerLevel level = sequence.level();
        DamageSource source = level.m_269111_().m_269075_(owner);
        // The box around the segment only narrows the entity query; the exact test against the
        // victim's inflated box follows.
        AABB area = new AABB(beamStart, beamEnd).m_82400_(BEAM_HIT_RADIUS);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, area, entity -> isHostileEnemy(entity, owner))) {
            if (hitTargets.contains(victim.m_20148_())) {
                continue;
            }

            AABB hitBox = victim.m_20191_().m_82400_(BEAM_HIT_RADIUS);
            // A victim counts as hit when its box, grown by 0.45, contains the beam start or the
            // segment crosses it.
            if (!hitBox.m_82390_(beamStart) && hitBox.m_82371_(beamStart, beamEnd).isEmpty()) {
                continue;
            }

            // Recording the UUID before damaging means later waves in the same pass skip this
            // victim even if the hurt call fails.
            hitTargets.add(victim.m_20148_());
            victim.f_19802_ = 0;
            victim.f_20916_ = 0;
            victim.m_6469_(source, sequence.damage());
            applyKnockback(sequence, victim);
        }
    }

    private static void applyKnockback(DodgeSequence sequence, LivingEntity victim) {
        // Push points horizontally from the beam origin to the victim, falling back to the beam
        // direction when they coincide.
        Vec3 away = horizontal(victim.m_20182_().m_82546_(sequence.beamOrigin()));
        if (away.m_82556_() < 0.0001D) {
            away = sequence.beamDirection();
        }

        Vec3 push = away.m_82541_().m_82490_(KNOCKBACK_DISTANCE);
        // Horizontal push is normalized to KNOCKBACK_DISTANCE with a fixed 0.10 upward component.
        victim.m_5997_(push.f_82479_, 0.10D, push.f_82481_);
        victim.f_19864_ = true;
    }

    private static LivingEntity findReferenceEnemy(ServerLevel level, ServerPlayer owner) {
        LivingEntity best = null;
        double bestAttackDamage = -1.0D;
        double bestDistanceSqr = Double.MAX_VALUE;
        AABB area = owner.m_20191_().m_82400_(ENEMY_RADIUS);
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, area, entity -> isHostileEnemy(entity, owner) && entity.m_20280_(owner) <= ENEMY_RADIUS * ENEMY_RADIUS)) {
            double attackDamage = candidate.m_21133_(Attributes.f_22281_);
            double distanceSqr = candidate.m_20280_(owner);
            // Highest Attributes.f_22281_ value wins; values within 0.0001 count as equal and the
            // nearer candidate wins. Example: 3.0 at distance² 9 loses to 3.00005 at distance² 4.
            if (attackDamage > bestAttackDamage + 0.0001D || (Math.abs(attackDamage - bestAttackDamage) <= 0.0001D && distanceSqr < bestDistanceSqr)) {
                best = candidate;
                bestAttackDamage = attackDamage;
                bestDistanceSqr = distanceSqr;
            }
        }
        return best;
    }

    private static boolean hasClearDashPath(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end) {
        // Eight samples over a 4-block dash test every half block; the start point itself is not
        // tested.
        int checks = 8;
        for (int step = 1; step <= checks; step++) {
            Vec3 point = start.m_165921_(end, step / (double) checks);
            // Check the player's bounding box, moved to this point, for collisions.
            AABB moved = player.m_20191_().m_82386_(point.f_82479_ - start.f_82479_, point.f_82480_ - start.f_82480_, point.f_82481_ - start.f_82481_);
            if (!level.m_45756_(player, moved)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHostileEnemy(LivingEntity entity, LivingEntity attacker) {
        // Rejects self, dead or m_20147_ entities, captured pets, and anything m_7307_ reports as
        // allied with the attacker.
        if (entity == null || entity == attacker || !entity.m_6084_() || entity.m_20147_() || CatchemallCompat.isCapturedPet(entity) || entity.m_7307_(attacker)) {
            return false;
        }

        if (entity instanceof TamableAnimal tamable && tamable.m_21824_()) {
            return false;
        }

        if (entity instanceof Enemy) {
            return true;
        }

        // Neutral mobs qualify only while m_21674_ holds for this attacker; entities that are
        // neither Enemy nor NeutralMob, such as other players, never do.
        return entity instanceof NeutralMob neutralMob && neutralMob.m_21674_(attacker);
    }

    private static boolean hasEnchantment(ServerPlayer player) {
        ItemStack leggings = player.m_6844_(EquipmentSlot.LEGS);
        if (leggings.m_41619_()) {
            return false;
        }

        Enchantment enchantment = ModEnchantments.PERFECT_DODGE_SWORD_SLASH.get();
        // Any of the three enchantment lookups on the leggings alone is enough; no other slot is
        // checked.
        return EnchantmentHelper.m_44843_(enchantment, leggings) > 0
                || EnchantmentHelper.getTagEnchantmentLevel(enchantment, leggings) > 0
                || EnchantmentHelper.m_44831_(leggings).containsKey(enchantment);
    }

    private static void spawnPerfectDodgeEffect(ServerLevel level, ServerPlayer player) {
        sendParticles(level, ModParticles.SHOCKWAVE.get(), player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55D, player.m_20189_(), 24, 0.38D, 0.52D, 0.38D, 0.025D);
    }

    private static void clearHurtFeedback(ServerPlayer player) {
        // Resets two of the player's fields, sets f_19864_ to false and sends the clear packet to
        // that client.
        player.f_20916_ = 0;
        player.f_20917_ = 0;
        player.f_19864_ = false;
        ModNetwork.sendClearHurtFeedback(player);
    }

    private static void processHurtFeedbackClears(MinecraftServer server) {
        // Time is read from the server's m_129783_ level, not the player's own level where the
        // deadline was recorded.
        long now = server.m_129783_().m_46467_();
        Iterator<Map.Entry<UUID, Long>> iterator = HURT_FEEDBACK_CLEAR_UNTIL.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // Entries go when the player is offline or the deadline has passed; with matching
            // clocks, a deadline of T+2 clears on ticks up to T+2.
            if (player == null || now > entry.getValue()) {
                iterator.remove();
                continue;
            }

            clearHurtFeedback(player);
        }
    }

    private static void playPerfectDodgeSound(ServerLevel level, ServerPlayer player) {
        level.m_6263_(null, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5D, player.m_20189_(), ModSounds.PERFECT_DODGE_TRIGGER.get(), SoundSource.PLAYERS, 1.6F, 1.18F);
    }

    private static LivingEntity getOwner(ServerLevel level, UUID ownerId) {
        Entity entity = level.m_8791_(ownerId);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static Vec3 horizontal(Vec3 vector) {
        return new Vec3(vector.f_82479_, 0.0D, vector.f_82481_);
    }

    private static void faceReference(ServerPlayer player, LivingEntity reference) {
        double deltaX = reference.m_20185_() - player.m_20185_();
        double deltaZ = reference.m_20189_() - player.m_20189_();
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

        // Angles are converted from radians to degrees, and 90 is subtracted from yaw to match the
        // entity yaw convention.
        float yaw = (float) (Mth.m_14136_(deltaZ, deltaX) * 180.0D / Math.PI) - 90.0F;
        float pitch = (float) (-(Mth.m_14136_(reference.m_20188_() - player.m_20188_(), horizontalDistance) * 180.0D / Math.PI));

        player.m_146922_(yaw);
        player.m_146926_(pitch);
        // The same yaw is written to the current, previous, head and body rotation fields, then
        // sent with the pitch through f_8906_, so the player ends up facing the target.
        player.f_19859_ = yaw;
        player.f_19860_ = pitch;
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        player.f_20886_ = yaw;
        player.f_20884_ = yaw;
        player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
    }

    private static void sendParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        // Particles go only to players within 128 blocks, compared as a squared distance (16384).
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, x, y, z, count, xDist, yDist, zDist, speed);
            }
        }
    }

    /**
     * Holds one dodge's fixed geometry and timing plus two mutable hit sets that are read and
     * written only from the tick handler.
     */
    private record DodgeSequence(ServerLevel level, UUID ownerId, Vec3 dashStart, Vec3 dashEnd, Vec3 beamOrigin, Vec3 beamDirection, double beamDistance, float damage, long startTick, boolean blocked, List<BeamWave> beamWaves, Set<UUID> horizontalHitTargets, Set<UUID> verticalHitTargets) {
        /**
         * Convenience constructor that starts both hit sets empty for a fresh sequence.
         */
        private DodgeSequence(ServerLevel level, UUID ownerId, Vec3 dashStart, Vec3 dashEnd, Vec3 beamOrigin, Vec3 beamDirection, double beamDistance, float damage, long startTick, boolean blocked, List<BeamWave> beamWaves) {
            this(level, ownerId, dashStart, dashEnd, beamOrigin, beamDirection, beamDistance, damage, startTick, blocked, beamWaves, new HashSet<>(), new HashSet<>());
        }
    }

    /**
     * One precomputed slash: its centre point, its horizontal axis and its full length in blocks.
     */
    private record BeamWave(Vec3 center, Vec3 direction, double length) {
    }
}
