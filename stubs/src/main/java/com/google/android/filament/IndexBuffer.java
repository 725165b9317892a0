// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    private final int indexCount;
    private final Builder.IndexType type;
    private Buffer buffer;

    private IndexBuffer(int indexCount, Builder.IndexType type) {
        this.indexCount = indexCount;
        this.type = type;
    }

    public void setBuffer(Engine engine, Buffer buffer) { this.buffer = buffer; }

    public static class Builder {
        public enum IndexType { USHORT }

        private int indexCount;
        private IndexType type = IndexType.USHORT;

        public Builder indexCount(int indexCount) { this.indexCount = indexCount; return this; }

        public Builder bufferType(IndexType type) { this.type = type; return this; }

        public IndexBuffer build(Engine engine) { return new IndexBuffer(indexCount, type); }
    }
}
