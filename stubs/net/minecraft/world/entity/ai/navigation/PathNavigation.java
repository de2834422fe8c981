// Stand-in for Minecraft's PathNavigation: no path finding; a mob walks towards its target point until stopped.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private Vec3 target;

    // moveTo(x, y, z, speed)
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        return true;
    }

    // isDone, stop
    public boolean m_26571_() {
        return target == null;
    }

    public void m_26573_() {
        this.target = null;
    }
}
