/*
 * Registers a single mob effect, huangquan_ward, through Forge's deferred registration under
 * garrevan. HUANGQUAN_WARD is the handle other code resolves later. The HuangquanWardEffect
 * constructor runs only once register(IEventBus) has attached MOB_EFFECTS to the mod event bus and
 * the registry event fires.
 */
package com.garrevan.enchant;

import com.garrevan.enchant.effect.HuangquanWardEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMobEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "garrevan");

    public static final RegistryObject<MobEffect> HUANGQUAN_WARD = MOB_EFFECTS.register(
            "huangquan_ward",
            HuangquanWardEffect::new
    );

    private ModMobEffects() {
    }

    public static void register(IEventBus eventBus) {
        MOB_EFFECTS.register(eventBus);
    }
}
