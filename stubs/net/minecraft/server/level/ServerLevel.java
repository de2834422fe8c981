// Stand-in for Minecraft's ServerLevel: the server's level; ticks its entities and sends particles to players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, server.m_206579_(), seed);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    @Override
    public Scoreboard m_6188_() { return server.m_129896_(); }

    // players
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public List<ServerPlayer> players() { return m_6907_(); }

    /** Sends a burst to every player in this level within 32 blocks; records it once; answers how many got it. */
    public <T extends ParticleOptions> int m_8767_(T options, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        ParticleRecord record = new ParticleRecord(null, options, false, x, y, z, count, dx, dy, dz, speed);
        particles.add(record);
        int reached = 0;
        for (ServerPlayer player : m_6907_()) {
            if (record.reaches(player)) {
                reached++;
            }
        }
        return reached;
    }

    /** Sends a burst to one player when it is in this level and in range (512 blocks when longDistance, else 32). */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T options, boolean longDistance,
                                                      double x, double y, double z, int count,
                                                      double dx, double dy, double dz, double speed) {
        ParticleRecord record = new ParticleRecord(player, options, longDistance, x, y, z, count, dx, dy, dz, speed);
        if (player.m_9236_() != this || !record.reaches(player)) {
            return false;
        }
        // No particle packet reaches the player's connection here: the burst is only kept in the
        // level's list, where the game sends one.
        particles.add(record);
        return true;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T options, boolean longDistance,
                                                            double x, double y, double z, int count,
                                                            double dx, double dy, double dz, double speed) {
        return m_8624_(player, options, longDistance, x, y, z, count, dx, dy, dz, speed);
    }

    /** One level tick: each entity ticks (with the Forge tick events), removed ones leave, then time advances. */
    public void tick() {
        for (Entity entity : getEntities()) {
            if (entity.m_213877_()) {
                continue;
            }
            if (entity instanceof Player player) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            }
            if (!(entity instanceof LivingEntity living)
                    || !MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(living))) {
                entity.m_8119_();
            }
            if (entity instanceof Player player) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
        }
        entities.values().removeIf(Entity::m_213877_);
        // Time advances after the entities here but before them in the game's ServerLevel, so
        // ticking entities read a game time one lower.
        gameTime++;
    }
}
