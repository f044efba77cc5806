/*
 * Checks the conversion of AttributeCachingPolicy to CompositeData and back through from. It also
 * checks that from(null) yields null and that a CompositeData missing some items still converts,
 * with the missing properties left as in a new policy.
 */
package com.sun.cacao.cached;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.junit.Test;

public class AttributeCachingPolicyTest {

    @Test
    public void testRoundTripThroughCompositeData() {
        // Sets eight properties, so the round trip below compares each of them after conversion.
        AttributeCachingPolicy policy = new AttributeCachingPolicy();
        policy.setCached(false);
        policy.setRefreshInterval(300);
        policy.setRefreshActivated(false);
        policy.setInitPolicy(AttributeCachingPolicy.INIT_POLICY_RANDOM);
        policy.setInitInterval(700);
        policy.setBlocked(false);
        policy.setPersistent(true);
        policy.setOnConnectionLoss(AttributeCachingPolicy.ON_CONNECTION_LOSS_UNREGISTER);

        assertEquals(policy, AttributeCachingPolicy.from(policy.toCompositeData(null)));
        assertNull(AttributeCachingPolicy.from(null));
    }

    @Test
    public void testOptionalItemsMissingKeepDefaults() throws Exception {
        // The type leaves out the cached and onConnectionLoss items, so from has to cope with
        // their absence.
        String[] names = { "refreshInterval", "refreshActivated", "initPolicy",
            "initInterval", "blocked", "persistent" };
        CompositeType type = new CompositeType("policy", "without optional items", names, names,
            new OpenType[] { SimpleType.INTEGER, SimpleType.BOOLEAN, SimpleType.STRING,
                SimpleType.INTEGER, SimpleType.BOOLEAN, SimpleType.BOOLEAN });
        CompositeData data = new CompositeDataSupport(type, names, new Object[] {
            Integer.valueOf(300), Boolean.FALSE, "lazy", Integer.valueOf(0), Boolean.FALSE,
            Boolean.TRUE });

        // initInterval is left unset here while the data carries 0, so the equality holds only if
        // a new policy's initInterval is also 0.
        AttributeCachingPolicy expected = new AttributeCachingPolicy();
        expected.setRefreshInterval(300);
        expected.setRefreshActivated(false);
        expected.setInitPolicy("lazy");
        expected.setBlocked(false);
        expected.setPersistent(true);
        assertEquals(expected, AttributeCachingPolicy.from(data));
    }
}
