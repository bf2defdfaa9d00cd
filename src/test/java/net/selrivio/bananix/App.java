package net.selrivio.bananix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does, on a device with a WebView package, and acts as the page:
 * it posts what Capacitor's page script would post to the bridge and reads the bridge's replies.
 */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int callbacks;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
    }

    static App start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Robolectric's launcher knows no icon until it is given the one that the manifest names.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setApplicationIcon(application.getPackageName(),
                application.getDrawable(application.getApplicationInfo().icon));
        App app = new App(Robolectric.buildActivity(MainActivity.class));
        app.controller.setup().windowFocusChanged(true);
        idle();
        return app;
    }

    /** Starts the app and answers the Start.io choice that it offers at its first resume. */
    static App startAnswering(int startIoButton) throws Exception {
        App app = start();
        if (!until(() -> dialog() instanceof AlertDialog)) throw new AssertionError("no Start.io choice");
        tap(startIoButton);
        until(() -> false);
        return app;
    }

    /** Taps "☰ Menu" and returns the menu. */
    AlertDialog openMenu() {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();
        idle();
        return (AlertDialog) dialog();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper, and lets background work go on, until done holds or two seconds pass. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** The latest dialog while it shows, else null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the showing stand-in ad, such as "Stand-in ad (AdMob)", else null. */
    static String ad() {
        Dialog dialog = dialog();
        if (dialog == null || dialog instanceof AlertDialog) return null;
        ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    static void closeAd() {
        ViewGroup layout = (ViewGroup) dialog().findViewById(android.R.id.content);
        ((ViewGroup) layout.getChildAt(0)).getChildAt(1).performClick();
        idle();
    }

    /** Taps a button of the showing alert dialog, such as AlertDialog.BUTTON_POSITIVE. */
    static void tap(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    WebView webView() { return activity.getBridge().getWebView(); }

    /** Posts a plugin call as the page does and returns its callback id. */
    String call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbacks);
        Object bridge = shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"callbackId\":\"" + id
                + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The bridge's reply to the call, or null when none came within two seconds. */
    JSONObject reply(String id) throws Exception { return reply(id, 200); }

    /** The bridge's reply to the call, or null when none came within tries polls of 10 ms. */
    JSONObject reply(String id, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            idle();
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                JSONObject reply = new JSONObject(script.substring(28, script.length() - 1));
                if (id.equals(reply.getString("callbackId"))) return reply;
            }
            Thread.sleep(10);
        }
        return null;
    }
}
