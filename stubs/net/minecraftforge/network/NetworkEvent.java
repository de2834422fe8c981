// Stand-in for Forge's NetworkEvent: holds the Context a packet handler receives.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        // The sending player for packets to the server; null on the client.
        public ServerPlayer getSender() {
            return sender;
        }

        // The host delivers on the game thread, so the work runs now.
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // A failure in work throws here rather than failing the future.
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }
    }
}
