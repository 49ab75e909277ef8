package com.jalrevik.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native segmentation engine, exposed to the page through a JavaScript interface.
 * Calls are synchronous and answer with JSON strings; timings ride along for the overlay.
 */
public final class NativeBridge {

  private final NativeSegmenter segmenter = new NativeSegmenter();
  private final Context ctx;

  NativeBridge(Context ctx) { this.ctx = ctx; }

  /** Opens the native model; the page decides whether to offer the engine from the verdict. */
  @JavascriptInterface
  public String open(String model, boolean preferGpu) {
    CrashLog.breadcrumb("open " + model + " gpu=" + preferGpu);
    if (model != null && model.length() > 0) this.lastModel = model;
    JSONObject out = new JSONObject();
    long t0 = System.nanoTime();
    try {
      segmenter.open(ctx, model, preferGpu);
      out.put("ok", true);
      out.put("gpu", segmenter.isGpu());
      out.put("model", segmenter.model());
      out.put("openMs", (System.nanoTime() - t0) / 1_000_000);
      if (segmenter.lastError() != null) out.put("lastError", segmenter.lastError());
    } catch (Throwable t) {
      try {
        out.put("ok", false);
        // The segmenter's own record of the failure is preferred over the throwable.
        String why = segmenter.lastError();
        if (why == null) {
          String msg = t.getMessage();
          why = t.getClass().getSimpleName() + ": " + (msg != null ? msg : t.toString());
        }
        out.put("error", why);
      } catch (Exception ignore) {}
    }
    return out.toString();
  }

  /** Set once the GPU refused a frame and the other frame format served it. */
  private boolean frameFormatSwitched = false;

  /** The model last asked for; reopened when the frame format changes and by the CPU reference. */
  private String lastModel = "native/selfie_multiclass_256x256.tflite";

