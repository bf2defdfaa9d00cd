/*
 * Holds the current ad policy, which starts from AdPolicy.defaults() and is replaced at
 * construction by the cached JSON if that JSON still passes parse. refresh downloads a new policy
 * over HTTPS on one background thread, at most once every 60 seconds and never while a download is
 * running, validates it with parse, and posts the outcome to the main thread. There the posted
 * task updates current, caches the raw JSON only when it was valid, and always hands the policy to
 * the listener. destroy blocks further refreshes and causes any result that is still pending to be
 * dropped.
 */
package net.selrivio.bananix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteAdPolicy {
    /**
     * Called on the main thread after every refresh attempt, including failed ones, with the
     * policy now in effect.
     */
    interface Listener { void apply(AdPolicy policy); }

    static final String ENDPOINT = "https://studio.example/games/banana/ads/api.php?game=bananix";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    private final Listener listener;
    private boolean loading;
    private boolean stopped;
    /**
     * −1 means no fetch has been tried yet, so the first refresh is never throttled.
     */
    private long lastAttempt = -1L;
    private AdPolicy current = AdPolicy.defaults();

    RemoteAdPolicy(Context context, Listener listener) {
        prefs = context.getSharedPreferences("bananix_ad_policy", Context.MODE_PRIVATE);
        this.listener = listener;
        // If nothing is cached yet or the cached text no longer parses, the defaults are kept.
        try { current = parse(prefs.getString("json", "")); }
        catch (Exception ignored) {}
    }

    static AdPolicy parse(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        // Only documents with game "bananix" and schema 1 are accepted.
        if (!"bananix".equals(object.getString("game")) || object.getInt("schema") != 1)
            throw new IllegalArgumentException("Wrong app/schema");
        JSONArray raw = object.getJSONArray("ad_levels");
        // At most 50 level entries are accepted.
        if (raw.length() > 50) throw new IllegalArgumentException("Too many levels");
        int[] levels = new int[raw.length()];
        for (int i = 0; i < levels.length; i++) {
            Object value = raw.get(i);
            // Only entries that JSONArray returns as Integer are accepted, so strings and
            // fractional values reject the whole policy.
            if (!(value instanceof Integer)) throw new IllegalArgumentException("Invalid level type");
            levels[i] = (Integer) value;
        }
        Object cooldownValue = object.get("cooldown_seconds");
        if (!(cooldownValue instanceof Integer))
            throw new IllegalArgumentException("Invalid cooldown type");
        // The provider string is passed on without checks.
        return new AdPolicy(object.getString("provider"), levels, (Integer) cooldownValue);
    }

    void refresh() {
        long now = SystemClock.elapsedRealtime();
        // Throttle example: after an attempt at 10,000 ms, a call at 50,000 ms is skipped (40 s <
        // 60 s) and a call at 70,000 ms proceeds.
        if (stopped || loading || (lastAttempt >= 0L && now - lastAttempt < 60000L)) return;
        loading = true;
        // The time is stored before the request, so failed attempts also count toward the
        // 60-second limit.
        lastAttempt = now;
        worker.execute(() -> {
            String body = null;
            // Starts as the current policy, so a failed fetch reports the unchanged policy.
            AdPolicy next = current;
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
                // Redirects are not followed, so any 3xx answer fails the status check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != 200) throw new IllegalArgumentException("HTTP status");
                String fetched;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The size is checked before each write, so the read stops as soon as the
                        // body would exceed 4096 bytes.
                        if (output.size() + read > 4096) throw new IllegalArgumentException("Response too large");
                        output.write(buffer, 0, read);
                    }
                    fetched = output.toString("UTF-8");
                    next = parse(fetched);
                }
                // Set only after parse has succeeded, so only valid JSON is ever cached.
                body = fetched;
            } catch (Exception ignored) {
                // Offline or invalid updates keep the last valid/bundled policy.
            } finally {
                if (connection != null) connection.disconnect();
            }
            AdPolicy result = next;
            String fetchedJson = body;
            // State and preferences are updated, and the listener is called, on the main thread.
            main.post(() -> {
                loading = false;
                // After destroy the result is discarded and the listener is not called.
                if (stopped) return;
                current = result;
                if (fetchedJson != null)
                    prefs.edit().putString("json", fetchedJson).apply();
                listener.apply(current);
            });
        });
    }

    /**
     * shutdownNow interrupts a running download, and stopped blocks both new refreshes and results
     * that were already posted.
     */
    void destroy() { stopped = true; worker.shutdownNow(); }
}
