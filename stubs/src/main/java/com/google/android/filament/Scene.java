// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

import java.util.LinkedHashSet;
import java.util.Set;

/** Keeps the entities added to it. */
public class Scene {
    private final Set<Integer> entities = new LinkedHashSet<>();

    public synchronized void addEntities(int[] added) {
        for (int entity : added) entities.add(entity);
    }

    public synchronized void removeEntities(int[] removed) {
        for (int entity : removed) entities.remove(entity);
    }

    public synchronized int[] getEntities() {
        return entities.stream().mapToInt(Integer::intValue).toArray();
    }
}
