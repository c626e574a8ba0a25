/*
 * Drives the licence jobs through CustomerImpl and CustomerConsoleCommands on a customer that
 * starts in the NONE state. The licence data offered as Base64, a file URI, an HTTP download or
 * files found at activation never decrypts. Each test checks what is then logged, stored, posted
 * as an event and left as the status. Tests that deactivate the customer activate a new one, so
 * the base class teardown always has one to deactivate.
 */
package com.fennerix.customer.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.fennerix.customer.EncryptedLicense;
import com.fennerix.customer.LicenseException;
import com.fennerix.customer.LicenseStatus;
import com.fennerix.customer.LicenseVersion;
import com.fennerix.license.LicenseStatusFlag;
import com.fennerix.messaging.Topics;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;

/**
 * The licence jobs through CustomerImpl and the console commands, with no licence able to decrypt.
 */
class LicenseJobsTest extends FrameworkTestBase {

    /**
     * 300 bytes from a Random seeded with 1, the same on every run. Log lines count them as
     * bytes:300.
     */
    static final byte[] NOT_A_LICENSE = new byte[300];
    static {
        new Random(1).nextBytes(NOT_A_LICENSE);
    }

    /**
     * Each call binds a new command object to the current customer, so commands issued after a
     * restart reach the new instance.
     */
    CustomerConsoleCommands commands() {
        CustomerConsoleCommands c = new CustomerConsoleCommands();
        c.bind(customer);
        return c;
    }

    @Test
    void activationRegistersTheNoneStatusService() {
        ServiceReference<LicenseStatus> ref = context.getServiceReference(LicenseStatus.class);
        assertNotNull(ref);
        LicenseStatus s = context.getService(ref);
        assertSame(customer.getLicenseStatus(), s);
        assertEquals(LicenseVersion.NONE, s.getVersion());
        assertEquals(LicenseStatusFlag.NONE.getFlag(), s.getStatusFlags());
        customer.deactivate(context);
        assertNull(context.getServiceReference(LicenseStatus.class));
        // Deactivation unregisters the service, and getLicenseStatus then throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, customer::getLicenseStatus);
        // Reactivates so the teardown deactivates a live customer.
        customer = activate();
    }

    @Test
    void licenseCommandPrintsTheStatus() throws Exception {
        String out = out(() -> commands().license());
        assertTrue(out.contains("License version: NONE"), out);
        assertTrue(out.contains("License active modules: null"), out);
        assertTrue(out.contains("License status: Status: NONE"), out);
    }

    @Test
    void licenseCommandRefusesBase64AndFileData() throws Exception {
        Path file = Files.write(area.resolve("offered.lic"), NOT_A_LICENSE);
        LicenseStatus before = customer.getLicenseStatus();
        // The same bytes are offered once as Base64 text and once as a file URI, and both fail
        // with the same message.
        for (String data : new String[] { Base64.getEncoder().encodeToString(NOT_A_LICENSE), file.toUri().toString() }) {
            LicenseException e = assertThrows(LicenseException.class, () -> commands().license(data));
            assertEquals("Failed to decrypt license", e.getMessage());
        }
        assertTrue(logged("Failed to decrypt license, bytes:300"));
        // A refused licence is not written to license.lic, and the status stays the very same
        // object.
        assertFalse(Files.exists(persistent("license.lic")));
        assertSame(before, customer.getLicenseStatus());
    }

    @Test
    void licenseCommandDownloadsHttpData() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the 300 bytes at /lic. Any other path hits no context, and HttpServer answers it
        // with 404.
        server.createContext("/lic", x -> {
            x.sendResponseHeaders(200, NOT_A_LICENSE.length);
            x.getResponseBody().write(NOT_A_LICENSE);
            x.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            assertThrows(LicenseException.class, () -> commands().license(url + "/lic"));
            assertTrue(logged("Failed to decrypt license, bytes:300"));
            IOException e = assertThrows(IOException.class, () -> commands().license(url + "/missing"));
            // The 404 surfaces as an IOException that carries the server's status line.
            assertEquals("Server responded: HTTP/1.1 404 Not Found", e.getMessage());
        } finally {
            server.stop(0);
        }
        assertFalse(Files.exists(persistent("license.lic")));
    }

    @Test
    void licenseNoneDeregisters() throws Exception {
        Files.write(persistent("license.lic"), NOT_A_LICENSE);
        // none deletes license.lic, resets the flags to NONE, logs the backend event and posts a
        // heartbeat command with the reason "Deregistered license".
        commands().license("none");
        assertFalse(Files.exists(persistent("license.lic")));
        assertEquals(LicenseStatusFlag.NONE.getFlag(), customer.getLicenseStatus().getStatusFlags());
        assertTrue(logged("Backend event INFO license licenseRemoved {licenceStatus=NONE}"));
        Event e = nextEvent(Topics.APPLICATION_CMD_HEARTBEAT);
        assertEquals("Deregistered license", e.getProperty(Topics.APPLICATION_CMD_HEARTBEAT_REASON));
        // REMOVE also leads to a heartbeat command.
        commands().license("REMOVE");
        assertNotNull(nextEvent(Topics.APPLICATION_CMD_HEARTBEAT));
    }

