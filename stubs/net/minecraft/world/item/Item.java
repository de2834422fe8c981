// Stand-in for Minecraft's Item: only the members this mod calls or overrides.
package net.minecraft.world.item;

import java.util.List;
import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    // BASE_ATTACK_DAMAGE_UUID
    protected static final UUID f_41374_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");

    /**
     * Only stack size and rarity are kept from the properties; Minecraft's Item also keeps max
     * damage, food, crafting remainder and fire resistance.
     */
    private final int maxStackSize;
    private final Rarity rarity;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    // getMaxStackSize
    public int m_41459_() {
        return maxStackSize;
    }

    // getRarity: an enchanted common or uncommon item shows one step rarer
    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) {
            return rarity;
        }
        return rarity == Rarity.COMMON || rarity == Rarity.UNCOMMON ? Rarity.RARE : rarity == Rarity.RARE ? Rarity.EPIC : rarity;
    }

    // getDescriptionId: item.<namespace>.<path>
    public String m_5524_() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    // getName
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5524_());
    }

    // appendHoverText
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    // use
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    // useOn
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    // getUseAnimation
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    // getUseDuration
    public int m_8105_(ItemStack stack) {
        return 0;
    }

    // releaseUsing
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    // getDefaultAttributeModifiers
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.m_135815_();
    }

    public static class Properties {
        private int maxStackSize = 64;
        private Rarity rarity = Rarity.COMMON;

        // stacksTo
        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        // durability: a damageable item stacks to one (the stand-in does not wear items down)
        public Properties m_41503_(int damage) {
            this.maxStackSize = 1;
            return this;
        }

        // rarity
        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
