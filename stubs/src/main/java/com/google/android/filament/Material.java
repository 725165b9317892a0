// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

/** A material made from a compiled material package; here the package is only kept as bytes. */
public class Material {
    private final byte[] payload;

    public Material(byte[] payload) { this.payload = payload.clone(); }

    public MaterialInstance createInstance() { return new MaterialInstance(this); }
}
