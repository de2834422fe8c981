/*
 * Tracks a stacking mark on living attackers that hit a wearer of a helmet with the apocalypse
 * armor god technique enchantment, and runs a timed cube-then-explosion sequence on marked
 * entities. Hurt events feed markOrIncrement and triggerTechnique, and the end-of-tick server
 * event drives processMarks and processTechniques, which refresh effects, expire marks, draw
 * particles and step each sequence through its phases. Shared state lives in three concurrent maps
 * keyed by entity UUID: marks, re-mark cooldowns and running sequences. A mark changes the
 * target's scoreboard team and effects, so removal goes through restoreMarkHighlight and
 * restoreMarkEffects, and server stop restores every mark and clears the roots held through
 * DeathGodDescentCombatHandler.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.compat.CatchemallCompat;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * The event methods are instance methods, but all state is static, so every instance of this class
 * shares the same three maps.
 */
public final class ApocalypseArmorGodCombatHandler {
    /**
     * A hit resets expiry to the current tick plus 200 rather than adding to the time left, so a
     * mark lasts 200 ticks after the most recent counted hit.
     */
    private static final int MARK_DURATION_TICKS = 200;
    /**
     * The first hit creates a mark at level 1, so the tenth counted hit inside the window reaches
     * this cap and fires the technique.
     */
    private static final int MAX_MARK_LEVEL = 10;
    /**
     * The effects are reapplied every 20 ticks but last 40, so each refresh lands before the
     * previous effect runs out.
     */
    private static final int MARK_EFFECT_REFRESH_TICKS = 20;
    private static final int MARK_EFFECT_DURATION_TICKS = 40;
    private static final int MARK_PARTICLE_INTERVAL_TICKS = 4;
    /**
     * Same overlap as the effects: the 24-tick glow is renewed every 8 ticks.
     */
    private static final int MARK_HIGHLIGHT_REFRESH_TICKS = 8;
    private static final int MARK_HIGHLIGHT_DURATION_TICKS = 24;
    /**
     * Written when a sequence ends, keyed by the former target, and checked in markOrIncrement
     * before any new mark is made.
     */
    private static final int MARK_REMARK_COOLDOWN_TICKS = 60;
    /**
     * Phase timeline in elapsed ticks: 0 to 39 full cube, 40 to 51 shrinking cube, 52 onward
     * explosion.
     */
    private static final int CUBE_HOLD_TICKS = 40;
    private static final int CUBE_SHRINK_TICKS = 12;
    private static final int CUBE_RENDER_INTERVAL_TICKS = 3;
    private static final double CUBE_PARTICLE_SPACING = 0.07D;
    private static final double CUBE_MIN_HALF_SIZE = 1.3D;
    /**
     * Frames go out one per tick. Damage lands at tick T, frames 1 to 12 at T to T+11, and since
     * the finish tick T+10 has passed by then, the sequence ends right after the twelfth frame.
     */
    private static final int EXPLOSION_STEPS = 12;
    private static final int EXPLOSION_STEP_INTERVAL_TICKS = 1;
    private static final int EXPLOSION_FINISH_DELAY_TICKS = 10;
    private static final double EXPLOSION_RADIUS = 5.0D;
    private static final int EXPLOSION_SHELL_PACKET_SIZE = 6;
    private static final int EXPLOSION_GROUND_PACKET_SIZE = 8;
    private static final double EXPLOSION_PARTICLE_SCALE = 0.5D;
    /**
     * Damage is 15 percent of the target's max health recorded at trigger time, with a floor of 1,
     * for example 40 gives 6.0.
     */
    private static final float DAMAGE_RATIO = 0.15F;
    /**
     * Compared squared in sendParticles, so the limit is 25600.
     */
    private static final double PARTICLE_VIEW_DISTANCE = 160.0D;
    /**
     * Scoreboard team that marked entities are moved into; its color is set to red each time a
     * mark is created.
     */
    private static final String MARK_HIGHLIGHT_TEAM = "snf_apocalypse_mark";

