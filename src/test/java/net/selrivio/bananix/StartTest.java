package net.selrivio.bananix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsThePageWithTheMenuRowUnderIt() throws Exception {
        App app = App.start();
        assertTrue(shadowOf(app.webView()).getLastLoadedUrl().endsWith("/index.html") || shadowOf(app.webView()).getLastLoadedUrl().startsWith("https://localhost"));
        LinearLayout root = (LinearLayout) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("URL " + shadowOf(app.webView()).getLastLoadedUrl());
        assertEquals(LinearLayout.VERTICAL, root.getOrientation());
        Button menu = (Button) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertEquals("☰ Menu", menu.getText().toString());
        JSONObject reply = app.reply(app.call("BananixDisplay", "setFullscreen", "{\"enabled\":true}"));
        System.out.println(reply);
    }
}
