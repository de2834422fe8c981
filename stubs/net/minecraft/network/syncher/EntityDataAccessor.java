// Stand-in for Minecraft's EntityDataAccessor: an id and a serializer naming one synced data slot.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
