/*
 * Starts MainActivity under Robolectric with native graphics at a fixed phone size. It waits until
 * the hub apps have loaded and the first app's name shows on the page. Then it prints the page
 * texts and saves the page as target/screen.png.
 */
package com.torbera.sp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Uygulamanın başlangıcı: MainActivity hub'dan yüklenir, ekrandaki yazılar basılır, ekran target/screen.png olur. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content frame holds a ScrollView whose only child is the page, and the casts rely on
        // that nesting.
        View page = ((ScrollView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Loading happens in the background, so the test polls until data and text are both
        // present.
        Hubs.await(() -> {
            List<AppEntry> apps = Hub.apps(a);
            return !apps.isEmpty() && Hubs.texts(page).contains(apps.get(0).name);
        });
        for (String s : Hubs.texts(page)) System.out.println(s);
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(shot);
        // The theme background is painted first, so transparent parts of the page show the app
        // colour.
        c.drawColor(new Theme(a).bg);
        page.draw(c);
        // The path is relative to the working directory, and opening it fails if target does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
