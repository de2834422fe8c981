// Stand-in for Forge's RegisterGuiOverlaysEvent: overlays in drawing order, by id.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<String, IGuiOverlay> overlays;

    public RegisterGuiOverlaysEvent(Map<String, IGuiOverlay> overlays) {
        this.overlays = overlays;
    }

    /**
     * Keys by the bare id; Forge adds the active mod's namespace.
     */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        if (overlays.containsKey(id)) {
            throw new IllegalStateException("Overlay already registered: " + id);
        }
        overlays.put(id, overlay);
    }
}