    @Test
    void licenseValidateFailsAndRegistersNothing() throws Exception {
        String data = Base64.getEncoder().encodeToString(NOT_A_LICENSE);
        LicenseStatus before = customer.getLicenseStatus();
        assertThrows(LicenseException.class, () -> commands().licenseValidate(data));
        // Empty data is refused too, and neither call changes the status or stores a file.
        assertThrows(LicenseException.class, () -> commands().licenseValidate(""));
        assertSame(before, customer.getLicenseStatus());
        assertFalse(Files.exists(persistent("license.lic")));
    }

    @Test
    void tokenCommandOverridesAndFallsBack() throws Exception {
        customer.registerToken("registered");
        // The expected text ends in \n, so the comparison holds only where the line separator is
        // \n.
        assertEquals("Auth token now 'override'\n", out(() -> commands().token("override")));
        assertEquals("override", customer.getToken());
        // A blank argument drops the override, and the token falls back to the registered one.
        assertEquals("Auth token now 'registered'\n", out(() -> commands().token("  ")));
    }

    @Test
    void securityCommandPrintsProvidersKeyAndCipher() throws Exception {
        String out = out(() -> commands().security());
        assertTrue(out.contains("Provider: SunJCE"), out);
        assertTrue(out.contains("Provider for Cipher.Blowfish: SunJCE"), out);
        assertTrue(out.contains("RSA public key, 2048 bits"), out);
        assertTrue(out.contains("License decryption algo:Blowfish blockSize:8"), out);
    }

    @Test
    void activationOffersTheLicenseFilesInTurn() throws Exception {
        // The old workspace folder is imported once when the area has no license.lic
        String home = System.getProperty("user.home");
        // The old workspace sits under a fake home inside the temp directory. user.home points
        // there only for the restart and is then restored.
        Path oldWorkspace = Files.createDirectories(area.resolve("home/.vScopeWorkspace"));
        Files.write(oldWorkspace.resolve("license.lic"), new byte[] { 1, 2, 3 });
        System.setProperty("user.home", area.resolve("home").toString());
        try {
            restart();
        } finally {
            System.setProperty("user.home", home);
        }
        assertTrue(logged("Imported license file from old workspace location"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(persistent("license.lic")));
        // The imported file holds 3 bytes, and its failed decryption is logged with that count.
        assertTrue(logged("Failed to decrypt existing license, bytes:3"));

        // The licenseFile system property comes before the persistent area
        Path file = Files.write(area.resolve("given.lic"), NOT_A_LICENSE);
        System.setProperty("licenseFile", file.toString());
        try {
            restart();
        } finally {
            System.clearProperty("licenseFile");
        }
        // license.lic still holds the 3 imported bytes, while the given file holds 300, so
        // bytes:300 shows that the licenseFile property was tried.
        assertTrue(logged("Failed to decrypt existing license, bytes:300"));
        assertEquals(LicenseStatusFlag.NONE.getFlag(), customer.getLicenseStatus().getStatusFlags());
    }

    @Test
    void licenseCheckerRechecksTheStatus() {
        LicenseChecker checker = new LicenseChecker(customer);
        customer.deactivate(context);
        // The checker keeps the customer it was given. Running it after deactivation fails, and
        // the failure is logged rather than thrown to the caller.
        checker.run();
        assertTrue(logged("Failed to check license status"));
        customer = activate();
    }

    @Test
    void proxyLicenseEncryptedLicenseAndStatusChecks() throws Exception {
        LicenseStatus none = customer.getLicenseStatus();
        // An undecryptable proxy licence is refused, and the status stays the same object.
        assertThrows(LicenseException.class, () -> customer.registerProxyLicense(new EncryptedLicense(NOT_A_LICENSE)));
        assertSame(none, customer.getLicenseStatus());

        // A proxy license is never stored; the removal posts the heartbeat
        Files.write(persistent("license.lic"), NOT_A_LICENSE);
        // Registering null returns a status equal to the NONE one and posts a heartbeat, while the
        // 300 bytes written to license.lic stay in place.
        assertEquals(none, customer.registerProxyLicense(null));
        assertNotNull(nextEvent(Topics.APPLICATION_CMD_HEARTBEAT));
        // getEncryptedLicense returns the stored file's bytes, and null once the file is deleted.
        assertArrayEquals(NOT_A_LICENSE, customer.getEncryptedLicense().getEncryptedData());
        Files.delete(persistent("license.lic"));
        assertNull(customer.getEncryptedLicense());

        // Unchanged status: no change event
        assertEquals(customer.getLicenseStatus(), customer.checkLicenseStatus());
        assertFalse(logged("licenseStatusChanged"));

        // Setting dates or modules with no licence registered fails with the same message.
        assertEquals("No license registered",
                assertThrows(LicenseException.class, () -> customer.setLicenseDates(0L, 1L)).getMessage());
        assertEquals("No license registered",
                assertThrows(LicenseException.class, () -> customer.setLicenseModules(Set.of())).getMessage());
    }
}
