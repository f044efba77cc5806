/*
 * Runs XML strings through a SAX parser into a CachingPoliciesHandler and checks the result. The
 * expected result is a map from mbean class name to a map from attribute name to
 * AttributeCachingPolicy. It also checks that a non-integer interval makes the parse throw
 * NumberFormatException.
 */
package com.sun.cacao.cached.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.cacao.cached.AttributeCachingPolicy;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class CachingPoliciesHandlerTest {

    /**
     * Encodes the XML as UTF-8 bytes and returns the handler's map once the whole document has
     * been parsed.
     */
    private static Map parse(String xml) throws Exception {
        CachingPoliciesHandler handler = new CachingPoliciesHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(
            new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        return handler.getCachingPolicies();
    }

    @Test
    public void testParsesPoliciesPerMBeanClassAndAttribute() throws Exception {
        // Size sets every XML attribute, Name sets none and Speed sets only init-policy, so the
        // test pins both explicit values and defaults.
        Map policies = parse("<caching-policies>"
            + "<mbean class='a.Disk'>"
            + "<attribute name='Size' cached='false' refresh-interval='500'"
            + " refresh-activated='false' init-policy='fixed' init-interval='200'"
            + " blocked='false' persistent='true' on-connection-loss='unregister'/>"
            + "<attribute name='Name'/>"
            + "</mbean>"
            + "<mbean class='a.Fan'><attribute name='Speed' init-policy='lazy'/></mbean>"
            + "</caching-policies>");

        AttributeCachingPolicy size = new AttributeCachingPolicy();
        size.setCached(false);
        size.setRefreshInterval(500);
        size.setRefreshActivated(false);
        size.setInitPolicy("fixed");
        size.setInitInterval(200);
        size.setBlocked(false);
        size.setPersistent(true);
        size.setOnConnectionLoss("unregister");
        AttributeCachingPolicy speed = new AttributeCachingPolicy();
        speed.setInitPolicy("lazy");

        // One entry per mbean element, a.Disk and a.Fan; each entry maps its own attribute
        // elements.
        assertEquals(2, policies.size());
        Map disk = (Map)policies.get("a.Disk");
        assertEquals(2, disk.size());
        assertEquals(size, disk.get("Size"));
        // An attribute element that gives only a name must yield a policy equal to a new
        // AttributeCachingPolicy, so the XML defaults match the constructor's.
        assertEquals(new AttributeCachingPolicy(), disk.get("Name"));
        Map fan = (Map)policies.get("a.Fan");
        assertEquals(1, fan.size());
        assertEquals(speed, fan.get("Speed"));
    }

    @Test
    public void testNonIntegerIntervalEndsTheParse() throws Exception {
        // The catch expects NumberFormatException itself escaping parse, not a SAXException
        // wrapping it.
        try {
            parse("<caching-policies><mbean class='a.Disk'>"
                + "<attribute name='Size' refresh-interval='soon'/></mbean></caching-policies>");
            fail("parsed a non-integer interval");
        } catch (NumberFormatException expected) {
        }
    }
}
