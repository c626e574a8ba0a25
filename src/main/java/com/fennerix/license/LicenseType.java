package com.fennerix.license;

public enum LicenseType {
    trial, developer, customer;

    /**
     * Days before expiry from which a license counts as SOON_EXPIRE.
     */
    public static int getPreExpiryDays(LicenseType type) {
        return type == trial ? 3 : type == developer ? 7 : 30;
    }

    /**
     * Days after expiry from which a license counts as LONG_EXPIRED.
     */
    public static int getPostExpiryDays(LicenseType type) {
        return type == trial ? 0 : 30;
    }
}
