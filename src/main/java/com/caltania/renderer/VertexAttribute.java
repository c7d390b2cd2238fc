/*
 * Keeps one float vertex attribute for GLES2 and uploads its array to a GL buffer object that is
 * created on first upload. `put` replaces the data and marks it dirty, and `bind` re-uploads dirty
 * data, finds the shader location once, then enables and points the attribute at the buffer. These
 * calls need a current GL context.
 */
package com.caltania.renderer;

import static android.opengl.GLES20.*;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class VertexAttribute {
    private final String name;
    private final byte itemSize;
    private int bufferId = 0;
    private Buffer buffer;
    private int location = -1;
    private boolean needsUpdate = true;

    public VertexAttribute(String name, int itemSize) {
        this.name = name;
        this.itemSize = (byte)itemSize;
    }

    public void put(float[] items) {
        buffer = FloatBuffer.wrap(items);
        needsUpdate = true;
    }

    public void update() {
        if (needsUpdate && buffer != null) {
            if (bufferId == 0) {
                final int[] result = new int[1];
                glGenBuffers(1, result, 0);
                bufferId = result[0];
            }

            // `limit` counts floats, so 8 floats give 32 bytes.
            int bufferSize = buffer.limit() * Float.BYTES;
            glBindBuffer(GL_ARRAY_BUFFER, bufferId);
            glBufferData(GL_ARRAY_BUFFER, bufferSize, buffer, GL_STATIC_DRAW);
            glBindBuffer(GL_ARRAY_BUFFER, 0);
            needsUpdate = false;
        }
    }

    public void bind(int programId) {
        update();
        // The location is cached after the first lookup, so later binds with another program still
        // use it.
        if (location == -1) location = glGetAttribLocation(programId, name);
        glBindBuffer(GL_ARRAY_BUFFER, bufferId);
        glEnableVertexAttribArray(location);
        // A stride and offset of 0 read tightly packed data from the start of the bound buffer.
        glVertexAttribPointer(location, itemSize, GL_FLOAT, false, 0, 0);
    }

    public void disable() {
        // Does nothing when `bind` never resolved a location.
        if (location == -1) return;
        glDisableVertexAttribArray(location);
    }

    public int count() {
        // For example, 8 floats with `itemSize` 2 give 4 vertices.
        return buffer != null ? buffer.limit() / itemSize : 0;
    }
}
