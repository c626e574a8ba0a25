/*
 * Gives config preferences as OSGi Preferences nodes backed by the Java user preferences tree.
 * getConfigPreferences opens a node under the user root and wraps it in a private adapter that
 * forwards each call to the wrapped java.util.prefs node, wraps any node it returns in a new
 * adapter, and turns the Java BackingStoreException into the OSGi one.
 */
package com.fennerix.location;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Access to the product's storage.
 */
public class Locations {

    /**
     * Config preferences that last across restarts, kept in the Java user preferences (the system
     * property java.util.prefs.userRoot moves them).
     */
    public static Preferences getConfigPreferences(String node) {
        // node creates the node if it is missing, so repeated calls with the same name reach the
        // same stored data.
        return new JavaPreferences(java.util.prefs.Preferences.userRoot().node(node));
    }

    /**
     * org.osgi.service.prefs.Preferences over java.util.prefs.Preferences.
     */
    private static class JavaPreferences implements Preferences {

        /**
         * The wrapped node; every adapter method reads and writes through it, so the adapter holds
         * no state of its own.
         */
        private final java.util.prefs.Preferences p;

        JavaPreferences(java.util.prefs.Preferences p) {
            this.p = p;
        }

        public void put(String key, String value) { p.put(key, value); }
        public String get(String key, String def) { return p.get(key, def); }
        public void remove(String key) { p.remove(key); }
        public void putInt(String key, int value) { p.putInt(key, value); }
        public int getInt(String key, int def) { return p.getInt(key, def); }
        public void putLong(String key, long value) { p.putLong(key, value); }
        public long getLong(String key, long def) { return p.getLong(key, def); }
        public void putBoolean(String key, boolean value) { p.putBoolean(key, value); }
        public boolean getBoolean(String key, boolean def) { return p.getBoolean(key, def); }
        public void putFloat(String key, float value) { p.putFloat(key, value); }
        public float getFloat(String key, float def) { return p.getFloat(key, def); }
        public void putDouble(String key, double value) { p.putDouble(key, value); }
        public double getDouble(String key, double def) { return p.getDouble(key, def); }
        public void putByteArray(String key, byte[] value) { p.putByteArray(key, value); }
        /**
         * Byte arrays are stored as Base64 text; def comes back when the value is missing or not
         * valid Base64.
         */
        public byte[] getByteArray(String key, byte[] def) { return p.getByteArray(key, def); }
        public String name() { return p.name(); }
        public String absolutePath() { return p.absolutePath(); }
        /**
         * The root node has no parent, so null is passed on instead of being wrapped.
         */
        public Preferences parent() { return p.parent() == null ? null : new JavaPreferences(p.parent()); }
        /**
         * Each call wraps the child in a new adapter, so two lookups of one path give distinct
         * adapter objects.
         */
        public Preferences node(String path) { return new JavaPreferences(p.node(path)); }

        public void clear() throws BackingStoreException {
            // The Java exception is rethrown as the OSGi type with its message and cause, as in
            // the other backing-store methods below.
            try { p.clear(); } catch (java.util.prefs.BackingStoreException e) { throw new BackingStoreException(e.getMessage(), e); }
        }

        public String[] keys() throws BackingStoreException {
            try { return p.keys(); } catch (java.util.prefs.BackingStoreException e) { throw new BackingStoreException(e.getMessage(), e); }
        }

        public String[] childrenNames() throws BackingStoreException {
            try { return p.childrenNames(); } catch (java.util.prefs.BackingStoreException e) { throw new BackingStoreException(e.getMessage(), e); }
        }

        public boolean nodeExists(String path) throws BackingStoreException {
            try { return p.nodeExists(path); } catch (java.util.prefs.BackingStoreException e) { throw new BackingStoreException(e.getMessage(), e); }
        }

        public void removeNode() throws BackingStoreException {
            try { p.removeNode(); } catch (java.util.prefs.BackingStoreException e) { throw new BackingStoreException(e.getMessage(), e); }
        }

        public void flush() throws BackingStoreException {
            // flush writes pending changes to the backing store; ProxyUtil calls it after each
            // store or removal.
            try { p.flush(); } catch (java.util.prefs.BackingStoreException e) { throw new BackingStoreException(e.getMessage(), e); }
        }

        public void sync() throws BackingStoreException {
            try { p.sync(); } catch (java.util.prefs.BackingStoreException e) { throw new BackingStoreException(e.getMessage(), e); }
        }
    }
}
