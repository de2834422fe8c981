/*
 * Holds the public tick and radius constants for a timed sequence of five formation layers, then a
 * beam, then an explosion, and removes itself through m_146870_ once f_19797_ reaches
 * DURATION_TICKS. spawn is the entry point: it builds one instance from
 * ModEntities.ANNIHILATION_EFFECT, places it at a given centre and adds it to a server level. The
 * entity carries no fields and reads and writes nothing in its compound tags.
 */
package com.garrevan.enchant.entity;

import com.garrevan.enchant.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AnnihilationEffectEntity extends Entity {
    public static final int FORMATION_LAYERS = 5;
    public static final int FORMATION_LAYER_INTERVAL_TICKS = 20;
    /**
     * FORMATION_TICKS works out to 5 * 20 = 100, so the beam starts at tick 100 and the explosion
     * at 100 + 30 = 130.
     */
    public static final int FORMATION_TICKS = FORMATION_LAYERS * FORMATION_LAYER_INTERVAL_TICKS;
    public static final int BEAM_START_TICK = FORMATION_TICKS;
    public static final int BEAM_DURATION_TICKS = 30;
    public static final int EXPLOSION_START_TICK = BEAM_START_TICK + BEAM_DURATION_TICKS;
    public static final int EXPLOSION_STEPS = 24;
    public static final float EXPLOSION_VISUAL_LEAD_TICKS = 1.6F;
    /**
     * Set to 164, which is 34 ticks past EXPLOSION_START_TICK; it is the only constant this class
     * compares against the tick counter.
     */
    public static final int DURATION_TICKS = 164;
    public static final int FORMATION_Y_SPACING = 4;
    /**
     * Holds one radius per layer, with five entries to match FORMATION_LAYERS, so changing the
     * layer count also means resizing this array.
     */
    public static final double[] FORMATION_RADII = { 20.0D, 15.0D, 17.0D, 30.0D, 15.0D };
    public static final double BEAM_RADIUS = 12.0D;
    public static final double BEAM_HEIGHT = 96.0D;
    public static final double EXPLOSION_RADIUS = 20.0D;
    public static final double EXPLOSION_VISUAL_RADIUS = 30.0D;

    public AnnihilationEffectEntity(EntityType<? extends AnnihilationEffectEntity> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
        this.m_20242_(true);
    }

    public static void spawn(ServerLevel level, Vec3 center) {
        AnnihilationEffectEntity effect = new AnnihilationEffectEntity(ModEntities.ANNIHILATION_EFFECT.get(), level);
        effect.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        level.m_7967_(effect);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Removal happens only when m_5776_ on the level returns false, and the >= test still
        // removes the entity if the counter has already passed 164.
        if (!this.m_9236_().m_5776_() && this.f_19797_ >= DURATION_TICKS) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_8097_() {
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
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6783_(double distanceSqr) {
        // 65536 is 256 squared, so this passes for any distance up to 256.
        return distanceSqr <= 65536.0D;
    }
}
