/*
 * Runs the cache end to end as a caller would. It parses the caching-policies XML named by args[0]
 * into a CachingPoliciesHandler and registers a Sensor standard MBean in one MBeanServer. It then
 * registers, under the same ObjectName in a second MBeanServer, a ServerCachedMBeanProxy built
 * from the policies for the sensor's class. Next it reads and writes Threshold through the second
 * server and changes the sensor's reading directly. A latch, counted down by a listener on the
 * proxy, waits up to 5 s for the notification with the new Reading. The listener is attached
 * before the reading changes, so the refresh that reports it cannot come first; the run ends by
 * unregistering the proxy and cancelling the timer.
 */
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.impl.CachingPoliciesHandler;
import com.sun.cacao.cached.impl.server.ServerCachedMBeanProxy;
import com.sun.cacao.cached.impl.server.TaskPool;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.xml.parsers.SAXParserFactory;

/**
 * Plays the caller of the cache: mirrors a small MBean of one MBeanServer into a second one
 * through a ServerCachedMBeanProxy, with the caching policies of the XML file named on the
 * command line.
 */
public class CacheExample {

    /**
     * Under JMX standard-MBean naming, these methods expose Threshold as a read-write attribute
     * and Reading and Unit as read-only ones.
     */
    public interface SensorMBean {
        int getThreshold();

        void setThreshold(int threshold);

        int getReading();

        String getUnit();
    }

    /**
     * The target MBean.
     */
    public static class Sensor extends NotificationBroadcasterSupport implements SensorMBean {
        /**
         * The starting values the cached reads print: Threshold 10, Reading 1. The getters are
         * synchronized because the proxy may read them from TaskPool threads while main changes
         * them.
         */
        private int threshold = 10;
        private int reading = 1;

        public synchronized int getThreshold() {
            return threshold;
        }

        public synchronized void setThreshold(int threshold) {
            this.threshold = threshold;
        }

        public synchronized int getReading() {
            return reading;
        }

        /**
         * Not a JMX setter by name, so Reading stays read-only through the MBeanServer. The sensor
         * sends no notification here, so the cached Reading changes only when the proxy reads the
         * sensor again.
         */
        public synchronized void changeReading(int reading) {
            this.reading = reading;
        }

        /**
         * Returns a constant, so it needs no lock.
         */
        public String getUnit() {
            return "celsius";
        }
    }

    public static void main(String[] args) throws Exception {
        CachingPoliciesHandler handler = new CachingPoliciesHandler();
        // args[0] must name the policies file; without it this line throws
        // ArrayIndexOutOfBoundsException.
        SAXParserFactory.newInstance().newSAXParser().parse(new File(args[0]), handler);

        MBeanServer targetServer = MBeanServerFactory.newMBeanServer();
        MBeanServer cacheServer = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("example:type=Sensor");
        Sensor sensor = new Sensor();
        targetServer.registerMBean(sensor, name);

        // Policies are keyed by the class name in the MBeanInfo. For a standard MBean that is the
        // implementation class, here CacheExample$Sensor, so the XML must use that binary name.
        String className = targetServer.getMBeanInfo(name).getClassName();
        // Null when the XML has no mbean element for that class.
        Map policies = (Map)handler.getCachingPolicies().get(className);
        System.out.println("policies of " + className + ": " + policies);

        // A non-daemon Timer keeps the JVM running until timer.cancel at the end; the TaskPool's
        // workers are daemons and do not.
        Timer timer = new Timer();
        TaskPool taskPool = new TaskPool(2);
        // The null is passed where the tests pass a CachePersistenceToolkit, and "example" is
        // passed where they pass the connection ID that keys stored records.
        ServerCachedMBeanProxy proxy = new ServerCachedMBeanProxy(name, policies,
            targetServer, timer, taskPool, null, "example");
        // Registered under the target's own ObjectName, so callers address the mirror exactly as
        // they would the sensor.
        cacheServer.registerMBean(proxy, name);

        // The listener waits for the refresh that brings this value of Reading.
        final Integer newReading = Integer.valueOf(sensor.getReading() + 1);
        // A count of one, so the first matching notification releases the await below.
        final CountDownLatch readingChanged = new CountDownLatch(1);
        // The listener is on cacheServer, so it hears the proxy; the proxy's
        // AttributeChangeNotifications carry a CachedAttribute as their new value, hence the cast
        // below.
        cacheServer.addNotificationListener(name, new NotificationListener() {
            public void handleNotification(Notification notification, Object handback) {
                if (notification instanceof AttributeChangeNotification) {
                    AttributeChangeNotification change = (AttributeChangeNotification)notification;
                    CachedAttribute newValue = (CachedAttribute)change.getNewValue();
                    System.out.println("notification: " + change.getAttributeName()
                        + " is now " + newValue.getValue());
                    // Both name and value are checked, so notifications for Threshold, or for the
                    // first load of Reading with value 1, do not release the latch.
                    if (change.getAttributeName().equals("Reading")
                        && newReading.equals(newValue.getValue())) {
                        readingChanged.countDown();
                    }
                } else {
                    System.out.println("notification: " + notification);
                }
            }
        }, null, null);

        System.out.println("Threshold (cached): " + cacheServer.getAttribute(name, "Threshold"));
        System.out.println("Reading (cached): " + cacheServer.getAttribute(name, "Reading"));

        // After the write, the value is printed from both the cache and the sensor, to show that
        // it reached both.
        cacheServer.setAttribute(name, new Attribute("Threshold", Integer.valueOf(25)));
        System.out.println("Threshold after setting it through the cache: cache "
            + cacheServer.getAttribute(name, "Threshold") + ", target " + sensor.getThreshold());

        sensor.changeReading(newReading.intValue());
        // Returns false after 5 s without a match, for example when the policy schedules no
        // refresh of Reading.
        if (readingChanged.await(5, TimeUnit.SECONDS)) {
            System.out.println("Reading (cached) after the refresh: "
                + cacheServer.getAttribute(name, "Reading"));
        } else {
            System.out.println("no refresh of Reading within 5 s");
        }

        System.out.println("Unit (no policy, read from the target): "
            + cacheServer.getAttribute(name, "Unit"));

        cacheServer.unregisterMBean(name);
        // Without this, the non-daemon Timer thread would keep the program from ending.
        timer.cancel();
        System.out.println("proxy unregistered");
    }
}
