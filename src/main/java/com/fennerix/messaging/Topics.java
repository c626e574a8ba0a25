/*
 * Topic strings are slash-separated names for EventAdmin, and the constants after each topic are
 * the property keys carried by that topic's events.
 */
package com.fennerix.messaging;

/**
 * Event topics and property keys posted through Messaging.
 */
public class Topics {

    public static final String APPLICATION_CMD_HEARTBEAT = "com/fennerix/application/cmd/HEARTBEAT";
    /**
     * Messaging.post drops null values, so a heartbeat event with a null reason lacks this key.
     */
    public static final String APPLICATION_CMD_HEARTBEAT_REASON = "reason";

    public static final String LICENSE_EVENT_ACTIVE_MODULES_CHANGED = "com/fennerix/license/event/ACTIVE_MODULES_CHANGED";
    public static final String LICENSE_EVENT_ACTIVE_MODULES_CHANGED_ACTOR = "actor";
    public static final String LICENSE_EVENT_ACTIVE_MODULES_CHANGED_MODULES_OLD = "modulesOld";
    public static final String LICENSE_EVENT_ACTIVE_MODULES_CHANGED_MODULES = "modules";

    public static final String BACKEND_EVENT_CONNECTIVITY_PROXY_CONFIGURED = "com/fennerix/backend/event/connectivity/PROXY_CONFIGURED";
}
