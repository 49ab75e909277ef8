/*
 * Starts the app: sets up crash recording, begins a bundle boot, then shows a WebView with the
 * NativeBridge. Requests under BASE are answered by BundleStore.resolve, with the APK's assets as
 * the fallback. The boot is confirmed when the page finishes loading. A background thread checks
 * the manifest URL once per start, and onDestroy records a clean stop.
 */
package com.jalrevik.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * The app's start: crash forensics first, then the bundle boot, then the page in a WebView whose
 * own URLs are served from the active bundle over the APK's assets, with the native bridge.
 */
public final class MainActivity extends Activity {

    /** The app's own origin; the WebView never reaches the network for it. */
    static final String BASE = "https://app.local/";

    /** Name of the bridge object on the page's window. */
    static final String BRIDGE = "NativeBridge";

    /**
     * Assigned in onCreate before the WebView exists; the request interceptor, onPageFinished and
     * the update thread all use this one instance.
     */
    private BundleStore store;

    /** The floor: the APK's packaged assets. */
    private final BundleStore.Floor assets = relative -> {
        // Reads the whole asset into memory; a missing asset makes open throw IOException, which
        // the interceptor answers with a 404.
        try (InputStream in = getAssets().open(relative)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before the handler below is installed, so a crash during the rest of onCreate can
        // already be written.
        CrashLog.init(new File(getFilesDir(), "crash"));
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records the crash, then hands the same throwable to the handler installed before, so the
        // platform's own handling still runs; with none, the crash is only recorded.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            CrashLog.crash(thread.getName(), e);
            if (previous != null) previous.uncaughtException(thread, e);
        });

        store = new BundleStore(new File(getFilesDir(), "bundles"));
        // The boot stays unconfirmed until onPageFinished calls markBootOk; a launch that never
        // gets there is rolled back on a later one.
        store.beginBoot();
        CrashLog.breadcrumb("boot: " + store.note());

        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new NativeBridge(this), BRIDGE);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Other origins get null, so the WebView fetches them itself.
                if (!url.startsWith(BASE)) return null;
                String path = url.substring(BASE.length()).replaceAll("[?#].*", "");
                try {
                    byte[] body = store.resolve(path, assets);
                    String mime = URLConnection.guessContentTypeFromName(path);
                    // The type is guessed from the extension; unknown ones go out as
                    // application/octet-stream.
                    return new WebResourceResponse(mime != null ? mime : "application/octet-stream",
                        "UTF-8", new ByteArrayInputStream(body));
                } catch (IOException e) {
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
                        new ByteArrayInputStream(new byte[0]));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                store.markBootOk();
            }
        });
        setContentView(web);
        web.loadUrl(BASE + "index.html");

        String manifestUrl = getString(R.string.bundle_manifest_url);
        // Android forbids network calls on the main thread, so the check runs here and only the
        // toast is posted back; a null status shows nothing.
        new Thread(() -> {
            String status = new BundleFetcher(store, manifestUrl).checkOnce();
            if (status != null) runOnUiThread(() -> Toast.makeText(this, status, Toast.LENGTH_LONG).show());
        }, "bundle-check").start();
    }

    @Override
    protected void onDestroy() {
        // Recorded before teardown so the next start counts this run as cleanly stopped.
        CrashLog.cleanStop();
        super.onDestroy();
    }
}
