/*
 * Keeps a unit flight direction in three float entries of SynchedEntityData, one per axis. m_8097_
 * seeds them to (0, 0, 1). setFlyingDirection normalizes its input before storing it, and
 * getFlyingDirection normalizes again on read. Both fall back to (0, 0, 1) when the squared length
 * is 0.0001 or less. The compound-tag overrides are empty, so the direction lives only in these
 * entries.
 */
package com.garrevan.enchant.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FlyingSwordEntity extends Entity {
    /**
     * The three accessors are separate Float slots registered against FlyingSwordEntity, holding
     * x, y and z respectively.
     */
    private static final EntityDataAccessor<Float> DATA_DIRECTION_X = SynchedEntityData.m_135353_(
            FlyingSwordEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Y = SynchedEntityData.m_135353_(
            FlyingSwordEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Z = SynchedEntityData.m_135353_(
            FlyingSwordEntity.class,
            EntityDataSerializers.f_135029_
    );

    public FlyingSwordEntity(EntityType<? extends FlyingSwordEntity> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
    }

    public void setFlyingDirection(Vec3 direction) {
        // A squared length of 0.0001 or less, which includes the zero vector, is replaced by (0,
        // 0, 1); for example, (3, 0, 4) is stored as (0.6, 0, 0.8).
        Vec3 normalized = direction.m_82556_() > 0.0001D ? direction.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
        // Components are narrowed to float because the accessors hold Float values, so some
        // precision is lost.
        this.f_19804_.m_135381_(DATA_DIRECTION_X, (float) normalized.f_82479_);
        this.f_19804_.m_135381_(DATA_DIRECTION_Y, (float) normalized.f_82480_);
        this.f_19804_.m_135381_(DATA_DIRECTION_Z, (float) normalized.f_82481_);
    }

    public Vec3 getFlyingDirection() {
        Vec3 direction = new Vec3(
                this.f_19804_.m_135370_(DATA_DIRECTION_X),
                this.f_19804_.m_135370_(DATA_DIRECTION_Y),
                this.f_19804_.m_135370_(DATA_DIRECTION_Z)
        );
        // Normalizing again absorbs float rounding in the stored values, and the same threshold
        // and fallback as setFlyingDirection keep reads consistent with writes.
        return direction.m_82556_() > 0.0001D ? direction.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
    }

    @Override
    protected void m_8097_() {
        // These defaults equal the fallback (0, 0, 1), so reading before setFlyingDirection is
        // called still yields a unit vector.
        this.f_19804_.m_135372_(DATA_DIRECTION_X, 0.0F);
        this.f_19804_.m_135372_(DATA_DIRECTION_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_DIRECTION_Z, 1.0F);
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
        // 16384 is 128 squared, which is half the 256 distance used by the annihilation effect.
        return distanceSqr <= 16384.0D;
    }
}
