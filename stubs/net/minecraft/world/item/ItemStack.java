// Stand-in for Minecraft's ItemStack: an item, a count and an NBT tag (enchantments live in the tag).
package net.minecraft.world.item;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    // EMPTY
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    // getItem
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public Item getItem() {
        return m_41720_();
    }

    // isSameItemSameTags
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && (a.m_41619_() && b.m_41619_() || java.util.Objects.equals(a.tag, b.tag));
    }

    // isEmpty
    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    // is
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    // getCount
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    // setCount
    public void m_41764_(int count) {
        this.count = count;
    }

    // grow
    public void m_41769_(int amount) {
        this.count += amount;
    }

    // shrink
    public void m_41774_(int amount) {
        this.count -= amount;
    }

    // getMaxStackSize
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    // getTag
    public CompoundTag m_41783_() {
        return tag;
    }

    // hasTag
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    // getOrCreateTag
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    // setTag
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    // copy
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.m_6426_();
        return copy;
    }

    // getEnchantmentTags: the Enchantments list of the tag
    public ListTag m_41785_() {
        return tag != null ? tag.m_128437_("Enchantments", 10) : new ListTag();
    }

    // enchant: appends {id, lvl} to the Enchantments list
    public void m_41663_(Enchantment enchantment, int level) {
        // The level goes into the entry unnarrowed here; Minecraft casts it to a byte first, so
        // levels above 127 wrap there.
        CompoundTag root = m_41784_();
        if (!root.m_128425_("Enchantments", 9)) {
            root.m_128365_("Enchantments", new ListTag());
        }
        root.m_128437_("Enchantments", 10).add(EnchantmentHelper.m_182443_(EnchantmentHelper.m_182432_(enchantment), level));
    }

    // isEnchanted
    public boolean m_41793_() {
        return tag != null && !m_41785_().isEmpty();
    }

    // Forge: the level of one enchantment on this stack
    public int getEnchantmentLevel(Enchantment enchantment) {
        return EnchantmentHelper.getTagEnchantmentLevel(enchantment, this);
    }

    // getBaseRepairCost
    public int m_41610_() {
        return tag != null && tag.m_128425_("RepairCost", 3) ? tag.m_128451_("RepairCost") : 0;
    }

    // setRepairCost
    public void m_41742_(int cost) {
        m_41784_().m_128405_("RepairCost", cost);
    }

    // getUseAnimation
    public UseAnim m_41780_() {
        return m_41720_().m_6164_(this);
    }

    // getUseDuration
    public int m_41779_() {
        return m_41720_().m_8105_(this);
    }

    // getHoverName
    public Component m_41786_() {
        // A custom display name in the tag is ignored here; Minecraft shows it in place of the
        // item's name.
        return m_41720_().m_7626_(this);
    }

    // getTooltipLines: the name, then the lines the item appends
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        // Minecraft's tooltip also adds enchantment, attribute-modifier and other lines, subject
        // to the tag's hide flags; here only the name and the item's own lines appear.
        List<Component> lines = new ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        return lines;
    }

    // getAttributeModifiers (Forge: the item's defaults)
    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        // Modifiers stored under AttributeModifiers in the tag are ignored here; Minecraft uses
        // them in place of the item's defaults when present.
        return m_41720_().m_7167_(slot);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
