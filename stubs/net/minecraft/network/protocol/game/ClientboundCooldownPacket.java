// Stand-in for Minecraft's ClientboundCooldownPacket: tells the client an item is on cooldown for some ticks.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.Item;

public record ClientboundCooldownPacket(Item item, int duration) implements Packet<Object> {
}
