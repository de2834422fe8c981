/*
 * An empty network message that tells the client to clear its hurt feedback. Encoding writes
 * nothing and decoding builds a fresh instance; on receipt the handler queues the clear onto the
 * main thread and runs it only on the physical client.
 */
package com.garrevan.enchant.network;

import com.garrevan.enchant.client.HurtFeedbackClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class ClearHurtFeedbackPacket {
    public ClearHurtFeedbackPacket() {
    }

    public static void encode(ClearHurtFeedbackPacket packet, FriendlyByteBuf buffer) {
    }

    public static ClearHurtFeedbackPacket decode(FriendlyByteBuf buffer) {
        return new ClearHurtFeedbackPacket();
    }

    public static void handle(ClearHurtFeedbackPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested supplier keeps the client-only class from loading on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> HurtFeedbackClient.clear()
        ));
        context.setPacketHandled(true);
    }
}
