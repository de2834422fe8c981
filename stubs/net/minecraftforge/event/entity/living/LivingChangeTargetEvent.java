// Stand-in for Forge's LivingChangeTargetEvent: a mob picks a new target; cancel keeps the old one.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingChangeTargetEvent extends LivingEvent {
    public interface ILivingTargetType {
    }

    public enum LivingTargetType implements ILivingTargetType { MOB_TARGET, BEHAVIOR_TARGET }

    private final LivingEntity newTarget;

    // the target type is not read by the mod
    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity newTarget, ILivingTargetType targetType) {
        super(entity);
        this.newTarget = newTarget;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    public LivingEntity getNewTarget() {
        return newTarget;
    }
}
