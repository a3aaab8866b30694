package com.torbera.sp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hub'ın bildirdiği uygulama durumları; son alınan hâli Hub.prefs içinde saklanır. */
final class Status {
    private static final String KEY = "status";
    private static final String KEY_AT = "status_at";
    /** Bundan eski güncellemeler "güncel değil" sayılır. */
    private static final long STALE_MS = 60 * 60_000L;

    final List<App> apps;
    final long fetchedAt;
    private final String source;

    private Status(String source, long fetchedAt) throws JSONException {
        this.source = source;
        this.fetchedAt = fetchedAt;
        apps = new ArrayList<>();
        JSONArray arr = new JSONObject(source).getJSONArray("apps");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            if (j != null && !j.optString("id", "").isEmpty()) apps.add(new App(j));
        }
    }

    /** 0: durum alınıp saklandı; 1: hub'a ulaşılamadı; 2: yanıt okunamadı. Hatada eski durum kalır. */
    static int refresh(Context c) {
        String json;
        try {
            json = Hub.get(c, "status.json");
            new Status(json, 0);
        } catch (IOException ulasilamadi) {
            return 1;
        } catch (JSONException bozuk) {
            return 2;
        }
        Hub.prefs(c).edit().putString(KEY, json).putLong(KEY_AT, System.currentTimeMillis()).apply();
        return 0;
    }

    static Status cached(Context c) {
        SharedPreferences p = Hub.prefs(c);
        try {
            return new Status(p.getString(KEY, "{\"apps\":[]}"), p.getLong(KEY_AT, 0));
        } catch (JSONException olmaz) {
            throw new IllegalStateException(olmaz); // yalnızca okunabilen durum saklanır
        }
    }

    App get(String id) {
        for (App a : apps) if (a.id.equals(id)) return a;
        return null;
    }

    /** Ağacın çizdiği her şeyle değişir; zaman geçtikçe değişmez. */
    String signature() {
        return (fetchedAt == 0 ? "-" : "+") + source;
    }

    static String age(long updatedAt, long now) {
        long min = (now - updatedAt) / 60_000;
        if (min < 1) return "az önce";
        if (min < 60) return min + " dk önce";
        if (min < 24 * 60) return min / 60 + " sa önce";
        return min / (24 * 60) + " gün önce";
    }

    static final class App {
        final String id;
        final String name;
        final int badge;
        final String health;
        final String headline;
        final List<String[]> summary = new ArrayList<>();
        final List<Task> tasks = new ArrayList<>();
        final long updatedAt;

        private App(JSONObject j) {
            id = j.optString("id");
            name = j.optString("name", id);
            badge = j.optInt("badge", 0);
            health = j.optString("health", "ok");
            headline = j.optString("headline", "");
            updatedAt = j.optLong("updatedAt", 0);
            JSONArray s = j.optJSONArray("summary");
            for (int i = 0; s != null && i < s.length(); i++) {
                JSONArray pair = s.optJSONArray(i);
                if (pair != null) summary.add(new String[] {pair.optString(0, ""), pair.optString(1, "")});
            }
            JSONArray t = j.optJSONArray("tasks");
            for (int i = 0; t != null && i < t.length(); i++) {
                JSONObject o = t.optJSONObject(i);
                if (o != null) tasks.add(new Task(o));
            }
        }

        boolean stale(long now) {
            return now - updatedAt > STALE_MS;
        }
    }

    static final class Task {
        final String title;
        final String url;
        final String severity;

        private Task(JSONObject j) {
            title = j.optString("title", "");
            url = j.optString("url", "");
            severity = j.optString("severity", "info");
        }

        /** Önce hatalar, sonra uyarılar, sonra geri kalanı. */
        int rank() {
            return "error".equals(severity) ? 0 : "warn".equals(severity) ? 1 : 2;
        }
    }
}
