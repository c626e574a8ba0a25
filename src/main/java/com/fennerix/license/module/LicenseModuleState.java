/*
 * Release stage of a license module spec, e.g. DATABASE is RELEASED.
 */
package com.fennerix.license.module;

public enum LicenseModuleState {
    RELEASED, BETA, LEGACY
}
