// Stand-in for Minecraft's Level: entities, a block map, ray casts, sounds and particles kept as records.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));

    public final boolean f_46443_;
    public final boolean isClientSide;
    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources;
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    protected long gameTime;

    /** Every sound played here, in order. */
    public final List<SoundRecord> sounds = new ArrayList<>();
    /** Every particle burst sent here, in order (the client part reads this). */
    public final List<ParticleRecord> particles = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registryAccess, long seed) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.isClientSide = clientSide;
        this.registryAccess = registryAccess;
        this.f_46441_ = RandomSource.m_216335_(seed);
        this.damageSources = new DamageSources(registryAccess.m_175515_(Registries.f_268580_));
    }

    public boolean m_5776_() { return f_46443_; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public RandomSource m_213780_() { return f_46441_; }
    public RandomSource getRandom() { return m_213780_(); }
    public RegistryAccess m_9598_() { return registryAccess; }
    public DamageSources m_269111_() { return damageSources; }
    public DamageSources damageSources() { return m_269111_(); }
    public long m_46467_() { return gameTime; }
    public long getGameTime() { return m_46467_(); }
    /**
     * Always null here; in Minecraft a server-side level gives its running server.
     */
    public MinecraftServer m_7654_() { return null; }
    public MinecraftServer getServer() { return m_7654_(); }
    public abstract Scoreboard m_6188_();

    // ---- entities ----

    /** Adds the entity unless it is removed or an EntityJoinLevelEvent listener cancels it. */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entities.containsKey(entity.m_20148_())) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    public boolean addFreshEntity(Entity entity) { return m_7967_(entity); }

    /** Takes an entity out (a removed entity also leaves on the next look-up or tick). */
    public void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_());
    }

    /** The entities still in the level, removed ones dropped. */
    public List<Entity> getEntities() {
        entities.values().removeIf(Entity::m_213877_);
        return new ArrayList<>(entities.values());
    }

    public Entity m_8791_(UUID id) {
        Entity entity = entities.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    public Entity getEntity(UUID id) { return m_8791_(id); }

    public Entity m_6815_(int id) {
        for (Entity entity : getEntities()) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return m_6443_(type, box, filter);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    /**
     * The flags are ignored and positions outside the build height are accepted here; Minecraft
     * refuses those positions and uses the flags to drive neighbour updates and client sync.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockState old = m_8055_(pos);
        if (state.m_60795_()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return old != state;
    }

    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    /**
     * Fixed for every dimension here; in Minecraft the bounds come from the dimension type, as
     * with the Nether's 0 to 256.
     */
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }

    /** The y just above the highest block of the column that counts for the height map (the bottom if none). */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = m_141937_();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.m_123341_() == x && pos.m_123343_() == z && type.counts(entry.getValue())) {
                top = Math.max(top, pos.m_123342_() + 1);
            }
        }
        return top;
    }

    /** The shapes of the solid blocks (each a full cube) that overlap the box. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            VoxelShape shape = entry.getValue().m_60812_(this, entry.getKey());
            if (!shape.m_83281_() && cube(entry.getKey()).m_82381_(box)) {
                shapes.add(shape);
            }
        }
        return shapes;
    }

    public boolean m_45772_(AABB box) { return m_45756_(null, box); }
    public boolean noCollision(AABB box) { return m_45772_(box); }

    /**
     * Only blocks are checked here; Minecraft's check also counts collidable entities such as
     * boats, and the world border when an entity is given.
     */
    public boolean m_45756_(Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); }

    /** The first block along the ray that the context stops at (the face is left out: nothing here reads it). */
    public BlockHitResult m_45547_(ClipContext context) {
        // Each stopping block is tested as a whole cube, so a slab blocks the ray over its full
        // cell; Minecraft tests the block shape the context selects.
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        double best = Double.MAX_VALUE;
        BlockPos bestPos = null;
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            if (context.stopsAt(entry.getValue())) {
                double t = cube(entry.getKey()).enterFraction(from, to);
                if (t >= 0.0D && t < best) {
                    best = t;
                    bestPos = entry.getKey();
                }
            }
        }
        if (bestPos == null) {
            return BlockHitResult.m_82426_(to, null, BlockPos.m_274446_(to));
        }
        return new BlockHitResult(from.m_165921_(to, best), null, bestPos, best == 0.0D);
    }

    public BlockHitResult clip(ClipContext context) { return m_45547_(context); }

    private static AABB cube(BlockPos pos) {
        return new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    // ---- sounds and particles ----

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        sounds.add(new SoundRecord(except, x, y, z, sound, source, volume, pitch));
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        m_6263_(except, x, y, z, sound, source, volume, pitch);
    }

    public record SoundRecord(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                              float volume, float pitch) {
    }

    /** A particle burst; target null means every player in range. */
    public record ParticleRecord(Player target, ParticleOptions options, boolean longDistance, double x, double y,
                                 double z, int count, double dx, double dy, double dz, double speed) {
        /** Whether this burst reaches the viewer (same UUID as the target, if any, and within range). */
        public boolean reaches(Entity viewer) {
            double range = longDistance ? 512.0D : 32.0D;
            return (target == null || target.m_20148_().equals(viewer.m_20148_()))
                    && viewer.m_20275_(x, y, z) <= range * range;
        }
    }
}
