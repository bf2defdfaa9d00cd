/*
 * Validates an ad mode, a list of levels between 1 and 50 and a cooldown of 90 to 3600 seconds,
 * throwing IllegalArgumentException on any bad value; admob and startio report which providers the
 * mode allows.
 */
package net.selrivio.bananix;

/** Validated ad configuration. */
public final class AdPolicy {
    public final String mode; // auto, admob, startio, off
    public final int[] levels; // 1..50
    public final int cooldownSeconds;

    public AdPolicy(String mode, int[] levels, int cooldownSeconds) {
        if (!"auto".equals(mode) && !"admob".equals(mode) && !"startio".equals(mode)
                && !"off".equals(mode)) {
            throw new IllegalArgumentException("Invalid provider");
        }
        if (levels == null || levels.length > 50
                || cooldownSeconds < 90 || cooldownSeconds > 3600) {
            throw new IllegalArgumentException("Invalid schedule");
        }
        for (int level : levels) {
            if (level < 1 || level > 50) throw new IllegalArgumentException("Invalid level");
        }
        this.mode = mode;
        // The clone keeps later changes to the caller's array from bypassing the range check.
        this.levels = levels.clone();
        this.cooldownSeconds = cooldownSeconds;
    }

    public boolean admob() { return "auto".equals(mode) || "admob".equals(mode); }

    public boolean startio() { return "auto".equals(mode) || "startio".equals(mode); }

    public static AdPolicy defaults() {
        int[] levels = new int[17];
        // Yields the 17 levels 2, 5, 8 and so on up to 50 (2 + 16 * 3).
        for (int i = 0; i < levels.length; i++) levels[i] = 2 + i * 3;
        return new AdPolicy("auto", levels, 90);
    }
}
