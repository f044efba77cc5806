package com.sun.cacao.common.instrum;

/**
 * A count of events.
 */
public class Counter {
    private long value = 0;

    /**
     * Adds one to the value; safe to call from several threads at once.
     */
    public synchronized void incrementValue() {
        value++;
    }
}
