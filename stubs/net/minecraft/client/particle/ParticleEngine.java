// Stand-in for Minecraft's ParticleEngine: providers by particle type, the live particles, their ticks and drawing.
package net.minecraft.client.particle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    public final List<Particle> particles = new ArrayList<>();
    // The sprite each registered particle type draws with, by type id.
    public final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
    // What the last frame drew, per render type.
    public final Map<ParticleRenderType, VertexConsumer> lastFrame = new LinkedHashMap<>();
    private ClientLevel level;

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation key = ForgeRegistries.PARTICLE_TYPES.getKey(type);
        TextureAtlasSprite sprite = new TextureAtlasSprite(spriteName(key));
        sprites.put(key, sprite);
        providers.put(type, registration.m_107419_(new SingleSprite(sprite)));
    }

    // As the game's resource reload: a sprite-set type needs assets/<ns>/particles/<id>.json; its sprite is the first
    // texture listed there (textures/particle/<name>.png), or the missing-texture sprite when that file is absent.
    private static ResourceLocation spriteName(ResourceLocation key) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("assets/" + key.m_135827_() + "/particles/" + key.m_135815_() + ".json")) {
            if (in == null) {
                throw new IllegalStateException("Missing texture list for particle " + key);
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            ResourceLocation texture = new ResourceLocation(json.getAsJsonArray("textures").get(0).getAsString());
            boolean found = loader.getResource("assets/" + texture.m_135827_() + "/textures/particle/" + texture.m_135815_() + ".png") != null;
            return found ? texture : new ResourceLocation("minecraft", "missingno");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void m_107342_(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle m_107370_(T options, double x, double y, double z, double xd, double yd,
                                                         double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        if (provider == null || level == null) {
            return null;
        }
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) {
            // New particles join the live list at once and without a cap, whereas the game's
            // engine queues them until its next tick and keeps at most 16384 per render type.
            particles.add(particle);
        }
        return particle;
    }

    public void m_107388_() {
        for (Particle particle : List.copyOf(particles)) {
            particle.m_5989_();
        }
        particles.removeIf(particle -> !particle.m_107276_());
    }

    public void render(Camera camera, float partialTick) {
        lastFrame.clear();
        for (Particle particle : particles) {
            particle.m_5744_(lastFrame.computeIfAbsent(particle.m_7556_(), type -> new VertexConsumer()), camera, partialTick);
        }
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    /**
     * Every age and every random draw give the one sprite, whereas the game's sprite set holds
     * every texture listed in the particle's JSON and picks among them by age or at random.
     */
    private record SingleSprite(TextureAtlasSprite sprite) implements SpriteSet {
        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) {
            return sprite;
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            return sprite;
        }
    }
}
