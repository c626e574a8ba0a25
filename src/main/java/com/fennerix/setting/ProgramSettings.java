/*
 * Reads program settings from system properties through one shared instance, and creates and keeps
 * the id of this installation. getInstallId reads the id from the config preferences node. On the
 * first call it generates a random UUID, stores it and flushes it, so later calls and later runs
 * return the same value.
 */
package com.fennerix.setting;

import com.fennerix.location.Locations;

import java.util.UUID;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Program settings, given as system properties.
 */
public class ProgramSettings {

    public static final String UPDATE_URL = "fennerix.updateUrl";
    public static final String LICENSING_BU_UPDATES = "fennerix.licensing.buUpdates";
    public static final String HEARTBEAT_INTERVAL = "fennerix.heartbeatInterval";
    public static final String BACKEND_MODE = "fennerix.backendMode";

    private static final ProgramSettings instance = new ProgramSettings();

    public static ProgramSettings instance() {
        return instance;
    }

    public String get(String key) {
        return System.getProperty(key);
    }

    /**
     * The id of this installation: a UUID made at first use and kept in the config preferences.
     */
    public synchronized String getInstallId() {
        Preferences p = Locations.getConfigPreferences("com.fennerix.setting");
        String id = p.get("installId", null);
        // The method is synchronized so that two concurrent first calls cannot each generate and
        // store a different UUID.
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.put("installId", id);
            try {
                // Flushing writes the new id to the backing store at once. A failure is rethrown
                // as an unchecked IllegalStateException, so no id that failed to save is returned.
                p.flush();
            } catch (BackingStoreException e) {
                throw new IllegalStateException("Failed to store install id", e);
            }
        }
        return id;
    }
}
