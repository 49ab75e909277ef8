// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls. An image is either a Bitmap frame or a mask buffer.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class MPImage {
    final Bitmap bitmap;
    final ByteBuffer buffer;
    private final int width;
    private final int height;

    MPImage(Bitmap bitmap, ByteBuffer buffer, int width, int height) {
        this.bitmap = bitmap;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    /** A float32 mask, one value a pixel, row by row (the stand-in's segmenters answer these). */
    public static MPImage ofFloats(float[] values, int width, int height) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (float v : values) b.putFloat(v);
        b.rewind();
        return new MPImage(null, b, width, height);
    }

    /** A category mask, one byte a pixel holding the category index, row by row. */
    public static MPImage ofBytes(byte[] values, int width, int height) {
        return new MPImage(null, ByteBuffer.wrap(values), width, height);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void close() {}
}
