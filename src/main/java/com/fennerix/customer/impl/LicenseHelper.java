/*
 * Turns an EncryptedLicense into a LicenseContainer by reading its encrypted bytes, and reports
 * every failure as a LicenseException.
 */
package com.fennerix.customer.impl;

import com.fennerix.customer.EncryptedLicense;
import com.fennerix.customer.LicenseException;
import com.fennerix.license.LicenseContainer;

import java.io.ByteArrayInputStream;

public class LicenseHelper {

    public static LicenseContainer decryptLicense(EncryptedLicense license) throws LicenseException {
        // A null license, null data or a zero-length array is rejected before any reading; any
        // exception from reading is wrapped together with its cause.
        if (license != null && license.getEncryptedData() != null && license.getEncryptedData().length != 0) {
            try {
                return LicenseContainer.readEncrypted(new ByteArrayInputStream(license.getEncryptedData()));
            } catch (Exception e) {
                throw new LicenseException("Failed to decrypt license", e);
            }
        } else {
            throw new LicenseException("Null or empty encrypted license");
        }

    }

}
