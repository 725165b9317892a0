// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

/** Keeps the options and colour grading set on it. */
public class View {
    public enum QualityLevel { MEDIUM }

    public static class AmbientOcclusionOptions {
        public boolean enabled = true;
    }

    public static class BloomOptions {
        public boolean enabled;
    }

    public static class DynamicResolutionOptions {
        public boolean enabled;
        public float minScale = 0.5f;
        public float maxScale = 1f;
        public boolean homogeneousScaling;
        public QualityLevel quality = QualityLevel.MEDIUM;
        public float sharpness;
    }

    public static class MultiSampleAntiAliasingOptions {
        public boolean enabled;
        public int sampleCount = 4;
        public boolean customResolve;
    }

    private AmbientOcclusionOptions ambientOcclusionOptions = new AmbientOcclusionOptions();
    private BloomOptions bloomOptions = new BloomOptions();
    private DynamicResolutionOptions dynamicResolutionOptions = new DynamicResolutionOptions();
    private MultiSampleAntiAliasingOptions multiSampleAntiAliasingOptions = new MultiSampleAntiAliasingOptions();
    private ColorGrading colorGrading;

    public AmbientOcclusionOptions getAmbientOcclusionOptions() { return ambientOcclusionOptions; }

    public void setAmbientOcclusionOptions(AmbientOcclusionOptions options) { ambientOcclusionOptions = options; }

    public BloomOptions getBloomOptions() { return bloomOptions; }

    public void setBloomOptions(BloomOptions options) { bloomOptions = options; }

    public DynamicResolutionOptions getDynamicResolutionOptions() { return dynamicResolutionOptions; }

    public void setDynamicResolutionOptions(DynamicResolutionOptions options) { dynamicResolutionOptions = options; }

    public MultiSampleAntiAliasingOptions getMultiSampleAntiAliasingOptions() { return multiSampleAntiAliasingOptions; }

    public void setMultiSampleAntiAliasingOptions(MultiSampleAntiAliasingOptions options) {
        multiSampleAntiAliasingOptions = options;
    }

    public ColorGrading getColorGrading() { return colorGrading; }

    public void setColorGrading(ColorGrading grading) { colorGrading = grading; }
}
