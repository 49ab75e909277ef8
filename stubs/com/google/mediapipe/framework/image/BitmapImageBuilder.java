// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) { this.bitmap = bitmap; }

    public MPImage build() { return new MPImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight()); }
}
