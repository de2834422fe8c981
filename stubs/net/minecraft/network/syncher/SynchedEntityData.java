// Stand-in for Minecraft's SynchedEntityData: an entity's synced values by accessor, as defined and set.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    // defineId: ids follow on from the superclasses' ids
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = LAST_ID_BY_CLASS.getOrDefault(owner, -1);
        if (id < 0) {
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID_BY_CLASS.containsKey(c)) {
                    id = LAST_ID_BY_CLASS.get(c);
                    break;
                }
            }
        }
        // No upper limit is checked here; the game refuses ids above 254.
        LAST_ID_BY_CLASS.put(owner, id + 1);
        return new EntityDataAccessor<>(id + 1, serializer);
    }

    // define
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.id())) {
            throw new IllegalArgumentException("Duplicate id value for " + key.id() + " in " + entity.getClass());
        }
        values.put(key.id(), value);
    }

    // get
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) {
            throw new IllegalArgumentException("Unknown data id " + key.id() + " in " + entity.getClass());
        }
        return (T) values.get(key.id());
    }

    // set
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!value.equals(m_135370_(key))) {
            // Only stores the value; the game also marks it dirty for syncing and calls the
            // entity's onSyncedDataUpdated.
            values.put(key.id(), value);
        }
    }
}
