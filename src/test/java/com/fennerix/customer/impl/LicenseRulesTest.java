/*
 * Builds licences in memory with WritableLicenseContainer and runs LicenseValidator or
 * LegacyLicenseValidator on them. Each test then checks the resulting status flags, grace period
 * end, module sets and mapped properties. Expiry and module dates are whole days before or after
 * one fixed NOW, and the numbers in the comments below trace them. The validators keep a
 * wrong-machine timestamp in a test preferences node, so the node is cleared before each test.
 */
package com.fennerix.customer.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.fennerix.customer.LicenseStatus;
import com.fennerix.customer.LicenseVersion;
import com.fennerix.license.LicenseProperties;
import com.fennerix.license.LicenseStatusFlag;
import com.fennerix.license.LicenseType;
import com.fennerix.license.WritableLicenseContainer;
import com.fennerix.license.WritableLicenseProperties;
import com.fennerix.license.module.ActiveLicenseModule;
import com.fennerix.license.module.LicenseModuleSpec;
import com.fennerix.license.module.LicenseModuleSpecs;
import com.fennerix.location.Locations;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.SystemState;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

/**
 * The validators on licences built with WritableLicenseContainer.
 */
class LicenseRulesTest {

    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Taken once at class load. Every offset below is at least a day away from it, so a slightly
     * later run gives the same flags.
     */
    static final long NOW = System.currentTimeMillis();
    /**
     * The last constructor argument is the billable unit count: 5 for DB and -1 for NETWORK. The
     * two nulls are the start and expiry dates, so neither module ever expires.
     */
    static final ActiveLicenseModule DB = new ActiveLicenseModule(LicenseModuleSpecs.DATABASE.getId(), null, null, 5);
    static final ActiveLicenseModule NETWORK = new ActiveLicenseModule(LicenseModuleSpecs.NETWORK.getId(), null, null, -1);

    Preferences prefs;

    @BeforeEach
    void clearPreferences() throws Exception {
        prefs = Locations.getConfigPreferences("com.fennerix.test.validator");
        // Clearing the node keeps a wrong-machine time stored by one test from shortening the
        // grace in the next.
        prefs.clear();
    }

    /**
     * Starts from empty Properties and sets only type, expiry and modules. The modules go into a
     * mutable HashSet copy.
     */
    static WritableLicenseProperties props(LicenseType type, Long expiry, ActiveLicenseModule... modules) {
        WritableLicenseProperties p = new LicenseProperties(new Properties()).copy();
        p.setProperty(LicenseProperties.LICENSE_TYPE, type);
        p.setProperty(LicenseProperties.LICENSE_EXPIRY_DATE, expiry);
        p.setProperty(LicenseProperties.ACTIVE_MODULES, new HashSet<>(Set.of(modules)));
        return p;
    }

    static WritableLicenseContainer container(WritableLicenseProperties p) {
        WritableLicenseContainer c = new WritableLicenseContainer();
        c.setProperties(p);
        return c;
    }

    LicenseStatus status(WritableLicenseProperties p) {
        // The null arguments mean no added and no excluded modules;
        // addedModulesJoinAndExcludedOnesLeave passes real sets.
        return new LicenseValidator(prefs).getStatus(container(p), null, null);
    }

    LicenseStatus legacy(WritableLicenseProperties p) {
        // A customer id is what the assertion below relies on to make the container a legacy
        // licence.
        p.setProperty(LegacyLicenseProperties.CUSTOMER_ID, "c-1");
        WritableLicenseContainer c = container(p);
        assertTrue(c.isLegacyLicense());
        return new LegacyLicenseValidator(prefs).getStatus(c, null, null);
    }

    static boolean is(LicenseStatus s, LicenseStatusFlag f) {
        return f.isSet(s.getStatusFlags());
    }

