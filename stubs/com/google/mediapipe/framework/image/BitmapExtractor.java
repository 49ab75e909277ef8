// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapExtractor {
    private BitmapExtractor() {}

    public static Bitmap extract(MPImage image) {
        if (image.bitmap == null) throw new IllegalArgumentException("the image holds no bitmap");
        return image.bitmap;
    }
}
