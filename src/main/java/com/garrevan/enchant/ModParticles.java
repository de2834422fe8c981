/*
 * Declares the mod's particle types, all of them plain SimpleParticleType instances, and queues
 * them for Forge's deferred registration under garrevan. Each constant stores a lambda that
 * creates a new SimpleParticleType with false, and keeps the RegistryObject that spawning code
 * resolves once the registry is filled. A SimpleParticleType serves as its own particle options,
 * so spawning any of these needs only the resolved type plus a position and motion, with no extra
 * data. The types come into being only after register(IEventBus) attaches PARTICLE_TYPES to the
 * mod event bus.
 */
package com.garrevan.enchant;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModParticles {
    /**
     * Each registered path becomes an id in this namespace, so shockwave becomes
     * garrevan:shockwave. The client loads that particle's definition from
     * assets/garrevan/particles/shockwave.json, so renaming a string here also requires renaming
     * that file.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "garrevan");

    /**
     * The lambda creates the type lazily. No particle type is constructed while this class
     * initializes, only later when Forge fires the particle type registry event.
     */
    public static final RegistryObject<SimpleParticleType> SHOCKWAVE =
            PARTICLE_TYPES.register("shockwave", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> PERFECT_DODGE_SLASH =
            PARTICLE_TYPES.register("perfect_dodge_slash", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> ENERGY_RING =
            PARTICLE_TYPES.register("energy_ring", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> ENERGY_HIT_RING =
            PARTICLE_TYPES.register("energy_hit_ring", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> ENERGY_HIT_SPARK =
            PARTICLE_TYPES.register("energy_hit_spark", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> FLYING_SWORD_TRAIL =
            PARTICLE_TYPES.register("flying_sword_trail", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> STABLE_FORMATION =
            PARTICLE_TYPES.register("stable_formation", () -> new SimpleParticleType(false));

    /**
     * STABLE_FORMATION, STABLE_FORMATION_CORE and STABLE_FORMATION_DISSIPATE are three separate
     * registry entries, not variants of one type. Each needs its own unique id and its own
     * client-side definition.
     */
    public static final RegistryObject<SimpleParticleType> STABLE_FORMATION_CORE =
            PARTICLE_TYPES.register("stable_formation_core", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> STABLE_FORMATION_DISSIPATE =
            PARTICLE_TYPES.register("stable_formation_dissipate", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> COLD_SKY =
            PARTICLE_TYPES.register("cold_sky", () -> new SimpleParticleType(false));

    /**
     * COLD_SKY_MARK and COLD_SKY_MARK_WHITE are likewise distinct types. The spawning code chooses
     * between them by choosing which handle to resolve, since these types carry no parameters.
     */
    public static final RegistryObject<SimpleParticleType> COLD_SKY_MARK =
            PARTICLE_TYPES.register("cold_sky_mark", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> COLD_SKY_MARK_WHITE =
            PARTICLE_TYPES.register("cold_sky_mark_white", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> STABLE_ROOT =
            PARTICLE_TYPES.register("stable_root", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> POLAR_SPEAR =
            PARTICLE_TYPES.register("polar_spear", () -> new SimpleParticleType(false));

    /**
     * POLAR_SPEAR_CORE is registered separately from POLAR_SPEAR, so each can be spawned on its
     * own, and each needs its own definition file.
     */
    public static final RegistryObject<SimpleParticleType> POLAR_SPEAR_CORE =
            PARTICLE_TYPES.register("polar_spear_core", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> POLAR_SHOCKWAVE =
            PARTICLE_TYPES.register("polar_shockwave", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> VOID_SHOCKWAVE =
            PARTICLE_TYPES.register("void_shockwave", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> WHITE_BEAM =
            PARTICLE_TYPES.register("white_beam", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> WHITE_ORB =
            PARTICLE_TYPES.register("white_orb", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> COOP_BEAM =
            PARTICLE_TYPES.register("coop_beam", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> WHITE_PORTAL =
            PARTICLE_TYPES.register("white_portal", () -> new SimpleParticleType(false));

    /**
     * Every particle type in this class passes the same false to its constructor. The types differ
     * only by registry name.
     */
    public static final RegistryObject<SimpleParticleType> WHITE_REVERSE_PORTAL =
            PARTICLE_TYPES.register("white_reverse_portal", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> SWORD_SLASH_LIGHT =
            PARTICLE_TYPES.register("sword_slash_light", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> XUANMING_SLASH_LIGHT =
            PARTICLE_TYPES.register("xuanming_slash_light", () -> new SimpleParticleType(false));

    /**
     * This is the last entry. All of these suppliers are queued during class initialization,
     * before register(IEventBus) runs its body.
     */
    public static final RegistryObject<SimpleParticleType> DEATH_GOD_SLASH_LIGHT =
            PARTICLE_TYPES.register("death_god_slash_light", () -> new SimpleParticleType(false));

    private ModParticles() {
    }

    /**
     * Call this once with the mod event bus. Until the registry event has run, the handles above
     * hold no particle type.
     */
    public static void register(IEventBus eventBus) {
        PARTICLE_TYPES.register(eventBus);
    }
}
