package com.sun.cacao.cached;

import java.io.Serializable;
import java.util.Map;

import javax.management.ObjectName;

/**
 * Serializable cache image of one mirrored MBean: its ObjectName, its class name and its cached
 * attributes.
 */
public class CachedMBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private ObjectName objectName = null;

    private String className = null;

    /**
     * Attribute name to CachedAttribute.
     */
    private Map cachedAttributes = null;

    public ObjectName getObjectName() {
        return objectName;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Map getCachedAttributes() {
        return cachedAttributes;
    }

    public void setCachedAttributes(Map cachedAttributes) {
        this.cachedAttributes = cachedAttributes;
    }
}
