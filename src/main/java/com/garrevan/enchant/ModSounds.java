/*
 * Declares the mod's sound events through a Forge DeferredRegister under garrevan. One private
 * helper turns a dotted name such as void_bow.charge into a resource location and queues a
 * SoundEvent supplier for it. The public constants call that helper in declaration order when the
 * class loads, so a malformed name fails during class initialization rather than later at
 * playback. The public register(IEventBus) overload attaches the register to the mod event bus.
 * The client finds each sound under these ids in assets/garrevan/sounds.json, so the dotted names
 * must match that file's keys.
 */
package com.garrevan.enchant;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    /**
     * Dots are allowed in resource paths, so a name keeps its dot: flame_sky.cast becomes
     * garrevan:flame_sky.cast.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "garrevan");

    /**
     * Static initializers run top to bottom, so SOUNDS must stay declared above these constants.
     * If it were declared below them, SOUNDS would still be null when the helper calls
     * SOUNDS.register, and class loading would fail.
     */
    public static final RegistryObject<SoundEvent> FLAME_SKY_CAST = register("flame_sky.cast");
    public static final RegistryObject<SoundEvent> FLAME_SKY_IMPACT = register("flame_sky.impact");
    public static final RegistryObject<SoundEvent> FLAME_SKY_BURN = register("flame_sky.burn");
    public static final RegistryObject<SoundEvent> FLAME_SKY_FINISH = register("flame_sky.finish");
    public static final RegistryObject<SoundEvent> VOID_BOW_LANDING = register("void_bow.landing");
    public static final RegistryObject<SoundEvent> VOID_BOW_CHARGE = register("void_bow.charge");
    public static final RegistryObject<SoundEvent> VOID_BOW_BEAM = register("void_bow.beam");
    public static final RegistryObject<SoundEvent> VOID_BOW_SUPER_BEAM = register("void_bow.super_beam");
    public static final RegistryObject<SoundEvent> VOID_BOW_FINAL_EXPLOSION = register("void_bow.final_explosion");
    public static final RegistryObject<SoundEvent> VOID_BOW_SHOCKWAVE = register("void_bow.shockwave");
    public static final RegistryObject<SoundEvent> VOID_BOW_FINISH = register("void_bow.finish");
    public static final RegistryObject<SoundEvent> VOID_BOW_FULL_CHARGE = register("void_bow.full_charge");
    public static final RegistryObject<SoundEvent> VOID_BOW_CHARGE_READY = register("void_bow.charge_ready");
    public static final RegistryObject<SoundEvent> INFINITE_BOW_CHARGE = register("infinite_bow.charge");
    public static final RegistryObject<SoundEvent> INFINITE_BOW_FRAGMENT_SPAWN = register("infinite_bow.fragment_spawn");
    public static final RegistryObject<SoundEvent> INFINITE_BOW_FRAGMENT_FLY = register("infinite_bow.fragment_fly");
    public static final RegistryObject<SoundEvent> INFINITE_BOW_FRAGMENT_LAND = register("infinite_bow.fragment_land");
    public static final RegistryObject<SoundEvent> INFINITE_BOW_BEAM = register("infinite_bow.beam");
    public static final RegistryObject<SoundEvent> INFINITE_BOW_IMPACT = register("infinite_bow.impact");
    public static final RegistryObject<SoundEvent> THOUSAND_BLADES_READY = register("thousand_blades.ready");
    public static final RegistryObject<SoundEvent> THOUSAND_BLADES_SLASH = register("thousand_blades.slash");
    public static final RegistryObject<SoundEvent> THOUSAND_BLADES_STRIKE = register("thousand_blades.strike");
    public static final RegistryObject<SoundEvent> THOUSAND_BLADES_FINISH = register("thousand_blades.finish");
    /**
     * The death_god group covers trigger, shockwave, barrier, strike and finish. Each one is a
     * separate registry entry and needs its own matching key on the client.
     */
    public static final RegistryObject<SoundEvent> DEATH_GOD_TRIGGER = register("death_god.trigger");
    public static final RegistryObject<SoundEvent> DEATH_GOD_SHOCKWAVE = register("death_god.shockwave");
    public static final RegistryObject<SoundEvent> DEATH_GOD_BARRIER = register("death_god.barrier");
    public static final RegistryObject<SoundEvent> DEATH_GOD_STRIKE = register("death_god.strike");
    public static final RegistryObject<SoundEvent> DEATH_GOD_FINISH = register("death_god.finish");
    public static final RegistryObject<SoundEvent> ANNIHILATION_HALBERD_CHARGE = register("annihilation_halberd.charge");
    public static final RegistryObject<SoundEvent> ANNIHILATION_HALBERD_FULL_CHARGE = register("annihilation_halberd.full_charge");
    public static final RegistryObject<SoundEvent> ANNIHILATION_HALBERD_SHOCKWAVE = register("annihilation_halberd.shockwave");
    public static final RegistryObject<SoundEvent> ANNIHILATION_HALBERD_FORMATION = register("annihilation_halberd.formation");
    public static final RegistryObject<SoundEvent> ANNIHILATION_HALBERD_LAYER = register("annihilation_halberd.layer");
    public static final RegistryObject<SoundEvent> ANNIHILATION_HALBERD_BEAM = register("annihilation_halberd.beam");
    public static final RegistryObject<SoundEvent> ANNIHILATION_HALBERD_IMPACT = register("annihilation_halberd.impact");
    public static final RegistryObject<SoundEvent> ANNIHILATION_HALBERD_FINISH = register("annihilation_halberd.finish");
    public static final RegistryObject<SoundEvent> COLD_SKY_SHOT = register("cold_sky.shot");
    public static final RegistryObject<SoundEvent> COLD_SKY_MARK = register("cold_sky.mark");
    public static final RegistryObject<SoundEvent> COLD_SKY_TRIGGER = register("cold_sky.trigger");
    public static final RegistryObject<SoundEvent> COLD_SKY_BEAM = register("cold_sky.beam");
    public static final RegistryObject<SoundEvent> COLD_SKY_FINISH = register("cold_sky.finish");
    public static final RegistryObject<SoundEvent> APOCALYPSE_ARMOR_MARK = register("apocalypse_armor.mark");
    public static final RegistryObject<SoundEvent> APOCALYPSE_ARMOR_TRIGGER = register("apocalypse_armor.trigger");
    public static final RegistryObject<SoundEvent> APOCALYPSE_ARMOR_IMPACT = register("apocalypse_armor.impact");
    public static final RegistryObject<SoundEvent> POLAR_ARMOR_TRIGGER = register("polar_armor.trigger");
    public static final RegistryObject<SoundEvent> POLAR_ARMOR_SPEAR = register("polar_armor.spear");
    public static final RegistryObject<SoundEvent> POLAR_ARMOR_FINISH = register("polar_armor.finish");
    public static final RegistryObject<SoundEvent> XUANMING_ARMOR_TRIGGER = register("xuanming_armor.trigger");
    public static final RegistryObject<SoundEvent> XUANMING_ARMOR_FINISH = register("xuanming_armor.finish");
    public static final RegistryObject<SoundEvent> PERFECT_DODGE_TRIGGER = register("perfect_dodge.trigger");
    /**
     * This is the last of the 51 sound constants. All of them are queued before
     * register(IEventBus) can attach the register.
     */
    public static final RegistryObject<SoundEvent> BOW_MASTERY_VOLLEY_IMPACT = register("bow_mastery_volley.impact");

    private ModSounds() {
    }

    /**
     * Builds the id once and captures it in the supplier lambda. The name is checked when the
     * class loads, while the SoundEvent itself is created only when Forge fills the sound
     * registry.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.m_214293_("garrevan", name);
        // A null id is turned into an IllegalArgumentException that names the bad string. Because
        // the exception is thrown from a static field initializer, it surfaces as
        // ExceptionInInitializerError and the whole class becomes unusable.
        if (id == null) {
            throw new IllegalArgumentException("Invalid sound id: " + name);
        }
        // The registry name is the raw dotted string, so the registered entry's id is the same
        // location that is passed to m_262824_.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(id));
    }

    /**
     * This overloads the private helper by parameter type. Call it once with the mod event bus.
     * Calling it initializes the class first, which queues every sound entry before the register
     * is attached.
     */
    public static void register(IEventBus eventBus) {
        SOUNDS.register(eventBus);
    }
}
