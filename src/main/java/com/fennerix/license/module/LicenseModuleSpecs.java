package com.fennerix.license.module;

import java.util.List;

/**
 * The catalogue of license modules.
 */
public class LicenseModuleSpecs {

    /** The single module of a legacy license */
    public static final LicenseModuleSpec LEGACY = new LicenseModuleSpec("legacy", LicenseModuleState.LEGACY);
    public static final LicenseModuleSpec LIMITED = new LicenseModuleSpec("limited", LicenseModuleState.RELEASED);
    public static final LicenseModuleSpec NETWORK = new LicenseModuleSpec("network", LicenseModuleState.BETA);
    public static final LicenseModuleSpec DATABASE = new LicenseModuleSpec("db", LicenseModuleState.RELEASED);
    public static final LicenseModuleSpec CLOUD_SPEND = new LicenseModuleSpec("cloudspend", LicenseModuleState.BETA);

    /** Every module, in display order */
    public static final List<LicenseModuleSpec> ALL = List.of(NETWORK, DATABASE, CLOUD_SPEND, LIMITED, LEGACY);

    /** Modules shown only when revealed or active */
    public static final List<LicenseModuleSpec> HIDDEN = List.of(CLOUD_SPEND, LIMITED, LEGACY);

    /** Modules that an unexpired legacy trial license gets */
    public static final List<LicenseModuleSpec> VSCOPE3 = List.of(NETWORK, DATABASE, CLOUD_SPEND);

    public static LicenseModuleSpec fromId(String id) {
        for (LicenseModuleSpec s : ALL) {
            if (s.getId().equals(id)) {
                return s;
            }
        }
        return null;
    }
}
