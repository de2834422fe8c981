/*
 * Declares a beneficial mob effect coloured 0xd6a928 whose m_6584_ answers false for any duration
 * and amplifier.
 */
package com.garrevan.enchant.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class HuangquanWardEffect extends MobEffect {
    public HuangquanWardEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xd6a928);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }
}
