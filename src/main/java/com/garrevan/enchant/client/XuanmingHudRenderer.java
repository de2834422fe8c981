/*
 * Draws the Xuanming charge HUD: a bar labelled with MARK that fills as stored damage nears a
 * threshold or, when the charge state asks for it, a glowing disc with MARK at its centre in place
 * of the bar. Position and size come from XuanmingHudSettings, with the position given as a
 * fraction of screen width and height. The bounds methods turn these into pixels, which the draw
 * methods and the records' contains checks share. renderEditorPreview draws both shapes at once
 * and puts the circle beside the bar so neither hides the other.
 */
package com.garrevan.enchant.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public final class XuanmingHudRenderer {
    private static final String MARK = "\u7384";

    private XuanmingHudRenderer() {
    }

    /**
     * The full circle takes precedence: when it is due the bar is skipped, and otherwise the bar
     * appears only when its own flag is set.
     */
    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        if (XuanmingChargeHudState.shouldRenderFullCircle()) {
            renderFullCircle(graphics, screenWidth, screenHeight);
            return;
        }

        if (!XuanmingChargeHudState.shouldRenderBar()) {
            return;
        }

        renderBar(graphics, screenWidth, screenHeight, XuanmingChargeHudState.storedDamage(),
                XuanmingChargeHudState.threshold());
    }

    public static void renderEditorPreview(GuiGraphics graphics, int screenWidth, int screenHeight) {
        // With no live charge, sample values of 68 out of 100 are used so the preview bar shows
        // partly filled.
        float stored = XuanmingChargeHudState.visible() ? XuanmingChargeHudState.storedDamage() : 68.0F;
        float threshold = XuanmingChargeHudState.visible() ? XuanmingChargeHudState.threshold() : 100.0F;
        renderBar(graphics, screenWidth, screenHeight, stored, threshold);
        CircleBounds preview = previewCircleBounds(screenWidth, screenHeight);
        renderFullCircleAt(graphics, preview.centerX(), preview.centerY(), preview.radius());
    }

    /**
     * The settings position marks the bar's centre, so half the width and height are subtracted;
     * e.g. normalizedX 0.5 on a 400-wide screen with width 48 gives 200 - 24 = 176.
     */
    public static BarBounds bounds(int screenWidth, int screenHeight) {
        int width = XuanmingHudSettings.width();
        int height = XuanmingHudSettings.height();
        int x = Mth.m_14107_(XuanmingHudSettings.normalizedX() * screenWidth - width * 0.5D);
        int y = Mth.m_14107_(XuanmingHudSettings.normalizedY() * screenHeight - height * 0.5D);
        // Math.max(0, …) keeps the upper bound from dropping below 0 when the bar is wider than
        // the screen.
        x = Mth.m_14045_(x, 0, Math.max(0, screenWidth - width));
        y = Mth.m_14045_(y, 0, Math.max(0, screenHeight - height));
        return new BarBounds(x, y, width, height);
    }

    public static CircleBounds circleBounds(int screenWidth, int screenHeight) {
        int radius = effectiveCircleRadius(screenWidth, screenHeight);
        int centerX = Mth.m_14107_(XuanmingHudSettings.normalizedX() * screenWidth);
        int centerY = Mth.m_14107_(XuanmingHudSettings.normalizedY() * screenHeight);
        // The 6-pixel margin matches the outermost glow disc (radius + 6); Math.max keeps the
        // range valid on screens too small to hold it.
        centerX = Mth.m_14045_(centerX, radius + 6, Math.max(radius + 6, screenWidth - radius - 6));
        centerY = Mth.m_14045_(centerY, radius + 6, Math.max(radius + 6, screenHeight - radius - 6));
        return new CircleBounds(centerX, centerY, radius);
    }

    public static CircleBounds previewCircleBounds(int screenWidth, int screenHeight) {
        BarBounds bar = bounds(screenWidth, screenHeight);
        int radius = effectiveCircleRadius(screenWidth, screenHeight);
        int centerX = Mth.m_14107_(XuanmingHudSettings.normalizedX() * screenWidth);
        centerX = Mth.m_14045_(centerX, radius + 6, Math.max(radius + 6, screenWidth - radius - 6));
        // Below the bar if it fits on screen, otherwise above it.
        int belowY = bar.y() + bar.height() + radius + 14;
        int centerY = belowY + radius + 6 <= screenHeight ? belowY : bar.y() - radius - 14;
        centerY = Mth.m_14045_(centerY, radius + 6, Math.max(radius + 6, screenHeight - radius - 6));
        return new CircleBounds(centerX, centerY, radius);
    }

    private static void renderBar(GuiGraphics graphics, int screenWidth, int screenHeight, float storedDamage,
            float threshold) {
        BarBounds bar = bounds(screenWidth, screenHeight);
        int x = bar.x();
        int y = bar.y();
        int width = bar.width();
        int height = bar.height();
        // The label column is the text width plus 6, and the bar takes the rest; Math.max(1, …)
        // leaves a sliver of bar when the label is wider than the configured width.
        int labelWidth = Minecraft.m_91087_().f_91062_.m_92895_(MARK) + 6;
        int barX = x + labelWidth;
        int barWidth = Math.max(1, width - labelWidth);
        int right = barX + barWidth;
        int bottom = y + height;

        graphics.m_280137_(Minecraft.m_91087_().f_91062_, MARK, x + labelWidth / 2, y + (height - 8) / 2,
                0xFF7BFFA6);
        // Nested rectangles are drawn outside-in: a 2-pixel translucent glow, a 1-pixel border,
        // then the background, each painted over the middle of the last.
        graphics.m_280509_(barX - 2, y - 2, right + 2, bottom + 2, 0x4033FF88);
        graphics.m_280509_(barX - 1, y - 1, right + 1, bottom + 1, 0xB004180B);
        graphics.m_280509_(barX, y, right, bottom, 0xE0061209);

        // A zero or negative threshold gives empty progress instead of dividing by it. The fill is
        // inset one pixel on each side; e.g. barWidth 40 at 68/100 fills round(38 × 0.68) = 26
        // pixels.
        float progress = threshold > 0.0F ? Mth.m_14036_(storedDamage / threshold, 0.0F, 1.0F) : 0.0F;
        int fillRight = barX + 1 + Math.round((barWidth - 2) * progress);
        // At zero progress nothing is filled; otherwise a gradient plus a one-pixel highlight
        // along its top row is drawn.
        if (fillRight > barX + 1) {
            graphics.m_280024_(barX + 1, y + 1, fillRight, bottom - 1, 0xFF075B27, 0xFF74FFA6);
            graphics.m_280509_(barX + 1, y + 1, fillRight, y + 2, 0xB8FFFFFF);
        }
    }

    private static void renderFullCircle(GuiGraphics graphics, int screenWidth, int screenHeight) {
        CircleBounds circle = circleBounds(screenWidth, screenHeight);
        renderFullCircleAt(graphics, circle.centerX(), circle.centerY(), circle.radius());
    }

    private static void renderFullCircleAt(GuiGraphics graphics, int centerX, int centerY, int radius) {
        // Discs go largest first so each smaller, more opaque one covers the middle of the last,
        // leaving glow rings around a dark face of the given radius.
        fillCircle(graphics, centerX, centerY, radius + 6, 0x2238FF78);
        fillCircle(graphics, centerX, centerY, radius + 3, 0x7048FF86);
        fillCircle(graphics, centerX, centerY, radius + 1, 0xB02FB85E);
        fillCircle(graphics, centerX, centerY, radius, 0xFF092310);
        graphics.m_280137_(Minecraft.m_91087_().f_91062_, MARK, centerX, centerY - 4, 0xFF78FFA4);
    }

    /**
     * The radius is half the configured size, at least 8, and at most half the shorter screen side
     * minus 6 so the glow fits; e.g. size 36 on 320×240 gives min(18, 114) = 18.
     */
    private static int effectiveCircleRadius(int screenWidth, int screenHeight) {
        int requestedRadius = Math.max(8, XuanmingHudSettings.circleSize() / 2);
        int maximumRadius = Math.max(8, Math.min(screenWidth, screenHeight) / 2 - 6);
        return Math.min(requestedRadius, maximumRadius);
    }

    /**
     * The disc is filled one pixel row at a time, with each row's half width taken from sqrt(r² −
     * dy²); the + 1 on the right edge makes a row 2·halfWidth + 1 wide.
     */
    private static void fillCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        int radiusSquared = radius * radius;
        for (int offsetY = -radius; offsetY <= radius; offsetY++) {
            int halfWidth = Mth.m_14107_(Math.sqrt(radiusSquared - offsetY * offsetY));
            graphics.m_280509_(centerX - halfWidth, centerY + offsetY, centerX + halfWidth + 1,
                    centerY + offsetY + 1, color);
        }
    }

    public record BarBounds(int x, int y, int width, int height) {
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    public record CircleBounds(int centerX, int centerY, int radius) {
        public boolean contains(double mouseX, double mouseY) {
            double offsetX = mouseX - centerX;
            double offsetY = mouseY - centerY;
            // Squared distance is compared with the squared radius, so no square root is needed,
            // and points on the edge count as inside.
            return offsetX * offsetX + offsetY * offsetY <= radius * radius;
        }
    }
}
