// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls. There is no model runtime here: the masks are computed from
// the frame's own pixels. The background is the colour of the frame's border; a pixel's
// foreground confidence grows with its colour distance from it, and a foreground pixel is
// classed by its colour as hair (dark), skin or clothes.
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ImageSegmenter {

    /** The selfie multiclass categories: 0 background, 1 hair, 2 body skin, 3 face skin, 4 clothes, 5 others. */
    static final int CATEGORIES = 6;
    static final int HAIR = 1;
    static final int SKIN = 2;
    static final int CLOTHES = 4;

    private final ImageSegmenterOptions options;
    private long lastTs = Long.MIN_VALUE;
    private boolean closed;

    private ImageSegmenter(ImageSegmenterOptions options) { this.options = options; }

    public static ImageSegmenter createFromOptions(Context ctx, ImageSegmenterOptions options) {
        // A GPU delegate is always refused here, unlike MediaPipe Tasks, which can run the
        // segmenter with the GPU delegate on Android.
        if (options.baseOptions.delegate() == Delegate.GPU) {
            throw new IllegalStateException("the GPU delegate is not available: this host has no GPU");
        }
        // The model's bytes are read only so that a missing or empty model still fails, and are
        // then dropped; nothing in them affects the masks, unlike MediaPipe, which loads and runs
        // the model.
        options.baseOptions.readModel(ctx);
        return new ImageSegmenter(options);
    }

    public ImageSegmenterResult segmentForVideo(MPImage image, long timestampMs) {
        if (closed) return fail(new IllegalStateException("the segmenter is closed"));
        if (options.runningMode != RunningMode.VIDEO) return fail(new IllegalStateException("not in video mode"));
        if (timestampMs <= lastTs) {
            return fail(new IllegalArgumentException("timestamp " + timestampMs + " does not rise above " + lastTs));
        }
        lastTs = timestampMs;

        Bitmap frame = BitmapExtractor.extract(image);
        int w = frame.getWidth(), h = frame.getHeight(), n = w * h;
        int[] px = new int[n];
        frame.getPixels(px, 0, w, 0, 0, w, h);

        // Background colour and its spread, from the border pixels.
        double r = 0, g = 0, b = 0, count = 0;
        for (int i = 0; i < n; i++) {
            if (!border(i, w, h)) continue;
            r += red(px[i]); g += green(px[i]); b += blue(px[i]); count++;
        }
        r /= count; g /= count; b /= count;
        double spread = 0;
        for (int i = 0; i < n; i++) {
            if (border(i, w, h)) spread += square(distance(px[i], r, g, b));
        }
        double threshold = 2 * Math.sqrt(spread / count) + 16;

        byte[] category = new byte[n];
        float[][] confidence = new float[CATEGORIES][n];
        for (int i = 0; i < n; i++) {
            float p = (float) Math.max(0, Math.min(1, (distance(px[i], r, g, b) - threshold) / 32));
            int k = classify(px[i]);
            confidence[0][i] = 1 - p;
            confidence[k][i] = p;
            category[i] = (byte) (p >= 0.5f ? k : 0);
        }

        Optional<MPImage> categoryMask = options.categoryMask
                ? Optional.of(MPImage.ofBytes(category, w, h)) : Optional.empty();
        Optional<List<MPImage>> confidenceMasks = Optional.empty();
        if (options.confidenceMasks) {
            List<MPImage> maps = new ArrayList<>();
            for (float[] map : confidence) maps.add(MPImage.ofFloats(map, w, h));
            confidenceMasks = Optional.of(maps);
        }
        return new ImageSegmenterResult(categoryMask, confidenceMasks);
    }

    /**
     * Close only sets a flag that later calls check; it frees nothing, unlike MediaPipe, where
     * closing releases the task's native resources.
     */
    public void close() { closed = true; }

    private ImageSegmenterResult fail(RuntimeException e) {
        if (options.errorListener != null) options.errorListener.onError(e);
        throw e;
    }

    private static boolean border(int i, int w, int h) {
        int x = i % w, y = i / w;
        return x == 0 || y == 0 || x == w - 1 || y == h - 1;
    }

    private static int classify(int c) {
        int r = red(c), g = green(c), b = blue(c);
        if (0.299 * r + 0.587 * g + 0.114 * b < 50) return HAIR;
        if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15 && r - g < 100) return SKIN;
        return CLOTHES;
    }

    private static double distance(int c, double r, double g, double b) {
        return Math.sqrt(square(red(c) - r) + square(green(c) - g) + square(blue(c) - b));
    }

    private static double square(double v) { return v * v; }
    private static int red(int c) { return (c >> 16) & 0xFF; }
    private static int green(int c) { return (c >> 8) & 0xFF; }
    private static int blue(int c) { return c & 0xFF; }

    public static final class ImageSegmenterOptions {
        final BaseOptions baseOptions;
        final RunningMode runningMode;
        final boolean categoryMask;
        final boolean confidenceMasks;
        final ErrorListener errorListener;

        private ImageSegmenterOptions(Builder b) {
            baseOptions = b.baseOptions;
            runningMode = b.runningMode;
            categoryMask = b.categoryMask;
            confidenceMasks = b.confidenceMasks;
            errorListener = b.errorListener;
        }

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            private BaseOptions baseOptions;
            private RunningMode runningMode;
            private boolean categoryMask;
            private boolean confidenceMasks = true;
            private ErrorListener errorListener;

            public Builder setBaseOptions(BaseOptions options) { this.baseOptions = options; return this; }

            public Builder setRunningMode(RunningMode mode) { this.runningMode = mode; return this; }

            public Builder setOutputCategoryMask(boolean on) { this.categoryMask = on; return this; }

            public Builder setOutputConfidenceMasks(boolean on) { this.confidenceMasks = on; return this; }

            public Builder setErrorListener(ErrorListener listener) { this.errorListener = listener; return this; }

            public ImageSegmenterOptions build() { return new ImageSegmenterOptions(this); }
        }
    }
}
