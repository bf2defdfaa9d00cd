/*
 * Stand-in for the Start.io SDK (not the real SDK): keeps the test-ads switch and the consent it
 * is given, and reports initialisation on the main thread. No ad network is reached.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class StartAppSDK {
    private static boolean testAdsEnabled;
    private static boolean userConsent;

    private StartAppSDK() {}

    public static void setTestAdsEnabled(boolean value) { testAdsEnabled = value; }

    public static void setUserConsent(Context context, String type, long timestamp, boolean value) {
        userConsent = value;
    }

    public static InitParams initParams(Context context, String appId) { return new InitParams(); }

    public static final class InitParams {
        private boolean returnAdsEnabled = true;
        private Runnable callback = () -> {};

        public InitParams setReturnAdsEnabled(boolean value) {
            returnAdsEnabled = value;
            return this;
        }

        public InitParams setCallback(Runnable value) {
            callback = value;
            return this;
        }

        public void init() { new Handler(Looper.getMainLooper()).post(callback); }
    }
}
