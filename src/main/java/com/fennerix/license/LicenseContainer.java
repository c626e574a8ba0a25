package com.fennerix.license;

import com.fennerix.customer.impl.Decrypt;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The plain key/value content of a license.
 */
public class LicenseContainer {

    Map<String, String> properties = new HashMap<>();

    protected LicenseContainer() {
    }

    /**
     * Decrypts a license (the RSA-wrapped Blowfish key, then the Blowfish data) and reads the plain
     * text as java.util.Properties.
     */
    public static LicenseContainer readEncrypted(InputStream encrypted) throws IOException, GeneralSecurityException {
        Properties p = new Properties();
        try (InputStream is = new Decrypt().stream(encrypted)) {
            p.load(is);
        }
        LicenseContainer c = new LicenseContainer();
        c.properties = new LicenseProperties(p).values;
        return c;
    }

    public Map<String, String> getProperties() throws IOException {
        return properties;
    }

    /**
     * A legacy license holds the legacy customer id key (LegacyLicenseProperties.CUSTOMER_ID).
     */
    public boolean isLegacyLicense() {
        return properties.containsKey("customer.id");
    }
}
