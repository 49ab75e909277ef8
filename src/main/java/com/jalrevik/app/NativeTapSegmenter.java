/*
 * Fetches an interactive segmentation model into app storage on a background thread and uses it to
 * cut out the object under one tapped point. download streams the file into a .part file, renames
 * it into place, and publishes progress through volatile fields that status reports as JSON. open
 * loads the segmenter from that file once, and segmentAt opens it lazily, sends one positive point
 * stroke and thresholds the result to 0/1. Methods touching the segmenter are synchronized, so
 * their calls do not interleave.
 */
package com.jalrevik.app;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.interactivesegmenter.InteractiveSegmenter;
import com.google.mediapipe.tasks.vision.interactivesegmenter.InteractiveSegmenterOptions;
import com.google.mediapipe.tasks.vision.interactivesegmenter.Stroke;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class NativeTapSegmenter {

    static final String FILE = "magic_touch.tflite";

    /**
     * Written by the download thread and read by status from other threads, hence volatile; total
     * is the server's content length, which is -1 when unknown.
     */
    private volatile long got = 0;
    private volatile long total = 0;
    private volatile boolean running = false;
    private volatile boolean done = false;
    private volatile String error = null;

    private InteractiveSegmenter seg = null;

    private int maskW = 0, maskH = 0;

    File modelFile(Context ctx) {
        return new File(ctx.getFilesDir(), FILE);
    }

    /**
     * Builds JSON by hand; double quotes in the error become single quotes so they cannot end the
     * error string early. present needs a file over 1000 bytes.
     */
    synchronized String status(Context ctx) {
        File f = modelFile(ctx);
        StringBuilder b = new StringBuilder("{");
        b.append("\"present\":").append(f.exists() && f.length() > 1000);
        b.append(",\"bytes\":").append(f.exists() ? f.length() : 0);
        b.append(",\"running\":").append(running);
        b.append(",\"done\":").append(done);
        b.append(",\"got\":").append(got);
        b.append(",\"total\":").append(total);
        b.append(",\"open\":").append(seg != null);
        b.append(",\"error\":").append(error == null ? "null" : "\"" + error.replace("\"", "'") + "\"");
        b.append("}");
        return b.toString();
    }

    /**
     * Returns without effect while a download runs or once a segmenter is open. Progress fields
     * are reset before the thread starts, so status does not show the previous run.
     */
    synchronized void download(Context ctx, String url) {
        if (running) return;
        if (seg != null) return;
        running = true;
        done = false;
        error = null;
        got = 0;
        total = 0;
        new Thread(() -> {
            // Writing to a .part file keeps a half-written model away from the name open checks.
            File out = new File(ctx.getFilesDir(), FILE + ".part");
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true);
                c.connect();
                int code = c.getResponseCode();
                // Any status outside 2xx, such as 404 or 304, fails the download.
                if (code / 100 != 2) throw new IllegalStateException("server said " + code);
                total = c.getContentLength();
                try (InputStream in = c.getInputStream(); FileOutputStream fo = new FileOutputStream(out)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) { fo.write(buf, 0, n); got += n; }
                    fo.flush();
                }
                // Fewer than 1000 bytes counts as no model, in line with the size check in open.
                if (got < 1000) throw new IllegalStateException("the download was empty");
                File dest = modelFile(ctx);
                if (dest.exists()) dest.delete();
                if (!out.renameTo(dest)) throw new IllegalStateException("could not keep the model file");
                done = true;
            } catch (Throwable t) {
                error = t.getClass().getSimpleName() + ": " + t.getMessage();
                // On any failure the partial file is removed and the message kept for status; the
                // finally block always clears running.
                try { if (out.exists()) out.delete(); } catch (Throwable ig) {}
            } finally {
                running = false;
                if (c != null) c.disconnect();
            }
        }, "tap-model-download").start();
    }

    /**
     * Does nothing when already open, and throws when the file is missing or under 1000 bytes, so
     * a download must finish first.
     */
    synchronized void open(Context ctx) {
        if (seg != null) return;
        File f = modelFile(ctx);
        if (!f.exists() || f.length() < 1000)
            throw new IllegalStateException("the model is not downloaded yet");
        BaseOptions base = BaseOptions.builder().setModelAssetPath(f.getAbsolutePath()).build();
        InteractiveSegmenterOptions opts =
                InteractiveSegmenterOptions.builder().setBaseOptions(base).build();
        seg = InteractiveSegmenter.createFromOptions(ctx, opts);
    }

    /**
     * Segment the thing at a normalised point. Returns the mask as 0/1 floats,
     * maskWidth() x maskHeight().
     */
    synchronized float[] segmentAt(Context ctx, Bitmap bmp, float x, float y) {
        // Opening here means the first tap pays for the model load and throws if the model is
        // absent.
        open(ctx);
        MPImage img = new BitmapImageBuilder(bmp).build();
        try {
            // The image is set first, then one completed positive stroke of a single normalised
            // point asks for the object under it.
            seg.setImage(img);
            List<NormalizedKeypoint> pts = new ArrayList<>();
            pts.add(NormalizedKeypoint.create(x, y));
            Stroke s = Stroke.builder()
                    .setBrushMode(Stroke.BrushMode.POSITIVE)
                    .setPoints(pts)
                    .setCompleted(true)
                    .build();
            List<Stroke> strokes = new ArrayList<>();
            strokes.add(s);
            MPImage m = seg.segment(strokes);
            if (m == null) throw new IllegalStateException("no mask came back");
            maskW = m.getWidth();
            maskH = m.getHeight();
            // The mask size is recorded first, so maskWidth and maskHeight describe the array
            // returned.
            float[] src = NativeSegmenter.readMaskValues(m);
            float[] out = new float[src.length];
            // Values above 0.02 become 1, the rest 0, written into a new array the caller owns.
            for (int i = 0; i < out.length; i++) out[i] = src[i] > 0.02f ? 1f : 0f;
            return out;
        } finally {
            img.close();
        }
    }

    synchronized int maskWidth() { return maskW; }
    synchronized int maskHeight() { return maskH; }

    /**
     * Close errors are ignored, so the reference is always cleared and a later open can build a
     * new segmenter.
     */
    synchronized void close() {
        if (seg != null) {
            try { seg.close(); } catch (Throwable ignored) {}
            seg = null;
        }
    }
}
