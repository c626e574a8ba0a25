/*
 * Builds a license status for a legacy-format license by first rewriting its properties into the
 * current property set, then applying date and machine checks. getStatus copies the container's
 * properties and moves the expiry to the end of its day. It maps the legacy customer and license
 * ids onto the organization and instance properties, and replaces the active modules with a set
 * built by getLegacyModules. It then sets expiry and machine flags, asks LicenseValidator for a
 * wrong-machine grace window, merges the caller's modules, drops excluded ids and wraps the result
 * in a LicenseStatusImpl tagged LEGACY.
 */
package com.fennerix.customer.impl;

import com.fennerix.customer.LicenseStatus;
import com.fennerix.customer.LicenseVersion;
import com.fennerix.license.LicenseContainer;
import com.fennerix.license.LicenseProperties;
import com.fennerix.license.LicenseStatusFlag;
import com.fennerix.license.LicenseType;
import com.fennerix.license.WritableLicenseProperties;
import com.fennerix.license.module.ActiveLicenseModule;
import com.fennerix.license.module.LicenseModuleSpec;
import com.fennerix.license.module.LicenseModuleSpecs;
import com.fennerix.setting.SystemState;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.osgi.service.prefs.Preferences;

public class LegacyLicenseValidator {

    /**
     * Store that holds the wrong-machine timestamp; it is only handed on to
     * LicenseValidator.getGracePeriodEnd, which reads, writes or removes the entry.
     */
    private Preferences preferences;

    public LegacyLicenseValidator(Preferences preferences) {
        super();
        this.preferences = preferences;
    }

    /**
     * Bad license data produces a status instead of an exception; only a null container throws.
     * The modules argument adds extra modules to the active set, and excludedModuleIds removes
     * modules from it by id.
     */
    public LicenseStatus getStatus(LicenseContainer licenseContainer, Set<ActiveLicenseModule> modules,
            Set<String> excludedModuleIds) {
        if (licenseContainer == null) {
            throw new IllegalArgumentException("Licensecontainer cannot be null");
        }

        WritableLicenseProperties properties = null;

        try {
            LicenseProperties orgProperties = new LicenseProperties(licenseContainer.getProperties());
            if (orgProperties != null) {
                // Writes go to the copy, while the legacy keys below are read from orgProperties.
                properties = orgProperties.copy();
                Long exp = orgProperties.<Long> getProperty(LicenseProperties.LICENSE_EXPIRY_DATE);
                if (exp != null) {
                    // Moves the expiry to 23:59:59.999 of the same calendar day in the JVM default
                    // time zone, so the license stays valid through its last day; an expiry stored
                    // as 08:00 becomes the last millisecond of that day.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(exp);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 999);

                    exp = cal.getTimeInMillis();
                    properties.setProperty(LicenseProperties.LICENSE_EXPIRY_DATE, exp);
                }

                properties.setProperty(LicenseProperties.ORGANIZATION_NAME,
                        orgProperties.<String> getProperty(LegacyLicenseProperties.CUSTOMER_NAME));
                properties.setProperty(LicenseProperties.ORGANIZATION_ID,
                        orgProperties.<String> getProperty(LegacyLicenseProperties.CUSTOMER_ID));

                // The legacy license id becomes the instance id that
                // LicenseStatusImpl.getLicenseInstanceId returns.
                properties.setProperty(LicenseProperties.LICENSE_INSTANCE_ID,
                        orgProperties.<UUID> getProperty(LegacyLicenseProperties.LICENSE_ID));

                // Special Legacy license handling - creating static modules
                properties.setProperty(LicenseProperties.ACTIVE_MODULES, this.getLegacyModules(properties));
            }
        } catch (IOException e) {
            // Unreadable properties give a FAULTY status with an empty property set and no module
            // sets.
            return new LicenseStatusImpl(LicenseVersion.LEGACY, LicenseStatusFlag.FAULTY.getFlag(), null,
                    new LicenseProperties(new Properties()), null, null);
        }

        Set<ActiveLicenseModule> activeModules = properties
                .<Set<ActiveLicenseModule>> getProperty(LicenseProperties.ACTIVE_MODULES);

        Long expiryDate = properties.<Long> getProperty(LicenseProperties.LICENSE_EXPIRY_DATE);
        // Without an expiry the flags hold FAULTY alone, and the active set is null, so
        // LicenseStatusImpl.isValid rejects every module.
        if (expiryDate == null) {
            return new LicenseStatusImpl(LicenseVersion.LEGACY, LicenseStatusFlag.FAULTY.getFlag(), null, properties,
                    null, activeModules);
        }

        LicenseType licenseType = properties.<LicenseType> getProperty(LicenseProperties.LICENSE_TYPE);

        int status = LicenseStatusFlag.OK.getFlag();
        Long gracePeriod = null;

        Long now = System.currentTimeMillis();

        // Check expiry
        int daysLeft = deltaDays(now, expiryDate);
        boolean licenseExpired = false;

        // The expiry test compares milliseconds, while daysLeft is whole days truncated toward
        // zero: 36 hours past expiry gives -1 and 10 hours past gives 0. LONG_EXPIRED needs
        // daysLeft below the negated post-expiry allowance; with 30 days it is first set at 31
        // full days past expiry.
        if (expiryDate - now < 0) {
            licenseExpired = true;
            status |= LicenseStatusFlag.EXPIRED.getFlag();
            // OK is not restored later for an expired license, because the grace step below runs
            // only when licenseExpired is false.
            status &= ~LicenseStatusFlag.OK.getFlag();

            if (daysLeft < -LicenseType.getPostExpiryDays(licenseType)) {
                status |= LicenseStatusFlag.LONG_EXPIRED.getFlag();
            }

        } else {
            // SOON_EXPIRE is added next to OK; with a 14-day pre-expiry window, 13.5 days left
            // gives daysLeft 13 and sets it.
            if (daysLeft < LicenseType.getPreExpiryDays(licenseType)) {
                status |= LicenseStatusFlag.SOON_EXPIRE.getFlag();
            }
        }

        // Wrong machine

        if (properties.<String> getProperty(LicenseProperties.MACHINE_ID) != null) {
            // Only the machine id is compared here, and WRONG_INSTALLATION is never set for legacy
            // licenses, so any mismatch goes on to the wrong-machine grace check.
            if (!properties.<String> getProperty(LicenseProperties.MACHINE_ID)
                    .equals(SystemState.getMachineId())) {

                status |= LicenseStatusFlag.WRONG_MACHINE.getFlag();
                status &= ~LicenseStatusFlag.OK.getFlag();
            }
        }

        // Grace period - only if license not expired
        if (!licenseExpired) {
            // With a matching machine this call also removes the stored wrong-machine timestamp; a
            // non-null end puts OK back beside WRONG_MACHINE.
            gracePeriod = LicenseValidator.getGracePeriodEnd(preferences, status);
            if (gracePeriod != null) {
                status |= LicenseStatusFlag.OK.getFlag();
            }
        }

        // Works on a copy, so the license's own module set, which is passed on as the licensed
        // modules, is not changed by the merge or the exclusions.
        Set<ActiveLicenseModule> activeSet = new HashSet<>(activeModules);
        if (modules != null) {
            activeSet.addAll(modules);
        }

        if (excludedModuleIds != null && !excludedModuleIds.isEmpty()) {
            // Removal goes through the iterator because removing from a HashSet while looping over
            // it with for-each throws ConcurrentModificationException.
            Iterator<ActiveLicenseModule> iter = activeSet.iterator();
            while (iter.hasNext()) {
                ActiveLicenseModule next = iter.next();
                if (excludedModuleIds.contains(next.getId())) {
                    iter.remove();
                }
            }
        }

        return new LicenseStatusImpl(LicenseVersion.LEGACY, status, gracePeriod, properties, activeSet,
                activeModules);

    }

