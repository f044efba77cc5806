/*
 * Carries the nine values given to its constructor and exposes them only through getters, so a
 * record does not change after it is built. A toolkit stores and finds records by connectionID and
 * objectName, as the test MemoryToolkit's matches method does.
 */
package com.sun.cacao.cached;

import java.util.Date;

import javax.management.ObjectName;

/**
 * The record of one cached attribute that the cache hands to, and takes back from, a
 * CachePersistenceToolkit. connectionID and objectName are the keys it is stored under.
 */
public class CachedAttributeDataObject {
    private String connectionID = null;

    private ObjectName objectName = null;

    private String className = null;

    private String attribute = null;

    private String type = null;

    private Object value = null;

    private Date lastRefresh = null;

    private Exception exception = null;

    private Object handback = null;

    /**
     * Takes every value as given, with no checks, so any of them may be null; the tests pass null
     * for exception and handback.
     */
    public CachedAttributeDataObject(String connectionID,
            ObjectName objectName, String className, String attribute,
            String type, Object value, Date lastRefresh, Exception exception,
            Object handback) {
        this.connectionID = connectionID;
        this.objectName = objectName;
        this.className = className;
        this.attribute = attribute;
        this.type = type;
        this.value = value;
        this.lastRefresh = lastRefresh;
        this.exception = exception;
        // The handback is the value the toolkit returned at the previous store of this attribute,
        // which the toolkit receives back with the next store.
        this.handback = handback;
    }

    public String getConnectionID() {
        return connectionID;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public String getClassName() {
        return className;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public Exception getException() {
        return exception;
    }

    public Object getHandback() {
        return handback;
    }
}
