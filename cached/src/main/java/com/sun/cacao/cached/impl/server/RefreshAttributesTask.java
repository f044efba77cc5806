/*
 * Keeps the attribute names of one mirrored MBean that share a refresh interval and, on each run
 * by a pool worker, asks that MBean to refresh them. Adds and removes may come from other threads,
 * so the set is locked while it changes or is copied.
 */
package com.sun.cacao.cached.impl.server;

import java.util.HashSet;
import java.util.Set;

public class RefreshAttributesTask implements Task {
    private int status = 0;
    private ScheduledTask scheduledTask = null;
    private ServerCachedMBeanProxy mbean = null;

    /**
     * Kept only to be reported back; the task never reads it.
     */
    private int refreshInterval = 0;

    private Set attrNames = new HashSet();

    public RefreshAttributesTask(ServerCachedMBeanProxy mbean, int refreshInterval) {
        this.mbean = mbean;
        this.refreshInterval = refreshInterval;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    
    public ScheduledTask getScheduledTask() {
        return scheduledTask;
    }
    
    public void setScheduledTask(ScheduledTask scheduledTask) {
        this.scheduledTask = scheduledTask;
    }


    /**
     * Returns the live set, not a copy, so readers should lock it as the other methods do.
     */
    public Set getAttributeNames() {
        return attrNames;
    }

    /**
     * A name already present is kept once.
     */
    public void addAttribute(String attrName) {
        synchronized(attrNames) {
            attrNames.add(attrName);
        }
    }

    public void removeAttribute(String attrName) {
        synchronized(attrNames) {
            attrNames.remove(attrName);
        }
    } 
    
    public void execute() {
        // Copies the current names into a new array on each run, under the set's lock, so the
        // refresh reads the attributes that are in the task at that moment.
        String[] names;
        synchronized(attrNames) {
            names = (String[]) attrNames.toArray(new String[0]);
        }
        mbean.refreshCachedAttributes(names);
    }
}
