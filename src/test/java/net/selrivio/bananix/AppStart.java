/*
 * Launches the app under Robolectric while a local policy server answers with
 * stubs/policy-server/policy.json. It then prints the loaded page URL, the decor view tree, the
 * cached ad policy and the title of any alert dialog, and renders the window to target/screen.png.
 * The server is created before the app starts so that the app's fetch can reach it. It is stopped
 * in the finally block, whichever step fails. Each wait gives up after two seconds without
 * failing, so the printed lines show whatever state was reached.
 */
package net.selrivio.bananix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import studio.example.PolicyServer;

/**
 * The README's start, not a test: launches the app under Robolectric with the stand-in policy
 * server serving stubs/policy-server/policy.json, prints what the screen shows and saves the
 * window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        PolicyServer server = new PolicyServer(PolicyServer.serving(Paths.get("stubs/policy-server/policy.json")));
        try {
            App app = App.start();
            System.out.println("Page: " + shadowOf(app.webView()).getLastLoadedUrl());
            print(app.activity.getWindow().getDecorView(), "");
            SharedPreferences policy = app.activity.getSharedPreferences("bananix_ad_policy", Context.MODE_PRIVATE);
            // Waits for a policy stored under "json"; until's result is ignored, so if two seconds
            // pass first, the next line prints "none".
            App.until(() -> policy.contains("json"));
            System.out.println("Ad policy from the stand-in server: " + policy.getString("json", "none"));
            // A dialog may take a moment to appear; only an AlertDialog has its title printed, so
            // a showing ad dialog prints nothing.
            App.until(() -> App.dialog() != null);
            if (App.dialog() instanceof AlertDialog) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) App.dialog()).getTitle());
            }
            View window = app.activity.getWindow().getDecorView();
            // The bitmap takes the laid-out size of the decor view, and native graphics mode lets
            // draw paint real pixels into it.
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screen));
            try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Prints one line per view, depth first, indented two spaces per level, adding the quoted text
     * of any TextView, and so of a Button too.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
