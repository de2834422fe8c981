// Stand-in for Forge's LivingUseTotemEvent: a totem of undying is about to save an entity; cancel stops it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class LivingUseTotemEvent extends LivingEvent {
    // the source, the totem and its hand are not read by the mod
    public LivingUseTotemEvent(LivingEntity entity, DamageSource source, ItemStack totem, InteractionHand hand) {
        super(entity);
    }

    @Override
    public boolean isCancelable() {
        return true;
    }
}
