/*
 * Before each test, clears the customer preferences node and the proxy, then starts a Felix
 * framework whose cache and persistent area live in the JUnit temp directory. It installs
 * EventAdmin from the test classpath, queues every event posted under com/fennerix/ topics, hooks
 * a log4j appender that fills the log list, and activates a CustomerImpl. After each test the
 * customer is deactivated before the framework stops. Subclasses read results through logged,
 * nextEvent and persistent.
 */
package com.fennerix.customer.impl;

import com.fennerix.location.PersistentArea;
import com.fennerix.security.ProxyUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Runs CustomerImpl in an embedded Felix framework with Felix EventAdmin, with a fresh persistent
 * area and fresh config preferences for each test; captures the log and the posted events.
 */
abstract class FrameworkTestBase {

    Felix framework;
    BundleContext context;
    @TempDir
    Path area;
    CustomerImpl customer;
    final List<String> log = new ArrayList<>();
    final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<>();

    /**
     * Records each log4j event as its level, a space and the rendered message. The lock on log is
     * shared with logged, so an append and a read never interleave.
     */
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        protected void append(LoggingEvent e) {
            synchronized (log) {
                log.add(e.getLevel() + " " + e.getRenderedMessage());
            }
        }
        public void close() {}
        public boolean requiresLayout() { return false; }
    };

    @BeforeEach
    void startFramework() throws Exception {
        // Removing this node means nothing a previous test stored under com.fennerix.customer is
        // read back.
        java.util.prefs.Preferences.userRoot().node("com.fennerix.customer").removeNode();
        ProxyUtil.setProxy(null);
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, area.resolve("felix-cache").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The system bundle exports the event service package, so the EventAdmin bundle and the
        // handler registered below use the same Event classes from the classpath.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.1");
        config.put(PersistentArea.PROPERTY, area.resolve("persistent").toString());
        framework = new Felix(config);
        framework.start();
        context = framework.getBundleContext();
        // Locates the jar or directory on the classpath that holds the EventAdmin Activator,
        // installs it as a bundle and starts it.
        context.installBundle(Class.forName("org.apache.felix.eventadmin.impl.Activator")
                .getProtectionDomain().getCodeSource().getLocation().toString()).start();
        Hashtable<String, Object> props = new Hashtable<>();
        props.put(EventConstants.EVENT_TOPIC, "com/fennerix/*");
        // The queue receives every event on a com/fennerix/ topic; nextEvent drains it.
        context.registerService(EventHandler.class, events::add, props);
        Logger.getRootLogger().addAppender(appender);
        customer = activate();
    }

    @AfterEach
    void stopFramework() throws Exception {
        Logger.getRootLogger().removeAppender(appender);
        try {
            // The finally block stops the framework even when deactivation throws, and waits at
            // most 10 seconds for the stop.
            customer.deactivate(context);
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    CustomerImpl activate() {
        // Each activation binds a newly activated PersistentArea before activating the customer,
        // and restart uses the same order.
        PersistentArea location = new PersistentArea();
        location.activate(context);
        CustomerImpl c = new CustomerImpl();
        c.bind(location);
        c.activate(context);
        return c;
    }

    /** Deactivates the customer and activates a new one, as a bundle restart does */
    void restart() {
        customer.deactivate(context);
        customer = activate();
    }

    Path persistent(String name) {
        return area.resolve("persistent").resolve(name);
    }

    boolean logged(String text) {
        synchronized (log) {
            return log.stream().anyMatch(l -> l.contains(text));
        }
    }

    Event nextEvent(String topic) throws InterruptedException {
        // Waits up to 5 seconds for each event and discards any event whose topic differs, so a
        // later call will not see the skipped events. When one wait returns nothing the method
        // returns null, and the caller's assertion fails instead of hanging.
        for (Event e = events.poll(5, TimeUnit.SECONDS); e != null; e = events.poll(5, TimeUnit.SECONDS)) {
            if (e.getTopic().equals(topic)) {
                return e;
            }
        }
        return null;
    }

    /** What the runnable prints on System.out */
    static String out(ThrowingRunnable r) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The print stream flushes automatically. toString decodes the captured bytes with the
        // platform charset.
        System.setOut(new PrintStream(bytes, true));
        try {
            r.run();
        } finally {
            // Restoring System.out in finally keeps a failing runnable from leaving later output
            // captured.
            System.setOut(old);
        }
        return bytes.toString();
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
