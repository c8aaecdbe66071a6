/*
 * Supplies a mesh's data as byte buffers: subclasses implement getBuffer for each BufferType, each
 * getXxxBuffer shortcut passes its constant, and toFloatBuffer and toShortBuffer build buffers
 * from arrays.
 */
package it.jaldator.puzzlelib.graphics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BufferProvider {

    public enum BufferType {
        BUFFER_TYPE_VERTEX,
        BUFFER_TYPE_TEXTURE_COORD,
        BUFFER_TYPE_NORMALS,
        BUFFER_TYPE_INDICES,
        BUFFER_TYPE_REVERSE_INDICES
    }

    public Buffer getIndexBuffer() {
        return getBuffer(BufferType.BUFFER_TYPE_INDICES);
    }

    public Buffer getNormalBuffer() {
        return getBuffer(BufferType.BUFFER_TYPE_NORMALS);
    }

    public Buffer getReverseIndexBuffer() {
        return getBuffer(BufferType.BUFFER_TYPE_REVERSE_INDICES);
    }

    public Buffer getTexCoordBuffer() {
        return getBuffer(BufferType.BUFFER_TYPE_TEXTURE_COORD);
    }

    public Buffer getVertexBuffer() {
        return getBuffer(BufferType.BUFFER_TYPE_VERTEX);
    }

    public abstract Buffer getBuffer(BufferType bufferType);

    /**
     * Writes each double as a 4-byte little-endian float into a direct buffer, so 6 values take 24
     * bytes; the cast to float drops double precision.
     */
    protected Buffer toFloatBuffer(double[] vs) {
        ByteBuffer bb = ByteBuffer.allocateDirect(vs.length * (Float.SIZE / 8));
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < vs.length; i++) {

            bb.putFloat((float) vs[i]);
        }
        // Resets the position to 0 after filling, so a reader starts at the first value rather
        // than at the end.
        bb.rewind();
        return bb;
    }

    protected Buffer toShortBuffer(short[] vs) {
        ByteBuffer bb = ByteBuffer.allocateDirect(vs.length * (Short.SIZE / 8));
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < vs.length; i++) {
            bb.putShort(vs[i]);
        }
        bb.rewind();
        return bb;
    }

}
