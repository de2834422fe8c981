/*
 * Declares the mod's enchantments and queues them for Forge's deferred registration under the
 * namespace garrevan. Each public constant queues one enchantment constructor with the
 * DeferredRegister when the class is initialized, and keeps the returned RegistryObject as the
 * handle other code resolves after registration. The constructors are not called here: Forge calls
 * them when it builds the enchantment registry, and it does so for this register only after
 * register(IEventBus) has attached it to the mod event bus. Calling that static method initializes
 * the class first, so all eighteen entries are queued before the register is attached.
 */
package com.garrevan.enchant;

import com.garrevan.enchant.enchantment.AnnihilationHalberdGodTechniqueEnchantment;
import com.garrevan.enchant.enchantment.ApocalypseArmorGodTechniqueEnchantment;
import com.garrevan.enchant.enchantment.AttributeAmplificationTaotieEnchantment;
import com.garrevan.enchant.enchantment.BowMasteryVolleyEnchantment;
import com.garrevan.enchant.enchantment.ColdSkyCrossbowGodTechniqueEnchantment;
import com.garrevan.enchant.enchantment.CoordinatedAttackChainEnchantment;
import com.garrevan.enchant.enchantment.DeathGodDescentEnchantment;
import com.garrevan.enchant.enchantment.FlameSkyCoordinatedAttackEnchantment;
import com.garrevan.enchant.enchantment.FlyingSwordGodTechniqueEnchantment;
import com.garrevan.enchant.enchantment.HuangquanArmorGodTechniqueEnchantment;
import com.garrevan.enchant.enchantment.InfiniteBowGodTechniqueEnchantment;
import com.garrevan.enchant.enchantment.MeleeMasteryPrisonEnchantment;
import com.garrevan.enchant.enchantment.PerfectDodgeSwordSlashEnchantment;
import com.garrevan.enchant.enchantment.PolarArmorGodTechniqueEnchantment;
import com.garrevan.enchant.enchantment.ThousandBladesSwordGodTechniqueEnchantment;
import com.garrevan.enchant.enchantment.TridentMasteryFormationEnchantment;
import com.garrevan.enchant.enchantment.VoidBowGodTechniqueEnchantment;
import com.garrevan.enchant.enchantment.XuanmingArmorGodTechniqueEnchantment;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEnchantments {
    /**
     * The register is bound to the enchantment registry, and the string is the namespace for every
     * entry, so death_god_descent gets the id garrevan:death_god_descent. The other registration
     * classes use the same literal.
     */
    public static final DeferredRegister<Enchantment> ENCHANTMENTS = DeferredRegister.create(
            ForgeRegistries.ENCHANTMENTS,
            "garrevan"
    );

    /**
     * Each constant is typed as the base Enchantment, not the concrete class, so a caller that
     * needs subclass members must cast the value it gets back. Names passed to register must be
     * unique within this register and may use only lowercase letters, digits and underscores, as
     * all of these do.
     */
    public static final RegistryObject<Enchantment> FLAME_SKY_COORDINATED_ATTACK = ENCHANTMENTS.register(
            "flame_sky_coordinated_attack", FlameSkyCoordinatedAttackEnchantment::new
    );

    public static final RegistryObject<Enchantment> VOID_BOW_GOD_TECHNIQUE = ENCHANTMENTS.register(
            "void_bow_god_technique", VoidBowGodTechniqueEnchantment::new
    );

    public static final RegistryObject<Enchantment> INFINITE_BOW_GOD_TECHNIQUE = ENCHANTMENTS.register(
            "infinite_bow_god_technique", InfiniteBowGodTechniqueEnchantment::new
    );

    public static final RegistryObject<Enchantment> THOUSAND_BLADES_SWORD_GOD_TECHNIQUE = ENCHANTMENTS.register(
            "thousand_blades_sword_god_technique", ThousandBladesSwordGodTechniqueEnchantment::new
    );

    public static final RegistryObject<Enchantment> FLYING_SWORD_GOD_TECHNIQUE = ENCHANTMENTS.register(
            "flying_sword_god_technique", FlyingSwordGodTechniqueEnchantment::new
    );

    /**
     * The ::new reference is only stored as a supplier here. The DeathGodDescentEnchantment
     * constructor runs when Forge fills the enchantment registry, not when this field is
     * initialized.
     */
    public static final RegistryObject<Enchantment> DEATH_GOD_DESCENT = ENCHANTMENTS.register(
            "death_god_descent", DeathGodDescentEnchantment::new
    );

    public static final RegistryObject<Enchantment> ANNIHILATION_HALBERD_GOD_TECHNIQUE = ENCHANTMENTS.register(
            "annihilation_halberd_god_technique", AnnihilationHalberdGodTechniqueEnchantment::new
    );

    public static final RegistryObject<Enchantment> COLD_SKY_CROSSBOW_GOD_TECHNIQUE = ENCHANTMENTS.register(
            "cold_sky_crossbow_god_technique", ColdSkyCrossbowGodTechniqueEnchantment::new
    );

    public static final RegistryObject<Enchantment> APOCALYPSE_ARMOR_GOD_TECHNIQUE = ENCHANTMENTS.register(
            "apocalypse_armor_god_technique", ApocalypseArmorGodTechniqueEnchantment::new
    );

    public static final RegistryObject<Enchantment> POLAR_ARMOR_GOD_TECHNIQUE = ENCHANTMENTS.register(
            "polar_armor_god_technique", PolarArmorGodTechniqueEnchantment::new
    );

    public static final RegistryObject<Enchantment> XUANMING_ARMOR_GOD_TECHNIQUE = ENCHANTMENTS.register(
            "xuanming_armor_god_technique", XuanmingArmorGodTechniqueEnchantment::new
    );

    public static final RegistryObject<Enchantment> HUANGQUAN_ARMOR_GOD_TECHNIQUE = ENCHANTMENTS.register(
            "huangquan_armor_god_technique", HuangquanArmorGodTechniqueEnchantment::new
    );

    /**
     * Until the registry event has run, this handle holds no enchantment. Code that reads it must
     * therefore run after registration, for example during gameplay, and not from static
     * initializers of other classes.
     */
    public static final RegistryObject<Enchantment> ATTRIBUTE_AMPLIFICATION_TAOTIE = ENCHANTMENTS.register(
            "attribute_amplification_taotie", AttributeAmplificationTaotieEnchantment::new
    );

    public static final RegistryObject<Enchantment> COORDINATED_ATTACK_CHAIN = ENCHANTMENTS.register(
            "coordinated_attack_chain", CoordinatedAttackChainEnchantment::new
    );

    public static final RegistryObject<Enchantment> PERFECT_DODGE_SWORD_SLASH = ENCHANTMENTS.register(
            "perfect_dodge_sword_slash", PerfectDodgeSwordSlashEnchantment::new
    );

    public static final RegistryObject<Enchantment> BOW_MASTERY_VOLLEY = ENCHANTMENTS.register(
            "bow_mastery_volley", BowMasteryVolleyEnchantment::new
    );

    public static final RegistryObject<Enchantment> MELEE_MASTERY_PRISON = ENCHANTMENTS.register(
            "melee_mastery_prison", MeleeMasteryPrisonEnchantment::new
    );

    /**
     * Static initializers run in the order they are written, so this entry is queued last. The
     * register itself must stay declared above all entries, otherwise it would still be null when
     * they call it.
     */
    public static final RegistryObject<Enchantment> TRIDENT_MASTERY_FORMATION = ENCHANTMENTS.register(
            "trident_mastery_formation", TridentMasteryFormationEnchantment::new
    );

    /**
     * The class holds only static registrations, and the private constructor stops it from being
     * instantiated.
     */
    private ModEnchantments() {
    }

    /**
     * Call this once with the mod event bus during mod construction. It attaches the register so
     * that Forge creates the queued enchantments when the enchantment registry is built.
     */
    public static void register(IEventBus eventBus) {
        ENCHANTMENTS.register(eventBus);
    }
}
