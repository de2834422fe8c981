/*
 * Declares three custom entity types and queues them for Forge's deferred registration under
 * garrevan. Each constant supplies a lambda that runs an EntityType builder chain. Forge invokes
 * the lambda when it builds the entity type registry, after register(IEventBus) has attached
 * ENTITY_TYPES to the mod event bus.
 */
package com.garrevan.enchant;

import com.garrevan.enchant.entity.AnnihilationEffectEntity;
import com.garrevan.enchant.entity.EnergyBeamSegmentEntity;
import com.garrevan.enchant.entity.FlyingSwordEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
            ForgeRegistries.ENTITY_TYPES,
            "garrevan"
    );

    /**
     * The factory reference must fit the constructor shape that EntityType expects, which takes
     * the entity type and the level. All three types use MobCategory.MISC and the same chain. They
     * differ only in the float pair passed to m_20699_ (0.25F here) and the int passed to
     * m_20702_. setShouldReceiveVelocityUpdates(false) turns off Forge's velocity syncing for each
     * of them.
     */
    public static final RegistryObject<EntityType<EnergyBeamSegmentEntity>> ENERGY_BEAM_SEGMENT = ENTITY_TYPES.register(
            "energy_beam_segment",
            () -> EntityType.Builder.<EnergyBeamSegmentEntity>m_20704_(EnergyBeamSegmentEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20716_()
                    .m_20698_()
                    .m_20712_("energy_beam_segment")
    );

    /**
     * Same chain as the beam segment. The only difference is the float pair, 0.8F for both values
     * instead of 0.25F. The string given to m_20712_ matches the registry name, here flying_sword.
     */
    public static final RegistryObject<EntityType<FlyingSwordEntity>> FLYING_SWORD = ENTITY_TYPES.register(
            "flying_sword",
            () -> EntityType.Builder.<FlyingSwordEntity>m_20704_(FlyingSwordEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 0.8F)
                    .m_20702_(10)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20716_()
                    .m_20698_()
                    .m_20712_("flying_sword")
    );

    /**
     * This is the only one of the three types that passes 32 to m_20702_ instead of 10, and its
     * float pair is the smallest, 0.1F.
     */
    public static final RegistryObject<EntityType<AnnihilationEffectEntity>> ANNIHILATION_EFFECT = ENTITY_TYPES.register(
            "annihilation_effect",
            () -> EntityType.Builder.<AnnihilationEffectEntity>m_20704_(AnnihilationEffectEntity::new, MobCategory.MISC)
                    .m_20699_(0.1F, 0.1F)
                    .m_20702_(32)
                    .m_20717_(1)
                    .setShouldReceiveVelocityUpdates(false)
                    .m_20716_()
                    .m_20698_()
                    .m_20712_("annihilation_effect")
    );

    private ModEntities() {
    }

    /**
     * Calling this static method first initializes the class, so all three suppliers are queued
     * before ENTITY_TYPES is attached to the bus.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }
}
