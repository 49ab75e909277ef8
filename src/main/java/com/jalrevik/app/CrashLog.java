package com.jalrevik.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash forensics, all in app-private files under one directory:
 *
 *   - "Run started" sentinel. init() writes a `running` marker; cleanStop() deletes it. If init()
 *     finds it already present, the previous run never stopped cleanly — it died natively, or
 *     Android killed it — and that is recorded as `last-crash.txt` unless a crash is already
 *     recorded there. The two causes cannot be told apart from here.
 *
 *   - Uncaught Java exceptions. crash() writes the throwable, its cause chain, and the
 *     breadcrumbs as `last-crash.txt`.
 *
 *   - Breadcrumbs: a bounded log of recent lines in `breadcrumbs.txt`. Native aborts cannot be
 *     caught from Java, but a breadcrumb trail narrows which call was last in flight.
 */
public final class CrashLog {

    private CrashLog() {}

    private static final int MAX_LINES = 300;

    private static File dir;

    /** Gate a fresh process: record a suspected crash if the last run never stopped cleanly. */
    public static synchronized void init(File root) {
        CrashLog.dir = root;
        if (root != null && !root.isDirectory()) root.mkdirs();
        File marker = new File(root, "running");
        if (marker.isFile()) {
            File crash = new File(root, "last-crash.txt");
            if (!crash.isFile()) {
                write("last-crash.txt", "previous run ended without a clean stop (native crash or kill)\n"
                        + "started " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "\n");
            }
        }
        try {
            new FileOutputStream(marker).close();
        } catch (IOException ignored) {}
    }

    /** Marks the current run as cleanly stopped. */
    public static void cleanStop() {
        if (dir == null) return;
        File marker = new File(dir, "running");
        if (marker.exists()) marker.delete();
    }

    public static void crash(String message, Throwable t) {
        if (dir == null || t == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append("thread: ").append(message).append('\n');
        sb.append("time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
        sb.append("throwable: ").append(t.getClass().getName()).append(": ").append(t.getMessage()).append('\n');
        int depth = 0;
        for (Throwable cur = t; cur != null && depth < 4; cur = cur.getCause(), depth++) {
            sb.append("cause: ").append(cur.getClass().getName()).append(": ").append(cur.getMessage()).append('\n');
            for (StackTraceElement el : cur.getStackTrace()) {
                sb.append("  at ").append(el.toString()).append('\n');
            }
        }
        sb.append("\nbreadcrumbs:\n").append(breadcrumbs());
        write("last-crash.txt", sb.toString());
    }

    public static void breadcrumb(String line) {
        if (dir == null) return;
        String stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        append("breadcrumbs.txt", stamp + "  " + line);
    }

    /** Tail of the breadcrumb log. Always non-throwing. */
    public static synchronized String breadcrumbs() {
        if (dir == null) return "";
        File f = new File(dir, "breadcrumbs.txt");
        if (!f.isFile()) return "";
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            int cap = (int) Math.min(f.length(), 60_000L);
            byte[] buf = new byte[cap];
            raf.seek(Math.max(0, f.length() - cap));
            raf.readFully(buf);
            return new String(buf, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static synchronized String report() {
        if (dir == null) return "";
        StringBuilder sb = new StringBuilder();
        File crash = new File(dir, "last-crash.txt");
        if (crash.isFile()) {
            try {
                byte[] buf = new byte[(int) Math.min(crash.length(), 60_000L)];
                FileInputStream in = new FileInputStream(crash);
                int n = in.read(buf);
                in.close();
                sb.append("=== last crash ===\n").append(new String(buf, 0, Math.max(0, n), "UTF-8")).append('\n');
            } catch (IOException ignored) {}
        }
        String bc = breadcrumbs();
        if (!bc.isEmpty()) sb.append("=== breadcrumbs ===\n").append(bc);
        return sb.toString();
    }

    public static synchronized void clear() {
        if (dir == null) return;
        new File(dir, "last-crash.txt").delete();
        new File(dir, "breadcrumbs.txt").delete();
    }

    private static void write(String name, String content) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException ignored) {}
    }

    private static synchronized void append(String name, String line) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name), true)) {
            out.write((line + "\n").getBytes("UTF-8"));
        } catch (IOException ignored) {}
        File f = new File(dir, name);
        if (f.length() > 120_000) {
            String[] lines = breadcrumbs().split("\n");
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, lines.length - MAX_LINES); i < lines.length; i++) {
                sb.append(lines[i]).append('\n');
            }
            write(name, sb.toString());
        }
    }
}
