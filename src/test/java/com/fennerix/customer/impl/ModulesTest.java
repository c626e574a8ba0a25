/*
 * Exercises the licence modules of the customer implementation while no licence is registered. The
 * tests cover which module specs are offered, revealing and hiding hidden modules, the refusal to
 * toggle modules, reading stored betas at activation, and translating legacy module ids. Each test
 * works on the shared customer from the base class, and restart() checks that state written before
 * it is seen by the next activation.
 */
package com.fennerix.customer.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.fennerix.customer.LegacyModuleMapping;
import com.fennerix.customer.LicenseModuleException;
import com.fennerix.license.module.LicenseModuleSpecs;
import com.fennerix.setting.FeatureFlags;
import com.fennerix.setting.ProgramSettings;

import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/**
 * Licence modules through CustomerImpl with no licence registered.
 */
class ModulesTest extends FrameworkTestBase {

    @Test
    void availableSpecsAreTheVisibleOnesThenTheRevealedOnes() {
        // Visible specs come first in a fixed order, NETWORK then DATABASE, and List.copyOf lets
        // the returned collection be compared by order.
        assertEquals(List.of(LicenseModuleSpecs.NETWORK, LicenseModuleSpecs.DATABASE),
                List.copyOf(customer.getAvailableLicenseModuleSpecs()));
        // Revealing LIMITED appends it after the visible specs instead of sorting it in among
        // them.
        customer.showHiddenModule(LicenseModuleSpecs.LIMITED.getId(), true);
        assertEquals(List.of(LicenseModuleSpecs.NETWORK, LicenseModuleSpecs.DATABASE, LicenseModuleSpecs.LIMITED),
                List.copyOf(customer.getAvailableLicenseModuleSpecs()));
    }

    @Test
    void hiddenModulesAreRevealedAndHiddenAcrossRestarts() {
        String cloud = LicenseModuleSpecs.CLOUD_SPEND.getId();
        // The return value reports a change: the first reveal gives true, a repeat gives false,
        // and an already visible module such as NETWORK also gives false.
        assertTrue(customer.showHiddenModule(cloud, true));
        assertFalse(customer.showHiddenModule(cloud, true));
        assertFalse(customer.showHiddenModule(LicenseModuleSpecs.NETWORK.getId(), true));
        restart();
        assertTrue(customer.getAvailableLicenseModuleSpecs().contains(LicenseModuleSpecs.CLOUD_SPEND));

        // Hiding a BETA module turns its beta off, which the missing licence refuses
        assertTrue(customer.showHiddenModule(cloud, false));
        // Hiding still reports true even though turning the beta off failed; the failure only
        // shows in the log.
        assertTrue(logged("Failed to deactivate beta while hiding module: " + cloud));
        restart();
        assertFalse(customer.getAvailableLicenseModuleSpecs().contains(LicenseModuleSpecs.CLOUD_SPEND));
    }

    @Test
    void togglingIsRefusedWithoutALicense() {
        String network = LicenseModuleSpecs.NETWORK.getId();
        // Without a licence both paths give the same "Faulty license" message: activateModule
        // throws it, while canToggleModule returns it as a string.
        assertEquals("Faulty license",
                assertThrows(LicenseModuleException.class, () -> customer.activateModule(network, true, "me")).getMessage());
        assertEquals("Faulty license", customer.canToggleModule(network));
    }

    @Test
    void storedBetasAreReadAtActivation() throws Exception {
        // Stored betas are read from this user preferences node, keyed by legacy ids; flush writes
        // them out before restart reads them.
        Preferences betas = Preferences.userRoot().node("com.fennerix.customer/activeBetas");
        betas.putBoolean("ipinsight", true);
        betas.putBoolean("unknown", true);
        betas.flush();
        // The flag is cleared so that the "true" checked below can only come from activation
        // reading the stored beta.
        System.clearProperty(FeatureFlags.IPINSIGHT);
        restart();
        // "ipinsight" maps to the NETWORK id, while "unknown" has no mapping and is not listed.
        assertEquals(LicenseModuleSpecs.NETWORK.getId(), customer.getProperties().get("licenseActiveBetas"));
        assertEquals("true", ProgramSettings.instance().get(FeatureFlags.IPINSIGHT));
    }

    @Test
    void legacyModuleIdsTranslate() {
        assertEquals(LicenseModuleSpecs.NETWORK.getId(), LegacyModuleMapping.translateModuleId("ipinsight"));
        assertEquals(LicenseModuleSpecs.DATABASE.getId(), LegacyModuleMapping.translateModuleId("database"));
        // Two legacy names, "subscription" and "license", both map to CLOUD_SPEND.
        assertEquals(LicenseModuleSpecs.CLOUD_SPEND.getId(), LegacyModuleMapping.translateModuleId("subscription"));
        assertEquals(LicenseModuleSpecs.CLOUD_SPEND.getId(), LegacyModuleMapping.translateModuleId("license"));
        // An id with no mapping comes back unchanged.
        assertEquals("network", LegacyModuleMapping.translateModuleId("network"));
    }
}
