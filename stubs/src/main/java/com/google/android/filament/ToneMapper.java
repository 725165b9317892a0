// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

public abstract class ToneMapper {
    public static class Filmic extends ToneMapper {
    }
}
