// Stand-in for Minecraft's PlayerList: the logged-in players, log in / log out and look-up by UUID.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    // what the game saves of a player on log-out and loads on the next log-in (here: its persistent data)
    private final Map<UUID, CompoundTag> savedData = new HashMap<>();

    /** Logs the player in: its saved data is loaded, it joins the list and its level, then PlayerLoggedInEvent is posted. */
    public void m_11261_(ServerPlayer player) {
        CompoundTag saved = savedData.get(player.m_20148_());
        if (saved != null) {
            player.getPersistentData().m_128391_(saved);
        }
        players.add(player);
        player.m_9236_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs the player out: PlayerLoggedOutEvent is posted, its data is saved, then it leaves its level and the list. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // Kept in memory only, unlike Minecraft, which writes player data to disk.
        savedData.put(player.m_20148_(), player.getPersistentData().m_6426_());
        player.m_9236_().removeEntity(player);
        players.remove(player);
    }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }
}
