/*
 * Writes backend events to the log: info wraps a single key/value pair and passes it to store,
 * which picks the log level.
 */
package com.fennerix.events;

import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Records backend events in the log, one line each: level, module, name and properties.
 */
public class BackendEvent {

    private static final Logger log = Logger.getLogger(BackendEvent.class);

    public static void store(BackendEventLevel level, BackendEventModule module, String name,
            Map<String, Object> properties) {
        // Only WARN maps to the log4j warning level; INFO and a null level log at info.
        log.log(level == BackendEventLevel.WARN ? Level.WARN : Level.INFO,
                "Backend event " + level + " " + module + " " + name + " " + properties);
    }

    public static void info(BackendEventModule module, String name, String key, Object value) {
        store(BackendEventLevel.INFO, module, name, Collections.singletonMap(key, value));
    }
}
