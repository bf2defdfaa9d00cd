/*
 * Unit tests without Robolectric for the pieces the level breaks rest on: RemoteAdPolicy.parse and
 * its limits, AdSchedule's planned levels and cooldown, and AdBreakCoordinator with a primary and
 * a fallback source. The coordinator reads its clock through a lambda over a one-element array, so
 * the test moves time by assigning now[0]. The fake Source keeps the callbacks that show receives,
 * so the test can fire them late, twice or out of order.
 */
package net.selrivio.bananix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules that the level breaks and the remote policy rest on. */
public class RulesTest {
    /**
     * Every invalid case below changes one field of this policy with String.replace.
     */
    private static final String VALID = "{\"game\":\"bananix\",\"schema\":1,\"provider\":\"admob\","
            + "\"ad_levels\":[3,7],\"cooldown_seconds\":120}";

    @Test
    public void policyValidation() throws Exception {
        AdPolicy policy = RemoteAdPolicy.parse(VALID);
        assertEquals(120, policy.cooldownSeconds);
        assertTrue(policy.admob());
        assertFalse(policy.startio());
        // Each must throw: another game, schema 2, levels 0 or 51, a string or fractional level,
        // 51 levels, a cooldown of 89, 3601 or 90.5, and an unknown provider.
        String[] invalid = {
            VALID.replace("bananix", "other"), VALID.replace("\"schema\":1", "\"schema\":2"),
            VALID.replace("[3,7]", "[0]"), VALID.replace("[3,7]", "[51]"),
            VALID.replace("[3,7]", "[\"3\"]"), VALID.replace("[3,7]", "[3.5]"),
            VALID.replace("[3,7]", "[" + "1,".repeat(50) + "1]"),
            VALID.replace("120", "89"), VALID.replace("120", "3601"), VALID.replace("120", "90.5"),
            VALID.replace("admob", "banner"),
        };
        for (String json : invalid) assertThrows(json, Exception.class, () -> RemoteAdPolicy.parse(json));
        // The bounds themselves pass: 90 and 3600 seconds, and 50 levels, from "1," repeated 49
        // times plus 50.
        assertEquals(90, RemoteAdPolicy.parse(VALID.replace("120", "90")).cooldownSeconds);
        assertEquals(3600, RemoteAdPolicy.parse(VALID.replace("120", "3600")).cooldownSeconds);
        assertEquals(50, RemoteAdPolicy.parse(VALID.replace("[3,7]", "[" + "1,".repeat(49) + "50]")).levels.length);
    }

    @Test
    public void scheduleBreaksAtPlannedLevelsAfterTheCooldown() {
        AdSchedule schedule = new AdSchedule();
        // A new schedule breaks at levels 2 and 50 but not at 3, since no ad has shown yet.
        assertTrue(schedule.canShow(2, 0));
        assertTrue(schedule.canShow(50, 0));
        assertFalse(schedule.canShow(3, 0));
        schedule.recordShown(1000);
        // An ad shown at 1000 ms blocks until 1000 + 90 000 = 91 000 ms, so 90 999 is refused and
        // 91 000 allowed.
        assertFalse(schedule.canShow(5, 90_999));
        assertTrue(schedule.canShow(5, 91_000));
        // Provider off refuses every level, even a listed one long after the cooldown.
        schedule.configure(new AdPolicy("off", new int[] {5}, 90));
        assertFalse(schedule.canShow(5, 1_000_000));
    }

    /** An ad source whose show records its callbacks for the test to run. */
    private static final class Source implements AdBreakCoordinator.Source {
        boolean ready = true;
        boolean throwing;
        final List<Runnable> shown = new ArrayList<>();
        final List<Runnable> finished = new ArrayList<>();

        @Override public boolean isReady() { return ready; }

        @Override public void show(Runnable onShown, Runnable onFinished) {
            // A throwing source records no callbacks, so nothing can later run them.
            if (throwing) throw new IllegalStateException("cannot show");
            shown.add(onShown);
            finished.add(onFinished);
        }
    }

    @Test
    public void coordinatorRunsEachContinuationOnceAndIgnoresLateCallbacks() {
        long[] now = {0};
        AdBreakCoordinator coordinator = new AdBreakCoordinator(() -> now[0]);
        Source primary = new Source();
        Source fallback = new Source();
        int[] continued = {0};
        Runnable then = () -> continued[0]++;

        coordinator.afterLevel(2, true, primary, fallback, then);
        assertEquals(1, primary.shown.size());
        assertTrue(fallback.shown.isEmpty());
        assertTrue(coordinator.isBusy());
        // A level completed during the break continues at once.
        coordinator.afterLevel(5, true, primary, fallback, then);
        assertEquals(1, continued[0]);
        // onShown runs, then onFinished runs twice; the second call is ignored, so continued goes
        // from 1 to 2, not 3.
        primary.shown.get(0).run();
        primary.finished.get(0).run();
        primary.finished.get(0).run();
        assertEquals(2, continued[0]);
        assertFalse(coordinator.isBusy());

        // The shown ad started the cooldown; after it the fallback serves when the primary can't.
        now[0] = 90_000;
        primary.ready = false;
        // The primary is not ready, so the fallback shows; the stale primary callback run next
        // leaves the break busy.
        coordinator.afterLevel(8, true, primary, fallback, then);
        assertEquals(1, fallback.shown.size());
        primary.finished.get(0).run();
        assertTrue(coordinator.isBusy());
        // cancel and the late fallback callbacks together continue level 8 only once, so continued
        // reaches 3.
        coordinator.cancel();
        fallback.finished.get(0).run();
        fallback.shown.get(0).run();
        assertEquals(3, continued[0]);

        // A show that throws ends the break; inactive or unplanned levels continue at once.
        fallback.throwing = true;
        coordinator.afterLevel(11, true, primary, fallback, then);
        coordinator.afterLevel(14, false, primary, fallback, then);
        coordinator.afterLevel(15, true, primary, fallback, then);
        // Each of the three levels above continues once, so 3 + 3 = 6, and no break is left busy.
        assertEquals(6, continued[0]);
        assertFalse(coordinator.isBusy());
    }
}
