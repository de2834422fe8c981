// Stand-in for Minecraft's TextColor: an RGB colour, named when it is a ChatFormatting colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    // fromLegacyFormat
    public static TextColor m_131270_(ChatFormatting format) {
        return format.m_126664_() ? new TextColor(format.m_126665_(), format.m_126666_()) : null;
    }

    // parseColor: "#RRGGBB" or a colour name
    public static TextColor m_131268_(String text) {
        if (text.startsWith("#")) {
            return new TextColor(Integer.parseInt(text.substring(1), 16), null);
        }
        ChatFormatting format = ChatFormatting.m_126657_(text);
        return format == null ? null : m_131270_(format);
    }

    // serialize
    public String m_131274_() {
        return name != null ? name : String.format("#%06X", value);
    }
}
