// Stand-in for the unserved Filament renderer (com.google.android.filament): a plain Java class with
// only the members the project calls. It keeps what is set on it and renders nothing.
package com.google.android.filament;

import java.nio.Buffer;

public class VertexBuffer {
    public enum VertexAttribute { POSITION }

    public enum AttributeType { FLOAT3 }

    private final Buffer[] buffers;
    private final int vertexCount;

    private VertexBuffer(int bufferCount, int vertexCount) {
        buffers = new Buffer[bufferCount];
        this.vertexCount = vertexCount;
    }

    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) { buffers[bufferIndex] = buffer; }

    public static class Builder {
        private int bufferCount = 1;
        private int vertexCount;

        public Builder bufferCount(int bufferCount) { this.bufferCount = bufferCount; return this; }

        public Builder vertexCount(int vertexCount) { this.vertexCount = vertexCount; return this; }

        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType type, int byteOffset, int byteStride) {
            return this;
        }

        public VertexBuffer build(Engine engine) { return new VertexBuffer(bufferCount, vertexCount); }
    }
}
