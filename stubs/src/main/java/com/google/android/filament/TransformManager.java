// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

/** Keeps each entity's parent instance and local transform (identity when none is given). */
public class TransformManager {
    private final Map<Integer, Integer> parents = new HashMap<>();
    private final Map<Integer, float[]> locals = new HashMap<>();

    /** Instances are the entity ids themselves; a parent of 0 means none. */
    public synchronized int create(int entity, int parent, float[] localTransform) {
        parents.put(entity, parent);
        locals.put(entity, localTransform != null ? localTransform.clone()
            : new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        return entity;
    }

    public synchronized void destroy(int entity) {
        parents.remove(entity);
        locals.remove(entity);
    }
}
