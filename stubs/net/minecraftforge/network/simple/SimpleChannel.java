// Stand-in for Forge's SimpleChannel: packets are encoded, decoded and handled in process; each send is recorded.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Unlike Forge, which writes packets to network connections, this stub runs the encoder, decoder
 * and handler in this JVM at the moment of sending and records every send in sent.
 */
public class SimpleChannel {
    private record MessageType<M>(int index, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                                  Function<FriendlyByteBuf, M> decoder,
                                  BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    // One packet sent: which way, the player at the other end (the sender for PLAY_TO_SERVER), the message.
    public record Sent(NetworkDirection direction, ServerPlayer player, Object message, boolean handled) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, MessageType<?>> types = new LinkedHashMap<>();
    public final List<Sent> sent = new ArrayList<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }

    public List<Class<?>> messageTypes() {
        return List.copyOf(types.keySet());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(type, index, direction);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        MessageType<M> type = typeOf(message, NetworkDirection.PLAY_TO_CLIENT);
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        for (ServerPlayer player : target.players()) {
            FriendlyByteBuf buffer = encode(type, message);
            // Only the player whose client runs in this JVM has a client to handle the packet.
            boolean delivered = local != null && local.m_20148_().equals(player.m_20148_());
            NetworkEvent.Context context = new NetworkEvent.Context(null);
            if (delivered) {
                type.consumer().accept(type.decoder().apply(buffer), () -> context);
            }
            sent.add(new Sent(NetworkDirection.PLAY_TO_CLIENT, player, message, context.getPacketHandled()));
        }
    }

    public <M> void sendToServer(M message) {
        MessageType<M> type = typeOf(message, NetworkDirection.PLAY_TO_SERVER);
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (local == null || server == null) {
            throw new IllegalStateException("sendToServer without a connected client player");
        }
        ServerPlayer sender = server.m_6846_().m_11259_(local.m_20148_());
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        type.consumer().accept(type.decoder().apply(encode(type, message)), () -> context);
        sent.add(new Sent(NetworkDirection.PLAY_TO_SERVER, sender, message, context.getPacketHandled()));
    }

    @SuppressWarnings("unchecked")
    private <M> MessageType<M> typeOf(M message, NetworkDirection direction) {
        MessageType<M> type = (MessageType<M>) types.get(message.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        if (type.direction() != direction) {
            throw new IllegalStateException(message.getClass().getName() + " is registered " + type.direction()
                    + " but was sent " + direction);
        }
        return type;
    }

    private static <M> FriendlyByteBuf encode(MessageType<M> type, M message) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        type.encoder().accept(message, buffer);
        return buffer;
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(Class<M> type, int index, NetworkDirection direction) {
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        // The host handles packets on the game thread already.
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            // Unlike Forge's consumerMainThread, which wraps the handler to queue it on the main
            // thread and then marks the packet handled, this stub stores the handler as is, so a
            // Sent record shows handled only if the handler itself sets it.
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (types.values().stream().anyMatch(t -> t.index() == index) || types.containsKey(type)) {
                throw new IllegalStateException("Message " + type.getName() + " or index " + index + " registered twice on " + name);
            }
            types.put(type, new MessageType<>(index, direction, encoder, decoder, consumer));
        }
    }
}
