/*
 * Gives out increasing ints that are unique within the process from one atomic counter, callable
 * from any thread without locking.
 */
package com.callera.lagupophitsoff;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents made by the app match each other.
 */
final class IdGenerator {
    /**
     * Starts at 1000, so the first code handed out is 1001.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
