/*
 * Keeps the set of attribute names to initialize for one cached MBean proxy, along with an init
 * policy, an interval, a status and a link to its scheduled task. Each execute hands a snapshot of
 * the names to the proxy for a refresh. Names may be added or removed from other threads, with the
 * set's own lock guarding each change.
 */
package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.AttributeCachingPolicy;

import java.util.HashSet;
import java.util.Set;

import javax.management.ObjectName;

public class InitAttributesTask implements Task {
    private int status = 0;
    private ScheduledTask scheduledTask = null;
    private ServerCachedMBeanProxy mbean = null;

    private String initPolicy = AttributeCachingPolicy.INIT_POLICY_NONE;
    private int initInterval = 0;

    private Set attrNames = new HashSet();

    public InitAttributesTask(ServerCachedMBeanProxy mbean,
                              String initPolicy, int initInterval) {
        this.mbean = mbean;
        this.initPolicy = initPolicy;
        this.initInterval = initInterval;
    }

    public String getInitPolicy() {
        return initPolicy;
    }

    public int getInitInterval() {
        return initInterval;
    }

    public ObjectName getObjectName() {
        return mbean.getCachedMBean().getObjectName();
    }

    public int getStatus() {
        return this.status;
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
     * Returns the live set itself, so any caller that iterates it must hold the same lock to avoid
     * clashing with adds and removes.
     */
    public Set getAttributeNames() {
        return attrNames;
    }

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
        // Copies the current names into a new array on each run, under the set's lock; with no
        // names registered, an empty array is passed.
        String[] names;
        synchronized(attrNames) {
            names = (String[]) attrNames.toArray(new String[0]);
        }
        // The refresh runs outside the lock, so adding or removing names never waits for it.
        mbean.refreshCachedAttributes(names);
    }
}
