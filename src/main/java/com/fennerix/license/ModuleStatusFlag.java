/*
 * Expiry state of one licensed module, as ActiveLicenseModule.getExpiryFlag reports it.
 */
package com.fennerix.license;

public enum ModuleStatusFlag {
    OK, SOON_EXPIRE, EXPIRED, FAULTY
}
