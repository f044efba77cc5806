package com.sun.cacao.cached;

import java.util.Map;
import java.util.Set;

/**
 * Stores cached attribute values so that a cache can start from them. The caller of the cache
 * supplies the implementation; the cache keys its calls by "connectionID" and "objectName".
 */
public interface CachePersistenceToolkit {

    /**
     * Returns the records stored under the given keys.
     * 
     * @param keyValues key name to key value
     * @return Set of CachedAttributeDataObject instances, empty if none is stored
     */
    Set loadCachedAttributes(Map keyValues) throws Exception;

    /**
     * Stores one attribute, replacing what was stored for it.
     * 
     * @param cachedAttr the record to store; its handback is the one this method returned at the
     *        previous store of the attribute, or null
     * @return the handback to pass back with the next store of this attribute
     */
    Object storeCachedAttribute(CachedAttributeDataObject cachedAttr) throws Exception;

    /**
     * Removes all records stored under the given keys.
     * 
     * @param keyValues key name to key value
     */
    void deleteCachedAttributes(Map keyValues) throws Exception;
}
