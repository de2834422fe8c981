/*
 * Sends each network packet through its encode and decode over one shared Netty buffer, then
 * compares every instance field by reflection, so a field that encode skips or decode misreads
 * fails under its own name. The guide packet's list holds non-ASCII text, a 300-character string
 * and an empty string, which covers several string lengths.
 */
package com.garrevan.enchant.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

// Issue 3: each of the five packets comes out of its own decode as it went into its own encode.
class PacketCodecTest {
    @Test
    void everyPacketSurvivesItsEncodeAndDecode() throws Exception {
        roundTrip(new PolarAirJumpPacket(0.75D, -1.5D), PolarAirJumpPacket::encode, PolarAirJumpPacket::decode);
        roundTrip(new OpenEnchantmentGuidePacket(List.of("{\"text\":\"炎天\"}", "x".repeat(300), "")),
                OpenEnchantmentGuidePacket::encode, OpenEnchantmentGuidePacket::decode);
        roundTrip(new SilentHealthPacket(7.25F), SilentHealthPacket::encode, SilentHealthPacket::decode);
        roundTrip(new XuanmingChargePacket(true, 12.5F, 25.0F), XuanmingChargePacket::encode, XuanmingChargePacket::decode);
        roundTrip(new ClearHurtFeedbackPacket(), ClearHurtFeedbackPacket::encode, ClearHurtFeedbackPacket::decode);
    }

    // Encodes, decodes, and checks the whole buffer was read and every field came back equal.
    private static <T> void roundTrip(T packet, BiConsumer<T, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, T> decoder) throws Exception {
        ByteBuf bytes = Unpooled.buffer();
        // Encoder and decoder wrap the same ByteBuf, so decoding starts where the encoded bytes
        // begin.
        encoder.accept(packet, new FriendlyByteBuf(bytes));
        T decoded = decoder.apply(new FriendlyByteBuf(bytes));
        assertNotNull(decoded);
        String name = packet.getClass().getSimpleName();
        // Leftover bytes mean decode read less than encode wrote; reading too far would already
        // have thrown.
        assertEquals(0, bytes.readableBytes(), name + " is read to its end");
        for (Field field : packet.getClass().getDeclaredFields()) {
            // Static fields are skipped; instance fields are compared with equals, so a list field
            // compares by content.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                assertEquals(field.get(packet), field.get(decoded), name + "." + field.getName());
            }
        }
    }
}
