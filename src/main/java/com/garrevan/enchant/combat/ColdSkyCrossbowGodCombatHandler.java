/*
 * Turns arrows shot by a player holding a crossbow with the cold-sky enchantment into beam
 * projectiles, and runs the two-hit mark-and-beams effect that follows. When such an arrow joins a
 * level it is tagged, powered up and tracked in ACTIVE_ARROWS. Each server tick, the path the
 * arrow covered since the last tick is swept as a beam that damages living entities it crosses,
 * and a block impact draws the last segment and removes the arrow. The first beam hit on a target
 * puts a timed mark with a scoreboard-team highlight in MARKED_TARGETS; a later hit while the mark
 * lasts consumes it and registers three converging beams in ACTIVE_COLD_BEAMS, which deal damage
 * on a fixed interval. The event handlers and the tick share the three static maps, the tick
 * updates arrows, then marks, then beams, and all three maps are cleared when the server stops.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModParticles;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.compat.CatchemallCompat;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * All tracking state lives in static maps, so every instance of this handler reads and writes the
 * same arrows, marks and beam groups.
 */
public final class ColdSkyCrossbowGodCombatHandler {

    /**
     * Persistent-data key that flags an arrow as one of these beam arrows; the impact and hurt
     * handlers check it to pick such arrows out from ordinary ones.
     */
    private static final String ARROW_TAG = "garrevan_cold_sky_crossbow_arrow";
    /**
     * Key under which the computed arrow damage is written into the arrow's persistent data, next
     * to the flag.
     */
    private static final String ARROW_DAMAGE_TAG = "garrevan_cold_sky_arrow_damage";
    /**
     * Key of the damage type garrevan:cold_sky_beam; createColdBeamDamageSource looks it up in the
     * level's registry each time a beam damage source is built.
     */
    private static final ResourceKey<DamageType> COLD_SKY_BEAM_DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("garrevan", "cold_sky_beam")
    );

    /**
     * A mark lasts 600 ticks from the hit that set it, and a second arrow hit inside that window
     * triggers the beams.
     */
    private static final int MARK_DURATION_TICKS = 600;
    /**
     * With a 40-tick duration and damage every 4 ticks starting 4 ticks in, a beam group deals
     * damage at ticks 4, 8, ..., 36, which is nine rounds, because the group is removed at tick 40
     * before damage is checked.
     */
    private static final int COLD_BEAM_DURATION_TICKS = 40;
    private static final int COLD_BEAM_DAMAGE_INTERVAL_TICKS = 4;
    private static final double COLD_BEAM_RADIUS = 0.4D;
    /**
     * Beam origins sit 10 blocks from the target center and each beam is 20 blocks long, so it
     * runs through the center and ends about 10 blocks beyond it.
     */
    private static final double COLD_BEAM_ORIGIN_DISTANCE = 10.0D;
    private static final double COLD_BEAM_LENGTH = 20.0D;
    private static final int COLD_BEAM_COUNT = 3;
    private static final double COLD_BEAM_DAMAGE_BONUS = 1.0D;
    private static final double COLD_BEAM_DAMAGE_MULTIPLIER = 5.0D;
    private static final double ARROW_BEAM_RADIUS = 0.3D;
    private static final double ARROW_DAMAGE_BONUS = 10.0D;
    private static final double ARROW_DAMAGE_MULTIPLIER = 10.0D;
    private static final double ARROW_SPEED_MULTIPLIER = 4.0D;
    private static final double ARROW_RANGE_MULTIPLIER = 3.0D;
    private static final int VANILLA_ARROW_DESPAWN_TICKS = 1_200;
    /**
     * (3.0 - 1.0) * 1200 = 2400 ticks of extra life on top of the vanilla despawn.
     */
    private static final int ARROW_RANGE_EXTENSION_TICKS = (int) ((ARROW_RANGE_MULTIPLIER - 1.0D)
            * VANILLA_ARROW_DESPAWN_TICKS);
    private static final int ARROW_BEAM_LIFETIME_TICKS = 6;
    /**
     * A new segment every 2 ticks with a 3-tick lifetime means each segment is still alive when
     * the next one is spawned.
     */
    private static final int COLD_BEAM_REFRESH_INTERVAL_TICKS = 2;
    private static final int COLD_BEAM_SEGMENT_LIFETIME_TICKS = 3;
    private static final int MARK_PARTICLE_INTERVAL_TICKS = 4;
    /**
     * The highlight lasts three refresh intervals, so it stays on continuously while refreshes
     * keep coming and runs out within 24 ticks after they stop.
     */
    private static final int MARK_HIGHLIGHT_REFRESH_TICKS = 8;
    private static final int MARK_HIGHLIGHT_DURATION_TICKS = 24;
    private static final int MARK_RING_COUNT = 3;
    private static final int MARK_RING_POINTS = 6;
    private static final int MARK_HELIX_POINTS = 6;
    private static final int MARK_GROUND_POINTS = 12;
    private static final int MARK_GROUND_INTERVAL_TICKS = 6;
    /**
     * Scoreboard team that marked targets are moved into; the name is also used to tell whether a
     * target is still in that team when the highlight is undone.
     */
    private static final String MARK_HIGHLIGHT_TEAM = "snf_cold_mark";
    private static final int COLD_RING_POINTS = 40;
    private static final ParticleOptions FROST_DUST = new DustParticleOptions(new Vector3f(
            0.58F,
            0.92F,
            1.0F
    ), 0.86F);
    private static final ParticleOptions FROST_CORE = new DustParticleOptions(new Vector3f(
            0.92F,
            1.0F,
            1.0F
    ), 0.54F);

    /**
     * Keyed by arrow UUID; entries are added on spawn and removed on block impact, once the arrow
     * is gone or dead, or at server stop.
     */
    private static final Map<UUID, ColdArrowContext> ACTIVE_ARROWS = new ConcurrentHashMap<>();
    /**
     * Keyed by target UUID, so a target holds at most one mark; entries leave on expiry, on death,
     * when the beams end, or at server stop.
     */
    private static final Map<UUID, ColdMark> MARKED_TARGETS = new ConcurrentHashMap<>();
    /**
     * Keyed by target UUID; applyColdArrowHit checks this map so a target never has two beam
     * groups at once.
     */
    private static final Map<UUID, ColdBeamGroup> ACTIVE_COLD_BEAMS = new ConcurrentHashMap<>();

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only arrows newly added to a server level, not loaded from disk, and owned by a server
        // player are considered; anything else passes through untouched.
        if (event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof AbstractArrow arrow)
                || !arrow.m_36795_()
                || !(arrow.m_19749_() instanceof ServerPlayer owner)) {
            return;
        }

        // The main hand is checked before the offhand, and an empty stack means neither hand
        // carries the enchantment.
        ItemStack crossbow = findEnchantedCrossbow(owner);

        if (crossbow.m_41619_()) {
            return;
        }

        double maxAttackDamage = owner.m_21133_(Attributes.f_22281_);
        // Example: an attribute value of 1.0 gives (10 + 1) * 10 = 110, used both as the arrow's
        // base damage and as the beam damage stored in the context.
        double arrowDamage = (ARROW_DAMAGE_BONUS + maxAttackDamage) * ARROW_DAMAGE_MULTIPLIER;

        CompoundTag data = arrow.getPersistentData();
        data.m_128379_(ARROW_TAG, true);
        data.m_128347_(ARROW_DAMAGE_TAG, arrowDamage);
        arrow.m_36781_((float) arrowDamage);
        arrow.m_36767_((byte) 127);
        // Negative life delays the vanilla despawn so the arrow travels further
        arrow.f_36697_ = -ARROW_RANGE_EXTENSION_TICKS;
        arrow.m_20242_(true);
        Vec3 velocity = arrow.m_20184_();
        // beamSpeed is the launch speed times four, taken before the velocity is scaled, and
        // processArrowBeams pins the arrow to this speed every tick.
        double beamSpeed = velocity.m_82553_() * ARROW_SPEED_MULTIPLIER;

        // Scaling is skipped for an arrow launched with a squared speed of 0.0001 or less;
        // beamSpeed is then near zero, and the tick rescale skips arrows slower than 0.0001 as
        // well.
        if (velocity.m_82556_() > 0.0001D) {
            arrow.m_20256_(velocity.m_82490_(ARROW_SPEED_MULTIPLIER));
        }

        arrow.m_6842_(true);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;

        // The context starts at the arrow's spawn position, so the first tick draws and sweeps a
        // beam from the launch point.
        ACTIVE_ARROWS.put(arrow.m_20148_(), new ColdArrowContext(
                level,
                owner.m_20148_(),
                arrow.m_20148_(),
                maxAttackDamage,
                arrowDamage,
                beamSpeed,
                arrow.m_20182_()
        ));

        // The shot sound plays at the owner's position, not at the arrow's.
        level.m_6263_(null, owner.m_20185_(), owner.m_20186_(), owner.m_20189_(),
                ModSounds.COLD_SKY_SHOT.get(), SoundSource.PLAYERS, 1.2F, 0.82F);
    }

    /**
     * Runs last and even for canceled events, so the impact result it sets overrides whatever
     * earlier handlers chose for these arrows.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow)
                || !(arrow.m_9236_() instanceof ServerLevel level)
                || !arrow.getPersistentData().m_128471_(ARROW_TAG)) {
            return;
        }

        HitResult hit = event.getRayTraceResult();
        // Entity hits are skipped so the arrow keeps flying; entities take damage only from the
        // beam sweep in damageArrowBeamTargets.
        if (hit.m_6662_() == HitResult.Type.ENTITY) {
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
            return;
        }
        if (hit.m_6662_() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult blockHit)) {
            return;
        }

        // On a block hit the arrow stops there without dealing impact damage.
        event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
        // Removing the context first keeps the tick loop from sweeping this arrow again; if the
        // context is already gone, the arrow is still discarded but no final beam is drawn.
        ColdArrowContext context = ACTIVE_ARROWS.remove(arrow.m_20148_());

        if (context != null) {
            Vec3 previous = context.previousPosition();
            Vec3 impact = blockHit.m_82450_();
            // The final segment runs from the last recorded position to the exact hit point, which
            // covers the part of the tick that the tick loop has not swept.
            EnergyBeamSegmentEntity.spawnCold(
                    level,
                    previous,
                    impact,
                    (float) ARROW_BEAM_RADIUS,
                    ARROW_BEAM_LIFETIME_TICKS
            );
            spawnArrowBeamParticles(level, previous, impact);
            damageArrowBeamTargets(level, context, previous, impact);
            spawnArrowImpact(level, impact);
        }

        // Discarded on every block hit, so the arrow never stays lodged in the block.
        arrow.m_146870_();
    }

    /**
     * Cancels any hurt event whose direct source entity is a tagged arrow on a server level, at
     * highest priority so later handlers see it already canceled; the beam damage sources built in
     * this class never carry the arrow, so this check does not block them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLivingHurt(LivingHurtEvent event) {
        Entity directEntity = event.getSource().m_7640_();

        if (directEntity instanceof AbstractArrow arrow
                && arrow.getPersistentData().m_128471_(ARROW_TAG)
                && event.getEntity().m_9236_() instanceof ServerLevel) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Highlights are restored while the server is still reachable, so no target stays on the
        // highlight team or keeps the mark's effect; after that, all three maps are emptied.
        for (ColdMark mark : MARKED_TARGETS.values()) {
            restoreMarkHighlight(event.getServer(), mark.highlight());
        }
        MARKED_TARGETS.clear();
        ACTIVE_COLD_BEAMS.clear();
        ACTIVE_ARROWS.clear();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Does its work once per tick, in the END phase, and only while m_130010_ reports true for
        // the server.
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }

        // Arrows run first so that marks and beam groups created by this tick's hits are processed
        // in the same tick.
        processArrowBeams();
        processMarks();
        processColdBeams();
    }

    private static void processArrowBeams() {
        // Removal goes through the iterator of the concurrent map, which ConcurrentHashMap allows
        // during iteration without a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, ColdArrowContext>> iterator = ACTIVE_ARROWS.entrySet().iterator();

        while (iterator.hasNext()) {
            ColdArrowContext context = iterator.next().getValue();
            Entity entity = context.level().m_8791_(context.arrowId());

            // A missing or dead arrow ends tracking; the final segment of a block hit, if there
            // was one, was already drawn by onProjectileImpact.
            if (!(entity instanceof AbstractArrow arrow) || !arrow.m_6084_()) {
                iterator.remove();
                continue;
            }

            Vec3 velocity = arrow.m_20184_();
            double currentSpeed = velocity.m_82553_();
            // Rescales to beamSpeed every tick. For example, a current speed of 2.5 with a
            // beamSpeed of 12 is scaled by 4.8, which undoes any slowdown since the last tick.
            if (currentSpeed > 0.0001D) {
                arrow.m_20256_(velocity.m_82490_(context.beamSpeed() / currentSpeed));
            }

            Vec3 current = arrow.m_20182_();
            Vec3 previous = context.previousPosition();

            // Sweeps from the previous position to the current one, then advances
            // previousPosition; without that update the same stretch would be swept again,
            // although hitEntityIds would still stop repeat damage.
            damageArrowBeamTargets(context.level(), context, previous, current);
            EnergyBeamSegmentEntity.spawnCold(
                    context.level(),
                    previous,
                    current,
                    (float) ARROW_BEAM_RADIUS,
                    ARROW_BEAM_LIFETIME_TICKS
            );
            spawnArrowBeamParticles(context.level(), previous, current);
            context.updatePosition(current);
        }
    }

    private static void processMarks() {
        Iterator<Map.Entry<UUID, ColdMark>> iterator = MARKED_TARGETS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, ColdMark> entry = iterator.next();
            ColdMark mark = entry.getValue();
            ServerLevel level = mark.level();
            MinecraftServer server = level.m_7654_();
            long now = level.m_46467_();

            // Expired marks, and any mark whose server is missing or not running, are dropped; the
            // highlight is restored only when the server can still be reached.
            if (server == null || !server.m_130010_() || now >= mark.expiresAt()) {
                if (server != null && server.m_130010_()) {
                    restoreMarkHighlight(server, mark.highlight());
                }
                iterator.remove();
                continue;
            }

            Entity entity = level.m_8791_(entry.getKey());
            // A target that is missing or dead ends the mark and has its highlight restored.
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) {
                restoreMarkHighlight(server, mark.highlight());
                iterator.remove();
                continue;
            }

            // Both steps key off the level's game time, so the indicator is drawn on every 4th
            // tick and the highlight is renewed on every 8th.
            if (now % MARK_PARTICLE_INTERVAL_TICKS == 0L) {
                spawnMarkIndicator(level, target);
            }
            if (now % MARK_HIGHLIGHT_REFRESH_TICKS == 0L) {
                refreshMarkHighlight(target);
            }
        }
    }

    private static void processColdBeams() {
        Iterator<Map.Entry<UUID, ColdBeamGroup>> iterator = ACTIVE_COLD_BEAMS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, ColdBeamGroup> entry = iterator.next();
            ColdBeamGroup group = entry.getValue();
            ServerLevel level = group.level();
            MinecraftServer server = level.m_7654_();
            // Every exit path here also removes the target's mark through removeMark, so a
            // consumed mark does not outlive its beams.
            if (server == null || !server.m_130010_()) {
                removeMark(level, entry.getKey());
                iterator.remove();
                continue;
            }

            Entity entity = level.m_8791_(group.targetId());
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) {
                removeMark(level, entry.getKey());
                iterator.remove();
                continue;
            }

            long now = level.m_46467_();
            // At endTick the group finishes with particles and a sound before any damage check for
            // that tick, which is why no damage round falls on the last tick.
            if (now >= group.endTick()) {
                removeMark(level, entry.getKey());
                spawnColdBeamFinish(level, target);
                level.m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                        target.m_20189_(), ModSounds.COLD_SKY_FINISH.get(), SoundSource.PLAYERS,
                        1.0F, 1.35F);
                iterator.remove();
                continue;
            }

            // The origins stay fixed while each end is recomputed toward the target's current
            // center, so the beams swing to follow a moving target.
            Vec3 targetPosition = target.m_20191_().m_82399_();
            for (Vec3 start : group.starts()) {
                Vec3 end = fixedColdBeamEnd(start, targetPosition);
                if (now % COLD_BEAM_REFRESH_INTERVAL_TICKS == 0L) {
                    EnergyBeamSegmentEntity.spawnCold(
                            level,
                            start,
                            end,
                            (float) COLD_BEAM_RADIUS,
                            COLD_BEAM_SEGMENT_LIFETIME_TICKS
                    );
                }
                spawnColdRing(level, start, end);
                spawnColdBeamParticles(level, start, end);
            }

            // Visuals are drawn every tick, but damage waits for nextDamageTick.
            if (now < group.nextDamageTick()) {
                continue;
            }

            // The owner is looked up on each damage round; if it is absent, damage still applies
            // with an ownerless source and without owner-based filtering.
            LivingEntity owner = getOwner(level, group.ownerId());
            for (Vec3 start : group.starts()) {
                Vec3 end = fixedColdBeamEnd(start, targetPosition);
                damageColdBeamTargets(level, owner, group.damage(), start, end);
            }
            // The next round is scheduled 4 ticks after the current tick.
            group.scheduleNextDamage(now + COLD_BEAM_DAMAGE_INTERVAL_TICKS);
        }
    }

    private static void damageColdBeamTargets(ServerLevel level, LivingEntity owner, double damage,
                                              Vec3 start, Vec3 end) {
        // A zero-length beam has nothing to sweep.
        if (start.m_82557_(end) < 0.0001D) {
            return;
        }

        // The broad search box is the beam's bounding box grown by the radius plus 1; each victim
        // is then checked exactly below.
        AABB search = new AABB(start, end).m_82400_(COLD_BEAM_RADIUS + 1.0D);
        // With no owner, only captured pets and entities for which m_20147_ is true are filtered
        // out; with an owner, isDamageTarget also excludes the owner and entities for which
        // m_5833_ is true.
        List<LivingEntity> victims = level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6084_()
                        && !CatchemallCompat.isCapturedPet(entity)
                        && !entity.m_20147_()
                        && (owner == null || isDamageTarget(entity, owner.m_20148_())));

        DamageSource source = createColdBeamDamageSource(level, owner);

        for (LivingEntity victim : victims) {
            // Exact test: the segment must cross the victim's box grown by the 0.4 beam radius.
            if (victim.m_20191_().m_82400_(COLD_BEAM_RADIUS).m_82371_(start, end).isEmpty()) {
                continue;
            }

            victim.f_19802_ = 0;
            victim.f_20916_ = 0;
            // The extra effects and particles are applied only when the damage call returns true.
            if (victim.m_6469_(source, (float) damage)) {
                // Takes the larger of the current value and 120, so a higher value that is already
                // set is kept.
                victim.m_146917_(Math.max(victim.m_146888_(), 120));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                        16, 4, false, false, false));
                spawnColdImpact(level, victim);
            }
        }
    }

    private static DamageSource createColdBeamDamageSource(ServerLevel level, Entity owner) {
        Holder<DamageType> damageType = level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(COLD_SKY_BEAM_DAMAGE);
        // With an owner, the owner is both the direct and the causing entity of the source;
        // without one, the source names neither.
        return owner == null ? new DamageSource(damageType) : new DamageSource(damageType, owner, owner);
    }

    private static void triggerColdBeam(ServerLevel level, LivingEntity target,
                                        ColdArrowContext context, long now) {
        LivingEntity owner = getOwner(level, context.ownerId());
        // Uses the owner's live attribute value when the owner is present and otherwise the value
        // captured at shot time. For example, 1.0 gives (1 + 1) * 5 = 10 damage per beam per
        // round.
        double maxAttackDamage = owner == null ? context.maxAttackDamage() : owner.m_21133_(Attributes.f_22281_);
        double damage = (COLD_BEAM_DAMAGE_BONUS + maxAttackDamage) * COLD_BEAM_DAMAGE_MULTIPLIER;
        Vec3 targetCenter = target.m_20191_().m_82399_();
        List<Vec3> starts = new ArrayList<>(COLD_BEAM_COUNT);

        for (int index = 0; index < COLD_BEAM_COUNT; index++) {
            // Each of the three origins is drawn independently, so two of them can land close
            // together.
            starts.add(randomColdBeamOrigin(level, targetCenter));
        }

        // The first damage round is 4 ticks away, while the beams drawn below appear at once.
        ACTIVE_COLD_BEAMS.put(target.m_20148_(), new ColdBeamGroup(
                level,
                context.ownerId(),
                target.m_20148_(),
                List.copyOf(starts),
                damage,
                now + COLD_BEAM_DURATION_TICKS,
                now + COLD_BEAM_DAMAGE_INTERVAL_TICKS
        ));
        // As with beam hits, the value is raised to at least 160 and never lowered.
        target.m_146917_(Math.max(target.m_146888_(), 160));
        // The effect runs 60 ticks, which is 20 past the beam duration.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                COLD_BEAM_DURATION_TICKS + 20, 5, false, false, false));
        for (Vec3 start : starts) {
            Vec3 end = fixedColdBeamEnd(start, targetCenter);
            EnergyBeamSegmentEntity.spawnCold(
                    level,
                    start,
                    end,
                    (float) COLD_BEAM_RADIUS,
                    COLD_BEAM_SEGMENT_LIFETIME_TICKS
            );
            spawnColdRing(level, start, end);
        }
        spawnMarkBurst(level, target);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.COLD_SKY_TRIGGER.get(), SoundSource.PLAYERS, 1.8F, 0.74F);
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                ModSounds.COLD_SKY_BEAM.get(), SoundSource.PLAYERS, 1.35F, 0.82F);
    }

    private static void damageArrowBeamTargets(ServerLevel level, ColdArrowContext context,
                                               Vec3 start, Vec3 end) {
        for (LivingEntity victim : findArrowBeamHits(level, context, start, end)) {
            // The victim is recorded before the damage call, so this arrow tries to damage each
            // entity only once, even when that damage fails.
            context.markEntityHit(victim.m_20148_());
            victim.f_19802_ = 0;
            // A fresh damage source is built for each victim because the non-player case names the
            // victim.
            if (victim.m_6469_(createArrowDamageSource(level, context.ownerId(), victim),
                    (float) context.arrowDamage())) {
                spawnColdImpact(level, victim);
                // Marking or triggering follows only hits that actually landed.
                applyColdArrowHit(level, victim, context, level.m_46467_());
            }
        }
    }

    private static List<LivingEntity> findArrowBeamHits(ServerLevel level, ColdArrowContext context,
                                                        Vec3 start, Vec3 end) {
        if (start.m_82557_(end) < 0.0001D) {
            return List.of();
        }

        // The broad box grows by 0.8, then the exact test uses each candidate's box grown by the
        // 0.3 beam radius.
        AABB search = new AABB(start, end).m_82400_(0.8D);
        // Candidates exclude the owner, captured pets, entities for which m_20147_ or m_5833_ is
        // true, and anything this arrow has already hit.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, search,
                entity -> entity.m_6084_()
                        && !entity.m_20147_()
                        && isDamageTarget(entity, context.ownerId())
                        && !context.hasHitEntity(entity.m_20148_()));
        List<LivingEntity> hits = new ArrayList<>();
        for (LivingEntity candidate : candidates) {
            if (candidate.m_20191_().m_82400_(ARROW_BEAM_RADIUS).m_82371_(start, end).isPresent()) {
                hits.add(candidate);
            }
        }
        return hits;
    }

    private static DamageSource createArrowDamageSource(ServerLevel level, UUID ownerId, LivingEntity target) {
        Entity owner = level.m_8791_(ownerId);
        // There are three cases: a player owner gets a source built from the player alone, a
        // non-player owner gets one built from the victim and the owner, and an owner not found in
        // the level gets an ownerless source.
        if (owner instanceof Player player) {
            return level.m_269111_().m_269075_(player);
        }
        return owner == null
                ? level.m_269111_().m_269425_()
                : level.m_269111_().m_269104_(target, owner);
    }

    private static void applyColdArrowHit(ServerLevel level, LivingEntity victim,
                                          ColdArrowContext context, long now) {
        ColdMark mark = MARKED_TARGETS.get(victim.m_20148_());

        // A mark from another level is ignored here and then replaced by the put below.
        if (mark != null && mark.level() == level) {
            // Inside the mark window, only the first follow-up hit with no active beams triggers
            // them, and later hits on a consumed mark do nothing.
            if (now < mark.expiresAt()) {
                // A second hit on a marked target consumes the mark and calls down the beams
                if (!mark.consumed() && !ACTIVE_COLD_BEAMS.containsKey(victim.m_20148_())) {
                    mark.markConsumed(now);
                    triggerColdBeam(level, victim, context, now);
                }
                return;
            }

            // An expired mark that the tick loop has not yet removed is taken out, its highlight
            // restored, and a fresh mark put in its place.
            MARKED_TARGETS.remove(victim.m_20148_(), mark);
            restoreMarkHighlight(level.m_7654_(), mark.highlight());
        }

        // A new mark lasts 600 ticks from this hit; for example, a hit at game time 1000 expires
        // at 1600.
        MarkHighlight highlight = applyMarkHighlight(level, victim);
        MARKED_TARGETS.put(victim.m_20148_(), new ColdMark(
                level,
                context.ownerId(),
                now + MARK_DURATION_TICKS,
                highlight
        ));
        spawnMarkBurst(level, victim);
        level.m_6263_(null, victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.7D,
                victim.m_20189_(), ModSounds.COLD_SKY_MARK.get(), SoundSource.PLAYERS, 0.9F, 1.18F);
    }

    private static Vec3 randomColdBeamOrigin(ServerLevel level, Vec3 center) {
        // y is uniform in [-1, 1] and the angle uniform around the circle, which gives a uniformly
        // random direction. For example, y = 0.6 and angle 0 give horizontal 0.8 and an offset of
        // (8, 6, 0).
        double y = level.f_46441_.m_188500_() * 2.0D - 1.0D;
        double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
        // Math.max keeps a tiny negative value from rounding out of the square root when y is
        // close to ±1.
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        return center.m_82520_(
                Math.cos(angle) * horizontal * COLD_BEAM_ORIGIN_DISTANCE,
                y * COLD_BEAM_ORIGIN_DISTANCE,
                Math.sin(angle) * horizontal * COLD_BEAM_ORIGIN_DISTANCE
        );
    }

    private static Vec3 fixedColdBeamEnd(Vec3 start, Vec3 targetCenter) {
        // The end is the start plus 20 blocks toward the target center; if the start and the
        // center coincide, the beam points straight up.
        Vec3 direction = targetCenter.m_82546_(start);
        if (direction.m_82556_() < 0.0001D) {
            direction = new Vec3(0.0D, 1.0D, 0.0D);
        }
        return start.m_82549_(direction.m_82541_().m_82490_(COLD_BEAM_LENGTH));
    }

    private static void spawnColdRing(ServerLevel level, Vec3 center, Vec3 end) {
        Vec3 delta = end.m_82546_(center);
        if (delta.m_82556_() < 0.0001D) {
            return;
        }

        Vec3 direction = delta.m_82541_();
        // The helper axis switches to X when the direction is almost vertical, so the cross
        // products below never come from nearly parallel vectors.
        Vec3 helper = Math.abs(direction.f_82480_) > 0.92D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(0.0D, 1.0D, 0.0D);
        // normalA and normalB are perpendicular to the beam and to each other, and they span the
        // plane of the ring of radius 1.85 drawn around the start.
        Vec3 normalA = direction.m_82537_(helper).m_82541_();
        Vec3 normalB = direction.m_82537_(normalA).m_82541_();
        double radius = 1.85D;

        for (int index = 0; index < COLD_RING_POINTS; index++) {
            double angle = Math.PI * 2.0D * index / COLD_RING_POINTS;
            Vec3 point = center
                    .m_82549_(normalA.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(normalB.m_82490_(Math.sin(angle) * radius));
            sendParticle(level, ModParticles.COLD_SKY.get(), point, Vec3.f_82478_);
            // Every even index also gets a core particle, which is 20 of the 40 points.
            if ((index & 1) == 0) {
                sendParticle(level, FROST_CORE, point, Vec3.f_82478_);
            }
        }
    }

    private static void spawnMarkIndicator(ServerLevel level, LivingEntity target) {
        double centerX = target.m_20185_();
        double centerZ = target.m_20189_();
        double baseY = target.m_20186_();
        // The minimums keep small targets readable; for example, a width of 0.6 gives a radius of
        // max(0.62, 0.6 * 0.82 + 0.24) = 0.732.
        double height = Math.max(0.9D, target.m_20206_());
        double radius = Math.max(0.62D, target.m_20205_() * 0.82D + 0.24D);
        long time = level.m_46467_();

        for (int ring = 0; ring < MARK_RING_COUNT; ring++) {
            // The three rings sit at 22%, 50% and 78% of the height, and the middle one is wider
            // (1.12x) and turns the other way.
            double ringRadius = radius * (ring == 1 ? 1.12D : 0.94D);
            double ringY = baseY + height * (0.22D + ring * 0.28D);
            double direction = (ring & 1) == 0 ? 1.0D : -1.0D;
            // Rotation grows with game time, so the rings spin across successive draws, and the
            // ring * 0.73 offset keeps them out of phase with each other.
            double rotation = time * (0.075D + ring * 0.018D) * direction + ring * 0.73D;

            for (int index = 0; index < MARK_RING_POINTS; index++) {
                double angle = Math.PI * 2.0D * index / MARK_RING_POINTS + rotation;
                Vec3 point = new Vec3(
                        centerX + Math.cos(angle) * ringRadius,
                        ringY + Math.sin(angle * 3.0D + rotation) * 0.035D,
                        centerZ + Math.sin(angle) * ringRadius
                );
                sendParticle(level, markParticle(index), point, Vec3.f_82478_);
            }
        }

        // Six helix points are spread over two full turns (4π) from bottom to top; index 0 sits at
        // progress 0.5 / 6 ≈ 0.083.
        double helixRotation = time * 0.19D;
        for (int index = 0; index < MARK_HELIX_POINTS; index++) {
            double progress = (index + 0.5D) / MARK_HELIX_POINTS;
            double angle = helixRotation + progress * Math.PI * 4.0D;
            Vec3 point = new Vec3(
                    centerX + Math.cos(angle) * radius * 1.03D,
                    baseY + 0.12D + progress * (height - 0.24D),
                    centerZ + Math.sin(angle) * radius * 1.03D
            );
            sendParticle(level, markParticle(index), point, Vec3.f_82478_);
        }

        // The ground circle appears only on ticks divisible by 6, and since this method is called
        // only on ticks divisible by 4, that means every 12th tick.
        if (time % MARK_GROUND_INTERVAL_TICKS == 0L) {
            double groundRadius = radius + 0.22D;
            double groundRotation = time * 0.024D;
            for (int index = 0; index < MARK_GROUND_POINTS; index++) {
                double angle = Math.PI * 2.0D * index / MARK_GROUND_POINTS + groundRotation;
                Vec3 point = new Vec3(
                        centerX + Math.cos(angle) * groundRadius,
                        baseY + 0.045D,
                        centerZ + Math.sin(angle) * groundRadius
                );
                sendParticle(level, markParticle(index), point, Vec3.f_82478_);
            }
        }
    }

    private static ParticleOptions markParticle(int index) {
        // Alternates between the two particle types by index parity.
        return (index & 1) == 0 ? ModParticles.COLD_SKY_MARK.get() : ModParticles.COLD_SKY_MARK_WHITE.get();
    }

    private static void spawnMarkBurst(ServerLevel level, LivingEntity target) {
        Vec3 center = target.m_20191_().m_82399_();
        double radius = Math.max(0.55D, target.m_20205_() * 0.8D + 0.3D);

        for (int index = 0; index < MARK_GROUND_POINTS; index++) {
            double angle = Math.PI * 2.0D * index / MARK_GROUND_POINTS;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            // Each of the 12 particles moves outward from its ring point at speed 0.08 with a
            // slight upward tilt.
            Vec3 velocity = new Vec3(Math.cos(angle), 0.08D, Math.sin(angle)).m_82490_(0.08D);
            sendParticle(level, markParticle(index), point, velocity);
        }
    }

    private static void spawnArrowBeamParticles(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();

        if (length < 0.001D) {
            return;
        }

        Vec3 direction = delta.m_82490_(1.0D / length);
        // About 1.5 points per block with at least 2 intervals, and the inclusive loop adds one
        // more particle; a length of 4 gives ceil(6) = 6 intervals and 7 particles.
        int points = Math.max(2, (int) Math.ceil(length * 1.5D));

        for (int index = 0; index <= points; index++) {
            Vec3 point = start.m_165921_(end, (double) index / points);
            // Sent to each player with the long-distance flag set, so the trail is shown beyond
            // the normal particle range.
            sendLongDistanceParticle(level, ModParticles.COLD_SKY.get(), point, Vec3.f_82478_);
            if ((index & 1) == 0) {
                sendLongDistanceParticle(level, ParticleTypes.f_175821_, point, direction.m_82490_(0.03D));
            }
        }
    }

    private static void spawnColdBeamParticles(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();

        if (length < 0.001D) {
            return;
        }

        Vec3 direction = delta.m_82490_(1.0D / length);
        // A 20-block beam gives ceil(16) = 16 intervals and 17 particles, drifting along the beam
        // at speeds that cycle through 0.015, 0.027 and 0.039.
        int points = Math.max(3, (int) Math.ceil(length * 0.8D));

        for (int index = 0; index <= points; index++) {
            Vec3 point = start.m_165921_(end, (double) index / points);
            sendParticle(level, ParticleTypes.f_175821_, point,
                    direction.m_82490_(0.015D + (index % 3) * 0.012D));
        }
    }

    private static void spawnColdImpact(ServerLevel level, LivingEntity target) {
        Vec3 center = target.m_20191_().m_82399_();

        // Nine particles leave the target's center, fanned evenly around the vertical axis.
        for (int index = 0; index < 9; index++) {
            double angle = Math.PI * 2.0D * index / 9.0D;
            Vec3 velocity = new Vec3(Math.cos(angle), 0.35D, Math.sin(angle)).m_82490_(0.09D);
            sendParticle(level, FROST_DUST, center, velocity);
        }
    }

    private static void spawnColdBeamFinish(ServerLevel level, LivingEntity target) {
        Vec3 center = target.m_20191_().m_82399_();

        for (int index = 0; index < 18; index++) {
            double angle = Math.PI * 2.0D * index / 18.0D;
            // 18 points on a circle of radius 1.2, bobbing up and down twice around it by up to
            // 0.35.
            double yOffset = Math.sin(angle * 2.0D) * 0.35D;
            Vec3 point = center.m_82520_(Math.cos(angle) * 1.2D, yOffset, Math.sin(angle) * 1.2D);
            sendParticle(level, ModParticles.COLD_SKY.get(), point, Vec3.f_82478_);
        }
    }

    private static void spawnArrowImpact(ServerLevel level, Vec3 center) {
        // 14 frost particles spread outward from the impact point, followed by the finish sound at
        // the same spot.
        for (int index = 0; index < 14; index++) {
            double angle = Math.PI * 2.0D * index / 14.0D;
            Vec3 velocity = new Vec3(Math.cos(angle), 0.18D, Math.sin(angle)).m_82490_(0.11D);
            sendParticle(level, FROST_DUST, center, velocity);
        }

        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                ModSounds.COLD_SKY_FINISH.get(), SoundSource.PLAYERS, 0.8F, 1.15F);
    }

    private static ItemStack findEnchantedCrossbow(ServerPlayer owner) {
        ItemStack mainHand = owner.m_21205_();
        if (isColdSkyCrossbow(mainHand)) {
            return mainHand;
        }

        ItemStack offhand = owner.m_21206_();
        return isColdSkyCrossbow(offhand) ? offhand : ItemStack.f_41583_;
    }

    private static boolean isColdSkyCrossbow(ItemStack stack) {
        // Any positive level of the enchantment counts.
        return !stack.m_41619_()
                && EnchantmentHelper.getTagEnchantmentLevel(
                ModEnchantments.COLD_SKY_CROSSBOW_GOD_TECHNIQUE.get(), stack) > 0;
    }

    private static boolean isDamageTarget(LivingEntity entity, UUID ownerId) {
        // Captured pets are never targets; otherwise the owner and entities for which m_5833_ is
        // true are excluded.
        if (CatchemallCompat.isCapturedPet(entity)) {
            return false;
        }

        return !entity.m_20148_().equals(ownerId) && !entity.m_5833_();
    }

    private static LivingEntity getOwner(ServerLevel level, UUID ownerId) {
        Entity entity = level.m_8791_(ownerId);
        // Returns null when the owner is not loaded in this level or is not a living entity, and
        // callers treat null as ownerless.
        return entity instanceof LivingEntity living ? living : null;
    }

    private static MarkHighlight applyMarkHighlight(ServerLevel level, LivingEntity target) {
        MinecraftServer server = level.m_7654_();
        String scoreboardName = target.m_6302_();
        // The existing effect is captured before refreshMarkHighlight replaces it, so it can be
        // restored later.
        MobEffectInstance previousGlowing = target.m_21124_(MobEffects.f_19619_);
        String previousTeamName = null;

        if (server != null) {
            Scoreboard scoreboard = server.m_129896_();
            PlayerTeam currentTeam = scoreboard.m_83500_(scoreboardName);

            // Remember the original team so it can be restored when the mark ends
            if (currentTeam != null && !MARK_HIGHLIGHT_TEAM.equals(currentTeam.m_5758_())) {
                previousTeamName = currentTeam.m_5758_();
                // The entry leaves its current team first and then joins the highlight team below.
                scoreboard.m_6519_(scoreboardName, currentTeam);
            }

            // The highlight team is created on first use, and its color is set to blue on every
            // call.
            PlayerTeam highlightTeam = scoreboard.m_83489_(MARK_HIGHLIGHT_TEAM);
            if (highlightTeam == null) {
                highlightTeam = scoreboard.m_83492_(MARK_HIGHLIGHT_TEAM);
            }

            highlightTeam.m_83351_(ChatFormatting.BLUE);
            scoreboard.m_6546_(scoreboardName, highlightTeam);
        }

        // Applied even when no server is available, in which case only the effect is added and no
        // team is recorded.
        refreshMarkHighlight(target);

        return new MarkHighlight(
                level,
                target.m_20148_(),
                scoreboardName,
                previousTeamName,
                previousGlowing
        );
    }

    private static void refreshMarkHighlight(LivingEntity target) {
        // Each call applies a fresh 24-tick instance at amplifier 0 with ambient, particles and
        // icon all set to false.
        target.m_7292_(new MobEffectInstance(
                MobEffects.f_19619_,
                MARK_HIGHLIGHT_DURATION_TICKS,
                0,
                false,
                false,
                false
        ));
    }

    private static void restoreMarkHighlight(MinecraftServer server, MarkHighlight highlight) {
        if (server == null || highlight == null) {
            return;
        }

        Entity entity = highlight.level().m_8791_(highlight.targetId());
        if (entity instanceof LivingEntity target) {
            // The mark's effect is removed outright, and a copy of the instance held before the
            // mark is added back if there was one.
            target.m_21195_(MobEffects.f_19619_);
            if (highlight.previousGlowing() != null) {
                target.m_7292_(new MobEffectInstance(highlight.previousGlowing()));
            }
        }

        Scoreboard scoreboard = server.m_129896_();
        PlayerTeam currentTeam = scoreboard.m_83500_(highlight.scoreboardName());
        // Teams are restored only if the entry is still on the highlight team; if something moved
        // it elsewhere in the meantime, that team is left alone.
        if (currentTeam != null && MARK_HIGHLIGHT_TEAM.equals(currentTeam.m_5758_())) {
            scoreboard.m_6519_(highlight.scoreboardName(), currentTeam);

            if (highlight.previousTeamName() != null) {
                PlayerTeam previousTeam = scoreboard.m_83489_(highlight.previousTeamName());
                // If the previous team has since been removed, the entry is left without a team.
                if (previousTeam != null) {
                    scoreboard.m_6546_(highlight.scoreboardName(), previousTeam);
                }
            }
        }
    }

    private static void removeMark(ServerLevel level, UUID targetId) {
        ColdMark mark = MARKED_TARGETS.get(targetId);

        if (mark == null || mark.level() != level) {
            return;
        }

        // The two-argument remove succeeds only if the map still holds this same mark, so the
        // highlight is restored once even when another path has removed or replaced the mark.
        if (MARKED_TARGETS.remove(targetId, mark)) {
            restoreMarkHighlight(level.m_7654_(), mark.highlight());
        }
    }

    private static void sendParticle(ServerLevel level, ParticleOptions particle,
                                     Vec3 position, Vec3 velocity) {
        // Sends a single particle per call.
        level.m_8767_(particle,
                position.f_82479_, position.f_82480_, position.f_82481_, 1,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 0.0D);
    }

    private static void sendLongDistanceParticle(ServerLevel level, ParticleOptions particle,
                                                 Vec3 position, Vec3 velocity) {
        // Loops over every player in the level and sends the particle to each one individually.
        for (ServerPlayer player : level.m_6907_()) {
            level.m_8624_(player, particle, true,
                    position.f_82479_, position.f_82480_, position.f_82481_, 1,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 0.0D);
        }
    }

    /**
     * Per-arrow tracking state; only the hit set and previousPosition change, and
     * processArrowBeams advances the position every tick.
     */
    private static final class ColdArrowContext {
        private final ServerLevel level;
        private final UUID ownerId;
        private final UUID arrowId;
        /**
         * Fallback attack value for triggerColdBeam when the owner is not loaded.
         */
        private final double maxAttackDamage;
        private final double arrowDamage;
        private final double beamSpeed;
        /**
         * Entities this arrow's beam has already tried to damage, which holds each entity to one
         * hit per arrow.
         */
        private final Set<UUID> hitEntityIds = new HashSet<>();
        private Vec3 previousPosition;

        private ColdArrowContext(ServerLevel level, UUID ownerId, UUID arrowId,
                                 double maxAttackDamage, double arrowDamage, double beamSpeed,
                                 Vec3 previousPosition) {
            this.level = level;
            this.ownerId = ownerId;
            this.arrowId = arrowId;
            this.maxAttackDamage = maxAttackDamage;
            this.arrowDamage = arrowDamage;
            this.beamSpeed = beamSpeed;
            this.previousPosition = previousPosition;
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

        private boolean hasHitEntity(UUID entityId) {
            return hitEntityIds.contains(entityId);
        }

        private void markEntityHit(UUID entityId) {
            hitEntityIds.add(entityId);
        }

        private double maxAttackDamage() {
            return maxAttackDamage;
        }

        private double arrowDamage() {
            return arrowDamage;
        }

        private double beamSpeed() {
            return beamSpeed;
        }

        private Vec3 previousPosition() {
            return previousPosition;
        }

        private void updatePosition(Vec3 position) {
            previousPosition = position;
        }
    }

    /**
     * A target's mark: its expiry can only be pushed later, by markConsumed, and consumed never
     * resets, so one mark triggers beams at most once.
     */
    private static final class ColdMark {
        private final ServerLevel level;
        private final UUID ownerId;
        private final MarkHighlight highlight;
        private long expiresAt;
        private boolean consumed;

        private ColdMark(ServerLevel level, UUID ownerId, long expiresAt, MarkHighlight highlight) {
            this.level = level;
            this.ownerId = ownerId;
            this.expiresAt = expiresAt;
            this.highlight = highlight;
        }

        private ServerLevel level() {
            return level;
        }

        private UUID ownerId() {
            return ownerId;
        }

        private MarkHighlight highlight() {
            return highlight;
        }

        private long expiresAt() {
            return expiresAt;
        }

        private boolean consumed() {
            return consumed;
        }

        private void markConsumed(long now) {
            consumed = true;
            // Makes the mark outlast the 40-tick beams by 20 ticks. For example, consuming at tick
            // 1500 a mark that ends at 1540 pushes its expiry to 1560, though processColdBeams
            // removes the mark when the beams end anyway.
            expiresAt = Math.max(expiresAt, now + COLD_BEAM_DURATION_TICKS + 20L);
        }
    }

    /**
     * Snapshot needed to undo the highlight: previousTeamName is null when the target had no other
     * team or no server was available, and previousGlowing is null when there was no prior
     * instance of that effect.
     */
    private record MarkHighlight(
            ServerLevel level,
            UUID targetId,
            String scoreboardName,
            String previousTeamName,
            MobEffectInstance previousGlowing
    ) {
    }

    /**
     * One target's active beams; the origins are fixed at creation and nextDamageTick is the only
     * field that changes.
     */
    private static final class ColdBeamGroup {
        private final ServerLevel level;
        private final UUID ownerId;
        private final UUID targetId;
        private final List<Vec3> starts;
        private final double damage;
        private final long endTick;
        private long nextDamageTick;

        private ColdBeamGroup(ServerLevel level, UUID ownerId, UUID targetId, List<Vec3> starts,
                              double damage, long endTick, long nextDamageTick) {
            this.level = level;
            this.ownerId = ownerId;
            this.targetId = targetId;
            this.starts = starts;
            this.damage = damage;
            this.endTick = endTick;
            this.nextDamageTick = nextDamageTick;
        }

        private ServerLevel level() {
            return level;
        }

        private UUID ownerId() {
            return ownerId;
        }

        private UUID targetId() {
            return targetId;
        }

        private List<Vec3> starts() {
            return starts;
        }

        private int beamCount() {
            return starts.size();
        }

        private double damage() {
            return damage;
        }

        private long endTick() {
            return endTick;
        }

        private long nextDamageTick() {
            return nextDamageTick;
        }

        private void scheduleNextDamage(long tick) {
            this.nextDamageTick = tick;
        }
    }

}
