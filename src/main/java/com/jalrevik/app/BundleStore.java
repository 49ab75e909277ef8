package com.jalrevik.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * App-private bundle storage with staging, rollback and a floor of packaged assets.
 *
 * Layout under the root dir:
 *
 *   state.properties        active, previous, staged, pending, note
 *   <id>/                   an installed bundle
 *   <id>.staging/           a bundle being downloaded
 *
 * Lifecycle:
 *
 *   beginBoot()  reverts to the previous bundle when the last boot never confirmed a pending one,
 *       then activates a staged bundle (previous ← active, active ← staged) and marks the active
 *       bundle pending. A new bundle therefore gets one boot to confirm itself.
 *   markBootOk() clears pending.
 *
 * resolve() prefers a non-empty file from the active bundle and falls through to the Floor for
 * anything the bundle does not ship.
 */
public final class BundleStore {

    /** Fallback file provider — the APK's packaged assets. */
    public interface Floor {
        byte[] read(String relative) throws IOException;
    }

    private final File root;
    private final File stateFile;
    private final Properties state = new Properties();

    public BundleStore(File root) {
        this.root = root;
        this.stateFile = new File(root, "state.properties");
        if (!root.isDirectory()) root.mkdirs();
        load();
    }

    // ── state ───────────────────────────────────────────────────────────────

    private void load() {
        if (!stateFile.isFile()) return;
        try (InputStream in = new FileInputStream(stateFile)) {
            state.load(in);
        } catch (IOException ignored) {}
    }

    private void save() {
        try (OutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, "cutout web bundle");
        } catch (IOException ignored) {}
    }

    private String get(String key) {
        String v = state.getProperty(key);
        return v == null ? "" : v;
    }

    public String active()  { return get("active"); }
    public String note()    { return get("note"); }
    public String pending() { return get("pending"); }
    public String staged()  { return get("staged"); }

    /** Directory for a bundle id (may not exist). */
    public File dirFor(String bundle) { return new File(root, bundle); }

    /** Staging directory a downloader should write into (may not exist). */
    public File stagingDir(String bundle) { return new File(root, bundle + ".staging"); }

    // ── boot lifecycle ──────────────────────────────────────────────────────

    /** Activation and rollback decision; call once per launch. */
    public synchronized void beginBoot() {
        String note = get("note");

        // A bundle still marked pending here was never confirmed by a completed boot.
        String pending = get("pending");
        if (!pending.isEmpty()) {
            String previous = get("previous");
            note = "bundle " + pending + " " + (dirFor(pending).isDirectory() ? "did not confirm its boot" : "disappeared from storage")
                 + "; reverted to " + (previous.isEmpty() ? "the bundled assets" : previous);
            state.setProperty("active", previous);
            state.setProperty("previous", "");
            state.setProperty("pending", "");
        }

        // Activate a staged bundle for this boot.
        String staged = get("staged");
        if (!staged.isEmpty()) {
            if (dirFor(staged).isDirectory()) {
                state.setProperty("previous", get("active"));
                state.setProperty("active", staged);
                note = "activated " + staged + " on this launch";
            } else {
                note = "staged bundle " + staged + " was missing its files; kept " + (get("active").isEmpty() ? "the bundled assets" : get("active"));
            }
            state.setProperty("staged", "");
        }

        // A vanished active directory degrades to the floor instead of failing every resolve().
        String active = get("active");
        if (!active.isEmpty() && !dirFor(active).isDirectory()) {
            note = "bundle " + active + " is gone from storage; using the bundled assets";
            state.setProperty("active", "");
        }

        if (!get("active").isEmpty()) state.setProperty("pending", get("active"));
        state.setProperty("note", note);
        save();
    }

    /** Serve a file: a non-empty file from the active bundle, otherwise the floor's. */
    public byte[] resolve(String relative, Floor floor) throws IOException {
        String active = get("active");
        if (!active.isEmpty()) {
            File f = new File(dirFor(active), relative);
            if (f.isFile() && f.length() > 0) return readFile(f);
        }
        return floor.read(relative);
    }

    /** Confirms that the current boot succeeded. */
    public synchronized void markBootOk() {
        String active = get("active");
        state.setProperty("pending", "");
        state.setProperty("note", "bundle " + (active.isEmpty() ? "bundled assets" : active) + " booted");
        save();
    }

    /**
     * Stage a fully downloaded + verified bundle (staging dir already populated) as the one to
     * activate on the next launch. Returns false when the bridge rule refuses it or it cannot be
     * moved into place.
     */
    public synchronized boolean stage(String bundle, int bridge, int apkBridge) {
        if (bundle == null || bundle.isEmpty()) return false;
        if (bridge > apkBridge) {
            state.setProperty("note", "bundle " + bundle + " needs APK bridge " + bridge
                + "; this APK has " + apkBridge + ", so it was not installed");
            save();
            return false;
        }
        File staging = stagingDir(bundle);
        if (!staging.isDirectory()) return false;
        File target = dirFor(bundle);
        deleteTree(target);
        if (!staging.renameTo(target)) {
            state.setProperty("note", "could not move bundle " + bundle + " into place");
            save();
            return false;
        }
        state.setProperty("staged", bundle);
        state.setProperty("note", "bundle " + bundle + " downloaded; it starts on the next launch");
        save();
        return true;
    }

    // ── internals ───────────────────────────────────────────────────────────

    private static byte[] readFile(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
