/*
 * Describes one straight beam segment and removes it after a set lifetime. The start is the
 * entity's own position, set by m_146884_. The end is kept as an offset from the start in three
 * synced floats, next to the radius, style id, visibility and lifetime. The static spawn helpers
 * skip near-zero-length segments, then build an entity, call configure and hand it to
 * level.m_7967_. The getters read the synced values back, and getBeamEnd rebuilds the end from the
 * current position. m_8119_ removes the entity once f_19797_ reaches the lifetime.
 */
package com.garrevan.enchant.entity;

import com.garrevan.enchant.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class EnergyBeamSegmentEntity extends Entity {
    /**
     * DATA_END_X, DATA_END_Y and DATA_END_Z hold the end as an offset from the entity position,
     * not as world coordinates.
     */
    private static final EntityDataAccessor<Float> DATA_END_X = SynchedEntityData.m_135353_(EnergyBeamSegmentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_END_Y = SynchedEntityData.m_135353_(EnergyBeamSegmentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_END_Z = SynchedEntityData.m_135353_(EnergyBeamSegmentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.m_135353_(EnergyBeamSegmentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_STYLE = SynchedEntityData.m_135353_(EnergyBeamSegmentEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_VISIBILITY = SynchedEntityData.m_135353_(EnergyBeamSegmentEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME = SynchedEntityData.m_135353_(EnergyBeamSegmentEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Style ids pass into DATA_STYLE unchecked, since configure accepts any int.
     */
    public static final int STYLE_ENERGY = 0;
    public static final int STYLE_COLD = 1;
    public static final int STYLE_WHITE = 2;
    public static final int STYLE_LIGHTNING_CHAIN = 3;
    public static final int STYLE_BLACK_PILLAR = 4;

    /**
     * Used both by the plain spawn helper and as the lifetime value set in m_8097_.
     */
    private static final int DEFAULT_LIFETIME_TICKS = 15;

    public EnergyBeamSegmentEntity(EntityType<? extends EnergyBeamSegmentEntity> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
        this.m_20242_(true);
    }

    public static void spawn(ServerLevel level, Vec3 start, Vec3 end, float radius) {
        spawn(level, start, end, radius, DEFAULT_LIFETIME_TICKS, STYLE_ENERGY);
    }

    public static void spawnCold(ServerLevel level, Vec3 start, Vec3 end, float radius, int lifetimeTicks) {
        spawn(level, start, end, radius, lifetimeTicks, STYLE_COLD);
    }

    public static void spawnWhite(ServerLevel level, Vec3 start, Vec3 end, float radius, int lifetimeTicks) {
        spawn(level, start, end, radius, lifetimeTicks, STYLE_WHITE);
    }

    public static void spawnLightningChain(ServerLevel level, Vec3 start, Vec3 end, float thickness, int lifetimeTicks) {
        // Thickness is halved into the radius, so a thickness of 0.4 gives a radius of 0.2;
        // spawnBlackPillar halves it the same way.
        spawn(level, start, end, thickness * 0.5F, lifetimeTicks, STYLE_LIGHTNING_CHAIN);
    }

    public static void spawnBlackPillar(ServerLevel level, Vec3 start, Vec3 end, float thickness, float visibility, int lifetimeTicks) {
        // This repeats the private spawn guard because the pillar path builds its entity itself so
        // that it can also set visibility.
        if (start.m_82557_(end) < 0.0001D) {
            return;
        }

        EnergyBeamSegmentEntity entity = new EnergyBeamSegmentEntity(ModEntities.ENERGY_BEAM_SEGMENT.get(), level);
        entity.configure(start, end, thickness * 0.5F, lifetimeTicks, STYLE_BLACK_PILLAR);
        // Visibility is clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0. No other path
        // sets it, so other segments keep the 1.0 from m_8097_.
        entity.f_19804_.m_135381_(DATA_VISIBILITY, Math.max(0.0F, Math.min(1.0F, visibility)));
        level.m_7967_(entity);
    }

    /**
     * Shared by the four non-pillar helpers; when m_82557_ between the endpoints is under 0.0001,
     * no entity is created.
     */
    private static void spawn(ServerLevel level, Vec3 start, Vec3 end, float radius, int lifetimeTicks, int style) {
        if (start.m_82557_(end) < 0.0001D) {
            return;
        }

        EnergyBeamSegmentEntity entity = new EnergyBeamSegmentEntity(ModEntities.ENERGY_BEAM_SEGMENT.get(), level);
        entity.configure(start, end, radius, lifetimeTicks, style);
        level.m_7967_(entity);
    }

    public void configure(Vec3 start, Vec3 end, float radius, int lifetimeTicks) {
        this.configure(start, end, radius, lifetimeTicks, STYLE_ENERGY);
    }

    public void configure(Vec3 start, Vec3 end, float radius, int lifetimeTicks, int style) {
        // For example, a start of (10, 64, 10) and an end of (13, 60, 10) give the offset (3, -4,
        // 0), stored as floats, so large offsets lose precision.
        Vec3 relativeEnd = end.m_82546_(start);
        this.m_146884_(start);
        this.f_19804_.m_135381_(DATA_END_X, (float) relativeEnd.f_82479_);
        this.f_19804_.m_135381_(DATA_END_Y, (float) relativeEnd.f_82480_);
        this.f_19804_.m_135381_(DATA_END_Z, (float) relativeEnd.f_82481_);
        this.f_19804_.m_135381_(DATA_RADIUS, radius);
        this.f_19804_.m_135381_(DATA_STYLE, style);
        // The floor of 1 keeps the getLifeProgress divisor positive, so a lifetime of 0 or below
        // is stored as 1.
        this.f_19804_.m_135381_(DATA_LIFETIME, Math.max(1, lifetimeTicks));
    }

    public Vec3 getBeamEnd() {
        // The offset is added to the current m_20182_, so moving the entity moves the end with it.
        return this.m_20182_().m_82520_(this.f_19804_.m_135370_(DATA_END_X), this.f_19804_.m_135370_(DATA_END_Y), this.f_19804_.m_135370_(DATA_END_Z));
    }

    public float getBeamRadius() {
        return this.f_19804_.m_135370_(DATA_RADIUS);
    }

    public int getBeamStyle() {
        return this.f_19804_.m_135370_(DATA_STYLE);
    }

    public float getBeamVisibility() {
        return this.f_19804_.m_135370_(DATA_VISIBILITY);
    }

    public float getLifeProgress(float partialTick) {
        // With a lifetime of 15, f_19797_ at 6 and partialTick at 0.5, this gives 6.5 / 15 ≈
        // 0.433; it is capped at 1 once that count passes the lifetime.
        return Math.min(1.0F, (this.f_19797_ + partialTick) / this.f_19804_.m_135370_(DATA_LIFETIME));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Removal runs only when m_5776_ is false; with a lifetime of 15, m_146870_ is called on
        // the first tick where f_19797_ is 15 or more.
        if (!this.m_9236_().m_5776_() && this.f_19797_ >= this.f_19804_.m_135370_(DATA_LIFETIME)) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_8097_() {
        // Each accessor gets a starting value here, before configure overwrites it: offset zero,
        // radius 2.0, energy style, full visibility, 15 ticks.
        this.f_19804_.m_135372_(DATA_END_X, 0.0F);
        this.f_19804_.m_135372_(DATA_END_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_END_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_RADIUS, 2.0F);
        this.f_19804_.m_135372_(DATA_STYLE, STYLE_ENERGY);
        this.f_19804_.m_135372_(DATA_VISIBILITY, 1.0F);
        this.f_19804_.m_135372_(DATA_LIFETIME, DEFAULT_LIFETIME_TICKS);
    }

    @Override
    protected void m_7378_(CompoundTag compound) {
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6783_(double distanceSqr) {
        // 16384 is 128 × 128, so this compares the squared distance against a distance of 128.
        return distanceSqr <= 16384.0D;
    }
}
