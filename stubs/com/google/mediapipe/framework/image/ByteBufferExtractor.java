// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls.
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public final class ByteBufferExtractor {
    private ByteBufferExtractor() {}

    /** The mask's buffer: float32 values (big-endian, ByteBuffer's default order) or category bytes. */
    public static ByteBuffer extract(MPImage image) {
        if (image.buffer == null) throw new IllegalArgumentException("the image holds no buffer");
        return image.buffer.duplicate();
    }
}
