// Stand-in for Minecraft's Packet: a message sent over a connection (here only recorded by it).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
