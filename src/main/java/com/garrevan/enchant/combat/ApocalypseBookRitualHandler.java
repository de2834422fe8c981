/*
 * Turns a qualifying dropped item into a ritual. After a fixed wait on a 3×3 layer of blocks, the
 * ritual consumes the item and the blocks and drops an enchanted book. When an entity joins a
 * server level, matching items are recorded as candidates in a static map keyed by entity UUID. At
 * the end of each server tick, candidates within reach of a valid layout are promoted to active
 * rituals, and active rituals that lose the item or the layout fall back to candidates. Both maps
 * are shared by every instance and emptied when the server stops.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.ModSounds;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ApocalypseBookRitualHandler {
    /**
     * Measured against the level's m_46467_ value, so a ritual started at tick 1000 completes on
     * the first processed tick at or after 1100.
     */
    private static final int RITUAL_DURATION_TICKS = 100;
    /**
     * Particles fire only on ticks whose m_46467_ value is a multiple of 5, not every fifth tick
     * counted from the start.
     */
    private static final int RITUAL_PARTICLE_INTERVAL_TICKS = 5;

    /**
     * Items waiting for a valid layout nearby, keyed by the item entity's UUID.
     */
    private static final Map<UUID, RitualCandidate> CANDIDATES = new ConcurrentHashMap<>();
    /**
     * Rituals in progress, keyed the same way; each record keeps its level because the entity is
     * looked up by UUID within that level.
     */
    private static final Map<UUID, ActiveRitual> ACTIVE_RITUALS = new ConcurrentHashMap<>();

    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only item entities joining a server-side level whose stack already qualifies are
        // tracked; a stack that qualifies only later is not picked up here.
        if (!(event.getEntity() instanceof ItemEntity item)
                || !(event.getLevel() instanceof ServerLevel level)
                || !isOffering(item.m_32055_())) {
            return;
        }

        // put replaces any earlier entry for the same UUID, so rejoining never duplicates a
        // candidate.
        CANDIDATES.put(item.m_20148_(), new RitualCandidate(level, item.m_20148_()));
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase, and only while m_130010_ on the server is true.
        if (event.phase != TickEvent.Phase.END || !event.getServer().m_130010_()) {
            return;
        }

        // Candidates go first, so an item promoted this tick is checked and timed in the same
        // tick; its elapsed time is zero, so it cannot complete yet.
        processCandidates();
        processRituals();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Drops every stored level reference so no record outlives the server.
        CANDIDATES.clear();
        ACTIVE_RITUALS.clear();
    }

    private static void processCandidates() {
        Iterator<Map.Entry<UUID, RitualCandidate>> iterator = CANDIDATES.entrySet().iterator();
        while (iterator.hasNext()) {
            RitualCandidate candidate = iterator.next().getValue();
            // Each candidate is resolved again by UUID every tick; a missing entity, a non-item,
            // an m_6084_-false item or a no longer qualifying stack ends tracking for good.
            Entity entity = candidate.level().m_8791_(candidate.itemId());
            if (!(entity instanceof ItemEntity item) || !item.m_6084_() || !isOffering(item.m_32055_())) {
                iterator.remove();
                continue;
            }

            // Keep waiting until the item lands near a valid ritual structure.
            BlockPos center = findRitualCenter(candidate.level(), item);
            if (center == null) {
                continue;
            }

            // The ritual's clock starts at the current m_46467_ value of the item's level.
            ActiveRitual ritual = new ActiveRitual(candidate.level(), item.m_20148_(), center.m_7949_(),
                    candidate.level().m_46467_());
            // The candidate is removed only if no ritual for this UUID exists yet; otherwise it
            // stays and is retried next tick.
            if (ACTIVE_RITUALS.putIfAbsent(item.m_20148_(), ritual) == null) {
                iterator.remove();
            }
        }
    }

    private static void processRituals() {
        Iterator<Map.Entry<UUID, ActiveRitual>> iterator = ACTIVE_RITUALS.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveRitual ritual = iterator.next().getValue();
            ServerLevel level = ritual.level();
            Entity entity = level.m_8791_(ritual.itemId());
            // The 9.0 limit from findRitualCenter is checked again against the stored center each
            // tick, together with the layout.
            if (!(entity instanceof ItemEntity item)
                    || !item.m_6084_()
                    || !isOffering(item.m_32055_())
                    || item.m_20275_(ritual.center().m_123341_() + 0.5D, ritual.center().m_123342_() + 0.5D,
                    ritual.center().m_123343_() + 0.5D) > 9.0D
                    || !isValidRitual(level, ritual.center())) {
                // The item waits again as a candidate, so a mended ring or a returned item restarts the ritual.
                CANDIDATES.put(ritual.itemId(), new RitualCandidate(level, ritual.itemId()));
                // Because the candidate is re-added, a later promotion takes a new start tick and
                // earlier progress is lost.
                iterator.remove();
                continue;
            }

            long now = level.m_46467_();
            if (now % RITUAL_PARTICLE_INTERVAL_TICKS == 0L) {
                spawnRitualParticles(level, ritual.center(), ritual.startTick(), now);
            }

            // Completion is tested after particles, so the finishing tick can still spawn a
            // particle burst.
            if (now - ritual.startTick() >= RITUAL_DURATION_TICKS) {
                completeRitual(ritual);
                iterator.remove();
            }
        }
    }

    private static BlockPos findRitualCenter(ServerLevel level, ItemEntity item) {
        BlockPos origin = item.m_20183_();
        // Scans 36 positions: three layers in a 3×3 column around the item's block position, from
        // two below to one above. The first match in y, then x, then z order wins, so a lower
        // layout is preferred.
        for (int yOffset = -2; yOffset <= 1; yOffset++) {
            for (int xOffset = -1; xOffset <= 1; xOffset++) {
                for (int zOffset = -1; zOffset <= 1; zOffset++) {
                    BlockPos center = origin.m_7918_(xOffset, yOffset, zOffset);
                    // A valid layout counts only when the m_20275_ value to its center block's
                    // middle is at most 9.0.
                    if (isValidRitual(level, center)
                            && item.m_20275_(center.m_123341_() + 0.5D, center.m_123342_() + 0.5D,
                            center.m_123343_() + 0.5D) <= 9.0D) {
                        return center;
                    }
                }
            }
        }
        return null;
    }

    // The center block must be surrounded by a ring of eight matching blocks on the same layer.
    private static boolean isValidRitual(ServerLevel level, BlockPos center) {
        // Only this one layer is read; blocks above or below the layout are never checked, and the
        // first mismatch rejects at once.
        if (!level.m_8055_(center).m_60713_(Blocks.f_49991_)) {
            return false;
        }

        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                if (xOffset == 0 && zOffset == 0) {
                    continue;
                }
                BlockState state = level.m_8055_(center.m_7918_(xOffset, 0, zOffset));
                if (!state.m_60713_(Blocks.f_50268_)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void spawnRitualParticles(ServerLevel level, BlockPos center, long startTick, long now) {
        // Progress is elapsed ticks over 100, clamped to 0..1. At 50 ticks it is 0.5, giving
        // radius 1.55 − 0.175 = 1.375 and height 0.1 + 0.65 = 0.75 above the center block's base.
        double progress = Math.max(0.0D, Math.min(1.0D, (now - startTick) / (double) RITUAL_DURATION_TICKS));
        double radius = 1.55D - progress * 0.35D;
        for (int index = 0; index < 24; index++) {
            // 24 points are spaced at 15° steps, and the whole ring turns 0.045 radians per tick
            // of level time.
            double angle = Math.PI * 2.0D * index / 24.0D + now * 0.045D;
            double x = center.m_123341_() + 0.5D + Math.cos(angle) * radius;
            double y = center.m_123342_() + 0.1D + progress * 1.3D;
            double z = center.m_123343_() + 0.5D + Math.sin(angle) * radius;
            // Indices 0, 4, 8, 12, 16 and 20 use f_123745_; the other 18 use f_123744_.
            level.m_8767_(index % 4 == 0 ? ParticleTypes.f_123745_ : ParticleTypes.f_123744_,
                    x, y, z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
        level.m_8767_(ParticleTypes.f_123756_,
                center.m_123341_() + 0.5D, center.m_123342_() + 0.35D, center.m_123343_() + 0.5D,
                8, 0.45D, 0.15D, 0.45D, 0.02D);
    }

    private static void completeRitual(ActiveRitual ritual) {
        ServerLevel level = ritual.level();
        BlockPos center = ritual.center();
        // Validity is checked again, so nothing is removed or spawned unless the layout still
        // stands.
        if (!isValidRitual(level, center)) {
            return;
        }

        Entity itemEntity = level.m_8791_(ritual.itemId());
        if (itemEntity != null) {
            // The offering is removed before the blocks are cleared and before the book appears.
            itemEntity.m_146870_();
        }
        clearRitualBlocks(level, center);

        level.m_6263_(null, center.m_123341_() + 0.5D, center.m_123342_() + 0.5D,
                center.m_123343_() + 0.5D, ModSounds.APOCALYPSE_ARMOR_IMPACT.get(),
                SoundSource.BLOCKS, 2.0F, 0.78F);
        level.m_8767_(ParticleTypes.f_123812_,
                center.m_123341_() + 0.5D, center.m_123342_() + 0.6D, center.m_123343_() + 0.5D,
                5, 1.0D, 0.5D, 1.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123747_,
                center.m_123341_() + 0.5D, center.m_123342_() + 0.8D, center.m_123343_() + 0.5D,
                20, 1.2D, 0.9D, 1.2D, 0.0D);

        // The book carries the mod's enchantment at level 1.
        ItemStack book = EnchantedBookItem.m_41161_(new EnchantmentInstance(
                ModEnchantments.APOCALYPSE_ARMOR_GOD_TECHNIQUE.get(), 1));
        // The book spawns at the center's middle, 0.25 above its base, a position that
        // clearRitualBlocks has just emptied.
        ItemEntity output = new ItemEntity(level, center.m_123341_() + 0.5D, center.m_123342_() + 0.25D,
                center.m_123343_() + 0.5D, book);
        output.m_32060_();
        level.m_7967_(output);
    }

    private static void clearRitualBlocks(ServerLevel level, BlockPos center) {
        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                // All nine positions, center included, are set to the default state of f_50016_
                // with update flag 3.
                level.m_7731_(center.m_7918_(xOffset, 0, zOffset), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    private static boolean isOffering(ItemStack stack) {
        // An offering is an f_42480_ stack with f_44965_ at level 4 or higher and f_44972_ at
        // level 3 or higher. It is rechecked on every tick, so lowering either level ends
        // tracking.
        return stack.m_150930_(Items.f_42480_)
                && EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44965_, stack) >= 4
                && EnchantmentHelper.getTagEnchantmentLevel(Enchantments.f_44972_, stack) >= 3;
    }

    /**
     * Only the level and UUID are stored; the entity itself is looked up again each tick.
     */
    private record RitualCandidate(ServerLevel level, UUID itemId) {
    }

    /**
     * center is stored after m_7949_, and startTick holds the level time at promotion.
     */
    private record ActiveRitual(ServerLevel level, UUID itemId, BlockPos center, long startTick) {
    }
}
