/*
 * Delivers a single health float from the server to one client, where it is handed to
 * SilentHealthClient.apply. The float is the packet's only field, written and read as four bytes.
 */
package com.garrevan.enchant.network;

import com.garrevan.enchant.client.SilentHealthClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class SilentHealthPacket {
    private final float health;

    public SilentHealthPacket(float health) {
        this.health = health;
    }

    public static void encode(SilentHealthPacket packet, FriendlyByteBuf buffer) {
        buffer.writeFloat(packet.health);
    }

    public static SilentHealthPacket decode(FriendlyByteBuf buffer) {
        return new SilentHealthPacket(buffer.readFloat());
    }

    public static void handle(SilentHealthPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The apply call is queued on the context's work queue, and DistExecutor runs it only on
        // the client distribution, so the client class is referenced only inside that lambda.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> SilentHealthClient.apply(packet.health)
        ));
        context.setPacketHandled(true);
    }
}
