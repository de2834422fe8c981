/*
 * Tests the starter guide item against the running host. A survival login grants one guide and
 * sets a persisted flag, a creative login grants nothing, and a player whose inventory is full
 * gets the guide dropped as an item entity near their feet. Using the guide on the server sends
 * one packet on the garrevan:main channel, and handling that packet opens a book screen on the
 * client; the client-side use sends nothing. The test then turns through all nine pages. A third
 * test checks the guide's tooltip and that every mod enchantment, effect and entity has a lang
 * entry.
 */
package com.garrevan.enchant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

import org.junit.jupiter.api.Test;

// G1-G3: the starter guide, reading it (server -> packet -> client book screen), and the lang file's names.
class GuideTest {
    /**
     * Key of the boolean in the persisted player data; StartTest reads the same literal, so both
     * must match what the mod writes.
     */
    private static final String GRANTED = "garrevan_starter_guide_granted";

    @Test
    void survivalPlayersGetOneStarterGuideOnTheirFirstLoginOnly() {
        // Each test stands at its own z (3000, 3100, 3200) so guides and drops from one case never
        // land inside another case's search box.
        ServerPlayer first = TestHost.player(0, 3000);
        assertEquals(1, guides(first));
        assertTrue(granted(first));
        TestHost.host().server().m_6846_().m_11286_(first);
        // A second login under the first player's name, after the server's m_11286_ call, must
        // find no guide: the grant happens only once per player.
        ServerPlayer back = TestHost.host().login(first.m_6302_(), GameType.SURVIVAL);
        assertEquals(0, guides(back));

        ServerPlayer creative = TestHost.host().login("Builder", GameType.CREATIVE);
        assertEquals(0, guides(creative));
        // Creative players get no guide, and the flag stays unset as well.
        assertFalse(granted(creative));

        // A full inventory: the guide is dropped at the player's feet.
        ServerPlayer packed = new ServerPlayer(TestHost.host().server(), TestHost.level(), "Packed");
        packed.m_6021_(0, 0, 3100);
        // Slots 0 to 35 are filled with 64-stacks so that no slot in the f_35974_ list can take
        // the guide.
        for (int slot = 0; slot < 36; slot++) {
            packed.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_42517_, 64));
        }
        // The packed player joins through m_11261_ and not host().login, so its inventory is
        // already full when the login handling runs.
        TestHost.host().server().m_6846_().m_11261_(packed);
        assertEquals(0, guides(packed));
        assertTrue(granted(packed));
        // The box reaches 3 blocks on either side of (0, 0, 3100), with y from -3 to 4, and must
        // hold exactly one guide item entity.
        assertEquals(1, TestHost.level().m_6443_(ItemEntity.class, new AABB(-3, -3, 3097, 3, 4, 3103),
                item -> isGuide(item.m_32055_())).size());
    }

    @Test
    void usingTheGuideSendsItsNinePagesAndTheClientOpensTheBook() {
        ServerPlayer player = TestHost.player(0, 3200);
        ItemStack guide = player.m_21205_();
        assertTrue(isGuide(guide));
        Item item = guide.m_41720_();
        Minecraft client = Minecraft.m_91087_();
        SimpleChannel channel = NetworkRegistry.CHANNELS.stream()
                .filter(c -> c.getName().equals(new ResourceLocation("garrevan", "main"))).findFirst().orElseThrow();
        // The channel records every outgoing message; this size marks where this test's packets
        // begin.
        int sent = channel.sent.size();

        // The client's half of the use only answers; the book comes from the server.
        assertEquals(InteractionResult.SUCCESS,
                item.m_7203_(client.f_91073_, client.f_91074_, InteractionHand.MAIN_HAND).m_19089_());
        // The client-side use returned SUCCESS, but the count is unchanged and no screen is open,
        // so the client never opens the book by itself.
        assertEquals(sent, channel.sent.size());
        assertNull(client.f_91080_);

        assertEquals(InteractionResult.CONSUME, item.m_7203_(TestHost.level(), player, InteractionHand.MAIN_HAND).m_19089_());
        // The server-side use returns CONSUME. The first new record must go PLAY_TO_CLIENT to this
        // player, carry an OpenEnchantmentGuidePacket and already be handled, which is why the
        // book screen is open right after.
        SimpleChannel.Sent packet = channel.sent.get(sent);
        assertEquals(List.of(NetworkDirection.PLAY_TO_CLIENT, player, "OpenEnchantmentGuidePacket", true), List.of(
                packet.direction(), packet.player(), packet.message().getClass().getSimpleName(), packet.handled()));
        assertInstanceOf(BookViewScreen.class, client.f_91080_);

        String page = text(client.render(0));
        assertTrue(page.startsWith("Page 1 of 9 Flame Sky Coordinated Attack Nether fortress chests (1 in 15), levels"
                + " I-III. Coordinated Attack Chain Dungeon, buried and shipwreck treasure, End city and bastion treasure"
                + " chests (1 in 20)."), page);
        // Each press of key code 267 turns one page. Every page from 2 to 9 must show its header
        // and no raw "garrevan." key, since a raw key would mean a missing lang entry.
        for (int next = 2; next <= 9; next++) {
            client.keyPress(267, 0, 1, 0);
            page = text(client.render(0));
            assertTrue(page.startsWith("Page " + next + " of 9 "), page);
            assertFalse(page.contains("garrevan."), page);
        }

        // Used on a block, it opens the book the same way.
        client.m_91152_(null);
        assertEquals(InteractionResult.CONSUME, item.m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                BlockHitResult.m_82426_(new Vec3(0.5, 0, 3200.5), Direction.UP, BlockPos.m_274561_(0, -1, 3200)))));
        // sent + 2 counts one packet from the hand use and one from the block use.
        assertEquals(sent + 2, channel.sent.size());
        assertInstanceOf(BookViewScreen.class, client.f_91080_);
        client.m_91152_(null);
    }

    @Test
    void theGuideAndTheModsEntriesAreNamedFromTheLangFile() {
        TestHost.host();
        ItemStack guide = new ItemStack(ModItems.ENCHANTMENT_GUIDE.get());
        // With a null player, the tooltip is expected to hold exactly two lines: the name and then
        // the description.
        assertEquals(List.of("Enchantment Guide", "Use to read how each GarreVan enchantment is found"),
                guide.m_41651_(null, TooltipFlag.f_256752_).stream().map(Component::getString).toList());

        // Every enchantment, effect and entity the mod registers is named under the game's key for it.
        Map.of("enchantment", ForgeRegistries.ENCHANTMENTS, "effect", ForgeRegistries.MOB_EFFECTS,
                "entity", ForgeRegistries.ENTITY_TYPES).forEach((kind, registry) -> registry.getValues().stream()
                .map(value -> key(registry, value)).filter(id -> id.m_135827_().equals("garrevan"))
                .map(id -> kind + ".garrevan." + id.m_135815_())
                .forEach(key -> assertNotEquals(key, Component.m_237115_(key).getString())));
    }

    /**
     * The lambda only has each value as Object. The unchecked cast lets getKey take it, and it
     * holds because each value comes from that same registry's getValues.
     */
    @SuppressWarnings("unchecked")
    private static <T> ResourceLocation key(IForgeRegistry<T> registry, Object value) {
        return registry.getKey((T) value);
    }

    private static boolean isGuide(ItemStack stack) {
        return stack.m_150930_(ModItems.ENCHANTMENT_GUIDE.get());
    }

    private static long guides(ServerPlayer player) {
        // Only the f_35974_ list is counted (the one filled above), so a guide dropped in the
        // world gives 0 here.
        return player.m_150109_().f_35974_.stream().filter(GuideTest::isGuide).count();
    }

    // The starter guide's flag, kept where Forge carries it over a respawn.
    private static boolean granted(ServerPlayer player) {
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128471_(GRANTED);
    }

    // The text drawn on screen, in drawing order, one space between draws.
    private static String text(GuiGraphics graphics) {
        // Null and empty draws are left out, so blank draws add no double spaces to the joined
        // text.
        return String.join(" ", graphics.draws.stream().map(GuiGraphics.Draw::text)
                .filter(t -> t != null && !t.isEmpty()).toList());
    }
}
