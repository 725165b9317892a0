// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

public class Camera {
    /** The viewport axis that a field of view spans. */
    public enum Fov { VERTICAL, HORIZONTAL }
}
