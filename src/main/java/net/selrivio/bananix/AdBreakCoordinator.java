/*
 * Decides whether a level-end break shows an ad, uses the primary source if it is ready and
 * otherwise the fallback, and holds the continuation until that break finishes. A session counter
 * turns callbacks from an earlier break into no-ops. cancel, or a RuntimeException from show, ends
 * the break the same way a normal finish does.
 */
package net.selrivio.bananix;

/**
 * Shows at most one interstitial for a completed break and always runs the
 * continuation once the break is over.
 */
public final class AdBreakCoordinator {
    public interface Clock { long now(); }

    public interface Source {
        boolean isReady();
        void show(Runnable onShown, Runnable onFinished);
    }


    private final Clock clock;
    private final AdSchedule schedule = new AdSchedule();
    private boolean busy;
    private int session;
    private boolean counted;
    private Runnable pending;

    public AdBreakCoordinator(Clock clock) { this.clock = clock; }

    public boolean isBusy() { return busy; }

    public void configure(AdPolicy policy) { schedule.configure(policy); }


    public void afterLevel(int level, boolean active, Source primary, Source fallback,
                           Runnable then) {
        if (busy || !active || !schedule.canShow(level, clock.now())) {
            then.run();
            return;
        }
        Source source = primary.isReady() ? primary : fallback.isReady() ? fallback : null;
        if (source == null) {
            then.run();
            return;
        }
        busy = true;
        counted = false;
        pending = then;
        // Bumping the session here invalidates any late callback from a previous show.
        final int session = ++this.session;
        try {
            // onShown starts the cooldown at most once per break, because the counted flag blocks
            // a repeated call.
            source.show(() -> { if (busy && session == this.session && !counted) {
                counted = true; schedule.recordShown(clock.now()); } }, () -> finish(session));
        } catch (RuntimeException ignored) {
            finish(session);
        }
    }

    private void finish(int session) {
        // Clearing pending before running it means the continuation runs once even if finish is
        // called again.
        if (!busy || session != this.session) return;
        busy = false;
        Runnable next = pending;
        pending = null;
        if (next != null) next.run();
    }

    public void cancel() { finish(session); }
}
