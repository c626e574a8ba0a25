package com.fennerix.setting;

/**
 * Feature flags, kept as program settings (system properties) so every part reads them through
 * ProgramSettings.
 */
public class FeatureFlags {

    public static final String IPINSIGHT = "fennerix.feature.ipinsight";

    private static final FeatureFlags instance = new FeatureFlags();

    public static FeatureFlags instance() {
        return instance;
    }

    public void set(String flag, boolean value) {
        System.setProperty(flag, Boolean.toString(value));
    }
}
