/*
 * Serves as the mod's entry point, which the loader constructs once with a loading context. The
 * constructor first hands the mod-specific event bus to each content holder and sets up
 * networking, then creates one instance of each listener class and registers it on the game-wide
 * Forge event bus. No state is shared between these classes here; the only link is that all wiring
 * happens inside this single constructor call.
 */
package com.garrevan.enchant;

import com.mojang.logging.LogUtils;
import com.garrevan.enchant.combat.AnnihilationHalberdGodCombatHandler;
import com.garrevan.enchant.combat.ApocalypseArmorGodCombatHandler;
import com.garrevan.enchant.combat.ApocalypseBookRitualHandler;
import com.garrevan.enchant.combat.BowMasteryVolleyCombatHandler;
import com.garrevan.enchant.combat.ColdSkyCrossbowGodCombatHandler;
import com.garrevan.enchant.combat.CoordinatedAttackChainCombatHandler;
import com.garrevan.enchant.combat.DeathGodDescentCombatHandler;
import com.garrevan.enchant.combat.FlameSkyCombatHandler;
import com.garrevan.enchant.combat.FlyingSwordGodTechniqueCombatHandler;
import com.garrevan.enchant.combat.HuangquanArmorGodCombatHandler;
import com.garrevan.enchant.combat.InfiniteBowGodCombatHandler;
import com.garrevan.enchant.combat.MeleeMasteryPrisonCombatHandler;
import com.garrevan.enchant.combat.PerfectDodgeSwordSlashCombatHandler;
import com.garrevan.enchant.combat.PolarArmorGodCombatHandler;
import com.garrevan.enchant.combat.TaotieCombatHandler;
import com.garrevan.enchant.combat.ThousandBladesSwordGodCombatHandler;
import com.garrevan.enchant.combat.TridentMasteryFormationCombatHandler;
import com.garrevan.enchant.combat.VoidBowGodCombatHandler;
import com.garrevan.enchant.combat.XuanmingArmorGodCombatHandler;
import com.garrevan.enchant.compat.GodTechniqueAnvilHandler;
import com.garrevan.enchant.item.StarterGuideHandler;
import com.garrevan.enchant.loot.BowMasteryVolleyLootHandler;
import com.garrevan.enchant.loot.CoordinatedAttackChainLootHandler;
import com.garrevan.enchant.loot.DeathGodTotemDropHandler;
import com.garrevan.enchant.loot.DrownedTridentFormationLootHandler;
import com.garrevan.enchant.loot.ElderGuardianLootHandler;
import com.garrevan.enchant.loot.EvokerLootHandler;
import com.garrevan.enchant.loot.FlyingSwordGodTechniqueLootHandler;
import com.garrevan.enchant.loot.MeleeMasteryPrisonLootHandler;
import com.garrevan.enchant.loot.NetherFortressLootHandler;
import com.garrevan.enchant.loot.PerfectDodgeSwordSlashLootHandler;
import com.garrevan.enchant.loot.WardenLootHandler;
import com.garrevan.enchant.loot.WitherLootHandler;
import com.garrevan.enchant.network.ModNetwork;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * The annotation value ties this class to the mod id, so the loader finds it and calls the
 * constructor below during mod loading.
 */
