package com.jalrevik.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

/**
 * Fetches the newest web bundle named by a manifest URL into the BundleStore staging area.
 *
 * manifest.json shape (extra keys are ignored):
 *   { "bundle": "<id>", "bridge": 1, "base": "https://bundles.example/path/",
 *     "files": [ { "path": "index.html", "sha256": "…" }, … ] }
 *
 * When "base" is missing, files are fetched relative to the manifest's own folder. A manifest
 * naming a newer bridge than this APK's is reported and never fetched. checkOnce() changes nothing
 * the current boot uses: files land in the staging dir, BundleStore.stage() moves them into place,
 * and BundleStore.beginBoot() activates the bundle on the next launch.
 */
public final class BundleFetcher {

    /** The bridge band of this APK. */
    public static final int APK_BRIDGE = 1;

    private final String manifestUrl;
    private final BundleStore store;
    private final int apkBridge;

    public BundleFetcher(BundleStore store, String manifestUrl) {
        this(store, manifestUrl, APK_BRIDGE);
    }

    public BundleFetcher(BundleStore store, String manifestUrl, int apkBridge) {
        this.store = store;
        this.manifestUrl = manifestUrl;
        this.apkBridge = apkBridge;
    }

    /**
     * One check. Blocking; call from a background thread. Returns a one-line status that may be
     * shown in the UI, or null when there is nothing to report or the check failed. Never throws
     * and never affects the bundle currently in use.
     */
    public String checkOnce() {
        try {
            String manifestText = new String(get(manifestUrl), "UTF-8");
            Map<String, Object> manifest = MiniJson.asObject(MiniJson.parse(manifestText));

            String bundle = str(manifest.get("bundle"));
            if (bundle.isEmpty()) return null;
            // The id names folders under the store root, so it must be one plain name.
            if (bundle.equals(".") || bundle.contains("..") || bundle.contains("/") || bundle.contains("\\")) {
                return "bundle " + bundle + " names a bad path";
            }

            // Never re-fetch a bundle we already hold.
            if (bundle.equals(store.active()) || bundle.equals(store.staged())) return null;

            String base = str(manifest.get("base"));
            if (base.isEmpty()) base = manifestUrl.substring(0, manifestUrl.lastIndexOf('/') + 1);

            // Bridge gate: a bundle that needs a newer APK bridge is not fetched.
            int bridge = (int) num(manifest.get("bridge"), apkBridge);
            if (bridge > apkBridge) {
                return "bundle " + bundle + " needs APK bridge " + bridge + "; this APK has " + apkBridge;
            }

            Object filesValue = manifest.get("files");
            if (!(filesValue instanceof List) || ((List<Object>) filesValue).isEmpty()) return null;

            File staging = store.stagingDir(bundle);
            BundleStore.deleteTree(staging); // a half-written earlier attempt is garbage
            if (!staging.mkdirs()) return "could not create a staging folder for " + bundle;

            for (Object entryValue : (List<Object>) filesValue) {
                Map<String, Object> entry = MiniJson.asObject(entryValue);
                String path = str(entry.get("path"));
                String sha = str(entry.get("sha256")).toLowerCase();
                if (path.isEmpty() || path.contains("..")) {
                    BundleStore.deleteTree(staging);
                    return "bundle " + bundle + " names a bad path";
                }
                byte[] bytes = get(base + path);
                String got = sha256(bytes);
                if (!sha.isEmpty() && !sha.equals(got)) {
                    BundleStore.deleteTree(staging);
                    return "bundle " + bundle + " failed its checksum on " + path;
                }
                File out = new File(staging, path);
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    BundleStore.deleteTree(staging);
                    return "could not create " + parent;
                }
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(bytes);
                }
            }
            return store.stage(bundle, bridge, apkBridge)
                ? "bundle " + bundle + " downloaded; it starts on the next launch"
                : "bundle " + bundle + " was not installed";
        } catch (Throwable t) {
            return null;
        }
    }

    // ── internals ───────────────────────────────────────────────────────────

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    private static long num(Object o, long fallback) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return Long.parseLong(String.valueOf(o)); } catch (Exception e) { return fallback; }
    }

    /** SHA-256 as lowercase hex — the format the manifest's checksums use. */
    static String sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("cache-control", "no-cache");
            int status = conn.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status + " for " + url);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