    @Test
    void expiryFlagsDependOnTheLicenseType() {
        // A customer licence 60 days from expiry has only OK. At 20 days it gets SOON_EXPIRE, but
        // a trial at 20 days does not.
        assertEquals(LicenseStatusFlag.OK.getFlag(), status(props(LicenseType.customer, NOW + 60 * DAY, DB)).getStatusFlags());
        assertTrue(is(status(props(LicenseType.customer, NOW + 20 * DAY, DB)), LicenseStatusFlag.SOON_EXPIRE));
        assertFalse(is(status(props(LicenseType.trial, NOW + 20 * DAY, DB)), LicenseStatusFlag.SOON_EXPIRE));

        // Ten days past expiry a customer licence is EXPIRED but not yet LONG_EXPIRED. At 40 days
        // past it is LONG_EXPIRED, and a trial is already LONG_EXPIRED 2 days past.
        LicenseStatus expired = status(props(LicenseType.customer, NOW - 10 * DAY, DB));
        assertTrue(is(expired, LicenseStatusFlag.EXPIRED));
        assertFalse(is(expired, LicenseStatusFlag.OK));
        assertFalse(is(expired, LicenseStatusFlag.LONG_EXPIRED));
        assertTrue(is(status(props(LicenseType.customer, NOW - 40 * DAY, DB)), LicenseStatusFlag.LONG_EXPIRED));
        assertTrue(is(status(props(LicenseType.trial, NOW - 2 * DAY, DB)), LicenseStatusFlag.LONG_EXPIRED));
    }

    @Test
    void wrongMachineHasAGracePeriodFromTheStoredTime() {
        WritableLicenseProperties p = props(LicenseType.customer, NOW + 60 * DAY, DB);
        p.setProperty(LicenseProperties.MACHINE_ID, "another-machine");
        LicenseStatus s = status(p);
        // A foreign machine id sets WRONG_MACHINE but keeps OK. The first detection stores a
        // timestamp, and the grace ends at that time plus WRONG_MACHINE_GRACE_MS.
        assertTrue(is(s, LicenseStatusFlag.WRONG_MACHINE));
        assertTrue(is(s, LicenseStatusFlag.OK));
        long firstSeen = prefs.getLong(LicenseValidator.WRONG_MACHINE_TS, -1);
        assertEquals(firstSeen + LicenseValidator.WRONG_MACHINE_GRACE_MS, s.getGracePeriodEnd());

        // With the stored time backdated 8 days, OK is cleared and no grace end is reported, so
        // the grace is shorter than 8 days.
        prefs.putLong(LicenseValidator.WRONG_MACHINE_TS, NOW - 8 * DAY);
        s = status(p);
        assertFalse(is(s, LicenseStatusFlag.OK));
        assertNull(s.getGracePeriodEnd());

        // With this machine's id the licence is OK again, and the stored timestamp is removed, so
        // it reads back as -1.
        p.setProperty(LicenseProperties.MACHINE_ID, SystemState.getMachineId());
        assertTrue(is(status(p), LicenseStatusFlag.OK));
        assertEquals(-1, prefs.getLong(LicenseValidator.WRONG_MACHINE_TS, -1));
    }

    @Test
    void wrongInstallationHasNoGrace() {
        WritableLicenseProperties p = props(LicenseType.customer, NOW + 60 * DAY, DB);
        p.setProperty(LicenseProperties.INSTALL_ID, ProgramSettings.instance().getInstallId());
        // A matching install id with no machine id gives OK alone.
        assertEquals(LicenseStatusFlag.OK.getFlag(), status(p).getStatusFlags());
        p.setProperty(LicenseProperties.INSTALL_ID, "another-install");
        p.setProperty(LicenseProperties.MACHINE_ID, "another-machine");
        // A foreign install id clears OK and gives no grace end, even though a foreign machine id
        // alone would have had one.
        LicenseStatus s = status(p);
        assertTrue(is(s, LicenseStatusFlag.WRONG_INSTALLATION));
        assertFalse(is(s, LicenseStatusFlag.OK));
        assertNull(s.getGracePeriodEnd());
    }

