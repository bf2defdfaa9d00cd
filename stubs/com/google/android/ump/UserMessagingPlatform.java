/*
 * Stand-in for Google's consent platform (not the real SDK). Consent is required where the
 * device's locale names a country of the EEA, the UK or Switzerland. An update fails without a
 * network connection. The form is a plain dialog with two buttons; the choice is kept in the app's
 * preferences across starts. Callbacks arrive on the main thread.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import standin.StandInAd;

/**
 * Both form buttons lead to OBTAINED. The dismissal listener always gets null here, whereas the
 * SDK passes a FormError when its form fails to load or show.
 */
public final class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }

    private static final List<String> CONSENT_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY",
            "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
            "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return new Information(context.getApplicationContext());
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        OnConsentFormDismissedListener listener) {
        Information information = new Information(activity.getApplicationContext());
        if (information.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            showForm(activity, information, listener);
        } else {
            MAIN.post(() -> listener.onConsentFormDismissed(null));
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        Information information = new Information(activity.getApplicationContext());
        if (information.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            showForm(activity, information, listener);
        } else {
            MAIN.post(() -> listener.onConsentFormDismissed(null));
        }
    }

    private static void showForm(Activity activity, Information information,
                                 OnConsentFormDismissedListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Consent form (stand-in)")
                .setMessage("Do you consent to ads that use your data?")
                .setPositiveButton("Consent", (d, which) -> information.choose(true))
                .setNegativeButton("Do not consent", (d, which) -> information.choose(false))
                .setCancelable(false)
                .create();
        dialog.setOnDismissListener(d -> listener.onConsentFormDismissed(null));
        dialog.show();
    }

    private static final class Information implements ConsentInformation {
        private final Context context;
        private final SharedPreferences store;

        Information(Context context) {
            this.context = context;
            store = context.getSharedPreferences("consent_platform_stand_in", Context.MODE_PRIVATE);
        }

        private boolean required() {
            String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            return CONSENT_COUNTRIES.contains(country);
        }

        void choose(boolean consented) {
            store.edit().putBoolean("chosen", true).putBoolean("consented", consented).apply();
        }

        /**
         * Parameters are ignored here, so the under-age tag has no effect, whereas the SDK uses it
         * in its update.
         */
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            if (!StandInAd.online(context)) {
                MAIN.post(() -> onFailure.onConsentInfoUpdateFailure(new FormError("No network connection")));
                return;
            }
            store.edit().putBoolean("updated", true).apply();
            MAIN.post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public int getConsentStatus() {
            if (!store.getBoolean("updated", false)) return ConsentStatus.UNKNOWN;
            if (!required()) return ConsentStatus.NOT_REQUIRED;
            return store.getBoolean("chosen", false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        }

        @Override
        public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            if (!store.getBoolean("updated", false)) return PrivacyOptionsRequirementStatus.UNKNOWN;
            return required() ? PrivacyOptionsRequirementStatus.REQUIRED
                    : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }
    }
}
