/*
 * Drives the BananixAds plugin's levelCompleted call through the bridge as the page does, and
 * checks what the user then sees. The cases are rejected level numbers, an ad at a planned level
 * that holds the reply until it closes, the cooldown, which ad source comes first after the
 * Start.io answer, no network, a destroyed activity, and the consent form on a French locale. Each
 * test starts a fresh app, posts calls with App.call and polls replies with App.reply. The order
 * of posting, waiting for the ad and closing it matters.
 */
package net.selrivio.bananix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Level breaks, consent and ad setup, as the page and the user meet them. */
@RunWith(RobolectricTestRunner.class)
public class LevelBreakTest {
    /**
     * The script the app evaluates to pause the page; the consent test expects it as the last
     * script evaluated while the form shows.
     */
    private static final String PAUSE = "window.BananixApp && window.BananixApp.pause()";

    private static JSONObject level(App app, String options) throws Exception {
        return app.reply(app.call("BananixAds", "levelCompleted", options));
    }

    @Test
    public void invalidLevelsAreRejected() throws Exception {
        App app = App.start();
        // A missing level, 0 and 51 fall outside the accepted range, so each gets an error reply
        // with no ad shown.
        for (String options : new String[] {"{}", "{\"level\":0}", "{\"level\":51}"}) {
            JSONObject reply = level(app, options);
            assertFalse(reply.getBoolean("success"));
            assertEquals("Invalid completed level", reply.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void plannedLevelShowsOneAdAndResolvesWhenItCloses() throws Exception {
        App app = App.startAnswering(AlertDialog.BUTTON_NEGATIVE);
        // Level 1 is not a planned break, so the reply comes at once and no ad shows.
        assertTrue(level(app, "{\"level\":1}").getJSONObject("data").getBoolean("completed"));
        assertNull(App.ad());

        String id = app.call("BananixAds", "levelCompleted", "{\"level\":2}");
        assertTrue(App.until(() -> App.ad() != null));
        assertEquals("Stand-in ad (AdMob)", App.ad());
        // The reply is held while the ad shows, so twenty polls of 10 ms bring nothing until
        // closeAd runs.
        assertNull(app.reply(id, 20));
        App.closeAd();
        assertTrue(app.reply(id).getJSONObject("data").getBoolean("completed"));

        // Inside the 90 s cooldown the next planned level shows none; after it, one shows again.
        App.until(() -> false);
        assertTrue(level(app, "{\"level\":5}").getBoolean("success"));
        assertNull(App.ad());
        // Moving the looper clock 90 s ahead ends the cooldown started by the level 2 ad, so the
        // next planned level, 8, shows an ad again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        app.call("BananixAds", "levelCompleted", "{\"level\":8}");
        assertTrue(App.until(() -> App.ad() != null));
    }

    @Test
    public void startIoAdIsShownFirstWhenAllowed() throws Exception {
        App app = App.startAnswering(AlertDialog.BUTTON_POSITIVE);
        String id = app.call("BananixAds", "levelCompleted", "{\"level\":2}");
        assertTrue(App.until(() -> App.ad() != null));
        assertEquals("Stand-in ad (Start.io)", App.ad());
        App.closeAd();
        assertNotNull(app.reply(id));
    }

    @Test
    public void withoutNetworkNothingLoadsAndTheLevelStillResolves() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, no ad loads, so level 2 resolves at once even though
        // Start.io was allowed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        App app = App.startAnswering(AlertDialog.BUTTON_POSITIVE);
        assertTrue(level(app, "{\"level\":2}").getJSONObject("data").getBoolean("completed"));
        assertNull(App.ad());
    }

    @Test
    public void destroyWhileAnAdShowsResolvesTheLevel() throws Exception {
        App app = App.startAnswering(AlertDialog.BUTTON_NEGATIVE);
        String id = app.call("BananixAds", "levelCompleted", "{\"level\":2}");
        assertTrue(App.until(() -> App.ad() != null));
        // Destroying the activity while the ad is up must still answer the held call with
        // completed true.
        app.controller.pause().stop().destroy();
        assertTrue(app.reply(id).getJSONObject("data").getBoolean("completed"));
    }

    /**
     * Under the fr-rFR locale the consent form comes first and pauses the page, and the Start.io
     * choice follows only after it is answered.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void consentFormShowsOnceWhereRequiredThenAdsLoad() throws Exception {
        App app = App.start();
        assertTrue(App.until(() -> App.dialog() != null));
        assertEquals("Consent form (stand-in)", shadowOf((AlertDialog) App.dialog()).getTitle().toString());
        assertEquals(PAUSE, shadowOf(app.webView()).getLastEvaluatedJavascript());
        App.tap(AlertDialog.BUTTON_POSITIVE);
        // The Start.io choice follows once the consent form is answered.
        assertTrue(App.until(() -> App.dialog() != null));
        assertEquals("Start.io ads / Publicités Start.io", shadowOf((AlertDialog) App.dialog()).getTitle().toString());
        App.tap(AlertDialog.BUTTON_NEGATIVE);
        App.until(() -> false);
        // A pause and resume after both answers reopens neither dialog, and a planned level then
        // shows an ad.
        app.controller.pause().resume();
        App.until(() -> false);
        assertNull(App.dialog());
        app.call("BananixAds", "levelCompleted", "{\"level\":2}");
        assertTrue(App.until(() -> App.ad() != null));
    }
}
