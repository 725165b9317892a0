// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class Engine {
    private final RenderableManager renderableManager = new RenderableManager();
    private final TransformManager transformManager = new TransformManager();
    private final Set<ColorGrading> colorGradings = Collections.newSetFromMap(new IdentityHashMap<>());

    public static Engine create() { return new Engine(); }

    public RenderableManager getRenderableManager() { return renderableManager; }

    public TransformManager getTransformManager() { return transformManager; }

    synchronized void register(ColorGrading grading) { colorGradings.add(grading); }

    public synchronized boolean isValidColorGrading(ColorGrading grading) { return colorGradings.contains(grading); }

    public synchronized void destroyColorGrading(ColorGrading grading) { colorGradings.remove(grading); }
}
