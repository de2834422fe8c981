// Stand-in for Minecraft's NeutralMob: a mob angry at whoever it holds a grudge against.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    // getPersistentAngerTarget
    UUID m_6120_();

    // isAngryAt
    default boolean m_21674_(LivingEntity target) {
        return target != null && target.m_20148_().equals(m_6120_());
    }
}
