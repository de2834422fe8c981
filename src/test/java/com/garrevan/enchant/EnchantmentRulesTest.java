package com.garrevan.enchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

// A6 / issue 2: the rules of the 18 enchantments, as found in the registry the mod fills.
class EnchantmentRulesTest {

    // What each accepts, one letter an item: S sword, A axe, K a modded weapon known only by its attack bonus,
    // T trident, B bow, C crossbow, H helmet, P chestplate, L leggings, F boots (O, a book, takes none).
    private static final Map<String, String> ACCEPTS = Map.ofEntries(Map.entry("flame_sky_coordinated_attack", "SAKT"),
            Map.entry("melee_mastery_prison", "SAKT"), Map.entry("attribute_amplification_taotie", "SAKT"),
            Map.entry("thousand_blades_sword_god_technique", "S"), Map.entry("flying_sword_god_technique", "S"),
            Map.entry("trident_mastery_formation", "T"), Map.entry("annihilation_halberd_god_technique", "T"),
            Map.entry("bow_mastery_volley", "B"), Map.entry("void_bow_god_technique", "B"),
            Map.entry("infinite_bow_god_technique", "B"), Map.entry("cold_sky_crossbow_god_technique", "C"),
            Map.entry("apocalypse_armor_god_technique", "H"), Map.entry("coordinated_attack_chain", "P"),
            Map.entry("huangquan_armor_god_technique", "P"), Map.entry("perfect_dodge_sword_slash", "L"),
            Map.entry("xuanming_armor_god_technique", "L"), Map.entry("polar_armor_god_technique", "F"),
            Map.entry("death_god_descent", "HPLF"));

    /**
     * Every id is checked against all 11 items. The letters in "SAKTBCHPLFO" follow the order of
     * items, so the two must change together.
     */
    @Test
    void eachEnchantmentGoesOnlyOnItsItems() {
        // Called first so the registry the mod fills is in place before any lookup.
        TestHost.host();
        // Stands for K: a plain Item with no weapon class. It gives 4.0 by ADDITION under f_22281_
        // in MAINHAND and an empty map in every other slot.
        Item club = new Item(new Item.Properties()) {
            @Override
            public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
                return slot != EquipmentSlot.MAINHAND ? ImmutableMultimap.of() : ImmutableMultimap.of(Attributes.f_22281_,
                        new AttributeModifier("Club", 4.0D, AttributeModifier.Operation.ADDITION));
            }
        };
        // The AxeItem is built here and unregistered, yet it must still count as A.
        List<Item> items = List.of(Items.f_42393_, new AxeItem(9.0F, new Item.Properties()), club, Items.f_42713_,
                Items.f_42411_, Items.f_42717_, Items.f_42480_, Items.f_42481_, Items.f_42482_, Items.f_42483_, Items.f_42517_);
        // Map.ofEntries already throws on a repeated id; this check catches an id added or
        // dropped.
        assertEquals(18, ACCEPTS.size());
        ACCEPTS.forEach((id, accepted) -> {
            for (int i = 0; i < items.size(); i++) {
                // charAt throws if items grows past 11 entries without a matching letter.
                char letter = "SAKTBCHPLFO".charAt(i);
                assertEquals(accepted.indexOf(letter) >= 0, enchantment(id).m_6081_(new ItemStack(items.get(i))),
                        id + " on " + letter);
            }
        });
    }

    @Test
    void theThreeMasteriesExcludeOneAnother() {
        TestHost.host();
        // The nested loops try every ordered pair, so each mastery must refuse the other two from
        // both sides.
        List<Enchantment> masteries = List.of(enchantment("bow_mastery_volley"), enchantment("melee_mastery_prison"),
                enchantment("trident_mastery_formation"));
        Enchantment flameSky = enchantment("flame_sky_coordinated_attack");
        for (Enchantment mastery : masteries) {
            for (Enchantment other : masteries) {
                if (other != mastery) {
                    assertFalse(mastery.m_44695_(other), mastery + " with " + other);
                }
            }
            // Only masteries are excluded: other enchantments, the mod's and the game's, still go with it.
            assertTrue(mastery.m_44695_(flameSky) && flameSky.m_44695_(mastery));
            // These are game enchantments, so the mastery rule must not spill onto unrelated ones.
            assertTrue(mastery.m_44695_(Enchantments.f_44988_) && mastery.m_44695_(Enchantments.f_44955_));
            // With itself the mastery rule stands aside: the answer is the game's own for any enchantment
            // (checkCompatibility is this != other; the anvil merges a repeated enchantment by level).
            assertEquals(Enchantments.f_44988_.m_44695_(Enchantments.f_44988_), mastery.m_44695_(mastery));
        }
    }

    /**
     * Looks up garrevan:<id>. A missing id fails here with the id as the message, not later as a
     * NullPointerException.
     */
    static Enchantment enchantment(String id) {
        Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(new ResourceLocation("garrevan", id));
        assertNotNull(enchantment, id);
        return enchantment;
    }
}
