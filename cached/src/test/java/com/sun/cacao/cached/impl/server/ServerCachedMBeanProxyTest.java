/*
 * Exercises ServerCachedMBeanProxy as its caller uses it. The Target MBean counts getter calls per
 * attribute and can be made to fail; policies are parsed from XML; persistence goes to the
 * in-memory MemoryToolkit. Each test registers a proxy whose listener appends every notification
 * it sends to the shared notifications list, then checks reads, writes, notifications, timer tasks
 * and stored records. Init and refresh run on Timer and TaskPool threads, so the checks poll
 * against DEADLINE; only assertNoMoreReads, which checks for an absence, waits fixed times. setUp
 * gives each test fresh servers, target, timer and pool.
 */
package com.sun.cacao.cached.impl.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.cacao.cached.AttributeNotInitializedException;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedAttributeDataObject;
import com.sun.cacao.cached.impl.CachingPoliciesHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CyclicBarrier;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The proxy joined as its caller joins it: the target in one MBeanServer, the proxy under the same
 * ObjectName in a second one, a real Timer and TaskPool, policies parsed from XML.
 */
public class ServerCachedMBeanProxyTest {
    /**
     * Milliseconds the polling helpers wait before failing.
     */
    private static final long DEADLINE = 5000;

    /**
     * Count and Label are read-write, Status and Level read-only. getLevel declares Exception so
     * it can throw a checked failure.
     */
    public interface TargetMBean {
        int getCount();

        void setCount(int count);

        String getStatus();

        String getLabel();

        void setLabel(String label);

        int getLevel() throws Exception;
    }

    public static class Target extends NotificationBroadcasterSupport implements TargetMBean {
        /**
         * These fields are volatile because tests assign them on the test thread while pool
         * threads read them through the getters. Tests set them directly, which leaves the read
         * counts untouched.
         */
        volatile int count = 1;
        volatile String status = "idle";
        volatile String label = "plain";
        /**
         * Null makes getLevel return 5. An Error is thrown as is; any other failure is thrown as
         * an Exception.
         */
        volatile Throwable failure = null;
        /**
         * Attribute name to the number of getter calls, guarded by the Target's monitor through
         * read and reads.
         */
        private Map reads = new HashMap();

        /**
         * Only getters call this, so reads(attr) counts the times the target was asked for a
         * value, not the writes.
         */
        private synchronized void read(String attr) {
            reads.put(attr, Integer.valueOf(reads(attr) + 1));
        }

        synchronized int reads(String attr) {
            Integer n = (Integer)reads.get(attr);
            return n == null ? 0 : n.intValue();
        }

