// Stand-in for Minecraft's GuiGraphics: no drawing, it keeps a list of what was drawn (fills and text).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public final List<Draw> draws = new ArrayList<>();

    /**
     * Records the fill and draws nothing, unlike Minecraft, which renders a coloured rectangle.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        draws.add(new Draw("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, color, null));
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        draws.add(new Draw("gradient", x1, y1, x2, y2, colorFrom, colorTo, null));
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        int width = font.m_92895_(text);
        draws.add(new Draw("text", x, y, x + width, y + font.f_92710_, color, color, text));
        return x + width;
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280488_(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    public record Draw(String kind, int x1, int y1, int x2, int y2, int color, int color2, String text) {
    }
}
