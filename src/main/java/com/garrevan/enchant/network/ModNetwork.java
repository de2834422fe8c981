/*
 * Owns the mod's single Forge SimpleChannel and the helpers that send each of its messages.
 * register() binds five message classes to numeric ids in a fixed order, and it has to run before
 * any send helper is used. One message travels from client to server and carries a horizontal
 * vector for an air jump. The other four travel from server to one given player and carry the
 * guide pages, a health value, charge display values, and an empty clear signal.
 */
package com.garrevan.enchant.network;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    /**
     * Both the client and server acceptors compare against this exact string, so a peer that
     * reports any other protocol version is refused.
     */
    private static final String PROTOCOL_VERSION = "6";

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("garrevan", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    private ModNetwork() {
    }

    public static void register() {
        // Ids are given in registration order, 0 for the air jump through 4 for the clear signal,
        // and both sides must register in this same order. Inserting a message in the middle
        // shifts every id after it.
        int messageId = 0;
        // Only this message is registered as PLAY_TO_SERVER; the four registrations that follow
        // are all PLAY_TO_CLIENT.
        CHANNEL.messageBuilder(PolarAirJumpPacket.class, messageId, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PolarAirJumpPacket::encode)
                .decoder(PolarAirJumpPacket::decode)
                .consumerMainThread(PolarAirJumpPacket::handle)
                .add();
        CHANNEL.messageBuilder(OpenEnchantmentGuidePacket.class, ++messageId, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenEnchantmentGuidePacket::encode)
                .decoder(OpenEnchantmentGuidePacket::decode)
                .consumerMainThread(OpenEnchantmentGuidePacket::handle)
                .add();
        CHANNEL.messageBuilder(SilentHealthPacket.class, ++messageId, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SilentHealthPacket::encode)
                .decoder(SilentHealthPacket::decode)
                .consumerMainThread(SilentHealthPacket::handle)
                .add();
        CHANNEL.messageBuilder(XuanmingChargePacket.class, ++messageId, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(XuanmingChargePacket::encode)
                .decoder(XuanmingChargePacket::decode)
                .consumerMainThread(XuanmingChargePacket::handle)
                .add();
        CHANNEL.messageBuilder(ClearHurtFeedbackPacket.class, ++messageId, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClearHurtFeedbackPacket::encode)
                .decoder(ClearHurtFeedbackPacket::decode)
                .consumerMainThread(ClearHurtFeedbackPacket::handle)
                .add();
    }

    public static void sendAirJump(Vec3 horizontalVelocity) {
        // Only the f_82479_ and f_82481_ components of the vector are sent; the third component is
        // dropped here.
        CHANNEL.sendToServer(new PolarAirJumpPacket(horizontalVelocity.f_82479_, horizontalVelocity.f_82481_));
    }

    public static void sendEnchantmentGuide(ServerPlayer player, List<String> pages) {
        // PacketDistributor.PLAYER addresses only the given player, and every client-bound helper
        // below targets a player in the same way.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenEnchantmentGuidePacket(pages));
    }

    public static void sendSilentHealth(ServerPlayer player, float health) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SilentHealthPacket(health));
    }

    public static void sendXuanmingCharge(ServerPlayer player, boolean visible, float storedDamage,
                                          float threshold) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new XuanmingChargePacket(visible, storedDamage, threshold));
    }

    public static void sendClearHurtFeedback(ServerPlayer player) {
        // Carries no fields, so the message type alone is the signal.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClearHurtFeedbackPacket());
    }
}
