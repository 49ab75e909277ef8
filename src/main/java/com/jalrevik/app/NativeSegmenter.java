/*
 * Runs a MediaPipe image segmenter in video mode over Android bitmaps and turns its output into
 * one float per mask pixel for cutting out a foreground. open builds the segmenter, trying the GPU
 * delegate first when asked and falling back to CPU. segment copies each frame into a reused
 * bitmap, feeds it with a strictly rising timestamp, and reads a confidence or category mask
 * through maskValues. Scratch buffers, the last mask size and text diagnostics are instance state
 * overwritten on each call, with no locking.
 */
package com.jalrevik.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.ByteBufferExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.List;

public final class NativeSegmenter {
    /**
     * Thread count for the XNNPACK CPU delegate, used only when the CPU delegate is built.
     */
    static final int CPU_THREADS = 4;

    private ImageSegmenter segmenter;
    private String modelAsset;
    private boolean gpu;
    /**
     * Last timestamp sent to segmentForVideo; -1 lets the first frame use 0 or anything higher,
     * and close resets it.
     */
    private long lastTs = -1L;

    /**
     * Reused frame bitmap in frameConfig, rebuilt only when the frame size or config changes.
     */
    private Bitmap normBuf;
    private int[] rowBuf;
    /**
     * Shared output of maskValues; categoryAlpha rewrites it in place and segment can return it,
     * so an array segment returned is overwritten by the next call.
     */
    private float[] maskBuf;
    private float[] fgBuf;
    /**
     * Category index per mask pixel from the latest frame whose category read succeeded; it keeps
     * an older frame's indices when the current frame has no category mask or its read fails.
     */
    private byte[] lastCats;
    private boolean wantCats;
    private String lastError;

    private String lastMpError;

    private String lastMaskBufferError;

    private String maskSource;

    private int maskW;
    private int maskH;

    private Bitmap.Config frameConfig = Bitmap.Config.ARGB_8888;

    /**
     * Read only inside create, so a change takes effect at the next open.
     */
    private boolean softMask = false;

    public boolean isGpu() { return gpu; }
    public String lastError() { return lastError; }
    public String lastMpError() { return lastMpError; }
    public String maskSource() { return maskSource; }
    public String maskBufferError() { return lastMaskBufferError; }
    public String model() { return modelAsset; }
    public int maskWidth() { return maskW; }
    public int maskHeight() { return maskH; }

    /**
     * Turning categories off drops the stored indices, so lastCategories returns null rather than
     * an old frame.
     */
    public void wantCategories(boolean on) {
        this.wantCats = on;
        if (!on) lastCats = null;
    }

    public byte[] lastCategories() { return lastCats; }

    /**
     * RGB_565 frames carry no alpha and fewer colour bits; normaliseInto reallocates on the next
     * frame because its config check no longer matches.
     */
    public void useCompactFrames(boolean on) {
        this.frameConfig = on ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
    }

    public boolean compactFrames() { return frameConfig == Bitmap.Config.RGB_565; }

    public String frameFormat() { return compactFrames() ? "RGB_565" : "ARGB_8888"; }

    public void setSoftMask(boolean on) { this.softMask = on; }

    public boolean softMask() { return softMask; }

    public String maskKind() { return softMask ? "confidence" : "category"; }

    /**
     * Any previous segmenter and buffers are released first. With preferGpu, a GPU failure stays
     * in lastError even when the CPU retry succeeds; if both fail, lastError joins both reasons
     * and the CPU error is thrown. Without preferGpu the first failure is logged and rethrown.
     */
    public void open(Context ctx, String assetPath, boolean preferGpu) throws Exception {
        close();
        modelAsset = assetPath;
        lastError = null;

        try {
            segmenter = create(ctx, assetPath, preferGpu);
            gpu = preferGpu;
        } catch (Throwable t) {
            String why = name(t) + " (" + (preferGpu ? "gpu" : "cpu") + "): " + msg(t);
            lastError = why;
            if (!preferGpu) {
                Log.e("CutoutEngine", why, t);
                throw t;
            }
            // GPU failed: fall back to the CPU delegate.
            try {
                segmenter = create(ctx, assetPath, false);
                gpu = false;
            } catch (Throwable t2) {
                lastError = why + " | " + name(t2) + " (cpu): " + msg(t2);
                Log.e("CutoutEngine", lastError, t2);
                throw t2;
            }
        }
    }

