// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which the registries here do
// not serve; only what this app calls. There is no model runtime here: the region around each
// tapped point is a flood fill of the pixels whose colour is close to the tapped one.
package com.google.mediapipe.tasks.vision.interactivesegmenter;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;

import java.util.ArrayDeque;
import java.util.List;

public final class InteractiveSegmenter {

    /** Largest colour distance (per channel sum) from the tapped pixel that still joins the region. */
    static final int TOLERANCE = 60;

    private Bitmap image;
    private boolean closed;

    private InteractiveSegmenter() {}

    public static InteractiveSegmenter createFromOptions(Context ctx, InteractiveSegmenterOptions options) {
        options.baseOptions.readModel(ctx);
        return new InteractiveSegmenter();
    }

    public void setImage(MPImage image) {
        if (closed) throw new IllegalStateException("the segmenter is closed");
        this.image = BitmapExtractor.extract(image);
    }

    /** A float32 0/1 mask of the image's size: 1 in the region of every stroke's points. */
    public MPImage segment(List<Stroke> strokes) {
        if (closed) throw new IllegalStateException("the segmenter is closed");
        if (image == null) throw new IllegalStateException("no image was set");
        int w = image.getWidth(), h = image.getHeight();
        int[] px = new int[w * h];
        image.getPixels(px, 0, w, 0, 0, w, h);
        float[] mask = new float[w * h];
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        for (Stroke stroke : strokes) {
            for (NormalizedKeypoint p : stroke.points) {
                int x = Math.max(0, Math.min(w - 1, Math.round(p.x() * (w - 1))));
                int y = Math.max(0, Math.min(h - 1, Math.round(p.y() * (h - 1))));
                int seed = px[y * w + x];
                todo.add(y * w + x);
                while (!todo.isEmpty()) {
                    int i = todo.poll();
                    if (mask[i] != 0 || distance(px[i], seed) > TOLERANCE) continue;
                    mask[i] = 1;
                    int cx = i % w, cy = i / w;
                    if (cx > 0) todo.add(i - 1);
                    if (cx < w - 1) todo.add(i + 1);
                    if (cy > 0) todo.add(i - w);
                    if (cy < h - 1) todo.add(i + w);
                }
            }
        }
        return MPImage.ofFloats(mask, w, h);
    }

    public void close() {
        closed = true;
        image = null;
    }

    private static int distance(int a, int b) {
        return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF))
                + Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF));
    }
}
