/*
 * Checks, against a running framework, how CustomerImpl stores, posts, removes and falls back on
 * proxies. It checks how ProxyUtil keeps proxy settings in a preferences node and that licence
 * downloads follow an enabled HTTP proxy. It also checks where machine ids, install ids, settings
 * URLs and secure storage ids come from. Every test that sets system properties clears them in
 * finally, so later tests see the defaults.
 */
package com.fennerix.customer.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.fennerix.customer.EncryptedLicense;
import com.fennerix.license.LicenseProperties;
import com.fennerix.location.Locations;
import com.fennerix.messaging.Topics;
import com.fennerix.security.AuthProxy;
import com.fennerix.security.ProxyUtil;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.SystemState;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

/**
 * Installation, proxy, machine and program settings through CustomerImpl.
 */
class InstallationTest extends FrameworkTestBase {

    /**
     * createUnresolved keeps the host name without a DNS lookup, so the host need not exist. The
     * address's string form then carries an /<unresolved> marker, which the assertions strip
     * before comparing.
     */
    static final Proxy PROXY = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128));

    @Test
    void proxyIsStoredPostedAndRemoved() throws Exception {
        customer.setProxy(PROXY);
        assertNotNull(nextEvent(Topics.BACKEND_EVENT_CONNECTIVITY_PROXY_CONFIGURED));
        // Restarting with a new instance shows that the proxy is read back from storage.
        restart();
        assertEquals(PROXY.toString(), customer.getProxy().toString());

        customer.setProxy(null);
        assertNull(customer.getProxy());
        // Once the proxy is removed, the https proxy system properties show up through
        // getSystemProxy, while getProxy stays null, even after the restart below.
        System.setProperty("https.proxyHost", "system.test");
        System.setProperty("https.proxyPort", "8080");
        try {
            assertEquals("HTTP @ system.test:8080", String.valueOf(customer.getSystemProxy()).replace("/<unresolved>", ""));
            restart();
            // A removed proxy still counts as configured (see the end of proxyRules), so, unlike
            // the next test, getProxy does not fall back to the system proxy.
            assertNull(customer.getProxy());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertNull(customer.getSystemProxy());
    }

    @Test
    void systemProxyIsTakenWhileNeverConfigured() {
        System.setProperty("https.proxyHost", "system.test");
        System.setProperty("https.proxyPort", "8080");
        try {
            restart();
            // With no proxy ever stored, getProxy equals the system proxy. The restart runs after
            // the properties are set, so the new instance starts with them already present.
            assertEquals(customer.getSystemProxy(), customer.getProxy());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    void proxyRules() throws Exception {
        Preferences prefs = Locations.getConfigPreferences("com.fennerix.test.proxy");
        prefs.removeNode();
        // The node is removed and fetched again to start from a node that has never held a proxy.
        prefs = Locations.getConfigPreferences("com.fennerix.test.proxy");
        assertTrue(ProxyUtil.proxyIsNeverConfigured(prefs));
        assertNull(ProxyUtil.readProxy(prefs));

        // The two booleans read back as getEnabled and getAuthEnabled, so this proxy is stored
        // disabled with authentication on.
        ProxyUtil.storeProxy(new AuthProxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("socks.test", 1080), false, true), prefs);
        AuthProxy read = ProxyUtil.readProxy(prefs);
        assertEquals(Proxy.Type.SOCKS, read.type());
        assertEquals("socks.test:1080", read.address().toString().replace("/<unresolved>", ""));
        assertFalse(read.getEnabled());
        assertTrue(read.getAuthEnabled());

        // Storing a plain Proxy reads back as enabled with authentication off.
        ProxyUtil.storeProxy(PROXY, prefs);
        assertTrue(ProxyUtil.readProxy(prefs).getEnabled());
        assertFalse(ProxyUtil.readProxy(prefs).getAuthEnabled());

        ProxyUtil.removeProxy(prefs);
        assertNull(ProxyUtil.readProxy(prefs));
        // After removeProxy the node holds no proxy, yet it no longer counts as never configured.
        assertFalse(ProxyUtil.proxyIsNeverConfigured(prefs));
    }

    @Test
    void httpClientsGoThroughAnEnabledHttpProxy() throws Exception {
        // Port 0 binds any free port. The handler echoes the request URI, and a request sent
        // through an HTTP proxy carries the absolute URL, so the body shows which route was taken.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", x -> {
            byte[] body = x.getRequestURI().toString().getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        proxy.start();
        try {
            InetSocketAddress address = InetSocketAddress.createUnresolved("127.0.0.1", proxy.getAddress().getPort());
            customer.setProxy(new AuthProxy(Proxy.Type.HTTP, address, true, false));
            // licence.invalid is under the reserved .invalid domain. The body equal to the full
            // URL therefore comes from the local proxy server.
            assertEquals("http://licence.invalid/lic",
                    new String(EncryptedLicense.download("http://licence.invalid/lic").getEncryptedData()));
            customer.setProxy(new AuthProxy(Proxy.Type.HTTP, address, false, false));
            // With the same proxy disabled, the download goes direct and fails with an
            // IOException.
            assertThrows(IOException.class, () -> EncryptedLicense.download("http://licence.invalid/lic"));
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    void machineAndInstallIds() throws Exception {
        // The customer reports the same machine id as SystemState, and the host name for the
        // machine name.
        assertEquals(SystemState.getMachineId(), customer.getMachineID());
        assertFalse(customer.getMachineID().isBlank());
        assertEquals(InetAddress.getLocalHost().getHostName(), customer.getMachineName());
        String installId = ProgramSettings.instance().getInstallId();
        restart();
        assertEquals(installId, ProgramSettings.instance().getInstallId());
        // The install id survives a restart and sits in the user preferences node
        // com.fennerix.setting, which shows that the config preferences map to that node in this
        // setup.
        assertEquals(installId, java.util.prefs.Preferences.userRoot().node("com.fennerix.setting").get("installId", null));
    }

    @Test
    void urlsTakeTheOverrideThenTheDefault() {
        // With neither dev mode nor an override, no heartbeat URL is returned. With dev mode on it
        // is the dev default, and each property set below overrides its own value.
        assertNull(customer.getHeartbeatUrl());
        System.setProperty("fennerix.devMode", "true");
        System.setProperty(LicenseProperties.LIBI_URL.getId(), "http://localhost:9/libi");
        System.setProperty(ProgramSettings.UPDATE_URL, "http://localhost:9/update");
        System.setProperty(ProgramSettings.LICENSING_BU_UPDATES, "weekly");
        try {
            assertEquals(LicenseProperties.DEV_HEARTBEAT_URL, customer.getHeartbeatUrl());
            assertEquals("http://localhost:9/libi", customer.getLibiUrl());
            assertEquals("http://localhost:9/update", customer.getUpdateUrl());
            assertEquals("weekly", customer.getBuUpdates());
            // No property is set for the graph log store or VSync URLs, so both stay null.
            assertNull(customer.getGraphLogStoreUrl());
            assertNull(customer.getVSyncUrl());
        } finally {
            System.clearProperty("fennerix.devMode");
            System.clearProperty(LicenseProperties.LIBI_URL.getId());
            System.clearProperty(ProgramSettings.UPDATE_URL);
            System.clearProperty(ProgramSettings.LICENSING_BU_UPDATES);
        }
    }

    @Test
    void secureStorageIdsAreListed() throws Exception {
        // Before the secure storage folder exists, the list is empty.
        assertEquals(List.of(), List.copyOf(customer.listSecureStorageIds()));
        Path secStore = Files.createDirectories(persistent(CustomerImpl.SECSTORE_DIRNAME));
        Files.createFile(secStore.resolve("mail" + CustomerImpl.SECSTORE_FILE_EXTENSION));
        Files.createFile(secStore.resolve("db" + CustomerImpl.SECSTORE_FILE_EXTENSION));
        Files.createFile(secStore.resolve("notes.txt"));
        // Ids are file names with the extension removed. notes.txt has another extension, so it is
        // left out.
        assertEquals(Set.of("mail", "db"), Set.copyOf(customer.listSecureStorageIds()));
    }
}
