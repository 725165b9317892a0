// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

public class ColorGrading {
    private final ToneMapper toneMapper;
    private final float exposure;

    private ColorGrading(ToneMapper toneMapper, float exposure) {
        this.toneMapper = toneMapper;
        this.exposure = exposure;
    }

    public static class Builder {
        private ToneMapper toneMapper;
        private float exposure;

        public Builder toneMapper(ToneMapper toneMapper) { this.toneMapper = toneMapper; return this; }

        public Builder exposure(float exposure) { this.exposure = exposure; return this; }

        /** The engine holds the grading until destroyColorGrading. */
        public ColorGrading build(Engine engine) {
            ColorGrading grading = new ColorGrading(toneMapper, exposure);
            engine.register(grading);
            return grading;
        }
    }
}
