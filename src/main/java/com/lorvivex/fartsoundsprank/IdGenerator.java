package com.lorvivex.fartsoundsprank;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new number on every call, for PendingIntent request codes. */
public class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        // Counts from 1 per process and wraps negative after Integer.MAX_VALUE.
        return last.incrementAndGet();
    }
}