@Mod(GarreVanMod.MOD_ID)
public final class GarreVanMod {
    /**
     * Used as the annotation value above, so changing it changes the id the loader looks for;
     * Forge expects it to match the mod id declared in the mod's metadata.
     */
    public static final String MOD_ID = "garrevan";
    /**
     * One static logger for the whole mod, available to any class through this field.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Content holders are wired to the mod bus and listeners to the game bus in one pass, so
     * anything that must exist before events arrive has to be registered here rather than later.
     */
    public GarreVanMod(FMLJavaModLoadingContext context) {
        // This mod bus carries loading and registry events for this mod only, which is why the
        // content holders below receive it and not the game-wide bus.
        IEventBus modEventBus = context.getModEventBus();
        // Each holder is given the same mod bus; what each one registers is defined in its own
        // class.
        ModItems.register(modEventBus);
        ModEnchantments.register(modEventBus);
        ModSounds.register(modEventBus);
        ModMobEffects.register(modEventBus);
        ModParticles.register(modEventBus);
        ModEntities.register(modEventBus);
        // Takes no bus argument and runs once because the constructor runs once per load.
        ModNetwork.register();

        // Every listener is a fresh instance passed to the game-wide bus, so its instance listener
        // methods receive gameplay events; a class left out of this list never receives events.
        MinecraftForge.EVENT_BUS.register(new FlameSkyCombatHandler());
        MinecraftForge.EVENT_BUS.register(new CoordinatedAttackChainCombatHandler());
        MinecraftForge.EVENT_BUS.register(new VoidBowGodCombatHandler());
        MinecraftForge.EVENT_BUS.register(new InfiniteBowGodCombatHandler());
        MinecraftForge.EVENT_BUS.register(new ThousandBladesSwordGodCombatHandler());
        MinecraftForge.EVENT_BUS.register(new FlyingSwordGodTechniqueCombatHandler());
        MinecraftForge.EVENT_BUS.register(new DeathGodDescentCombatHandler());
        MinecraftForge.EVENT_BUS.register(new AnnihilationHalberdGodCombatHandler());
        MinecraftForge.EVENT_BUS.register(new ColdSkyCrossbowGodCombatHandler());
        MinecraftForge.EVENT_BUS.register(new ApocalypseArmorGodCombatHandler());
        MinecraftForge.EVENT_BUS.register(new PolarArmorGodCombatHandler());
        MinecraftForge.EVENT_BUS.register(new XuanmingArmorGodCombatHandler());
        MinecraftForge.EVENT_BUS.register(new HuangquanArmorGodCombatHandler());
        MinecraftForge.EVENT_BUS.register(new TaotieCombatHandler());
        MinecraftForge.EVENT_BUS.register(new PerfectDodgeSwordSlashCombatHandler());
        MinecraftForge.EVENT_BUS.register(new BowMasteryVolleyCombatHandler());
        MinecraftForge.EVENT_BUS.register(new MeleeMasteryPrisonCombatHandler());
        MinecraftForge.EVENT_BUS.register(new TridentMasteryFormationCombatHandler());
        MinecraftForge.EVENT_BUS.register(new ApocalypseBookRitualHandler());
        // This class comes from a different package from the listeners around it, but it is
        // registered the same way on the same bus.
        MinecraftForge.EVENT_BUS.register(new GodTechniqueAnvilHandler());
        MinecraftForge.EVENT_BUS.register(new CoordinatedAttackChainLootHandler());
        MinecraftForge.EVENT_BUS.register(new NetherFortressLootHandler());
        MinecraftForge.EVENT_BUS.register(new DeathGodTotemDropHandler());
        MinecraftForge.EVENT_BUS.register(new WardenLootHandler());
        MinecraftForge.EVENT_BUS.register(new WitherLootHandler());
        MinecraftForge.EVENT_BUS.register(new ElderGuardianLootHandler());
        MinecraftForge.EVENT_BUS.register(new EvokerLootHandler());
        MinecraftForge.EVENT_BUS.register(new PerfectDodgeSwordSlashLootHandler());
        MinecraftForge.EVENT_BUS.register(new BowMasteryVolleyLootHandler());
        MinecraftForge.EVENT_BUS.register(new MeleeMasteryPrisonLootHandler());
        MinecraftForge.EVENT_BUS.register(new DrownedTridentFormationLootHandler());
        MinecraftForge.EVENT_BUS.register(new FlyingSwordGodTechniqueLootHandler());
        // The last registration; a new listener is added by appending another line of this form in
        // the constructor.
        MinecraftForge.EVENT_BUS.register(new StarterGuideHandler());
    }
}