    @Test
    void limitedAndModuleExpiry() {
        ActiveLicenseModule limited = new ActiveLicenseModule(LicenseModuleSpecs.LIMITED.getId(), null, null, 1);
        // NETWORK together with the LIMITED module sets the LIMITED flag.
        assertTrue(is(status(props(LicenseType.customer, NOW + 60 * DAY, NETWORK, limited)), LicenseStatusFlag.LIMITED));

        // Dates run from 20 days ago to 1 day ago. The expired module sets both MODULE_EXPIRED and
        // LIMITED.
        ActiveLicenseModule expiredDb = new ActiveLicenseModule("db", NOW - 20 * DAY, NOW - DAY, 5);
        LicenseStatus s = status(props(LicenseType.customer, NOW + 60 * DAY, expiredDb));
        assertTrue(is(s, LicenseStatusFlag.MODULE_EXPIRED));
        assertTrue(is(s, LicenseStatusFlag.LIMITED));

        // A module expiring in 5 days sets MODULE_SOON_EXPIRE without LIMITED.
        ActiveLicenseModule soonDb = new ActiveLicenseModule("db", NOW - 20 * DAY, NOW + 5 * DAY, 5);
        s = status(props(LicenseType.customer, NOW + 60 * DAY, soonDb));
        assertTrue(is(s, LicenseStatusFlag.MODULE_SOON_EXPIRE));
        assertFalse(is(s, LicenseStatusFlag.LIMITED));
    }

    @Test
    void addedModulesJoinAndExcludedOnesLeave() {
        WritableLicenseContainer c = container(props(LicenseType.customer, NOW + 60 * DAY, DB));
        // An added module joins the active set but not the licensed set.
        LicenseStatus s = new LicenseValidator(prefs).getStatus(c, Set.of(NETWORK), null);
        assertEquals(Set.of(DB, NETWORK), s.getActiveModules());
        assertEquals(Set.of(DB), s.getLicensedModules());

        // Excluding "db" by id leaves only NETWORK active and sets LIMITED.
        s = new LicenseValidator(prefs).getStatus(c, Set.of(NETWORK), Set.of("db"));
        assertEquals(Set.of(NETWORK), s.getActiveModules());
        assertTrue(is(s, LicenseStatusFlag.LIMITED));
    }

    @Test
    void missingExpiryIsFaulty() {
        WritableLicenseProperties p = props(LicenseType.customer, null, DB);
        p.setProperty(LicenseProperties.MACHINE_ID, "another-machine");
        // With no expiry the licence is FAULTY, not OK, and gets no grace end despite the foreign
        // machine. The legacy validator also flags FAULTY.
        LicenseStatus s = status(p);
        assertTrue(is(s, LicenseStatusFlag.FAULTY));
        assertTrue(is(s, LicenseStatusFlag.WRONG_MACHINE));
        assertFalse(is(s, LicenseStatusFlag.OK));
        assertNull(s.getGracePeriodEnd());
        assertTrue(is(legacy(props(LicenseType.customer, null)), LicenseStatusFlag.FAULTY));
    }

    @Test
    void legacyTrialGetsTheModulesElseTheLegacyModule() {
        WritableLicenseProperties p = props(LicenseType.trial, NOW + 10 * DAY);
        p.setProperty(LegacyLicenseProperties.ELEMENT_CAP, 50);
        Set<String> ids = new HashSet<>();
        // A legacy trial with no modules gets one module per VSCOPE3 spec. Each takes the element
        // cap of 50 as its units and has no expiry.
        for (ActiveLicenseModule m : legacy(p).getActiveModules()) {
            ids.add(m.getId());
            assertEquals(50, m.getBillableUnits());
            assertNull(m.getExpiryDate());
        }
        Set<String> trialIds = new HashSet<>();
        for (LicenseModuleSpec spec : LicenseModuleSpecs.VSCOPE3) {
            trialIds.add(spec.getId());
        }
        assertEquals(trialIds, ids);

        // A legacy customer licence instead gets the single LEGACY module, with -1 units and the
        // licence's expiry as its own.
        LicenseStatus s = legacy(props(LicenseType.customer, NOW + 10 * DAY));
        ActiveLicenseModule only = s.getActiveModules().iterator().next();
        assertEquals(1, s.getActiveModules().size());
        assertEquals(LicenseModuleSpecs.LEGACY.getId(), only.getId());
        assertEquals(-1, only.getBillableUnits());
        assertEquals(s.getProperty(LicenseProperties.LICENSE_EXPIRY_DATE), only.getExpiryDate());
    }

