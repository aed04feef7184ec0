/*
 * Hands out int codes from one process-wide atomic counter, so callers on any thread never get the
 * same code until it wraps.
 */
package com.alneza.zik;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each gets its own, so ones that differ only in their extras
 * stay apart. Seeded from the clock so codes differ from those of an earlier process.
 */
public class IdGenerator {

    /**
     * The cast keeps the clock's low 32 bits, so the seed may be negative; getAndIncrement wraps
     * from MAX_VALUE to MIN_VALUE.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
