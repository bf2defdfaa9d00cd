/*
 * Stand-in for Google Mobile Ads (not the real SDK): an interstitial loads when the device is
 * online, and shows as a plain full-screen dialog with a "Close" button. Callbacks arrive on the
 * main thread.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import standin.StandInAd;

public final class InterstitialAd {
    /** The SDK's code for a network error. */
    private static final int ERROR_CODE_NETWORK_ERROR = 2;
    /** The SDK's code for an ad that cannot be shown. */
    private static final int ERROR_CODE_APP_NOT_FOREGROUND = 3;

    private FullScreenContentCallback callback = new FullScreenContentCallback() {};

    private InterstitialAd() {}

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback loadCallback) {
        boolean online = StandInAd.online(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) loadCallback.onAdLoaded(new InterstitialAd());
            else loadCallback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NETWORK_ERROR));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback value) { callback = value; }

    public void show(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            callback.onAdFailedToShowFullScreenContent(new AdError(ERROR_CODE_APP_NOT_FOREGROUND));
            return;
        }
        StandInAd.show(activity, "AdMob", () -> callback.onAdDismissedFullScreenContent());
        callback.onAdShowedFullScreenContent();
    }
}
