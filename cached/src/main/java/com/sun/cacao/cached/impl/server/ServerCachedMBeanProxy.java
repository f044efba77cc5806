package com.sun.cacao.cached.impl.server;

import com.sun.cacao.cached.AttributeCachingPolicy;
import com.sun.cacao.cached.AttributeNotInitializedException;
import com.sun.cacao.cached.CachePersistenceToolkit;
import com.sun.cacao.cached.CachedAttribute;
import com.sun.cacao.cached.CachedAttributeDataObject;
import com.sun.cacao.cached.CachedMBean;
import com.sun.cacao.common.instrum.Counter;
import com.sun.cacao.common.instrum.Gauge;
import com.sun.cacao.common.instrum.Statistics;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 * Implementation of DynamicMBean to provide cached values as attributes.
 *
 */
public class ServerCachedMBeanProxy extends NotificationBroadcasterSupport
    implements DynamicMBean, MBeanRegistration, NotificationListener {

    /**
     * Logger is per package, so every class in this package shares one logging configuration.
     */
    private static Logger logger = Logger.getLogger(ServerCachedMBeanProxy.class.getPackage().getName());
    private static final String LOG_CLASS = ServerCachedMBeanProxy.class.getName();
    /**
     * One Random serves all proxies. It only picks start delays for init tasks with the "random"
     * init policy.
     */
    private static final Random random = new Random();

    private ObjectName objectName = null;
    private CachedMBean cachedMBean = null;
    private MBeanInfo mbeanInfo = null;
    private Map attributeCachingPolicies = null;
    private MBeanServer mbeanServer = null;
    private CachePersistenceToolkit persistenceToolkit = null;
    private String connectionID = null;
    private Set initTasks = null;
    private Set refreshTasks = null;
    private Timer scheduler = null;
    private TaskPool taskPool = null;
    /**
     * Guards the compare-and-write of a cached entry in updateCachedAttribute, together with its
     * persistence store. Readers of the cache map never take it.
     */
    private Object cacheUpdateLock = new Object();
    /**
     * Guards seqNumber, so notifications sent from refresh threads and listener callbacks never
     * share a sequence number.
     */
    private Object notifLock = new Object();
    private long seqNumber = 0;
    private static Gauge driverAccessTimeGauge = null;
    private static Gauge loadTimeGauge = null;
    private static Gauge storeTimeGauge = null;
    private static Gauge deleteTimeGauge = null;
    private static Counter notifAttrChgCounter = null;
    private static Counter notifAttrChgFwdCounter = null;
    private static Counter notifOtherFwdCounter = null;
    /**
     * True when the ObjectName's "type" key is ClientCacheManagerMBean. Such MBeans are expected
     * to have no caching policies, so preRegister does not warn about them.
     */
    private boolean cachedInternalMBean = false;


    /**
     * Creates a new instance of ServerCachedMBeanProxy.
     *
     * @param objectName ObjectName of the MBean that has to be mirrored by this
     *                   instance of ServerCachedMBeanProxy.
     * @param attributeCachingPolicies Map to hold the caching policy information for
     *                                 specific attributes as AttributeCachingPolicy objects.
     * @param mbeanServer Reference to the MBeanServer for this CACAO driver.
     * @param scheduler Reference to the Timer object of this CACAO driver.
     * @param persistenceToolkit Reference to the CachePersistenceToolkit
     *                           if persistence is enabled, <code>null</code>
     *                           otherwise.
     * @param connectionID the ID of the currently active connection.
     * @throws InstanceNotFoundException If the specified objectName cannot be
     *                                   resolved to a registered or running
     *                                   MBean instance.
     * @throws IntrospectionException If the MBeanInfo of the specified MBean
     *                                instance is all wrong.
     * @throws ReflectionException If the MBeanInfo of the specified MBean
     *                             instance could not be access using the MBean-
     *                             Server.
     */
    public ServerCachedMBeanProxy(ObjectName objectName, Map attributeCachingPolicies,
        MBeanServer mbeanServer, Timer scheduler, TaskPool taskPool,
        CachePersistenceToolkit persistenceToolkit,
        String connectionID) throws InstanceNotFoundException, IntrospectionException, ReflectionException {

        this.objectName = objectName;
        this.attributeCachingPolicies = attributeCachingPolicies;
        this.mbeanServer = mbeanServer;
        this.persistenceToolkit = persistenceToolkit;
        this.connectionID = connectionID;
        // The MBeanInfo is read once here and kept. getMBeanInfo always returns this copy, and
        // preRegister builds the cache from it.
        this.mbeanInfo = mbeanServer.getMBeanInfo(objectName);
        this.initTasks = new HashSet();
        this.refreshTasks = new HashSet();
        this.scheduler = scheduler;
        this.taskPool = taskPool;
        Statistics statistics = Statistics.getInstance();

        // The gauges and counters are static, so every new proxy reassigns the shared references
        // from Statistics.
        driverAccessTimeGauge = statistics.createGauge(
            "cached.server.MBeanProxy.driverAccessTime");
        loadTimeGauge = statistics.createGauge(
            "cached.server.MBeanProxy.loadFromStorage");
        storeTimeGauge = statistics.createGauge(
            "cached.server.MBeanProxy.storeToStorage");
        deleteTimeGauge = statistics.createGauge(
            "cached.server.MBeanProxy.deleteFromStorage");
        notifAttrChgCounter = statistics.createCounter(
            "cached.server.MBeanProxy.attrChangedNotification", false);
        notifAttrChgFwdCounter = statistics.createCounter(
            "cached.server.MBeanProxy.attrChangedForwardNotification", false);
        notifOtherFwdCounter = statistics.createCounter(
            "cached.server.MBeanProxy.otherForwardNotification", false);

        // getKeyProperty returns null when the ObjectName has no "type" key, hence the null check.
        String onType = objectName.getKeyProperty("type");

        if (onType != null &&
            onType.equals("ClientCacheManagerMBean")) {

            cachedInternalMBean = true;
        }
    }


    /**
     * Returns the cache image of the MBean.
     *
     * @return CachedMBean object containing the cache image.
     */
    public CachedMBean getCachedMBean() {
        return this.cachedMBean;
    }


    /**
     * Returns the Set of InitAttributesTasks that were defined for the
     * attributes of this MBean.
     *
     * @return Set of InitAttributesTask instances or an empty set if no
     *         InitAttributesTask instances were defined.
     */
    public Set getInitTasks() {
        return this.initTasks;
    }


    /**
     * Returns the Set of RefreshAttributesTasks that were defined for the
     * attributes of this MBean.
     *
     * @return Set of RefreshAttributesTask instances or an empty set if no
     *         RefreshAttributesTask instances were defined.
     */
    public Set getRefreshTasks() {
        return this.refreshTasks;
    }


    /**
     * Returns the Map holding the caching policy definitions for the MBean's
     * attributes.
     *
     * @return Map containing AttributeCachingPolicy instances.
     */
    public synchronized Map getAttributeCachingPolicies() {
        return this.attributeCachingPolicies;
    }


    /**
     * Sets the new caching policies for all MBean attributes. This will stop
     * current refresh tasks that are not required anymore, update already
     * running refresh cycles and start additional refresh tasks as required.
     */
    public synchronized void setAttributeCachingPolicies(Map newPolicies) {
        // Only attributes named in newPolicies are visited. Attributes missing from the map keep
        // whatever refresh task they already have.
        Iterator i = newPolicies.keySet().iterator();

        while (i.hasNext()) {
            boolean newAttr = false;
            String attrName =(String)i.next();
            AttributeCachingPolicy oldAttrPolicy =
                (AttributeCachingPolicy)this.attributeCachingPolicies.get(attrName);
            AttributeCachingPolicy newAttrPolicy =
                (AttributeCachingPolicy)newPolicies.get(attrName);

            // A null policy entry leaves that attribute's current scheduling untouched.
            if (newAttrPolicy == null) {
                logger.log(Level.FINE, "New Caching policy is NULL for {0} {1}",
                    new Object[] {this.objectName, attrName});
                continue;
            }

            // The attribute is moved to another task only when it had no old policy or its
            // interval changed. With an unchanged interval it stays where it is. A non-positive
            // interval gets no refresh, since Timer rejects a period of zero or less.
            if (newAttrPolicy.isRefreshActivated() && newAttrPolicy.getRefreshInterval() > 0) {
                // policy says we need to refresh

                if (oldAttrPolicy == null ||
                    newAttrPolicy.getRefreshInterval() != oldAttrPolicy.getRefreshInterval()) {

                    // policy was changed or there was no old policy

                    // get the current refresh task for this attribute
                    RefreshAttributesTask currentRefreshTask =
                        getRefreshAttributesTask(attrName);

                    if (currentRefreshTask != null) {
                        // we found an old task
                        currentRefreshTask.removeAttribute(attrName);

                        // A task left with no attributes is cancelled on the timer and dropped, so
                        // no empty refresh keeps firing.
                        if (currentRefreshTask.getAttributeNames().isEmpty()) {
                            currentRefreshTask.getScheduledTask().cancel();
                            synchronized(this.refreshTasks) {
                                this.refreshTasks.remove(currentRefreshTask);
                            }
                        }
                    }
                }
                // get refresh task
                RefreshAttributesTask refreshTask = getRefreshAttributesTask(newAttrPolicy);
                // add attribute to refresh task
                refreshTask.addAttribute(attrName);

                synchronized(refreshTask) {
                    // A task with no ScheduledTask is new and not yet on the timer. With an
                    // interval of 5000 ms it first runs 5000 ms from now, then every 5000 ms.
                    if (refreshTask.getScheduledTask() == null) {
                        // the task is not on the timer yet, so we have to
                        // schedule it
                        ScheduledTask scheduledTask = new ScheduledTask(refreshTask, this.taskPool);
                        refreshTask.setScheduledTask(scheduledTask);
                        this.scheduler.scheduleAtFixedRate(scheduledTask,
                            newAttrPolicy.getRefreshInterval(),
                            newAttrPolicy.getRefreshInterval());
                        // set the status of the new task to scheduled
                        refreshTask.setStatus(1);
                    }
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Activating the refresh policy for "+this.objectName
                        +" "+attrName);
                }
            } else {
                // policy says we don't need to refresh anymore

                // get old task
                RefreshAttributesTask refreshTask = getRefreshAttributesTask(attrName);

                if (refreshTask != null) {
                    synchronized(refreshTask) {
                        // remove attribute from old task
                        refreshTask.removeAttribute(attrName);
                        // if this was the last attribute for this task, remove
                        // task entirely
                        if (refreshTask.getAttributeNames().isEmpty()) {
                            // cancel task
                            refreshTask.getScheduledTask().cancel();
                            // remove refresh task
                            synchronized(this.refreshTasks) {
                                this.refreshTasks.remove(refreshTask);
                            }
                        }
                    }
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Deactivating the refresh policy for "+this.objectName
                        +" "+attrName);
                }
            }
        }
        this.attributeCachingPolicies = newPolicies;
    }


    /**
     * Refreshes the values of all mirrored MBean attributes.
     *
     * @return An array of CachedAttribute objects, or null if the MBean
     *         instance could not be found.
     */
    public CachedAttribute[] refreshAllCachedAttributes() {
        // cachedMBean is created only in preRegister, so calling this before registration throws
        // NullPointerException.
        return this.refreshCachedAttributes((String[])this.cachedMBean.getCachedAttributes().keySet().toArray(new String[0]));
    }


    /**
     * Refreshes the values for the MBean attributes specified in the String
     * array.
     *
     * @param attrNames String array containing the names of the attributes
     *                  whose values need to be updated.
     * @return An array of CachedAttribute objects, or null if the MBean
     *         instance could not be found.
     */
    public CachedAttribute[] refreshCachedAttributes(String[] attrNames) {
        // Names not in the cache are dropped and duplicates collapse, so uncached attributes are
        // never fetched here.
        Set cachedAttrNamesSet = new HashSet();

        for (int i = 0; i < attrNames.length; i++) {
            if (this.cachedMBean.getCachedAttributes().containsKey(attrNames[i])) {
                cachedAttrNamesSet.add(attrNames[i]);
            }
        }

        Set updatedCachedAttrSet = new HashSet();
        logger.logp(Level.FINEST, LOG_CLASS, "refreshCachedAttributes",
            "MBean \"{0}\": START fetching value for attributes {1}",
            new Object[] {this.objectName, cachedAttrNamesSet});
        long startTime = System.currentTimeMillis();
        // get the currently cached attributes from the driver and store them
        // in a AttributeList
        AttributeList fetchedAttributes = null;
        // One timestamp is used as lastRefresh for every attribute in this pass.
        Date updateDate = new Date();

        try {
            // Bulk read first. If the target MBean is gone the whole refresh returns null. Any
            // other failure leaves the list empty, so every attribute falls through to the
            // one-by-one read below.
            fetchedAttributes = this.mbeanServer.getAttributes(this.objectName,
                (String[])cachedAttrNamesSet.toArray(new String[0]));
        } catch (InstanceNotFoundException ex) {
            logger.logp(Level.FINEST, LOG_CLASS, "refreshCachedAttributes",
                "caught InstanceNotFoundException, skipping");
            return null;
        } catch (Exception exception) {
            logger.logp(Level.FINE, LOG_CLASS, "refreshCachedAttributes",
                "caught an exception, trying to fetch attributes individually", exception);

            fetchedAttributes = new AttributeList();
        }

        // getAttributes omits attributes it could not read. The map shows which requested names
        // are missing.
        Map fetchedAttributesMap = new HashMap();
        Iterator fetchedIt = fetchedAttributes.iterator();

        while (fetchedIt.hasNext()) {
            Attribute attr = (Attribute)fetchedIt.next();
            fetchedAttributesMap.put(attr.getName(), attr.getValue());
        }

        Set fetchedCachedAttributes = new HashSet();
        // create new CachedAttribute objects for each fetched attribute
        Iterator fetchedKeysIt = fetchedAttributesMap.keySet().iterator();

        while (fetchedKeysIt.hasNext()) {
            String attrName = (String)fetchedKeysIt.next();
            CachedAttribute cachedAttr = (CachedAttribute)this.cachedMBean.getCachedAttributes().get(attrName);
            CachedAttribute newCachedAttr = new CachedAttribute();
            newCachedAttr.setName(attrName);
            newCachedAttr.setType(cachedAttr.getType());
            newCachedAttr.setInitialized(true);
            newCachedAttr.setLastRefresh(updateDate);
            newCachedAttr.setValue(fetchedAttributesMap.get(attrName));
            fetchedCachedAttributes.add(newCachedAttr);
        }

        Iterator requestedIt = cachedAttrNamesSet.iterator();

        while (requestedIt.hasNext()) {
            String attrName = (String)requestedIt.next();

            // Missing attributes are read one at a time, so a failing attribute stores its own
            // exception in the cache instead of failing the whole batch.
            if (fetchedAttributesMap.containsKey(attrName) == false) {
                CachedAttribute cachedAttr = (CachedAttribute)this.cachedMBean.getCachedAttributes().get(attrName);
                CachedAttribute newCachedAttr = new CachedAttribute();
                newCachedAttr.setName(attrName);
                newCachedAttr.setType(cachedAttr.getType());

                try {
                    newCachedAttr.setValue(this.mbeanServer.getAttribute(this.objectName, attrName));
                } catch (InstanceNotFoundException ex) {
                    logger.logp(Level.FINEST, LOG_CLASS, "refreshCachedAttributes",
                        "caught InstanceNotFoundException, skipping");
                    continue;
                } catch (Exception exception) {
                    // The exception becomes the cached state. getAttribute rethrows it until a
                    // later read succeeds.
                    newCachedAttr.setException(exception);
                }

                newCachedAttr.setInitialized(true);
                newCachedAttr.setLastRefresh(updateDate);
                fetchedCachedAttributes.add(newCachedAttr);
            }
        }

        // The gauge covers both the bulk read and any single reads.
        long duration = System.currentTimeMillis() - startTime;
        driverAccessTimeGauge.addSample(duration);
        logger.logp(Level.FINEST, LOG_CLASS, "refreshCachedAttributes",
            "MBean \"{0}\": END fetching value for attributes {1}, duration = {2} ms",
            new Object[] {this.objectName, cachedAttrNamesSet, new Long(duration)});

        Iterator cachedIt = fetchedCachedAttributes.iterator();

        while (cachedIt.hasNext()) {
            // Passing true sends an AttributeChangeNotification for each entry whose value
            // changed. Those entries are the ones returned.
            CachedAttribute newCachedAttr = (CachedAttribute)cachedIt.next();
            if (updateCachedAttribute(newCachedAttr, true)) {
                updatedCachedAttrSet.add(newCachedAttr);
            }
        }

        return (CachedAttribute[])updatedCachedAttrSet.toArray(new CachedAttribute[0]);
    }


    /**
     * Stores a modified CachedAttribute object in the cache.
     *
     * @param newCachedAttr CachedAttribute object that represents the modified
     *                      MBean attribute.
     * @return TRUE if the method call resulted in a modification of the
     *         attribute value. FALSE if the newCachedAttr had the same value
     *         as the already stored attribute or if there was no corresponding
     *         attribute in the cache.
     */
    private boolean updateCachedAttribute(CachedAttribute newCachedAttr, boolean sendNotification) {
        CachedAttribute cachedAttr = null;
        boolean attributeChanged = false;

        // The existing entry is changed in place under the lock, so every holder of the cached
        // object sees the new value. The lock makes compare, write and store one step.
        synchronized (this.cacheUpdateLock) {
            cachedAttr = (CachedAttribute)this.cachedMBean.getCachedAttributes().get(newCachedAttr.getName());

            // Uninitialized candidates and candidates equal to the cached entry change nothing.
            // The method returns false, stores nothing and sends no notification.
            if (cachedAttr != null && newCachedAttr != null && newCachedAttr.isInitialized() &&
                cachedAttr.equals(newCachedAttr) == false) {

                attributeChanged = true;

                cachedAttr.setValue(newCachedAttr.getValue());
                cachedAttr.setLastRefresh(newCachedAttr.getLastRefresh());
                cachedAttr.setException(newCachedAttr.getException());
                cachedAttr.setInitialized(true);

                // Only successful reads of attributes whose policy is persistent are written to
                // persistence. Failures stay in memory only.
                if (this.persistenceToolkit != null && cachedAttr.getException() == null) {
                    AttributeCachingPolicy attrPolicy =
                        (AttributeCachingPolicy)this.attributeCachingPolicies.get(cachedAttr.getName());
                    if (attrPolicy != null && attrPolicy.isPersistent()) {
                        storeCachedAttribute(cachedAttr);
                    }
                }
            }
        }

        if (sendNotification && attributeChanged) {
            Notification attrChangeNotification;

            // The sequence number is taken under notifLock. The new value is a new CachedAttribute
            // built from the entry, not the entry itself, and the old value is always null.
            synchronized(this.notifLock) {
                attrChangeNotification =
                    new AttributeChangeNotification(
                            this.objectName,
                            this.seqNumber++,
                            System.currentTimeMillis(),
                            "attribute "+cachedAttr.getName()+" changed",
                            cachedAttr.getName(),
                            cachedAttr.getType(),
                            null,
                            new CachedAttribute(cachedAttr));
            }
            // Sent outside both locks, so listener callbacks do not run while the cache or
            // sequence lock is held.
            sendNotification(attrChangeNotification);
            notifAttrChgCounter.incrementValue();
        }
        return attributeChanged;
    }


    /**
     * Called by container prior to the Deregistration of this MBean proxy.
     */
    public void preDeregister() throws java.lang.Exception {
        // nothing to do here
    }


    /**
     * Called by container after the Deregistration or failed Registration of
     * this MBean proxy.
     */
    public void postDeregister() {
        // The listener added in preRegister goes, so the target no longer reaches this proxy.
        try {
            this.mbeanServer.removeNotificationListener(this.objectName, this);
        } catch (Exception exception) {
        }
        // Stop all init tasks.
        Iterator initIt = this.initTasks.iterator();
        // Every init task is marked dead (status 0) and its pending timer run is cancelled, under
        // the task's lock so a concurrent getAttribute sees a consistent status.
        while (initIt.hasNext()) {
            InitAttributesTask task = (InitAttributesTask)initIt.next();
            synchronized(task) {
                // dead
                task.setStatus(0);
                if (task.getScheduledTask() != null) {
                    task.getScheduledTask().cancel();
                }
            }
        }
        // Stop all refresh tasks.
        Iterator refreshIt = this.refreshTasks.iterator();
        while (refreshIt.hasNext()) {
            RefreshAttributesTask task = (RefreshAttributesTask)refreshIt.next();
            synchronized(task) {
                // dead
                task.setStatus(0);
                if (task.getScheduledTask() != null) {
                    task.getScheduledTask().cancel();
                }
            }
        }

        // Deletes the persisted rows keyed by this connectionID and ObjectName. This also runs
        // after a failed registration through postRegister.
        if (this.persistenceToolkit != null) {
            // remove all cached attributes for this MBean
            removeCachedAttributes();
        }
    }


    /**
     * Called by the container after the registration of this MBean proxy.
     *
     * @param registrationDone TRUE if the registration of this proxy finished
     *                         successfully, false otherwise.
     */
    public void postRegister(Boolean registrationDone) {
        // registrationDone is unboxed here, so a null would throw NullPointerException. On
        // failure, everything preRegister scheduled is torn down.
        if (registrationDone == false) {
            postDeregister();
        }
    }


    /**
     * Called by the container prior to the registration of this MBean proxy.
     * Gets the caching policies for each attribute and starts
     * InitAttributesTasks and RefreshAttributesTasks as appropriate.
     * All finally loaded attribute values are converted to CachedAttribute
     * objects and collected in a CachedMBean object.
     *
     * @return Our own ObjectName as provided in the constructor.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws java.lang.Exception {
        // The name argument is only logged. The proxy always registers under the ObjectName given
        // to the constructor.
        logger.logp(Level.FINER, LOG_CLASS, "preRegister",
            "\"{0}\" MBean: registering ServerCachedMBeanProxy", name);

        MBeanAttributeInfo[] attrInfos = this.mbeanInfo.getAttributes();
        // will be used to check if we need to create a new CachedAttribute object
        // in the loop that follows
        Map persistedAttributes = new HashMap();

        // Without persistence the map stays empty, so every cached attribute starts uninitialized.
        if (this.persistenceToolkit != null) {
            // load list of CachedAttributeDataObject from the persistence to
            // be used below
            persistedAttributes = loadCachedAttributes();
        }

        this.cachedMBean = new CachedMBean();
        this.cachedMBean.setObjectName(this.objectName);
        this.cachedMBean.setClassName(this.mbeanInfo.getClassName());
        this.cachedMBean.setCachedAttributes(new HashMap());

        // loop through all attributes and create CachedAttribute for those that
        // have a caching policy.
        // Also, define InitAttributesTasks as required.
        for (int i = 0; i < attrInfos.length; i++) {
            String attrName = attrInfos[i].getName();
            AttributeCachingPolicy attrPolicy =
                (AttributeCachingPolicy)this.attributeCachingPolicies.get(attrName);

            // Attributes without a policy get no cache entry. getAttribute and setAttribute pass
            // them straight through to the target.
            if (attrPolicy == null) {
                if (this.cachedInternalMBean == false) {
                    // cached internal mbeans have no policies, the rest should
                    // always have them
                    if (logger.isLoggable(Level.FINEST))
                    try {
                        throw new RuntimeException("YOU MUST DEFINE A CACHING POLICY FOR ALL ATTRIBUTES");
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "objectname "+this.objectName+" impl class "+this.mbeanInfo.getClassName()+" attribute "+attrName+" : !! HAS NO CACHING POLICY !!", e);
                    }
                }
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, LOG_CLASS, "preRegister",
                        "\"{0}\" attribute: caching policy defined: {1}",
                        new Object[] {attrName, attrPolicy.toString()});
                }

                if (attrPolicy.isCached()) {
                    CachedAttribute cachedAttr = null;

                    // A persisted value is reused only if its type matches the type in the current
                    // MBeanInfo. Otherwise a fresh, uninitialized entry is built.
                    if (attrPolicy.isPersistent() &&
                        persistedAttributes.containsKey(attrName)) {

                        CachedAttribute persistedAttr = (CachedAttribute)persistedAttributes.get(attrName);
                        // can't use it if something is wrong with it. these entries are old/stale
                        if (persistedAttr != null && persistedAttr.getType() != null) {
                            if (persistedAttr.getType().equals(attrInfos[i].getType())) {
                                cachedAttr = persistedAttr;
                                logger.logp(Level.FINEST, LOG_CLASS, "preRegister",
                                    "\"{0}\" attribute: initialized with persisted value \"{1}\"",
                                    new Object[] {attrName, cachedAttr.getValue()});
                            } else {
                                logger.logp(Level.FINEST, LOG_CLASS, "preRegister",
                                    "\"{0}\" attribute: persisted value is of wrong type ({1} instead of {2}), ignoring.",
                                    new Object[] {attrName, persistedAttr.getType(), attrInfos[i].getType()});
                            }
                        } else {
                             logger.logp(Level.FINE, LOG_CLASS, "preRegister",
                                    "\"{0}\" attribute: persisted value appears to be corrupted. This is probably an issue with old/stale database records, ignoring.",
                                    new Object[] {attrName});
                        }
                    }

                    if (cachedAttr == null) {
                        cachedAttr = new CachedAttribute();
                        cachedAttr.setName(attrName);
                        cachedAttr.setType(attrInfos[i].getType());
                        // A new entry carries AttributeNotInitializedException, so reading it
                        // before the first load throws instead of returning a null value.
                        cachedAttr.setException(new AttributeNotInitializedException(attrName));
                    }

                    // Entries from loadCachedAttributes are already marked initialized, so
                    // restored values get no init task.
                    if (cachedAttr.isInitialized() == false) {
                        // Attributes with the same init policy and init interval share one init
                        // task.
                        InitAttributesTask initTask = getInitAttributesTask(attrPolicy);
                        initTask.addAttribute(attrName);
                    }

                    // Lazy-init attributes get their refresh task on first read in getAttribute,
                    // not here. A non-positive interval gets none, since Timer rejects a period of
                    // zero or less.
                    if (attrPolicy.isRefreshActivated() &&
                                !attrPolicy.getInitPolicy().equals(AttributeCachingPolicy.INIT_POLICY_LAZY) &&
                                attrPolicy.getRefreshInterval() > 0) {
                        RefreshAttributesTask refreshTask = getRefreshAttributesTask(attrPolicy);
                        refreshTask.addAttribute(attrName);
                    }

                    this.cachedMBean.getCachedAttributes().put(attrName, cachedAttr);
                }
            }
        }

        // schedule init tasks
        Iterator initIt = this.initTasks.iterator();

        while (initIt.hasNext()) {
            InitAttributesTask initTask = (InitAttributesTask)initIt.next();
            // Lazy init tasks are not started here. getAttribute starts them on demand.
            if (initTask.getInitPolicy().equals(AttributeCachingPolicy.INIT_POLICY_LAZY)) {
                continue;
            }

            int delay = 0;

            // "fixed" waits exactly the init interval. "random" waits 0 to interval-1 ms, for
            // example 0..999 for 1000. Any other policy name, or an interval of 0, runs at once.
            if (initTask.getInitPolicy().equals(AttributeCachingPolicy.INIT_POLICY_FIXED)) {
                delay = initTask.getInitInterval();
            } else if(initTask.getInitPolicy().equals(AttributeCachingPolicy.INIT_POLICY_RANDOM)) {
                // Random.nextInt needs a positive bound, so an interval of zero or less means no
                // delay.
                if (initTask.getInitInterval() > 0) {
                    delay = random.nextInt(initTask.getInitInterval());
                } else {
                    delay = 0;
                }
            }

            // With no delay the task goes straight to the pool with status 2 (executing). No timer
            // is involved.
            if (delay == 0) {
                // execute now
                synchronized(initTask) {
                    // executing
                    initTask.setStatus(2);
                    this.taskPool.addTask(initTask);
                }
            } else {
                // schedule for execution after the delay
                synchronized(initTask) {
                    // scheduled
                    initTask.setStatus(1);
                    ScheduledTask scheduledTask = new ScheduledTask(initTask, this.taskPool);
                    initTask.setScheduledTask(scheduledTask);
                    this.scheduler.schedule(scheduledTask, delay);
                }
            }
        }

        // now schedule all refresh tasks
        Iterator refreshIt = this.refreshTasks.iterator();

        // Refresh tasks collected in the loop above go on the timer at fixed rate. Each first runs
        // one interval after registration.
        while (refreshIt.hasNext()) {
            RefreshAttributesTask refreshTask = (RefreshAttributesTask)refreshIt.next();
            synchronized(refreshTask) {
                // scheduled
                refreshTask.setStatus(1);
                ScheduledTask scheduledTask = new ScheduledTask(refreshTask, this.taskPool);
                refreshTask.setScheduledTask(scheduledTask);
                this.scheduler.scheduleAtFixedRate(scheduledTask,
                    refreshTask.getRefreshInterval(),
                    refreshTask.getRefreshInterval());
            }
        }
        try {
            // The handback is the target's ObjectName, which handleNotification requires. If
            // adding the listener fails, registration still succeeds, and the cache is then
            // updated only by init and refresh tasks.
            this.mbeanServer.addNotificationListener(this.objectName, this, null, this.objectName);
        } catch (InstanceNotFoundException exception) {
        } catch (Exception e) {
        }
        return this.objectName;
    }


    /**
     * Called if a previously attached NotificationListener calls the
     * corresponding method. In this case we always either have an attribute
     * change notification or a server notification to forward.
     *
     */
    public void handleNotification(Notification notification, Object handback) {
        String type = notification.getType();
        Notification notif = notification;

        // Only notifications carrying an ObjectName handback, as registered in preRegister, are
        // handled. Others are dropped.
        if (handback instanceof ObjectName == false) {
            logger.logp(Level.FINER, LOG_CLASS, "handleNotification",
                "received notification without ObjectName handback, skipping: {0}",
                notification);
            logger.log(Level.WARNING, "drop notif");
            return;
        }

        ObjectName notifSender = (ObjectName)handback;

        // Only attribute change notifications from the mirrored MBean update the cache. Every
        // other notification is wrapped and forwarded with the original as user data.
        if (this.objectName.equals(notifSender) &&
            type.equals(AttributeChangeNotification.ATTRIBUTE_CHANGE)) {

            AttributeChangeNotification attrNotification =
                ((AttributeChangeNotification)notification);
            String attrName = attrNotification.getAttributeName();
            CachedAttribute cachedAttr =
                (CachedAttribute)this.cachedMBean.getCachedAttributes().get(attrName);

            // A change to an uncached attribute is forwarded wrapped, with no cache update.
            if (cachedAttr == null) {
                notif = new Notification(
                    "com.sun.cacao.cached.notification.forwarded",
                    notifSender,
                    0,
                    new Date().getTime(),
                    "cache-forward for notif "+notification);
                notif.setUserData(notification);
            } else {
                logger.logp(Level.FINER, LOG_CLASS, "handleNotification",
                    "\"{0}\" MBean, \"{1}\" attribute: notification received; updating cache",
                   new Object[] {this.objectName, attrName});
                // The candidate starts from the current entry and takes the new value and the
                // notification's timestamp. A success clears any stored exception.
                CachedAttribute newCachedAttr = new CachedAttribute(cachedAttr);
                newCachedAttr.setValue(attrNotification.getNewValue());
                newCachedAttr.setInitialized(true);
                newCachedAttr.setLastRefresh(new Date(attrNotification.getTimeStamp()));
                newCachedAttr.setException(null);

                // Updated without its own notification, because the one built here also carries
                // the original notification as user data.
                if (updateCachedAttribute(newCachedAttr, false) == true) {
                    notif = new AttributeChangeNotification(
                        this.objectName, 0, new Date().getTime(), "attribute \""+cachedAttr.getName()+"\" changed",
                        cachedAttr.getName(), cachedAttr.getType(),
                        null, newCachedAttr);
                    notif.setUserData(notification);
                } else {
                    // An unchanged value is not forwarded, so listeners see one notification per
                    // real change.
                    notif = null;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Not forwarding attribute change notification for "+this.objectName+" "+attrName+" : no value change");
                    }
                }
            }
            // Counts every attribute change received from the target, whether forwarded or not.
            notifAttrChgFwdCounter.incrementValue();
        } else {
            notif = new Notification(
                "com.sun.cacao.cached.notification.forwarded",
                notifSender,
                0,
                new Date().getTime(),
                "cache-forward for notif "+notification);
            notif.setUserData(notification);
            notifOtherFwdCounter.incrementValue();
        }
        // The placeholder sequence number 0 is replaced here from the shared counter, so forwarded
        // and locally raised notifications form one sequence.
        if (notif != null) {
            synchronized(this.notifLock) {
                notif.setSequenceNumber(this.seqNumber++);
            }
        }

        if (notif != null) {
            sendNotification(notif);
        }
    }


    /**
     * Returns the MBeanInfo of the mirrored MBean.
     *
     * @return The MBeanInfo of the mirrored MBean.
     */
    public MBeanInfo getMBeanInfo() {
        return this.mbeanInfo;
    }


    /**
     * Operations are not supported by the cache.
     *
     * @throws UnsupportedOperationException always.
     */
    public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        throw new UnsupportedOperationException("invoke is not supported in cache environment");
    }


    /**
     * Returns the values of the specified attributes. Attributes whose value
     * cannot be read are skipped.
     *
     * @return The AttributeList with the readable attributes.
     */
    public AttributeList getAttributes(String[] attributes) {
        // Failing attributes are skipped silently, so the result may be shorter than the request
        // and must be matched by name.
        AttributeList result = new AttributeList(attributes.length);

        for (int i = 0; i < attributes.length; i++) {
            try {
                result.add(new Attribute(attributes[i], getAttribute(attributes[i])));
            } catch (Exception exception) {
                // nothing to do here, skip this attribute
            }
        }

        return result;
    }


    /**
     * Returns the value of the specified attribute.
     *
     * @param attrName String representing the name of the attribute whose value
     *                 should be returned.
     * @return Object representing the value of the specified attribute.
     */
    public Object getAttribute(String attrName) throws AttributeNotFoundException, MBeanException, ReflectionException {
        CachedAttribute cachedAttr =
            (CachedAttribute)this.cachedMBean.getCachedAttributes().get(attrName);
        AttributeCachingPolicy attrPolicy =
            (AttributeCachingPolicy)this.attributeCachingPolicies.get(attrName);
        // if there is a cached attribute and a policy, attribute will be cached.
        // if there is only one of each, go through driver
        if (cachedAttr == null || attrPolicy == null || attrPolicy.isCached() == false) {
            try {
                logger.logp(Level.FINEST, LOG_CLASS, "getAttribute",
                    "\"{0}\" MBean, \"{1}\" attribute: not cached, pass through",
                    new Object[] {this.objectName, attrName});
                return this.mbeanServer.getAttribute(this.objectName, attrName);
            } catch (InstanceNotFoundException ex) {
                // InstanceNotFoundException is not declared by getAttribute, so it is wrapped.
                throw new MBeanException(ex);
            }
        }

        // attribute is cached, we might need to make sure it is loaded...
        if (cachedAttr.isInitialized() == false) {
            // if we don't initialize lazily we don't have to do anything here
            if (attrPolicy.getInitPolicy().equals(AttributeCachingPolicy.INIT_POLICY_LAZY)) {
                // get initTask
                InitAttributesTask initTask = getInitAttributesTask(attrName);
                // The task is found by attribute name and is null when the attribute was never
                // given an init task.
                if (initTask != null) {
                    // synch on initTask so we don't have to worry about
                    // muliple threads accessing the same task
                    synchronized(initTask) {
                        // we need to set the task to be excuted again
                        // but only if it's dead
                        if (initTask.getStatus() == 0) {
                            // re-setting the status causes the task to be
                            // executed on the next occasion that we get CPU
                            // time from the TaskPool
                            initTask.setStatus(2);
                            this.taskPool.addTask(initTask);
                        }
                    }
                }
                // if there is a refresh interval for this attribute, add it to
                // as many refresh attributes task as required (only so many
                // refresh tasks make sense for so many refresh intervals)
                // if refresh is enabled
                if (attrPolicy.getRefreshInterval() > 0 &&
                    attrPolicy.isRefreshActivated()) {

                    RefreshAttributesTask refreshTask =
                        getRefreshAttributesTask(attrPolicy);
                    // this also either gets the task if it exists or creates a
                    // new one with the correct refresh inteval if we don't yet
                    // have one
                    refreshTask.addAttribute(attrName);

                    // and lastly we need to schedule the refresh task
                    synchronized(refreshTask) {
                        // schedule the task unless it is on the timer already
                        if (refreshTask.getScheduledTask() == null) {
                            // the task is not on the timer yet, so we have to
                            // schedule it
                            ScheduledTask scheduledTask = new ScheduledTask(refreshTask, this.taskPool);
                            refreshTask.setScheduledTask(scheduledTask);
                            this.scheduler.scheduleAtFixedRate(scheduledTask,
                                attrPolicy.getRefreshInterval(),
                                attrPolicy.getRefreshInterval());
                            // set the status of the new task to scheduled
                            refreshTask.setStatus(1);
                        }
                    }
                }
            }

            // if getAttribute is supposed to block until the value is available
            if (attrPolicy.isBlocked()) {
                // get initTask
                InitAttributesTask initTask = getInitAttributesTask(attrName);
                // if there is an init task for it
                if (initTask != null) {
                    logger.logp(Level.FINEST, LOG_CLASS, "getAttribute",
                        "\"{0}\" MBean, \"{1}\" attribute: waiting for attribute to be initialized",
                        new Object[] {this.objectName, attrName});
                    boolean waitForTermination = false;
                    // if there is an initTask
                    synchronized(initTask) {
                        if (initTask.getStatus() == 3) {
                            // another thread is already executing the task
                            // on demand, so we wait for it to terminate.
                            waitForTermination = true;
                        } else {
                            // A task already on the timer (status 1) is cancelled, since this
                            // thread runs it now.
                            if (initTask.getStatus() == 1) {
                                // if the task was already schedules, we can
                                // cancel its future execution
                                ScheduledTask scheduledTask = initTask.getScheduledTask();
                                if (scheduledTask != null) {
                                    scheduledTask.cancel();
                                }
                            }
                            // we are supposed to block until the value is
                            // available. therefore we set the status so that
                            // other threads wait for us to finish
                            initTask.setStatus(3);
                        }
                    }

                    // wait for other execution to finish or execute task
                    // ourselves
                    if (waitForTermination) {
                        // this was relatively easy, wait for task to terminate
                        synchronized(initTask) {
                            while (initTask.getStatus() != 4) {
                                try {
                                    initTask.wait();
                                } catch (InterruptedException exception) {
                                    // nothing to do here
                                }
                            }
                        }
                    } else {
                        // to block, we need to execute the task now
                        try {
                            // Runs in the caller's thread, so the caller blocks for the whole
                            // init.
                            initTask.execute();
                        } finally {
                            // we might get exceptions out of initTask.execute()
                            // but we do need to make sure we reset our task
                            // status properly so other threads don't wait
                            // forever
                            synchronized(initTask) {
                                // initialized
                                initTask.setStatus(4);
                                // tell other threads to wake up and check the
                                // new status
                                initTask.notifyAll();
                            }
                        }
                    }
                    logger.logp(Level.FINEST, LOG_CLASS, "getAttribute",
                        "\"{0}\" MBean, \"{1}\" attribute: attribute has been initialized",
                        new Object[] {this.objectName, attrName});
                }
            } else {
                logger.logp(Level.FINE, LOG_CLASS, "getAttribute",
                    "\"{0}\" MBean, \"{1}\" attribute: no running init task for not initialized attribute",
                    new Object[] {this.objectName, attrName});
            }
        }

        // A stored exception is rethrown in the form getAttribute may declare. Runtime wrappers
        // are unwrapped to their target, and an uninitialized value surfaces as MBeanException.
        if (cachedAttr.getException() != null) {
            // an exception was registered for this attribute.... we re-throw
            // this exception
            Exception exception = cachedAttr.getException();
            if (exception instanceof AttributeNotInitializedException) {
                // Refills the stack trace, so it points at this read rather than where the entry
                // was created.
                exception.fillInStackTrace();
                throw new MBeanException(exception);
            } else if (exception instanceof AttributeNotFoundException) {
                throw (AttributeNotFoundException)exception;
            } else if (exception instanceof MBeanException) {
                throw (MBeanException)exception;
            } else if (exception instanceof ReflectionException) {
                throw (ReflectionException)exception;
            } else if (exception instanceof RuntimeMBeanException) {
                throw ((RuntimeMBeanException)exception).getTargetException();
            } else if (exception instanceof RuntimeOperationsException) {
                throw ((RuntimeOperationsException)exception).getTargetException();
            } else if (exception instanceof RuntimeErrorException) {
                throw ((RuntimeErrorException)exception).getTargetError();
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException)exception;
            } else if (exception instanceof IOException) {
                throw new MBeanException(exception);
            } else if (exception instanceof Exception) {
                throw new MBeanException(exception);
            } else {
                throw new RuntimeException("runtime error: " +
                    exception.getClass().getName() + " :" + exception.getMessage(),
                    exception);
            }
        }

        return cachedAttr.getValue();
    }


    /**
     * Sets one or more MBean attribute values. For each Attribute in the list
     * the setAttribute method defined in this DynamicMBean implementation is
     * called. Every Attribute that did not cause an Exception to be thrown is
     * added to a new javax.management.AttributeList object.
     * This AttributeList object is than returned.
     *
     * @param attributes An AttributeList containing the Attributes and their new
     *                   values.
     * @return The AttributeList is made up of javax.management.Attribute objects,
     *         for each Attribute that was set.
     */
    public AttributeList setAttributes(AttributeList attributes) {
        // Only attributes set without an exception are returned, including those whose failure was
        // stored in the cache by setAttribute.
        AttributeList result = new AttributeList();
        Iterator attrIt = attributes.iterator();

        while (attrIt.hasNext()) {
            Attribute attr = (Attribute)attrIt.next();
            try {
                setAttribute(attr);
                result.add(attr);
            } catch (Exception exception) {
                logger.logp(Level.FINER, LOG_CLASS, "setAttributes", "Exception thrown when setting attribute \"" + attr.getName() + "\" for MBean \"" + this.objectName + "\" " + exception.getMessage());
            }
        }
        return result;
    }


    /**
     * Sets an existing attribute value in the mirrored MBean and in the cache.
     *
     * @param attribute A Javax.management.Attribute object with the attribute
     *                  name and its new value.
     */
    public void setAttribute(Attribute attribute) throws javax.management.AttributeNotFoundException, javax.management.InvalidAttributeValueException, javax.management.MBeanException, javax.management.ReflectionException {
        CachedAttribute cachedAttr =
            (CachedAttribute)this.cachedMBean.getCachedAttributes().get(attribute.getName());
        AttributeCachingPolicy attrPolicy =
            (AttributeCachingPolicy)this.attributeCachingPolicies.get(attribute.getName());

        // if either the CachedAttribute object or the AttributeCachingPolicy
        // are not defined, pass through to driver
        if (cachedAttr == null || attrPolicy == null) {
            try {
                this.mbeanServer.setAttribute(this.objectName, attribute);
                return;
            } catch (Exception e) {
                throw new MBeanException(e);
            }
        }

        // create new CachedAttribute which we will use to update the current
        // cached attribute
        CachedAttribute newCachedAttr = new CachedAttribute();
        newCachedAttr.setName(attribute.getName());
        newCachedAttr.setType(cachedAttr.getType());

        // The target is written first. The cache takes the new value only if that write succeeded.
        // On failure the exception is cached with a null value, and reads rethrow it until a
        // refresh succeeds.
        try {
            this.mbeanServer.setAttribute(this.objectName, attribute);
            newCachedAttr.setValue(attribute.getValue());
        } catch (Exception e) {
            newCachedAttr.setException(e);
        }

        newCachedAttr.setInitialized(true);
        newCachedAttr.setLastRefresh(new Date());

        // Listeners are notified only when the cached state actually changed.
        updateCachedAttribute(newCachedAttr, true);

        if (newCachedAttr.getException() != null) {
            // an exception was registered for this attribute.... we re-throw
            // this exception
            Throwable exception = newCachedAttr.getException();

            if (exception instanceof AttributeNotInitializedException) {
                exception.fillInStackTrace();
                throw new MBeanException((AttributeNotInitializedException)exception);
            } else if (exception instanceof AttributeNotFoundException) {
                throw (AttributeNotFoundException)exception;
            } else if (exception instanceof MBeanException) {
                throw (MBeanException)exception;
            } else if (exception instanceof ReflectionException) {
                throw (ReflectionException)exception;
            } else if (exception instanceof RuntimeMBeanException) {
                throw ((RuntimeMBeanException)exception).getTargetException();
            } else if (exception instanceof RuntimeOperationsException) {
                throw ((RuntimeOperationsException)exception).getTargetException();
            } else if (exception instanceof RuntimeErrorException) {
                throw ((RuntimeErrorException)exception).getTargetError();
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException)exception;
            } else if (exception instanceof IOException) {
                throw new MBeanException((IOException)exception);
            } else if (exception instanceof Exception) {
                throw new MBeanException((Exception)exception);
            } else {
                throw new RuntimeException(exception.toString(), exception);
            }
        }
    }


    /**
     * Returns the CachedAttributes from the persistence. The results are
     * converted from the internal DataObject (needed for a separation between
     * the persistence interface and the actual persistence implementation)
     * to CachedAttribute instances.
     *
     * @return A Map containing the loaded attributes keyed by their attribute
     *         names.
     */
    private Map loadCachedAttributes() {
        logger.logp(Level.FINEST, LOG_CLASS, "loadCachedAttributes",
            "\"{0}\" MBean: loading cached attributes from persistence",
            this.objectName);
        long startMillis = System.currentTimeMillis();

        Map cachedAttrs = new HashMap();

        try {
            // connectionID and objectName are the same keys removeCachedAttributes deletes by.
            Map keyValues = new HashMap();
            keyValues.put("connectionID", this.connectionID);
            keyValues.put("objectName", this.objectName);

            // Any exception from here on ends the load. Entries read before it are kept and
            // returned.
            Set cachedAttrDOs = this.persistenceToolkit.loadCachedAttributes(keyValues);
            Iterator dataIt = cachedAttrDOs.iterator();

            while (dataIt.hasNext()) {
                CachedAttributeDataObject dataObject =
                    (CachedAttributeDataObject)dataIt.next();
                CachedAttribute cachedAttr = new CachedAttribute();
                // Restored entries count as initialized, so preRegister creates no init task for
                // them.
                cachedAttr.setInitialized(true);
                cachedAttr.setLastRefresh(new Date(dataObject.getLastRefresh().getTime()));
                cachedAttr.setName(dataObject.getAttribute());
                cachedAttr.setException(dataObject.getException());
                cachedAttr.setType(dataObject.getType());
                cachedAttr.setValue(dataObject.getValue());
                cachedAttr.setHandback(dataObject.getHandback());

                cachedAttrs.put(dataObject.getAttribute(), cachedAttr);
            }
        } catch(Exception exception) {
            logger.logp(Level.INFO, LOG_CLASS, "loadCachedAttributes",
                "\"" + this.objectName + "\" MBean: error loading cached attributes from persistence",
                exception);
        }

        // The gauge records the time even when the load failed.
        loadTimeGauge.addSample(System.currentTimeMillis() - startMillis);
        return cachedAttrs;
    }


    /**
     * Removes previously cached (and persisted) attribute values for this
     * MBean from the persistence.
     */
    private void removeCachedAttributes() {
        logger.logp(Level.FINEST, LOG_CLASS, "removeCachedAttributes",
            "\"{0}\" MBean: removing cached attributes from persistence",
            this.objectName);
        long startMillis = System.currentTimeMillis();

        try {
            Map keyValues = new HashMap();
            keyValues.put("connectionID", this.connectionID);
            keyValues.put("objectName", this.objectName);

            this.persistenceToolkit.deleteCachedAttributes(keyValues);
        } catch(Exception exception) {
            logger.logp(Level.INFO, LOG_CLASS, "removeCachedAttributes",
                "\"" + this.objectName + "\" MBean: error removing cached attributes from persistence",
                exception);
        }

        deleteTimeGauge.addSample(System.currentTimeMillis() - startMillis);
    }


    /**
     * Stores the modified CachedAttribute transparently through the persistence.
     *
     * @param cachedAttr The CachedAttribute to be stored.
     */
    private void storeCachedAttribute(CachedAttribute cachedAttr) {
        logger.logp(Level.FINEST, LOG_CLASS, "storeCachedAttribute",
            "\"{0}\" MBean, \"{1}\" attribute: storing cached attribute to persistence",
            new Object[] {this.objectName, cachedAttr.getName()});
        long startMillis = System.currentTimeMillis();

        try {
            CachedAttributeDataObject cachedAttrDO = new CachedAttributeDataObject(
                this.connectionID,
                this.objectName,
                this.cachedMBean.getClassName(),
                cachedAttr.getName(),
                cachedAttr.getType(),
                cachedAttr.getValue(),
                cachedAttr.getLastRefresh(),
                cachedAttr.getException(),
                cachedAttr.getHandback()
            );
            // The handback returned by the toolkit is kept on the entry and passed back with the
            // next store of this attribute.
            Object newHandback = this.persistenceToolkit.storeCachedAttribute(cachedAttrDO);

            cachedAttr.setHandback(newHandback);
        } catch (Exception exception) {
            // A failed store is only logged. The in-memory value stays updated.
            logger.logp(Level.INFO, LOG_CLASS, "storeCachedAttribute",
                "\"" + this.objectName + "\" MBean, \""+cachedAttr.getName()+"\" attribute: error storing cached values",
                exception);
        }

        storeTimeGauge.addSample(System.currentTimeMillis() - startMillis);
    }


    /**
     * Returns the InitAttributesTask whose attribute set contains the
     * specified attribute name.
     *
     * @param attrName String representing the name of the attribute whose
     *                 InitAttributesTask should be returned.
     */
    private InitAttributesTask getInitAttributesTask(String attrName) {
        // Returns the first init task holding the name. Each attribute is added to at most one
        // init task by preRegister.
        Iterator it = this.initTasks.iterator();

        while (it.hasNext()) {
            InitAttributesTask task = (InitAttributesTask)it.next();

            if (task.getAttributeNames().contains(attrName)) {
                return task;
            }
        }

        return null;
    }


    /**
     * Returns the RefreshAttributesTask whose attribute set contains the
     * specified attribute name.
     *
     * @param attrName String representing the name of the attribute whose
     *                 RefreshAttributesTask should be returned.
     */
    private RefreshAttributesTask getRefreshAttributesTask(String attrName) {
        // Returns the first refresh task holding the name, or null when the attribute is not
        // refreshed.
        Iterator it = this.refreshTasks.iterator();

        while (it.hasNext()) {
            RefreshAttributesTask task = (RefreshAttributesTask)it.next();

            if (task.getAttributeNames().contains(attrName)) {
                return task;
            }
        }

        return null;
    }



    /**
     * Returns an InitAttributesTask. If there is no existing task whose
     * properties match the caching policy it trough, a new such task is
     * instantiated and add to the set of InitAttributesTask instances to
     * be executed after this MBean is registered.
     *
     * @param attrPolicy The AttributeCachingPolicy that specified the
     *                   properties for the InitAttributesTask in question.
     * @return An InitAttributesTask with the specified properties.
     */
    private InitAttributesTask getInitAttributesTask(AttributeCachingPolicy attrPolicy) {
        InitAttributesTask initTask = null;

        // for each time.... do we have a matching task already?
        Iterator it = this.initTasks.iterator();

        while (it.hasNext()) {
            InitAttributesTask task = (InitAttributesTask)it.next();
            // does this one match?
            if (task.getInitPolicy().equals(attrPolicy.getInitPolicy()) &&
                task.getInitInterval() == attrPolicy.getInitInterval()) {
                initTask = task;
                break;
            }
        }

        if (initTask == null) {
            // no match found, create a new one and add it to our set
            initTask = new InitAttributesTask(this, attrPolicy.getInitPolicy(), attrPolicy.getInitInterval());
            // A task created here after preRegister is not put on the timer by this method.
            this.initTasks.add(initTask);
        }

        return initTask;
    }


    /**
     * Returns a RefreshAttributesTask. If there is no existing task whose
     * properties match the caching policy the task trough, one is instantiated
     * and add to the already defined tasks.
     *
     * @param attrPolicy The AttributeCachingPolicy that specified the
     *                   properties for the RefreshAttributesTask in question.
     * @return A RefreshAttributesTask with the properties specified in the
     *         AttributeCachingPolicy.
     */
    private synchronized RefreshAttributesTask getRefreshAttributesTask(AttributeCachingPolicy attrPolicy) {
        RefreshAttributesTask refreshTask = null;

        // for each time.... do we have a matching task already?
        Iterator it = this.refreshTasks.iterator();

        while (it.hasNext()) {
            RefreshAttributesTask task = (RefreshAttributesTask)it.next();

            // Refresh tasks are matched by interval alone. Attributes at 5000 ms share one task,
            // while an attribute at 10000 ms gets a second one.
            if (task.getRefreshInterval() == attrPolicy.getRefreshInterval()) {
                refreshTask = task;
                break;
            }
        }

        if (refreshTask == null) {
            // no match found, create a new one and add it to our set
            refreshTask =
                new RefreshAttributesTask(this, attrPolicy.getRefreshInterval());
            // The new task is only registered here. Callers must schedule it when they add its
            // first attribute.
            this.refreshTasks.add(refreshTask);
        }

        return refreshTask;
    }
}
