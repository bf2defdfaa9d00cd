/*
 * Connects the game activity to two interstitial providers. It runs the consent flow on first
 * resume, waits for a remote policy, initializes the mobile ads SDK and keeps at most one
 * interstitial cached. afterCompletedLevel passes startIo as the primary source and the cached
 * interstitial as the fallback to AdBreakCoordinator, then runs the caller's continuation and
 * reloads both. The generation counter discards load callbacks made stale by a policy change, the
 * privacy options form or destroy.
 */
package net.selrivio.bananix;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public final class BananixAdsManager {
    private static final String TAG = "BananixAds";
    private static final String LIVE_UNIT =
            "ca-app-pub-0000000000000000/0000000000"; // production level-break interstitial
    private static final String TEST_UNIT =
            "ca-app-pub-3940256099942544/1033173712";
    /**
     * One hour in milliseconds; afterCompletedLevel drops a cached ad older than this before
     * deciding.
     */
    private static final long MAX_AD_AGE_MS = 60L * 60L * 1000L;

    private final MainActivity activity;
    private final ConsentInformation consent;
    private final AdBreakCoordinator coordinator =
            new AdBreakCoordinator(SystemClock::elapsedRealtime);
    private AdPolicy policy = AdPolicy.defaults();
    private final StartIoInterstitialSource startIo;
    private final RemoteAdPolicy remote;
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the remote policy every 60 seconds only while resumed; onPause and destroy remove
     * the pending post, and onResume removes any before restarting, so only one chain runs.
     */
    private final Runnable refreshTick = new Runnable() {
        @Override public void run() {
            if (!alive() || !resumed) return;
            remote.refresh();
            refreshHandler.postDelayed(this, 60_000);
        }
    };


    private InterstitialAd cachedAd;
    private long loadedAt;
    private boolean configReady;
    private boolean sdkReady, initializing, loading, consentStarted, consentFormPending;
    private boolean privacyBusy, resumed, destroyed;
    /**
     * Incremented whenever the cached ad must be discarded; a load callback whose captured value
     * differs is ignored.
     */
    private int generation;

    public BananixAdsManager(MainActivity activity) {
        this.activity = activity;
        consent = UserMessagingPlatform.getConsentInformation(activity);
        startIo = new StartIoInterstitialSource(activity, isTestBuild(), this::initializeIfAllowed);

        // Ads can initialize or load only after this callback first sets configReady.
        remote = new RemoteAdPolicy(activity, next -> {
            if (!alive()) return;
            configReady = true;
            // When the AdMob permission flips, the generation bump orphans any in-flight load and
            // the cached ad is dropped.
            if (policy.admob() != next.admob()) { generation++; loading = false; cachedAd = null; }
            policy = next;
            coordinator.configure(next);
            startIo.setEnabled(next.startio());
            initializeIfAllowed();
        });
    }

    private boolean alive() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed();
    }

    public boolean isTestBuild() {
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public void onResume() {
        resumed = true;
        startIo.setResumed(true);
        if (!alive()) return;
        refreshHandler.removeCallbacks(refreshTick);
        refreshTick.run();
        // Consent info is requested once per manager; later resumes either show a form that was
        // deferred while paused or go straight to initialization.
        if (!consentStarted) {
            consentStarted = true;
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(true).build();
            // privacyBusy blocks ad initialization and loading until the form finishes or the
            // update fails.
            privacyBusy = true;
            consent.requestConsentInfoUpdate(activity, params, () -> {
                if (!alive()) return;
                consentFormPending = true;
                // If the activity is paused when the update arrives, consentFormPending keeps the
                // form for the next onResume.
                if (resumed) collectConsentForm();
            }, error -> {
                privacyBusy = false;
                Log.w(TAG, "Consent update: " + error.getMessage());
                initializeIfAllowed();
            });
        } else if (consentFormPending) collectConsentForm();
        else initializeIfAllowed();
    }

    public void onPause() {
        resumed = false;
        startIo.setResumed(false);
        refreshHandler.removeCallbacks(refreshTick);
    }

    private void collectConsentForm() {
        if (!alive() || !resumed || !consentFormPending) return;
        consentFormPending = false;
        // The game pauses only when consent is still required, since only then is a form shown.
        if (consent.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
            activity.pauseGame();
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> {
            privacyBusy = false;
            if (error != null) Log.w(TAG, "Consent form: " + error.getMessage());
            initializeIfAllowed();
        });
    }

    private void initializeIfAllowed() {
        // The callbacks that clear these gates call back in here, so a blocked call just waits for
        // the next trigger.
        if (!alive() || !resumed || !configReady || privacyBusy || coordinator.isBusy()) return;
        startIo.maybeStart(true);
        if (!policy.admob() || startIo.isDialogShowing() || !consent.canRequestAds()) return;
        if (sdkReady) { loadAd(); return; }
        // initializing prevents a second MobileAds.initialize while the first is pending; its
        // callback moves to the UI thread before touching state.
        if (initializing) return;
        initializing = true;
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T).build());
        MobileAds.initialize(activity, status -> activity.runOnUiThread(() -> {
            if (!alive()) return;
            initializing = false; sdkReady = true; loadAd();
        }));
    }

    private void loadAd() {
        if (!policy.admob() || !alive() || !resumed || !sdkReady || privacyBusy
                || !consent.canRequestAds() || startIo.isDialogShowing()
                || loading || coordinator.isBusy() || cachedAd != null) return;
        // At most one load runs and at most one ad is cached; the captured generation lets the
        // callbacks detect that the ad was invalidated in the meantime.
        loading = true;
        int requestGeneration = generation;
        Bundle npa = new Bundle();
        // The npa extra set to 1 asks AdMob for non-personalized ads.
        npa.putString("npa", "1");
        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, npa).build();
        InterstitialAd.load(activity, isTestBuild() ? TEST_UNIT : LIVE_UNIT, request,
                new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(InterstitialAd ad) {
                        if (requestGeneration != generation) return;
                        loading = false;
                        // The conditions are checked again on arrival, so an ad that returns after
                        // the activity dies or ad requests become disallowed is not cached.
                        if (policy.admob() && alive() && !privacyBusy && consent.canRequestAds()) {
                            cachedAd = ad; loadedAt = SystemClock.elapsedRealtime();
                        }
                    }
                    @Override public void onAdFailedToLoad(LoadAdError error) {
                        if (requestGeneration != generation) return;
                        loading = false; cachedAd = null;
                        Log.i(TAG, "Ad unavailable: " + error.getCode());
                    }
                });
    }

    private void loadBoth() {
        startIo.load();
        loadAd();
    }

    public void afterCompletedLevel(int level, Runnable then) {
        // Example: an ad loaded at 1000 ms is 3600000 ms old at a level ending at 3601000 ms, so
        // it is dropped and only startIo can serve this break.
        if (cachedAd != null && SystemClock.elapsedRealtime() - loadedAt >= MAX_AD_AGE_MS)
            cachedAd = null;
        // When this is false, the coordinator skips the ad and runs the continuation at once.
        boolean active = configReady && alive() && resumed && activity.hasWindowFocus()
                && !privacyBusy && !startIo.isDialogShowing();
        AdBreakCoordinator.Source google = new AdBreakCoordinator.Source() {
            @Override public boolean isReady() {
                return policy.admob() && sdkReady && consent.canRequestAds() && cachedAd != null;
            }

            @Override public void show(Runnable onShown, Runnable onFinished) {
                // Taking the ad out of the cache before showing ensures it is shown at most once;
                // a missing ad finishes the break immediately.
                InterstitialAd ad = cachedAd;
                cachedAd = null;
                if (ad == null) { onFinished.run(); return; }
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override public void onAdShowedFullScreenContent() { onShown.run(); }

                    @Override public void onAdDismissedFullScreenContent() { onFinished.run(); }

                    @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                        Log.i(TAG, "Ad could not show: " + error.getCode());
                        onFinished.run();
                    }
                });

                ad.show(activity);
            }
        };
        // After the break, the game's continuation runs first, then initialization is retried and
        // both providers reload.
        coordinator.afterLevel(level, active, startIo, google, () -> {
            then.run(); initializeIfAllowed(); loadBoth();
        });
    }

    public void showStartIoChoices() {
        if (alive() && !coordinator.isBusy()) startIo.showChoices();
    }

    public boolean isPrivacyOptionsRequired() {
        return alive() && consent.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showPrivacyOptions() {
        // Clearing the cached ad and bumping the generation before the form means no ad loaded
        // under earlier consent is shown afterwards.
        if (!alive() || privacyBusy || coordinator.isBusy() || !isPrivacyOptionsRequired()) return;
        privacyBusy = true;
        generation++;
        loading = false;
        cachedAd = null;
        UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
            privacyBusy = false;
            if (error != null) Log.w(TAG, "Privacy options: " + error.getMessage());
            initializeIfAllowed();
        });
    }

    public void destroy() {
        destroyed = true;
        refreshHandler.removeCallbacks(refreshTick);
        remote.destroy(); generation++; cachedAd = null;
        // cancel ends any break in progress, so the caller's continuation for that break still
        // runs.
        startIo.destroy(); coordinator.cancel();
    }
}
