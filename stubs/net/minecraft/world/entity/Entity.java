// Stand-in for Minecraft's Entity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final Level level;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.m_216327_();
    // entityData
    protected final SynchedEntityData f_19804_;
    private CompoundTag persistentData;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean removed;
    private boolean noGravity;
    private boolean invisible;
    private boolean invulnerable;
    private boolean sprinting;
    private int remainingFireTicks;
    private int ticksFrozen;
    // xo, yo, zo
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    // yRotO, xRotO
    public float f_19859_;
    public float f_19860_;
    // tickCount
    public int f_19797_;
    // noPhysics, noCulling
    public boolean f_19794_;
    public boolean f_19811_;
    // invulnerableTime; the Mojang-named field is kept in step by invulnerableTicks()
    public int f_19802_;
    public int invulnerableTime;
    private int invulnerableSeen;
    // fallDistance
    public float f_19789_;
    // hurtMarked, hasImpulse
    public boolean f_19812_;
    public boolean f_19864_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
    }

    // defineSynchedData, readAdditionalSaveData, addAdditionalSaveData: the mod's entities override them; the
    // stand-in's own entities define no synced data, and nothing here saves entities
    protected void m_8097_() {
    }

    protected void m_7378_(CompoundTag compound) {
    }

    protected void m_7380_(CompoundTag compound) {
    }

    // tick: remember the old position, count the tick, then the entity's own work
    public void m_8119_() {
        this.f_19854_ = getX();
        this.f_19855_ = getY();
        this.f_19856_ = getZ();
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
        this.f_19797_++;
        // Fire only counts down here; Minecraft's baseTick also burns the entity once a second
        // while the count runs and the entity is not fire-immune.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    // Reconciles invulnerableTime and f_19802_: whichever was written last wins.
    protected int invulnerableTicks() {
        if (invulnerableTime != invulnerableSeen) {
            f_19802_ = invulnerableTime;
        }
        invulnerableTime = invulnerableSeen = f_19802_;
        return f_19802_;
    }

    protected void setInvulnerableTicks(int ticks) {
        invulnerableTime = invulnerableSeen = f_19802_ = ticks;
    }

    // getType, getId, getUUID
    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    // level
    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    // getRandom
    public RandomSource m_217043_() {
        return random;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // --- position, box, motion ---
    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        float w = m_20205_() / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w);
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    // moveTo: position, rotation and the old position together
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        // The old rotations f_19859_ and f_19860_ keep their earlier values, unlike Minecraft's
        // moveTo, which also sets them to the new rotation.
        m_146922_(yRot);
        m_146926_(xRot);
    }

    // blockPosition: the block the entity stands in
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(getX(), getY(), getZ());
    }

    public Vec3 m_20182_() {
        return position;
    }

    public Vec3 position() {
        return m_20182_();
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public double getX() {
        return m_20185_();
    }

    public double getY() {
        return m_20186_();
    }

    public double getZ() {
        return m_20189_();
    }

    // getEyeHeight, getEyeY, getEyePosition
    public float m_20192_() {
        return type.eyeHeight();
    }

    public double m_20188_() {
        return getY() + m_20192_();
    }

    public Vec3 m_146892_() {
        return new Vec3(getX(), m_20188_(), getZ());
    }

    // getEyePosition between the last tick and this one
    public Vec3 m_20299_(float partialTick) {
        double x = f_19854_ + (getX() - f_19854_) * partialTick;
        double y = f_19855_ + (getY() - f_19855_) * partialTick + m_20192_();
        double z = f_19856_ + (getZ() - f_19856_) * partialTick;
        return new Vec3(x, y, z);
    }

    public AABB m_20191_() {
        return bb;
    }

    public AABB getBoundingBox() {
        return m_20191_();
    }

    public float m_20205_() {
        return type.width();
    }

    public float m_20206_() {
        return type.height();
    }

    public float getBbWidth() {
        return m_20205_();
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public Vec3 getDeltaMovement() {
        return m_20184_();
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(Vec3 motion) {
        m_20256_(motion);
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    // push
    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        this.f_19864_ = true;
    }

    // teleportTo
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    // move by the given motion, stopping at blocks (noPhysics passes through); lands and falls
    public void m_6478_(Vec3 motion) {
        if (f_19794_ || level == null) {
            m_146884_(position.m_82549_(motion));
            return;
        }
        // Collision here steps along X, then Y, then Z against the level's free-space check, and
        // never steps up onto blocks, unlike Minecraft's shape-based collide, which lets an entity
        // climb up to its step height.
        double dx = sweep(0, motion.f_82479_);
        double dy = sweep(1, motion.f_82480_);
        double dz = sweep(2, motion.f_82481_);
        boolean blockedX = Math.abs(dx - motion.f_82479_) > 1.0E-7D;
        boolean blockedY = Math.abs(dy - motion.f_82480_) > 1.0E-7D;
        boolean blockedZ = Math.abs(dz - motion.f_82481_) > 1.0E-7D;
        boolean landed = motion.f_82480_ < 0.0D && blockedY;
        this.onGround = landed;
        m_20334_(blockedX ? 0.0D : deltaMovement.f_82479_, blockedY ? 0.0D : deltaMovement.f_82480_,
                blockedZ ? 0.0D : deltaMovement.f_82481_);
        if (landed) {
            if (f_19789_ > 0.0F) {
                m_142535_(f_19789_, 1.0F, level.m_269111_().m_268989_());
            }
            f_19789_ = 0.0F;
        } else if (dy < 0.0D) {
            f_19789_ -= (float) dy;
        }
    }

    // Moves along one axis in small steps until a block is in the way; returns the distance moved.
    private double sweep(int axis, double distance) {
        if (distance == 0.0D) {
            return 0.0D;
        }
        int steps = (int) Math.ceil(Math.abs(distance) / 0.05D);
        double step = distance / steps;
        double moved = 0.0D;
        for (int i = 0; i < steps; i++) {
            if (!freeAfter(axis, step)) {
                // close the last gap to within a thousandth of a block
                double free = 0.0D;
                double blocked = step;
                for (int j = 0; j < 6; j++) {
                    double mid = (free + blocked) / 2.0D;
                    if (freeAfter(axis, mid)) {
                        free = mid;
                    } else {
                        blocked = mid;
                    }
                }
                shift(axis, free);
                return moved + free;
            }
            shift(axis, step);
            moved += step;
        }
        return moved;
    }

    private boolean freeAfter(int axis, double d) {
        return level.m_45756_(this, bb.m_82386_(axis == 0 ? d : 0, axis == 1 ? d : 0, axis == 2 ? d : 0));
    }

    private void shift(int axis, double d) {
        m_6034_(getX() + (axis == 0 ? d : 0), getY() + (axis == 1 ? d : 0), getZ() + (axis == 2 ? d : 0));
    }

    // causeFallDamage: plain entities take none
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    // distanceToSqr(Vec3 / xyz / entity), distanceTo
    public double m_20275_(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    public double distanceToSqr(Vec3 pos) {
        return m_20238_(pos);
    }

    public double distanceToSqr(double x, double y, double z) {
        return m_20275_(x, y, z);
    }

    // --- rotation ---
    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public void setYRot(float yRot) {
        m_146922_(yRot);
    }

    public void setXRot(float xRot) {
        m_146926_(xRot);
    }

    public float getYRot() {
        return m_146908_();
    }

    public float getXRot() {
        return m_146909_();
    }

    // calculateViewVector from pitch and yaw in degrees
    protected static Vec3 viewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    // getLookAngle, getViewVector
    public Vec3 m_20154_() {
        return viewVector(xRot, yRot);
    }

    public Vec3 getLookAngle() {
        return m_20154_();
    }

    public Vec3 m_20252_(float partialTick) {
        float x = f_19860_ + (xRot - f_19860_) * partialTick;
        float y = f_19859_ + (yRot - f_19859_) * partialTick;
        return viewVector(x, y);
    }

    // --- state ---
    public void m_146870_() {
        this.removed = true;
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean isAlive() {
        return m_6084_();
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public boolean isInvulnerable() {
        return m_20147_();
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        m_20242_(noGravity);
    }

    // isInvisible, setInvisible
    public boolean m_20145_() {
        return invisible;
    }

    public boolean isInvisible() {
        return m_20145_();
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public void setInvisible(boolean invisible) {
        m_6842_(invisible);
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_6060_() {
        return remainingFireTicks > 0;
    }

    public void m_20095_() {
        remainingFireTicks = 0;
    }

    // setRemainingFireTicks
    public void m_7311_(int ticks) {
        remainingFireTicks = ticks;
    }

    // getTicksFrozen, setTicksFrozen
    public int m_146888_() {
        return ticksFrozen;
    }

    public void m_146917_(int ticks) {
        this.ticksFrozen = ticks;
    }

    // hurt: plain entities are not hurt
    public boolean m_6469_(DamageSource source, float amount) {
        // Returns false without setting f_19812_, unlike Minecraft's base hurt, which first marks
        // the entity hurt when it is not invulnerable to the source.
        return false;
    }

    public boolean hurt(DamageSource source, float amount) {
        return m_6469_(source, amount);
    }

    // isPickable, isPushable, canBeCollidedWith, shouldRenderAtSqrDistance
    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6783_(double distanceSqr) {
        // A fixed range of 64 blocks, where Minecraft scales the range by the bounding box size
        // and the client's view scale.
        return distanceSqr < 4096.0D;
    }

    // --- teams ---
    public String m_6302_() {
        return uuid.toString();
    }

    public PlayerTeam m_5647_() {
        return level == null ? null : level.m_6188_().m_83500_(m_6302_());
    }

    public boolean m_7307_(Entity other) {
        PlayerTeam team = m_5647_();
        return team != null && other != null && team == other.m_5647_();
    }

    public boolean isAlliedTo(Entity other) {
        return m_7307_(other);
    }

    // spawnAtLocation: drops the stack as an item entity at this entity
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level == null || level.m_5776_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.m_32060_();
        level.m_7967_(item);
        return item;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " @ " + position + "]";
    }
}
