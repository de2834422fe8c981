// Stand-in for Minecraft's DamageSources: the level's factory of common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(Registry<DamageType> damageTypes) {
        this.damageTypes = damageTypes;
    }

    // source(key, direct, causing)
    public DamageSource m_268998_(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(damageTypes.m_246971_(key), direct, causing);
    }

    // magic, indirectMagic, playerAttack, mobAttack, sonicBoom, fall, explosion, generic, wither
    public DamageSource m_269425_() {
        return m_268998_(DamageTypes.f_268515_, null, null);
    }

    public DamageSource magic() {
        return m_269425_();
    }

    public DamageSource m_269104_(Entity direct, Entity causing) {
        return m_268998_(DamageTypes.f_268493_, direct, causing);
    }

    public DamageSource m_269075_(Player player) {
        return m_268998_(DamageTypes.f_268464_, player, player);
    }

    public DamageSource playerAttack(Player player) {
        return m_269075_(player);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return m_268998_(DamageTypes.f_268566_, mob, mob);
    }

    public DamageSource m_269387_(Entity warden) {
        return m_268998_(DamageTypes.f_268679_, warden, warden);
    }

    public DamageSource m_268989_() {
        return m_268998_(DamageTypes.f_268671_, null, null);
    }

    // explosion: by a player's or mob's doing when there is a causing entity
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return m_268998_(causing != null ? DamageTypes.f_268565_ : DamageTypes.f_268448_, direct, causing);
    }

    public DamageSource m_269264_() {
        return m_268998_(DamageTypes.f_268724_, null, null);
    }

    public DamageSource m_269251_() {
        return m_268998_(DamageTypes.f_268656_, null, null);
    }

    // arrow, trident: hit by the projectile, caused by its owner
    public DamageSource arrow(Entity arrow, Entity owner) {
        return m_268998_(DamageTypes.ARROW, arrow, owner);
    }

    public DamageSource trident(Entity trident, Entity owner) {
        return m_268998_(DamageTypes.TRIDENT, trident, owner);
    }
}
