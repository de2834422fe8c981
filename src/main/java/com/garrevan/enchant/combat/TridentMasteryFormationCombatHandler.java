/*
 * Turns a thrown trident with the formation enchantment into a 30-second ground zone that buffs
 * its owner's side and hinders enemies. Releasing a charged trident arms the player for three
 * seconds, the next trident-like projectile that player spawns is tracked, and its first block
 * impact starts a formation at the hit point unless the owner's cooldown is still running. Each
 * server tick prunes stale arms, cooldowns and tracked projectiles. It then pins each formation's
 * projectile to its center, draws rings, gives friendly entities absorption once, slows enemies
 * and damages them every 20 ticks. Hurt events from enemies are scaled down by their position
 * relative to formations, and the owner ends a formation early by interacting with or looking at
 * the pinned trident, which returns a copy of the thrown stack. All state sits in static
 * concurrent maps keyed by UUID.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.compat.CatchemallCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * Event methods are instance methods, but every map they touch is static, so all instances of this
 * handler share the same formations, arms and cooldowns.
 */
public final class TridentMasteryFormationCombatHandler {
    /**
     * Horizontal radius of the cylinder that isInsideFormation checks; the squared form lets that
     * check skip a square root.
     */
    private static final double FORMATION_RADIUS = 6.0D;
    private static final double FORMATION_RADIUS_SQR = FORMATION_RADIUS * FORMATION_RADIUS;
    /**
     * 600 ticks, 30 seconds at 20 ticks per second; also used as the owner's cooldown, so a new
     * formation can start only once the previous one has run its full length.
     */
    private static final int FORMATION_DURATION_TICKS = 20 * 30;
    private static final int DAMAGE_INTERVAL_TICKS = 20;
    /**
     * Applied once when the attacker is an enemy standing inside any formation, e.g. 10 damage
     * becomes 8.
     */
    private static final float ENEMY_DAMAGE_MULTIPLIER = 0.8F;
    /**
     * Applied when an enemy outside a formation hits a target inside it, e.g. 10 damage becomes 2;
     * this takes precedence over the inside multiplier.
     */
    private static final float OUTSIDE_ATTACK_DAMAGE_MULTIPLIER = 0.2F;
    /**
     * Fraction of the owner's attack damage attribute dealt each pulse, with a floor of 1: an
     * attribute of 9 gives 4.5 and an attribute of 1 gives 1.
     */
    private static final double FORMATION_ATTACK_DAMAGE_RATIO = 0.5D;
    private static final double PARTICLE_VIEW_DISTANCE = 128.0D;

    /**
     * Measured in wall-clock nanoseconds, not game ticks, so server lag does not lengthen the
     * window between release and projectile spawn.
     */
    private static final long ARMED_THROW_TIMEOUT_NANOS = 3_000_000_000L;
    /**
     * A fixed id lets the modifier be found and removed by id even after the entity was reloaded
     * or moved.
     */
    private static final UUID SLOW_MODIFIER_ID = UUID.fromString("ef89b52f-8de6-4b4c-aef5-1cec7507a4ad");
    /**
     * MULTIPLY_TOTAL with -0.80 scales the final movement speed by 0.2, e.g. 0.1 becomes 0.02.
     */
    private static final AttributeModifier SLOW_MODIFIER =
            new AttributeModifier(SLOW_MODIFIER_ID, "garrevan.trident_formation.slow", -0.80D, AttributeModifier.Operation.MULTIPLY_TOTAL);

