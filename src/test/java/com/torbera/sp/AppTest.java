package com.torbera.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** MainActivity, uygulamanın birleştirdiği hâliyle: pano, açma, kapama, simgeler ve bağlantılar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    static final String APPS = "{'apps':[{'id':'site','name':'Site','url':'https://example.com/'},"
            + "{'id':'docs','name':'Belgeler','url':'https://docs.example.com/'}]}";
    private static final String STATUS = "{'apps':[{'id':'site','badge':2,'updatedAt':" + System.currentTimeMillis()
            + ",'summary':[['Açık iş','4']],'tasks':[{'title':'Kendi sayfası','url':'https://www.example.com/t/1'}]},"
            + "{'id':'docs','tasks':[{'title':'Yabancı sayfa','url':'https://other.org/x','severity':'error'}]}]}";

    private Hubs hub;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (hub != null) hub.stop();
    }

    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Hubs.await(() -> texts().contains("Site"));
        return controller.get();
    }

    private View content() {
        return ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<String> texts() {
        return Hubs.texts(content());
    }

    /** The first view carrying that text, or the tappable view around it. */
    private View tap(String text) {
        for (View v : Hubs.views(content())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                while (!v.isClickable()) v = (View) v.getParent();
                return v;
            }
        }
        throw new AssertionError(text);
    }

    private String shownUrl() {
        return shadowOf((WebView) content()).getLastLoadedUrl();
    }

    @Test
    public void dashboardShowsTheHub() throws Exception {
        hub = new Hubs().put("apps.json", APPS).put("status.json", STATUS);
        start();
        List<String> t = texts();
        assertTrue(t.toString(), t.containsAll(List.of("Belgeler", "2", "YAPILACAKLAR · 2", "Açık iş", "4",
                "güncellendi az önce", "sürüm 1.0")));
        assertTrue(t.indexOf("Yabancı sayfa") < t.indexOf("Kendi sayfası"));
    }

    @Test
    public void unreachableHubThenVersionLineRetries() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300);
        Hubs.await(() -> texts().contains("Durum bilgisi henüz alınmadı."));
        assertTrue(texts().contains("Uygulama listesi alınamadı. İnternet bağlantını kontrol edip en alttaki sürüm satırına dokun."));

        hub = new Hubs().put("apps.json", APPS).put("status.json", STATUS);
        tap("sürüm 1.0").performClick();
        Hubs.await(() -> texts().contains("Site") && texts().contains("Kendi sayfası"));
    }

    @Test
    public void gridAndTasksOpenAppsAndLongPressCloses() throws Exception {
        hub = new Hubs().put("apps.json", APPS).put("status.json", STATUS);
        MainActivity a = start();
        tap("Site").performClick();
        assertEquals("https://example.com/", shownUrl());
        a.onBackPressed();
        assertTrue(a.isOpen("site"));
        assertEquals("Site, 2 bildirim, açık", tap("Site").getContentDescription());

        tap("Kendi sayfası").performClick();
        assertEquals("https://www.example.com/t/1", shownUrl());
        shadowOf((WebView) content()).pushEntryToHistory("https://example.com/");
        shadowOf((WebView) content()).pushEntryToHistory("https://www.example.com/t/1");
        a.onBackPressed();
        assertEquals(1, shadowOf((WebView) content()).getGoBackInvocations());
        a.onBackPressed();
        tap("Yabancı sayfa").performClick();
        assertEquals("https://docs.example.com/", shownUrl());
        a.onBackPressed();

        assertTrue(tap("Site").performLongClick());
        assertFalse(a.isOpen("site"));
        assertEquals("Site, 2 bildirim", tap("Site").getContentDescription());
        assertFalse(tap("Site").performLongClick());
    }

    @Test
    public void downloadedIconReplacesInitials() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/icons.p12")) {
            keys.load(in, "sinamaks".toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        km.init(keys, "sinamaks".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        tm.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsServer icons = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        icons.setHttpsConfigurator(new HttpsConfigurator(ssl));
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_notif.png"));
        icons.createContext("/ok.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        icons.start();
        try {
            String base = "https://127.0.0.1:" + icons.getAddress().getPort();
            hub = new Hubs().put("status.json", STATUS).put("apps.json", APPS
                    .replace("'url':'https://example.com/'", "'url':'https://example.com/','icon':'" + base + "/ok.png'")
                    .replace("'url':'https://docs.example.com/'", "'url':'https://docs.example.com/','icon':'" + base + "/yok.png'"));
            start();
            List<IconView> discs = new ArrayList<>();
            for (View v : Hubs.views(content())) if (v instanceof IconView) discs.add((IconView) v);
            assertNotNull(discs.get(0).bitmap);
            assertNull(discs.get(1).bitmap);
        } finally {
            icons.stop(0);
        }
    }

    @Test
    public void linksStayGoToTheirAppOrLeave() throws Exception {
        hub = new Hubs().put("apps.json", APPS).put("status.json", STATUS);
        MainActivity a = start();
        tap("Site").performClick();
        WebView site = (WebView) content();
        WebViewClient links = shadowOf(site).getWebViewClient();

        assertFalse(links.shouldOverrideUrlLoading(site, "https://www.example.com/a"));
        assertTrue(links.shouldOverrideUrlLoading(site, "https://docs.example.com/b"));
        assertEquals("https://docs.example.com/b", shownUrl());
        assertTrue(links.shouldOverrideUrlLoading(site, "https://other.org/c"));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.org/c", out.getDataString());
    }
}
