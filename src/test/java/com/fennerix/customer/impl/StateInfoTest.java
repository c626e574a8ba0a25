/*
 * Checks state reporting and the public customer utilities while the customer runs in the
 * framework. The tests gather registered StateInfo services into named sections, and check the
 * customer's properties and identifiers and the CustomerUtil request headers, V3 licence check and
 * HTTP client. They also cover building a zip in memory, the encrypted licence round trip, and a
 * hostname verifier backed by a trust store. Services are registered on the shared context and
 * files are written under area.
 */
package com.fennerix.customer.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.fennerix.customer.CustomerUtil;
import com.fennerix.customer.EncryptedLicense;
import com.fennerix.customer.InMemoryCompressor;
import com.fennerix.customer.LicenseVersion;
import com.fennerix.customer.StateInfo;
import com.fennerix.customer.StateInfoUtil;
import com.fennerix.license.LicenseProperties;
import com.fennerix.license.module.ActiveLicenseModule;
import com.fennerix.license.module.LicenseModuleSpecs;
import com.fennerix.security.AuthProxy;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.SystemState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.jupiter.api.Test;

/**
 * State info and the public utilities, with CustomerImpl running in the framework.
 */
class StateInfoTest extends FrameworkTestBase {

    @Test
    void allStateInfoHasPlatformProductAndServiceSections() {
        // The source name becomes the section key in the gathered map, so its properties appear
        // under "ModelEngine".
        StateInfo engine = new StateInfo() {
            public String getSourceName() { return "ModelEngine"; }
            public Map<String, Object> getProperties() { return Map.of("models", 3); }
        };
        // Both services must be registered for getAllStateInfo to find them; the customer's
        // section turns up under the key "customer".
        context.registerService(StateInfo.class, engine, null);
        context.registerService(StateInfo.class, customer, null);

        // Maps each section name to its properties; "platform" and "product" sections appear
        // beside those of the registered sources.
        Map<String, Map<String, Object>> info = StateInfoUtil.getAllStateInfo(context);
        Map<String, Object> platform = info.get("platform");
        assertEquals(ProgramSettings.instance().getInstallId(), platform.get("installId"));
        assertEquals("standalone", platform.get("backendMode"));
        // The value is held as an Object, so it is cast to Long before checking that it is
        // positive.
        assertTrue((Long) platform.get("osTotalMemory") > 0);
        assertNotNull(platform.get("jvmUptime"));
        assertNotNull(platform.get("gcCollectionCount"));
        assertEquals(context.getBundle().getVersion().toString(), info.get("product").get("version"));
        assertEquals(SystemState.getMachineId(), info.get("customer").get("machineId"));
        assertEquals(3, info.get("ModelEngine").get("models"));

        // With true passed, the result no longer holds the ModelEngine section.
        assertFalse(StateInfoUtil.getAllStateInfo(context, true).containsKey("ModelEngine"));
        assertEquals(platform.get("osTotalMemory"), StateInfoUtil.getOSTotalPhysicalMemory());
    }