    private static String name(Throwable t) { return t.getClass().getSimpleName(); }

    /**
     * Falls back to the cause's text, or the string null, when the throwable has no message.
     */
    private static String msg(Throwable t) {
        String m = t.getMessage();
        return m != null ? m : String.valueOf(t.getCause());
    }

    // One construction attempt for one delegate.
    private ImageSegmenter create(Context ctx, String assetPath, boolean preferGpu) throws Exception {
        // Built on every attempt but passed only when the CPU delegate is chosen.
        BaseOptions.DelegateOptions.CpuOptions cpu =
                BaseOptions.DelegateOptions.CpuOptions.builder()
                        .setNumThreads(CPU_THREADS)
                        .setUseXnnpack(true)
                        .build();
        // Exactly one mask kind is requested: confidence masks when softMask is on, otherwise a
        // category mask.
        ImageSegmenter.ImageSegmenterOptions opts = ImageSegmenter.ImageSegmenterOptions.builder()
                .setBaseOptions(BaseOptions.builder()
                        .setModelAssetPath(assetPath)
                        .setDelegate(preferGpu ? Delegate.GPU : Delegate.CPU)
                        .setDelegateOptions(preferGpu ? BaseOptions.DelegateOptions.GpuOptions.builder().build() : cpu)
                        .build())
                .setRunningMode(RunningMode.VIDEO)
                .setOutputCategoryMask(!softMask)
                .setOutputConfidenceMasks(softMask)
                .setErrorListener(e -> {
                    // Errors MediaPipe reports through the listener are kept for lastMpError and
                    // logged rather than thrown.
                    lastMpError = e == null ? "null" : (e.getClass().getName() + ": " + e.getMessage());
                    Log.e("CutoutEngine", "mp error: " + lastMpError, e);
                })
                .build();
        return ImageSegmenter.createFromOptions(ctx, opts);
    }

    /**
     * Returns one value in 0..1 per mask pixel, maskWidth() by maskHeight(), which need not match
     * the frame size. The array is an internal buffer reused by the next call. Throws
     * IllegalStateException when the engine is not open or no mask can be read.
     */
    public float[] segment(Bitmap source, long preferredTs) {
        if (segmenter == null) throw new IllegalStateException("engine not open");
        Bitmap frame = normaliseInto(source);
        MPImage img = new BitmapImageBuilder(frame).build();
        maskSource = null;
        try {
            // Video mode needs strictly increasing timestamps.
            long ts = preferredTs > lastTs ? preferredTs : lastTs + 1;
            lastTs = ts;

            ImageSegmenterResult res = segmenter.segmentForVideo(img, ts);
            if (res == null) throw new IllegalStateException("no result");

            // Indices are copied to bytes here, before the alpha read below overwrites maskBuf
            // through maskValues.
            if (wantCats) {
                try {
                    if (res.categoryMask().isPresent()) {
                        lastCats = readCategoryIndices(res.categoryMask().get());
                    }
                } catch (RuntimeException ignored) {

                }
            }

            if (res.confidenceMasks().isPresent() && !res.confidenceMasks().get().isEmpty()) {
                try {
                    List<MPImage> maps = res.confidenceMasks().get();
                    float[] alpha = softAlpha(maps);
                    // This replaces the buffer or bitmap note maskValues appended, naming the mask
                    // kind, map count and size.
                    maskSource = "confidence/" + maps.size() + " maps/" + maskW + "x" + maskH;
                    return alpha;
                } catch (RuntimeException e) {

                    // When the confidence maps cannot be read, a category mask, if present, still
                    // gives a hard 0/1 mask and the refusal reason goes into maskSource.
                    String refused = e.getClass().getSimpleName() + ": " + e.getMessage();
                    if (res.categoryMask().isPresent()) {
                        float[] hard = categoryAlpha(res.categoryMask().get());
                        maskSource = "category/" + maskW + "x" + maskH
                                + " (confidence refused: " + refused + ")";
                        return hard;
                    }
                    throw new IllegalStateException("no readable mask: " + refused);
                }
            }
            if (res.categoryMask().isPresent()) {
                float[] hard = categoryAlpha(res.categoryMask().get());
                maskSource = "category/" + maskW + "x" + maskH;
                return hard;
            }
            throw new IllegalStateException("no readable mask");
        } finally {
            img.close();
        }
    }

