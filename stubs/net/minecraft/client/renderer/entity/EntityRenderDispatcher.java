// Stand-in for Minecraft's EntityRenderDispatcher: the renderers by entity type, and the camera they draw for.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private static final int FULL_BRIGHT = 0xF000F0;
    public final Camera f_114358_;
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    public EntityRenderDispatcher(Camera camera) {
        this.f_114358_ = camera;
    }

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityType<?> type = entity.m_6095_();
        EntityRendererProvider<?> provider = providers.get(type);
        if (provider == null) {
            return null;
        }
        // Renderers are built lazily on first lookup and dropped again by register; Minecraft
        // builds them all when resources reload.
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(type,
                key -> provider.m_174009_(new EntityRendererProvider.Context(this)));
    }

    // Draws the entity if it has a renderer that wants it in view; answers whether it was drawn.
    public <T extends Entity> boolean render(T entity, Frustum frustum, float partialTick, PoseStack poseStack,
                                             MultiBufferSource bufferSource) {
        EntityRenderer<? super T> renderer = m_114382_(entity);
        double camX = f_114358_.m_90583_().f_82479_;
        double camY = f_114358_.m_90583_().f_82480_;
        double camZ = f_114358_.m_90583_().f_82481_;
        if (renderer == null || !renderer.m_5523_(entity, frustum, camX, camY, camZ)) {
            return false;
        }
        double x = entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partialTick;
        double y = entity.f_19855_ + (entity.m_20186_() - entity.f_19855_) * partialTick;
        double z = entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partialTick;
        poseStack.m_85836_();
        poseStack.m_85837_(x - camX, y - camY, z - camZ);
        // Always passes full brightness as packed light, where the game passes the light level
        // read from the world at the entity.
        renderer.m_7392_(entity, entity.m_146908_(), partialTick, poseStack, bufferSource, FULL_BRIGHT);
        poseStack.m_85849_();
        return true;
    }
}
