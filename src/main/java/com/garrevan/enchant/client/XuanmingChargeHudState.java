/*
 * Holds client-wide state for a charge HUD: whether it shows, the stored damage, its threshold,
 * and two System.nanoTime deadlines that briefly show a growth bar and a full-charge circle.
 * update sanitises its inputs, compares the new damage with the last recorded value to start those
 * deadlines, then records the new values. reset clears everything. The query methods compare the
 * deadlines with System.nanoTime at call time, so their answers change as time passes even without
 * another update.
 */
package com.garrevan.enchant.client;

public final class XuanmingChargeHudState {
    private static final float DAMAGE_EPSILON = 0.01F;
    private static final long GROWTH_VISIBLE_NANOS = 2_000_000_000L;
    private static final long FULL_VISIBLE_NANOS = 2_000_000_000L;

    private static volatile boolean visible;
    private static volatile float storedDamage;
    private static volatile float threshold;
    private static volatile float previousStoredDamage;
    private static volatile long growthVisibleUntil;
    private static volatile long fullVisibleUntil;

    private XuanmingChargeHudState() {
    }

    public static void update(boolean visible, float storedDamage, float threshold) {
        // Non-finite or negative damage becomes 0, and the threshold is at least 1. For example,
        // NaN damage with a threshold of 0 is stored as 0 of 1.
        float safeStoredDamage = Float.isFinite(storedDamage) ? Math.max(0.0F, storedDamage) : 0.0F;
        float safeThreshold = Float.isFinite(threshold) ? Math.max(1.0F, threshold) : 1.0F;
        if (!visible) {
            reset();
            return;
        }

        long now = System.nanoTime();
        // Growth only counts when the HUD was already visible, so the first update after reset
        // never starts the bar timer.
        boolean increased = XuanmingChargeHudState.visible && safeStoredDamage > previousStoredDamage + DAMAGE_EPSILON;
        // This detects the rising edge across the threshold. With a previous value of 8, a new
        // value of 10 and a threshold of 10, 10.01 ≥ 10 and 8.01 < 10 both hold, so the 2 s circle
        // timer starts and the growth timer does not. A later update at 10 does not restart it.
        boolean reachedFull = safeStoredDamage + DAMAGE_EPSILON >= safeThreshold
                && previousStoredDamage + DAMAGE_EPSILON < safeThreshold;
        if (increased && safeStoredDamage < safeThreshold) {
            growthVisibleUntil = now + GROWTH_VISIBLE_NANOS;
        }
        if (reachedFull) {
            fullVisibleUntil = now + FULL_VISIBLE_NANOS;
        }

        XuanmingChargeHudState.visible = true;
        XuanmingChargeHudState.storedDamage = safeStoredDamage;
        XuanmingChargeHudState.threshold = safeThreshold;
        previousStoredDamage = safeStoredDamage;
    }

    public static void reset() {
        visible = false;
        storedDamage = 0.0F;
        threshold = 0.0F;
        previousStoredDamage = 0.0F;
        growthVisibleUntil = 0L;
        fullVisibleUntil = 0L;
    }

    public static boolean visible() {
        return visible;
    }

    public static float storedDamage() {
        return storedDamage;
    }

    public static float threshold() {
        return threshold;
    }

    public static boolean shouldRenderBar() {
        return visible && storedDamage + DAMAGE_EPSILON < threshold && System.nanoTime() < growthVisibleUntil;
    }

    public static boolean shouldRenderFullCircle() {
        // At or above the threshold the circle shows for as long as it stays visible. Below the
        // threshold it shows only until fullVisibleUntil passes.
        return visible && (storedDamage + DAMAGE_EPSILON >= threshold || System.nanoTime() < fullVisibleUntil);
    }
}