    /**
     * Dust colors for the mark rings, cube edges and explosion layers; the mark dust is the
     * smallest.
     */
    private static final ParticleOptions MARK_RED = new DustParticleOptions(new Vector3f(1.0F, 0.08F, 0.05F), 0.13F);
    private static final ParticleOptions MARK_WHITE = new DustParticleOptions(new Vector3f(1.0F, 0.86F, 0.82F), 0.13F);
    private static final ParticleOptions CUBE_RED = new DustParticleOptions(new Vector3f(1.0F, 0.06F, 0.03F), 0.30F);
    private static final ParticleOptions CUBE_WHITE = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 0.30F);
    private static final ParticleOptions EXPLOSION_RED =
            new DustParticleOptions(new Vector3f(1.0F, 0.04F, 0.02F), 0.32F);
    private static final ParticleOptions EXPLOSION_ORANGE =
            new DustParticleOptions(new Vector3f(1.0F, 0.34F, 0.04F), 0.28F);
    private static final ParticleOptions EXPLOSION_WHITE =
            new DustParticleOptions(new Vector3f(1.0F, 0.92F, 0.82F), 0.22F);

    /**
     * Keyed by the marked entity's UUID; each mark keeps its own level, so lookups in other levels
     * are rejected by the level comparisons below.
     */
    private static final Map<UUID, ApocalypseMark> MARKED_TARGETS = new ConcurrentHashMap<>();
    /**
     * Target UUID to the game tick before which that entity cannot be marked again.
     */
    private static final Map<UUID, Long> MARK_REMARK_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Keyed by target UUID, so each target has at most one running sequence; triggerTechnique
     * inserts with putIfAbsent to keep that rule.
     */
    private static final Map<UUID, ApocalypseSequence> ACTIVE_TECHNIQUES = new ConcurrentHashMap<>();

    /**
     * Highest priority with receiveCanceled means this runs even for hurt events another listener
     * cancelled. A hit on a marked entity can detonate it, and a hit on a helmet wearer marks the
     * attacker; the detonation check runs first.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // The ServerLevel cast below relies on this early return, which also drops zero or
        // negative damage.
        if (victim.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }

        Entity sourceEntity = event.getSource().m_7639_();
        // Self-damage and non-living or absent source entities are ignored.
        if (!(sourceEntity instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }

        ServerLevel level = (ServerLevel) victim.m_9236_();
        long now = level.m_46467_();
        // Any living attacker can detonate a marked entity, not only the helmet wearer;
        // triggerTechnique rechecks level and expiry itself.
        if (MARKED_TARGETS.containsKey(victim.m_20148_())) {
            triggerTechnique(level, victim, attacker, now);
        }

        // Only attackers that pass isEnemyAttacker are marked, and only when the victim has the
        // enchanted helmet.
        if (hasApocalypseHelmet(victim) && isEnemyAttacker(attacker, victim)) {
            markOrIncrement(level, attacker, victim, now);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase, and only while the server check passes.
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }
        processMarks();
        processTechniques();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Restoring before clear leaves no entity in the highlight team or holding the mark
        // effects after shutdown.
        for (ApocalypseMark mark : MARKED_TARGETS.values()) {
            restoreMarkHighlight(event.getServer(), mark.highlight());
            restoreMarkEffects(mark);
        }
        MARKED_TARGETS.clear();
        MARK_REMARK_COOLDOWNS.clear();

        for (ApocalypseSequence sequence : ACTIVE_TECHNIQUES.values()) {
            // Each sequence's roots are keyed by its own random source id, so this releases only
            // roots placed by this handler.
            DeathGodDescentCombatHandler.clearRoots(sequence.sourceId());
        }
        ACTIVE_TECHNIQUES.clear();
    }

    /**
     * Attackers already under a running sequence or a cooldown are ignored. A mark from another
     * level or one past expiry is removed with full restoration and replaced by a fresh level-1
     * mark; otherwise the level goes up by one and expiry resets.
     */
    private static void markOrIncrement(ServerLevel level, LivingEntity attacker, LivingEntity wearer, long now) {
        if (ACTIVE_TECHNIQUES.containsKey(attacker.m_20148_())) {
            return;
        }
        Long cooldownUntil = MARK_REMARK_COOLDOWNS.get(attacker.m_20148_());
        if (cooldownUntil != null) {
            if (now < cooldownUntil) {
                return;
            }
            // The two-argument remove deletes only if the entry still holds this value, so a
            // cooldown rewritten in between survives.
            MARK_REMARK_COOLDOWNS.remove(attacker.m_20148_(), cooldownUntil);
        }

        ApocalypseMark mark = MARKED_TARGETS.get(attacker.m_20148_());
        // processMarks only drops expired marks once per tick, so a hit can still find a mark
        // whose expiry has passed; it is replaced, not incremented.
        if (mark != null && (mark.level() != level || now >= mark.expiresAt())) {
            removeMark(level, attacker.m_20148_());
            mark = null;
        }

        if (mark == null) {
            // The constructor snapshots the entity's current previousSlow and previousWither
            // effects before applyMarkEffects below overwrites them, and restoreMarkEffects puts
            // those snapshots back; reversing these steps would record the mark's own effects.
            MarkHighlight highlight = applyMarkHighlight(level, attacker);
            mark = new ApocalypseMark(level, now + MARK_DURATION_TICKS, highlight,
                    attacker.m_21124_(MobEffects.f_19597_), attacker.m_21124_(MobEffects.f_19615_));
            MARKED_TARGETS.put(attacker.m_20148_(), mark);
            level.m_6263_(null, attacker.m_20185_(), attacker.m_20186_() + attacker.m_20206_() * 0.5D, attacker.m_20189_(),
                    ModSounds.APOCALYPSE_ARMOR_MARK.get(), SoundSource.PLAYERS, 1.25F, 0.74F);
        } else {
            mark.increment(now + MARK_DURATION_TICKS);
        }

        // Reapplying on every hit also pushes the next scheduled refresh 20 ticks past this hit.
        applyMarkEffects(attacker, mark, now);
        spawnMarkIndicator(level, attacker, mark, now);

        // The helmet wearer is passed as the triggering attacker, so the explosion damage is
        // credited to them if they are still found as a living entity.
        if (mark.markLevel() >= MAX_MARK_LEVEL && !ACTIVE_TECHNIQUES.containsKey(attacker.m_20148_())) {
            triggerTechnique(level, attacker, wearer, now);
        }
    }

    /**
     * Each mark uses the game time of its own level. Expired marks and marks whose entity can no
     * longer be found alive are restored and dropped; live ones get effects, glow and rings on
     * their schedules.
     */
    private static void processMarks() {
        Iterator<Map.Entry<UUID, ApocalypseMark>> iterator = MARKED_TARGETS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ApocalypseMark> entry = iterator.next();
            ApocalypseMark mark = entry.getValue();
            ServerLevel level = mark.level();
            MinecraftServer server = level.m_7654_();
            long now = level.m_46467_();
            // Restoration is only attempted while the server check passes; otherwise the entry is
            // simply dropped.
            if (server == null || !server.m_130010_() || now >= mark.expiresAt()) {
                if (server != null && server.m_130010_()) {
                    restoreMarkHighlight(server, mark.highlight());
                    restoreMarkEffects(mark);
                }
                iterator.remove();
                continue;
            }

            // If the UUID no longer resolves to a living entity that passes the check, the mark is
            // removed here with restoration.
            Entity entity = level.m_8791_(entry.getKey());
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) {
                restoreMarkHighlight(server, mark.highlight());
                restoreMarkEffects(mark);
                iterator.remove();
                continue;
            }
            if (now >= mark.nextEffectTick()) {
                applyMarkEffects(target, mark, now);
            }
            // Glow and particle timing use absolute game time, so all marks refresh on the same
            // ticks rather than relative to their creation.
            if (now % MARK_HIGHLIGHT_REFRESH_TICKS == 0L) {
                refreshMarkHighlight(target);
            }
            if (now % MARK_PARTICLE_INTERVAL_TICKS == 0L) {
                spawnMarkIndicator(level, target, mark, now);
            }
        }
    }

    /**
     * Steps each sequence by ticks elapsed since its start. A missing server or a target that no
     * longer resolves to a living entity cancels it with the mark removed and roots cleared, and
     * no explosion happens in that case.
     */
    private static void processTechniques() {
        Iterator<Map.Entry<UUID, ApocalypseSequence>> iterator = ACTIVE_TECHNIQUES.entrySet().iterator();
        while (iterator.hasNext()) {
            ApocalypseSequence sequence = iterator.next().getValue();
            ServerLevel level = sequence.level();
            MinecraftServer server = level.m_7654_();
            if (server == null || !server.m_130010_()) {
                removeMark(level, sequence.targetId());
                DeathGodDescentCombatHandler.clearRoots(sequence.sourceId());
                iterator.remove();
                continue;
            }

            Entity entity = level.m_8791_(sequence.targetId());
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()) {
                removeMark(level, sequence.targetId());
                DeathGodDescentCombatHandler.clearRoots(sequence.sourceId());
                iterator.remove();
                continue;
            }

            long elapsed = level.m_46467_() - sequence.startTick();
            // If the level's time is earlier than the recorded start, the sequence waits without
            // rendering until it catches up.
            if (elapsed < 0L) {
                continue;
            }

            // The full-size cube is drawn on elapsed 0, 3, 6 up to 39, fourteen frames in all.
            if (elapsed < CUBE_HOLD_TICKS) {
                if (elapsed % CUBE_RENDER_INTERVAL_TICKS == 0L) {
                    renderCube(sequence, target, cubeHalfSize(target), elapsed);
                }
            } else if (elapsed < CUBE_HOLD_TICKS + CUBE_SHRINK_TICKS) {
                // Cube collapses quadratically onto the target before the explosion
                double progress = (elapsed - CUBE_HOLD_TICKS) / (double) CUBE_SHRINK_TICKS;
                // Example: elapsed 46 gives progress 0.5 and shrink 0.25. At elapsed 51 the shrink
                // is about 0.007, so the 0.025 floor below keeps a small cube visible; this phase
                // draws every tick.
                double shrink = Math.pow(1.0D - progress, 2.0D);
                renderCube(sequence, target, cubeHalfSize(target) * Math.max(0.025D, shrink), elapsed);
            } else {
                // The damage flag makes the explosion start and area damage happen exactly once,
                // on the first tick of this phase.
                if (!sequence.damageApplied()) {
                    startFinalExplosion(sequence, target);
                }
                long now = level.m_46467_();
                // The while loop emits every frame that is due, so skipped ticks are caught up
                // with several frames at once.
                while (sequence.explosionStep() < EXPLOSION_STEPS && now >= sequence.nextExplosionTick()) {
                    spawnFinalExplosionFrame(sequence, target, sequence.explosionStep() + 1);
                    sequence.advanceExplosion(now + EXPLOSION_STEP_INTERVAL_TICKS);
                }
                // On completion the target gets the 60-tick re-mark cooldown and the roots placed
                // at trigger time are released.
                if (sequence.explosionStep() >= EXPLOSION_STEPS && now >= sequence.finishTick()) {
                    MARK_REMARK_COOLDOWNS.put(sequence.targetId(), now + MARK_REMARK_COOLDOWN_TICKS);
                    DeathGodDescentCombatHandler.clearRoots(sequence.sourceId());
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Needs a live mark on the same level. The sequence records the target's box center and max
     * health at this moment and a random source id, so the roots it places can later be cleared
     * without touching roots from other sources.
     */
    private static void triggerTechnique(ServerLevel level, LivingEntity target, LivingEntity triggeringAttacker,
                                         long now) {
        ApocalypseMark mark = MARKED_TARGETS.get(target.m_20148_());
        if (mark == null || mark.level() != level || now >= mark.expiresAt()) {
            return;
        }
        if (ACTIVE_TECHNIQUES.containsKey(target.m_20148_())) {
            return;
        }

        UUID sourceId = UUID.randomUUID();
        ApocalypseSequence sequence = new ApocalypseSequence(level, target.m_20148_(), triggeringAttacker.m_20148_(),
                target.m_20191_().m_82399_(), target.m_21233_(), now, sourceId);
        // putIfAbsent closes the gap between the containsKey check and insertion, so only one
        // caller starts a sequence per target.
        if (ACTIVE_TECHNIQUES.putIfAbsent(target.m_20148_(), sequence) != null) {
            return;
        }

        // The root lasts until start plus 52 ticks, the tick the sequence enters its explosion
        // phase.
        DeathGodDescentCombatHandler.applyRootWithoutMarker(level, target, sourceId,
                now + CUBE_HOLD_TICKS + CUBE_SHRINK_TICKS);
        Vec3 center = sequence.center();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.APOCALYPSE_ARMOR_TRIGGER.get(),
                SoundSource.PLAYERS, 1.8F, 0.72F);
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 18,
                1.2D, 1.2D, 1.2D, 0.0D);
        sendParticles(level, ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_, 70,
                1.4D, 1.4D, 1.4D, 0.08D);
    }

    /**
     * Draws the twelve cube edges, four along each axis, around the target's current box center.
     * The sequence's center is updated first, so the explosion later uses the position from the
     * last drawn frame.
     */
    private static void renderCube(ApocalypseSequence sequence, LivingEntity target, double halfSize, long elapsed) {
        Vec3 center = target.m_20191_().m_82399_();
        sequence.updateCenter(center);

        // Yaw grows by 0.035 rad per tick, while tilt swings between -0.18 and 0.18 rad.
        double yaw = elapsed * 0.035D;
        double tilt = Math.sin(elapsed * 0.045D) * 0.18D;
        renderCubeEdge(sequence.level(), center, new Vec3(-halfSize, -halfSize, -halfSize),
                new Vec3(halfSize, -halfSize, -halfSize), yaw, tilt);
        renderCubeEdge(sequence.level(), center, new Vec3(-halfSize, -halfSize, halfSize),
                new Vec3(halfSize, -halfSize, halfSize), yaw, tilt);
        renderCubeEdge(sequence.level(), center, new Vec3(-halfSize, halfSize, -halfSize),
                new Vec3(halfSize, halfSize, -halfSize), yaw, tilt);
        renderCubeEdge(sequence.level(), center, new Vec3(-halfSize, halfSize, halfSize),
                new Vec3(halfSize, halfSize, halfSize), yaw, tilt);

        renderCubeEdge(sequence.level(), center, new Vec3(-halfSize, -halfSize, -halfSize),
                new Vec3(-halfSize, halfSize, -halfSize), yaw, tilt);
        renderCubeEdge(sequence.level(), center, new Vec3(halfSize, -halfSize, -halfSize),
                new Vec3(halfSize, halfSize, -halfSize), yaw, tilt);
        renderCubeEdge(sequence.level(), center, new Vec3(-halfSize, -halfSize, halfSize),
                new Vec3(-halfSize, halfSize, halfSize), yaw, tilt);
        renderCubeEdge(sequence.level(), center, new Vec3(halfSize, -halfSize, halfSize),
                new Vec3(halfSize, halfSize, halfSize), yaw, tilt);

        renderCubeEdge(sequence.level(), center, new Vec3(-halfSize, -halfSize, -halfSize),
                new Vec3(-halfSize, -halfSize, halfSize), yaw, tilt);
        renderCubeEdge(sequence.level(), center, new Vec3(halfSize, -halfSize, -halfSize),
                new Vec3(halfSize, -halfSize, halfSize), yaw, tilt);
        renderCubeEdge(sequence.level(), center, new Vec3(-halfSize, halfSize, -halfSize),
                new Vec3(-halfSize, halfSize, halfSize), yaw, tilt);
        renderCubeEdge(sequence.level(), center, new Vec3(halfSize, halfSize, -halfSize),
                new Vec3(halfSize, halfSize, halfSize), yaw, tilt);
    }

    private static void renderCubeEdge(ServerLevel level, Vec3 center, Vec3 start, Vec3 end, double yaw, double tilt) {
        // Step count is start.m_82554_(end) divided by the 0.07 spacing, rounded up with a minimum
        // of 2, and the loop includes both ends; a value of 2.6 gives 38 steps and 39 particles.
        int steps = Math.max(2, (int) Math.ceil(start.m_82554_(end) / CUBE_PARTICLE_SPACING));
        for (int index = 0; index <= steps; index++) {
            Vec3 local = start.m_165921_(end, index / (double) steps);
            Vec3 point = center.m_82549_(rotate(local, yaw, tilt));
            // Indices with remainder 0 or 3 modulo 5 are red, so two of every five particles are
            // red.
            ParticleOptions particle = (index % 5 == 0 || index % 5 == 3) ? CUBE_RED : CUBE_WHITE;
            sendParticles(level, particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.006D, 0.006D, 0.006D,
                    0.0D);
        }
    }

    /**
     * Applies the yaw rotation in the x-z plane first, then rotates y against the already rotated
     * z by the tilt angle, using standard 2D rotation formulas.
     */
    private static Vec3 rotate(Vec3 point, double yaw, double tilt) {
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double x = point.f_82479_ * cosYaw - point.f_82481_ * sinYaw;
        double z = point.f_82479_ * sinYaw + point.f_82481_ * cosYaw;

        double cosTilt = Math.cos(tilt);
        double sinTilt = Math.sin(tilt);
        double y = point.f_82480_ * cosTilt - z * sinTilt;
        double rotatedZ = point.f_82480_ * sinTilt + z * cosTilt;
        return new Vec3(x, y, rotatedZ);
    }

    /**
     * Setting the damage flag first also sets the first frame due now and the finish tick ten
     * ticks ahead. The mark is removed, restoring the target's team and effects, before damage is
     * dealt.
     */
    private static void startFinalExplosion(ApocalypseSequence sequence, LivingEntity target) {
        sequence.markDamageApplied(sequence.level().m_46467_() + EXPLOSION_FINISH_DELAY_TICKS);
        ServerLevel level = sequence.level();
        Vec3 center = sequence.center();
        removeMark(level, sequence.targetId());

        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.APOCALYPSE_ARMOR_IMPACT.get(),
                SoundSource.PLAYERS, 2.2F, 0.66F);
        sendParticles(level, ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_,
                2, 1.2D, 0.8D, 1.2D, 0.0D);
        sendParticles(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_,
                12, 1.4D, 1.1D, 1.4D, 0.0D);
        sendParticles(level, ParticleTypes.f_123756_, center.f_82479_, center.f_82480_, center.f_82481_,
                30, 1.2D, 0.6D, 1.2D, 0.06D);
        Entity attackerEntity = level.m_8791_(sequence.attackerId());
        // If the triggering attacker cannot be found as a living entity, damage falls back to the
        // attacker-less source in damageSource.
        LivingEntity sourceAttacker = attackerEntity instanceof LivingEntity living ? living : null;
        applyExplosionAreaDamage(level, center, sourceAttacker, sequence.targetMaxHealth());
    }

    private static void applyExplosionAreaDamage(ServerLevel level, Vec3 center, LivingEntity sourceAttacker,
                                                 double targetMaxHealth) {
        // Example: max health 20 gives 3.0, while max health 4 gives 0.6 and is raised to the
        // floor of 1.0.
        float damage = Math.max(1.0F, (float) (targetMaxHealth * DAMAGE_RATIO));
        AABB area = new AABB(center, center).m_82400_(EXPLOSION_RADIUS);
        DamageSource source = damageSource(level, sourceAttacker);
        double radiusSqr = EXPLOSION_RADIUS * EXPLOSION_RADIUS;

        // The box query is narrowed by a spherical check on each victim's box center below. The
        // marked target itself is not excluded, but captured pets, the credited attacker and
        // entities failing the other two checks are.
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, area, entity ->
                entity.m_6084_() && !CatchemallCompat.isCapturedPet(entity) && !entity.m_5833_()
                        && !entity.m_20147_() && entity != sourceAttacker)) {
            if (victim.m_20191_().m_82399_().m_82557_(center) > radiusSqr) {
                continue;
            }
            victim.f_19802_ = 0;
            victim.f_20916_ = 0;
            victim.m_6469_(source, damage);
        }
    }

    /**
     * Radius grows linearly with the step: step 6 gives 2.5. The frame is centered on the target's
     * current box, so it follows the target while it expands.
     */
    private static void spawnFinalExplosionFrame(ApocalypseSequence sequence, LivingEntity target, int step) {
        ServerLevel level = sequence.level();
        Vec3 center = target.m_20191_().m_82399_();
        double radius = EXPLOSION_RADIUS * step / EXPLOSION_STEPS;
        double ratio = radius / EXPLOSION_RADIUS;
        // Shell count scales with the square of the ratio and has a floor of 75. Example: step 6
        // gives 525 particles in 88 packets, the last packet holding 3; step 1 gives 15, raised to
        // 75.
        int shellParticles = Math.max(75, (int) Math.round(2100.0D * ratio * ratio));
        int shellPackets = Math.max(1, (shellParticles + EXPLOSION_SHELL_PACKET_SIZE - 1) / EXPLOSION_SHELL_PACKET_SIZE);
        // Packets are spread over the upper hemisphere along a golden-angle spiral
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int packet = 0; packet < shellPackets; packet++) {
            // Vertical runs from just under 1 down to just over 0, and horizontal is the matching
            // sqrt(1 - v^2), so packet centers lie on the upper half of a sphere of the current
            // radius.
            double vertical = 1.0D - ((packet + 0.5D) / shellPackets);
            double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - vertical * vertical));
            double angle = goldenAngle * packet + step * 0.41D;
            double x = center.f_82479_ + Math.cos(angle) * horizontal * radius;
            double y = center.f_82480_ + 0.12D + vertical * radius;
            double z = center.f_82481_ + Math.sin(angle) * horizontal * radius;
            int count = Math.min(EXPLOSION_SHELL_PACKET_SIZE, shellParticles - packet * EXPLOSION_SHELL_PACKET_SIZE);
            // Every fifth packet is white; the rest alternate orange on even indices and red on
            // odd ones.
            ParticleOptions particle = packet % 5 == 0 ? EXPLOSION_WHITE
                    : packet % 2 == 0 ? EXPLOSION_ORANGE : EXPLOSION_RED;
            sendParticles(level, particle, x, y, z, count, 0.045D, 0.045D, 0.045D, 0.0D);
            // Every eighteenth packet also gets a three-particle burst of a built-in particle type
            // at the same point.
            if (packet % 18 == 0) {
                sendParticles(level, ParticleTypes.f_123744_, x, y, z, 3, 0.025D, 0.025D, 0.025D, 0.0D);
            }
        }

        // Ring count grows linearly with a floor of 90. Example: step 6 gives 400 particles in 50
        // packets of 8; step 1 gives 67, raised to 90, in 12 packets with 2 in the last.
        int ringParticles = Math.max(90, (int) Math.round(800.0D * ratio));
        int ringPackets = Math.max(1, (ringParticles + EXPLOSION_GROUND_PACKET_SIZE - 1) / EXPLOSION_GROUND_PACKET_SIZE);
        double ringY = center.f_82480_ - target.m_20206_() * 0.5D + 0.10D;
        for (int packet = 0, remaining = ringParticles; packet < ringPackets && remaining > 0; packet++,
                remaining -= EXPLOSION_GROUND_PACKET_SIZE) {
            int count = Math.min(EXPLOSION_GROUND_PACKET_SIZE, remaining);
            // Packets are evenly spaced around the circle and the ring turns by 0.08 rad per step.
            double angle = Math.PI * 2.0D * packet / ringPackets + step * 0.08D;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            sendParticles(level, packet % 4 == 0 ? EXPLOSION_WHITE : EXPLOSION_RED, x, ringY, z,
                    count, 0.05D, 0.01D, 0.05D, 0.0D);
        }
    }

    /**
     * Uses the largest of 1.3, 0.72 times one box measure and 0.78 times the larger of the other
     * two. Example: measures of 1.8 and 0.6 give 1.296 and 0.468, so the 1.3 floor wins.
     */
    private static double cubeHalfSize(LivingEntity target) {
        AABB box = target.m_20191_();
        return Math.max(CUBE_MIN_HALF_SIZE, Math.max(box.m_82376_() * 0.72D,
                Math.max(box.m_82362_(), box.m_82385_()) * 0.78D));
    }

    /**
     * Draws one ring per mark level, stacked between bottom and top. Example: width 0.6 gives
     * radius 0.72 and ceil(2π·0.72/0.28) = 17 points per ring; a width below 0.55 is raised to
     * 0.55.
     */
    private static void spawnMarkIndicator(ServerLevel level, LivingEntity target, ApocalypseMark mark, long now) {
        double width = Math.max(target.m_20205_(), 0.55D);
        double radius = width * 0.5D + 0.42D;
        double bottom = target.m_20186_() + Math.min(0.30D, target.m_20206_() * 0.18D);
        double top = target.m_20186_() + Math.max(0.65D, target.m_20206_() - 0.16D);
        int levels = Math.max(1, mark.markLevel());
        for (int layer = 1; layer <= levels; layer++) {
            // With four levels the rings sit at 0.125, 0.375, 0.625 and 0.875 of the span; a
            // single ring sits in the middle.
            double vertical = levels == 1 ? 0.5D : (layer - 0.5D) / levels;
            double y = bottom + (top - bottom) * vertical;
            int points = Math.max(12, (int) Math.ceil(Math.PI * 2.0D * radius / 0.28D));
            // The phase moves with game time and is offset per layer, so the rings turn and are
            // staggered against each other.
            double phase = now * 0.085D + layer * 0.73D;
            for (int point = 0; point < points; point++) {
                double angle = Math.PI * 2.0D * point / points + phase;
                double x = target.m_20185_() + Math.cos(angle) * radius;
                double z = target.m_20189_() + Math.sin(angle) * radius;
                ParticleOptions particle = point % 6 == 0 ? MARK_WHITE : MARK_RED;
                sendParticles(level, particle, x, y, z, 1, 0.012D, 0.008D, 0.012D, 0.0D);
            }
        }
    }

    /**
     * Applies the two mark effects at amplifiers 2 and 1 with all three boolean flags off, then
     * schedules the next refresh 20 ticks out.
     */
    private static void applyMarkEffects(LivingEntity target, ApocalypseMark mark, long now) {
        if (mark.highlight() == null) {
            return;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, MARK_EFFECT_DURATION_TICKS, 2, false, false, false));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, MARK_EFFECT_DURATION_TICKS, 1, false, false, false));
        mark.setNextEffectTick(now + MARK_EFFECT_REFRESH_TICKS);
    }

    /**
     * Removes both mark effects, then adds fresh copies of the snapshots taken when the mark was
     * created, carrying the durations recorded at that moment.
     */
    private static void restoreMarkEffects(ApocalypseMark mark) {
        Entity entity = mark.level().m_8791_(mark.targetId());
        if (!(entity instanceof LivingEntity target)) {
            return;
        }
        target.m_21195_(MobEffects.f_19597_);
        target.m_21195_(MobEffects.f_19615_);
        if (mark.previousSlow() != null) {
            target.m_7292_(new MobEffectInstance(mark.previousSlow()));
        }
        if (mark.previousWither() != null) {
            target.m_7292_(new MobEffectInstance(mark.previousWither()));
        }
    }

    /**
     * Any of the three lookups counts as having the enchantment: either level query above zero, or
     * a presence in the helmet's enchantment map.
     */
    private static boolean hasApocalypseHelmet(LivingEntity entity) {
        ItemStack helmet = entity.m_6844_(EquipmentSlot.HEAD);
        if (helmet.m_41619_()) {
            return false;
        }
        Enchantment enchantment = ModEnchantments.APOCALYPSE_ARMOR_GOD_TECHNIQUE.get();
        return EnchantmentHelper.m_44843_(enchantment, helmet) > 0
                || EnchantmentHelper.getTagEnchantmentLevel(enchantment, helmet) > 0
                || EnchantmentHelper.m_44831_(helmet).containsKey(enchantment);
    }

    private static boolean isEnemyAttacker(LivingEntity attacker, LivingEntity victim) {
        // The attacker must not be allied with the victim and must be either an Enemy or a Player.
        return !victim.m_7307_(attacker) && (attacker instanceof Enemy || attacker instanceof Player);
    }

    /**
     * Only a mark in the given level is removed. The two-argument remove ensures restoration runs
     * once even if another path removes the same entry.
     */
    private static void removeMark(ServerLevel level, UUID targetId) {
        ApocalypseMark mark = MARKED_TARGETS.get(targetId);
        if (mark == null || mark.level() != level) {
            return;
        }
        if (MARKED_TARGETS.remove(targetId, mark)) {
            restoreMarkHighlight(level.m_7654_(), mark.highlight());
            restoreMarkEffects(mark);
        }
    }

    /**
     * Records the entity's current team, unless it is already the highlight team, and leaves it;
     * then joins the highlight team, creating it if needed and setting its color to red, and
     * applies the glow. The returned snapshot is what restoreMarkHighlight uses to undo this.
     */
    private static MarkHighlight applyMarkHighlight(ServerLevel level, LivingEntity target) {
        MinecraftServer server = level.m_7654_();
        String scoreboardName = target.m_6302_();
        MobEffectInstance previousGlowing = target.m_21124_(MobEffects.f_19619_);
        String previousTeamName = null;
        if (server != null) {
            Scoreboard scoreboard = server.m_129896_();
            PlayerTeam currentTeam = scoreboard.m_83500_(scoreboardName);
            if (currentTeam != null && !MARK_HIGHLIGHT_TEAM.equals(currentTeam.m_5758_())) {
                previousTeamName = currentTeam.m_5758_();
                scoreboard.m_6519_(scoreboardName, currentTeam);
            }

            PlayerTeam highlightTeam = scoreboard.m_83489_(MARK_HIGHLIGHT_TEAM);
            if (highlightTeam == null) {
                highlightTeam = scoreboard.m_83492_(MARK_HIGHLIGHT_TEAM);
            }
            highlightTeam.m_83351_(ChatFormatting.RED);
            scoreboard.m_6546_(scoreboardName, highlightTeam);
        }
        refreshMarkHighlight(target);
        return new MarkHighlight(level, target.m_20148_(), scoreboardName, previousTeamName, previousGlowing);
    }

    private static void refreshMarkHighlight(LivingEntity target) {
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, MARK_HIGHLIGHT_DURATION_TICKS, 0, false, false, false));
    }

    /**
     * Removes the glow and restores any recorded glow. The team is only changed if the entity is
     * still in the highlight team, so a team it joined in the meantime is kept; the previous team
     * is rejoined only if it still exists.
     */
    private static void restoreMarkHighlight(MinecraftServer server, MarkHighlight highlight) {
        if (server == null || highlight == null) {
            return;
        }
        Entity entity = highlight.level().m_8791_(highlight.targetId());
        if (entity instanceof LivingEntity target) {
            target.m_21195_(MobEffects.f_19619_);
            if (highlight.previousGlowing() != null) {
                target.m_7292_(new MobEffectInstance(highlight.previousGlowing()));
            }
        }

        Scoreboard scoreboard = server.m_129896_();
        PlayerTeam currentTeam = scoreboard.m_83500_(highlight.scoreboardName());
        if (currentTeam != null && MARK_HIGHLIGHT_TEAM.equals(currentTeam.m_5758_())) {
            scoreboard.m_6519_(highlight.scoreboardName(), currentTeam);
            if (highlight.previousTeamName() != null) {
                PlayerTeam previousTeam = scoreboard.m_83489_(highlight.previousTeamName());
                if (previousTeam != null) {
                    scoreboard.m_6546_(highlight.scoreboardName(), previousTeam);
                }
            }
        }
    }

    /**
     * Players get the player source, other living attackers the mob source, and a null attacker
     * the third, attacker-less source.
     */
    private static DamageSource damageSource(ServerLevel level, LivingEntity attacker) {
        if (attacker instanceof Player player) {
            return level.m_269111_().m_269075_(player);
        }
        return attacker != null ? level.m_269111_().m_269333_(attacker) : level.m_269111_().m_269264_();
    }

    /**
     * Sends separately to each player in the level within 160 blocks of the point, with the
     * boolean argument set to true.
     */
    private static void sendParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                                      int count, double xDist, double yDist, double zDist, double speed) {
        double viewDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= viewDistanceSqr) {
                level.m_8624_(player, particle, true, x, y, z, count, xDist, yDist, zDist, speed);
            }
        }
    }

    /**
     * Holds what applyMarkHighlight changed, so the team and glow can be restored later even after
     * the mark itself is gone.
     */
    private record MarkHighlight(ServerLevel level, UUID targetId, String scoreboardName, String previousTeamName,
                                 MobEffectInstance previousGlowing) {
    }

    /**
     * Mutable state for one running sequence. The center is rewritten by renderCube each frame,
     * and the explosion fields stay unused until markDamageApplied is called.
     */
    private static final class ApocalypseSequence {
        private final ServerLevel level;
        private final UUID targetId;
        private final UUID attackerId;
        private final double targetMaxHealth;
        private final long startTick;
        private final UUID sourceId;
        private Vec3 center;
        private int explosionStep;
        private long nextExplosionTick;
        /**
         * Long.MAX_VALUE keeps the finish check in processTechniques false until markDamageApplied
         * sets the real finish tick.
         */
        private long finishTick = Long.MAX_VALUE;
        private boolean damageApplied;

        private ApocalypseSequence(ServerLevel level, UUID targetId, UUID attackerId, Vec3 center,
                                   double targetMaxHealth, long startTick, UUID sourceId) {
            this.level = level;
            this.targetId = targetId;
            this.attackerId = attackerId;
            this.center = center;
            this.targetMaxHealth = targetMaxHealth;
            this.startTick = startTick;
            this.sourceId = sourceId;
        }

        private ServerLevel level() {
            return level;
        }

        private UUID targetId() {
            return targetId;
        }

        private UUID attackerId() {
            return attackerId;
        }

        private Vec3 center() {
            return center;
        }

        private double targetMaxHealth() {
            return targetMaxHealth;
        }

        private long startTick() {
            return startTick;
        }

        private UUID sourceId() {
            return sourceId;
        }

        private void updateCenter(Vec3 center) {
            this.center = center;
        }

        private int explosionStep() {
            return explosionStep;
        }

        private long nextExplosionTick() {
            return nextExplosionTick;
        }

        private long finishTick() {
            return finishTick;
        }

        private boolean damageApplied() {
            return damageApplied;
        }

        private void markDamageApplied(long finishTick) {
            this.damageApplied = true;
            // Setting the next frame to the current tick makes the first explosion frame run in
            // the same tick as the damage.
            this.nextExplosionTick = level.m_46467_();
            this.finishTick = finishTick;
        }

        private void advanceExplosion(long nextTick) {
            this.explosionStep++;
            this.nextExplosionTick = nextTick;
        }
    }

    /**
     * Holds one entity's mark: its level, the highlight snapshot and copies of the effects it had
     * before marking. The target UUID comes from the highlight, so the constructor requires a
     * non-null highlight.
     */
    private static final class ApocalypseMark {
        private final ServerLevel level;
        private final UUID targetId;
        private final MarkHighlight highlight;
        private final MobEffectInstance previousSlow;
        private final MobEffectInstance previousWither;
        private int markLevel;
        private long expiresAt;
        private long nextEffectTick;

        private ApocalypseMark(ServerLevel level, long expiresAt, MarkHighlight highlight,
                               MobEffectInstance previousSlow, MobEffectInstance previousWither) {
            this.level = level;
            this.targetId = highlight.targetId();
            this.expiresAt = expiresAt;
            this.highlight = highlight;
            // Copies are stored so the snapshot keeps its values if the original instance is
            // changed later.
            this.previousSlow = previousSlow == null ? null : new MobEffectInstance(previousSlow);
            this.previousWither = previousWither == null ? null : new MobEffectInstance(previousWither);
            this.markLevel = 1;
        }

        private void increment(long nextExpiry) {
            // Caps the level at MAX_MARK_LEVEL, while the expiry is always replaced with the new
            // value.
            this.markLevel = Math.min(MAX_MARK_LEVEL, this.markLevel + 1);
            this.expiresAt = nextExpiry;
        }

        private ServerLevel level() {
            return level;
        }

        private UUID targetId() {
            return targetId;
        }

        private MarkHighlight highlight() {
            return highlight;
        }

        private MobEffectInstance previousSlow() {
            return previousSlow;
        }

        private MobEffectInstance previousWither() {
            return previousWither;
        }

        private int markLevel() {
            return markLevel;
        }

        private long expiresAt() {
            return expiresAt;
        }

        private long nextEffectTick() {
            return nextEffectTick;
        }

        private void setNextEffectTick(long nextEffectTick) {
            this.nextEffectTick = nextEffectTick;
        }
    }
}
