/*
 * Hands out one shared layout strategy, chosen by the name the session reports: "legacy" and
 * "stretch" select their classes, and any other name keeps the cached strategy, or creates a
 * legacy one when none exists yet.
 */
package com.garsatro.apdk.views.strategies;

import android.support.annotation.NonNull;

import com.garsatro.apdk.networking.GarsaTroSession;

public class LayoutStrategyFactory {

    /**
     * Cached across calls and replaced only when the session names a different strategy class, so
     * a newly created instance has not yet had init called.
     */
    private static LayoutStrategy strategy;

    @NonNull
    public static LayoutStrategy getLayoutStrategy() {
        LayoutStrategy strategyReturn;
        String strategyName = GarsaTroSession.getInstance().getLayoutStrategy();
        if ("legacy".equals(strategyName)) {
            if (strategy != null && strategy instanceof LegacyLayoutStrategy) {
                strategyReturn = strategy;
            } else {
                strategy = new LegacyLayoutStrategy();
                strategyReturn = strategy;
            }
        } else if ("stretch".equals(strategyName)) {
            if (strategy != null && strategy instanceof StretchLayoutStrategy) {
                strategyReturn = strategy;
            } else {
                strategy = new StretchLayoutStrategy();
                strategyReturn = strategy;
            }
        } else {
            // Keep the current strategy, defaulting to the legacy one
            if (strategy == null) {
                strategy = new LegacyLayoutStrategy();
            }
            strategyReturn = strategy;
        }

        return strategyReturn;
    }

}
