/*
 * Runs the app against a local policy server whose handler can be swapped mid-test, counting every
 * request it receives. Checks that a fetched policy is applied and cached in the bananix_ad_policy
 * preferences, and that the cache serves the next start once the server is gone. It also checks
 * that invalid answers leave the last valid policy in place, and that refreshes run each minute
 * only while the activity is resumed. Tests move time with idleFor on the main looper and then
 * wait in real time, letting the fetch finish outside the looper.
 */
package net.selrivio.bananix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import studio.example.PolicyServer;

/** The remote ad policy, fetched from the stand-in policy server as the app runs. */
@RunWith(RobolectricTestRunner.class)
public class RemotePolicyTest {
    /**
     * Counts requests across every handler; the server thread increments it while the test thread
     * reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Path policyFile;
    /**
     * The handler for the next request, volatile because the server thread reads it while the test
     * replaces it.
     */
    private volatile HttpHandler answer;
    private PolicyServer server;

    /**
     * Builds a policy for game bananix, schema 1, the given provider and levels, and a 90 s
     * cooldown.
     */
    private static String policy(String provider, String levels) {
        return "{\"game\":\"bananix\",\"schema\":1,\"provider\":\"" + provider + "\",\"ad_levels\":["
                + levels + "],\"cooldown_seconds\":90}";
    }

    private void serve(String json) throws Exception {
        Files.write(policyFile, json.getBytes(StandardCharsets.UTF_8));
        answer = PolicyServer.serving(policyFile);
    }

    @Before
    public void startServer() throws Exception {
        policyFile = Files.createTempFile("policy", ".json");
        // Each request is counted before the current answer handles it, so answers that fail or
        // are rejected still count.
        server = new PolicyServer(exchange -> {
            requests.incrementAndGet();
            answer.handle(exchange);
        });
    }

    @After
    public void stopServer() {
        // A test that stops the server itself sets the field to null, so it is not stopped twice.
        if (server != null) server.stop();
    }

    private static SharedPreferences cache() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bananix_ad_policy", Context.MODE_PRIVATE);
    }

    /** Completes the level and tells whether an ad showed; a shown ad is closed. */
    private static boolean adAfter(App app, int level) throws Exception {
        // The ad is closed before the reply is read, because the bridge holds the reply while the
        // ad is up; the reply must succeed either way.
        String id = app.call("BananixAds", "levelCompleted", "{\"level\":" + level + "}");
        boolean shown = App.until(() -> App.ad() != null);
        if (shown) App.closeAd();
        assertTrue(app.reply(id).getBoolean("success"));
        return shown;
    }

    /**
     * The count is taken before time moves, so the wait ends only on a request made by this
     * refresh.
     */
    private void refreshAfter(Duration wait) throws Exception {
        int before = requests.get();
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        App.until(() -> requests.get() > before);
        // The answer is read and applied after the request arrives; a refresh still loading skips the next.
        for (int i = 0; i < 100; i++) {
            App.idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void servedPolicyIsAppliedCachedAndUsedAtTheNextStart() throws Exception {
        serve(policy("admob", "3"));
        App app = App.start();
        // With ad_levels [3] cached, level 2 shows no ad and level 3 shows one.
        assertTrue(App.until(() -> cache().getString("json", "").contains("\"ad_levels\":[3]")));
        assertEquals(false, adAfter(app, 2));
        assertTrue(adAfter(app, 3));

        // With the server gone, the next start can only get ad_levels [3] from the cache the first
        // run wrote.
        server.stop();
        server = null;
        app.controller.pause().stop().destroy();
        App next = App.start();
        App.until(() -> false);
        assertEquals(false, adAfter(next, 2));
        assertTrue(adAfter(next, 3));
    }

    @Test
    public void invalidAnswersKeepTheLastValidPolicy() throws Exception {
        serve(policy("admob", "3"));
        App app = App.start();
        assertTrue(App.until(() -> cache().getString("json", "").contains("[3]")));
        String other = policy("admob", "2");
        // Five answers, each to be rejected: another game, schema 2, HTTP 500, a 302 redirect, and
        // a valid body followed by 4096 spaces.
        HttpHandler[] invalid = {
            exchange -> PolicyServer.reply(exchange, 200, other.replace("bananix", "other").getBytes()),
            exchange -> PolicyServer.reply(exchange, 200, other.replace("\"schema\":1", "\"schema\":2").getBytes()),
            exchange -> PolicyServer.reply(exchange, 500, other.getBytes()),
            exchange -> {
                // Only a request whose query ends in moved gets the level 2 policy; any other
                // request gets the redirect.
                if (exchange.getRequestURI().getQuery().endsWith("moved")) {
                    PolicyServer.reply(exchange, 200, other.getBytes());
                } else {
                    exchange.getResponseHeaders().set("Location", "https://studio.example"
                            + PolicyServer.PATH + "?" + PolicyServer.QUERY + "&moved");
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                }
            },
            exchange -> PolicyServer.reply(exchange, 200, (other + " ".repeat(4096)).getBytes()),
        };
        for (HttpHandler handler : invalid) {
            answer = handler;
            refreshAfter(Duration.ofSeconds(60));
        }
        // One request at start plus one per invalid answer gives 1 + 5 = 6.
        assertEquals(6, requests.get());
        assertTrue(cache().getString("json", "").contains("[3]"));
        assertEquals(false, adAfter(app, 2));
        assertTrue(adAfter(app, 3));
    }

    @Test
    public void refreshRunsEveryMinuteWhileResumedAndOffStopsAds() throws Exception {
        serve(policy("admob", "3"));
        App app = App.start();
        assertTrue(App.until(() -> cache().getString("json", "").contains("[3]")));
        assertEquals(1, requests.get());
        // Sixty seconds of looper time bring exactly one more request.
        refreshAfter(Duration.ofSeconds(60));
        assertEquals(2, requests.get());

        app.controller.pause();
        serve(policy("off", "3"));
        // While paused, 120 s pass with no request, so the off policy is not fetched yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        App.until(() -> false);
        assertEquals(2, requests.get());
        // Resuming fetches at once as the third request, and provider off stops ads even at the
        // planned level 3.
        app.controller.resume();
        assertTrue(App.until(() -> cache().getString("json", "").contains("off")));
        assertEquals(3, requests.get());
        assertEquals(false, adAfter(app, 3));
        assertNull(App.ad());
    }
}
