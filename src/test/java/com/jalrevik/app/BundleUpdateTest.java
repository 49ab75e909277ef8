/*
 * Tests the bundle update cycle against a loopback LocalServer: a check stages a bundle and the
 * next launch serves it. Files the bundle lacks fall back to the floor. Refused manifests stage
 * nothing, and a launch that never confirms is rolled back. Each launch is a new BundleStore on
 * the same folder, so all carried state lives on disk.
 */
package com.jalrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleUpdateTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private LocalServer server;
    private File root;
    /**
     * The floor answers "floor:" plus the path, so any read can be traced to the floor or the
     * bundle.
     */
    private final BundleStore.Floor floor = rel -> ("floor:" + rel).getBytes(StandardCharsets.UTF_8);

    @Before public void serve() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the bound one.
        server = new LocalServer(0);
        root = new File(tmp.getRoot(), "bundles");
    }

    @After public void stop() { server.close(); }

    /** A new store on the same folder, as the next launch makes it. */
    private BundleStore launch() {
        BundleStore store = new BundleStore(root);
        store.beginBoot();
        return store;
    }

    /**
     * Values are spliced in unescaped, so they must not contain quotes or backslashes.
     */
    private String manifest(String bundle, int bridge, String path, String sha) {
        return "{\"bundle\": \"" + bundle + "\", \"bridge\": " + bridge
            + ", \"files\": [{\"path\": \"" + path + "\", \"sha256\": \"" + sha + "\"}]}";
    }

    /**
     * Publishes the manifest, then runs one check from a fresh launch and returns the fetcher's
     * status.
     */
    private String check(String manifest) {
        server.put("/b/manifest.json", manifest);
        return new BundleFetcher(launch(), server.url("/b/manifest.json")).checkOnce();
    }

    private String read(BundleStore store, String rel) throws Exception {
        return new String(store.resolve(rel, floor), StandardCharsets.UTF_8);
    }

    @Test public void aServedBundleIsStagedThenServedFromTheNextLaunch() throws Exception {
        String sha = server.put("/b/index.html", "<p>v2</p>");
        BundleStore store = launch();
        String status = new BundleFetcher(store, server.url("/b/manifest.json")).checkOnce();
        // The manifest is not served yet, so the server answers 404 and the check returns null.
        assertNull("no manifest yet", status);

        server.put("/b/manifest.json", manifest("v2", 1, "index.html", sha));
        status = new BundleFetcher(store, server.url("/b/manifest.json")).checkOnce();
        assertEquals("bundle v2 downloaded; it starts on the next launch", status);
        // A staged bundle does not change the store that is already running.
        assertEquals("floor:index.html", read(store, "index.html"));

        BundleStore next = launch();
        assertEquals("v2", next.active());
        assertEquals("<p>v2</p>", read(next, "index.html"));
        // The bundle holds only index.html, so app.js still comes from the floor.
        assertEquals("floor:app.js", read(next, "app.js"));
        assertNull("a held bundle is not fetched again", new BundleFetcher(next, server.url("/b/manifest.json")).checkOnce());
    }

    @Test public void refusedManifestsStageNothing() {
        String sha = server.put("/b/index.html", "<p>v2</p>");
        // The manifest asks for bridge 2; the message reports 1 for this APK.
        assertEquals("bundle v3 needs APK bridge 2; this APK has 1", check(manifest("v3", 2, "index.html", sha)));
        assertFalse(new File(root, "v3.staging").exists());
        assertEquals("bundle v4 names a bad path", check(manifest("v4", 1, "../index.html", sha)));
        File outside = new File(tmp.getRoot(), "outside/keep.txt");
        assertTrue(outside.mkdirs());
        // A bundle id of ../outside would name a folder beside the store; the folder made just
        // above must survive.
        assertEquals("bundle ../outside names a bad path", check(manifest("../outside", 1, "index.html", sha)));
        assertTrue("a bundle id stays inside the store", outside.exists());
        // The checksum is that of one zero byte, which the served page does not match.
        assertEquals("bundle v5 failed its checksum on index.html", check(manifest("v5", 1, "index.html", BundleFetcher.sha256(new byte[1]))));
        assertFalse(new File(root, "v5.staging").exists());
        // Malformed JSON yields null, the same as no manifest, rather than a message.
        assertNull("malformed JSON", check("{\"bundle\": \"v6\", "));
        assertEquals("", launch().active());
    }

    @Test public void aLaunchThatNeverConfirmsIsRolledBack() throws Exception {
        String sha = server.put("/b/index.html", "<p>v2</p>");
        check(manifest("v2", 1, "index.html", sha));
        BundleStore confirmed = launch();
        confirmed.markBootOk();
        assertEquals("v2", confirmed.active());

        String sha3 = server.put("/b/index.html", "<p>v3</p>");
        server.put("/b/manifest.json", manifest("v3", 1, "index.html", sha3));
        new BundleFetcher(confirmed, server.url("/b/manifest.json")).checkOnce();
        // This launch activates v3 but skips markBootOk, just as if the page never finished
        // loading.
        assertEquals("v3", launch().active()); // never confirms
        BundleStore after = launch();
        assertEquals("v2", after.active());
        assertTrue(after.note(), after.note().contains("v3 did not confirm its boot"));
        assertEquals("<p>v2</p>", read(after, "index.html"));
    }
}
