/*
 * Builds the pages of an in-game enchantment guide from a fixed ordered list of entries, two per
 * page. Each entry turns into a gold title and a dark-gray acquisition line, both resolved from
 * translation keys built out of the enchantment path and a line index. createPages is the source
 * of truth, and createSerializedPages reuses it to produce one string per page.
 */
package com.garrevan.enchant.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class EnchantmentGuideContent {

    /**
     * With 18 entries this gives 9 pages; changing it changes how many entries share a page and
     * where the separators go.
     */
    private static final int ENTRIES_PER_PAGE = 2;

    /**
     * List order sets page order. The number is the index of the enchantment's tooltip line that
     * describes how to obtain it, so it must match an existing lang key.
     */
    private static final List<GuideEntry> ENTRIES = List.of(
            entry("flame_sky_coordinated_attack", 4),
            entry("coordinated_attack_chain", 4),
            entry("perfect_dodge_sword_slash", 6),
            entry("bow_mastery_volley", 4),
            entry("melee_mastery_prison", 4),
            entry("trident_mastery_formation", 5),
            entry("void_bow_god_technique", 6),
            entry("infinite_bow_god_technique", 9),
            entry("thousand_blades_sword_god_technique", 6),
            entry("flying_sword_god_technique", 6),
            entry("death_god_descent", 7),
            entry("annihilation_halberd_god_technique", 8),
            entry("cold_sky_crossbow_god_technique", 7),
            entry("apocalypse_armor_god_technique", 8),
            entry("polar_armor_god_technique", 5),
            entry("xuanming_armor_god_technique", 7),
            entry("huangquan_armor_god_technique", 7),
            entry("attribute_amplification_taotie", 4)
    );

    private EnchantmentGuideContent() {
    }

    static List<MutableComponent> createPages() {
        List<MutableComponent> pages = new ArrayList<>();
        // Each pass takes one slice of ENTRIES. For the final slice, offset 16 gives end = min(18,
        // 18) = 18.
        for (int offset = 0; offset < ENTRIES.size(); offset += ENTRIES_PER_PAGE) {
            MutableComponent page = Component.m_237119_();
            // Math.min keeps an odd-sized last page in range; with 17 entries the last page would
            // hold only index 16.
            int end = Math.min(offset + ENTRIES_PER_PAGE, ENTRIES.size());
            for (int index = offset; index < end; index++) {
                // Only the second and later entries on a page get a blank-line separator, so a
                // page never starts with empty lines.
                appendEntry(page, ENTRIES.get(index), index > offset);
            }
            pages.add(page);
        }
        return pages;
    }

    /**
     * Produces the same pages as createPages, each converted to a string by Component.Serializer,
     * in the same order.
     */
    static List<String> createSerializedPages() {
        return createPages().stream()
                .map(Component.Serializer::m_130703_)
                .toList();
    }

    private static void appendEntry(MutableComponent page, GuideEntry entry, boolean needsSeparator) {
        if (needsSeparator) {
            page.m_130946_("\n\n");
        }
        page.m_7220_(Component.m_237115_(titleKey(entry.enchantmentPath())).m_130940_(ChatFormatting.GOLD));
        page.m_130946_("\n");
        page.m_7220_(Component.m_237115_(acquisitionKey(entry.enchantmentPath(), entry.lineIndex())).m_130940_(ChatFormatting.DARK_GRAY));
    }

    private static GuideEntry entry(String enchantmentPath, int lineIndex) {
        return new GuideEntry(enchantmentPath, lineIndex);
    }

    private static String titleKey(String enchantmentPath) {
        return "tooltip.garrevan." + enchantmentPath + ".title";
    }

    /**
     * For example, ("death_god_descent", 7) yields "tooltip.garrevan.death_god_descent.line.7".
     */
    private static String acquisitionKey(String enchantmentPath, int lineIndex) {
        return "tooltip.garrevan." + enchantmentPath + ".line." + lineIndex;
    }

    private record GuideEntry(String enchantmentPath, int lineIndex) {
    }
}
