// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/** Keeps its size and format and a copy of the data of each level set with setImage. */
public class Texture {
    public enum InternalFormat { RGBA16F, R32F }

    public enum Sampler { SAMPLER_2D }

    public enum Format { RGBA, R }

    public enum Type { FLOAT }

    private final int width;
    private final int height;
    private final InternalFormat format;
    private final Map<Integer, Object> images = new HashMap<>();

    private Texture(int width, int height, InternalFormat format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    /** Takes a copy of the data, then hands the buffer back through the descriptor's callback. */
    public void setImage(Engine engine, int level, PixelBufferDescriptor descriptor) {
        Buffer storage = descriptor.storage;
        Object copy;
        if (storage instanceof FloatBuffer) {
            FloatBuffer source = ((FloatBuffer) storage).duplicate();
            float[] data = new float[source.remaining()];
            source.get(data);
            copy = data;
        } else {
            ByteBuffer source = ((ByteBuffer) storage).duplicate();
            byte[] data = new byte[source.remaining()];
            source.get(data);
            copy = data;
        }
        synchronized (images) {
            images.put(level, copy);
        }
        if (descriptor.callback != null) descriptor.callback.run();
    }

    public static class PixelBufferDescriptor {
        final Buffer storage;
        final Format format;
        final Type type;
        Object handler;
        Runnable callback;

        public PixelBufferDescriptor(Buffer storage, Format format, Type type) {
            this.storage = storage;
            this.format = format;
            this.type = type;
        }

        public void setCallback(Object handler, Runnable callback) {
            this.handler = handler;
            this.callback = callback;
        }
    }

    public static class Builder {
        private int width = 1;
        private int height = 1;
        private InternalFormat format = InternalFormat.RGBA16F;

        public Builder width(int width) { this.width = width; return this; }

        public Builder height(int height) { this.height = height; return this; }

        public Builder levels(int levels) { return this; }

        public Builder sampler(Sampler sampler) { return this; }

        public Builder format(InternalFormat format) { this.format = format; return this; }

        public Texture build(Engine engine) { return new Texture(width, height, format); }
    }
}
