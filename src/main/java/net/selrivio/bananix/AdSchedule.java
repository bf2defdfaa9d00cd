/*
 * Allows a break only on a listed level, and after a show only once the cooldown has passed.
 */
package net.selrivio.bananix;

public final class AdSchedule {
    private AdPolicy policy = AdPolicy.defaults();
    private long lastShownAt = -1;

    public void configure(AdPolicy policy) { this.policy = policy; }

    public boolean canShow(int level, long now) {
        if ("off".equals(policy.mode)) return false;
        boolean plannedLevel = false;
        for (int l : policy.levels) if (l == level) plannedLevel = true;
        // -1 means nothing has been shown yet; with a 90 s cooldown, a show at 10000 ms allows the
        // next one from 100000 ms.
        return plannedLevel && (lastShownAt < 0
                || now - lastShownAt >= policy.cooldownSeconds * 1000L);
    }

    public void recordShown(long now) { lastShownAt = now; }
}
