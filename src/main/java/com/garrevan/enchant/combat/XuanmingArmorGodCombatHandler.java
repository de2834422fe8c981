/*
 * Gives entities whose leggings carry the Xuanming enchantment a 30% cut in incoming damage, and
 * stores the full pre-cut damage as charge up to a cap. A hit that lands while the charge is full
 * starts a timed slash sequence; server ticks then play it back, growing a particle ring and
 * letting 180 delayed slashes damage and push nearby entities once each. Separately, player
 * wearers of qualifying leggings count Warden hits of one damage type, and an enchanted book drops
 * on the twentieth. Per-UUID state lives in three static concurrent maps that hurt events and
 * server ticks share, and all three are emptied when the server stops.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModParticles;
import com.garrevan.enchant.ModSounds;
import com.garrevan.enchant.compat.CatchemallCompat;
import com.garrevan.enchant.network.ModNetwork;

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
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * Stateless apart from its static maps, so any number of registered instances read and write the
 * same charge, hit and sequence data.
 */
public final class XuanmingArmorGodCombatHandler {
    private static final float DAMAGE_REDUCTION = 0.30F;
    private static final float CHARGE_MULTIPLIER = 1.25F;
    /**
     * Passive charge per interval is the larger of PASSIVE_CHARGE_MINIMUM and 1% of m_21233_: with
     * m_21233_ at 20 that is max(1.0, 0.2) = 1.0 every 20 ticks.
     */
    private static final float PASSIVE_CHARGE_MAX_HEALTH_RATIO = 0.01F;
    private static final float PASSIVE_CHARGE_MINIMUM = 1.0F;
    private static final int PASSIVE_CHARGE_INTERVAL_TICKS = 20;
    /**
     * Counted per player UUID. Only hurt events where the qualifying leggings are not worn reset
     * the count; other damage types leave it alone.
     */
    private static final int WARDEN_HITS_REQUIRED = 20;
    private static final int SLASH_COUNT = 180;
    private static final int TECHNIQUE_DURATION_TICKS = 8;
    private static final int SHOCKWAVE_EXPAND_TICKS = 30;
    /**
     * Slashes alternate between two sub-batches one tick apart, so each wave step spreads its
     * slashes over two ticks instead of one.
     */
    private static final int SLASH_BATCHES_PER_STEP = 2;
    private static final int SLASH_BATCH_DELAY_TICKS = 1;
    /**
     * Must cover the last slash: the largest spawn tick is 29 + 1 = 30, and it stays active for 8
     * ticks, through elapsed tick 37, which is under 38.
     */
    private static final int SEQUENCE_DURATION_TICKS = 38;
    private static final double SLASH_LENGTH = 8.0D;
    /**
     * 8 * 2.25 = 18 blocks, the radius of the sphere in which slash midpoints are placed.
     */
    private static final double SLASH_AREA_RADIUS = SLASH_LENGTH * 2.25D;
    private static final double SLASH_HIT_RADIUS = 1.0D;
    private static final double SLASH_KNOCKBACK = 1.5D;
    private static final double SLASH_DAMAGE_MULTIPLIER = 2.0D;
    private static final int SHOCKWAVE_MIN_PARTICLES = 160;
    private static final int SHOCKWAVE_MAX_PARTICLES = 2600;
    private static final int SHOCKWAVE_PACKET_SIZE = 8;
    private static final double PARTICLE_VIEW_DISTANCE = 160.0D;
    private static final ParticleOptions SHOCKWAVE_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.24F), 0.5F);
    private static final ParticleOptions SHOCKWAVE_WHITE = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 0.38F);
    /**
     * Charge per entity UUID. Entries are made lazily by hurt events and passive ticks, and
     * removed when a check finds the enchantment missing.
     */
    private static final Map<UUID, ChargeState> CHARGE_STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, WardenHitState> WARDEN_HIT_STATES = new ConcurrentHashMap<>();
    /**
     * At most one sequence per owner; triggerTechnique refuses a new one until the stored one's
     * endTick has passed.
     */
    private static final Map<UUID, SlashSequence> ACTIVE_SEQUENCES = new ConcurrentHashMap<>();

    /**
     * LOWEST priority runs this after handlers with higher priority, so the 30% cut applies to the
     * amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ItemStack leggings = victim.m_6844_(EquipmentSlot.LEGS);
        // The Warden count runs before the zero-amount check, so a hit whose amount is already
        // zero still counts toward the book.
        if (victim instanceof Player player) {
            handleWardenRangedHit(level, player, leggings, event.getSource());
        }
        if (event.getAmount() <= 0.0F) {
            return;
        }
        // Without the enchantment, stored charge is dropped and a player's charge display is
        // turned off, so removing the enchantment loses any charge.
        if (!hasXuanmingEnchantment(leggings)) {
            CHARGE_STATES.remove(victim.m_20148_());
            if (victim instanceof ServerPlayer serverPlayer) {
                ModNetwork.sendXuanmingCharge(serverPlayer, false, 0.0F, 0.0F);
            }
            return;
        }

        // The charge gains the amount before the 30% cut. A 10-point hit is lowered to 7 but adds
        // 10 to the charge.
        float incomingDamage = event.getAmount();
        event.setAmount(incomingDamage * (1.0F - DAMAGE_REDUCTION));

        // The cap scales with the victim's m_21233_ value; at 20 the threshold is 25. Non-player
        // entities charge here too, but only players get passive charge.
        float threshold = victim.m_21233_() * CHARGE_MULTIPLIER;
        ChargeState state = CHARGE_STATES.computeIfAbsent(victim.m_20148_(), ignored -> new ChargeState());
        // Fullness is read before this hit is added, so the hit that fills the charge only arms it
        // and the next hit fires the technique.
        boolean armedBeforeHit = state.isFull(threshold);
        state.add(incomingDamage, threshold);
        if (victim instanceof ServerPlayer serverPlayer) {
            ModNetwork.sendXuanmingCharge(serverPlayer, true, Math.min(state.accumulated(), threshold), threshold);
        }
        if (!armedBeforeHit) {
            return;
        }

        // Charge is cleared only if a sequence actually started. A refusal while one is still
        // running keeps the charge full, so a later hit can try again.
        if (triggerTechnique(level, victim, state.accumulated())) {
            state.clear();
            if (victim instanceof ServerPlayer serverPlayer) {
                ModNetwork.sendXuanmingCharge(serverPlayer, true, 0.0F, threshold);
            }
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Work is done once per tick in the END phase, and skipped when m_130010_ on the server is
        // false.
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }
        processSequences();
        // The server's m_129921_ counter paces the work: passive charge every 20 ticks and the
        // charge display every 10. Sequences advance every tick.
        if (event.getServer().m_129921_() % PASSIVE_CHARGE_INTERVAL_TICKS == 0) {
            gainPassiveCharge(event.getServer());
        }
        if (event.getServer().m_129921_() % 10 == 0) {
            syncChargeUi(event.getServer());
        }
    }

    /**
     * The maps are static, so without this their entries, including sequences that hold a
     * ServerLevel, would stay in memory after the server stops.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        CHARGE_STATES.clear();
        WARDEN_HIT_STATES.clear();
        ACTIVE_SEQUENCES.clear();
    }

    /**
     * Only leggings that pass isAcquisitionLeggings keep a count. Taking damage without them wipes
     * the player's progress, even from a non-Warden source.
     */
    private static void handleWardenRangedHit(ServerLevel level, Player player, ItemStack leggings, DamageSource source) {
        if (!isAcquisitionLeggings(leggings)) {
            WARDEN_HIT_STATES.remove(player.m_20148_());
            return;
        }
        if (!isWardenRangedAttack(source)) {
            return;
        }

        WardenHitState state = WARDEN_HIT_STATES.computeIfAbsent(player.m_20148_(), ignored -> new WardenHitState());
        state.hits++;
        if (state.hits < WARDEN_HITS_REQUIRED) {
            return;
        }
        // The entry is removed before the drop, so the count starts again from zero and another 20
        // hits give another book.
        WARDEN_HIT_STATES.remove(player.m_20148_());
        dropXuanmingBook(level, player);
    }

    /**
     * Walks the online player list. Each wearer gains passive charge capped at the same threshold
     * used by hurt events, so passive charge can arm the technique but never fires it.
     */
    private static void gainPassiveCharge(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ItemStack leggings = player.m_6844_(EquipmentSlot.LEGS);
            if (!hasXuanmingEnchantment(leggings)) {
                continue;
            }
            float threshold = player.m_21233_() * CHARGE_MULTIPLIER;
            ChargeState state = CHARGE_STATES.computeIfAbsent(player.m_20148_(), ignored -> new ChargeState());
            float passiveCharge = Math.max(PASSIVE_CHARGE_MINIMUM, player.m_21233_() * PASSIVE_CHARGE_MAX_HEALTH_RATIO);
            state.add(passiveCharge, threshold);
        }
    }

    /**
     * Resends each player's charge clamped to the threshold, so the display follows changes in
     * m_21233_ and in worn leggings without needing a hit.
     */
    private static void syncChargeUi(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ItemStack leggings = player.m_6844_(EquipmentSlot.LEGS);
            if (!hasXuanmingEnchantment(leggings)) {
                CHARGE_STATES.remove(player.m_20148_());
                ModNetwork.sendXuanmingCharge(player, false, 0.0F, 0.0F);
                continue;
            }
            ChargeState state = CHARGE_STATES.get(player.m_20148_());
            float storedDamage = state != null ? state.accumulated() : 0.0F;
            float threshold = player.m_21233_() * CHARGE_MULTIPLIER;
            ModNetwork.sendXuanmingCharge(player, true, Math.min(storedDamage, threshold), threshold);
        }
    }

    /**
     * Returns false, leaving the owner's state untouched, while an earlier sequence is still
     * before its endTick. Otherwise it stores the new sequence and plays the trigger sound and
     * burst at the owner's mid-height.
     */
    private static boolean triggerTechnique(ServerLevel level, LivingEntity owner, float storedDamage) {
        long now = level.m_46467_();
        SlashSequence existing = ACTIVE_SEQUENCES.get(owner.m_20148_());
        if (existing != null && now < existing.endTick()) {
            return false;
        }

        List<Slash> slashes = createSlashes(level, owner.m_20182_());
        double[] shockwaveRadii = createShockwaveRadii(slashes);
        // Slash damage reads attribute f_22281_ with a floor of 1, so an entity without that value
        // still adds 2 damage per slash.
        double attackDamage = Math.max(1.0D, owner.m_21133_(Attributes.f_22281_));
        // The centre is the owner's position when the technique fires; later owner movement does
        // not move the sphere or the ring.
        SlashSequence sequence = new SlashSequence(level, owner.m_20148_(), owner.m_20182_(), attackDamage, storedDamage, now, now + SEQUENCE_DURATION_TICKS, slashes, shockwaveRadii);
        ACTIVE_SEQUENCES.put(owner.m_20148_(), sequence);

        // Half of the owner's m_21230_ value is passed to m_5634_, and only when it is positive.
        float healing = owner.m_21230_() * 0.5F;
        if (healing > 0.0F) {
            owner.m_5634_(healing);
        }

        level.m_6263_(null, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5D, owner.m_20189_(), ModSounds.XUANMING_ARMOR_TRIGGER.get(), SoundSource.PLAYERS, 2.0F, 0.72F);
        sendParticles(level, ParticleTypes.f_123747_, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5D, owner.m_20189_(), 12, 0.8D, 0.6D, 0.8D, 0.0D);
        sendParticles(level, ParticleTypes.f_123810_, owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5D, owner.m_20189_(), 60, 1.2D, 0.8D, 1.2D, 0.08D);
        return true;
    }

    /**
     * Builds SLASH_COUNT slashes of fixed length with random orientations and midpoints, then
     * gives each one a spawn tick ordered by distance from the centre.
     */
    private static List<Slash> createSlashes(ServerLevel level, Vec3 center) {
        List<Slash> slashes = new ArrayList<>(SLASH_COUNT);
        double halfLength = SLASH_LENGTH * 0.5D;
        for (int index = 0; index < SLASH_COUNT; index++) {
            double yaw = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            // A height drawn uniformly in [-1, 1] plus a uniform yaw gives a direction spread
            // evenly over the unit sphere.
            double vertical = level.f_46441_.m_188500_() * 2.0D - 1.0D;
            double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - vertical * vertical));
            Vec3 direction = new Vec3(Math.cos(yaw) * horizontal, vertical, Math.sin(yaw) * horizontal).m_82541_();

            // Spawn by volume so slashes appear across the whole sphere, not only near the rim.
            double sphereY = level.f_46441_.m_188500_() * 2.0D - 1.0D;
            // The cube root of a uniform draw gives a radius with uniform density by volume. A
            // draw of 0.125 gives cbrt = 0.5, so 9 blocks of the 18.
            double sphereRadius = Math.cbrt(level.f_46441_.m_188500_()) * SLASH_AREA_RADIUS;
            double sphereHorizontal = Math.sqrt(Math.max(0.0D, 1.0D - sphereY * sphereY));
            double placementYaw = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            Vec3 midpoint = center.m_82520_(
                    Math.cos(placementYaw) * sphereHorizontal * sphereRadius,
                    sphereY * sphereRadius,
                    Math.sin(placementYaw) * sphereHorizontal * sphereRadius);
            Vec3 halfLengthVector = direction.m_82490_(halfLength);
            // Each slash gets its own empty hit set and records its midpoint's distance from the
            // centre, which sets both its order and the ring radius.
            slashes.add(new Slash(midpoint.m_82546_(halfLengthVector), midpoint.m_82549_(halfLengthVector), direction, midpoint.m_82554_(center), new HashSet<>()));
        }

        // Sorting by spawn radius puts the inner slashes in the early wave steps, so they appear
        // from the centre outward in step with the ring.
        slashes.sort(Comparator.comparingDouble(Slash::spawnRadius));
        for (int index = 0; index < slashes.size(); index++) {
            // Buckets the sorted slashes evenly over 30 steps. With 180 slashes, indexes 0 to 5
            // get step 0 and index 179 gets 5370 / 180 = 29. The min guards step 29 as the last
            // bucket.
            int waveStep = Math.min(SHOCKWAVE_EXPAND_TICKS - 1, (index * SHOCKWAVE_EXPAND_TICKS) / slashes.size());
            int subBatch = index % SLASH_BATCHES_PER_STEP;
            // Odd indexes wait one extra tick: index 7 has step 1 and spawns at tick 2, index 6 at
            // tick 1.
            long spawnTick = waveStep + (long) subBatch * SLASH_BATCH_DELAY_TICKS;
            slashes.get(index).setSpawnSchedule(waveStep, spawnTick);
        }
        return slashes;
    }

    /**
     * Needs the list sorted by spawn radius. Each step's radius is the farthest midpoint among
     * slashes scheduled by that step, so the array never shrinks and its last entry is the largest
     * radius.
     */
    private static double[] createShockwaveRadii(List<Slash> slashes) {
        double[] radii = new double[SHOCKWAVE_EXPAND_TICKS];
        int slashIndex = 0;
        double maxRadius = 0.0D;
        for (int step = 0; step < SHOCKWAVE_EXPAND_TICKS; step++) {
            while (slashIndex < slashes.size() && slashes.get(slashIndex).waveStep() <= step) {
                maxRadius = Math.max(maxRadius, slashes.get(slashIndex).spawnRadius());
                slashIndex++;
            }
            radii[step] = maxRadius;
        }
        return radii;
    }

    /**
     * Removing through the iterator is allowed on a ConcurrentHashMap's entry set. It drops
     * sequences whose server is gone or not running and sequences past their 38 ticks.
     */
    private static void processSequences() {
        Iterator<Map.Entry<UUID, SlashSequence>> iterator = ACTIVE_SEQUENCES.entrySet().iterator();
        while (iterator.hasNext()) {
            SlashSequence sequence = iterator.next().getValue();
            ServerLevel level = sequence.level();
            if (level.m_7654_() == null || !level.m_7654_().m_130010_()) {
                iterator.remove();
                continue;
            }

            long elapsed = level.m_46467_() - sequence.startTick();
            // Elapsed time comes from the same level time used as startTick; a negative value
            // leaves the sequence waiting and it is not removed.
            if (elapsed < 0L) {
                continue;
            }
            if (elapsed >= SEQUENCE_DURATION_TICKS) {
                iterator.remove();
                continue;
            }

            // The ring is drawn only during the 30 expansion ticks, indexed by elapsed tick. Its
            // size is scaled against the final, largest radius.
            if (elapsed < SHOCKWAVE_EXPAND_TICKS) {
                int ringStep = (int) elapsed;
                renderShockwaveRing(sequence.level(), sequence.center(), sequence.shockwaveRadii()[ringStep], sequence.shockwaveRadii()[sequence.shockwaveRadii().length - 1]);
            }

            for (Slash slash : sequence.slashes()) {
                long slashAge = elapsed - slash.spawnTick();
                // A slash is live for 8 ticks from its spawn tick and is skipped before and after
                // that window.
                if (slashAge < 0L || slashAge >= TECHNIQUE_DURATION_TICKS) {
                    continue;
                }
                // Damage runs once per slash, on its first live tick, even if applySlashDamage
                // returned early because the owner could not be found. The later ticks only draw
                // it.
                if (!slash.damageApplied()) {
                    applySlashDamage(sequence, slash);
                    slash.markDamageApplied();
                }
                renderSlash(sequence.level(), slash);
            }
        }
    }

    /**
     * Looks the owner up by UUID in the sequence's level each time, so an owner that has left that
     * level deals no further slash damage.
     */
    private static void applySlashDamage(SlashSequence sequence, Slash slash) {
        ServerLevel level = sequence.level();
        LivingEntity owner = getOwner(level, sequence.ownerId());
        if (owner == null || slash.start().m_82557_(slash.end()) < 1.0E-4D) {
            return;
        }

        // Every slash hits for the stored charge plus twice the attack value: 25 stored and an
        // attack of 1 give 25 + 2 = 27 per slash.
        float damage = (float) (sequence.storedDamage() + sequence.attackDamage() * SLASH_DAMAGE_MULTIPLIER);
        DamageSource source = damageSource(level, owner);
        AABB area = new AABB(slash.start(), slash.end()).m_82400_(SLASH_HIT_RADIUS);
        // The owner is left out by UUID, and so are entities that CatchemallCompat reports as
        // captured pets.
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, area, entity -> entity.m_6084_()
                && !CatchemallCompat.isCapturedPet(entity)
                && !entity.m_5833_()
                && !entity.m_20147_()
                && !entity.m_20148_().equals(sequence.ownerId()))) {
            // The box query is coarse. A victim is hit only if its box, grown by 1 block, meets
            // the actual slash segment, and only once per slash.
            if (slash.hitTargets().contains(victim.m_20148_()) || victim.m_20191_().m_82400_(SLASH_HIT_RADIUS).m_82371_(slash.start(), slash.end()).isEmpty()) {
                continue;
            }
            slash.hitTargets().add(victim.m_20148_());
            // Both fields are zeroed on the victim just before m_6469_ is called with the slash
            // damage.
            victim.f_19802_ = 0;
            victim.f_20916_ = 0;
            victim.m_6469_(source, damage);
            applyKnockback(sequence.center(), slash.direction(), victim);
        }
    }

    /**
     * Pushes away from the sequence centre at 1.5 blocks per tick, with an upward part of at least
     * 0.08. A victim 3 blocks due east gets (1.5, 0.08, 0).
     */
    private static void applyKnockback(Vec3 center, Vec3 fallbackDirection, LivingEntity victim) {
        Vec3 away = victim.m_20182_().m_82546_(center);
        // A victim almost on the centre has no usable away direction, so the slash's own direction
        // is used instead.
        if (away.m_82556_() < 1.0E-4D) {
            away = fallbackDirection;
        } else {
            away = away.m_82541_();
        }
        Vec3 push = away.m_82490_(SLASH_KNOCKBACK);
        victim.m_5997_(push.f_82479_, Math.max(0.08D, push.f_82480_), push.f_82481_);
        victim.f_19864_ = true;
    }

    /**
     * The particle count grows with the ring's share of the final radius. At ratio 0.5 the total
     * is max(160, 1300) = 1300, sent as ceil(1300 / 8) = 163 packets placed evenly around the
     * circle.
     */
    private static void renderShockwaveRing(ServerLevel level, Vec3 center, double radius, double maxRadius) {
        // Rings under 0.35 blocks and sequences whose largest radius is zero draw nothing, which
        // also avoids dividing by zero.
        if (radius < 0.35D || maxRadius <= 0.0D) {
            return;
        }

        double ratio = Math.min(1.0D, radius / maxRadius);
        int total = Math.max(SHOCKWAVE_MIN_PARTICLES, (int) Math.round(SHOCKWAVE_MAX_PARTICLES * ratio));
        int packets = Math.max(1, (total + SHOCKWAVE_PACKET_SIZE - 1) / SHOCKWAVE_PACKET_SIZE);
        double y = center.f_82480_ + 0.12D;
        for (int packet = 0, remaining = total; packet < packets && remaining > 0; packet++) {
            int count = Math.min(SHOCKWAVE_PACKET_SIZE, remaining);
            double angle = Math.PI * 2.0D * packet / packets;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            // Every sixth packet uses the white dust and the rest the gold.
            ParticleOptions particle = packet % 6 == 0 ? SHOCKWAVE_WHITE : SHOCKWAVE_GOLD;
            sendParticles(level, particle, x, y, z, count, 0.055D, 0.012D, 0.055D, 0.0D);
            remaining -= count;
        }
    }

    /**
     * One particle per slash per live tick, placed at the slash midpoint.
     */
    private static void renderSlash(ServerLevel level, Slash slash) {
        Vec3 delta = slash.end().m_82546_(slash.start());
        double length = delta.m_82553_();
        if (length < 1.0E-4D) {
            return;
        }
        Vec3 direction = delta.m_82490_(1.0D / length);
        Vec3 midpoint = slash.start().m_82549_(slash.end()).m_82490_(0.5D);
        // A full 8-block slash gives 8 / (8 * 1.875) = 0.533. With a count of zero the three
        // offset arguments carry this scaled direction to the client instead of a random spread.
        double sizeScale = length / (SLASH_LENGTH * 1.875D);
        // Color and motion lifecycle are computed by the client particle provider.
        sendParticles(level, ModParticles.XUANMING_SLASH_LIGHT.get(), midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, 0, direction.f_82479_ * sizeScale, direction.f_82480_ * sizeScale, direction.f_82481_ * sizeScale, 1.0D);
    }

    /**
     * Spawns a level-1 book of the Xuanming enchantment half a block above the player, calls
     * m_32060_ on the item entity, then plays the trigger sound and particles.
     */
    private static void dropXuanmingBook(ServerLevel level, Player player) {
        ItemStack book = EnchantedBookItem.m_41161_(new EnchantmentInstance(ModEnchantments.XUANMING_ARMOR_GOD_TECHNIQUE.get(), 1));
        ItemEntity droppedBook = new ItemEntity(level, player.m_20185_(), player.m_20186_() + 0.5D, player.m_20189_(), book);
        droppedBook.m_32060_();
        level.m_7967_(droppedBook);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.XUANMING_ARMOR_TRIGGER.get(), SoundSource.PLAYERS, 1.5F, 1.18F);
        sendParticles(level, ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 0.8D, player.m_20189_(), 70, 0.8D, 1.0D, 0.8D, 0.1D);
        sendParticles(level, ParticleTypes.f_123747_, player.m_20185_(), player.m_20186_() + 0.8D, player.m_20189_(), 8, 0.5D, 0.5D, 0.5D, 0.0D);
    }

    private static boolean hasXuanmingEnchantment(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Enchantment enchantment = ModEnchantments.XUANMING_ARMOR_GOD_TECHNIQUE.get();
        return getEnchantmentLevel(enchantment, stack) > 0;
    }

    /**
     * Requires the item f_42482_ with both f_44965_ and f_44969_ at level 4 or higher.
     */
    private static boolean isAcquisitionLeggings(ItemStack stack) {
        return stack.m_150930_(Items.f_42482_)
                && getEnchantmentLevel(Enchantments.f_44965_, stack) >= 4
                && getEnchantmentLevel(Enchantments.f_44969_, stack) >= 4;
    }

    /**
     * The damage type must be f_268679_, and either of the source's two entity getters may be the
     * Warden.
     */
    private static boolean isWardenRangedAttack(DamageSource source) {
        if (!source.m_276093_(DamageTypes.f_268679_)) {
            return false;
        }
        return source.m_7639_() instanceof Warden || source.m_7640_() instanceof Warden;
    }

    /**
     * Empty stacks give 0. Otherwise the result is the highest level reported by three
     * EnchantmentHelper lookups, so a stack counts if any one of them finds the enchantment.
     */
    private static int getEnchantmentLevel(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        int level = Math.max(EnchantmentHelper.m_44843_(enchantment, stack), EnchantmentHelper.getTagEnchantmentLevel(enchantment, stack));
        return Math.max(level, EnchantmentHelper.m_44831_(stack).getOrDefault(enchantment, 0));
    }

    private static LivingEntity getOwner(ServerLevel level, UUID ownerId) {
        Entity entity = level.m_8791_(ownerId);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Players get the player damage type and other owners the mob damage type, both from the
     * level's damage sources.
     */
    private static DamageSource damageSource(ServerLevel level, LivingEntity owner) {
        if (owner instanceof Player player) {
            return level.m_269111_().m_269075_(player);
        }
        return level.m_269111_().m_269333_(owner);
    }

    /**
     * Sends to each player in the level within 160 blocks, using the squared distance 25600, with
     * the force flag set so the client uses its long-range particle limit.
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
     * Charge for one entity. It never goes above the cap passed to add, so the value sent to the
     * display rarely needs clamping.
     */
    private static final class ChargeState {
        private float accumulated;

        private void add(float amount, float cap) {
            accumulated = Math.min(cap, accumulated + amount);
        }

        private boolean isFull(float threshold) {
            // The 0.001 margin counts a charge as full when float rounding leaves it just under
            // the threshold.
            return accumulated + 0.001F >= threshold;
        }

        private float accumulated() {
            return accumulated;
        }

        private void clear() {
            accumulated = 0.0F;
        }
    }

    private static final class WardenHitState {
        private int hits;
    }

    /**
     * One slash segment. Its geometry is fixed at creation; its schedule is set once after
     * sorting, and its hit set and damage flag change during playback.
     */
    private static final class Slash {
        private final Vec3 start;
        private final Vec3 end;
        private final Vec3 direction;
        private final double spawnRadius;
        private final Set<UUID> hitTargets;
        private long waveStep;
        private long spawnTick;
        private boolean damageApplied;

        private Slash(Vec3 start, Vec3 end, Vec3 direction, double spawnRadius, Set<UUID> hitTargets) {
            this.start = start;
            this.end = end;
            this.direction = direction;
            this.spawnRadius = spawnRadius;
            this.hitTargets = hitTargets;
        }

        private Vec3 start() {
            return start;
        }

        private Vec3 end() {
            return end;
        }

        private Vec3 direction() {
            return direction;
        }

        private double spawnRadius() {
            return spawnRadius;
        }

        private Set<UUID> hitTargets() {
            return hitTargets;
        }

        private long waveStep() {
            return waveStep;
        }

        private long spawnTick() {
            return spawnTick;
        }

        private void setSpawnSchedule(long waveStep, long spawnTick) {
            this.waveStep = waveStep;
            this.spawnTick = spawnTick;
        }

        private boolean damageApplied() {
            return damageApplied;
        }

        private void markDamageApplied() {
            damageApplied = true;
        }
    }

    /**
     * Holds everything a running technique needs. The owner is kept only by UUID and looked up
     * again at damage time.
     */
    private static final class SlashSequence {
        private final ServerLevel level;
        private final UUID ownerId;
        private final Vec3 center;
        private final double attackDamage;
        private final float storedDamage;
        private final long startTick;
        private final long endTick;
        private final List<Slash> slashes;
        private final double[] shockwaveRadii;

        private SlashSequence(ServerLevel level, UUID ownerId, Vec3 center, double attackDamage, float storedDamage, long startTick, long endTick, List<Slash> slashes, double[] shockwaveRadii) {
            this.level = level;
            this.ownerId = ownerId;
            this.center = center;
            this.attackDamage = attackDamage;
            this.storedDamage = storedDamage;
            this.startTick = startTick;
            this.endTick = endTick;
            this.slashes = slashes;
            this.shockwaveRadii = shockwaveRadii;
        }

        private ServerLevel level() {
            return level;
        }

        private UUID ownerId() {
            return ownerId;
        }

        private Vec3 center() {
            return center;
        }

        private double attackDamage() {
            return attackDamage;
        }

        private float storedDamage() {
            return storedDamage;
        }

        private long startTick() {
            return startTick;
        }

        private long endTick() {
            return endTick;
        }

        private List<Slash> slashes() {
            return slashes;
        }

        private double[] shockwaveRadii() {
            return shockwaveRadii;
        }
    }
}
