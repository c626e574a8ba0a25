package com.fennerix.license;

import com.fennerix.license.module.ActiveLicenseModule;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A typed key of a license. The sample value gives only the type that the raw license text is
 * parsed into; the default is given when the license does not hold the key.
 * <p>
 * Text forms: String, Long, Integer and UUID as written by toString, LicenseType by its name, and a
 * set of ActiveLicenseModule as comma separated entries "id:startDate:expiryDate:billableUnits",
 * where a missing date is left empty, e.g. "network:1451606400000::-1,db:::5".
 */
public class LicenseProperty<T> {

    private final String id;

    private final T sample;

    private final T defaultValue;

    public LicenseProperty(String id, T sample) {
        this(id, sample, null);
    }

    public LicenseProperty(String id, T sample, T defaultValue) {
        this.id = id;
        this.sample = sample;
        this.defaultValue = defaultValue;
    }

    public String getId() {
        return id;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Same id and type, another default.
     */
    public LicenseProperty<T> copy(T defaultValue) {
        return new LicenseProperty<T>(id, sample, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public T valueFromString(String value) {
        Object v;
        if (sample instanceof String) {
            v = value;
        } else if (sample instanceof Long) {
            v = Long.valueOf(value.trim());
        } else if (sample instanceof Integer) {
            v = Integer.valueOf(value.trim());
        } else if (sample instanceof UUID) {
            v = UUID.fromString(value.trim());
        } else if (sample instanceof LicenseType) {
            v = LicenseType.valueOf(value.trim());
        } else if (sample instanceof Set) {
            Set<ActiveLicenseModule> modules = new HashSet<>();
            for (String entry : value.split(",")) {
                if (!entry.isBlank()) {
                    String[] f = entry.trim().split(":", -1);
                    modules.add(new ActiveLicenseModule(f[0], f[1].isEmpty() ? null : Long.valueOf(f[1]),
                            f[2].isEmpty() ? null : Long.valueOf(f[2]), Long.parseLong(f[3])));
                }
            }
            v = modules;
        } else {
            throw new IllegalArgumentException("Unhandled license property type: " + id);
        }
        return (T) v;
    }

    public String valueToString(T value) {
        if (value instanceof Set) {
            String res = "";
            for (Object m : (Set<?>) value) {
                // ActiveLicenseModule.toString gives its text form
                res += (res.isEmpty() ? "" : ",") + m;
            }
            return res;
        }
        return value.toString();
    }
}
