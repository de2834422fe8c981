// Stand-in for Forge's PlayerFlyableFallEvent: a player who may fly lands (no fall damage is taken).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerFlyableFallEvent extends PlayerEvent {
    private final float distance;

    // the damage multiplier is not read by the mod
    public PlayerFlyableFallEvent(Player player, float distance, float multiplier) {
        super(player);
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }
}
