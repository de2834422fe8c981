/*
 * Carries the list of guide page strings from the server to a client and opens the guide there.
 * Encoding writes the list through m_236828_ with one m_130070_ call per page, and decoding
 * rebuilds it through m_236845_ with m_130277_. The handler queues the open call on the context's
 * work queue, and DistExecutor limits it to the client distribution.
 */
package com.garrevan.enchant.network;

import com.garrevan.enchant.client.EnchantmentGuideClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class OpenEnchantmentGuidePacket {
    private final List<String> pages;

    public OpenEnchantmentGuidePacket(List<String> pages) {
        // List.copyOf keeps an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the packet; a null list or a null page throws NullPointerException.
        this.pages = List.copyOf(pages);
    }

    public static void encode(OpenEnchantmentGuidePacket packet, FriendlyByteBuf buffer) {
        buffer.m_236828_(packet.pages, (writer, page) -> writer.m_130070_(page));
    }

    public static OpenEnchantmentGuidePacket decode(FriendlyByteBuf buffer) {
        return new OpenEnchantmentGuidePacket(buffer.m_236845_(FriendlyByteBuf::m_130277_));
    }

    public static void handle(OpenEnchantmentGuidePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> EnchantmentGuideClient.open(packet.pages)
        ));
        // The packet is marked handled as soon as the work is queued, before the guide actually
        // opens.
        context.setPacketHandled(true);
    }
}
