// Stand-in for Minecraft's LocalPlayer: the client's player, with its server player's UUID and name; each client
// tick it takes its server player's movement (the server moves players in the stand-in).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ClientLevel clientLevel;

    public LocalPlayer(ClientLevel level, Player serverPlayer) {
        super(level, serverPlayer.m_20148_(), serverPlayer.m_6302_());
        this.clientLevel = level;
        followServerPlayer();
    }

    public void followServerPlayer() {
        Entity server = clientLevel.serverLevel().m_8791_(m_20148_());
        if (server == null) {
            return;
        }
        m_146884_(server.m_20182_());
        this.f_19854_ = server.f_19854_;
        this.f_19855_ = server.f_19855_;
        this.f_19856_ = server.f_19856_;
        m_20256_(server.m_20184_());
        m_6853_(server.m_20096_());
        m_146922_(server.m_146908_());
        m_146926_(server.m_146909_());
    }
}
