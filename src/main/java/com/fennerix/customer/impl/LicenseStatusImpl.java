/*
 * Holds the outcome of one license evaluation built by LicenseValidator and
 * LegacyLicenseValidator: version, status bit flags, an optional grace period end, properties and
 * two module sets. No field is reassigned after construction. It answers property lookups and
 * decides whether a module may be used by combining the module's own dates and flags with the
 * license-wide flags. It also renders a short summary. equals and hashCode compare flags, version,
 * module sets and properties. hash() is a separately cached value built from ordinals and module
 * fields, and it also covers the grace period end.
 */
package com.fennerix.customer.impl;

import com.fennerix.customer.LicenseStatus;
import com.fennerix.customer.LicenseVersion;
import com.fennerix.license.LicenseProperties;
import com.fennerix.license.LicenseProperty;
import com.fennerix.license.LicenseStatusFlag;
import com.fennerix.license.LicenseType;
import com.fennerix.license.ModuleStatusFlag;
import com.fennerix.license.module.ActiveLicenseModule;
import com.fennerix.license.module.LicenseModuleSpec;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LicenseStatusImpl implements LicenseStatus {

    private LicenseVersion version;

    private int statusFlags;

    private Long gracePeriodEnd;

    private LicenseProperties properties;

    /**
     * Modules as stored in the license, taken from the constructor's last argument.
     */
    private Set<ActiveLicenseModule> licensedModules;

    /**
     * Modules in use after the validators merge extra modules and remove excluded ids, taken from
     * the constructor's fifth argument.
     */
    private Set<ActiveLicenseModule> activeModules;

    /**
     * Members of activeModules whose expiry flag is EXPIRED, or null when activeModules is null;
     * only equals, hashCode and hash read it.
     */
    private Set<ActiveLicenseModule> expiredModules;

    /**
     * Watch the parameter order: activeModules comes before modules, and modules becomes
     * licensedModules. Both are stored as read-only views of the passed sets.
     */
    public LicenseStatusImpl(LicenseVersion version, int statusFlags, Long gracePeriodEnd,
            LicenseProperties properties, Set<ActiveLicenseModule> activeModules, Set<ActiveLicenseModule> modules) {
        super();
        this.version = version;
        this.statusFlags = statusFlags;
        this.gracePeriodEnd = gracePeriodEnd;
        this.properties = properties;
        this.licensedModules = modules != null ? Collections.unmodifiableSet(modules) : null;
        this.activeModules = activeModules != null ? Collections.unmodifiableSet(activeModules) : null;
        if (this.activeModules != null) {
            expiredModules = new HashSet<ActiveLicenseModule>();
            for (ActiveLicenseModule activeModule : this.activeModules) {
                if (activeModule.getExpiryFlag() == ModuleStatusFlag.EXPIRED) {
                    expiredModules.add(activeModule);
                }
            }
        }
    }

    @Override
    public UUID getLicenseInstanceId() {
        // These id getters return null when the status was built without properties.
        return properties != null ? properties.<UUID> getProperty(LicenseProperties.LICENSE_INSTANCE_ID) : null;
    }

    @Override
    public String getOrganizationId() {
        return properties != null ? properties.<String> getProperty(LicenseProperties.ORGANIZATION_ID) : null;
    }

    @Override
    public String getMachineId() {
        return properties != null ? properties.<String> getProperty(LicenseProperties.MACHINE_ID) : null;
    }

    @Override
    public String getInstallId() {
        return properties != null ? properties.<String> getProperty(LicenseProperties.INSTALL_ID) : null;
    }

    @Override
    public LicenseVersion getVersion() {
        return version;
    }

    @Override
    public int getStatusFlags() {
        return statusFlags;
    }

    @Override
    public Long getGracePeriodEnd() {
        return gracePeriodEnd;
    }

    @Override
    public <T> T getProperty(LicenseProperty<T> property) {
        return properties.<T> getProperty(property);
    }

    @Override
    public Set<ActiveLicenseModule> getActiveModules() {
        return activeModules;
    }

    @Override
    public Set<ActiveLicenseModule> getLicensedModules() {
        return licensedModules;
    }

    /**
     * A module is usable only if it is in activeModules by id, has started, has a flag that is
     * neither EXPIRED nor FAULTY, and no blocking license flag is set. OK, SOON_EXPIRE, LIMITED
     * and the module-level license flags are not consulted.
     */
    @Override
    public boolean isValid(LicenseModuleSpec module) {
        if (module == null || activeModules == null) {
            return false;
        }

        ActiveLicenseModule activeModule = null;

        // Linear search by id where the first match wins; a module absent from activeModules, such
        // as one removed through excludedModuleIds, is rejected.
        for (ActiveLicenseModule item : activeModules) {
            if (item.getId().equals(module.getId())) {
                activeModule = item;
                break;
            }
        }

        if (activeModule == null) {
            return false;
        }

        // Not started yet
        if (activeModule.getStartDate() != null && activeModule.getStartDate() > System.currentTimeMillis()) {
            return false;
        }

        // Expired
        if (activeModule.getExpiryFlag() == ModuleStatusFlag.EXPIRED) {
            return false;
        }

        if (activeModule.getExpiryFlag() == ModuleStatusFlag.FAULTY) {
            return false;
        }

        // License-wide flags come after the module checks, so an expired, faulty or misbound
        // license blocks every module whatever its own dates.
        if (LicenseStatusFlag.EXPIRED.isSet(getStatusFlags())) {
            return false;
        }

        if (LicenseStatusFlag.LONG_EXPIRED.isSet(getStatusFlags())) {
            return false;
        }

        if (LicenseStatusFlag.FAULTY.isSet(getStatusFlags())) {
            return false;
        }

        if (LicenseStatusFlag.NONE.isSet(getStatusFlags())) {
            return false;
        }

        if (LicenseStatusFlag.WRONG_INSTALLATION.isSet(getStatusFlags())) {
            return false;
        }

        if (LicenseStatusFlag.WRONG_MACHINE.isSet(getStatusFlags())) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Lists every set flag in the enum's declaration order, separated by commas, then adds the
        // type and expiry when present.
        String res = "Status: ";

        for (LicenseStatusFlag flag : LicenseStatusFlag.values()) {
            if (flag.isSet(statusFlags)) {
                res += flag.toString() + ",";
            }
        }

        // Drops the comma after the last flag; with no flags set, the text stays "Status: ".
        res = res.replaceAll(",$", "");

        // Add parameters

        LicenseType licenseType = properties.<LicenseType> getProperty(LicenseProperties.LICENSE_TYPE);
        if (licenseType != null) {
            res += ", Type: " + licenseType;
        }

        Long expiry = properties.<Long> getProperty(LicenseProperties.LICENSE_EXPIRY_DATE);
        if (expiry != null) {
            // Only the date is shown, in the JVM default time zone.
            res += ", Expiry: " + new SimpleDateFormat("yyyy-MM-dd").format(expiry);
        }

        return res;
    }

    /**
     * Cache for hash(). It is filled once because no field is reassigned after construction, and
     * transient keeps it out of serialized form.
     */
    private transient Integer hash;

    /**
     * Uses the same fields as equals, without gracePeriodEnd, so equal objects get equal codes; it
     * is recomputed on each call, unlike hash().
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        result = prime * result + ((activeModules == null) ? 0 : activeModules.hashCode());
        result = prime * result + ((expiredModules == null) ? 0 : expiredModules.hashCode());
        result = prime * result + ((licensedModules == null) ? 0 : licensedModules.hashCode());
        result = prime * result + ((properties == null) ? 0 : properties.hashCode());
        result = prime * result + statusFlags;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LicenseStatusImpl other = (LicenseStatusImpl) obj;
        if (statusFlags != other.statusFlags)
            return false;
        if (version != other.version)
            return false;

        if (activeModules == null) {
            if (other.activeModules != null)
                return false;
        } else if (!activeModules.equals(other.activeModules))
            return false;

        if (expiredModules == null) {
            if (other.expiredModules != null)
                return false;
        } else if (!expiredModules.equals(other.expiredModules))
            return false;

        if (licensedModules == null) {
            if (other.licensedModules != null)
                return false;
        } else if (!licensedModules.equals(other.licensedModules))
            return false;

        if (properties == null) {
            if (other.properties != null)
                return false;
        } else if (!properties.equals(other.properties))
            return false;

        return true;
    }

    @Override
    public int hash() {
        if (hash == null) {
            hash = 1;
            hash = 31 * hash + ((version == null) ? 0 : version.ordinal());
            hash = 31 * hash + hash(activeModules);
            hash = 31 * hash + hash(expiredModules);
            hash = 31 * hash + hash(licensedModules);
            hash = 31 * hash + ((properties == null) ? 0 : properties.hashCode());
            hash = 31 * hash + ((gracePeriodEnd == null) ? 0 : gracePeriodEnd.hashCode());
            hash = 31 * hash + statusFlags;
        }

        return hash;
    }

    /**
     * Hashes each module to an int, collects the ints in a set and returns that set's hashCode,
     * which is the sum of its elements. Iteration order therefore does not matter, and modules
     * with identical id, units, start and expiry count once. Null or empty gives 0.
     */
    private int hash(Set<ActiveLicenseModule> modules) {
        if (modules != null && !modules.isEmpty()) {
            Set<Integer> set = new HashSet<Integer>();

            for (ActiveLicenseModule module : modules) {
                int res = 1;
                res = 31 * res + ((module.getId() == null) ? 0 : module.getId().hashCode());
                res = 31 * res + (int) (module.getBillableUnits() ^ (module.getBillableUnits() >>> 32));
                res = 31 * res + ((module.getStartDate() == null) ? 0 : module.getStartDate().hashCode());
                res = 31 * res + ((module.getExpiryDate() == null) ? 0 : module.getExpiryDate().hashCode());

                set.add(res);
            }

            return set.hashCode();
        }

        return 0;
    }

}
