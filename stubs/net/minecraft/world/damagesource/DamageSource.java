// Stand-in for Minecraft's DamageSource: a damage type with the entity that dealt it and the one behind it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    // getEntity: who is responsible; getDirectEntity: what hit
    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    // type, typeHolder, is(key), getMsgId
    public DamageType m_269415_() {
        return type.m_203334_();
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203565_(key);
    }

    public String m_19385_() {
        return m_269415_().msgId();
    }

    public boolean bypassesArmor() {
        return type.m_203543_().filter(DamageTypes.BYPASSES_ARMOR::contains).isPresent();
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}