    /**
     * Copies src one row at a time through an int ARGB row into normBuf, converting any source
     * config to frameConfig. Frames of steady size cost no allocation, and the result is the
     * shared normBuf, not a copy.
     */
    private Bitmap normaliseInto(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();

        if (normBuf == null || normBuf.isRecycled()
                || normBuf.getWidth() != w || normBuf.getHeight() != h
                || normBuf.getConfig() != frameConfig) {
            normBuf = Bitmap.createBitmap(w, h, frameConfig);
            rowBuf = new int[w];
        }
        int[] px = rowBuf;
        for (int row = 0; row < h; row++) {
            src.getPixels(px, 0, w, 0, row, w, 1);

            normBuf.setPixels(px, 0, w, 0, row, w, 1);
        }
        return normBuf;
    }

    /**
     * Same row-by-row conversion as normaliseInto, but into a new bitmap with its own row array,
     * so no instance state is used.
     */
    static Bitmap normalise(Bitmap src, Bitmap.Config cfg) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, cfg);
        int[] px = new int[w];
        for (int row = 0; row < h; row++) {
            src.getPixels(px, 0, w, 0, row, w, 1);
            out.setPixels(px, 0, w, 0, row, w, 1);
        }
        return out;
    }

    /**
     * A single confidence map is returned directly from maskBuf; maps after the first are never
     * read.
     */
    private float[] softAlpha(List<MPImage> maps) {
        float[] bg = maskValues(maps.get(0));
        if (maps.size() == 1) {
            return bg;
        }

        // With several maps the first is background; foreground is its complement.
        int n = bg.length;
        if (fgBuf == null || fgBuf.length != n) fgBuf = new float[n];
        for (int i = 0; i < n; i++) {
            // Clamped to 0..1: background 0.3 gives 0.7, and 1.2 gives 0.
            float a = 1f - bg[i];
            if (a < 0f) a = 0f; else if (a > 1f) a = 1f;
            fgBuf[i] = a;
        }
        return fgBuf;
    }

    /**
     * Rounds each value and clamps it to 0..255, so 3.4 becomes 3 and 300 becomes 255; the new
     * array outlives later reuse of maskBuf.
     */
    private byte[] readCategoryIndices(MPImage mask) {
        float[] idx = maskValues(mask);
        byte[] out = new byte[idx.length];
        for (int i = 0; i < idx.length; i++) {
            float v = idx[i];
            out[i] = (byte) (v < 0 ? 0 : v > 255 ? 255 : Math.round(v));
        }
        return out;
    }

    /**
     * Rewrites maskBuf in place: any value above 0.02 becomes 1, the rest 0, so on the byte path
     * every nonzero category index counts as foreground.
     */
    private float[] categoryAlpha(MPImage mask) {
        float[] alpha = maskValues(mask);
        for (int i = 0; i < alpha.length; i++) {

            alpha[i] = alpha[i] > 0.02f ? 1f : 0f;
        }
        return alpha;
    }

    /**
     * A fresh instance gives the caller its own array and leaves this engine's buffers and mask
     * size untouched.
     */
    static float[] readMaskValues(MPImage mask) {
        return new NativeSegmenter().maskValues(mask);
    }

    /**
     * Sets maskW and maskH from the mask, then tries its raw buffer and picks the layout by byte
     * count. If the buffer is absent or reading it throws, the error is kept and the mask is read
     * as a bitmap instead. Each path appends a note to maskSource.
     */
    private float[] maskValues(MPImage mask) {

        maskW = mask.getWidth();
        maskH = mask.getHeight();
        int n = maskW * maskH;
        if (maskBuf == null || maskBuf.length != n) maskBuf = new float[n];
        float[] a = maskBuf;

        try {
            ByteBuffer b = ByteBufferExtractor.extract(mask);
            if (b != null) {
                int rem = b.remaining();
                maskSource = (maskSource == null ? "" : maskSource + " ")
                        + "buffer/" + rem + "B/" + maskW + "x" + maskH;
                // Example: a 256x256 mask has n 65536, so 262144 bytes are read as floats, 65536
                // as byte indices and 131072 as 16-bit values divided by 65535.
                if (rem == n * 4) {
                    FloatBuffer fb = b.asFloatBuffer();
                    for (int i = 0; i < n; i++) a[i] = fb.get(i);
                    return a;
                }
                if (rem == n) {
                    // One byte a pixel is a category mask: the values are category indices.
                    for (int i = 0; i < n; i++) a[i] = b.get(i) & 0xFF;
                    return a;
                }
                if (rem == n * 2) {
                    ShortBuffer sb = b.asShortBuffer();
                    for (int i = 0; i < n; i++) a[i] = (sb.get(i) & 0xFFFF) / 65535f;
                    return a;
                }
                // Any other size is caught below, which records the reason and falls through to
                // the bitmap path.
                throw new IllegalStateException(
                        "mask buffer is " + rem + " bytes for " + maskW + "x" + maskH);
            }
        } catch (RuntimeException e) {

            lastMaskBufferError = e.getClass().getSimpleName() + ": " + e.getMessage();
        }

        Bitmap m = BitmapExtractor.extract(mask);
        if (m == null) {
            throw new IllegalStateException(
                    "mask bitmap was null for " + maskW + "x" + maskH);
        }
        // The row offsets into maskBuf rely on the bitmap having the mask's size.
        if (m.getWidth() != maskW || m.getHeight() != maskH) {

            throw new IllegalStateException(
                    "mask bitmap " + m.getWidth() + "x" + m.getHeight()
                            + " does not match the image it came from "
                            + maskW + "x" + maskH);
        }
        int[] px = new int[maskW];
        for (int y = 0; y < maskH; y++) {
            m.getPixels(px, 0, maskW, 0, y, maskW, 1);
            int o = y * maskW;
            for (int x = 0; x < maskW; x++) {

                // Only the red channel is read: pixel 0xFF804020 has red 0x80, giving 128/255,
                // about 0.50.
                a[o + x] = ((px[x] >> 16) & 0xFF) / 255f;
            }
        }
        m.recycle();
        maskSource = (maskSource == null ? "" : maskSource + " ")
                + "bitmap/" + maskW + "x" + maskH;
        return a;
    }

    /**
     * Releases the segmenter and frame bitmap, drops scratch arrays and resets the timestamp;
     * diagnostics such as lastError and maskSource are kept.
     */
    public void close() {
        if (segmenter != null) {
            segmenter.close();
            segmenter = null;
        }
        if (normBuf != null) {
            normBuf.recycle();
            normBuf = null;
        }
        rowBuf = null;
        maskBuf = null;
        fgBuf = null;
        lastCats = null;
        lastTs = -1L;
    }
}