    /**
     * RGB dust colors with a small scale, used by renderFormation for the outer blue ring and the
     * inner gold ring.
     */
    private static final ParticleOptions FORMATION_BLUE = new DustParticleOptions(new Vector3f(0.18F, 0.76F, 1.0F), 0.72F);
    private static final ParticleOptions FORMATION_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.20F), 0.72F);

    /**
     * Player UUID to the stack snapshot taken at release; a newer release replaces the older
     * entry.
     */
    private static final Map<UUID, ArmedThrow> ARMED_THROWERS = new ConcurrentHashMap<>();
    /**
     * Projectile UUID to the data needed to start a formation when that projectile hits a block.
     */
    private static final Map<UUID, ProjectileTrack> TRACKED_PROJECTILES = new ConcurrentHashMap<>();
    /**
     * Keyed by the pinned projectile's UUID, so an interaction target's UUID can be looked up
     * directly for retrieval.
     */
    private static final Map<UUID, ActiveFormation> FORMATIONS = new ConcurrentHashMap<>();
    /**
     * Entity UUID to the level where the slow modifier was added, so removal looks the entity up
     * in the same level.
     */
    private static final Map<UUID, ServerLevel> SLOWED_TARGETS = new ConcurrentHashMap<>();
    /**
     * Owner UUID to the game tick from which a new formation may start.
     */
    private static final Map<UUID, Long> FORMATION_COOLDOWNS = new ConcurrentHashMap<>();

    // Nesting depth of damage dealt by a formation on the current thread
    private static final ThreadLocal<Integer> FORMATION_DAMAGE_DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * True while hurtWithFormationDamage is inside its hurt call on this thread, so other damage
     * handlers can tell formation pulses apart from ordinary hits.
     */
    public static boolean isFormationDamage() {
        return FORMATION_DAMAGE_DEPTH.get() > 0;
    }

    @SubscribeEvent
    public void onUseItemStop(LivingEntityUseItemEvent.Stop event) {
        LivingEntity user = event.getEntity();
        // Only players on the server side can arm a throw.
        if (!(user instanceof ServerPlayer player) || user.m_9236_().m_5776_()) {
            return;
        }

        ItemStack stack = event.getItem();
        // The trident is thrown only when held for at least 10 ticks.
        if (!hasFormationEnchantment(stack) || stack.m_41779_() - event.getDuration() < 10) {
            return;
        }

        // Loyalty and a copy of the stack are captured at release, because the held stack may
        // change or be emptied by the time the projectile hits.
        boolean loyalty = hasEnchantment(stack, Enchantments.f_44955_);
        ARMED_THROWERS.put(player.m_20148_(), new ArmedThrow(System.nanoTime() + ARMED_THROW_TIMEOUT_NANOS, loyalty, stack.m_41777_()));
    }

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Skips client levels, non-projectiles, projectiles not owned by a server player and
        // anything isTridentProjectile rejects.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Projectile projectile)
                || !(projectile.m_19749_() instanceof ServerPlayer owner)
                || !isTridentProjectile(projectile)) {
            return;
        }

        ArmedThrow armed = ARMED_THROWERS.get(owner.m_20148_());
        long now = System.nanoTime();
        // A stale entry is removed with the two-argument remove, so an arm placed by a newer
        // release in the meantime is not lost.
        if (armed == null || armed.expiresAtNanos() < now) {
            if (armed != null) {
                ARMED_THROWERS.remove(owner.m_20148_(), armed);
            }
            return;
        }

        // The arm is consumed, so only the first trident spawned after a release is tracked.
        ARMED_THROWERS.remove(owner.m_20148_(), armed);
        // The original pickup rule is stored so unlockProjectile can restore it; null for
        // projectiles that are not arrows.
        AbstractArrow.Pickup pickup = event.getEntity() instanceof AbstractArrow arrow ? arrow.f_36705_ : null;
        TRACKED_PROJECTILES.put(projectile.m_20148_(),
                new ProjectileTrack((ServerLevel) event.getLevel(), pickup, armed.loyalty(), armed.tridentStack().m_41777_()));
    }

    @SubscribeEvent
    public void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        // Entity hits return before the track is removed, so the same projectile can still start a
        // formation on a later block hit while it lives.
        if (projectile.m_9236_().m_5776_() || !(event.getRayTraceResult() instanceof BlockHitResult blockHit)) {
            return;
        }

        // Removing the track first means a projectile starts at most one formation, even if it
        // reports several block impacts.
        ProjectileTrack track = TRACKED_PROJECTILES.remove(projectile.m_20148_());
        if (track == null || !(projectile.m_19749_() instanceof ServerPlayer owner)) {
            return;
        }

        // The center is the exact hit location, not the block's center.
        Vec3 center = blockHit.m_82450_();
        startFormation(track, projectile, owner, center);
    }

    /**
     * Interacting with the pinned projectile retrieves it; cancelling with SUCCESS stops the
     * normal interaction from also running.
     */
    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (tryRetrieveFormationTrident(player, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Same retrieval as onEntityInteract, for the position-specific interaction event.
     */
    @SubscribeEvent
    public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (tryRetrieveFormationTrident(player, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Right-clicks that hit no entity still retrieve the trident if the player is looking at it.
     */
    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        cancelForLookedAtFormationTrident(event, event.getEntity());
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Right-clicks while holding a block item are not intercepted, so blocks can still be
        // placed near a pinned trident.
        if (event.getItemStack().m_41720_() instanceof BlockItem) {
            return;
        }

        cancelForLookedAtFormationTrident(event, event.getEntity());
    }

    @SubscribeEvent
    public void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        cancelForLookedAtFormationTrident(event, event.getEntity());
    }

    /**
     * Shared path for the item, block and empty right-click events; only server players are
     * handled.
     */
    private static void cancelForLookedAtFormationTrident(PlayerInteractEvent event, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        if (tryRetrieveLookedAtFormationTrident(serverPlayer)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Casts a segment 8 blocks long from the player's eye along the look direction against every
     * formation projectile the player owns in the same level, with each box grown by 0.4, and
     * retrieves the one whose hit point is nearest the eye. With hits at squared distances 9 and
     * 25, the projectile at 9 is chosen.
     */
    private static boolean tryRetrieveLookedAtFormationTrident(ServerPlayer player) {
        if (FORMATIONS.isEmpty() || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20252_(1.0F).m_82490_(8.0D));
        Entity closest = null;
        double closestDistanceSqr = Double.MAX_VALUE;

        for (ActiveFormation formation : FORMATIONS.values()) {
            // Other players' formations and other levels are skipped, so only the owner can
            // retrieve this way.
            if (formation.level() != level || !formation.ownerId().equals(player.m_20148_())) {
                continue;
            }

            Entity projectile = level.m_8791_(formation.projectileId());
            if (projectile == null) {
                continue;
            }

            Optional<Vec3> hit = projectile.m_20191_().m_82400_(0.4D).m_82371_(start, end);
            if (hit.isEmpty()) {
                continue;
            }

            double distanceSqr = start.m_82557_(hit.get());
            if (distanceSqr < closestDistanceSqr) {
                closest = projectile;
                closestDistanceSqr = distanceSqr;
            }
        }

        // Delegates to tryRetrieveFormationTrident so the ownership and removal checks stay in one
        // place.
        return closest != null && tryRetrieveFormationTrident(player, closest);
    }

    /**
     * Succeeds only when the target is a formation's own projectile, the player is its owner and
     * this call is the one that removes the map entry; the two-argument remove makes a second
     * attempt on the same formation return false.
     */
    private static boolean tryRetrieveFormationTrident(ServerPlayer player, Entity target) {
        ActiveFormation formation = FORMATIONS.get(target.m_20148_());
        if (formation == null
                || !formation.ownerId().equals(player.m_20148_())
                || !FORMATIONS.remove(target.m_20148_(), formation)) {
            return false;
        }

        Entity projectile = formation.level().m_8791_(formation.projectileId());
        if (projectile != null) {
            // The projectile entity is discarded rather than unlocked; the trident comes back as
            // the stored stack copy instead.
            projectile.m_146870_();
        }

        ItemStack returned = formation.tridentStack().m_41777_();
        // The returned stack is forced to a count of 1; if the inventory can't take it, it is
        // dropped at the player.
        returned.m_41764_(1);
        if (!player.m_150109_().m_36054_(returned)) {
            player.m_36176_(returned, false);
        }

        ServerLevel level = formation.level();
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12516_, SoundSource.PLAYERS, 0.85F, 1.0F);
        sendParticles(level, ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 0.8D, player.m_20189_(),
                16, 0.45D, 0.55D, 0.45D, 0.02D);
        // The slow set is rebuilt from the remaining formations right away, so enemies of the
        // removed formation lose the slow without waiting for the next tick.
        updateSlowTargets(collectDesiredSlowTargets());
        return true;
    }

    /**
     * Repeats tickFormation's area and enemy filtering without damage or absorption, giving each
     * enemy inside any remaining formation mapped to that formation's level.
     */
    private static Map<UUID, ServerLevel> collectDesiredSlowTargets() {
        Map<UUID, ServerLevel> desired = new HashMap<>();

        for (ActiveFormation formation : FORMATIONS.values()) {
            // The box spans 6 blocks each way horizontally, 1 below and 8 above the center;
            // isInsideFormation then trims it to a cylinder.
            AABB area = new AABB(
                    formation.center().f_82479_ - FORMATION_RADIUS,
                    formation.center().f_82480_ - 1.0D,
                    formation.center().f_82481_ - FORMATION_RADIUS,
                    formation.center().f_82479_ + FORMATION_RADIUS,
                    formation.center().f_82480_ + 8.0D,
                    formation.center().f_82481_ + FORMATION_RADIUS
            );

            for (LivingEntity entity : formation.level().m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
                if (isInsideFormation(formation, entity)
                        && isEnemy(formation, entity)) {
                    desired.put(entity.m_20148_(), formation.level());
                }
            }
        }

        return desired;
    }

    /**
     * HIGH priority makes this scaling run before listeners at normal priority see the amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onLivingHurt(LivingHurtEvent event) {
        // No-damage events and the common case of no active formation leave quickly.
        if (event.getAmount() <= 0.0F || FORMATIONS.isEmpty()) {
            return;
        }

        DamageSource source = event.getSource();
        Entity sourceEntity = source.m_7639_();
        // Only damage credited to a living entity is scaled; environmental damage passes
        // unchanged.
        if (!(sourceEntity instanceof LivingEntity attacker)) {
            return;
        }

        LivingEntity target = event.getEntity();
        boolean attackerInsideEnemyFormation = false;
        // Only formations in the attacker's level where the attacker counts as an enemy matter.
        // The first one where the attacker is outside and the target inside applies 0.2 and
        // returns at once; otherwise being inside one or more sets a flag that applies 0.8 just
        // once, so two overlapping formations still give 8 from 10, not 6.4.
        for (ActiveFormation formation : FORMATIONS.values()) {
            if (formation.level() != attacker.m_9236_() || !isEnemy(formation, attacker)) {
                continue;
            }

            boolean attackerInside = isInsideFormation(formation, attacker);
            if (!attackerInside && isInsideFormation(formation, target)) {
                event.setAmount(event.getAmount() * OUTSIDE_ATTACK_DAMAGE_MULTIPLIER);
                return;
            }

            if (attackerInside) {
                attackerInsideEnemyFormation = true;
            }
        }

        if (attackerInsideEnemyFormation) {
            event.setAmount(event.getAmount() * ENEMY_DAMAGE_MULTIPLIER);
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the end phase, only while the server reports it is
        // running.
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }

        long now = System.nanoTime();
        ARMED_THROWERS.entrySet().removeIf(entry -> entry.getValue().expiresAtNanos() < now);
        // Cooldown expiries are compared with the game time of the server's main level.
        long gameTime = event.getServer().m_129783_().m_46467_();
        FORMATION_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= gameTime);
        // Tracked projectiles are pruned before formations tick.
        tickTrackedProjectiles();
        tickFormations();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Each pinned projectile is unlocked before the maps are cleared, so projectiles still in
        // the world regain their pickup and physics settings; slow modifiers are removed and the
        // thread-local reset on the stopping thread.
        for (ActiveFormation formation : FORMATIONS.values()) {
            unlockProjectile(formation);
        }

        FORMATIONS.clear();
        TRACKED_PROJECTILES.clear();
        ARMED_THROWERS.clear();
        FORMATION_COOLDOWNS.clear();
        clearSlowModifiers();
        FORMATION_DAMAGE_DEPTH.remove();
    }

    /**
     * Starts a formation unless the owner is on cooldown. The cooldown is set to the full duration
     * and sent to the client for the trident item, the first damage pulse falls 20 ticks after
     * start, and the attack damage is fixed here from the owner's attribute.
     */
    private static void startFormation(ProjectileTrack track, Projectile projectile, ServerPlayer owner, Vec3 center) {
        ServerLevel level = track.level();
        long startTick = level.m_46467_();
        if (startTick < FORMATION_COOLDOWNS.getOrDefault(owner.m_20148_(), 0L)) {
            return;
        }

        FORMATION_COOLDOWNS.put(owner.m_20148_(), startTick + FORMATION_DURATION_TICKS);
        owner.f_8906_.m_9829_(new ClientboundCooldownPacket(track.tridentStack().m_41720_(), FORMATION_DURATION_TICKS));
        ActiveFormation formation = new ActiveFormation(
                level,
                projectile.m_20148_(),
                owner.m_20148_(),
                center,
                startTick + FORMATION_DURATION_TICKS,
                startTick + DAMAGE_INTERVAL_TICKS,
                Math.max(1.0F, (float) (owner.m_21133_(Attributes.f_22281_) * FORMATION_ATTACK_DAMAGE_RATIO)),
                track.originalPickup(),
                track.loyalty(),
                projectile.f_19794_,
                track.tridentStack().m_41777_()
        );

        FORMATIONS.put(projectile.m_20148_(), formation);
        // Locked in the same tick, so the projectile stops at the center before it moves again.
        lockProjectile(formation);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11767_, SoundSource.PLAYERS, 0.85F, 1.2F);
        sendParticles(level, ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_, 48, 6.0D, 0.45D, 6.0D, 0.02D);
    }

    /**
     * Drops entries whose projectile is no longer found in its level or is dead, such as tridents
     * that hit an entity and were picked up before any block hit.
     */
    private static void tickTrackedProjectiles() {
        if (TRACKED_PROJECTILES.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, ProjectileTrack>> iterator = TRACKED_PROJECTILES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ProjectileTrack> entry = iterator.next();
            Entity entity = entry.getValue().level().m_8791_(entry.getKey());
            if (!(entity instanceof Projectile projectile) || !projectile.m_6084_()) {
                iterator.remove();
            }
        }
    }

    private static void tickFormations() {
        if (FORMATIONS.isEmpty()) {
            // Still called with an empty map so modifiers left by the last formation are removed.
            updateSlowTargets(Map.of());
            return;
        }

        Map<UUID, ServerLevel> desiredSlowTargets = new HashMap<>();
        Iterator<Map.Entry<UUID, ActiveFormation>> iterator = FORMATIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveFormation formation = iterator.next().getValue();
            ServerLevel level = formation.level();
            // A formation ends when its server is gone or stopped, or when the level's game time
            // reaches its end tick; the projectile is unlocked before the entry is removed.
            if (level.m_7654_() == null || !level.m_7654_().m_130010_() || level.m_46467_() >= formation.endTick()) {
                unlockProjectile(formation);
                iterator.remove();
                continue;
            }

            tickFormation(formation, desiredSlowTargets);
        }

        updateSlowTargets(desiredSlowTargets);
    }

    /**
     * Re-pins the projectile every tick, draws the rings and scans the box once. Spectators and
     * entities outside the cylinder are skipped, friendly entities get absorption and enemies are
     * slowed every tick but hurt only on pulse ticks; the damage source is built once per pulse.
     */
    private static void tickFormation(ActiveFormation formation, Map<UUID, ServerLevel> desiredSlowTargets) {
        ServerLevel level = formation.level();
        lockProjectile(formation);
        renderFormation(formation);

        AABB area = new AABB(
                formation.center().f_82479_ - FORMATION_RADIUS,
                formation.center().f_82480_ - 1.0D,
                formation.center().f_82481_ - FORMATION_RADIUS,
                formation.center().f_82479_ + FORMATION_RADIUS,
                formation.center().f_82480_ + 8.0D,
                formation.center().f_82481_ + FORMATION_RADIUS
        );

        List<LivingEntity> entities = level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_);
        long now = level.m_46467_();
        boolean damageNow = now >= formation.nextDamageTick();
        DamageSource damageSource = null;

        for (LivingEntity entity : entities) {
            if (!isInsideFormation(formation, entity) || entity.m_5833_()) {
                continue;
            }

            // Friendly is checked first, so an ally that is also a player or monster is never
            // slowed or hurt.
            if (isFriendly(formation, entity)) {
                applyFormationAbsorption(formation, entity);
                continue;
            }

            if (!isEnemy(formation, entity)) {
                continue;
            }

            desiredSlowTargets.put(entity.m_20148_(), level);
            if (damageNow) {
                if (damageSource == null) {
                    damageSource = formationDamageSource(level, formation.ownerId());
                }
                hurtWithFormationDamage(entity, damageSource, formation.attackDamage());
            }
        }

        // The next pulse is counted from the actual current tick, so a late pulse shifts the
        // schedule instead of catching up: pulsing at tick 125 makes the next one 145.
        if (damageNow) {
            formation.advanceDamageTick(now);
        }
    }

    /**
     * Each entity gets absorption once per formation, tracked in absorbedTargets; the amount
     * becomes the larger of its current absorption and its max health, so an entity with 20 max
     * health and 4 absorption ends with 20.
     */
    private static void applyFormationAbsorption(ActiveFormation formation, LivingEntity entity) {
        if (!formation.absorbedTargets().add(entity.m_20148_())) {
            return;
        }

        entity.m_7911_(Math.max(entity.m_6103_(), entity.m_21233_()));

        ServerLevel level = formation.level();
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.65F, 0.85F);
        sendParticles(level, ParticleTypes.f_123750_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.65D, entity.m_20189_(),
                8, 0.45D, 0.45D, 0.45D, 0.0D);
    }

    /**
     * Draws a blue ring of 72 points at the radius, half of them per tick alternating by tick
     * parity, and every third tick a gold ring of 36 points at radius 5.55 slightly higher.
     */
    private static void renderFormation(ActiveFormation formation) {
        ServerLevel level = formation.level();
        long tick = level.m_46467_();
        // On tick 101 parity is 1, so points 1, 3, up to 71 are drawn; tick 102 draws the even
        // points.
        int parity = (int) (tick & 1L);
        double y = formation.center().f_82480_ + 0.08D;

        for (int point = parity; point < 72; point += 2) {
            double angle = Math.PI * 2.0D * point / 72.0D;
            sendParticles(level, FORMATION_BLUE,
                    formation.center().f_82479_ + Math.cos(angle) * FORMATION_RADIUS,
                    y,
                    formation.center().f_82481_ + Math.sin(angle) * FORMATION_RADIUS,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        if (tick % 3L == 0L) {
            for (int point = 0; point < 36; point++) {
                double angle = Math.PI * 2.0D * point / 36.0D;
                double radius = 5.55D;
                sendParticles(level, FORMATION_GOLD,
                        formation.center().f_82479_ + Math.cos(angle) * radius,
                        y + 0.06D,
                        formation.center().f_82481_ + Math.sin(angle) * radius,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Raises the thread-local depth around the hurt call so nested formation damage from other
     * listeners is also seen; the outermost call removes the value instead of leaving a zero
     * stored on the thread.
     */
    private static void hurtWithFormationDamage(LivingEntity victim, DamageSource source, float amount) {
        int previousDepth = FORMATION_DAMAGE_DEPTH.get();
        FORMATION_DAMAGE_DEPTH.set(previousDepth + 1);
        try {
            victim.m_6469_(source, amount);
        } finally {
            if (previousDepth <= 0) {
                FORMATION_DAMAGE_DEPTH.remove();
            } else {
                FORMATION_DAMAGE_DEPTH.set(previousDepth);
            }
        }
    }

    /**
     * Uses a player-based source when the owner is a loaded player, a living-entity source for
     * another living owner, and otherwise a source with no entity.
     */
    private static DamageSource formationDamageSource(ServerLevel level, UUID ownerId) {
        Entity owner = level.m_8791_(ownerId);
        if (owner instanceof ServerPlayer player) {
            return level.m_269111_().m_269075_(player);
        }
        if (owner instanceof LivingEntity living) {
            return level.m_269111_().m_269333_(living);
        }
        return level.m_269111_().m_269425_();
    }

    /**
     * Called every tick for the whole formation: it puts a live projectile back at the center with
     * zero velocity, resets its counters and fire, turns physics back on and disallows pickup, so
     * the trident stays put and can be taken back only through retrieval.
     */
    private static void lockProjectile(ActiveFormation formation) {
        Entity entity = formation.level().m_8791_(formation.projectileId());
        if (!(entity instanceof Projectile projectile) || !projectile.m_6084_()) {
            return;
        }

        projectile.m_6034_(formation.center().f_82479_, formation.center().f_82480_, formation.center().f_82481_);
        projectile.m_20256_(Vec3.f_82478_);
        projectile.f_19797_ = 0;
        projectile.m_7311_(0);

        if (projectile instanceof AbstractArrow arrow) {
            arrow.m_36790_(false);
            arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            arrow.f_36697_ = 0;
        }
    }

    /**
     * Does not require the projectile to be alive. Pickup is restored, falling back to ALLOWED
     * when none was recorded; the loyalty path turns on the no-physics flag and returns early,
     * leaving the counter at 5, while the other path restores the recorded flag and sets the
     * counter to 0.
     */
    private static void unlockProjectile(ActiveFormation formation) {
        Entity entity = formation.level().m_8791_(formation.projectileId());
        if (!(entity instanceof Projectile projectile)) {
            return;
        }

        projectile.m_6034_(formation.center().f_82479_, formation.center().f_82480_, formation.center().f_82481_);
        projectile.m_20256_(Vec3.f_82478_);

        if (projectile instanceof AbstractArrow arrow) {
            arrow.f_36705_ = formation.originalPickup() == null ? AbstractArrow.Pickup.ALLOWED : formation.originalPickup();
            arrow.f_36697_ = 0;
            if (formation.loyalty()) {
                projectile.f_19797_ = 5;
                arrow.m_36790_(true);
                return;
            } else {
                arrow.m_36790_(formation.originalNoPhysics());
            }
        }

        projectile.f_19797_ = 0;
    }

    /**
     * Horizontal distance must be within the radius, and the bounding box must overlap the band
     * from 1 below to 8 above the center. With the center at x 0, z 0, an entity at x 4, z 4 gives
     * 32 and is inside; at x 5, z 4 it gives 41, above 36, and is outside.
     */
    private static boolean isInsideFormation(ActiveFormation formation, LivingEntity entity) {
        double dx = entity.m_20185_() - formation.center().f_82479_;
        double dz = entity.m_20189_() - formation.center().f_82481_;
        if (dx * dx + dz * dz > FORMATION_RADIUS_SQR) {
            return false;
        }

        double centerY = formation.center().f_82480_;
        return entity.m_20191_().f_82292_ >= centerY - 1.0D && entity.m_20191_().f_82289_ <= centerY + 8.0D;
    }

    /**
     * Friendly means the owner, a captured pet as reported by the compat layer, a tamed animal
     * owned by the owner, or an entity the loaded owner reports as allied; the last check fails
     * when the owner isn't loaded in the formation's level.
     */
    private static boolean isFriendly(ActiveFormation formation, LivingEntity entity) {
        if (entity.m_20148_().equals(formation.ownerId()) || CatchemallCompat.isCapturedPet(entity)) {
            return true;
        }

        if (entity instanceof TamableAnimal tameable
                && tameable.m_21805_() != null
                && tameable.m_21805_().equals(formation.ownerId())) {
            return true;
        }

        Entity owner = formation.level().m_8791_(formation.ownerId());
        return owner instanceof LivingEntity livingOwner && livingOwner.m_7307_(entity);
    }

    /**
     * Only monsters implementing Enemy and players count; passive mobs are neither friendly nor
     * enemy and are ignored.
     */
    private static boolean isEnemy(ActiveFormation formation, LivingEntity entity) {
        if (isFriendly(formation, entity)) {
            return false;
        }

        return entity instanceof Enemy || entity instanceof Player;
    }

    /**
     * Removes the slow from tracked entities not in the desired map, then adds it for entities
     * that are new or whose level changed; entities already slowed in the same level are left
     * alone, so the modifier isn't re-added every tick.
     */
    private static void updateSlowTargets(Map<UUID, ServerLevel> desiredTargets) {
        Iterator<Map.Entry<UUID, ServerLevel>> iterator = SLOWED_TARGETS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ServerLevel> entry = iterator.next();
            if (!desiredTargets.containsKey(entry.getKey())) {
                removeSlowModifier(entry.getValue(), entry.getKey());
                iterator.remove();
            }
        }

        for (Map.Entry<UUID, ServerLevel> entry : desiredTargets.entrySet()) {
            ServerLevel previousLevel = SLOWED_TARGETS.get(entry.getKey());
            if (previousLevel == entry.getValue()) {
                continue;
            }

            if (previousLevel != null) {
                removeSlowModifier(previousLevel, entry.getKey());
            }

            addSlowModifier(entry.getValue(), entry.getKey());
            SLOWED_TARGETS.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Skipped when the entity isn't found in the level or already has the modifier, so repeated
     * calls are harmless.
     */
    private static void addSlowModifier(ServerLevel level, UUID entityId) {
        if (!(level.m_8791_(entityId) instanceof LivingEntity entity)) {
            return;
        }

        AttributeInstance movementSpeed = entity.m_21051_(Attributes.f_22279_);
        if (movementSpeed != null && !movementSpeed.m_22109_(SLOW_MODIFIER)) {
            movementSpeed.m_22118_(SLOW_MODIFIER);
        }
    }

    private static void removeSlowModifier(ServerLevel level, UUID entityId) {
        Entity target = level.m_8791_(entityId);
        if (target == null) {
            // A player gone from the level (e.g. to another dimension) is still in the player list.
            target = level.m_7654_().m_6846_().m_11259_(entityId);
        }
        if (!(target instanceof LivingEntity entity)) {
            return;
        }

        AttributeInstance movementSpeed = entity.m_21051_(Attributes.f_22279_);
        if (movementSpeed != null) {
            // Removal by id works whether or not the modifier is present.
            movementSpeed.m_22120_(SLOW_MODIFIER_ID);
        }
    }

    /**
     * Removes every tracked slow and empties the map; used on server stop.
     */
    private static void clearSlowModifiers() {
        for (Map.Entry<UUID, ServerLevel> entry : SLOWED_TARGETS.entrySet()) {
            removeSlowModifier(entry.getValue(), entry.getKey());
        }
        SLOWED_TARGETS.clear();
    }

    /**
     * An empty stack is never enchanted; otherwise any of the three lookups reporting the
     * enchantment is enough.
     */
    private static boolean hasFormationEnchantment(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        Enchantment enchantment = ModEnchantments.TRIDENT_MASTERY_FORMATION.get();
        return EnchantmentHelper.m_44843_(enchantment, stack) > 0
                || EnchantmentHelper.getTagEnchantmentLevel(enchantment, stack) > 0
                || EnchantmentHelper.m_44831_(stack).containsKey(enchantment);
    }

    private static boolean hasEnchantment(ItemStack stack, Enchantment enchantment) {
        return EnchantmentHelper.m_44843_(enchantment, stack) > 0
                || EnchantmentHelper.getTagEnchantmentLevel(enchantment, stack) > 0
                || EnchantmentHelper.m_44831_(stack).containsKey(enchantment);
    }

    /**
     * Accepts vanilla thrown tridents and any projectile class whose full name contains "trident"
     * in any case.
     */
    private static boolean isTridentProjectile(Projectile projectile) {
        return projectile instanceof ThrownTrident
                || projectile.getClass().getName().toLowerCase(Locale.ROOT).contains("trident");
    }

    /**
     * Sends particles only to players in the level within 128 blocks, a squared distance of 16384,
     * with the force flag set so they are shown at long range.
     */
    private static void sendParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z,
            int count, double xDist, double yDist, double zDist, double speed) {
        double maxDistanceSqr = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) <= maxDistanceSqr) {
                level.m_8624_(player, particle, true, x, y, z, count, xDist, yDist, zDist, speed);
            }
        }
    }

    /**
     * Snapshot taken at release: when the arm runs out, the loyalty flag and a stack copy.
     */
    private record ArmedThrow(long expiresAtNanos, boolean loyalty, ItemStack tridentStack) {
    }

    /**
     * Data carried from spawn to block impact: the projectile's level, original pickup rule,
     * loyalty flag and stack copy.
     */
    private record ProjectileTrack(ServerLevel level, AbstractArrow.Pickup originalPickup, boolean loyalty, ItemStack tridentStack) {
    }

    /**
     * All fields are fixed at start except nextDamageTick and the absorbedTargets set, which
     * tickFormation updates.
     */
    private static final class ActiveFormation {
        private final ServerLevel level;
        private final UUID projectileId;
        private final UUID ownerId;
        private final Vec3 center;
        private final long endTick;
        private final float attackDamage;
        private final AbstractArrow.Pickup originalPickup;
        private final boolean loyalty;
        private final boolean originalNoPhysics;
        private final ItemStack tridentStack;
        /**
         * Never cleared during the formation's life, so an ally that leaves and returns does not
         * get absorption again.
         */
        private final Set<UUID> absorbedTargets = new HashSet<>();
        private long nextDamageTick;

        private ActiveFormation(ServerLevel level, UUID projectileId, UUID ownerId, Vec3 center, long endTick,
                long nextDamageTick, float attackDamage, AbstractArrow.Pickup originalPickup, boolean loyalty,
                boolean originalNoPhysics, ItemStack tridentStack) {
            this.level = level;
            this.projectileId = projectileId;
            this.ownerId = ownerId;
            this.center = center;
            this.endTick = endTick;
            this.nextDamageTick = nextDamageTick;
            this.attackDamage = attackDamage;
            this.originalPickup = originalPickup;
            this.loyalty = loyalty;
            this.originalNoPhysics = originalNoPhysics;
            this.tridentStack = tridentStack;
        }

        private ServerLevel level() {
            return level;
        }

        private UUID projectileId() {
            return projectileId;
        }

        private UUID ownerId() {
            return ownerId;
        }

        private Vec3 center() {
            return center;
        }

        private long endTick() {
            return endTick;
        }

        private long nextDamageTick() {
            return nextDamageTick;
        }

        /**
         * Schedules the next pulse from the given tick, not from the old schedule.
         */
        private void advanceDamageTick(long now) {
            nextDamageTick = now + DAMAGE_INTERVAL_TICKS;
        }

        private float attackDamage() {
            return attackDamage;
        }

        private AbstractArrow.Pickup originalPickup() {
            return originalPickup;
        }

        private boolean loyalty() {
            return loyalty;
        }

        private boolean originalNoPhysics() {
            return originalNoPhysics;
        }

        private ItemStack tridentStack() {
            return tridentStack;
        }

        private Set<UUID> absorbedTargets() {
            return absorbedTargets;
        }
    }
}
