/*
 * Evaluates a current-format license against this machine and installation and yields a status
 * tagged V3. getStatus reads the container's properties, flags machine and install id mismatches,
 * and asks getGracePeriodEnd for a wrong-machine grace window. It then merges and filters modules
 * and adds module, limited-use and expiry flags. The grace window rests on a timestamp in the
 * Preferences store. It is written the first time a wrong machine is seen, kept while the mismatch
 * lasts, and removed once both ids match. LegacyLicenseValidator uses the same grace logic.
 */
package com.fennerix.customer.impl;

import com.fennerix.customer.LicenseStatus;
import com.fennerix.customer.LicenseVersion;
import com.fennerix.license.LicenseContainer;
import com.fennerix.license.LicenseProperties;
import com.fennerix.license.LicenseStatusFlag;
import com.fennerix.license.LicenseType;
import com.fennerix.license.ModuleStatusFlag;
import com.fennerix.license.module.ActiveLicenseModule;
import com.fennerix.license.module.LicenseModuleSpec;
import com.fennerix.license.module.LicenseModuleSpecs;
import com.fennerix.license.module.LicenseModuleState;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.SystemState;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class LicenseValidator {

    /**
     * Preferences key holding the epoch-millisecond time when a wrong machine was first seen.
     */
    public static String WRONG_MACHINE_TS = "wmts";
    // Max duration on wrong machine
    public static long WRONG_MACHINE_GRACE_MS = 1000l * 60 * 60 * 24 * 7;

    private Preferences preferences;

    public LicenseValidator(Preferences preferences) {
        super();
        this.preferences = preferences;
    }

    /**
     * The store is touched only when the key exists, so matching checks do not flush on every
     * call; a null store is skipped, and storage errors are logged at debug level and otherwise
     * ignored.
     */
    private static void removeWrongMachineTs(Preferences preferences) {
        try {
            if (preferences != null) {
                if (preferences.get(WRONG_MACHINE_TS, null) != null) {
                    preferences.remove(WRONG_MACHINE_TS);
                    preferences.flush();
                }
            }
        } catch (BackingStoreException e) {
            Logger.getLogger(LicenseValidator.class).debug("Failed to clear wmts", e);
        }
    }

    /**
     * Returns the stored start of the wrong-machine period and records the current time when none
     * is stored. Without a store it returns -1, which puts the start so far back that
     * getGracePeriodEnd grants no grace. If the flush fails, the new time is still returned but
     * may not be persisted.
     */
    private static long readAndSetWrongMachineTs(Preferences preferences) {
        // Handle grace for wrong machine
        long wrongMachineTs = preferences != null ? preferences.getLong(WRONG_MACHINE_TS, -1) : -1;
        if (wrongMachineTs < 0 && preferences != null) {
            // Start of wrong machine now
            wrongMachineTs = System.currentTimeMillis();
            preferences.putLong(WRONG_MACHINE_TS, wrongMachineTs);
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                Logger.getLogger(LicenseValidator.class).debug("Failed to persist wmts", e);
            }

        }

        return wrongMachineTs;
    }

    /**
     * Returns the epoch-millisecond end of the grace window, or null. Grace applies only to
     * WRONG_MACHINE without WRONG_INSTALLATION and lasts seven days, 604,800,000 ms, from the
     * stored start. First seen at time T, it returns T + 604,800,000 until the clock passes that,
     * then null. With neither flag set, the stored start is removed so a later mismatch opens a
     * new window; with WRONG_INSTALLATION set it is kept.
     */
    protected static Long getGracePeriodEnd(Preferences preferences, int status) {
        // Handle grace for wrong machine
        boolean wrongMachine = LicenseStatusFlag.WRONG_MACHINE.isSet(status);
        boolean wrongInstall = LicenseStatusFlag.WRONG_INSTALLATION.isSet(status);

        /*
         * We don't support any grace period for wrong install
         */
        if (wrongMachine && !wrongInstall) {

            long wrongMachineTs = readAndSetWrongMachineTs(preferences);
            if (System.currentTimeMillis() - wrongMachineTs <= WRONG_MACHINE_GRACE_MS) {
                return wrongMachineTs + WRONG_MACHINE_GRACE_MS;
            }
        }

        if (!wrongMachine && !wrongInstall) {
            removeWrongMachineTs(preferences);
        }

        return null;
    }

    /**
     * Only a null container throws; unreadable properties give FAULTY with empty properties and no
     * module sets.
     */
    public LicenseStatus getStatus(LicenseContainer licenseContainer, Set<ActiveLicenseModule> modules,
            Set<String> excludedModuleIds) {
        if (licenseContainer == null) {
            throw new IllegalArgumentException("Licensecontainer cannot be null");
        }

        LicenseProperties properties = null;

        try {
            properties = new LicenseProperties(licenseContainer.getProperties());
        } catch (IOException e) {
            return new LicenseStatusImpl(LicenseVersion.V3, LicenseStatusFlag.FAULTY.getFlag(), null,
                    new LicenseProperties(new Properties()), null, null);
        }

        Set<ActiveLicenseModule> activeModules = properties
                .<Set<ActiveLicenseModule>> getProperty(LicenseProperties.ACTIVE_MODULES);

        LicenseType licenseType = properties.<LicenseType> getProperty(LicenseProperties.LICENSE_TYPE);

        String machineId = properties.<String> getProperty(LicenseProperties.MACHINE_ID);
        String installId = properties.<String> getProperty(LicenseProperties.INSTALL_ID);

        String systemMachineId = SystemState.getMachineId();
        String systemInstallId = ProgramSettings.instance().getInstallId();

        int status = LicenseStatusFlag.OK.getFlag();

        // A license without a machine or install id is not bound to one; only a present, different
        // value counts as a mismatch.
        boolean invalidMachineId = machineId != null && !machineId.equals(systemMachineId);
        boolean invalidInstallId = installId != null && !installId.equals(systemInstallId);

        if (invalidMachineId) {
            status |= LicenseStatusFlag.WRONG_MACHINE.getFlag();
            // Each mismatch clears OK; the grace step below can set it again, but only for a
            // machine mismatch alone.
            status &= ~LicenseStatusFlag.OK.getFlag();
        }

        if (invalidInstallId) {
            status |= LicenseStatusFlag.WRONG_INSTALLATION.getFlag();
            status &= ~LicenseStatusFlag.OK.getFlag();
        }

        // Runs before the expiry checks, so the stored timestamp is updated even for faulty or
        // expired licenses; an OK set here is cleared again if the license has expired.
        Long gracePeriod = getGracePeriodEnd(preferences, status);
        if (gracePeriod != null) {
            status |= LicenseStatusFlag.OK.getFlag();
        }

        // A copy, so the license's own set stays unchanged and is reported as the licensed
        // modules; a license without modules starts from an empty set.
        Set<ActiveLicenseModule> activeSet = activeModules != null ? new HashSet<ActiveLicenseModule>(activeModules)
                : new HashSet<ActiveLicenseModule>();
        if (modules != null) {
            activeSet.addAll(modules);
        }

        if (excludedModuleIds != null && !excludedModuleIds.isEmpty()) {
            Iterator<ActiveLicenseModule> iter = activeSet.iterator();
            while (iter.hasNext()) {
                ActiveLicenseModule next = iter.next();
                if (excludedModuleIds.contains(next.getId())) {
                    iter.remove();
                }
            }
        }

        Long expiryDate = properties.<Long> getProperty(LicenseProperties.LICENSE_EXPIRY_DATE);
        // Keeps the flags gathered so far, adds FAULTY and clears OK, then returns without a grace
        // end and without module or expiry analysis.
        if (expiryDate == null) {
            int res = status | LicenseStatusFlag.FAULTY.getFlag();
            res &= ~LicenseStatusFlag.OK.getFlag();
            return new LicenseStatusImpl(LicenseVersion.V3, res, null, properties, activeSet, activeModules);
        }

        // Analyze module state
        Set<ActiveLicenseModule> validModules = new HashSet<ActiveLicenseModule>();
        // Module flags only add MODULE_EXPIRED or MODULE_SOON_EXPIRE and never clear OK.
        // Separately, a module whose own expiry date has passed is left out of validModules, while
        // one without an expiry date is kept.
        if (activeSet != null) {
            for (ActiveLicenseModule activeModule : activeSet) {
                if (activeModule.getExpiryFlag() == ModuleStatusFlag.EXPIRED) {
                    status |= LicenseStatusFlag.MODULE_EXPIRED.getFlag();
                } else if (activeModule.getExpiryFlag() == ModuleStatusFlag.SOON_EXPIRE) {
                    status |= LicenseStatusFlag.MODULE_SOON_EXPIRE.getFlag();
                }

                if (activeModule.getExpiryDate() != null && activeModule.getExpiryDate() < System.currentTimeMillis()) {
                    continue;
                }

                validModules.add(activeModule);
            }
        }

        // LIMITED is set unless some unexpired module is a known, non-beta module other than
        // LIMITED, so an empty validModules also gives LIMITED.
        boolean onlyLimitedOrBeta = true;

        for (ActiveLicenseModule activeModule : validModules) {
            if (activeModule.getId().equals(LicenseModuleSpecs.LIMITED.getId())) {
                continue;
            }

            // Unknown and beta modules don't count as full modules
            LicenseModuleSpec spec = LicenseModuleSpecs.fromId(activeModule.getId());
            if (spec == null || spec.getState() == LicenseModuleState.BETA) {
                continue;
            }

            onlyLimitedOrBeta = false;
        }

        if (onlyLimitedOrBeta) {
            status |= LicenseStatusFlag.LIMITED.getFlag();
        }

        // Check expiry
        Long now = System.currentTimeMillis();
        int daysLeft = deltaDays(now, expiryDate);

        // Same day arithmetic as the legacy validator, but the expiry is used as stored, without
        // moving it to the end of its day.
        if (expiryDate - now < 0) {
            status |= LicenseStatusFlag.EXPIRED.getFlag();
            status &= ~LicenseStatusFlag.OK.getFlag();

            if (daysLeft < -LicenseType.getPostExpiryDays(licenseType)) {
                status |= LicenseStatusFlag.LONG_EXPIRED.getFlag();
            }

        } else {
            // With a 14-day pre-expiry window, 13.5 days left gives daysLeft 13 and adds
            // SOON_EXPIRE while OK stays set.
            if (daysLeft < LicenseType.getPreExpiryDays(licenseType)) {
                status |= LicenseStatusFlag.SOON_EXPIRE.getFlag();
            }
        }

        return new LicenseStatusImpl(LicenseVersion.V3, status, gracePeriod, properties, activeSet, activeModules);
    }

    /**
     * Whole days from time1 to time2, truncated toward zero: 2.9 days ahead gives 2 and half a day
     * past gives 0.
     */
    private int deltaDays(long time1, long time2) {
        return (int) ((time2 - time1) / (1000 * 60 * 60 * 24));
    }

}
