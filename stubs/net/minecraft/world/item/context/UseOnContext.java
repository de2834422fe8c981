// Stand-in for Minecraft's UseOnContext: an item used on a block by a player.
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Player player;
    private final Level level;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this.player = player;
        this.level = player.m_9236_();
    }

    // getPlayer
    public Player m_43723_() {
        return player;
    }

    // getLevel
    public Level m_43725_() {
        return level;
    }

}
