/*
 * Keeps per-app status notifications in step with the badge counts that Status reports. background
 * refreshes the status, loads icons and then calls sync; any refresh result other than 0 skips
 * everything else. sync compares each app's stored badge with its current one, lets Rules.badge
 * choose whether to cancel, alert or silently update, and then stores the new count. The
 * notification tag, the id from appId.hashCode() and the "badge_" preference keys link sync,
 * cancel, active, clear and show to the same notifications.
 */
package com.torbera.sp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.List;
import java.util.Map;

final class AppNotifier {
    private static final String CHANNEL = "apps";
    /**
     * Prefix plus an app id forms the preference key that holds the last badge count seen for that
     * app.
     */
    private static final String KEY_BADGE = "badge_";
    private static final int MAX_LINES = 5;
    private static final String TAG = "app";

    static final String ACTION_OPEN = "com.torbera.sp.OPEN_APP";
    static final String EXTRA_APP = "app_id";

    private AppNotifier() {}

    /** Durum yenilenebildiyse simgeleri yükler ve rozet bildirimlerini eşitler. */
    static void background(Context appContext) {
        try {
            if (Status.refresh(appContext) != 0) return;
            List<AppEntry> apps = Hub.apps(appContext);
            try {
                // Icon loading is wrapped separately so a bitmap failure is only logged and badge
                // syncing still runs.
                Icons.load(appContext, apps, null);
            } catch (RuntimeException bitmapHatasi) {
                Log.w("PlatiniumSP", "simgeler yuklenemedi", bitmapHatasi);
            }
            // Notifications count as background ones whenever MainActivity is not visible.
            sync(appContext, apps, Status.cached(appContext), !MainActivity.isVisible());
        } catch (RuntimeException hata) {
            Log.w("PlatiniumSP", "uygulama bildirimleri denetlenemedi", hata);
        }
    }

    /**
     * Synchronized so that two calls cannot interleave reading old badge counts and writing new
     * ones.
     */
    static synchronized void sync(Context appContext, List<AppEntry> apps, Status st,
            boolean background) {
        SharedPreferences p = Hub.prefs(appContext);
        SharedPreferences.Editor ed = p.edit();
        for (Status.App a : st.apps) {
            // An app with no stored count is compared as if its previous badge were 0.
            int prev = p.getInt(KEY_BADGE + a.id, 0);
            // Action codes are 1 cancel, 2 show with sound and 3 quiet refresh; any other value
            // leaves the notification untouched.
            switch (Rules.badge(prev, a.badge, background)) {
                case 1:
                    cancel(appContext, a.id);
                    break;
                case 2:
                    show(appContext, find(apps, a.id), a, true);
                    break;
                case 3:
                    // Yalnızca bildirim hâlâ duruyorsa sessizce güncellenir.
                    if (active(appContext, a.id)) show(appContext, find(apps, a.id), a, false);
                    break;
            }
            // The current count is stored whatever happened, so the next sync compares against it.
            ed.putInt(KEY_BADGE + a.id, a.badge);
        }
        ed.apply();
    }

    static void cancel(Context appContext, String appId) {
        NotificationManager nm = appContext.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(TAG, appId.hashCode());
    }

    static void clear(Context appContext) {
        SharedPreferences p = Hub.prefs(appContext);
        SharedPreferences.Editor ed = p.edit();
        // Each badge key names an app id after the prefix, so "badge_mail" cancels the
        // notification for "mail" and then drops the key.
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            if (e.getKey().startsWith(KEY_BADGE)) {
                cancel(appContext, e.getKey().substring(KEY_BADGE.length()));
                ed.remove(e.getKey());
            }
        }
        ed.apply();
    }

    /**
     * Returns null when the status lists an app that the entry list lacks; show then uses the
     * status name and skips color and large icon.
     */
    private static AppEntry find(List<AppEntry> apps, String id) {
        for (AppEntry a : apps) if (a.id.equals(id)) return a;
        return null;
    }

    private static boolean active(Context appContext, String appId) {
        NotificationManager nm = appContext.getSystemService(NotificationManager.class);
        if (nm == null) return false;
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (TAG.equals(n.getTag()) && n.getId() == appId.hashCode()) return true;
        }
        return false;
    }

    private static void show(Context appContext, AppEntry app, Status.App a, boolean sound) {
        NotificationManager nm = appContext.getSystemService(NotificationManager.class);
        if (nm == null) return;
        channel(nm);

        StringBuilder lines = new StringBuilder();
        // Joins at most MAX_LINES task titles with newlines; with 7 tasks only the first 5 appear.
        for (int i = 0; i < Math.min(MAX_LINES, a.tasks.size()); i++) {
            lines.append(i == 0 ? "" : "\n").append(a.tasks.get(i).title);
        }
        // Uses the first task title, otherwise the headline, and if that is empty a count line
        // such as "3 konu bekliyor".
        String text = a.tasks.isEmpty() ? a.headline : a.tasks.get(0).title;
        if (text.isEmpty()) text = a.badge + " konu bekliyor";

        Notification.Builder b = new Notification.Builder(appContext, CHANNEL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle((app == null ? a.name : app.name) + " (" + a.badge + ")")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(lines.length() == 0 ? text : lines))
                .setNumber(a.badge)
                .setContentIntent(openIntent(appContext, a.id))
                .setOnlyAlertOnce(!sound)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_STATUS);
        if (app != null) {
            b.setColor(app.color);
            Bitmap icon = Icons.get(app);
            if (icon != null) b.setLargeIcon(icon);
        }
        // A SecurityException, as when notification permission is missing, is dropped and nothing
        // is shown.
        try {
            nm.notify(TAG, a.id.hashCode(), b.build());
        } catch (SecurityException ignored) {
            // Bildirim izni yoksa sessizce geçilir.
        }
    }

    private static void channel(NotificationManager nm) {
        // The channel is created only when it does not exist yet.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel c = new NotificationChannel(CHANNEL, "Uygulama bildirimleri",
                NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("Alt uygulamalarda sana düşen işler (onay bekleyen taslak, giriş, hata)");
        c.setShowBadge(true);
        nm.createNotificationChannel(c);
    }

    private static PendingIntent openIntent(Context appContext, String appId) {
        // The per-app data URI and request code keep each app's intent distinct, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        Intent i = new Intent(appContext, MainActivity.class)
                .setAction(ACTION_OPEN)
                .setData(Uri.fromParts("platiniumsp", appId, null))
                .putExtra(EXTRA_APP, appId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(appContext, appId.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
