/*
 * Stand-in for the Start.io SDK (not the real SDK): an interstitial loads when the device is
 * online, and shows as a plain full-screen dialog with a "Close" button. Callbacks arrive on the
 * main thread.
 */
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import standin.StandInAd;

public class StartAppAd extends Ad {
    private final Context context;
    private boolean loaded;

    public StartAppAd(Context context) { this.context = context; }

    public void loadAd(AdEventListener listener) {
        boolean online = StandInAd.online(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = online;
            if (online) listener.onReceiveAd(this);
            else listener.onFailedToReceiveAd(this);
        });
    }

    public boolean showAd(AdDisplayListener listener) {
        if (!loaded || !(context instanceof Activity) || ((Activity) context).isFinishing()) return false;
        loaded = false;
        StandInAd.show((Activity) context, "Start.io", () -> listener.adHidden(this));
        listener.adDisplayed(this);
        return true;
    }
}
