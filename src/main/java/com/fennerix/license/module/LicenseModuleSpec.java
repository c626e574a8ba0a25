package com.fennerix.license.module;

/**
 * A module of the product that a license can grant.
 */
public class LicenseModuleSpec {

    private final String id;

    private final LicenseModuleState state;

    public LicenseModuleSpec(String id, LicenseModuleState state) {
        this.id = id;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public LicenseModuleState getState() {
        return state;
    }

    @Override
    public String toString() {
        return id;
    }
}
