// Stand-in for Forge's ForgeGui: the in-game HUD, drawing the registered overlays in order.
package net.minecraftforge.client.gui.overlay;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

public class ForgeGui {
    public final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

    public void render(GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        for (IGuiOverlay overlay : overlays.values()) {
            overlay.render(this, graphics, partialTick, screenWidth, screenHeight);
        }
    }
}
