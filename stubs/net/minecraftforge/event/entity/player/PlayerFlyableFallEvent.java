// Stand-in for Forge's PlayerFlyableFallEvent: a player who may fly lands (no fall damage is taken).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

public class PlayerFlyableFallEvent extends PlayerEvent {
    private final float distance;
    private final float multiplier;

    public PlayerFlyableFallEvent(Player player, float distance, float multiplier) {
        super(player);
        this.distance = distance;
        this.multiplier = multiplier;
    }

    public float getDistance() {
        return distance;
    }

    public float getMultiplier() {
        return multiplier;
    }
}
