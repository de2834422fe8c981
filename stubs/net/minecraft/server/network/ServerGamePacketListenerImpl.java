// Stand-in for Minecraft's ServerGamePacketListenerImpl: the player's connection; sent packets are kept in order.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    /** Moves the player to the position and rotation (the client follows the server player here). */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        // Sends no position packet, unlike Minecraft's teleport.
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }
}
