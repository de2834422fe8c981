/*
 * Sends the charge display state to one client: a visibility flag, the stored damage, and the
 * threshold. The handler forwards all three values unchanged to XuanmingChargeHudState.update on
 * the client distribution.
 */
package com.garrevan.enchant.network;

import com.garrevan.enchant.client.XuanmingChargeHudState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class XuanmingChargePacket {
    private final boolean visible;
    private final float storedDamage;
    private final float threshold;

    public XuanmingChargePacket(boolean visible, float storedDamage, float threshold) {
        this.visible = visible;
        this.storedDamage = storedDamage;
        this.threshold = threshold;
    }

    public static void encode(XuanmingChargePacket packet, FriendlyByteBuf buffer) {
        // The layout is one boolean byte followed by two 4-byte floats, nine bytes in total;
        // decode must read the fields in this same order.
        buffer.writeBoolean(packet.visible);
        buffer.writeFloat(packet.storedDamage);
        buffer.writeFloat(packet.threshold);
    }

    public static XuanmingChargePacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so the first float read is storedDamage and the
        // second is threshold; swapping the encode writes would swap the two values on the client.
        return new XuanmingChargePacket(buffer.readBoolean(), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(XuanmingChargePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The update is queued on the context's work queue rather than run directly, and
        // DistExecutor keeps the HUD class from being invoked outside the client distribution.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> XuanmingChargeHudState.update(
                        packet.visible,
                        packet.storedDamage,
                        packet.threshold
                )
        ));
        context.setPacketHandled(true);
    }
}
