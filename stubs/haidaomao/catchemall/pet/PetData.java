// Stand-in for the Catchemall mod's PetData: whether an entity is a pet, as a caller has set it.
package haidaomao.catchemall.pet;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class PetData {
    // The entities a caller has made pets.
    public static final Set<LivingEntity> PETS = Collections.newSetFromMap(new WeakHashMap<>());

    private PetData() {
    }

    public static boolean isPet(LivingEntity entity) {
        return PETS.contains(entity);
    }
}
