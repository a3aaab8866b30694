package com.torbera.sp;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The app's own dashboard: a grid of the apps carrying notification badges, followed by the
 * prioritized open tasks, followed by per-app summary cards. Tapping anything opens that app.
 *
 * <p>The tree is rebuilt only when the render key (grid, task list or any app's status)
 * changes. Card age and health colors are patched on their own labels on every render, so
 * the "güncellendi" text moves without touching the rest of the tree.
 */
final class Dashboard {

    /** Total width is always a multiple of this, so every row fills it exactly. */
    private static final int COLUMNS = 4;

    /** The task section stays scannable on small screens; the rest is counted, not drawn. */
    private static final int MAX_TASKS = 40;

    private final Theme t;
    private final Actions actions;
    private final LinearLayout root;
    private final List<AgeLabel> ages = new ArrayList<>();
    private String drawn;

    Dashboard(Theme t, Actions actions) {
        this.t = t;
        this.actions = actions;
        root = new LinearLayout(t.context);
        root.setOrientation(LinearLayout.VERTICAL);
    }

    View view() {
        return root;
    }

    void render(List<AppEntry> entries, Status status, Set<String> open, int badgeTotal) {
        StringBuilder key = new StringBuilder().append(badgeTotal).append('|').append(open).append('|');
        for (AppEntry e : entries) key.append(e.signature()).append('\u0002');
        key.append('|').append(status.signature());
        if (key.toString().equals(drawn)) {
            refreshAges(status);
            return;
        }
        drawn = null; // invalidate first: an exception mid-build leaves a partial tree
        root.removeAllViews();
        ages.clear();
        addGrid(entries, status);
        addTasks(entries, status);
        addSummary(entries, status);
        drawn = key.toString();
        refreshAges(status);
    }

    /** Patches the age text and health dot of every card without rebuilding the tree. */
    private void refreshAges(Status status) {
        long now = System.currentTimeMillis();
        for (AgeLabel l : ages) {
            Status.App app = status.get(l.appId);
            if (app == null) continue;
            boolean stale = app.stale(now);
            l.view.setText("güncellendi " + Status.age(app.updatedAt, now) + (stale ? " · güncel değil" : ""));
            l.view.setTextColor(stale ? t.warn : t.muted);
            l.dot.setBackground(t.dot(stale && "ok".equals(app.health) ? t.warn : t.health(app.health), 0));
        }
    }

    private void addGrid(List<AppEntry> entries, Status status) {
        root.addView(header("UYGULAMALAR", dp(26)));
        if (entries.isEmpty()) {
            root.addView(t.text(
                "Uygulama listesi alınamadı. İnternet bağlantını kontrol edip en alttaki sürüm satırına dokun.",
                15, t.muted, false));
            return;
        }
        // Equal columns made of fixed slots: a short last row keeps the same icon widths as a
        // full one. Cards are centered in their slot.
        LinearLayout row = null;
        for (int i = 0; i < entries.size(); i++) {
            if (i % COLUMNS == 0) {
                row = row();
                root.addView(row, wide());
            }
            AppEntry app = entries.get(i);
            row.addView(cell(app, status.get(app.id)), weight());
        }
        for (int i = entries.size(); i % COLUMNS != 0; i++) {
            row.addView(new View(t.context), filler());
        }
    }

    private View cell(AppEntry app, Status.App data) {
        boolean open = actions.isOpen(app.id);
        int count = data == null ? 0 : data.badge;
        LinearLayout cell = new LinearLayout(t.context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(2), dp(8), dp(2), dp(8));
        cell.setBackground(t.round(0, 0, dp(16)));

        FrameLayout icon = new FrameLayout(t.context);
        IconView disc = icon(app, app.name, 16);
        disc.setElevation(dp(2));
        icon.addView(disc, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));
        if (count > 0) {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(22), Gravity.TOP | Gravity.END);
            icon.addView(badge(count), p);
        }
        if (open) {
            // An open app gets a dot ringed with the background, sitting on the icon's
            // bottom-end corner.
            View dot = new View(t.context);
            dot.setBackground(t.dot(t.ok, t.bg));
            dot.setElevation(dp(3));
            icon.addView(dot, new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.BOTTOM | Gravity.END));
        }
        cell.addView(icon, new LinearLayout.LayoutParams(dp(70), dp(66)));

        TextView label = t.text(app.name, 12, t.fg, false);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelP = wide();
        labelP.topMargin = dp(4);
        cell.addView(label, labelP);

        String unread = count > 0 ? ", " + count + " bildirim" : "";
        cell.setContentDescription(app.name + unread + (open ? ", açık" : ""));
        tappable(cell, v -> actions.open(app, null));
        cell.setOnLongClickListener(v -> {
            if (!actions.isOpen(app.id)) return false;
            actions.close(app);
            return true;
        });
        return cell;
    }

    /** An Android badge: top-right, ringed with the background color, counts past 99 collapse. */
    private TextView badge(int count) {
        TextView b = t.text(count > 99 ? "99+" : String.valueOf(count), 11, Color.WHITE, true);
        b.setGravity(Gravity.CENTER);
        b.setIncludeFontPadding(false);
        b.setMinWidth(dp(22));
        b.setPadding(dp(6), 0, dp(6), 0);
        GradientDrawable bg = t.round(t.bad, 0, dp(11));
        bg.setStroke(dp(2), t.bg);
        b.setBackground(bg);
        b.setElevation(dp(4));
        return b;
    }

    private IconView icon(AppEntry app, String name, float letterSp) {
        return new IconView(t.context, app == null ? null : Icons.get(app), app == null ? AppEntry.DEFAULT_COLOR : app.color,
                AppEntry.initials(name), dp(letterSp));
    }

    private void addTasks(List<AppEntry> entries, Status status) {
        List<TaskRow> rows = new ArrayList<>();
        for (Status.App app : ordered(entries, status)) {
            AppEntry entry = find(entries, app.id);
            for (Status.Task task : app.tasks) {
                rows.add(new TaskRow(entry, entry == null ? app.name : entry.name, task));
            }
        }
        // Stable sort: tasks of equal rank keep the summary order.
        rows.sort((a, b) -> Integer.compare(a.task.rank(), b.task.rank()));

        root.addView(header("YAPILACAKLAR"
                + (rows.isEmpty() ? "" : " · " + rows.size()), dp(28)));
        if (rows.isEmpty()) {
            TextView none = t.text(status.fetchedAt == 0
                    ? "Durum bilgisi henüz alınmadı." : "Seni bekleyen iş yok.", 15, t.muted, false);
            none.setPadding(dp(16), dp(14), dp(16), dp(14));
            none.setBackground(t.round(t.card, t.line, dp(16)));
            root.addView(none, wide());
            return;
        }
        int shown = Math.min(MAX_TASKS, rows.size());
        for (int i = 0; i < shown; i++) {
            LinearLayout.LayoutParams p = wide();
            p.bottomMargin = dp(8);
            root.addView(task(rows.get(i)), p);
        }
        if (rows.size() > MAX_TASKS) {
            root.addView(t.text("ve " + (rows.size() - MAX_TASKS) + " iş daha", 13, t.muted, false));
        }
    }

    private View task(TaskRow row) {
        LinearLayout line = row();
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(12), dp(11), dp(14), dp(11));
        line.setBackground(t.round(t.card, t.line, dp(16)));

        line.addView(icon(row.app, row.appName, 9), new LinearLayout.LayoutParams(dp(32), dp(32)));

        LinearLayout texts = new LinearLayout(t.context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, dp(10), 0);
        TextView title = t.text(row.task.title, 15, t.fg, false);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);
        texts.addView(t.text(row.appName, 12, t.muted, false));
        line.addView(texts, weight());

        View severity = new View(t.context);
        severity.setBackground(t.dot(t.severity(row.task.severity), 0));
        line.addView(severity, new LinearLayout.LayoutParams(dp(10), dp(10)));

        // A task URL the app owns opens that exact page; anything else opens the app at its start.
        if (row.app != null) {
            Uri url = Uri.parse(row.task.url);
            tappable(line, v -> actions.open(row.app, row.app.owns(url) ? url : null));
        }
        return line;
    }

    private void addSummary(List<AppEntry> entries, Status status) {
        root.addView(header("TÜM UYGULAMA ÖZETİ", dp(22)));
        for (AppEntry app : entries) {
            addCard(app, app.name, status.get(app.id));
        }
        // A status app missing from the app list still gets a card.
        for (Status.App app : status.apps) {
            if (find(entries, app.id) == null) addCard(null, app.name, app);
        }
    }

    private void addCard(AppEntry app, String name, Status.App data) {
        LinearLayout card = new LinearLayout(t.context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(t.round(t.card, t.line, dp(18)));

        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(icon(app, name, 11), new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout texts = new LinearLayout(t.context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        LinearLayout titleRow = row();
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = t.text(name, 16, t.fg, true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(title);
        View dot = new View(t.context);
        dot.setBackground(t.dot(data == null ? t.line : t.health(data.health), 0));
        LinearLayout.LayoutParams dotP = new LinearLayout.LayoutParams(dp(9), dp(9));
        dotP.leftMargin = dp(8);
        titleRow.addView(dot, dotP);
        texts.addView(titleRow);
        String headline = data == null ? "Durum bilgisi henüz yok." : data.headline;
        if (!headline.isEmpty()) {
            texts.addView(t.text(headline, 14, t.muted, false));
        }
        head.addView(texts, weight());
        card.addView(head);

        if (data != null) {
            addValues(card, data.summary);
            TextView age = t.text("", 12, t.muted, false);
            age.setPadding(0, dp(12), 0, 0);
            card.addView(age);
            ages.add(new AgeLabel(data.id, age, dot));
        }
        if (app != null) tappable(card, v -> actions.open(app, null));
        LinearLayout.LayoutParams cardP = wide();
        cardP.bottomMargin = dp(10);
        root.addView(card, cardP);
    }

    private void addValues(LinearLayout card, List<String[]> values) {
        LinearLayout row = null;
        for (int i = 0; i < values.size(); i++) {
            if (i % 2 == 0) {
                row = row();
                LinearLayout.LayoutParams p = wide();
                p.topMargin = dp(12);
                card.addView(row, p);
            }
            LinearLayout half = new LinearLayout(t.context);
            half.setOrientation(LinearLayout.VERTICAL);
            half.addView(t.text(values.get(i)[0], 12, t.muted, false));
            TextView value = t.text(values.get(i)[1].isEmpty() ? "–" : values.get(i)[1], 15, t.fg, false);
            value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            value.setMaxLines(2);
            value.setEllipsize(TextUtils.TruncateAt.END);
            half.addView(value);
            row.addView(half, weight());
        }
        if (values.size() % 2 != 0) {
            row.addView(new View(t.context), filler());
        }
    }

    /** Summary order: listed apps that have a status, in list order, then the server's other apps. */
    private static List<Status.App> ordered(List<AppEntry> entries, Status status) {
        List<Status.App> out = new ArrayList<>();
        for (AppEntry e : entries) {
            Status.App a = status.get(e.id);
            if (a != null) out.add(a);
        }
        for (Status.App a : status.apps) {
            if (find(entries, a.id) == null) out.add(a);
        }
        return out;
    }

    private static AppEntry find(List<AppEntry> entries, String id) {
        for (AppEntry e : entries) if (e.id.equals(id)) return e;
        return null;
    }

    private TextView header(String text, int topPadding) {
        TextView h = t.text(text, 13, t.muted, true);
        h.setLetterSpacing(0.08f);
        h.setPadding(0, topPadding, 0, dp(10));
        h.setAccessibilityHeading(true);
        return h;
    }

    private LinearLayout row() {
        LinearLayout l = new LinearLayout(t.context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    // Adds the theme's ripple foreground and makes the view focusable and clickable.
    private void tappable(View v, View.OnClickListener listener) {
        TypedValue ripple = new TypedValue();
        t.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        if (ripple.resourceId != 0) v.setForeground(t.context.getDrawable(ripple.resourceId));
        v.setClipToOutline(true);
        v.setFocusable(true);
        v.setOnClickListener(listener);
    }

    private int dp(float v) { return t.dp(v); }

    /** Equal widths inside a row that fills the container's width; the caller adds the margins. */
    private static LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    /** An invisible unit for short rows, so every column keeps the full-row width. */
    private static LinearLayout.LayoutParams filler() {
        return new LinearLayout.LayoutParams(0, 1, 1f);
    }

    private static LinearLayout.LayoutParams wide() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** One task row: its app (may be null), the app's display name and the task. */
    private static final class TaskRow {
        final AppEntry app;
        final String appName;
        final Status.Task task;

        TaskRow(AppEntry app, String appName, Status.Task task) {
            this.app = app;
            this.appName = appName;
            this.task = task;
        }
    }

    private static final class AgeLabel {
        final String appId;
        final TextView view;
        final View dot;

        AgeLabel(String appId, TextView view, View dot) {
            this.appId = appId;
            this.view = view;
            this.dot = dot;
        }
    }

    interface Actions {
        void open(AppEntry app, Uri url);

        boolean isOpen(String appId);

        void close(AppEntry app);
    }
}
