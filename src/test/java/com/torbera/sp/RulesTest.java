/*
 * Robolectric unit tests that pin down the app's rules: host ownership and badge codes in Rules,
 * app list parsing in AppEntry, reading and caching of served hub data in Status and Hub, and
 * relative age text. The hub test depends on call order. Each Hubs.put replaces what is served
 * before the next refresh or fetch. After stop, later reads fall back to what was cached.
 */
package com.torbera.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Uygulamaların dayandığı kurallar: adresler, rozet kodları, liste ve durum okuma. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * In the first test, this alias counts as one of the app's own hosts, and so do its
     * subdomains.
     */
    private static final List<String> ALIASES = List.of("mail.example.org");

    @Test
    public void hostsBelongToTheAppItsAliasesAndTheirSubdomains() {
        assertTrue(Rules.ownsHost("example.com", "Example.com", ALIASES));
        assertTrue(Rules.ownsHost("a.b.example.com", "example.com", ALIASES));
        assertTrue(Rules.ownsHost("x.mail.example.org", "example.com", ALIASES));
        // "badexample.com" ends with "example.com" but not at a dot, so it must not match. A null
        // host is never owned.
        assertFalse(Rules.ownsHost("badexample.com", "example.com", ALIASES));
        assertFalse(Rules.ownsHost(null, "example.com", ALIASES));
        // exactHost accepts only the app host or an alias itself. A subdomain such as
        // "a.example.com" is rejected.
        assertTrue(Rules.exactHost("mail.example.org", "example.com", ALIASES));
        assertFalse(Rules.exactHost("a.example.com", "example.com", ALIASES));
    }

    @Test
    public void badgeChangesPickTheNotificationAction() {
        // The pairs map as follows: equal counts with true give 0; 2→0 with false gives 1; 1→3
        // gives 2 with true and 3 with false; 3→1 with true also gives 3.
        assertEquals(0, Rules.badge(2, 2, true));
        assertEquals(1, Rules.badge(2, 0, false));
        assertEquals(2, Rules.badge(1, 3, true));
        assertEquals(3, Rules.badge(1, 3, false));
        assertEquals(3, Rules.badge(3, 1, true));
    }

    @Test
    public void appListSkipsBadRecordsAndFillsDefaults() {
        // The JSON is written with single quotes and turned into double quotes. The number, the
        // record without an id and the http one are all expected to be skipped.
        List<AppEntry> l = AppEntry.parse(("{'apps':[1,{'url':'https://a.com'},{'id':'h','url':'http://a.com'},"
                + "{'id':'x','name':' ','url':'https://X.com/p','color':'mor','icon':'http://x.com/i.png',"
                + "'aliases':['B.com',' c.com ','bad_host.com','nodot']}]}").replace('\'', '"'));
        assertEquals(1, l.size());
        AppEntry x = l.get(0);
        // Several fields fall back: a blank name uses the id, an unknown colour gets DEFAULT_COLOR
        // and the http icon is emptied. Aliases are trimmed and lowercased, and ones with an
        // underscore or no dot are dropped.
        assertEquals("x", x.name);
        assertEquals(AppEntry.DEFAULT_COLOR, x.color);
        assertEquals("", x.icon);
        assertEquals(List.of("b.com", "c.com"), x.aliases);
        assertTrue(x.owns(Uri.parse("https://www.b.com/")));
        // An http address is not owned even on the app's own host.
        assertFalse(x.owns(Uri.parse("http://x.com/")));
        // Truncated JSON yields an empty list instead of throwing.
        assertTrue(AppEntry.parse("{'apps':").isEmpty());
    }

    @Test
    public void hubDataIsReadKeptAndOrdered() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Broken status.json makes refresh return 2 and leaves fetchedAt at 0 in the cache.
        Hubs hub = new Hubs().put("status.json", "{'apps':");
        assertEquals(2, Status.refresh(c));
        assertEquals(0, Status.cached(c).fetchedAt);

        hub.put("status.json", "{'apps':[{'name':'kimliksiz'},{'id':'a','summary':[['Açık','3']],"
                + "'tasks':[{'title':'t1'},{'title':'t2','severity':'error'},{'title':'t3','severity':'warn'}]}]}");
        hub.put("apps.json", AppTest.APPS);
        // A good status read returns 0. The record without an id is dropped, which leaves one app.
        assertEquals(0, Status.refresh(c));
        assertEquals(2, Hub.fetch(c).size());
        // After a good fetch, a broken apps.json still yields the earlier two entries.
        hub.put("apps.json", "{'apps':");
        assertEquals(2, Hub.fetch(c).size());
        hub.stop();
        // With the hub stopped, refresh returns 1 but keeps the last good status.
        assertEquals(1, Status.refresh(c));
        Status st = Status.cached(c);
        assertTrue(st.fetchedAt > 0);
        assertEquals(1, st.apps.size());
        Status.App a = st.get("a");
        assertEquals("a", a.name);
        // Missing fields default: the name to the id, the headline to empty and health to "ok".
        assertEquals("", a.headline);
        assertEquals("ok", a.health);
        assertEquals("3", a.summary.get(0)[1]);
        // Ranks are 2 for no severity, 0 for error and 1 for warn.
        assertEquals(List.of(2, 0, 1), List.of(a.tasks.get(0).rank(), a.tasks.get(1).rank(), a.tasks.get(2).rank()));
        assertNull(st.get("yok"));
    }

    @Test
    public void agesReadInTurkish() {
        // Ten days in milliseconds, so every subtraction below stays positive.
        long now = 10L * 24 * 3_600_000;
        assertEquals("az önce", Status.age(now - 59_000, now));
        assertEquals("5 dk önce", Status.age(now - 5 * 60_000, now));
        // 3 h 59 min still reads "3 sa", so partial hours are dropped.
        assertEquals("3 sa önce", Status.age(now - 3 * 3_600_000 - 59 * 60_000, now));
        assertEquals("2 gün önce", Status.age(now - 2 * 24 * 3_600_000, now));
    }
}
