/*
 * Robolectric tests of MainActivity's WebView wiring. They check the loaded URL, that scripts are
 * on and the bridge is present, and how the interceptor answers own paths, missing paths and
 * foreign URLs. They check that onPageFinished confirms the boot on disk. An end-to-end case
 * serves a bundle on the configured manifest URL's port and checks that the next launch serves it.
 */
package com.jalrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView webOf(MainActivity activity) {
        // setContentView made the WebView the content frame's only child, so it is child 0.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the WebView would be given for one of the app's URLs. */
    static String fetch(WebView web, String path) throws Exception {
        // The URL always starts with BASE, so the client answers with a response and never null.
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, MainActivity.BASE + path);
        // Flattens a response to one string, for example "text/html <p>…</p>", or "404 text/plain
        // " for a miss.
        return (r.getStatusCode() == 404 ? "404 " : "") + r.getMimeType() + " " + new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void theStartServesThePageFromTheAssetsAndConfirmsTheBoot() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = webOf(activity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(MainActivity.BASE + "index.html", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface(MainActivity.BRIDGE) instanceof NativeBridge);

        assertTrue(fetch(web, "index.html").startsWith("text/html <!doctype html>"));
        assertTrue(fetch(web, "missing.js").startsWith("404 "));
        WebViewClient client = shadow.getWebViewClient();
        assertNull(client.shouldInterceptRequest(web, "https://elsewhere.example/x.js"));

        // A store built on the same folder, without beginBoot, reads what the running boot has
        // persisted.
        BundleStore store = new BundleStore(new File(activity.getFilesDir(), "bundles"));
        assertEquals("", store.note());
        client.onPageFinished(web, shadow.getLastLoadedUrl());
        // The note, read from disk, changes only after onPageFinished.
        assertEquals("bundle bundled assets booted", new BundleStore(new File(activity.getFilesDir(), "bundles")).note());
    }

    @Test public void aBundleAtTheManifestUrlIsShownThenServedAfterTheNextLaunch() throws Exception {
        URL manifest = new URL(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.bundle_manifest_url));
        // Bound to the configured URL's port, so the fetch started in onCreate reaches this
        // server.
        try (LocalServer server = new LocalServer(manifest.getPort())) {
            String sha = server.put("/index.html", "<p>from the bundle</p>");
            // This manifest omits "bridge", and the check still accepts it.
            server.put(manifest.getPath(), "{\"bundle\": \"b7\", \"files\": [{\"path\": \"index.html\", \"sha256\": \"" + sha + "\"}]}");
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            // The fetch runs on its own thread; this polls for up to 200 × 50 ms = 10 s, idling
            // the main looper so the posted toast can show.
            for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("bundle b7 downloaded; it starts on the next launch", ShadowToast.getTextOfLatestToast());

            WebView web = webOf(Robolectric.buildActivity(MainActivity.class).setup().get());
            assertEquals("text/html <p>from the bundle</p>", fetch(web, "index.html"));
        }
    }
}
