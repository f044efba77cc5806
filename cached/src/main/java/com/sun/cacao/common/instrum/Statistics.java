package com.sun.cacao.common.instrum;

import java.util.HashMap;
import java.util.Map;

/**
 * The one shared registry of named gauges and counters. Asking twice for the same name returns
 * the same instrument, so every caller feeds the same figures.
 */
public class Statistics {
    private static final Statistics instance = new Statistics();

    /**
     * Name to Gauge; guarded by itself.
     */
    private Map gauges = new HashMap();

    /**
     * Name to Counter; guarded by itself.
     */
    private Map counters = new HashMap();

    private Statistics() {
    }

    /**
     * Returns the shared instance.
     */
    public static Statistics getInstance() {
        return instance;
    }

    /**
     * Returns the gauge registered under the name, creating it on the first call.
     * 
     * @param name the name of the gauge
     */
    public Gauge createGauge(String name) {
        synchronized(gauges) {
            Gauge gauge = (Gauge)gauges.get(name);
            if (gauge == null) {
                gauge = new Gauge();
                gauges.put(name, gauge);
            }
            return gauge;
        }
    }

    /**
     * Returns the counter registered under the name, creating it on the first call.
     * 
     * @param name the name of the counter
     * @param flag accepted from callers, which always pass false; it has no effect
     */
    public Counter createCounter(String name, boolean flag) {
        synchronized(counters) {
            Counter counter = (Counter)counters.get(name);
            if (counter == null) {
                counter = new Counter();
                counters.put(name, counter);
            }
            return counter;
        }
    }
}
