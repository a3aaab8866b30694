package com.torbera.sp;

import android.graphics.Color;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppEntry {
    static final int DEFAULT_COLOR = 0xFF4C5BD4;

    final String id;
    final String name;
    final String desc;
    final String url;
    final String host;
    final int color;
    final String icon;
    final List<String> aliases;

    private AppEntry(String id, String name, String desc, String url, String host, int color,
            String icon, List<String> aliases) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.url = url;
        this.host = host;
        this.color = color;
        this.icon = icon;
        this.aliases = Collections.unmodifiableList(aliases);
    }

    String initials() {
        return initials(name);
    }

    /** Kelimelerin (camelCase dahil) baş harflerinden en fazla iki harflik kısaltma; hiç yoksa "?". */
    static String initials(String text) {
        String spaced = text.replaceAll("([a-z])([A-Z])", "$1 $2");
        String[] words = spaced.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty() && out.length() < 2) {
                out.append(Character.toUpperCase(w.charAt(0)));
            }
        }
        return out.length() == 0 ? "?" : out.toString();
    }

    boolean owns(Uri uri) {
        return Rules.ownsHost(httpsHost(uri), host, aliases);
    }

    boolean exact(Uri uri) {
        return Rules.exactHost(httpsHost(uri), host, aliases);
    }

    private static String httpsHost(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            return null;
        }
        return uri.getHost().toLowerCase(Locale.ROOT);
    }

    /** Kaydın görünen alanlarının özeti. */
    String signature() {
        return id + "\u0001" + name + "\u0001" + url + "\u0001" + color + "\u0001" + icon;
    }

    static List<AppEntry> parse(String json) {
        List<AppEntry> list = new ArrayList<>();
        if (json == null) return list;
        try {
            JSONArray arr = new JSONObject(json).getJSONArray("apps");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.optJSONObject(i);
                AppEntry a = j == null ? null : one(j);
                if (a != null) list.add(a);
            }
        } catch (Exception bozuk) {
            list.clear();
        }
        return list;
    }

    /** Geçersiz kayıt listeyi düşürmez; yalnızca atlanır. */
    private static AppEntry one(JSONObject j) {
        String id = j.optString("id", "").trim();
        String url = j.optString("url", "").trim();
        Uri uri = Uri.parse(url);
        if (id.isEmpty() || httpsHost(uri) == null) return null;
        String name = j.optString("name", id).trim();

        int color = DEFAULT_COLOR;
        try {
            color = Color.parseColor(j.optString("color", ""));
        } catch (RuntimeException yok) {
            // bozuk renkte varsayılan kalır
        }

        String icon = j.optString("icon", "").trim();
        if (httpsHost(Uri.parse(icon)) == null) icon = "";

        return new AppEntry(id, name.isEmpty() ? id : name, j.optString("desc", ""), url,
                uri.getHost(), color, icon, hosts(j.optJSONArray("aliases")));
    }

    private static List<String> hosts(JSONArray arr) {
        List<String> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            String h = arr.optString(i, "").trim().toLowerCase(Locale.ROOT);
            if (h.matches("[a-z0-9]([a-z0-9.-]*[a-z0-9])?") && h.contains(".")) out.add(h);
        }
        return out;
    }
}
