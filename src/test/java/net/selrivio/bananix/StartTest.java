/*
 * Checks the started activity's layout and bridge. The bridge's local server serves the loaded
 * origin with a page defining window.BananixApp, and the content root is a vertical LinearLayout
 * holding the web view in its first child and the menu button in its second. The ads manager and
 * the BananixAds plugin must also exist. A second test drives the BananixDisplay plugin's
 * setFullscreen call and checks that the requested orientation switches to sensor landscape, then
 * back to the one set before.
 */
package net.selrivio.bananix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.Button;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsTheBundledPageWithTheMenuRowUnderIt() throws Exception {
        App app = App.start();
        // A web view asks for the loaded origin as its root path.
        String url = shadowOf(app.webView()).getLastLoadedUrl();
        // shouldInterceptRequest answers with the bundled page, and reading its data stream gives
        // the page text.
        String page = new String(app.activity.getBridge().getLocalServer().shouldInterceptRequest(request(url + "/"))
                .getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("window.BananixApp = { pause"));

        LinearLayout root = (LinearLayout) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        assertEquals(app.activity.getBridge().getWebView(), ((ViewGroup) root.getChildAt(0)).getChildAt(0));
        assertEquals("☰ Menu", ((Button) ((ViewGroup) root.getChildAt(1)).getChildAt(0)).getText().toString());
        assertTrue(app.activity.getAdsManager() != null);
        assertEquals("BananixAds", app.activity.getBridge().getPlugin("BananixAds").getId());
    }

    @Test
    public void fullscreenSwitchesToLandscapeAndBack() throws Exception {
        App app = App.start();
        // Portrait is set first, so turning fullscreen off can be seen restoring it.
        app.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        JSONObject reply = app.reply(app.call("BananixDisplay", "setFullscreen", "{\"enabled\":true}"));
        assertTrue(reply.getJSONObject("data").getBoolean("enabled"));
        // The looper runs again so work posted after the reply finishes before the orientation is
        // checked.
        App.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());

        reply = app.reply(app.call("BananixDisplay", "setFullscreen", "{\"enabled\":false}"));
        assertEquals(false, reply.getJSONObject("data").getBoolean("enabled"));
        App.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
    }

    /**
     * Builds a main-frame GET for the given URL with no headers, no redirect and no gesture.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
