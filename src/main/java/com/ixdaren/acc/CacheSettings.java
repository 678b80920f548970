/*
 * Both switches are fixed at true with no stored preference behind them, and the private
 * constructor blocks instances.
 */
package com.ixdaren.acc;

/**
 * Cache options. Nothing changes them, so the defaults decide.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * True: downloads and deletes are allowed and downloaded files are kept.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * True: the screens download the items that are QUEUED.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
