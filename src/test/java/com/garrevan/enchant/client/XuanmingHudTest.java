/*
 * Tests the Xuanming charge HUD in ordered steps that share the settings file. @BeforeAll writes
 * out-of-range settings before the host starts, and test 1 checks the clamped values read at
 * setup. Test 2 builds charge by hitting a player in enchanted leggings, checks the bar and then
 * the circle, and drives the editor with the mouse to move and resize. Test 3 checks clamping and
 * that presses away from the HUD are ignored. The unordered test, which JUnit runs after the
 * ordered ones, checks the silent health and hurt-feedback packets. saved() re-reads the file, so
 * each check tests what was written to disk.
 */
package com.garrevan.enchant.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// V3: the Xuanming charge HUD, its editor and its settings file; V4: the silent health and clear-hurt-feedback packets.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XuanmingHudTest {
    /**
     * The label text the bar draws, expected once per frame.
     */
    private static final String MARK = "\u7384";
    private static final int F8 = 297;
    private static Path config;
    private static double[] loaded;

    // Settings written before the game starts are read (and clamped) at client setup.
    @BeforeAll
    static void startWithSettingsOutOfRange() throws Exception {
        // The file must exist before host() runs, because the settings are read at client setup;
        // this relies on the host not yet being started in this JVM.
        config = FMLPaths.CONFIGDIR.get().resolve("garrevan-xuanming-hud.json");
        // Every value is out of range. Test 1 expects x 1.7→1.0, y -0.2→0.0, width 30→48, height
        // 1→6 and circleSize 500→240.
        Files.writeString(config, "{\"x\": 1.7, \"y\": -0.2, \"width\": 30, \"height\": 1, \"circleSize\": 500}");
        TestHost.host();
        loaded = new double[] {XuanmingHudSettings.normalizedX(), XuanmingHudSettings.normalizedY(),
                XuanmingHudSettings.width(), XuanmingHudSettings.height(), XuanmingHudSettings.circleSize()};
    }

    @Test
    @Order(1)
    void settingsAreClampedWhenReadAtClientSetup() {
        assertEquals(List.of(1.0, 0.0, 48.0, 6.0, 240.0), List.of(loaded[0], loaded[1], loaded[2], loaded[3], loaded[4]));
    }

    @Test
    @Order(2)
    void chargePacketsDrawTheBarThenTheCircleAndF8OpensTheEditorThatMovesResizesAndSaves() throws Exception {
        ServerPlayer player = TestHost.player(0, 0);
        ItemStack leggings = new ItemStack(Items.f_42482_);
        leggings.m_41663_(ModEnchantments.XUANMING_ARMOR_GOD_TECHNIQUE.get(), 1);
        player.m_8061_(EquipmentSlot.LEGS, leggings);
        Minecraft client = Minecraft.m_91087_();
        // Ten ticks covers one charge sync from the server.
        TestHost.tick(10);
        assertTrue(XuanmingChargeHudState.visible(), "the charge the server syncs every 10 ticks");

        hurt(player, 5.0F);
        GuiGraphics frame = client.render(0.0F);
        assertEquals(1, count(frame, "gradient"), "the charge bar's fill");
        assertEquals(1, texts(frame, MARK), "the bar's label only");

        // hurt() restores full health first, so both hits count in full: 5 + 20 = 25 stored, and
        // the HUD switches from the bar to the circle.
        hurt(player, 20.0F);
        assertEquals(25.0F, XuanmingChargeHudState.storedDamage());
        frame = client.render(0.0F);
        assertEquals(0, count(frame, "gradient"));
        assertTrue(count(frame, "fill") > 4 * 36, "the full circle, row by row");

        client.keyPress(F8, 0, 1, 0);
        XuanmingHudEditorScreen editor = assertInstanceOf(XuanmingHudEditorScreen.class, client.f_91080_);
        int w = editor.f_96543_;
        int h = editor.f_96544_;
        XuanmingHudRenderer.BarBounds bar = XuanmingHudRenderer.bounds(w, h);
        // Press 2 pixels inside the bar, drag by (-100, +50) to bar.x-98, bar.y+52, then release
        // there; each call must report that it handled the input.
        assertTrue(editor.m_6375_(bar.x() + 2, bar.y() + 2, 0));
        assertTrue(editor.m_7979_(bar.x() - 98, bar.y() + 52, 0, -100, 50));
        assertTrue(editor.m_6348_(bar.x() - 98, bar.y() + 52, 0));
        // The saved position is the moved bar's centre over the screen size. For example, bar.x
        // 100, width 48 and w 400 give (100-100+24)/400 = 0.06.
        double x = (bar.x() - 100 + bar.width() * 0.5) / w;
        double y = (bar.y() + 50 + bar.height() * 0.5) / h;
        assertEquals(x, saved().get("x").getAsDouble(), 1e-9);
        assertEquals(y, saved().get("y").getAsDouble(), 1e-9);

        bar = XuanmingHudRenderer.bounds(w, h);
        // One notch up over the bar scales the size by 1.1 and rounds: 48→52.8→53 and 6→6.6→7.
        assertTrue(editor.m_6050_(bar.x() + 2, bar.y() + 2, 1.0));
        assertEquals(List.of(53, 7), List.of(saved().get("width").getAsInt(), saved().get("height").getAsInt()));
        XuanmingHudRenderer.CircleBounds circle = XuanmingHudRenderer.previewCircleBounds(w, h);
        // Two notches down over the preview circle divide by 1.1 twice: 240/1.21 ≈ 198.3, which
        // rounds to 198.
        assertTrue(editor.m_6050_(circle.centerX(), circle.centerY(), -2.0));
        assertEquals(Math.round(240 / 1.21), saved().get("circleSize").getAsInt());

        // Key code 256 closes the editor, leaving no screen.
        client.keyPress(256, 0, 1, 0);
        assertNull(client.f_91080_);
        // Without the enchanted leggings a hurt hides the HUD.
        player.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        hurt(player, 1.0F);
        assertEquals(0, client.render(0.0F).draws.size());
    }

    @Test
    @Order(3)
    void editorClampsSizesAndPositionAndIgnoresPressesOffTheHud() throws Exception {
        XuanmingHudEditorScreen editor = new XuanmingHudEditorScreen();
        Minecraft.m_91087_().m_91152_(editor);
        XuanmingHudRenderer.BarBounds bar = XuanmingHudRenderer.bounds(editor.f_96543_, editor.f_96544_);
        // Thirty notches down would shrink far below the minimums, so the saved size is clamped
        // back to 48 by 6.
        assertTrue(editor.m_6050_(bar.x() + 1, bar.y() + 1, -30.0));
        assertEquals(List.of(48, 6), List.of(saved().get("width").getAsInt(), saved().get("height").getAsInt()));
        // A press and a scroll away from the bar and the circle do nothing.
        assertFalse(editor.m_6375_(1, 1, 0));
        assertFalse(editor.m_7979_(5, 5, 0, 4, 4));
        assertFalse(editor.m_6050_(1, 1, 1.0));
        assertEquals(48, XuanmingHudSettings.width());

        bar = XuanmingHudRenderer.bounds(editor.f_96543_, editor.f_96544_);
        editor.m_6375_(bar.x() + 1, bar.y() + 1, 0);
        // A drag of ±5000 pushes the bar off screen; the position saved on release is clamped to x
        // 1.0 and y 0.0.
        editor.m_7979_(5000, -5000, 0, 5000, -5000);
        editor.m_6348_(5000, -5000, 0);
        assertEquals(List.of(1.0, 0.0), List.of(saved().get("x").getAsDouble(), saved().get("y").getAsDouble()));
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void silentHealthAndClearHurtFeedbackPacketsChangeTheLocalPlayer() {
        // Charging the annihilation halberd drains 3% of max health every 4 ticks, told to the client silently.
        ServerPlayer player = TestHost.player(400, 0);
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        ItemStack trident = new ItemStack(Items.f_42713_);
        trident.m_41663_(ModEnchantments.ANNIHILATION_HALBERD_GOD_TECHNIQUE.get(), 1);
        player.m_8061_(EquipmentSlot.MAINHAND, trident);
        // Preset to 10, so the zero asserted later shows that the health packet cleared it instead
        // of adding hurt feedback.
        local.f_20916_ = 10;
        player.m_6672_(InteractionHand.MAIN_HAND);
        TestHost.tick(5);
        // Five ticks hold one 4-tick drain: 3% of 20 is 0.6, leaving 19.4 on the server and the
        // same on the client.
        assertEquals(20.0F - 0.6F, player.m_21223_(), 1e-4);
        assertEquals(player.m_21223_(), local.m_21223_(), 1e-4);
        assertEquals(0, local.f_20916_);
        player.m_21253_();

        // A perfect dodge (its 20% roll on the player's random) clears the hurt feedback on the client.
        ServerPlayer dodger = TestHost.player(600, 0);
        local = Minecraft.m_91087_().f_91074_;
        ItemStack leggings = new ItemStack(Items.f_42482_);
        leggings.m_41663_(ModEnchantments.PERFECT_DODGE_SWORD_SLASH.get(), 1);
        dodger.m_8061_(EquipmentSlot.LEGS, leggings);
        dodger.m_217043_().m_188584_(4096L); // its first roll is 0.098
        local.f_20916_ = 10;
        local.f_20917_ = 10;
        local.f_19864_ = true;
        hurt(dodger, 4.0F);
        // Health stays at 20 because the seeded first roll falls within the 20% dodge chance.
        assertEquals(20.0F, dodger.m_21223_());
        assertEquals(List.of(0, 0, false), List.of(local.f_20916_, local.f_20917_, local.f_19864_));
    }

    private static void hurt(ServerPlayer player, float amount) {
        // f_19802_ is reset and health restored before each hit, so repeated calls do not depend
        // on the previous one.
        player.f_19802_ = 0;
        player.m_21153_(player.m_21233_());
        player.m_6469_(player.m_9236_().m_269111_().m_269425_(), amount);
    }

    private static JsonObject saved() throws Exception {
        // Read from disk each time, so it always reflects the editor's last save.
        return JsonParser.parseString(Files.readString(config)).getAsJsonObject();
    }

    private static long count(GuiGraphics frame, String kind) {
        // Counts draws by kind, such as "gradient" for the bar fill and "fill" for the circle
        // rows.
        return frame.draws.stream().filter(d -> d.kind().equals(kind)).count();
    }

    private static long texts(GuiGraphics frame, String text) {
        return frame.draws.stream().filter(d -> text.equals(d.text())).count();
    }
}
