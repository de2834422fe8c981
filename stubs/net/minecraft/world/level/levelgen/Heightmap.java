// Stand-in for Minecraft's Heightmap: the height map kind this mod asks for.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block counts for this height map: solid blocks and fluids (no leaves exist in this stand-in). */
        public boolean counts(BlockState state) {
            return state.m_60734_().isSolid() || state.m_60734_().isFluid();
        }
    }
}
