// Stand-in for Minecraft's ServerPlayer: the server's player, with its connection and game mode.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    // connection, gameMode
    public final ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();

    // the server is reached through the level, as the game does
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, createPlayerUUID(name), name);
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    // serverLevel
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    // setGameMode: the abilities follow the mode
    public boolean m_143403_(GameType type) {
        // Nothing is sent to the client here, unlike Minecraft, which sends the new mode and
        // abilities.
        if (!f_8941_.m_143473_(type)) {
            return false;
        }
        Abilities abilities = m_150110_();
        boolean creative = type == GameType.CREATIVE;
        boolean spectator = type == GameType.SPECTATOR;
        abilities.f_35936_ = creative || spectator;
        abilities.f_35934_ = creative || spectator;
        abilities.f_35937_ = creative;
        if (!abilities.f_35936_) {
            abilities.f_35935_ = false;
        }
        if (spectator) {
            abilities.f_35935_ = true;
        }
        return true;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }
}
