// Stand-in for Minecraft's ClipContext: a ray from one point to another and what it may hit.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    // the entity (for shapes that depend on who looks) is not read here
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    // getFrom, getTo
    public Vec3 m_45702_() { return from; }
    public Vec3 m_45693_() { return to; }

    /** Whether the ray stops in a block of this state (solid blocks always; fluids unless Fluid.NONE). */
    public boolean stopsAt(BlockState state) {
        if (state.m_60734_().isFluid()) {
            return fluid != Fluid.NONE;
        }
        return state.m_60734_().isSolid() || (block != Block.COLLIDER && !state.m_60795_());
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY
    }
}
