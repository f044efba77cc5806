package com.sun.cacao.cached;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Serializable per-attribute caching settings that convert to and from an eight-item open-type
 * CompositeData, so they can be exchanged as open data.
 */
public class AttributeCachingPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    // To handle attribute full. 
    public final static String CACHING_LEVEL_FULL = "full";

    // To handle attribute with no caching
    public final static String CACHING_LEVEL_OFFLINE = "offline";

    // To have a default attribute value to be set when constructing the
    // MBean on the client side
    public final static String INIT_POLICY_NONE = "none";

    // To have a fixed value attribute
    public final static String INIT_POLICY_FIXED = "fixed";

    // Random value attribute
    public final static String INIT_POLICY_RANDOM = "random";

    // To set the attribute value at first "get"
    public final static String INIT_POLICY_LAZY = "lazy";

    // The attribute name that must be returned when
    // a MBeanAttributePolicy that replaces the combination
    // of available MBeanAttributePolicy'policies.
    public final static String ATTRIBUTE_MBEAN_POLICY = "MBEAN_POLICY";

    // To indicate that we need to preserve the cached attribute when
    // commandstream/eventstream has lost (not taking into account whether the
    // client cached MBean is persistent or not)
    public final static String ON_CONNECTION_LOSS_PRESERVE = "preserve";

    // To indicate that we need to unregister the cached client MBean when stream
    // has lost
    public final static String ON_CONNECTION_LOSS_UNREGISTER = "unregister";

    //////////////////////////////////////////////////////////////////////////
    // Refresh policy constants, no longer used
    //////////////////////////////////////////////////////////////////////////

    // None refresh policy specifed
    public final static String REFRESH_POLICY_NONE = "none";

    // Refresh policy is relative to the last modification date
    public final static String REFRESH_POLICY_RELATIVE = "relative";

    // Refresh policy is absolute and set at the attribute cache
    // intialization
    public final static String REFRESH_POLICY_ABSOLUTE = "absolute";

    /**
     * Not read in this class; a new policy starts with refreshInterval 0. In the milliseconds used
     * by getRefreshInterval, 60000 is one minute.
     */
    public final static int DEFAULT_REFRESH_INTERVAL = 60000;

    /**
     * Open type for the Caching Policies
     */
    public static CompositeType COMPOSITE_TYPE = null;

    /**
     * These eight item names must be the same in the static block, toCompositeData and from;
     * renaming one in only one place breaks the conversion.
     */
    private final static String CACHED_KEY = "cached";

    private final static String REFRESH_INTERVAL_KEY = "refreshInterval";

    private final static String REFRESH_ACTIVATED_KEY = "refreshActivated";

    private final static String INIT_POLICY_KEY = "initPolicy";

    private final static String INIT_INTERVAL_KEY = "initInterval";

    private final static String BLOCKED_KEY = "blocked";

    private final static String PERSISTENT_KEY = "persistent";

    private final static String ON_CONNECTION_LOSS_KEY = "onConnectionLoss";

    static {
        // If the constructor throws, COMPOSITE_TYPE stays null, and every later toCompositeData
        // call fails with a RuntimeException.
        try {
            // The names, descriptions and OpenType arrays pair index by index, e.g.
            // refreshInterval goes with SimpleType.INTEGER and initPolicy with SimpleType.STRING.
            // The values built in toCompositeData must match these types.
            COMPOSITE_TYPE = new CompositeType(
                    AttributeCachingPolicy.class.getName(),
                    "Composite type representing the AttributeCachingPolicy class",
                    new String[] { CACHED_KEY, REFRESH_INTERVAL_KEY,
                            REFRESH_ACTIVATED_KEY, INIT_POLICY_KEY,
                            INIT_INTERVAL_KEY, BLOCKED_KEY, PERSISTENT_KEY,
                            ON_CONNECTION_LOSS_KEY},
                    new String[] {
                        "whether or not this attribute is cached",
                        "polling interval to refresh attribute's value",
                        "whether or not the refresh polling is activated",
                        "init policy to apply for first initialization",
                        "init interval",
                        "whether or not a get on this attribute should be blocked until we get the attribute's value",
                        "whether or not the attribute is persistent",
                        "whether or not the client cached mbean should be unregistered on connection loss"
                    },
                    new OpenType[] { SimpleType.BOOLEAN, SimpleType.INTEGER,
                            SimpleType.BOOLEAN, SimpleType.STRING,
                            SimpleType.INTEGER, SimpleType.BOOLEAN,
                            SimpleType.BOOLEAN, SimpleType.STRING });
        } catch (OpenDataException ex) {
            /* Should never get OpenDataException on cst */
        }
    }

    /**
     * Defaults: cached, blocked, refresh activated, not persistent, init policy none, preserve on
     * connection loss. from and CachingPoliciesHandler keep these values for any key or XML
     * attribute that is absent.
     */
    private boolean cached = true;

    private int refreshInterval = 0;

    private String initPolicy = INIT_POLICY_NONE;

    private int initInterval = 0;

    private boolean refreshActivated = true;

    private boolean blocked = true;

    private boolean persistent = false;

    private String onConnectionLoss = ON_CONNECTION_LOSS_PRESERVE;

    @Override
    public String toString() {
        return ("[cached=" + cached + ", refreshInterval=" + refreshInterval
                + ", refreshActivated=" + refreshActivated + ", initPolicy="
                + initPolicy + ", initInterval=" + initInterval + ", blocked="
                + blocked + ", persistent=" + persistent + ", onConnectionLoss="
                + onConnectionLoss + "]");
    }

    /**
     * Getter for property "cached".
     * <p/>
     * <dl>
     * <dt><b>Description:</b></dt>
     * <dd>Returns whether or not the attribute is cached.</dd>
     * <dt><b>Parameters:</b></dt>
     * <dd><i>None</i></dd>
     * <dt><b>Exceptions:</b></dt>
     * <dd><i>None</i></dd>
     * </dl>
     */
    public boolean isCached() {
        return cached;
    }

    /**
     * Getter for policy.
     * <p/>
     * <dl>
     * <dt><b>Description:</b></dt>
     * <dd>The refresh policy is no longer used; always returns null.</dd>
     * <dt><b>Parameters:</b></dt>
     * <dd><i>None</i></dd>
     * <dt><b>Exceptions:</b></dt>
     * <dd><i>None</i></dd>
     * </dl>
     */
    public String getRefreshPolicy() {
        return null;
    }

    /**
     * Getter for value.
     * <p/>
     * <dl>
     * <dt><b>Description:</b></dt>
     * <dd>Returns the interval in millisec to be used to refresh the
     * cache.</dd>
     * <dt><b>Parameters:</b></dt>
     * <dd><i>None</i></dd>
     * <dt><b>Exceptions:</b></dt>
     * <dd><i>None</i></dd>
     * </dl>
     */
    public int getRefreshInterval() {
        return refreshInterval;
    }

    public String getInitPolicy() {
        return initPolicy;
    }

    public int getInitInterval() {
        return initInterval;
    }

    public boolean isRefreshActivated() {
        return refreshActivated;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Getter for value.
     * <p/>
     * <dl>
     * <dt><b>Description:</b></dt>
     * <dd>The default value is no longer kept; always returns null.</dd>
     * <dt><b>Parameters:</b></dt>
     * <dd><i>None</i></dd>
     * <dt><b>Exceptions:</b></dt>
     * <dd><i>None</i></dd>
     * </dl>
     */
    public String getDefaultValue() {
        return null;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public String getOnConnectionLoss() {
        return onConnectionLoss;
    }

    /**
     * Sets whether or not the attribute is cached.
     * 
     * @param cached true to cache the attribute
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * The refresh policy is not stored, so getRefreshPolicy stays null and equals ignores it.
     */
    public void setRefreshPolicy(String refreshPolicy) {
    // Does nothing.
    }

    public void setRefreshInterval(int value) {
        this.refreshInterval = value;
    }

    /**
     * Any string, null included, is stored as is; it is not checked against the INIT_POLICY_*
     * constants.
     */
    public void setInitPolicy(String value) {
        this.initPolicy = value;
    }

    public void setInitInterval(int value) {
        this.initInterval = value;
    }

    public void setRefreshActivated(boolean activated) {
        this.refreshActivated = activated;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * Accepted for the default value of the attribute; the value is ignored.
     * 
     * @param defaultValue
     */
    public void setDefaultValue(String defaultValue) {
    // Does nothing.
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Sets the behaviour on connection loss; null means preserve.
     * 
     * @param onConnectionLoss
     */
    public void setOnConnectionLoss(String onConnectionLoss) {
        // Null falls back to preserve, so this setter never stores null.
        if (onConnectionLoss == null) {
            this.onConnectionLoss = ON_CONNECTION_LOSS_PRESERVE;
        } else {
            this.onConnectionLoss = onConnectionLoss;
        }
    }

    /**
     * Caching level and name are not stored; these getters always return null whatever was set.
     */
    public String getCachingLevel() {
        return null;
    }

    public void setCachingLevel(String level) {
    // Does nothing.
    }

    public String getName() {
        return null;
    }

    public void setName(String name) {
    // Does nothing.
    }

    /*
     * Object.equals(Object obj) Override
     */
    @Override
    public boolean equals(Object obj) {
        // Compares every stored field. Unstored properties (refresh policy, default value, caching
        // level, name) never affect equality.
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final AttributeCachingPolicy other = (AttributeCachingPolicy)obj;

        if (this.cached != other.cached) {
            return false;
        }

        if (this.refreshInterval != other.refreshInterval) {
            return false;
        }

        if (this.initInterval != other.initInterval) {
            return false;
        }

        if (this.refreshActivated != other.refreshActivated) {
            return false;
        }

        if (this.blocked != other.blocked) {
            return false;
        }

        if (this.persistent != other.persistent) {
            return false;
        }

        // The reference check also covers both values being null. If only one side is null, the
        // policies are not equal.
        if (this.onConnectionLoss != other.onConnectionLoss
                && (this.onConnectionLoss == null || !this.onConnectionLoss
                        .equals(other.onConnectionLoss))) {
            return false;
        }

        if (this.initPolicy != other.initPolicy
                && (this.initPolicy == null || !this.initPolicy
                        .equals(other.initPolicy))) {
            return false;
        }

        return true;
    }

    /*
     * Object.hashCode() Override
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal policies hash alike; int overflow simply wraps.
        // For example, 3 becomes 59*3+1 = 178 when cached is true, then 59*178 = 10502 when
        // refreshInterval is 0.
        int hash = 3;
        hash = 59 * hash + (this.cached ? 1 : 0);
        hash = 59 * hash + this.refreshInterval;
        hash = 59 * hash + this.initInterval;
        hash = 59 * hash + (this.refreshActivated ? 1 : 0);
        hash = 59 * hash + (this.blocked ? 1 : 0);
        hash = 59 * hash + (this.persistent ? 1 : 0);
        hash = 59 * hash
                + (this.onConnectionLoss != null ? this.onConnectionLoss
                        .hashCode() : 0);
        hash = 59 * hash
                + (this.initPolicy != null ? this.initPolicy.hashCode() : 0);
        return hash;
    }

    /**
     * Convert this AttributeCachePolicy instance into a corresponding
     * CompositeData instance.
     * 
     * @param ct ignored; COMPOSITE_TYPE is always used.
     * @return a CompositeData instance representing this AttributeCachePolicy.
     */
    public CompositeData toCompositeData(CompositeType ct) {
        // The ct argument is never read. Any failure, including a null COMPOSITE_TYPE or a value
        // that does not match its item type, is rethrown unchecked.
        try {
            return new CompositeDataSupport(
                    COMPOSITE_TYPE,
                    new String[] { CACHED_KEY, REFRESH_INTERVAL_KEY,
                            REFRESH_ACTIVATED_KEY, INIT_POLICY_KEY,
                            INIT_INTERVAL_KEY, BLOCKED_KEY, PERSISTENT_KEY,
                            ON_CONNECTION_LOSS_KEY },
                    new Object[] { new Boolean(this.cached),
                            new Integer(refreshInterval),
                            new Boolean(refreshActivated), initPolicy,
                            new Integer(initInterval), new Boolean(blocked),
                            new Boolean(persistent), onConnectionLoss });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create an AttributeCachePolicy instance from the corresponding
     * CompositeData instance.
     * 
     * @param cd the CompositeData instance used to create the corresponding
     *        AttributeCachePolicy instance.
     * @return an AttributeCachePolicy instance representing the given
     *         CompositeData instance.
     */
    public static AttributeCachingPolicy from(CompositeData cd) {
        // A null input gives a null policy.
        if (cd == null) {
            return null;
        }

        AttributeCachingPolicy attrPolicy = new AttributeCachingPolicy();
        // cached and onConnectionLoss are optional, so data built from a composite type without
        // them keeps the defaults. The other six items must be present: get throws on an unknown
        // key, and unboxing a null value throws NullPointerException.
        if (cd.containsKey(CACHED_KEY)) {
            attrPolicy.setCached(((Boolean)cd.get(CACHED_KEY)).booleanValue());
        }
        attrPolicy.setRefreshInterval(((Integer)cd.get(REFRESH_INTERVAL_KEY))
                .intValue());
        attrPolicy
                .setRefreshActivated(((Boolean)cd.get(REFRESH_ACTIVATED_KEY))
                        .booleanValue());
        // A null init policy is taken as is; equals and hashCode accept null.
        attrPolicy.setInitPolicy((String)cd.get(INIT_POLICY_KEY));
        attrPolicy
                .setInitInterval(((Integer)cd.get(INIT_INTERVAL_KEY)).intValue());
        attrPolicy.setBlocked(((Boolean)cd.get(BLOCKED_KEY)).booleanValue());
        attrPolicy.setPersistent(((Boolean)cd.get(PERSISTENT_KEY))
                .booleanValue());
        if (cd.containsKey(ON_CONNECTION_LOSS_KEY)) {
            // A null value here becomes preserve through setOnConnectionLoss.
            attrPolicy.setOnConnectionLoss((String)cd.get(ON_CONNECTION_LOSS_KEY));
        }

        return attrPolicy;
    }

}
