// Stand-in for Minecraft's EntityDataSerializer: names the kind of value a synced data slot holds.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(Class<T> valueType) {
}
