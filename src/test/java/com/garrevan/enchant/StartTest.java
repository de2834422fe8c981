/*
 * Starts the host and checks that the mod is fully wired. It counts entries in the garrevan
 * namespace in six Forge registries and checks for the garrevan:main channel with five message
 * types. It also checks that the login handler sets the starter-guide flag. On the client side it
 * checks a shockwave particle provider, the HUD editor key mapping and the "xuanming_charge"
 * overlay. The counts are exact, so adding or removing any registered entry means changing them
 * here.
 */
package com.garrevan.enchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void hostLoadsTheModItsRegistriesHandlersAndClientSubscribers() {
        // The host starts at most once per JVM, so this only makes sure the mod is loaded before
        // the registries are read.
        TestHost.host();
        assertEquals(18, modEntries(ForgeRegistries.ENCHANTMENTS));
        assertEquals(1, modEntries(ForgeRegistries.ITEMS));
        assertEquals(1, modEntries(ForgeRegistries.MOB_EFFECTS));
        assertEquals(51, modEntries(ForgeRegistries.SOUND_EVENTS));
        assertEquals(25, modEntries(ForgeRegistries.PARTICLE_TYPES));
        assertEquals(3, modEntries(ForgeRegistries.ENTITY_TYPES));
        assertTrue(NetworkRegistry.CHANNELS.stream()
                .anyMatch(channel -> channel.getName().equals(new ResourceLocation("garrevan", "main"))
                        && channel.messageTypes().size() == 5));

        // A handler GarreVanMod registers on the Forge bus answers the login the host posts.
        ServerPlayer player = TestHost.player(0, 0);
        // Same key as GuideTest.GRANTED. A true value here shows the mod's login handler ran for
        // this player.
        assertTrue(player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128471_("garrevan_starter_guide_granted"));

        Minecraft client = Minecraft.m_91087_();
        SimpleParticleType shockwave = ModParticles.SHOCKWAVE.get();
        // A non-null particle from m_107370_ is taken as proof that the client registered a
        // provider for the shockwave type.
        assertNotNull(client.f_91061_.m_107370_(shockwave, 0, 1, 0, 0, 0, 0));
        KeyMapping editorKey = client.f_91066_.keyMappings.stream()
                .filter(key -> key.m_90860_().equals("key.garrevan.xuanming_hud_editor"))
                .findFirst().orElseThrow();
        // 297 is the code XuanmingHudTest names F8; the mapping must match it with modifier 0.
        assertTrue(editorKey.m_90832_(297, 0));
        assertTrue(client.f_91065_.overlays.containsKey("xuanming_charge"));
    }

    /**
     * Counts the values whose key has "garrevan" as its m_135827_, so vanilla entries in the same
     * registry are left out.
     */
    private static <T> long modEntries(IForgeRegistry<T> registry) {
        return registry.getValues().stream()
                .filter(value -> registry.getKey(value).m_135827_().equals("garrevan"))
                .count();
    }
}
