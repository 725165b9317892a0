// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

import java.util.HashSet;
import java.util.Set;

/** Hands out entity ids (never 0) and keeps the live ones. */
public class EntityManager {
    private static final EntityManager INSTANCE = new EntityManager();
    private final Set<Integer> live = new HashSet<>();
    private int next = 1;

    public static EntityManager get() { return INSTANCE; }

    public synchronized int create() {
        live.add(next);
        return next++;
    }

    public synchronized void destroy(int entity) { live.remove(entity); }
}