    @Test
    void propertiesAndIdentifiers() {
        customer.registerToken("t0k3n");
        // The interval is read from a system property; clearing it in finally keeps it from
        // reaching other tests even if getProperties throws.
        System.setProperty(ProgramSettings.HEARTBEAT_INTERVAL, "300");
        // An AuthProxy built with these flags is not reported as webProxy, while the plain Proxy
        // set below is.
        customer.setProxy(new AuthProxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128), false, false));
        Map<String, Object> props;
        try {
            props = customer.getProperties();
        } finally {
            System.clearProperty(ProgramSettings.HEARTBEAT_INTERVAL);
        }
        // With no licence registered, both status and version read "NONE".
        assertEquals("NONE", props.get("licenseStatus"));
        assertEquals("NONE", props.get("licenseVersion"));
        assertEquals("t0k3n", props.get("token"));
        assertEquals("300", props.get("heartbeatInterval"));
        assertEquals(SystemState.getMachineName(), props.get("machineName"));
        assertFalse(props.containsKey("webProxy"));
        customer.setProxy(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128)));
        assertTrue(customer.getProperties().containsKey("webProxy"));

        // The identifiers hold exactly these three keys and nothing else from the properties.
        assertEquals(Set.of("machineId", "machineName", "licenseStatus"), customer.getIdentifiers().keySet());
    }

    @Test
    void customerUtilHeadersLicenseVersionAndClient() throws Exception {
        customer.registerToken("t0k3n");
        Map<String, String> headers = new HashMap<>();
        // Headers are collected by name so the check does not depend on their order.
        for (Header h : CustomerUtil.getCustomerHeaders(customer)) {
            headers.put(h.getName(), h.getValue());
        }
        assertEquals(Map.of("machineId", SystemState.getMachineId(), "machineName", SystemState.getMachineName(),
                "Authorization", "Bearer t0k3n"), headers);
        // A blank token drops the Authorization header and leaves only the two machine headers.
        customer.registerToken(" ");
        assertEquals(2, CustomerUtil.getCustomerHeaders(customer).length);

        LicenseProperties none = new LicenseProperties(new Properties());
        ActiveLicenseModule legacy = new ActiveLicenseModule(LicenseModuleSpecs.LEGACY.getId(), null, null, -1);
        // A V3 status with no modules counts as V3, but adding a LEGACY module makes it fail; the
        // unlicensed customer's status and null also give false.
        assertTrue(CustomerUtil.isV3License(new LicenseStatusImpl(LicenseVersion.V3, 1, null, none, Set.of(), null)));
        assertFalse(CustomerUtil.isV3License(new LicenseStatusImpl(LicenseVersion.V3, 1, null, none, Set.of(legacy), null)));
        assertFalse(CustomerUtil.isV3License(customer.getLicenseStatus()));
        assertFalse(CustomerUtil.isV3License(null));

        customer.setProxy(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128)));
        // The proxy set on the customer must appear as the client's default route proxy, with the
        // same host and port.
        assertEquals(new HttpHost("proxy.test", 3128),
                CustomerUtil.getHttpClient().getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
        // initSecurity is only checked not to throw.
        CustomerUtil.initSecurity();
    }

    @Test
    void inMemoryCompressorBuildsAZip() throws Exception {
        Path file = Files.writeString(area.resolve("file.txt"), "from a file");
        InMemoryCompressor c = new InMemoryCompressor();
        // Closing a compressor with nothing added gives null rather than an empty zip.
        assertNull(c.close());
        // The length 9 matches the nine bytes of "from data"; the file added below is stored under
        // its plain file name.
        c.addData("data.txt", new ByteArrayInputStream("from data".getBytes()), 9L);
        c.newEntry("entry.txt").write("from an entry".getBytes());
        c.addFile(file.toFile());
        assertTrue(c.hasData());
        Map<String, String> entries = new HashMap<>();
        // close returns the zip bytes, and each entry is read in full to compare names with
        // contents.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(c.close()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.put(e.getName(), new String(zip.readAllBytes()));
            }
        }
        assertEquals(Map.of("data.txt", "from data", "entry.txt", "from an entry", "file.txt", "from a file"), entries);
        // After close the compressor reports no data left.
        assertFalse(c.hasData());
    }

    @Test
    void encryptedLicenseWritesBackWhatItRead() throws Exception {
        // 1500 identical bytes are arbitrary content; reading and writing back, from a stream and
        // from a file, must keep every byte.
        byte[] data = new byte[1500];
        Arrays.fill(data, (byte) 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EncryptedLicense.read(new ByteArrayInputStream(data)).write(out);
        assertArrayEquals(data, out.toByteArray());
        Path file = Files.write(area.resolve("l.lic"), data);
        assertArrayEquals(data, EncryptedLicense.read(file.toFile()).getEncryptedData());
    }

    @Test
    void hostnameVerifierAcceptsTrustStoreAliasesOnly() throws Exception {
        KeyStore trust = KeyStore.getInstance("JKS");
        // The trust store is loaded from a resource beside the Decrypt class with a null password,
        // so its integrity is not checked.
        trust.load(Decrypt.class.getResourceAsStream("isl.jks"), null);
        String alias = trust.aliases().nextElement();
        CustomHostnameVerifier v = new CustomHostnameVerifier(trust);
        // The call succeeds when the host and the names given are aliases in the trust store, with
        // the third argument empty in every call.
        v.verify(alias, new String[] {alias}, new String[0]);
        assertThrows(SSLException.class, () -> v.verify("other.test", new String[0], new String[0]));
        // A known alias as host is not enough; names that are not aliases are rejected too.
        assertThrows(SSLException.class, () -> v.verify(alias, new String[] {"other.test"}, new String[0]));
        // Defaults.get() is expected to return null here.
        assertNull(Defaults.get());
    }
}
