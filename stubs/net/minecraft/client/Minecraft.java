// Stand-in for Minecraft's client: player, level, options, font, screen, HUD; key presses, client ticks and frames
// without a window (a frame leaves its drawing in records).
package net.minecraft.client;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Minecraft {
    private static final int KEY_PRESS = 1;
    private static final int KEY_RELEASE = 0;
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public final Camera camera = new Camera();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(camera);
    public final ForgeGui f_91065_ = new ForgeGui();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    // The GUI-scaled window size (1920x1080 at GUI scale 3).
    public final int screenWidth = 640;
    public final int screenHeight = 360;

    private Minecraft() {
    }

    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    // A new client (no level, player, screen or registrations): the host starts one each time it loads the mod.
    public static synchronized Minecraft restart() {
        instance = new Minecraft();
        return instance;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    // Joins the world the server player is in: a client view of its level and a local player with its UUID.
    public LocalPlayer joinWorld(ServerPlayer serverPlayer) {
        f_91073_ = new ClientLevel(serverPlayer.m_9236_());
        f_91074_ = new LocalPlayer(f_91073_, serverPlayer);
        f_91061_.m_107342_(f_91073_);
        return f_91074_;
    }

    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, screenWidth, screenHeight);
        }
    }

    // A key event from the keyboard: clicks and holds matching key mappings (not while a screen is open),
    // passes presses to the screen, and posts InputEvent.Key.
    public void keyPress(int key, int scanCode, int action, int modifiers) {
        for (KeyMapping mapping : f_91066_.keyMappings) {
            if (!mapping.m_90832_(key, scanCode)) {
                continue;
            }
            if (action == KEY_RELEASE) {
                mapping.m_7249_(false);
            } else if (action == KEY_PRESS && f_91080_ == null) {
                mapping.press();
            }
        }
        if (action == KEY_PRESS && f_91080_ != null) {
            f_91080_.m_7933_(key, scanCode, modifiers);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    // One client tick: the local player follows its server player, particles the server sent are made, particles tick.
    public void m_91398_() {
        if (f_91073_ == null) {
            return;
        }
        f_91074_.followServerPlayer();
        f_91073_.receiveParticles(f_91074_);
        f_91061_.m_107388_();
    }

    // One frame: entities through their renderers, the level stages, particles, then the HUD overlays and the screen;
    // answers what was drawn on screen.
    public GuiGraphics render(float partialTick) {
        GuiGraphics graphics = new GuiGraphics();
        if (f_91073_ != null && f_91074_ != null) {
            renderLevel(partialTick);
            f_91065_.render(graphics, partialTick, screenWidth, screenHeight);
        }
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, 0, 0, partialTick);
        }
        return graphics;
    }

    private void renderLevel(float partialTick) {
        camera.setup(f_91074_, partialTick);
        Vector3f forwards = camera.m_253058_();
        Vector3f up = camera.m_253028_();
        Matrix4f viewProjection = new Matrix4f()
                .perspective((float) Math.toRadians(70.0D), (float) screenWidth / screenHeight, 0.05F, 1024.0F)
                .lookAt(0.0F, 0.0F, 0.0F, forwards.x(), forwards.y(), forwards.z(), up.x(), up.y(), up.z());
        Frustum frustum = new Frustum(viewProjection);
        frustum.m_113002_(camera.m_90583_().f_82479_, camera.m_90583_().f_82480_, camera.m_90583_().f_82481_);

        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        buffers.drawn.clear();
        PoseStack poseStack = new PoseStack();
        for (Entity entity : f_91073_.m_104735_()) {
            entityRenderDispatcher.render(entity, frustum, partialTick, poseStack, buffers);
        }
        buffers.m_109911_();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, partialTick, camera));
        f_91061_.render(camera, partialTick);
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, partialTick, camera));
        }
        buffers.m_109911_();
    }
}
