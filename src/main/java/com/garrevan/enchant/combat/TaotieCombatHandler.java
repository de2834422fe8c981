/*
 * Grows a per-weapon attack bonus from kills made with the Taotie enchantment and turns that
 * stored bonus back into main-hand attribute modifiers. On a death, onLivingDeath takes a share of
 * the victim's attack value, picked by killAttackShare, adds it to a running double kept in the
 * weapon's tag, and may drop a level-1 book of the enchantment. onItemAttributeModifier later
 * reads the same tag keys to build modifiers. The stack's tag is the only state the two handlers
 * share, so the bonus lasts as long as that data does.
 */
package com.garrevan.enchant.combat;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.compat.CatchemallCompat;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class TaotieCombatHandler {
    /**
     * Serves both as the tag key holding the accumulated flat bonus and as the modifier name, so
     * renaming it orphans bonuses already stored on weapons.
     */
    private static final String FLAT_ATTACK_BONUS_TAG = "garrevan_taotie_flat_attack_bonus";
    /**
     * Only read, never written here: stacks that already carry this key still get a multiplier,
     * but no new value is ever added to it.
     */
    private static final String LEGACY_MULTIPLIER_TAG =
            "garrevan_taotie_attack_bonus";
    /**
     * Shares are fractions of the victim's attack value, so a victim with 10 attack adds 0.1, 0.2
     * or 0.3 depending on its tier.
     */
    private static final double NORMAL_ATTACK_SHARE = 0.01D;
    private static final double ELITE_ATTACK_SHARE = 0.02D;
    private static final double BOSS_ATTACK_SHARE = 0.03D;
    private static final double ELITE_PLAYER_HEALTH_MULTIPLIER = 5.0D;
    private static final float BOOK_DROP_CHANCE = 0.01F;
    /**
     * Fixed IDs give each stack at most one modifier of each kind per event instead of piling up
     * new ones.
     */
    private static final UUID FLAT_ATTACK_MODIFIER_ID =
            UUID.fromString("5e0b92b0-2d67-4f58-8d78-7e34f68e6e59");
    private static final UUID LEGACY_MULTIPLIER_MODIFIER_ID =
            UUID.fromString("a54f3cf6-2ca8-4fa5-bcaa-9b5f74a84f61");

    @SubscribeEvent
    public void onLivingDeath(final LivingDeathEvent event) {
        final LivingEntity target = event.getEntity();
        // Captured pets are skipped, so neither the bonus nor the book drop can be farmed from
        // them.
        if (target.m_9236_().m_5776_() || CatchemallCompat.isCapturedPet(target)) {
            return;
        }

        final Entity killerEntity = event.getSource().m_7639_();
        // Only a server player killer counts, and a player whose death is credited to themselves
        // gains nothing.
        if (!(killerEntity instanceof final ServerPlayer player) || player == target) {
            return;
        }

        final ItemStack weapon = player.m_21205_();
        // The bonus goes only to an enchanted weapon, but the book roll below runs whatever the
        // weapon is.
        if (EnchantmentHelper.getTagEnchantmentLevel(
                ModEnchantments.ATTRIBUTE_AMPLIFICATION_TAOTIE.get(), weapon) > 0) {
            addPermanentAttackBonus(weapon, killAttackBonus(target, player));
        }

        // The 1% roll runs only when the victim's m_21233_ value beats the player's; the book
        // comes from the victim.
        if (target.m_21233_() > player.m_21233_()
                && player.m_217043_().m_188501_() < BOOK_DROP_CHANCE) {
            target.m_19983_(createEnchantedBook());
        }
    }

    @SubscribeEvent
    public void onItemAttributeModifier(final ItemAttributeModifierEvent event) {
        // Bonuses apply only while the stack sits in the main-hand slot.
        if (event.getSlotType() != EquipmentSlot.MAINHAND) {
            return;
        }

        final ItemStack stack = event.getItemStack();
        if (EnchantmentHelper.getTagEnchantmentLevel(
                ModEnchantments.ATTRIBUTE_AMPLIFICATION_TAOTIE.get(), stack) <= 0) {
            return;
        }

        // Flat bonus is ADDITION: 0.6 stored adds 0.6 to the base before multipliers.
        final double flatBonus = getFlatAttackBonus(stack);
        if (flatBonus > 0.0D) {
            event.addModifier(Attributes.f_22281_, new AttributeModifier(
                    FLAT_ATTACK_MODIFIER_ID,
                    FLAT_ATTACK_BONUS_TAG,
                    flatBonus,
                    AttributeModifier.Operation.ADDITION));
        }

        // MULTIPLY_TOTAL scales by one plus the amount, so a stored 0.5 gives 1.5 times the total.
        final double legacyMultiplier = getLegacyMultiplier(stack);
        if (legacyMultiplier > 0.0D) {
            event.addModifier(Attributes.f_22281_, new AttributeModifier(
                    LEGACY_MULTIPLIER_MODIFIER_ID,
                    "garrevan_taotie_legacy_multiplier",
                    legacyMultiplier,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private static void addPermanentAttackBonus(final ItemStack weapon, final double bonus) {
        if (weapon.m_41619_() || bonus <= 0.0D) {
            return;
        }

        // Read-add-write keeps a running sum, so two kills of 0.1 and 0.2 store 0.3; empty stacks
        // and non-positive bonuses never reach this line.
        final double total = getFlatAttackBonus(weapon) + bonus;
        weapon.m_41784_().m_128347_(FLAT_ATTACK_BONUS_TAG, total);
    }

    private static double getFlatAttackBonus(final ItemStack weapon) {
        // A stack with no tag, or a tag without the key, yields 0, which the caller treats as no
        // modifier.
        return weapon.m_41782_() ? weapon.m_41783_().m_128459_(FLAT_ATTACK_BONUS_TAG) : 0.0D;
    }

    private static double getLegacyMultiplier(final ItemStack weapon) {
        return weapon.m_41782_() ? weapon.m_41783_().m_128459_(LEGACY_MULTIPLIER_TAG) : 0.0D;
    }

    private static double killAttackBonus(final LivingEntity target, final LivingEntity killer) {
        final AttributeInstance attackDamage = target.m_21051_(Attributes.f_22281_);
        if (attackDamage == null) {
            return 0.0D;
        }
        final double targetAttackDamage = attackDamage.m_22135_();
        // Victims without the attribute, or with a NaN, infinite or non-positive value, add
        // nothing, so the stored sum can never shrink or become non-finite.
        if (!Double.isFinite(targetAttackDamage) || targetAttackDamage <= 0.0D) {
            return 0.0D;
        }
        return targetAttackDamage * killAttackShare(target, killer);
    }

    private static double killAttackShare(final LivingEntity target, final LivingEntity killer) {
        // Bosses are checked first, so a dragon or wither always takes 3% even when it would also
        // qualify as elite.
        if (target instanceof EnderDragon || target instanceof WitherBoss) {
            return BOSS_ATTACK_SHARE;
        }
        // Elite means more than five times the killer's value: against 20, a victim must exceed
        // 100 to give 2%.
        if (target.m_21233_() > killer.m_21233_() * ELITE_PLAYER_HEALTH_MULTIPLIER) {
            return ELITE_ATTACK_SHARE;
        }
        return NORMAL_ATTACK_SHARE;
    }

    /**
     * The book always carries level 1, whatever level the killing weapon has.
     */
    private static ItemStack createEnchantedBook() {
        return EnchantedBookItem.m_41161_(new EnchantmentInstance(
                ModEnchantments.ATTRIBUTE_AMPLIFICATION_TAOTIE.get(), 1));
    }
}
