package com.torbera.sp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Testlerin hub'ı: hub_url'deki porttan files içindekileri sunar; ayrıca ekran yardımcıları. */
final class Hubs {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    Hubs() throws IOException {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.hub_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath().substring(1));
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            ex.close();
        });
        server.start();
    }

    Hubs put(String path, String json) {
        files.put(path, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        return this;
    }

    void stop() {
        server.stop(0);
    }

    /** The view and all below it, in drawing order. */
    static List<View> views(View v) {
        List<View> out = new ArrayList<>(List.of(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (View x : views(v)) if (x instanceof TextView) out.add(((TextView) x).getText().toString());
        return out;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("beklenen durum gelmedi");
    }
}
