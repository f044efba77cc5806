/*
 * Builds a two-level map from a caching-policies XML document as SAX events arrive. Each mbean
 * element's class attribute maps to a map from attribute name to an AttributeCachingPolicy.
 * startElement creates the containers and fills each policy from its XML attributes; endElement
 * files the finished policy into the current mbean's map and that map into the outer one. The
 * current mbean and attribute are shared fields, so elements must nest as caching-policies, then
 * mbean, then attribute, or endElement meets a null map.
 */
package com.sun.cacao.cached.impl;

import com.sun.cacao.cached.AttributeCachingPolicy;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CachingPoliciesHandler extends DefaultHandler {
    private final static String CACHING_POLICIES_ELEMENT = "caching-policies";
    private final static String MBEAN_ELEMENT = "mbean";
    private final static String CLASS_ATTRIBUTE = "class";
    private final static String ATTRIBUTE_ELEMENT = "attribute";
    private final static String NAME_ATTRIBUTE = "name";
    private final static String CACHED_ATTRIBUTE = "cached";
    private final static String REFRESH_INTERVAL_ATTRIBUTE = "refresh-interval";
    private final static String REFRESH_ACTIVATED_ATTRIBUTE = "refresh-activated";
    private final static String INIT_POLICY_ATTRIBUTE = "init-policy";
    private final static String INIT_INTERVAL_ATTRIBUTE = "init-interval";
    private final static String BLOCKED_ATTRIBUTE = "blocked";
    private final static String PERSISTENT_ATTRIBUTE = "persistent";
    private final static String ON_CONNECTION_LOSS_ATTRIBUTE = "on-connection-loss";

    /**
     * Keyed by mbean class name; it stays null until a caching-policies element starts, and each
     * such element replaces it.
     */
    private Map policies;
    private String text = "";
    private String mbeanName = null;
    private Map attrPolicies = null;
    private String attrName = null;
    private AttributeCachingPolicy attrPolicy = null;

    /**
     * Returns the map as built by parsing, or null if no caching-policies element was seen.
     */
    public Map getCachingPolicies() {
        return policies;
    }

    // ContentHandler methods
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // A parser may deliver one text run in several chunks; trimming each chunk drops
        // whitespace at chunk boundaries too.
        String chunk = new String(ch, start, length);
        text = text + chunk.trim();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        String attr;
        // Text is reset at every start tag, so it only holds content since the last element
        // opened.
        text = "";

        if (qName.equals(CACHING_POLICIES_ELEMENT)) {
            policies = new HashMap();
        } else if (qName.equals(MBEAN_ELEMENT)) {
            attrPolicies = new HashMap();
            mbeanName = attributes.getValue(CLASS_ATTRIBUTE);
        } else if (qName.equals(ATTRIBUTE_ELEMENT)) {
            attrPolicy = new AttributeCachingPolicy();
            attrName = attributes.getValue(NAME_ATTRIBUTE);

            // Every XML attribute is optional; an absent one leaves the default, such as cached
            // true or onConnectionLoss preserve. Boolean.valueOf is true only for "true" in any
            // letter case, so "yes" yields false.
            attr = attributes.getValue(CACHED_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setCached(Boolean.valueOf(attr).booleanValue());
            }

            attr = attributes.getValue(REFRESH_INTERVAL_ATTRIBUTE);
            if (attr != null) {
                // Integer.parseInt throws NumberFormatException for text such as "60s", which
                // escapes this callback and stops the parse.
                attrPolicy.setRefreshInterval(Integer.parseInt(attr));
            }
            attr = attributes.getValue(REFRESH_ACTIVATED_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setRefreshActivated(Boolean.valueOf(attr)
                        .booleanValue());
            }

            attr = attributes.getValue(INIT_POLICY_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setInitPolicy(attr);
            }
            attr = attributes.getValue(INIT_INTERVAL_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setInitInterval(Integer.parseInt(attr));
            }
            attr = attributes.getValue(BLOCKED_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setBlocked(Boolean.valueOf(attr).booleanValue());
            }
            attr = attributes.getValue(PERSISTENT_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setPersistent(Boolean.valueOf(attr)
                        .booleanValue());
            }
            attr = attributes.getValue(ON_CONNECTION_LOSS_ATTRIBUTE);
            if (attr != null) {
                attrPolicy.setOnConnectionLoss(attr);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (qName.equals(ATTRIBUTE_ELEMENT)) {
            // A repeated attribute name or mbean class overwrites the earlier entry, and a missing
            // name is stored under a null key.
            attrPolicies.put(attrName, attrPolicy);
        } else if (qName.equals(MBEAN_ELEMENT)) {
            policies.put(mbeanName, attrPolicies);
        }
    }
}
