/*
 * Screen for placing and sizing the charge HUD with the mouse. m_88315_ draws the background, a
 * preview from XuanmingHudRenderer and three centred text lines. A left click inside the bar's
 * bounds starts a drag and records the pointer's offset from the bar's top-left corner. m_7979_
 * then moves the bar through XuanmingHudSettings, and m_6348_ ends the drag and saves. Scrolling
 * resizes the bar when dragging or hovering over it, otherwise the preview circle when hovering
 * over that, saving after each step. Closing saves once more.
 */
package com.garrevan.enchant.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class XuanmingHudEditorScreen extends Screen {
    /**
     * Set only by a left click inside the bar. While it is true, drags move the bar, and scrolling
     * resizes it wherever the pointer is.
     */
    private boolean dragging;
    private double dragOffsetX;
    private double dragOffsetY;

    public XuanmingHudEditorScreen() {
        super(Component.m_237115_("screen.garrevan.xuanming_hud.title"));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        XuanmingHudRenderer.renderEditorPreview(graphics, this.f_96543_, this.f_96544_);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 18, 0xFFFFFFFF);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.garrevan.xuanming_hud.move"),
                this.f_96543_ / 2, 34, 0xFFB8FFD0);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.garrevan.xuanming_hud.resize"),
                this.f_96543_ / 2, 46, 0xFFB8FFD0);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            XuanmingHudRenderer.BarBounds bounds = XuanmingHudRenderer.bounds(this.f_96543_, this.f_96544_);
            if (bounds.contains(mouseX, mouseY)) {
                this.dragging = true;
                // The offset keeps the grabbed point under the cursor, so the bar does not jump to
                // the pointer.
                this.dragOffsetX = mouseX - bounds.x();
                this.dragOffsetY = mouseY - bounds.y();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.dragging && button == 0) {
            // Position is stored as the bar's center relative to the screen size.
            double targetX = mouseX - this.dragOffsetX + XuanmingHudSettings.width() * 0.5D;
            double targetY = mouseY - this.dragOffsetY + XuanmingHudSettings.height() * 0.5D;
            XuanmingHudSettings.setPosition(targetX / this.f_96543_, targetY / this.f_96544_);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && this.dragging) {
            this.dragging = false;
            XuanmingHudSettings.save();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        XuanmingHudRenderer.BarBounds bounds = XuanmingHudRenderer.bounds(this.f_96543_, this.f_96544_);
        if (this.dragging || bounds.contains(mouseX, mouseY)) {
            // A delta of 1 gives a factor of 1.1, so a width of 100 becomes 110; a delta of −1
            // turns 100 into round(90.9) = 91. The bar is checked first, so where it overlaps the
            // circle, the bar is resized.
            double factor = Math.pow(1.1D, delta);
            int newWidth = (int) Math.round(XuanmingHudSettings.width() * factor);
            int newHeight = (int) Math.round(XuanmingHudSettings.height() * factor);
            XuanmingHudSettings.setSize(newWidth, newHeight);
            XuanmingHudSettings.save();
            return true;
        }
        XuanmingHudRenderer.CircleBounds circle = XuanmingHudRenderer.previewCircleBounds(this.f_96543_, this.f_96544_);
        if (circle.contains(mouseX, mouseY)) {
            double factor = Math.pow(1.1D, delta);
            XuanmingHudSettings.setCircleSize((int) Math.round(XuanmingHudSettings.circleSize() * factor));
            XuanmingHudSettings.save();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Saving here also keeps any change made without a release, such as a drag still in
        // progress when the screen closes.
        XuanmingHudSettings.save();
        super.m_7379_();
    }
}
