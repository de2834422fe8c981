package com.garrevan.enchant.compat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Blocks anvil merges that would put this mod's enchantments on unsuitable items,
 * and lets a fixed set of armour enchantments coexist on armour despite vanilla conflicts.
 *
 * <p>Enchanted-book + armour merging uses leveling semantics that mirror
 * vanilla anvil behaviour:
 * <ul>
 *   <li>If the target already has the enchantment at the same level, levels up
 *       by one (up to the enchantment's max level).</li>
 *   <li>If the book's level is higher, uses the higher level.</li>
 *   <li>If the book's level is lower, keeps the target's existing level.</li>
 *   <li>If the target does not have the enchantment, applies at the book's level.</li>
 * </ul>
 */
public final class GodTechniqueAnvilHandler {
    /**
     * Caps both the level cost and the stored work cost of the result, so neither can exceed 39.
     */
    private static final int MAX_ANVIL_COST = 39;

    /**
     * HIGH priority runs this before normal-priority listeners, so a cancel here keeps them from
     * offering an output.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        boolean leftBook = left.m_150930_(Items.f_42690_);
        boolean rightBook = right.m_150930_(Items.f_42690_);
        // Two books are left to vanilla, since neither one can be the target.
        if (leftBook && rightBook) return;

        // When neither side is a book, the left stack is the target and the right stack is the
        // source.
        ItemStack target = leftBook ? right : left;
        ItemStack source = leftBook ? left : right;

        // An empty target has nothing to merge onto, so the event is left alone.
        if (target.m_41619_()) return;

        Map<Enchantment, Integer> sourceEnchants = EnchantmentHelper.m_44831_(source);

        // Cancel early if any of this mod's enchantments cannot go on the target.
        for (Enchantment enchantment : sourceEnchants.keySet()) {
            // Only garrevan-namespace enchantments are checked here, and vanilla ones are left for
            // vanilla to reject. One unsuitable enchantment cancels the whole merge, even if the
            // others on the source would fit.
            if (isModEnchantment(enchantment) && !enchantment.m_6081_(target)) {
                event.setCanceled(true);
                return;
            }
        }

        // Try to apply the armour-coexist bypass; leaves the event untouched if it does not apply.
        tryApplyArmorCoexist(event, target, source, sourceEnchants);
    }

    /**
     * Attempts to merge enchantments from {@code source} onto the
     * armour {@code target}, bypassing vanilla conflict rules for coexist enchantments.
     * Uses leveling semantics for existing enchantments.
     */
    private static void tryApplyArmorCoexist(
        AnvilUpdateEvent event,
        ItemStack target,
        ItemStack source,
        Map<Enchantment, Integer> sourceEnchants
    ) {
        if (!isArmorTarget(target)) return;
        // Only a book source, or a source of the same item as the target, is merged here. Any
        // other pairing stays with vanilla.
        if (!source.m_150930_(Items.f_42690_) && !source.m_150930_(target.m_41720_())) return;

        // Capture the existing enchantments of the target before any modification.
        Map<Enchantment, Integer> originalTargetEnchants = EnchantmentHelper.m_44831_(target);
        // The working copy starts with the target's enchantments in their existing order, and
        // enchantments added from the source go after them.
        Map<Enchantment, Integer> merged = new LinkedHashMap<>(originalTargetEnchants);
        boolean needsBypass = false;
        boolean didChange = false;

        // Order matters. Each source enchantment is checked against the target's enchantments plus
        // those accepted earlier in this loop, so when two source enchantments conflict, the later
        // one is dropped.
        for (Map.Entry<Enchantment, Integer> entry : sourceEnchants.entrySet()) {
            Enchantment enchantment = entry.getKey();
            int sourceLevel = entry.getValue();

            // Skip if the enchantment cannot be applied to armour at all.
            if (!canApplyToArmor(enchantment, target)) continue;

            // A vanilla conflict is tolerated only between coexist enchantments,
            // and then the vanilla anvil result has to be bypassed.
            boolean shouldProcess = isVanillaCompatibleWithMerged(merged, enchantment);
            // A vanilla conflict is accepted only if every enchantment it conflicts with is also a
            // coexist enchantment, and accepting it that way forces the manual output.
            if (!shouldProcess) {
                shouldProcess = isCompatibleWithMerged(merged, enchantment);
                if (shouldProcess) {
                    needsBypass = true;
                }
            }

            // An enchantment that fails both checks is dropped silently and does not cancel the
            // merge.
            if (!shouldProcess) continue;

            // Vanilla only accepts this enchantment on boots, so other armour needs the bypass.
            if (enchantment == Enchantments.f_44967_ && !isBoots(target)) {
                needsBypass = true;
            }

            // Apply with vanilla-style leveling semantics.
            int before = merged.getOrDefault(enchantment, 0);
            mergeEnchantment(merged, enchantment, sourceLevel);
            // This counts as a change only if the level moved. For example, a target at level 3
            // with a level-2 book stays at 3 and adds nothing.
            didChange |= merged.getOrDefault(enchantment, 0) != before;
        }

        // Without a needed bypass or an actual change, let vanilla handle it.
        if (!needsBypass) return;
        // A bypass that raises no level returns here, so an item that gains nothing gets no output
        // or cost.
        if (!didChange) return;

        // Final safety check: ensure no incompatible pair still exists in the merged map.
        if (!hasCompatibleMergedEnchantments(merged)) return;

        // Construct the output manually to bypass vanilla conflict checks.
        ItemStack result = target.m_41777_();
        // The result is a copy, so the input stack itself is not modified here.
        EnchantmentHelper.m_44865_(merged, result);

        // Cost is one plus each source enchantment's level (at least one per enchantment).
        int enchantCost = 1;
        // Every source enchantment counts, including ones skipped above. For example, a book with
        // levels 3 and 2 costs 1 + 3 + 2 = 6, and a level of 0 still adds 1.
        for (int level : sourceEnchants.values()) {
            enchantCost += Math.max(1, level);
        }
        // The work cost is the larger of the two inputs plus one, capped at 39. For example, 5 and
        // 3 give 6.
        int workCost = Math.max(target.m_41610_(), source.m_41610_());
        result.m_41742_(Math.min(MAX_ANVIL_COST, workCost + 1));

        event.setOutput(result);
        event.setCost(Math.min(MAX_ANVIL_COST, Math.max(1, enchantCost)));
        // Exactly one item is taken from the right slot, even when it holds more.
        event.setMaterialCost(1);
    }

    /**
     * Returns true if the enchantment can be applied to the given armour stack.
     * The boots-only enchantment {@code f_44967_} is accepted on every armour slot.
     */
    private static boolean canApplyToArmor(Enchantment enchantment, ItemStack stack) {
        // This is accepted on all four armour slots, not just boots, without consulting the
        // enchantment's own applicability check.
        if (enchantment == Enchantments.f_44967_) {
            return isArmorTarget(stack);
        }
        return enchantment.m_6081_(stack);
    }

    /**
     * Returns true if the candidate has no vanilla conflict with any enchantment already merged.
     */
    private static boolean isVanillaCompatibleWithMerged(
        Map<Enchantment, Integer> merged,
        Enchantment candidate
    ) {
        for (Enchantment existing : merged.keySet()) {
            // An enchantment never conflicts with its own entry, so re-applying one the target
            // already has passes this check.
            if (existing != candidate && !candidate.m_44695_(existing)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like {@link #isVanillaCompatibleWithMerged}, but a vanilla conflict is
     * allowed when both enchantments are coexist enchantments.
     */
    private static boolean isCompatibleWithMerged(
        Map<Enchantment, Integer> merged,
        Enchantment candidate
    ) {
        for (Enchantment existing : merged.keySet()) {
            if (existing == candidate) continue;

            // Vanilla compatibility is the primary gate.
            if (candidate.m_44695_(existing)) continue;

            // Otherwise allow coexistence only between two coexist enchantments.
            if (!isCoexistEnchantment(candidate) || !isCoexistEnchantment(existing)) {
                // A single conflict with a non-coexist enchantment rejects the candidate, even if
                // every other pair passes.
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if every pair of enchantments in the merged map is either
     * vanilla-compatible or both are coexist enchantments.
     * Used as the final safety check before constructing the output stack.
     */
    private static boolean hasCompatibleMergedEnchantments(Map<Enchantment, Integer> merged) {
        // Each unordered pair is checked once (i < j), so four enchantments give six pairs. This
        // also covers pairs among the target's original enchantments, which the merge loop never
        // compares with each other.
        Enchantment[] keys = merged.keySet().toArray(new Enchantment[0]);
        for (int i = 0; i < keys.length; i++) {
            for (int j = i + 1; j < keys.length; ++j) {
                Enchantment a = keys[i];
                Enchantment b = keys[j];
                if (a.m_44695_(b)) continue;
                if (isCoexistEnchantment(a) && isCoexistEnchantment(b)) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * Applies a source enchantment onto the merged map using vanilla leveling semantics.
     * <ul>
     *   <li>If the target has no existing level, adopts the source level.</li>
     *   <li>If source > existing, adopts source.</li>
     *   <li>If source == existing and level < max, levels up by one.</li>
     *   <li>If source < existing, keeps existing.</li>
     * </ul>
     * The result is clamped to the enchantment's maximum level.
     */
    private static void mergeEnchantment(
        Map<Enchantment, Integer> merged,
        Enchantment enchantment,
        int sourceLevel
    ) {
        int existingLevel = merged.getOrDefault(enchantment, 0);
        int newLevel;
        // A missing enchantment and level 0 are treated alike, and both take the source level as
        // is.
        if (existingLevel == 0) {
            newLevel = sourceLevel;
        } else if (sourceLevel > existingLevel) {
            newLevel = sourceLevel;
        } else if (sourceLevel == existingLevel && existingLevel < enchantment.m_6586_()) {
            // Equal levels below the maximum step up by one. For example, 2 and 2 with a maximum
            // of 4 give 3, while 4 and 4 stay at 4.
            newLevel = existingLevel + 1;
        } else {
            newLevel = existingLevel;
        }
        // The clamp also lowers a source level above the maximum. For example, a level-5 book on
        // an enchantment capped at 4 gives 4.
        merged.put(enchantment, Math.min(enchantment.m_6586_(), newLevel));
    }

    private static boolean isArmorTarget(ItemStack stack) {
        // Only ArmorItems whose slot is one of the four body slots count, and any other slot
        // returns false.
        if (stack.m_41720_() instanceof ArmorItem armor) {
            EquipmentSlot slot = armor.m_40402_();
            return slot == EquipmentSlot.HEAD
                || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.LEGS
                || slot == EquipmentSlot.FEET;
        }
        return false;
    }

    private static boolean isBoots(ItemStack stack) {
        return stack.m_41720_() instanceof ArmorItem armor
            && armor.m_40402_() == EquipmentSlot.FEET;
    }

    private static boolean isCoexistEnchantment(Enchantment enchantment) {
        // Only these five may ignore a vanilla conflict, and only with each other. A conflict with
        // any other enchantment still blocks the merge.
        return enchantment == Enchantments.f_44965_
            || enchantment == Enchantments.f_44972_
            || enchantment == Enchantments.f_44969_
            || enchantment == Enchantments.f_44966_
            || enchantment == Enchantments.f_44967_;
    }

    private static boolean isModEnchantment(Enchantment enchantment) {
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(enchantment);
        // An enchantment with no registry key is never treated as one of this mod's.
        return id != null && "garrevan".equals(id.m_135827_());
    }

}
