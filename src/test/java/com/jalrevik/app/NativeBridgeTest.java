/*
 * Robolectric tests of NativeBridge's methods, each returning a JSON string. On this host the
 * assertions expect no GPU and no native library, so opening with the GPU falls back to the CPU.
 * Frames are JPEGs with a coloured square on grey. Masks are read as one byte per pixel, row by
 * row. They cover hard and soft masks, category indexes, error replies that echo frame details,
 * diagnostics, and use after close.
 */
package com.jalrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

    /**
     * Path of the model inside the APK's assets.
     */
    static final String MODEL = "native/selfie_multiclass_256x256.tflite";

    private NativeBridge bridge;

    @Before public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same bridge instance the page would call, taken from a real activity's WebView.
        bridge = (NativeBridge) shadowOf(MainActivityTest.webOf(activity)).getJavascriptInterface(MainActivity.BRIDGE);
    }

    /** A 64x48 JPEG frame, base64: a grey background with a coloured square in the middle. */
    static String frame(int colour) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(200, 200, 200));
        Paint p = new Paint();
        p.setColor(colour);
        // The square covers x 20–44 and y 12–36, so (32, 24) is well inside it and (2, 2) is grey.
        c.drawRect(20, 12, 44, 36, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy and blurs edges, so the tests read only the centre and a corner.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The mask's byte at (x, y), 0..255. */
    static int at(JSONObject mask, int x, int y) throws Exception {
        byte[] bytes = Base64.decode(mask.getString("mask"), Base64.NO_WRAP);
        // Row-major: (32, 24) is byte 24 × 64 + 32 = 1568. The & 0xFF turns the signed byte into
        // 0–255.
        return bytes[y * mask.getInt("w") + x] & 0xFF;
    }

    @Test public void theMatteJobOpensOnTheCpuAndMasksTheFrame() throws Exception {
        JSONObject open = new JSONObject(bridge.open(MODEL, true));
        assertTrue(open.toString(), open.getBoolean("ok"));
        // GPU was asked for, but the open succeeds on the CPU and lastError says why.
        assertFalse(open.getBoolean("gpu"));
        assertTrue(open.getString("lastError"), open.getString("lastError").contains("this host has no GPU"));

        JSONObject mask = new JSONObject(bridge.segment(frame(Color.rgb(40, 60, 160)), 1));
        assertTrue(mask.toString(), mask.getBoolean("ok"));
        assertEquals(64, mask.getInt("w"));
        assertEquals(48, mask.getInt("h"));
        assertEquals(255, at(mask, 32, 24));
        assertEquals(0, at(mask, 2, 2));
        assertEquals("category", mask.getString("maskKind"));
    }

    @Test public void maskModeAndCategories() throws Exception {
        bridge.open(MODEL, false);
        // No category mask exists before a frame has been segmented.
        assertEquals("no category mask yet", new JSONObject(bridge.categories()).getString("error"));

        JSONObject soft = new JSONObject(bridge.maskMode(true));
        assertTrue(soft.getBoolean("changed"));
        assertEquals("confidence", soft.getString("kind"));
        // Asking for the mode it already has reports no change.
        assertFalse(new JSONObject(bridge.maskMode(true)).getBoolean("changed"));
        JSONObject softMask = new JSONObject(bridge.segment(frame(Color.rgb(40, 60, 160)), 1));
        assertEquals("confidence", softMask.getString("maskKind"));
        // A confidence mask is soft, so the centre only has to pass 200.
        assertTrue(at(softMask, 32, 24) > 200);

        bridge.wantCategories(true); // drops the soft mask for the hard one
        // wantCategories already switched back to the hard mask, so this call changes nothing.
        assertFalse(new JSONObject(bridge.maskMode(false)).getBoolean("changed"));
        bridge.segment(frame(Color.rgb(20, 20, 20)), 2);
        JSONObject cats = new JSONObject(bridge.categories());
        assertTrue(cats.toString(), cats.getBoolean("ok"));
        byte[] idx = Base64.decode(cats.getString("idx"), Base64.NO_WRAP);
        // Byte 24 × 64 + 32 is the square's centre, which the dark square marks as category 1.
        assertEquals(1, idx[24 * 64 + 32]); // hair: the dark square
        assertEquals(0, idx[0]);
    }

    @Test public void matteErrorPaths() throws Exception {
        JSONObject missing = new JSONObject(bridge.open("native/absent.tflite", true));
        assertFalse(missing.getBoolean("ok"));
        assertTrue(missing.getString("error"), missing.getString("error").contains("native/absent.tflite"));

        bridge.open(MODEL, false);
        String junk = Base64.encodeToString(new byte[] {1, 2, 3, 4}, Base64.NO_WRAP);
        JSONObject bad = new JSONObject(bridge.segment(junk, 5));
        assertFalse(bad.getBoolean("ok"));
        assertTrue(bad.getString("error"), bad.getString("error").contains("frame did not decode: 4 bytes"));
        // The reply echoes the frame: 4 JPEG bytes and the second argument, 5, as ts.
        assertEquals(4, bad.getJSONObject("frame").getInt("jpegBytes"));
        assertEquals(5, bad.getJSONObject("frame").getLong("ts"));
        assertFalse(new JSONObject(bridge.segmentCpu(junk, 6)).getBoolean("ok"));
    }

    @Test public void diagnostics() throws Exception {
        String f = frame(Color.rgb(40, 60, 160));
        JSONObject test = new JSONObject(bridge.testMatte(f, 1));
        assertEquals(48, test.getJSONObject("frame").getInt("h"));
        assertFalse(test.getJSONObject("gpu").getBoolean("gpu"));
        assertTrue(test.getJSONObject("gpu").getBoolean("ok"));
        // The square is 24 × 24 = 576 of 64 × 48 = 3072 pixels, about 18.75 %, so more than 10 %
        // must be foreground.
        assertTrue(test.getJSONObject("cpu").getDouble("fgPercent") > 10);

        JSONObject cpu = new JSONObject(bridge.segmentCpu(f, 1));
        assertTrue(cpu.toString(), cpu.getBoolean("ok"));
        assertEquals(255, at(cpu, 32, 24));

        JSONObject probe = new JSONObject(bridge.probe());
        assertEquals("ok", probe.getString("modelAsset"));
        assertEquals("ok", probe.getString("openCpu"));
        // Opening with the GPU still succeeds, because it falls back to the CPU.
        assertEquals("ok", probe.getString("openGpu")); // fell back to the CPU
        // The host JVM has no native library, so loading it fails with UnsatisfiedLinkError.
        assertTrue(probe.getString("loadLib"), probe.getString("loadLib").startsWith("UnsatisfiedLinkError"));

        bridge.open(MODEL, false);
        bridge.segment(f, 1);
        assertEquals(64, new JSONObject(bridge.info()).getInt("maskW"));
        bridge.close();
        // After close, segmenting fails until the bridge is opened again.
        assertFalse(new JSONObject(bridge.segment(f, 2)).getBoolean("ok"));
    }
}
