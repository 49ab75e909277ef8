/*
 * Tests the tap-to-cut path end to end. Before any download, tapStatus is not present, tapSegment
 * refuses, and a plain http URL is refused. The model is then served by a loopback HTTPS server
 * with a new self-signed certificate and fetched in the background while tapStatus is polled.
 * Afterwards a tap in the middle cuts the square and a tap near the corner cuts the background.
 */
package com.jalrevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapToCutTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A loopback HTTPS server with a new self-signed certificate, trusted by this JVM's HTTPS clients. */
    private HttpsServer serveModel(byte[] model) throws Exception {
        // The keystore lives in the temporary folder, which the rule deletes after the test.
        File store = new File(tmp.getRoot(), "tls.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
            .inheritIO().start();
        // A non-zero exit means no keystore was made, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same keystore, so a client on this context accepts the server's own
        // certificate.
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/magic_touch.tflite", ex -> {
            ex.sendResponseHeaders(200, model.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(model); }
        });
        server.start();
        // This default is global to the JVM; it is saved beforehand and restored in finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return server;
    }

    @Test public void theTapJobDownloadsTheModelThenCutsTheTappedRegion() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeBridge bridge = (NativeBridge) shadowOf(MainActivityTest.webOf(activity)).getJavascriptInterface(MainActivity.BRIDGE);
        String frame = NativeBridgeTest.frame(Color.rgb(200, 40, 40));
        assertFalse(new JSONObject(bridge.tapStatus()).getBoolean("present"));
        assertEquals("the model is not downloaded yet", new JSONObject(bridge.tapSegment(frame, 0.5f, 0.5f)).getString("error"));
        // The http URL names no port and nothing listens there, so the refusal must come before
        // any connection.
        assertEquals("refused a non-https url", new JSONObject(bridge.tapDownload("http://localhost/magic_touch.tflite")).getString("error"));

        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // 4096 zero bytes; only the saved size is checked against them.
        HttpsServer server = serveModel(new byte[4096]);
        try {
            String url = "https://localhost:" + server.getAddress().getPort() + "/magic_touch.tflite";
            // The download goes on in the background; ok only means it was accepted.
            assertTrue(new JSONObject(bridge.tapDownload(url)).getBoolean("ok"));
            JSONObject status = new JSONObject(bridge.tapStatus());
            // Polls for up to 200 × 50 ms = 10 s, stopping early once done is set or an error
            // appears.
            for (int i = 0; i < 200 && !status.getBoolean("done") && status.isNull("error"); i++) {
                Thread.sleep(50);
                status = new JSONObject(bridge.tapStatus());
            }
            assertTrue(status.toString(), status.getBoolean("present"));
            assertEquals(4096, new File(activity.getFilesDir(), "magic_touch.tflite").length());
        } finally {
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
        }

        // The server is already stopped, so the cut uses the saved file and no network.
        JSONObject mask = new JSONObject(bridge.tapSegment(frame, 0.5f, 0.5f));
        assertTrue(mask.toString(), mask.getBoolean("ok"));
        assertEquals(255, NativeBridgeTest.at(mask, 32, 24));
        assertEquals(0, NativeBridgeTest.at(mask, 2, 2));
        // A tap at 0.02, 0.02 lands in the grey margin, so the mask is expected to flip: the
        // background is 255 and the square 0.
        JSONObject background = new JSONObject(bridge.tapSegment(frame, 0.02f, 0.02f));
        assertEquals(0, NativeBridgeTest.at(background, 32, 24));
        assertEquals(255, NativeBridgeTest.at(background, 2, 2));
    }
}
