// Stand-in for Minecraft's Heightmap: the height map kinds this mod asks for.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES,
        WORLD_SURFACE;

        /** Whether a block counts for this height map (no leaves exist in this stand-in). */
        public boolean counts(BlockState state) {
            return this == WORLD_SURFACE ? !state.m_60795_() : state.m_60734_().isSolid() || state.m_60734_().isFluid();
        }
    }
}
