// Stand-in for Minecraft's ClientLevel: the client's view of the server level it joined. In one JVM it reads that
// level's entities and time, and turns the particle bursts sent there into particles, as the game's packets would.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final Level serverLevel;
    private int particlesReceived;

    public ClientLevel(Level serverLevel) {
        super(serverLevel.m_46472_(), true, serverLevel.m_9598_(), 0L);
        this.serverLevel = serverLevel;
        this.particlesReceived = serverLevel.particles.size();
    }

    public Level serverLevel() {
        return serverLevel;
    }

    public Iterable<Entity> m_104735_() {
        return serverLevel.getEntities();
    }

    @Override
    public long m_46467_() {
        return serverLevel.m_46467_();
    }

    @Override
    public Scoreboard m_6188_() {
        return serverLevel.m_6188_();
    }

    // addParticle: the particle engine makes it
    public void m_7106_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft.m_91087_().f_91061_.m_107370_(options, x, y, z, xd, yd, zd);
    }

    // Makes the particles of the bursts sent to the server level since the last call that reach the viewer.
    public void receiveParticles(Entity viewer) {
        List<ParticleRecord> sent = serverLevel.particles;
        RandomSource random = f_46441_;
        for (; particlesReceived < sent.size(); particlesReceived++) {
            ParticleRecord burst = sent.get(particlesReceived);
            if (!burst.reaches(viewer)) {
                continue;
            }
            if (burst.count() == 0) {
                m_7106_(burst.options(), burst.x(), burst.y(), burst.z(),
                        burst.speed() * burst.dx(), burst.speed() * burst.dy(), burst.speed() * burst.dz());
                continue;
            }
            for (int i = 0; i < burst.count(); i++) {
                m_7106_(burst.options(),
                        burst.x() + random.m_188583_() * burst.dx(),
                        burst.y() + random.m_188583_() * burst.dy(),
                        burst.z() + random.m_188583_() * burst.dz(),
                        random.m_188583_() * burst.speed(),
                        random.m_188583_() * burst.speed(),
                        random.m_188583_() * burst.speed());
            }
        }
    }
}