        public int getCount() {
            read("Count");
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getStatus() {
            read("Status");
            return status;
        }

        public String getLabel() {
            read("Label");
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public int getLevel() throws Exception {
            read("Level");
            if (failure instanceof Error) {
                throw (Error)failure;
            } else if (failure != null) {
                throw (Exception)failure;
            }
            return 5;
        }
    }

    /**
     * The caller's part for persistence: keeps the records in memory.
     */
    static class MemoryToolkit implements CachePersistenceToolkit {
        /**
         * records holds the stored CachedAttributeDataObjects. handbacksPassed holds the handback
         * each store received, in call order, so tests can check that the proxy passes back what
         * the toolkit returned.
         */
        List records = new ArrayList();
        List handbacksPassed = new ArrayList();

        /**
         * Matches on the two keys the CachePersistenceToolkit contract names; both must be equal.
         */
        private static boolean matches(CachedAttributeDataObject record, Map keyValues) {
            return record.getConnectionID().equals(keyValues.get("connectionID"))
                && record.getObjectName().equals(keyValues.get("objectName"));
        }

        public synchronized Set loadCachedAttributes(Map keyValues) {
            Set result = new HashSet();
            for (Iterator it = records.iterator(); it.hasNext();) {
                CachedAttributeDataObject record = (CachedAttributeDataObject)it.next();
                if (matches(record, keyValues)) {
                    result.add(record);
                }
            }
            return result;
        }

        /**
         * Drops any record with the same attribute name, whatever its keys, and adds the new one.
         * The returned value is numbered by the stores so far: the first store gets null and
         * returns "handback1", and the second should then receive "handback1" and returns
         * "handback2".
         */
        public synchronized Object storeCachedAttribute(CachedAttributeDataObject record) {
            for (Iterator it = records.iterator(); it.hasNext();) {
                if (((CachedAttributeDataObject)it.next()).getAttribute().equals(record.getAttribute())) {
                    it.remove();
                }
            }
            records.add(record);
            handbacksPassed.add(record.getHandback());
            return "handback" + handbacksPassed.size();
        }

        /**
         * Calls loadCachedAttributes while holding this monitor, which is reentrant. removeAll
         * then removes exactly the matching instances.
         */
        public synchronized void deleteCachedAttributes(Map keyValues) {
            records.removeAll(loadCachedAttributes(keyValues));
        }

        /**
         * Returns the first record for the attribute, or null; this lookup is for tests only.
         */
        synchronized CachedAttributeDataObject record(String attr) {
            for (Iterator it = records.iterator(); it.hasNext();) {
                CachedAttributeDataObject record = (CachedAttributeDataObject)it.next();
                if (record.getAttribute().equals(attr)) {
                    return record;
                }
            }
            return null;
        }
    }

    private MBeanServer targetServer;
    private MBeanServer cacheServer;
    private ObjectName name;
    private Target target;
    private Timer timer;
    private TaskPool taskPool;
    /**
     * The list is synchronized because notifications may arrive on other threads. Iteration must
     * still lock it, as changes does.
     */
    private List notifications = Collections.synchronizedList(new ArrayList());

    @Before
    public void setUp() throws Exception {
        targetServer = MBeanServerFactory.newMBeanServer();
        cacheServer = MBeanServerFactory.newMBeanServer();
        name = new ObjectName("test:type=Target");
        target = new Target();
        targetServer.registerMBean(target, name);
        // A daemon Timer, so tasks still scheduled after a test cannot keep the JVM running.
        timer = new Timer(true);
        taskPool = new TaskPool(2);
    }

    @After
    public void tearDown() throws Exception {
        // Many tests unregister the proxy themselves; unregistering twice would throw
        // InstanceNotFoundException.
        if (cacheServer.isRegistered(name)) {
            cacheServer.unregisterMBean(name);
        }
        timer.cancel();
    }

    /**
     * Wraps the attribute elements in an mbean element for Target's binary class name, the name a
     * standard MBean's MBeanInfo reports, and returns that class's map.
     */
    private static Map policies(String attributes) throws Exception {
        CachingPoliciesHandler handler = new CachingPoliciesHandler();
        String xml = "<caching-policies><mbean class='" + Target.class.getName() + "'>"
            + attributes + "</mbean></caching-policies>";
        SAXParserFactory.newInstance().newSAXParser().parse(
            new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        return (Map)handler.getCachingPolicies().get(Target.class.getName());
    }

    private ServerCachedMBeanProxy register(MBeanServer server, String attributes,
            CachePersistenceToolkit toolkit) throws Exception {
        // The connection ID "connection" matches the records that the persistence tests place in
        // MemoryToolkit.
        ServerCachedMBeanProxy proxy = new ServerCachedMBeanProxy(name, policies(attributes),
            targetServer, timer, taskPool, toolkit, "connection");
        server.registerMBean(proxy, name);
        // The listener is added after registration returns, so it does not collect notifications
        // sent while the proxy registers.
        server.addNotificationListener(name, new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                notifications.add(notification);
            }
        }, null, null);
        return proxy;
    }

    private ServerCachedMBeanProxy register(String attributes) throws Exception {
        return register(cacheServer, attributes, null);
    }

    /**
     * The AttributeChangeNotifications received for the attribute whose new value carries the
     * given value.
     */
    private List changes(String attr, Object value) {
        List result = new ArrayList();
        synchronized(notifications) {
            for (Iterator it = notifications.iterator(); it.hasNext();) {
                Notification notification = (Notification)it.next();
                // Keeps only changes of this attribute whose CachedAttribute new value holds the
                // given value; other notification types are skipped.
                if (notification instanceof AttributeChangeNotification
                    && ((AttributeChangeNotification)notification).getAttributeName().equals(attr)
                    && value.equals(((CachedAttribute)((AttributeChangeNotification)notification)
                        .getNewValue()).getValue())) {
                    result.add(notification);
                }
            }
        }
        return result;
    }

