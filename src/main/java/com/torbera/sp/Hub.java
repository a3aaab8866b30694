package com.torbera.sp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Hub'dan alınan verilerin yeri: ayarlar, uygulama listesi ve adresinden okuma. */
final class Hub {
    private static final String KEY_APPS = "apps";

    private Hub() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("hub", Context.MODE_PRIVATE);
    }

    static List<AppEntry> apps(Context c) {
        return AppEntry.parse(prefs(c).getString(KEY_APPS, null));
    }

    /** Listeyi hub'dan yeniler; hub ulaşılamaz ya da liste okunamazsa son iyi liste kalır. */
    static List<AppEntry> fetch(Context c) {
        try {
            String json = get(c, "apps.json");
            if (!AppEntry.parse(json).isEmpty()) prefs(c).edit().putString(KEY_APPS, json).apply();
        } catch (IOException ulasilamadi) {
            // son iyi liste kalır
        }
        return apps(c);
    }

    static String get(Context c, String path) throws IOException {
        return new String(read(c.getString(R.string.hub_url) + path), StandardCharsets.UTF_8);
    }

    static byte[] read(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(10_000);
        con.setReadTimeout(10_000);
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            con.disconnect();
        }
    }
}
