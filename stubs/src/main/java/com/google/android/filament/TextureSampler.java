// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

public class TextureSampler {
    public enum MinFilter { NEAREST }

    public enum MagFilter { NEAREST }

    public enum WrapMode { CLAMP_TO_EDGE }

    private final MinFilter min;
    private final MagFilter mag;
    private final WrapMode wrap;

    public TextureSampler(MinFilter min, MagFilter mag, WrapMode wrap) {
        this.min = min;
        this.mag = mag;
        this.wrap = wrap;
    }
}
