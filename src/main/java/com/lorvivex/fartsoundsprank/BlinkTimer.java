package com.lorvivex.fartsoundsprank;

/** Holds the task that toggles the current-time view on and off. */
public class BlinkTimer {
    private final Runnable task;

    /**
     * The task is stored as given, without copying or wrapping it.
     */
    public BlinkTimer(Runnable task) {
        this.task = task;
    }
}
