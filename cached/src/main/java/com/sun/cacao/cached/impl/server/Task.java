package com.sun.cacao.cached.impl.server;

/**
 * A unit of work that a TaskPool runs.
 */
public interface Task {

    /**
     * Does the work; called on one of the pool's worker threads.
     */
    void execute();
}
