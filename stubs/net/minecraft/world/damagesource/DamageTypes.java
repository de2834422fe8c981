// Stand-in for Minecraft's DamageTypes: the vanilla damage type keys (a level's registry holds one type for each) and which bypass armour.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike the game, which loads the bypasses_armor tag from data packs, this stub fixes its members
 * in a set that packs cannot change.
 */
public class DamageTypes {
    public static final ResourceKey<DamageType> f_268515_ = key("magic");
    public static final ResourceKey<DamageType> f_268679_ = key("sonic_boom");
    public static final ResourceKey<DamageType> f_268464_ = key("player_attack");
    public static final ResourceKey<DamageType> f_268566_ = key("mob_attack");
    public static final ResourceKey<DamageType> f_268493_ = key("indirect_magic");
    public static final ResourceKey<DamageType> f_268671_ = key("fall");
    public static final ResourceKey<DamageType> f_268656_ = key("wither");
    public static final ResourceKey<DamageType> ARROW = key("arrow");
    public static final ResourceKey<DamageType> TRIDENT = key("trident");
    public static final ResourceKey<DamageType> f_268724_ = key("generic");
    public static final ResourceKey<DamageType> f_268448_ = key("explosion");
    public static final ResourceKey<DamageType> f_268565_ = key("player_explosion");

    // the damage type tag minecraft:bypasses_armor, for the types above
    public static final Set<ResourceKey<DamageType>> BYPASSES_ARMOR = Set.of(f_268515_, f_268679_, f_268493_, f_268671_, f_268656_, f_268724_);

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path));
    }
}
