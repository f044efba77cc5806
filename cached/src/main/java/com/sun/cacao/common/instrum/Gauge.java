package com.sun.cacao.common.instrum;

/**
 * Keeps the number and the total of the samples it was given (durations in ms).
 */
public class Gauge {
    private long count = 0;

    private long total = 0;

    /**
     * Records one sample; safe to call from several threads at once.
     * 
     * @param sample the sample, a duration in ms
     */
    public synchronized void addSample(long sample) {
        count++;
        total += sample;
    }
}
