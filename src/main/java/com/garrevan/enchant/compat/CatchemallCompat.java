/*
 * Detects, by reflection, whether a living entity is a pet or a captured creature of the
 * catchemall mod, with no compile-time dependency on it. Both lookups run once at class load. A
 * failed lookup leaves its handle null, and that check then just answers false, so callers get a
 * plain boolean whether or not the mod is loaded.
 */
package com.garrevan.enchant.compat;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public final class CatchemallCompat {
    /**
     * Each handle is null when its class or method cannot be found.
     */
    private static final Method IS_PET = resolveMethod("haidaomao.catchemall.pet.PetData", "isPet", LivingEntity.class);
    private static final Method GET_CAPTURED_BY = resolveMethod("haidaomao.catchemall.attachment.ModAttachments", "getCapturedBy", LivingEntity.class);

    private CatchemallCompat() {
    }

    /**
     * A pet check returning TRUE wins first; otherwise the entity counts only if getCapturedBy
     * returns a UUID, so a null owner means not captured.
     */
    public static boolean isCapturedPet(LivingEntity entity) {
        if (entity == null) {
            return false;
        }

        if (invokeBoolean(IS_PET, entity)) {
            return true;
        }

        return invokeUuid(GET_CAPTURED_BY, entity);
    }

    private static boolean invokeBoolean(Method method, LivingEntity entity) {
        if (method == null) {
            return false;
        }

        try {
            // Boolean.TRUE.equals turns a null or non-Boolean result into false rather than
            // failing on unboxing.
            return Boolean.TRUE.equals(method.invoke(null, entity));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean invokeUuid(Method method, LivingEntity entity) {
        if (method == null) {
            return false;
        }

        try {
            return method.invoke(null, entity) instanceof UUID;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static Method resolveMethod(String className, String methodName, Class<?>... parameterTypes) {
        try {
            // Passing false loads the class without running its static initialisers.
            Class<?> owner = Class.forName(className, false, CatchemallCompat.class.getClassLoader());
            return owner.getMethod(methodName, parameterTypes);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError ignored) {
            return null;
        }
    }
}