  /** Segments one JPEG frame, returns the mask as base64 bytes. */
  @JavascriptInterface
  public String segment(String jpegBase64, long timestampMs) {
    CrashLog.breadcrumb("segment ts=" + timestampMs + " b64=" + (jpegBase64 == null ? "null" : jpegBase64.length()));
    JSONObject out = new JSONObject();
    long t0 = System.nanoTime();
    try {
      byte[] jpeg = Base64.decode(jpegBase64, Base64.NO_WRAP);
      Bitmap src = decode(jpeg);
      long tDecode = (System.nanoTime() - t0) / 1_000_000;
      if (src == null) {
        // A frame that does not decode is reported as a failure rather than passed on to the model.
        CrashLog.breadcrumb("decode FAILED " + jpeg.length + " bytes");
        throw new IllegalStateException("frame did not decode: " + jpeg.length + " bytes");
      }
      CrashLog.breadcrumb("decoded " + src.getWidth() + "x" + src.getHeight() + " " + src.getConfig());
      long t1 = System.nanoTime();
      float[] mask;
      try {
        try {
          mask = segmenter.segment(src, timestampMs);
        } catch (RuntimeException e) {
          // A GPU that refuses the frame's buffer size is retried once with the other frame format.
          String msg = String.valueOf(e.getMessage());
          boolean refused = msg.contains("buffer size") || msg.contains("Expected buffer size");
          if (!refused || !segmenter.isGpu()) throw e;
          CrashLog.breadcrumb("gpu refused the frame format, retrying with the other one: " + msg);
          segmenter.useCompactFrames(!segmenter.compactFrames());
          segmenter.open(ctx, lastModel, true);
          mask = segmenter.segment(src, timestampMs);
          frameFormatSwitched = true;
        }
      } catch (Throwable gpuErr) {
        // Any other GPU failure falls back to the CPU.
        if (!segmenter.isGpu()) throw gpuErr;
        String gpuErrStr = describe(segmenter, gpuErr);
        String gpuMpErr = segmenter.lastMpError();
        String loadedModel = segmenter.model();
        // Reopen the model the segmenter actually loaded.
        segmenter.close();
        segmenter.open(ctx, loadedModel, false);
        try {
          mask = segmenter.segment(src, timestampMs);
        } catch (RuntimeException e) {
          String msg = String.valueOf(e.getMessage());
          boolean refused = msg.contains("buffer size") || msg.contains("Expected buffer size");
          if (!refused || !segmenter.isGpu()) throw e;
          CrashLog.breadcrumb("gpu refused the frame format, retrying with the other one: " + msg);
          segmenter.useCompactFrames(!segmenter.compactFrames());
          segmenter.open(ctx, lastModel, true);
          mask = segmenter.segment(src, timestampMs);
          frameFormatSwitched = true;
        }
        CrashLog.breadcrumb("cpu fallback served the frame");
        out.put("fellBack", true);
        out.put("gpuError", gpuErrStr);
        if (gpuMpErr != null) out.put("gpuMpError", gpuMpErr);
      }
      long tModel = (System.nanoTime() - t1) / 1_000_000;
      long t2 = System.nanoTime();
      CrashLog.breadcrumb("mask " + mask.length + " values, " + segmenter.maskSource());
      byte[] bytes = new byte[mask.length];
      for (int i = 0; i < mask.length; i++) {
        int v = Math.round(mask[i] * 255f);
        bytes[i] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
      }
      out.put("ok", true);
      out.put("w", segmenter.maskWidth());
      out.put("h", segmenter.maskHeight());
      out.put("mask", Base64.encodeToString(bytes, Base64.NO_WRAP));
      long tEncode = (System.nanoTime() - t2) / 1_000_000;
      out.put("ms", (System.nanoTime() - t0) / 1_000_000);
      out.put("tDecode", tDecode);
      out.put("tModel", tModel);
      out.put("tEncode", tEncode);
      out.put("maskKind", segmenter.maskKind());
      out.put("threads", NativeSegmenter.CPU_THREADS);
      out.put("gpu", segmenter.isGpu());
      if (segmenter.maskSource() != null) out.put("maskSource", segmenter.maskSource());
      if (segmenter.lastMpError() != null) out.put("mpError", segmenter.lastMpError());
    } catch (Throwable t) {
      // Catch Throwable, not Exception: a missing native .so throws
      // UnsatisfiedLinkError (an Error) the moment segmentation first runs.
      CrashLog.breadcrumb("segment threw " + t.getClass().getName() + ": " + t.getMessage());
      try {
        out.put("ok", false);
        out.put("error", describe(segmenter, t));
        // The frame's observable facts on the wire, so the report names the frame it concerned.
        out.put("frame", frameFacts(jpegBase64, timestampMs));
        if (segmenter.lastMpError() != null) out.put("mpError", segmenter.lastMpError());
      } catch (Exception ignore) {}
    }
    return out.toString();
  }

  /**
   * Runs one frame through a fresh GPU segmenter and a fresh CPU segmenter and reports
   * each result, to check the delivered model and decode on the device.
   */
  @JavascriptInterface
  public String testMatte(String jpegBase64, long timestampMs) {
    JSONObject out = new JSONObject();
    try {
      // The same facts the segment call reports, so the report names the frame it concerned.
      out.put("frame", frameFacts(jpegBase64, timestampMs));
      out.put("gpu", oneFrame(jpegBase64, timestampMs, true));
      out.put("cpu", oneFrame(jpegBase64, timestampMs, false));
    } catch (Throwable t) {
      // Error, not Exception: a dead native library throws UnsatisfiedLinkError and
      // the report must carry it.
      try { out.put("error", t.getClass().getSimpleName() + ": " + t.getMessage()); }
      catch (Exception ignore) {}
    }
    return out.toString();
  }

  private JSONObject oneFrame(String jpegBase64, long timestampMs, boolean preferGpu) {
    JSONObject out = new JSONObject();
    NativeSegmenter s = new NativeSegmenter();
    long t0 = System.nanoTime();
    try {
      byte[] jpeg = Base64.decode(jpegBase64, Base64.NO_WRAP);
      Bitmap src = decode(jpeg);
      if (src == null) throw new IllegalStateException("frame did not decode");
      s.open(ctx, "native/selfie_multiclass_256x256.tflite", preferGpu);
      float[] mask = s.segment(src, timestampMs);
      long fg = 0;
      for (float v : mask) if (v > 0.5f) fg++;
      out.put("ok", true);
      out.put("gpu", s.isGpu());
      out.put("w", s.maskWidth());
      out.put("h", s.maskHeight());
      out.put("maskLen", mask.length);
      out.put("fgPercent", Math.round(1000f * fg / Math.max(1, mask.length)) / 10f);
      if (s.maskSource() != null) out.put("maskSource", s.maskSource());
    } catch (Throwable t) {
      try {
        out.put("ok", false);
        out.put("error", describe(s, t));
        if (s.lastMpError() != null) out.put("mpError", s.lastMpError());
      } catch (Exception ignore) {}
    } finally {
      putQuiet(out, "ms", (System.nanoTime() - t0) / 1_000_000);
      s.close();
    }
    return out;
  }

