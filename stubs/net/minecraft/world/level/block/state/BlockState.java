// Stand-in for Minecraft's BlockState: the state of one block (this stand-in has no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() { return block; }
    public boolean m_60713_(Block other) { return block == other; }
    public boolean m_60795_() { return block == Blocks.f_50016_; }

    /**
     * Ignores level and pos: a full cube or empty, never a partial shape like Minecraft's slabs.
     */
    public VoxelShape m_60812_(Level level, BlockPos pos) {
        return block.isSolid() ? VoxelShape.block() : VoxelShape.empty();
    }

    @Override
    public String toString() { return "BlockState{" + block + "}"; }
}
