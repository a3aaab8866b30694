package com.torbera.sp;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

/** Uygulamanın tek renk paleti ve kodla kurulan görünümlerin ortak parçaları. */
final class Theme {
    final Context context;
    final int fg = 0xFF1B1E27;
    final int bg = 0xFFF3F4F8;
    final int muted = 0xFF5E6472;
    final int warn = 0xFFC26A00;
    final int ok = 0xFF1E8E4E;
    final int card = 0xFFFFFFFF;
    final int line = 0xFFDDE0E8;
    final int bad = 0xFFE5373F;

    Theme(Context context) {
        this.context = context;
    }

    int dp(float v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    TextView text(String s, int sp, int color, boolean bold) {
        TextView v = new TextView(context);
        v.setText(s);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Yuvarlak köşeli dolgu; stroke 0 ise çizgisiz. */
    GradientDrawable round(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radius);
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    /** Renkli daire; ring 0 değilse o renkte halkayla çevrilir. */
    GradientDrawable dot(int color, int ring) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        if (ring != 0) d.setStroke(dp(2), ring);
        return d;
    }

    /** "ok" yeşil, "warn" turuncu, başka her durum kırmızı. */
    int health(String health) {
        return "ok".equals(health) ? ok : "warn".equals(health) ? warn : bad;
    }

    /** Status.Task.rank sırasıyla: hata kırmızı, uyarı turuncu, gerisi soluk. */
    int severity(String severity) {
        return "error".equals(severity) ? bad : "warn".equals(severity) ? warn : muted;
    }
}
