// Stand-in for Minecraft's WrittenBookItem: a signed book; its title and author come from the tag.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * Only name and tooltip follow the game; its written book also overrides glint and opens when
 * used.
 */
public class WrittenBookItem extends Item {
    public WrittenBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && !tag.m_128461_("title").isEmpty()) {
            return Component.m_237113_(tag.m_128461_("title"));
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }
        if (!tag.m_128461_("author").isEmpty()) {
            tooltip.add(Component.m_237110_("book.byAuthor", tag.m_128461_("author")).m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_("book.generation." + tag.m_128451_("generation")).m_130940_(ChatFormatting.GRAY));
    }
}
