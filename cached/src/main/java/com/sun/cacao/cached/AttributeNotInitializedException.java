package com.sun.cacao.cached;

/**
 * Stands in the cache entry of an attribute whose value has not been loaded yet; reading the
 * entry then fails with it.
 */
public class AttributeNotInitializedException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param attrName the name of the attribute that is not loaded yet
     */
    public AttributeNotInitializedException(String attrName) {
        super("attribute " + attrName + " is not initialized");
    }
}
