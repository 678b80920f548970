/*
 * Starts at 1 and counts up atomically, so concurrent callers get distinct codes until the int
 * wraps.
 */
package com.ixdaren.acc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique in the process.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        return lastId.incrementAndGet();
    }
}
