// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

/** An axis-aligned box given by its center and half extents. */
public class Box {
    private final float[] center;
    private final float[] halfExtent;

    public Box(float centerX, float centerY, float centerZ, float halfExtentX, float halfExtentY, float halfExtentZ) {
        center = new float[] {centerX, centerY, centerZ};
        halfExtent = new float[] {halfExtentX, halfExtentY, halfExtentZ};
    }

    public float[] getCenter() { return center.clone(); }

    public float[] getHalfExtent() { return halfExtent.clone(); }
}
