/*
 * Several flags combine into one int mask by OR.
 */
package com.fennerix.license;

/**
 * Bit flags of a license status.
 */
public enum LicenseStatusFlag {
    OK, NONE, FAULTY, EXPIRED, LONG_EXPIRED, SOON_EXPIRE, WRONG_MACHINE, WRONG_INSTALLATION,
    MODULE_EXPIRED, MODULE_SOON_EXPIRE, LIMITED;

    public int getFlag() {
        // EXPIRED, ordinal 3, gives 8, so reordering constants changes every mask.
        return 1 << ordinal();
    }

    public boolean isSet(int flags) {
        return (flags & getFlag()) != 0;
    }
}
