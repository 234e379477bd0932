package com.dorvavo.disastersurvival;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test side of the stub store server that the build starts (pom.xml, start-stub-server): points the
 * app's "stub_server" setting at it, reads what it recorded, and runs the main looper until a job is done.
 */
public final class StubServer {

    public static String url() {
        return System.getProperty("stub.server");
    }

    /** Waits for the server to answer, then points the app at it. */
    public static void pointAppAtIt() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                get("/stub/records");
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("stub_server", url()).commit();
    }

    public static String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Runs the main looper (where Volley and AsyncTask deliver), its clock moving on as the wait goes, until
     * done holds, or fails after 30 s.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
