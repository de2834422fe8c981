/*
 * Sends the horizontal X and Z parts of an air jump from a client to the server, which passes them
 * to the Polar armor combat handler for queueing. The two doubles are written and read in the same
 * X-then-Z order.
 */
package com.garrevan.enchant.network;

import com.garrevan.enchant.combat.PolarArmorGodCombatHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class PolarAirJumpPacket {
    private final double horizontalX;
    private final double horizontalZ;

    public PolarAirJumpPacket(double horizontalX, double horizontalZ) {
        this.horizontalX = horizontalX;
        this.horizontalZ = horizontalZ;
    }

    public static void encode(PolarAirJumpPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.horizontalX);
        buffer.writeDouble(packet.horizontalZ);
    }

    public static PolarAirJumpPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments from left to right, so the first read becomes X and the second
        // becomes Z, matching encode.
        return new PolarAirJumpPacket(buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(PolarAirJumpPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is the player whose connection delivered the packet; when it is null, the
        // jump is dropped but the packet is still marked handled.
        ServerPlayer player = context.getSender();
        if (player != null) {
            // The X and Z values are passed on exactly as the client sent them, with no range
            // check in this class.
            PolarArmorGodCombatHandler.queueAirJump(player, packet.horizontalX, packet.horizontalZ);
        }
        context.setPacketHandled(true);
    }
}
