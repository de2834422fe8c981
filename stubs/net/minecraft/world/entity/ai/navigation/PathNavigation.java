// Stand-in for Minecraft's PathNavigation: the stand-in has no path finding, so a mob never has a path to stop.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    // stop
    public void m_26573_() {
    }
}
