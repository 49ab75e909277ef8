// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls.
package com.google.mediapipe.tasks.vision.imagesegmenter;

import com.google.mediapipe.framework.image.MPImage;

import java.util.List;
import java.util.Optional;

public final class ImageSegmenterResult {
    private final Optional<MPImage> categoryMask;
    private final Optional<List<MPImage>> confidenceMasks;

    ImageSegmenterResult(Optional<MPImage> categoryMask, Optional<List<MPImage>> confidenceMasks) {
        this.categoryMask = categoryMask;
        this.confidenceMasks = confidenceMasks;
    }

    /** A category index a pixel, as float32 (0 = background). */
    public Optional<MPImage> categoryMask() { return categoryMask; }

    /** One confidence map a category, the first for the background. */
    public Optional<List<MPImage>> confidenceMasks() { return confidenceMasks; }
}
