/*
 * Supplies Start.io interstitials to an ad-break coordinator, gated by a privacy choice stored in
 * shared preferences. maybeStart asks for that choice once per session, then initializes the SDK
 * once and calls load, which keeps at most one ad in cached. isReady expires that ad after an
 * hour, and show hands it off, reporting start and end through callbacks. SDK callbacks hop to the
 * UI thread before touching shared flags, and the generation counter makes results of superseded
 * load requests be ignored.
 */
package net.selrivio.bananix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public final class StartIoInterstitialSource implements AdBreakCoordinator.Source {
    private static final String APP_ID = "YOUR_STARTIO_APP_ID";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour; isReady discards a cached ad at least this old.
     */
    private static final long MAX_AD_AGE_MS = 60L * 60L * 1000L;

    private final MainActivity activity;
    private final boolean test;
    private final Runnable changed;
    private final SharedPreferences choices;
    /**
     * initializing blocks a second SDK init while its callback is pending; askedThisSession limits
     * the automatic dialog to once per instance.
     */
    private boolean enabled, resumed, initialized, initializing, loading, displaying, askedThisSession, destroyed;
    // Bumped to discard results of load requests started before a state change.
    private int generation;
    private StartAppAd cached;
    /**
     * Taken from elapsedRealtime, which is monotonic, so wall-clock changes do not affect the ad's
     * age.
     */
    private long loadedAt;
    private AlertDialog choiceDialog;

    public StartIoInterstitialSource(MainActivity activity, boolean test, Runnable changed) {
        this.activity = activity;
        this.test = test;
        this.changed = changed;
        choices = activity.getSharedPreferences("bananix_startio_privacy", Context.MODE_PRIVATE);
    }

    /**
     * Callbacks can arrive after teardown, so every asynchronous path rechecks this before
     * changing state.
     */
    private boolean alive() {
        return !destroyed && !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Defaults to false when nothing is stored, so no ad loads until the user picks Allow.
     */
    private boolean allowed() {
        return choices.getBoolean("basic_ads_allowed", false);
    }

    public boolean isDialogShowing() {
        return choiceDialog != null && choiceDialog.isShowing();
    }

    public void setResumed(boolean value) {
        resumed = value;
    }

    public void setEnabled(boolean value) {
        // Returning early on an unchanged value keeps a loaded ad; a real change on either side
        // drops it and invalidates any request in flight.
        if (enabled == value) return;
        enabled = value;
        generation++;
        loading = false;
        cached = null;
    }

    /**
     * Order matters: no stored choice shows the dialog (only if allowChoiceDialog and not yet
     * asked), a refusal stops, an initialized SDK loads, and otherwise init starts once.
     */
    public void maybeStart(boolean allowChoiceDialog) {
        if (!enabled || !alive() || !resumed || isDialogShowing() || displaying) return;
        if (!choices.contains("choice_made")) {
            if (allowChoiceDialog && !askedThisSession) showChoices();
            return;
        }
        if (!allowed()) return;
        if (initialized) {
            load();
            return;
        }
        if (initializing) return;
        initializing = true;
        try {
            // Test mode and consent are set before init so the first requests carry them.
            StartAppSDK.setTestAdsEnabled(test);
            applyRestrictedConsent();
            StartAppSDK.initParams(activity, APP_ID)
                    .setReturnAdsEnabled(false)
                    .setCallback(() -> activity.runOnUiThread(() -> {
                        // initializing is cleared even when the activity is gone, but initialized
                        // is set only while alive.
                        initializing = false;
                        if (!alive()) return;
                        initialized = true;
                        applyRestrictedConsent();
                        load();
                    }))
                    .init();
        } catch (RuntimeException exception) {
            // Resetting the flag lets a later maybeStart retry initialization.
            initializing = false;
            Log.w("BananixStartIO", "Initialization unavailable", exception);
        }
    }

    private void applyRestrictedConsent() {
        // Always passes false, with the stored choice time (0 if none is stored), whether or not
        // the user allowed ads.
        StartAppSDK.setUserConsent(activity, "pas", choices.getLong("choice_time", 0L), false);
    }

    private void setChoice(boolean value) {
        choices.edit()
                .putBoolean("choice_made", true)
                .putBoolean("basic_ads_allowed", value)
                .putLong("choice_time", System.currentTimeMillis())
                .apply();
        // Either answer invalidates in-flight loads and the cached ad; consent is pushed to the
        // SDK here only once initialized, since maybeStart applies it before init.
        generation++;
        loading = false;
        cached = null;
        if (initialized) applyRestrictedConsent();
    }

    public void showChoices() {
        if (!alive() || isDialogShowing() || displaying) return;
        // Set before the dialog appears, so even a cancelled dialog is not re-offered
        // automatically; callers can still call showChoices directly.
        askedThisSession = true;
        activity.pauseGame();
        choiceDialog = new AlertDialog.Builder(activity)
                .setTitle("Start.io ads / Publicités Start.io")
                .setMessage("EN: Allow optional non-personalized Start.io ads? Start.io may process IP-based general location, device/network information and ad interactions and share data with advertising/service partners to serve and measure ads and prevent fraud. Details are in Privacy Policy. You can stop new Start.io ad requests here at any time; AdMob may still show ads.\n\nFR : Autoriser les annonces Start.io non personnalisées ? Start.io peut traiter la localisation générale déduite de l'IP, des informations appareil/réseau et les interactions publicitaires et partager des données avec des partenaires publicitaires/prestataires pour diffuser et mesurer les annonces et prévenir la fraude. Détails : Politique de confidentialité. Vous pouvez arrêter ici les nouvelles demandes Start.io ; AdMob peut rester actif.")
                .setPositiveButton("Allow / Autoriser", (dialog, which) -> setChoice(true))
                .setNegativeButton("Disable / Désactiver", (dialog, which) -> setChoice(false))
                .setNeutralButton("Privacy / Confidentialité", null)
                .create();
        // Back or tapping outside counts as Disable.
        choiceDialog.setOnCancelListener(dialog -> setChoice(false));
        // The neutral button opens the privacy document without closing the dialog.
        choiceDialog.setOnShowListener(dialog -> choiceDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(view -> activity.showPrivacyDocument()));
        // Runs after any button or cancel; clearing the reference makes isDialogShowing false
        // before changed is notified.
        choiceDialog.setOnDismissListener(dialog -> {
            choiceDialog = null;
            if (alive()) changed.run();
        });
        choiceDialog.show();
    }

    public void load() {
        // At most one request runs, and only while nothing is cached.
        if (!enabled || !alive() || !resumed || !initialized || !allowed() || isDialogShowing()
                || loading || displaying || cached != null) return;
        loading = true;
        // Example: a load starts at generation 3, the user disables ads so generation becomes 4,
        // and onReceiveAd sees 3 ≠ 4 and returns without touching cached or loading.
        int requestGeneration = generation;
        StartAppAd candidate = new StartAppAd(activity);
        try {
            candidate.loadAd(new AdEventListener() {
                @Override public void onReceiveAd(Ad ad) {
                    activity.runOnUiThread(() -> {
                        if (requestGeneration != generation) return;
                        loading = false;
                        // If the activity died or ads were refused meanwhile, loading is still
                        // cleared but the ad is not kept.
                        if (alive() && allowed()) {
                            cached = candidate;
                            loadedAt = SystemClock.elapsedRealtime();
                        }
                    });
                }
                @Override public void onFailedToReceiveAd(Ad ad) {
                    activity.runOnUiThread(() -> {
                        if (requestGeneration != generation) return;
                        loading = false;
                        cached = null;
                    });
                }
            });
        } catch (RuntimeException exception) {
            loading = false;
            Log.i("BananixStartIO", "Ad loading unavailable");
        }
    }

    @Override public boolean isReady() {
        // An ad loaded at time t is discarded at t + 3,600,000 ms; isReady never starts a new
        // load, so a caller must call load again.
        if (cached != null && SystemClock.elapsedRealtime() - loadedAt >= MAX_AD_AGE_MS) {
            cached = null;
        }
        return enabled && alive() && resumed && allowed() && !isDialogShowing()
                && !displaying && cached != null;
    }

    /**
     * If not ready, finished runs at once and shown never does; otherwise the ad leaves the cache
     * first so it is shown only once.
     */
    @Override public void show(Runnable shown, Runnable finished) {
        if (!isReady()) {
            finished.run();
            return;
        }
        StartAppAd ad = cached;
        cached = null;
        displaying = true;
        // A one-element array lets the lambdas mutate the flag; finishOnce guarantees finished
        // runs exactly once across hidden, not-displayed, false return and exception paths.
        boolean[] ended = new boolean[1];
        Runnable finishOnce = () -> {
            if (ended[0]) return;
            ended[0] = true;
            displaying = false;
            finished.run();
        };
        try {
            boolean requested = ad.showAd(new AdDisplayListener() {
                @Override public void adDisplayed(Ad ad) {
                    activity.runOnUiThread(() -> {
                        // shown is skipped if the ad already ended.
                        if (!ended[0]) shown.run();
                    });
                }
                @Override public void adHidden(Ad ad) { activity.runOnUiThread(finishOnce); }
                @Override public void adNotDisplayed(Ad ad) { activity.runOnUiThread(finishOnce); }
                @Override public void adClicked(Ad ad) {}
            });
            if (!requested) finishOnce.run();
        } catch (RuntimeException exception) {
            finishOnce.run();
        }
    }

    public void destroy() {
        destroyed = true;
        // Bumping generation makes pending loads ignored; the dialog's dismiss listener then skips
        // changed because alive is false.
        generation++;
        cached = null;
        if (choiceDialog != null) choiceDialog.dismiss();
    }
}
