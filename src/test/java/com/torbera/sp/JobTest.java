package com.torbera.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** BadgeJob, Android'in başlattığı gibi: rozetler bildirimleri yönetir, bildirime dokunmak uygulamayı açar. */
@RunWith(RobolectricTestRunner.class)
public class JobTest {
    private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private Hubs hub;

    @After
    public void tearDown() {
        hub.stop();
    }

    private Notification run(int badge) throws Exception {
        hub.put("status.json", "{'apps':[{'id':'site','name':'Site','badge':" + badge
                + ",'tasks':[{'title':'Onay bekleyen taslak'},{'title':'Giriş'}]}]}");
        BadgeJob job = Robolectric.setupService(BadgeJob.class);
        job.onStartJob(null);
        Hubs.await(() -> shadowOf(job).getIsJobFinished());
        return shadowOf(nm).getNotification("app", "site".hashCode());
    }

    @Test
    public void badgesPostRefreshAndCancelTheAppsNotification() throws Exception {
        hub = new Hubs().put("apps.json", AppTest.APPS);
        Notification n = run(3);
        assertEquals("Site (3)", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Onay bekleyen taslak", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("apps", n.getChannelId());
        assertEquals(1, nm.getNotificationChannels().size());

        n = run(2);
        assertEquals("Site (2)", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertNull(run(0));
        run(2);
        nm.cancelAll();
        assertNull(run(1));
    }

    @Test
    public void tappedNotificationOpensItsApp() throws Exception {
        hub = new Hubs().put("apps.json", AppTest.APPS);
        Hub.fetch(RuntimeEnvironment.getApplication());
        Intent tap = shadowOf(run(1).contentIntent).getSavedIntent();

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup();
        WebView shown = (WebView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/", shadowOf(shown).getLastLoadedUrl());
        c.pause().stop().destroy();

        c = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(c.get().getSystemService(JobScheduler.class).getPendingJob(BadgeJob.ID));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        ViewGroup content = c.get().findViewById(android.R.id.content);
        c.newIntent(new Intent(tap).putExtra(AppNotifier.EXTRA_APP, "yok"));
        assertTrue(content.getChildAt(0) instanceof ScrollView);
        c.newIntent(tap);
        assertTrue(content.getChildAt(0) instanceof WebView);
        c.pause().stop().destroy();
    }
}
