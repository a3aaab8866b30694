package com.torbera.sp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Uygulama simgeleri: her adres bir kez indirilir; inemeyen uygulama baş harflerinde kalır. */
final class Icons {
    private static final Map<String, Bitmap> KEPT = new ConcurrentHashMap<>();
    private static final Set<String> TRIED = ConcurrentHashMap.newKeySet();

    private Icons() {}

    static void load(Context c, List<AppEntry> apps, Runnable arrived) {
        boolean any = false;
        for (AppEntry a : apps) {
            if (a.icon.isEmpty() || !TRIED.add(a.icon)) continue;
            try {
                byte[] data = Hub.read(a.icon);
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (b == null) continue;
                KEPT.put(a.icon, b);
                any = true;
            } catch (IOException inmedi) {
                // baş harfler kalır
            }
        }
        if (any && arrived != null) arrived.run();
    }

    static Bitmap get(AppEntry app) {
        return app.icon.isEmpty() ? null : KEPT.get(app.icon);
    }
}