  /**
   * One bitmap that stays with the bridge: decode reuses it for the next frame of the
   * same size instead of allocating a new one each time.
   */
  private Bitmap decodeBuf;

  private Bitmap decode(byte[] data) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    int need = bounds.outWidth * bounds.outHeight * 4;
    boolean reuse = decodeBuf != null
      && !decodeBuf.isRecycled() && decodeBuf.isMutable()
      && decodeBuf.getWidth() == bounds.outWidth
      && decodeBuf.getHeight() == bounds.outHeight
      && decodeBuf.getAllocationByteCount() >= need;
    if (!reuse) {
      if (decodeBuf != null) { decodeBuf.recycle(); decodeBuf = null; }
    }
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
    opt.inMutable = true;
    if (reuse) opt.inBitmap = decodeBuf;
    Bitmap out;
    try {
      out = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
    } catch (IllegalArgumentException e) {
      // A refused buffer costs one fresh allocation, not a failed frame.
      CrashLog.breadcrumb("inBitmap refused: " + e.getMessage());
      decodeBuf = null;
      BitmapFactory.Options fresh = new BitmapFactory.Options();
      fresh.inPreferredConfig = Bitmap.Config.ARGB_8888;
      out = BitmapFactory.decodeByteArray(data, 0, data.length, fresh);
    }
    if (out != null && out.isMutable()) decodeBuf = out;
    return out;
  }

  /** Puts one value, ignoring a failure to serialize it so the rest of the report survives. */
  private static JSONObject putQuiet(JSONObject o, String k, long v) {
    try { o.put(k, v); } catch (Exception ignore) {}
    return o;
  }

  // Reports what can be read of a frame; a failure is reported in its own field
  // instead of escaping to the caller.
  private static JSONObject frameFacts(String base64, long timestampMs) {
    JSONObject f = new JSONObject();
    try {
      byte[] jpeg = Base64.decode(base64, Base64.NO_WRAP);
      f.put("b64Chars", base64.length());
      f.put("jpegBytes", jpeg.length);
      f.put("ts", timestampMs);
      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
      f.put("w", o.outWidth);
      f.put("h", o.outHeight);
      f.put("mime", o.outMimeType);
    } catch (Throwable t) {
      // The fact of the frame being unreadable is the thing to report.
      try { f.put("error", t.getClass().getSimpleName() + ": " + t.getMessage()); }
      catch (Exception ignore) {}
    }
    return f;
  }

  /**
   * The segmenter's recorded last error joined with the throwable, so a report shows both.
   */
  private static String describe(NativeSegmenter seg, Throwable t) {
    String msg = t.getClass().getName() + ": " + t.getMessage();
    String last = seg != null ? seg.lastError() : null;
    return last != null && !last.isEmpty() ? last + " | " + msg : msg;
  }

  /**
   * Reports which native pieces are present and loadable, so a missing engine can
   * be told apart from a working engine that raised. An UnsatisfiedLinkError from
   * System.loadLibrary here is itself the diagnostic.
   */
  @JavascriptInterface
  public String probe() {
    JSONObject out = new JSONObject();
    try {
      out.put("abis", new JSONArray(Arrays.asList(Build.SUPPORTED_ABIS)));
      String libDir = ctx.getApplicationInfo().nativeLibraryDir;
      out.put("libDir", libDir);
      File jni = new File(libDir, "libmediapipe_tasks_jni.so");
      out.put("libPresent", jni.exists());
      out.put("libSize", jni.exists() ? jni.length() : -1);
      try { System.loadLibrary("mediapipe_tasks_jni"); out.put("loadLib", "ok"); }
      catch (Throwable t) { out.put("loadLib", t.getClass().getSimpleName() + ": " + t.getMessage()); }
      try {
        InputStream is = ctx.getAssets().open("native/selfie_multiclass_256x256.tflite");
        out.put("modelAsset", "ok"); out.put("modelBytes", is.available()); is.close();
      } catch (Throwable t) {
        out.put("modelAsset", t.getClass().getSimpleName() + ": " + t.getMessage());
      }
      try {
        NativeSegmenter s = new NativeSegmenter();
        s.open(ctx, "native/selfie_multiclass_256x256.tflite", true);
        out.put("openGpu", "ok"); s.close();
      } catch (Throwable t) {
        out.put("openGpu", t.getClass().getSimpleName() + ": " + t.getMessage());
      }
      try {
        NativeSegmenter s = new NativeSegmenter();
        s.open(ctx, "native/selfie_multiclass_256x256.tflite", false);
        out.put("openCpu", "ok"); s.close();
      } catch (Throwable t) {
        out.put("openCpu", t.getClass().getSimpleName() + ": " + t.getMessage());
      }
    } catch (Throwable t) {
      try { out.put("probeError", t.getClass().getSimpleName() + ": " + t.getMessage()); } catch (Exception ignore) {}
    }
    return out.toString();
  }

  // The CPU reference: a second segmenter, separate from [segmenter] so the page can score
  // the GPU frame it is drawing against the CPU's answer for the same frame.
  private final NativeSegmenter cpuSeg = new NativeSegmenter();
  private boolean cpuSegOpen = false;

  /**
   * Segments one frame through the CPU and returns the mask as base64 bytes, so the
   * page can put it next to the GPU one.
   */
  @JavascriptInterface
  public String segmentCpu(String jpegBase64, long timestampMs) {
    JSONObject out = new JSONObject();
    NativeSegmenter cpu = cpuSeg;
    try {
      byte[] jpeg = Base64.decode(jpegBase64, Base64.NO_WRAP);
      Bitmap src = decode(jpeg);
      if (src == null) throw new IllegalStateException("frame did not decode");
      if (!cpuSegOpen || !lastModel.equals(cpu.model())) { cpu.open(ctx, lastModel, false); cpuSegOpen = true; }
      float[] mask = cpu.segment(src, timestampMs);
      out.put("ok", true);
      out.put("w", cpu.maskWidth());
      out.put("h", cpu.maskHeight());
      // The mask as bytes, in the same shape as the GPU answer, so the page can compare
      // the two runtimes pixel for pixel.
      byte[] bytes = new byte[mask.length];
      for (int i = 0; i < mask.length; i++) {
        int v = Math.round(mask[i] * 255f);
        bytes[i] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
      }
      out.put("mask", Base64.encodeToString(bytes, Base64.NO_WRAP));
      out.put("gpu", cpu.isGpu());
      if (cpu.lastMpError() != null) out.put("mpError", cpu.lastMpError());
    } catch (Throwable t) {
      try {
        out.put("ok", false);
        out.put("error", cpu.lastError() != null ? cpu.lastError()
          : t.getClass().getSimpleName() + ": " + t.getMessage());
        if (cpu.lastMpError() != null) out.put("mpError", cpu.lastMpError());
      } catch (Exception ignore) {}
    }
    return out.toString();
  }

  @JavascriptInterface
  public void close() {
    segmenter.close();
    cpuSeg.close();
    cpuSegOpen = false;
    if (decodeBuf != null) { decodeBuf.recycle(); decodeBuf = null; }
  }

  /**
   * Switches between the soft and the hard mask, reopening the model when one is loaded.
   */
  @JavascriptInterface
  public String maskMode(boolean softMask) {
    JSONObject out = new JSONObject();
    try {
      // Nothing to do when the mode is unchanged; the model is not reopened.
      if (segmenter.softMask() == softMask) {
        out.put("ok", true).put("changed", false).put("kind", segmenter.maskKind());
        return out.toString();
      }
      // A loaded model is reopened so the new mode takes effect.
      boolean wasOpen = segmenter.model() != null;
      boolean gpu = segmenter.isGpu();
      segmenter.setSoftMask(softMask);
      if (wasOpen) segmenter.open(ctx, segmenter.model(), gpu);
      out.put("ok", true).put("changed", true).put("kind", segmenter.maskKind());
    } catch (Throwable t) {
      try { out.put("ok", false).put("error", String.valueOf(t.getMessage())); } catch (Exception ignore) {}
    }
    return out.toString();
  }

  // The interactive-tap runtime, separate from the matte segmenter.
  private final NativeTapSegmenter tap = new NativeTapSegmenter();

  /** Availability status for the downloadable dependency. */
  @JavascriptInterface
  public String tapStatus() {
    try { return tap.status(ctx); } catch (Throwable t) {
      return "{\"present\":false,\"error\":\"status failed\"}";
    }
  }

  /** Downloads the dependency from an https url. */
  @JavascriptInterface
  public String tapDownload(String url) {
    try {
      if (url == null || !url.startsWith("https://")) {
        return "{\"ok\":false,\"error\":\"refused a non-https url\"}";
      }
      tap.download(ctx, url);
      return "{\"ok\":true}";
    } catch (Throwable t) {
      return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(t.getMessage())) + "}";
    }
  }

  /** Segments one tapped person: {w,h,mask:base64 8-bit}. */
  @JavascriptInterface
  public String tapSegment(String jpegBase64, float nx, float ny) {
    JSONObject out = new JSONObject();
    try {
      byte[] jpeg = Base64.decode(jpegBase64, Base64.DEFAULT);
      Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
      if (bmp == null) throw new IllegalStateException("the frame did not decode");
      // Hand the tap segmenter a normalised ARGB_8888 frame rather than whatever the decoder produced.
      bmp = NativeSegmenter.normalise(bmp, Bitmap.Config.ARGB_8888);
      float[] mask = tap.segmentAt(ctx, bmp, nx, ny);
      byte[] bytes = new byte[mask.length];
      for (int i = 0; i < mask.length; i++) bytes[i] = (byte)(mask[i] > 0.5f ? 255 : 0);
      out.put("ok", true).put("w", tap.maskWidth()).put("h", tap.maskHeight())
         .put("mask", Base64.encodeToString(bytes, Base64.NO_WRAP));
    } catch (Throwable t) {
      // A failed tap returns an error instead of throwing into the page.
      CrashLog.breadcrumb("tapSegment threw " + t.getClass().getName() + ": " + t.getMessage());
      try { out.put("ok", false).put("error", String.valueOf(t.getMessage())); } catch (Throwable ignore) {}
    }
    return out.toString();
  }

  /**
   * Starts or stops filling the category mask on each mask request.
   */
  @JavascriptInterface
  public String wantCategories(boolean on) {
    // Categories come with the hard mask, so turning them on drops the soft mask first.
    if (on && segmenter.softMask()) {
      try {
        String mode = maskMode(false);
        if (!new JSONObject(mode).getBoolean("ok")) return mode;
      } catch (Throwable ignore) {}
    }
    segmenter.wantCategories(on);
    return "{\"ok\":" + on + "}";
  }

  /** The category mask the last mask request filled in, or an error naming why not. */
  @JavascriptInterface
  public String categories() {
    JSONObject out = new JSONObject();
    try {
      byte[] idx = segmenter.lastCategories();
      if (idx == null) {
        out.put("ok", false).put("error", "no category mask yet");
        return out.toString();
      }
      // One byte a pixel, base64 rather than a flat array, to keep the report short.
      out.put("ok", true).put("w", segmenter.maskWidth()).put("h", segmenter.maskHeight())
         .put("idx", Base64.encodeToString(idx, Base64.NO_WRAP));
    } catch (Throwable t) {
      CrashLog.breadcrumb("categories threw " + t.getClass().getName() + ": " + t.getMessage());
      try { out.put("ok", false).put("error", String.valueOf(t.getMessage())); } catch (Throwable ignore) {}
    }
    return out.toString();
  }

  @JavascriptInterface
  public String info() {
    JSONObject o = new JSONObject();
    try {
      o.put("gpu", segmenter.isGpu());
      o.put("model", segmenter.model());
      o.put("maskW", segmenter.maskWidth());
      o.put("maskH", segmenter.maskHeight());
    } catch (Exception ignore) {}
    return o.toString();
  }
}
