package com.sun.cacao.cached;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * Serializable cache entry for one attribute of a mirrored MBean. A copy of it is the new value
 * of the AttributeChangeNotifications that the cache sends, so it may travel to remote listeners.
 */
public class CachedAttribute implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name = null;

    private String type = null;

    private Object value = null;

    private boolean initialized = false;

    private Date lastRefresh = null;

    private Exception exception = null;

    private Object handback = null;

    /**
     * Creates an empty, uninitialized entry.
     */
    public CachedAttribute() {
    }

    /**
     * Creates a copy of the given entry, field by field.
     * 
     * @param other the entry to copy
     */
    public CachedAttribute(CachedAttribute other) {
        this.name = other.name;
        this.type = other.type;
        this.value = other.value;
        this.initialized = other.initialized;
        this.lastRefresh = other.lastRefresh;
        this.exception = other.exception;
        this.handback = other.handback;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public void setLastRefresh(Date lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    /**
     * The failure of the last read or write, or null when it succeeded.
     */
    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * What the persistence toolkit returned when this entry was last stored.
     */
    public Object getHandback() {
        return handback;
    }

    public void setHandback(Object handback) {
        this.handback = handback;
    }

    /*
     * Object.equals(Object obj) Override
     */
    @Override
    public boolean equals(Object obj) {
        // The cache compares a new read with the stored entry to decide whether the attribute
        // changed, so lastRefresh and handback, which every read renews, are not compared.
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final CachedAttribute other = (CachedAttribute)obj;

        if (this.initialized != other.initialized) {
            return false;
        }

        // Wrapped in arrays so that array values are compared by content.
        return Arrays.deepEquals(
                new Object[] { this.name, this.type, this.value, this.exception },
                new Object[] { other.name, other.type, other.value, other.exception });
    }

    /*
     * Object.hashCode() Override
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal entries hash alike.
        int hash = 7;
        hash = 31 * hash + (this.initialized ? 1 : 0);
        hash = 31 * hash + Arrays.deepHashCode(
                new Object[] { this.name, this.type, this.value, this.exception });
        return hash;
    }
}
