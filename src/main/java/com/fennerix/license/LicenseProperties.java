package com.fennerix.license;

import com.fennerix.license.module.ActiveLicenseModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The properties of a license, kept as the raw text values of the license and parsed on read.
 */
public class LicenseProperties {

    /** Heartbeat URL used in dev mode when neither an override nor the license gives one */
    public static final String DEV_HEARTBEAT_URL = "http://localhost:8080/heartbeat";

    /** LIBI URL used in dev mode when neither an override nor the license gives one */
    public static final String DEV_LIBI_URL = "http://localhost:8080/libi";

    public static final LicenseProperty<String> ORGANIZATION_ID =
            new LicenseProperty<String>("organization.id", "");
    public static final LicenseProperty<String> ORGANIZATION_NAME =
            new LicenseProperty<String>("organization.name", "");
    public static final LicenseProperty<String> MACHINE_ID =
            new LicenseProperty<String>("machine.id", "");
    public static final LicenseProperty<String> INSTALL_ID =
            new LicenseProperty<String>("install.id", "");
    public static final LicenseProperty<String> GENERATOR_ENV =
            new LicenseProperty<String>("generator.env", "");
    public static final LicenseProperty<String> HEARTBEAT_URL =
            new LicenseProperty<String>("heartbeat.url", "");
    public static final LicenseProperty<String> UPDATE_URL =
            new LicenseProperty<String>("update.url", "");
    public static final LicenseProperty<String> GRAPHLOGSTORE_URL =
            new LicenseProperty<String>("graphlogstore.url", "");
    public static final LicenseProperty<String> VSYNC_URL =
            new LicenseProperty<String>("vsync.url", "");
    public static final LicenseProperty<String> LIBI_URL =
            new LicenseProperty<String>("libi.url", "");
    public static final LicenseProperty<UUID> LICENSE_INSTANCE_ID =
            new LicenseProperty<UUID>("license.instance.id", new UUID(0, 0));
    public static final LicenseProperty<LicenseType> LICENSE_TYPE =
            new LicenseProperty<LicenseType>("license.type", LicenseType.customer);
    /** Milliseconds since 1970 */
    public static final LicenseProperty<Long> LICENSE_START_DATE =
            new LicenseProperty<Long>("license.start.date", 0L);
    /** Milliseconds since 1970 */
    public static final LicenseProperty<Long> LICENSE_EXPIRY_DATE =
            new LicenseProperty<Long>("license.expiry.date", 0L);
    public static final LicenseProperty<Set<ActiveLicenseModule>> ACTIVE_MODULES =
            new LicenseProperty<Set<ActiveLicenseModule>>("active.modules", new HashSet<ActiveLicenseModule>());

    final Map<String, String> values = new HashMap<>();

    /**
     * Takes the raw key/value pairs of a license, e.g. a java.util.Properties.
     */
    public LicenseProperties(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            this.values.put(e.getKey().toString(), e.getValue().toString());
        }
    }

    public static List<LicenseProperty<?>> listDefined() {
        return List.of(ORGANIZATION_ID, ORGANIZATION_NAME, MACHINE_ID, INSTALL_ID, GENERATOR_ENV,
                HEARTBEAT_URL, UPDATE_URL, GRAPHLOGSTORE_URL, VSYNC_URL, LIBI_URL, LICENSE_INSTANCE_ID,
                LICENSE_TYPE, LICENSE_START_DATE, LICENSE_EXPIRY_DATE, ACTIVE_MODULES);
    }

    /**
     * The parsed value, or the property's default when the license does not hold it.
     */
    public <T> T getProperty(LicenseProperty<T> property) {
        String v = values.get(property.getId());
        return v != null ? property.valueFromString(v) : property.getDefaultValue();
    }

    public WritableLicenseProperties copy() {
        return new WritableLicenseProperties(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LicenseProperties && values.equals(((LicenseProperties) obj).values);
    }
}
