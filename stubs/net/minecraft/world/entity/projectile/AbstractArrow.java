// Stand-in for Minecraft's AbstractArrow: flies by its motion, hits blocks and entities, sticks in the ground.
package net.minecraft.world.entity.projectile;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    // Java cannot alias a field: most files write f_36705_, BowMasteryVolley writes pickup; pickupRule() reads both.
    public Pickup f_36705_ = Pickup.DISALLOWED;
    public Pickup pickup = Pickup.DISALLOWED;
    private Pickup pickupSet = Pickup.DISALLOWED;
    public int f_36697_; // life: ticks spent in the ground; the arrow is removed at 1200
    public boolean inGround;
    protected int inGroundTime;
    private BlockPos stuckIn;
    private double baseDamage = 2.0D;
    private boolean critArrow;
    private boolean shotFromCrossbow;
    private byte pierceLevel;
    private final Set<Integer> passedIds = new HashSet<>();

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        m_5602_(shooter);
        if (shooter instanceof Player) {
            setPickup(Pickup.ALLOWED);
        }
    }

    protected abstract ItemStack getPickupItem();

    public void setPickup(Pickup rule) {
        f_36705_ = pickup = pickupSet = rule;
    }

    public Pickup pickupRule() {
        return f_36705_ != pickupSet ? f_36705_ : pickup;
    }

    public void m_36781_(double damage) {
        baseDamage = damage;
    }

    public void setBaseDamage(double damage) {
        m_36781_(damage);
    }

    public double m_36789_() {
        return baseDamage;
    }

    public double getBaseDamage() {
        return m_36789_();
    }

    public void m_36762_(boolean crit) {
        critArrow = crit;
    }

    public void setCritArrow(boolean crit) {
        m_36762_(crit);
    }

    public boolean isCritArrow() {
        return critArrow;
    }

    public void m_36767_(byte level) {
        pierceLevel = level;
    }

    public boolean m_36795_() {
        return shotFromCrossbow;
    }

    public boolean shotFromCrossbow() {
        return m_36795_();
    }

    public void setShotFromCrossbow(boolean fromCrossbow) {
        shotFromCrossbow = fromCrossbow;
    }

    public void m_36790_(boolean noPhysics) {
        f_19794_ = noPhysics;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Level level = m_9236_();
        boolean noPhysics = f_19794_;
        if (noPhysics) {
            inGround = false;
        }
        if (inGround && stuckIn != null && level.m_8055_(stuckIn).m_60795_()) {
            // The game tests for free space around the arrow instead and, when it falls, scales
            // its motion by random factors below 0.2 and resets life to 0; this stub zeroes the
            // motion and keeps life counting.
            inGround = false; // the block it stuck in is gone: fall again
            m_20256_(Vec3.f_82478_);
        }
        if (inGround) {
            inGroundTime++;
            if (++f_36697_ >= 1200) {
                m_146870_();
                return;
            }
            touchPlayers();
            return;
        }
        inGroundTime = 0;
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        HitResult hit = null;
        if (!noPhysics) {
            hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                to = hit.m_82450_();
            }
        }
        while (!noPhysics && !m_213877_()) {
            EntityHitResult entityHit = findHitEntity(from, to);
            if (entityHit != null) {
                hit = entityHit;
            }
            if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
                ProjectileImpactEvent event = new ProjectileImpactEvent(this, hit);
                MinecraftForge.EVENT_BUS.post(event);
                switch (event.getImpactResult()) {
                    case SKIP_ENTITY -> {
                        if (entityHit == null) {
                            onHit(hit);
                        } else {
                            passedIds.add(entityHit.m_82443_().m_19879_());
                            entityHit = null;
                        }
                    }
                    case STOP_AT_CURRENT_NO_DAMAGE -> {
                        m_146870_();
                        entityHit = null;
                    }
                    case STOP_AT_CURRENT -> {
                        pierceLevel = 0;
                        onHit(hit);
                    }
                    default -> onHit(hit);
                }
            }
            if (entityHit == null || pierceLevel <= 0) {
                break;
            }
            hit = null;
        }
        if (m_213877_()) {
            return;
        }
        Vec3 motion = m_20184_();
        Vec3 next = m_20182_().m_82549_(motion);
        if (!inGround) {
            faceMotion();
        }
        // The game slows an arrow in water by its water inertia (0.6 for ordinary arrows) instead
        // of 0.99; this stub applies air drag everywhere.
        motion = motion.m_82490_(0.99D);
        if (!m_20068_() && !noPhysics) {
            motion = motion.m_82520_(0.0D, -0.05D, 0.0D);
        }
        m_20256_(motion);
        m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        if (noPhysics) {
            touchPlayers();
        }
    }

    // The nearest living entity whose box (grown by 0.3) the segment from..to enters (the clip misses a box the
    // segment starts inside, e.g. a resting arrow's).
    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : m_9236_().m_6249_(this, m_20191_().m_82369_(m_20184_()).m_82400_(1.0D), this::canHitEntity)) {
            var point = entity.m_20191_().m_82400_(0.3D).m_82371_(from, to);
            if (point.isPresent() && from.m_82557_(point.get()) < nearestDistance) {
                nearest = entity;
                nearestDistance = from.m_82557_(point.get());
            }
        }
        return nearest == null ? null : new EntityHitResult(nearest);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        return super.canHitEntity(entity) && !passedIds.contains(entity.m_19879_());
    }

    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (hit instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    // Stops at the block face: the next move ends there and the arrow is in the ground.
    protected void onHitBlock(BlockHitResult hit) {
        // The game first lets the block react to the hit, as a target block or bell does, and
        // plays a sound and shakes the arrow; this stub only lodges it.
        Vec3 toHit = hit.m_82450_().m_82546_(m_20182_());
        m_20256_(toHit);
        Vec3 back = toHit.m_82541_().m_82490_(0.05D);
        m_6034_(m_20185_() - back.f_82479_, m_20186_() - back.f_82480_, m_20189_() - back.f_82481_);
        inGround = true;
        stuckIn = hit.m_82425_();
        critArrow = false;
        pierceLevel = 0;
        shotFromCrossbow = false;
        passedIds.clear();
    }

    // Hurts the entity with speed x base damage (crits add up to half again) from an arrow damage source.
    protected void onHitEntity(EntityHitResult hit) {
        // The game also sets the target alight when the arrow burns, applies Punch knockback, adds
        // a stuck arrow to a living target's count and plays a hit sound; this stub only deals
        // damage, tracks piercing and bounces back.
        Entity target = hit.m_82443_();
        int damage = (int) Math.ceil(Math.min(m_20184_().m_82553_() * baseDamage, Integer.MAX_VALUE));
        if (pierceLevel > 0) {
            if (passedIds.size() >= pierceLevel + 1) {
                m_146870_();
                return;
            }
            passedIds.add(target.m_19879_());
        }
        if (critArrow) {
            damage = (int) Math.min((long) random.m_188503_(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        }
        Entity owner = m_19749_();
        if (target.m_6469_(m_9236_().m_269111_().arrow(this, owner == null ? this : owner), damage)) {
            if (pierceLevel <= 0) {
                m_146870_();
            }
        } else {
            m_20256_(m_20184_().m_82490_(-0.1D));
            m_146922_(m_146908_() + 180.0F);
            if (m_20184_().m_82556_() < 1.0E-7D) {
                if (pickupRule() == Pickup.ALLOWED) {
                    m_19983_(getPickupItem());
                }
                m_146870_();
            }
        }
    }

    private void touchPlayers() {
        for (Player player : m_9236_().m_45976_(Player.class, m_20191_().m_82377_(1.0D, 0.5D, 1.0D))) {
            if (!m_213877_() && tryPickup(player)) {
                m_146870_();
            }
        }
    }

    protected boolean tryPickup(Player player) {
        return switch (pickupRule()) {
            case ALLOWED -> player.m_150109_().m_36054_(getPickupItem());
            case CREATIVE_ONLY -> player.m_150110_().f_35937_;
            default -> false;
        };
    }
}
