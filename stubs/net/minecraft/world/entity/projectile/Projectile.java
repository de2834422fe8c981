// Stand-in for Minecraft's Projectile: an entity with an owner that can be shot in a direction.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;
    private boolean leftOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity m_19749_() {
        return owner;
    }

    public Entity getOwner() {
        return m_19749_();
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    public void setOwner(Entity owner) {
        m_5602_(owner);
    }

    @Override
    public void m_8119_() {
        if (!leftOwner) {
            leftOwner = owner == null || !owner.m_20191_().m_82400_(1.0D)
                    .m_82381_(m_20191_().m_82369_(m_20184_()));
        }
        super.m_8119_();
    }

    // Living, not spectating, and not the owner until the projectile has left the owner's box.
    protected boolean canHitEntity(Entity entity) {
        return entity != this && entity instanceof LivingEntity && entity.m_6084_() && !entity.m_5833_()
                && (entity != owner || leftOwner);
    }

    // Points the projectile along (x, y, z) at the given speed, spread by inaccuracy.
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        double spread = 0.0172275D * inaccuracy;
        Vec3 motion = new Vec3(x, y, z).m_82541_()
                .m_82520_(spread * (random.m_188500_() - random.m_188500_()),
                        spread * (random.m_188500_() - random.m_188500_()),
                        spread * (random.m_188500_() - random.m_188500_()))
                .m_82490_(velocity);
        m_20256_(motion);
        faceMotion();
    }

    // Shoots along the shooter's view (pitch xRot, yaw yRot), adding the shooter's own motion.
    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double rad = Math.PI / 180.0D;
        double x = -Math.sin(yRot * rad) * Math.cos(xRot * rad);
        double y = -Math.sin((xRot + roll) * rad);
        double z = Math.cos(yRot * rad) * Math.cos(xRot * rad);
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 push = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(push.f_82479_, shooter.m_20096_() ? 0.0D : push.f_82480_, push.f_82481_));
    }

    protected void faceMotion() {
        Vec3 motion = m_20184_();
        double horizontal = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(motion.f_82480_, horizontal)));
    }
}
