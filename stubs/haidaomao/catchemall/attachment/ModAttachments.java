// Stand-in for the Catchemall mod's ModAttachments: who captured an entity, as a caller has set it.
package haidaomao.catchemall.attachment;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class ModAttachments {
    // The capturer's UUID for each entity a caller has marked captured.
    public static final Map<LivingEntity, UUID> CAPTURED_BY = new WeakHashMap<>();

    private ModAttachments() {
    }

    public static UUID getCapturedBy(LivingEntity entity) {
        return CAPTURED_BY.get(entity);
    }
}