    private void awaitValue(String attr, Object expected) throws Exception {
        long deadline = System.currentTimeMillis() + DEADLINE;
        while (true) {
            try {
                // Polls every 20 ms. An MBeanException is taken as not loaded yet, since an
                // unloaded read fails that way with an AttributeNotInitializedException cause; any
                // other exception ends the test.
                if (expected.equals(cacheServer.getAttribute(name, attr))) {
                    return;
                }
            } catch (MBeanException notLoadedYet) {
            }
            if (System.currentTimeMillis() > deadline) {
                fail(attr + " never became " + expected);
            }
            Thread.sleep(20);
        }
    }

    private void awaitReads(String attr, int reads) throws Exception {
        long deadline = System.currentTimeMillis() + DEADLINE;
        // Waits until the target has served at least this many reads of the attribute, which shows
        // that loads or refreshes have run.
        while (target.reads(attr) < reads) {
            if (System.currentTimeMillis() > deadline) {
                fail(attr + " was not read " + reads + " times");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Reads the attribute until the read fails with the given cause; returns that failure.
     */
    private Exception awaitFailure(String attr, Throwable cause) throws Exception {
        long deadline = System.currentTimeMillis() + DEADLINE;
        while (true) {
            try {
                cacheServer.getAttribute(name, attr);
            } catch (Exception exception) {
                // The cause is compared by identity, so a failure cached earlier from a different
                // instance does not count; successful reads keep the loop polling.
                if (exception.getCause() == cause) {
                    return exception;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                fail(attr + " never failed with " + cause);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Lets a refresh already handed to the pool end, then checks that the target's attribute is
     * read no more (a check of absence, so it waits a fixed time).
     */
    private void assertNoMoreReads(String attr, long interval) throws Exception {
        // The first sleep lets a refresh already queued finish. The count is then sampled, and 3 *
        // interval, 600 ms for 200, leaves room for at least two more refreshes if any were still
        // scheduled.
        Thread.sleep(interval);
        int reads = target.reads(attr);
        Thread.sleep(3 * interval);
        assertEquals(attr + " still read", reads, target.reads(attr));
    }

    private static void assertCancelled(ScheduledTask scheduledTask) {
        // For a repeating task, or a one-time task that has not run, TimerTask.cancel returns
        // false only when the task was cancelled already.
        assertFalse("task still on the timer", scheduledTask.cancel());
    }

    /**
     * Returns the first refresh task with that interval, or null when none has it.
     */
    private static RefreshAttributesTask refreshTask(ServerCachedMBeanProxy proxy, int interval) {
        for (Iterator it = proxy.getRefreshTasks().iterator(); it.hasNext();) {
            RefreshAttributesTask task = (RefreshAttributesTask)it.next();
            if (task.getRefreshInterval() == interval) {
                return task;
            }
        }
        return null;
    }

    @Test
    public void testMirrorsTheTargetAndPassesUncachedAttributesThrough() throws Exception {
        // Count is uncached, so both getAttribute calls below must reach the target, making its
        // read count 2. Label has no policy at all and is expected to pass through the same way.
        register("<attribute name='Count' cached='false'/>");
        // The proxy is expected to present exactly the target's MBeanInfo.
        assertEquals(targetServer.getMBeanInfo(name), cacheServer.getMBeanInfo(name));

        target.count = 7;
        assertEquals(Integer.valueOf(7), cacheServer.getAttribute(name, "Count"));
        cacheServer.setAttribute(name, new Attribute("Count", Integer.valueOf(8)));
        assertEquals(8, target.count);
        assertEquals(Integer.valueOf(8), cacheServer.getAttribute(name, "Count"));
        assertEquals(2, target.reads("Count"));

        cacheServer.setAttribute(name, new Attribute("Label", "set"));
        assertEquals("set", target.label);
        assertEquals("set", cacheServer.getAttribute(name, "Label"));

        try {
            // Operations are refused: the proxy's UnsupportedOperationException reaches the caller
            // wrapped by the MBeanServer in a RuntimeMBeanException.
            cacheServer.invoke(name, "reset", null, null);
            fail("invoke was not refused");
        } catch (RuntimeMBeanException expected) {
            assertTrue(expected.getCause() instanceof UnsupportedOperationException);
        }
    }

    @Test
    public void testInitPoliciesLoadTheCache() throws Exception {
        // One attribute per init policy, all non-blocking. The check below relies on running well
        // within Status's 1500 ms init interval.
        register("<attribute name='Count' init-policy='none' blocked='false'/>"
            + "<attribute name='Status' init-policy='fixed' init-interval='1500' blocked='false'/>"
            + "<attribute name='Level' init-policy='random' init-interval='300' blocked='false'/>"
            + "<attribute name='Label' init-policy='lazy' blocked='false'/>");

        try {
            cacheServer.getAttribute(name, "Status");
            fail("read a value before the init interval");
        } catch (MBeanException expected) {
            assertTrue(expected.getCause() instanceof AttributeNotInitializedException);
        }
        // Nothing loads a lazy attribute before its first read; that read hands the load to the
        // pool, which may end before the read does, so it may fail or not.
        assertEquals(0, target.reads("Label"));

        // Status is awaited last, since its fixed 1500 ms interval is the longest.
        awaitValue("Count", Integer.valueOf(1));
        awaitValue("Level", Integer.valueOf(5));
        awaitValue("Label", "plain");
        awaitValue("Status", "idle");
    }

    @Test
    public void testBlockedReadRunsTheInitItself() throws Exception {
        // blocked is absent from the XML. The read below is expected to return at once instead of
        // waiting the 60 s init interval, and the scheduled init is expected to be cancelled.
        ServerCachedMBeanProxy proxy =
            register("<attribute name='Count' init-policy='fixed' init-interval='60000'/>");
        assertEquals(Integer.valueOf(1), cacheServer.getAttribute(name, "Count"));
        assertCancelled(((InitAttributesTask)proxy.getInitTasks().iterator().next())
            .getScheduledTask());
    }

    @Test
    public void testConcurrentLazyReadsShareOneRefreshTask() throws Exception {
        // The three attributes share one refresh interval, so all of them should go into a single
        // RefreshAttributesTask.
        String lazy = " init-policy='lazy' refresh-interval='60000' blocked='false'/>";
        final String[] attrs = {"Count", "Status", "Label"};
        // A race, so it is run again and again.
        for (int round = 0; round < 100; round++) {
            final ServerCachedMBeanProxy proxy = register("<attribute name='Count'" + lazy
                + "<attribute name='Status'" + lazy + "<attribute name='Label'" + lazy);
            // The barrier releases the three readers together so their first lazy reads race;
            // their exceptions are ignored because the values may not be loaded yet.
            final CyclicBarrier barrier = new CyclicBarrier(attrs.length);
            Thread[] readers = new Thread[attrs.length];
            for (int i = 0; i < attrs.length; i++) {
                final String attr = attrs[i];
                readers[i] = new Thread() {
                    public void run() {
                        try {
                            barrier.await();
                            // Calls the proxy directly rather than going through the MBeanServer.
                            proxy.getAttribute(attr);
                        } catch (Exception notLoadedYet) {
                        }
                    }
                };
                readers[i].start();
            }
            for (int i = 0; i < attrs.length; i++) {
                readers[i].join();
            }
            // Exactly one task, even when three first reads ask for it at the same moment.
            assertEquals(1, proxy.getRefreshTasks().size());
            // Frees the name so the next round can register a new proxy.
            cacheServer.unregisterMBean(name);
        }
    }

    @Test
    public void testRefreshSendsOneNotificationPerChange() throws Exception {
        register("<attribute name='Status' refresh-interval='200'/>");
        awaitValue("Status", "idle");

        target.status = "busy";
        awaitValue("Status", "busy");
        // Waits for two more reads after "busy" was seen, so at least two refreshes return an
        // unchanged value. Those must add no notifications, leaving exactly one.
        awaitReads("Status", target.reads("Status") + 2);
        assertEquals(1, changes("Status", "busy").size());
    }

    @Test
    public void testRefreshOnDemandReturnsTheChangedEntries() throws Exception {
        // The 60 s fixed init keeps scheduled loads out of the test. Reading Count blocks and
        // loads it, while Status stays unloaded.
        ServerCachedMBeanProxy proxy = register(
            "<attribute name='Count' init-policy='fixed' init-interval='60000'/>"
            + "<attribute name='Status' init-policy='fixed' init-interval='60000'/>");
        assertEquals(Integer.valueOf(1), cacheServer.getAttribute(name, "Count"));

        target.status = "busy";
        // Count is read again as 1 and is unchanged. Status goes from an uninitialized entry to
        // "busy", which CachedAttribute.equals sees as a change, so it alone is returned and
        // notified.
        CachedAttribute[] changed = proxy.refreshAllCachedAttributes();
        assertEquals(1, changed.length);
        assertEquals("Status", changed[0].getName());
        assertEquals("busy", changed[0].getValue());
        assertEquals(1, changes("Status", "busy").size());
        // A second refresh finds nothing new.
        assertEquals(0, proxy.refreshAllCachedAttributes().length);
    }

    /**
     * A failed read is cached; getAttribute rethrows it in the form the MBeanServer passes on
     * with the original failure as its cause.
     */
    @Test
    public void testCachedReadFailuresAreRethrown() throws Exception {
        // Each failure assigned to target.failure is cached by the 200 ms refresh. The read then
        // rethrows it wrapped according to its kind: checked as MBeanException, unchecked as
        // RuntimeMBeanException, Error as RuntimeErrorException.
        register("<attribute name='Level' refresh-interval='200'/>");
        awaitValue("Level", Integer.valueOf(5));

        Exception checked = new Exception("checked");
        target.failure = checked;
        assertTrue(awaitFailure("Level", checked) instanceof MBeanException);

        RuntimeException unchecked = new IllegalStateException("unchecked");
        target.failure = unchecked;
        assertTrue(awaitFailure("Level", unchecked) instanceof RuntimeMBeanException);

        Error error = new AssertionError("error");
        target.failure = error;
        assertTrue(awaitFailure("Level", error) instanceof RuntimeErrorException);
    }

    @Test
    public void testWritesGoThroughToTheTargetAndTheCache() throws Exception {
        // Status has no setter, so its write fails, and setAttributes returns only the attributes
        // actually set, here Count.
        String fixed = "init-policy='fixed' init-interval='60000'";
        register("<attribute name='Count' " + fixed + "/><attribute name='Status' " + fixed + "/>");
        AttributeList attributes = new AttributeList();
        attributes.add(new Attribute("Count", Integer.valueOf(9)));
        attributes.add(new Attribute("Status", "read-only"));

        AttributeList set = cacheServer.setAttributes(name, attributes);
        assertEquals(1, set.size());
        assertEquals("Count", ((Attribute)set.get(0)).getName());
        assertEquals(9, target.count);
        assertEquals(Integer.valueOf(9), cacheServer.getAttribute(name, "Count"));
        // The written value is served from the cache without reading the target, and the write
        // sends one change notification.
        assertEquals(0, target.reads("Count"));
        assertEquals(1, changes("Count", Integer.valueOf(9)).size());

        try {
            // After its failed write, Status is expected to be neither cached nor read from the
            // target; the read fails with AttributeNotFoundException.
            cacheServer.getAttribute(name, "Status");
            fail("the failed write was not cached");
        } catch (AttributeNotFoundException expected) {
        }
        assertEquals(0, target.reads("Status"));
    }

    @Test
    public void testTargetNotificationsAreForwarded() throws Exception {
        register("<attribute name='Count' init-policy='fixed' init-interval='60000'/>");
        assertEquals(Integer.valueOf(1), cacheServer.getAttribute(name, "Count"));
        // Clears what the Count load sent, so only the notifications below are counted.
        notifications.clear();

        Notification change = new AttributeChangeNotification(name, 1, 0, "changed", "Count",
            "int", Integer.valueOf(1), Integer.valueOf(42));
        target.sendNotification(change);
        // NotificationBroadcasterSupport created without an executor delivers synchronously, so
        // the counts can be checked at once. The same change sent twice is expected to produce one
        // notification, whose user data is the target's notification, and to update the cached
        // Count to 42.
        target.sendNotification(change);
        assertEquals(1, notifications.size());
        assertSame(change, ((Notification)changes("Count", Integer.valueOf(42)).get(0)).getUserData());
        assertEquals(Integer.valueOf(42), cacheServer.getAttribute(name, "Count"));

        // A notification of another type is expected to be forwarded with the proxy's own type and
        // the original in its user data.
        Notification other = new Notification("test.other", name, 2);
        target.sendNotification(other);
        assertEquals(2, notifications.size());
        Notification forwarded = (Notification)notifications.get(1);
        assertEquals("com.sun.cacao.cached.notification.forwarded", forwarded.getType());
        assertSame(other, forwarded.getUserData());
    }

    @Test
    public void testPolicyChangesStartMoveAndStopRefresh() throws Exception {
        ServerCachedMBeanProxy proxy = register("<attribute name='Status' refresh-interval='200'/>"
            + "<attribute name='Count' refresh-activated='false'/>");

        // Moves Status from 200 to 300 ms and turns on Count at 200. Refresh tasks are looked up
        // by interval, so each should now hold one name.
        Map moved = policies("<attribute name='Status' refresh-interval='300'/>"
            + "<attribute name='Count' refresh-interval='200'/>");
        proxy.setAttributeCachingPolicies(moved);
        // The proxy keeps the very map it was given.
        assertSame(moved, proxy.getAttributeCachingPolicies());
        assertEquals(Collections.singleton("Status"), refreshTask(proxy, 300).getAttributeNames());
        assertEquals(Collections.singleton("Count"), refreshTask(proxy, 200).getAttributeNames());
        target.count = 2;
        target.status = "busy";
        awaitValue("Count", Integer.valueOf(2));
        awaitValue("Status", "busy");

        // Back to the interval of the registration, and Count deactivated.
        RefreshAttributesTask task300 = refreshTask(proxy, 300);
        proxy.setAttributeCachingPolicies(policies("<attribute name='Status' refresh-interval='200'/>"
            + "<attribute name='Count' refresh-activated='false'/>"));
        // The 300 ms task, left empty, is expected to be removed from the list and from the timer.
        assertEquals(1, proxy.getRefreshTasks().size());
        assertEquals(Collections.singleton("Status"), refreshTask(proxy, 200).getAttributeNames());
        assertCancelled(task300.getScheduledTask());

        RefreshAttributesTask task200 = refreshTask(proxy, 200);
        // With refresh off for both attributes, no task should remain and the 200 ms task should
        // be cancelled.
        proxy.setAttributeCachingPolicies(policies("<attribute name='Status' refresh-activated='false'/>"
            + "<attribute name='Count' refresh-activated='false'/>"));
        assertTrue(proxy.getRefreshTasks().isEmpty());
        assertCancelled(task200.getScheduledTask());
    }

    @Test
    public void testSamePoliciesTwiceKeepTheTaskOnceOnTheTimer() throws Exception {
        // Count keeps the XML defaults: refresh activated with an interval of 0.
        String attributes = "<attribute name='Status' refresh-interval='200'/><attribute name='Count'/>";
        ServerCachedMBeanProxy proxy = register(attributes);
        // Applying the same policies twice must neither add a task nor leave a second copy
        // scheduled. Count, with interval 0, is expected to get no task, so the count stays 1.
        proxy.setAttributeCachingPolicies(policies(attributes));
        proxy.setAttributeCachingPolicies(policies(attributes));
        assertEquals(1, proxy.getRefreshTasks().size());
        awaitReads("Status", 2);

        cacheServer.unregisterMBean(name);
        // After unregistering, a lingering schedule would keep reading Status.
        assertNoMoreReads("Status", 200);
    }

    @Test
    public void testPersistentValuesAreStoredRestoredAndDeleted() throws Exception {
        MemoryToolkit toolkit = new MemoryToolkit();
        String attributes = "<attribute name='Count' persistent='true' init-policy='fixed'"
            + " init-interval='60000'/>";
        // The blocking read loads Count and stores it; the write of 2 stores it again. So the
        // first store receives null and the second "handback1".
        register(cacheServer, attributes, toolkit);
        assertEquals(Integer.valueOf(1), cacheServer.getAttribute(name, "Count"));
        cacheServer.setAttribute(name, new Attribute("Count", Integer.valueOf(2)));
        assertEquals(Integer.valueOf(2), toolkit.record("Count").getValue());
        assertEquals("int", toolkit.record("Count").getType());
        assertEquals(2, toolkit.handbacksPassed.size());
        assertNull(toolkit.handbacksPassed.get(0));
        assertEquals("handback1", toolkit.handbacksPassed.get(1));

        MBeanServer otherServer = MBeanServerFactory.newMBeanServer();
        // A second proxy with the same toolkit and connection ID is expected to start from the
        // stored Count of 2, with no init task. The target keeps its single read even though its
        // count is now 3.
        ServerCachedMBeanProxy restored = register(otherServer, attributes, toolkit);
        assertTrue(restored.getInitTasks().isEmpty());
        target.count = 3;
        assertEquals(Integer.valueOf(2), otherServer.getAttribute(name, "Count"));
        assertEquals(1, target.reads("Count"));

        // Both proxies share the keys, so unregistering the first is expected to delete every
        // stored record. The second is unregistered here because tearDown only checks cacheServer.
        cacheServer.unregisterMBean(name);
        assertTrue(toolkit.records.isEmpty());
        otherServer.unregisterMBean(name);
    }

    @Test
    public void testPersistedValueOfWrongTypeIsIgnored() throws Exception {
        MemoryToolkit toolkit = new MemoryToolkit();
        // The stored type is java.lang.String, while Count is an int. The proxy is expected to
        // ignore the record, keep its init task and load 1 from the target.
        toolkit.records.add(new CachedAttributeDataObject("connection", name,
            Target.class.getName(), "Count", "java.lang.String", "old", new Date(), null, null));
        ServerCachedMBeanProxy proxy = register(cacheServer, "<attribute name='Count'"
            + " persistent='true' init-policy='fixed' init-interval='60000'/>", toolkit);
        assertEquals(1, proxy.getInitTasks().size());
        assertEquals(Integer.valueOf(1), cacheServer.getAttribute(name, "Count"));
    }

    @Test
    public void testFailedRegistrationTearsDownTasksAndStoredValues() throws Exception {
        MemoryToolkit toolkit = new MemoryToolkit();
        toolkit.records.add(new CachedAttributeDataObject("connection", name,
            Target.class.getName(), "Count", "int", Integer.valueOf(4), new Date(), null, null));
        // A plain Target holds the name in cacheServer, so registering the proxy must fail. The
        // test then expects the stored records deleted and the init and refresh timer tasks
        // cancelled.
        cacheServer.registerMBean(new Target(), name);
        ServerCachedMBeanProxy proxy = new ServerCachedMBeanProxy(name,
            policies("<attribute name='Count' persistent='true'/>"
                + "<attribute name='Status' refresh-interval='200'"
                + " init-policy='fixed' init-interval='60000'/>"),
            targetServer, timer, taskPool, toolkit, "connection");
        try {
            cacheServer.registerMBean(proxy, name);
            fail("registered twice under one name");
        } catch (InstanceAlreadyExistsException expected) {
        }
        assertTrue(toolkit.records.isEmpty());
        assertCancelled(((InitAttributesTask)proxy.getInitTasks().iterator().next())
            .getScheduledTask());
        assertCancelled(refreshTask(proxy, 200).getScheduledTask());
        // Removes the plain Target that blocked the name.
        cacheServer.unregisterMBean(name);
    }

    @Test
    public void testUnregisterStopsInitAndRefreshTasks() throws Exception {
        String fixed = "init-policy='fixed' init-interval='60000'";
        ServerCachedMBeanProxy proxy = register("<attribute name='Status' refresh-interval='200' "
            + fixed + "/><attribute name='Count' " + fixed + "/>");
        // Two reads of Status show its 200 ms refresh running before unregistering.
        awaitReads("Status", 2);

        cacheServer.unregisterMBean(name);
        assertCancelled(((InitAttributesTask)proxy.getInitTasks().iterator().next())
            .getScheduledTask());
        assertNoMoreReads("Status", 200);

        // The proxy no longer listens to the target.
        target.sendNotification(new AttributeChangeNotification(name, 1, 0, "changed", "Count",
            "int", Integer.valueOf(1), Integer.valueOf(42)));
        assertFalse(((CachedAttribute)proxy.getCachedMBean().getCachedAttributes().get("Count"))
            .isInitialized());
    }
}
