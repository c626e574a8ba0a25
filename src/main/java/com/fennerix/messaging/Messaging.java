package com.fennerix.messaging;

import com.fennerix.customer.impl.CustomerImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Posts events through the OSGi EventAdmin of the framework that the bundle runs in.
 */
public class Messaging {

    private static final Logger log = Logger.getLogger(Messaging.class);

    /**
     * Posts asynchronously; keysAndValues alternate key and value. With no framework or no
     * EventAdmin the event is only logged at debug level.
     */
    public static void post(String topic, Object... keysAndValues) {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                props.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        BundleContext context = CustomerImpl.getContext();
        ServiceReference<EventAdmin> ref = context != null ? context.getServiceReference(EventAdmin.class) : null;
        EventAdmin eventAdmin = ref != null ? context.getService(ref) : null;
        if (eventAdmin == null) {
            log.debug("No EventAdmin, not posted: " + topic + " " + props);
            return;
        }
        try {
            eventAdmin.postEvent(new Event(topic, props));
        } finally {
            context.ungetService(ref);
        }
    }
}
