// Stand-in for Minecraft's MinecraftServer: one overworld, a player list, a scoreboard, tick tasks and the tick loop.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    private final RegistryAccess registryAccess = RegistryAccess.fromClasspath();
    private final Scoreboard scoreboard = new Scoreboard();
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<TickTask> tasks = new ArrayList<>();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer() {
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, 0L));
    }

    public RegistryAccess m_206579_() { return registryAccess; }
    public Scoreboard m_129896_() { return scoreboard; }
    public PlayerList m_6846_() { return playerList; }
    public PlayerList getPlayerList() { return m_6846_(); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public int m_129921_() { return tickCount; }
    public boolean m_130010_() { return running; }
    public boolean isRunning() { return m_130010_(); }

    /** Queues a task; it runs in the first tick whose count has reached the task's tick. */
    public void m_6937_(TickTask task) { tasks.add(task); }

    /** One server tick: START event, due tasks, each level's tick (entities, then time), END event. */
    public void tickServer() {
        if (!running) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        runDueTasks();
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    private void runDueTasks() {
        for (int i = 0; i < tasks.size(); ) {
            TickTask task = tasks.get(i);
            if (task.m_136254_() <= tickCount) {
                tasks.remove(i);
                task.run();
            } else {
                i++;
            }
        }
    }

    /** Stops the server: posts ServerStoppingEvent, logs everyone out; isRunning is false afterwards. */
    public void m_7570_(boolean wait) {
        if (!running) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (var player : new ArrayList<>(playerList.m_11314_())) {
            playerList.m_11286_(player);
        }
        running = false;
    }
}
