// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

/** Keeps, per entity, the bounding box, layer mask and material instances of its renderable. */
public class RenderableManager {
    public enum PrimitiveType { TRIANGLES }

    private static class Renderable {
        Box box;
        int layerMask = 0xFF;
        MaterialInstance[] materials;
        int instances;
    }

    /** Instances are the entity ids themselves; 0 means no renderable. */
    private final Map<Integer, Renderable> renderables = new HashMap<>();

    public synchronized int getInstance(int entity) { return renderables.containsKey(entity) ? entity : 0; }

    public synchronized void setAxisAlignedBoundingBox(int instance, Box box) { renderables.get(instance).box = box; }

    public synchronized Box getAxisAlignedBoundingBox(int instance) { return renderables.get(instance).box; }

    public synchronized void setLayerMask(int instance, int select, int values) {
        Renderable renderable = renderables.get(instance);
        renderable.layerMask = (renderable.layerMask & ~select) | (values & select);
    }

    public synchronized int getLayerMask(int instance) { return renderables.get(instance).layerMask; }

    public synchronized void destroy(int entity) { renderables.remove(entity); }

    public static class Builder {
        private final Renderable renderable = new Renderable();

        public Builder(int count) { renderable.materials = new MaterialInstance[count]; }

        public Builder boundingBox(Box box) { renderable.box = box; return this; }

        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices) { return this; }

        public Builder material(int index, MaterialInstance material) { renderable.materials[index] = material; return this; }

        public Builder instances(int count) { renderable.instances = count; return this; }

        public Builder culling(boolean enabled) { return this; }

        public Builder castShadows(boolean enabled) { return this; }

        public Builder receiveShadows(boolean enabled) { return this; }

        public Builder blendOrder(int index, int order) { return this; }

        public Builder globalBlendOrderEnabled(int index, boolean enabled) { return this; }

        public void build(Engine engine, int entity) {
            RenderableManager manager = engine.getRenderableManager();
            synchronized (manager) {
                manager.renderables.put(entity, renderable);
            }
        }
    }
}