    /**
     * Builds the module set a legacy license implies. An unexpired trial gets every module in
     * LicenseModuleSpecs.VSCOPE3 with no expiry. Every other case, including an expired trial or a
     * missing expiry, gets the single LEGACY module ending at the license expiry. All modules
     * share one fixed start date and the legacy element cap, or -1 when none is stored.
     */
    private Set<ActiveLicenseModule> getLegacyModules(LicenseProperties properties) {
        Calendar initialCal = Calendar.getInstance();
        // clear() zeroes every time field, so the start is midnight of the fixed day in the
        // default time zone and is the same millisecond on every call.
        initialCal.clear();
        initialCal.set(2016, 0, 1);

        LicenseType licenseType = properties.<LicenseType> getProperty(LicenseProperties.LICENSE_TYPE);
        Long expiryDate = properties.<Long> getProperty(LicenseProperties.LICENSE_EXPIRY_DATE);
        Integer elementCap = properties.<Integer> getProperty(LegacyLicenseProperties.ELEMENT_CAP);

        if (elementCap == null) {
            elementCap = -1;
        }

        Set<ActiveLicenseModule> modules = new HashSet<ActiveLicenseModule>();

        // If a trial license then activate all modules if license is still valid
        if (expiryDate != null && licenseType == LicenseType.trial && expiryDate > System.currentTimeMillis()) {
            for (LicenseModuleSpec module : LicenseModuleSpecs.VSCOPE3) {
                modules.add(new ActiveLicenseModule(module.getId(), initialCal.getTime().getTime(), null, elementCap));
            }
        } else {
            modules.add(new ActiveLicenseModule(LicenseModuleSpecs.LEGACY.getId(),
                    initialCal.getTime().getTime(), expiryDate, elementCap));
        }

        return new HashSet<ActiveLicenseModule>(modules);
    }

    /**
     * Whole days from time1 to time2, truncated toward zero; the 86,400,000 ms divisor fits in an
     * int.
     */
    private int deltaDays(long time1, long time2) {
        return (int) ((time2 - time1) / (1000 * 60 * 60 * 24));
    }

}