    @Test
    void legacyExpiryIsTheEndOfItsDay() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        LicenseStatus s = legacy(props(LicenseType.customer, midnight.getTimeInMillis()));
        // An expiry at local midnight is moved to the last millisecond of that day: midnight +
        // 86,400,000 - 1. Such a licence is not EXPIRED yet but is SOON_EXPIRE.
        assertEquals(midnight.getTimeInMillis() + DAY - 1, s.getProperty(LicenseProperties.LICENSE_EXPIRY_DATE));
        assertFalse(is(s, LicenseStatusFlag.EXPIRED));
        assertTrue(is(s, LicenseStatusFlag.SOON_EXPIRE));
    }

    @Test
    void legacyKeysMapToTheCurrentOnes() {
        UUID id = UUID.randomUUID();
        WritableLicenseProperties p = props(LicenseType.customer, NOW + 60 * DAY);
        p.setProperty(LegacyLicenseProperties.CUSTOMER_NAME, "Acme");
        p.setProperty(LegacyLicenseProperties.LICENSE_ID, id);
        p.setProperty(LicenseProperties.MACHINE_ID, "another-machine");
        // Legacy keys map to current ones: customer name to organisation name, customer id c-1 to
        // organisation id, and licence id to instance id. The foreign machine gets a grace end
        // because prefs hold no earlier timestamp.
        LicenseStatus s = legacy(p);
        assertEquals(LicenseVersion.LEGACY, s.getVersion());
        assertEquals("Acme", s.getProperty(LicenseProperties.ORGANIZATION_NAME));
        assertEquals("c-1", s.getOrganizationId());
        assertEquals(id, s.getLicenseInstanceId());
        assertTrue(is(s, LicenseStatusFlag.WRONG_MACHINE));
        assertNotNull(s.getGracePeriodEnd());
    }

    @Test
    void statusIsValidForActiveStartedModulesOfAGoodLicense() {
        ActiveLicenseModule later = new ActiveLicenseModule("network", NOW + DAY, null, 1);
        // isValid holds only for a module present and started in a licence within its dates.
        // network starts a day from NOW, CLOUD_SPEND is not in the licence, and null is never
        // valid.
        LicenseStatus s = status(props(LicenseType.customer, NOW + 60 * DAY, DB, later));
        assertTrue(s.isValid(LicenseModuleSpecs.DATABASE));
        assertFalse(s.isValid(LicenseModuleSpecs.NETWORK));
        assertFalse(s.isValid(LicenseModuleSpecs.CLOUD_SPEND));
        assertFalse(s.isValid(null));
        // A customer licence expired a day ago fails isValid even for DB.
        assertFalse(status(props(LicenseType.customer, NOW - DAY, DB)).isValid(LicenseModuleSpecs.DATABASE));

        WritableLicenseProperties p = props(LicenseType.customer, NOW + 60 * DAY, DB);
        p.setProperty(LicenseProperties.MACHINE_ID, "another-machine");
        // Once the wrong-machine grace has run out, even DB is invalid.
        prefs.putLong(LicenseValidator.WRONG_MACHINE_TS, NOW - 8 * DAY);
        assertFalse(status(p).isValid(LicenseModuleSpecs.DATABASE));
    }

    @Test
    void moduleSetTextFormReadsBack() throws Exception {
        // One module has no dates and the other has both dates, so the round trip covers both
        // forms.
        Set<ActiveLicenseModule> modules = Set.of(DB, new ActiveLicenseModule("network", 1451606400000L, NOW, -1));
        WritableLicenseContainer c = container(props(LicenseType.developer, NOW, modules.toArray(new ActiveLicenseModule[0])));
        // Reading the container's text properties gives back the same module set and type, and a
        // copy equals what was read.
        LicenseProperties read = new LicenseProperties(c.getProperties());
        assertEquals(modules, read.getProperty(LicenseProperties.ACTIVE_MODULES));
        assertEquals(LicenseType.developer, read.getProperty(LicenseProperties.LICENSE_TYPE));
        assertEquals(read, new LicenseProperties(c.getProperties()).copy());
    }
}
