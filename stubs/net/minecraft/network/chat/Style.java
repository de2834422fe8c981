// Stand-in for Minecraft's Style: colour and the bold/italic/underlined/strikethrough/obfuscated flags.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Without an equals override, styles with the same colour and flags compare unequal here, unlike
 * Minecraft's Style, which compares its fields.
 */
public final class Style {
    // EMPTY
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);

    final TextColor color;
    final Boolean bold;
    final Boolean italic;
    final Boolean underlined;
    final Boolean strikethrough;
    final Boolean obfuscated;

    Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    // applyFormat: a colour replaces the colour, a format sets its flag, RESET clears everything
    public Style m_131157_(ChatFormatting format) {
        return switch (format) {
            case RESET -> f_131099_;
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            default -> new Style(TextColor.m_131270_(format), bold, italic, underlined, strikethrough, obfuscated);
        };
    }
}
