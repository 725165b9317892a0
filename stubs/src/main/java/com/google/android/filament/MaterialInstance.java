// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

/** Keeps each parameter set on it (a texture parameter as {texture, sampler}). */
public class MaterialInstance {
    private final Material material;
    private final Map<String, Object> parameters = new HashMap<>();

    MaterialInstance(Material material) { this.material = material; }

    public void setParameter(String name, Texture texture, TextureSampler sampler) {
        parameters.put(name, new Object[] {texture, sampler});
    }

    public void setParameter(String name, int value) { parameters.put(name, value); }

    public void setParameter(String name, float value) { parameters.put(name, value); }

    public void setParameter(String name, float x, float y, float z) { parameters.put(name, new float[] {x, y, z}); }

    public void setParameter(String name, float x, float y, float z, float w) {
        parameters.put(name, new float[] {x, y, z, w});
    }
}
