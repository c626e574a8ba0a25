package com.fennerix.setting;

/**
 * How the backend runs: on its own, or as a proxy installation for others.
 */
public enum BackendMode {
    STANDALONE, PROXY;

    /**
     * The program setting "fennerix.backendMode", STANDALONE when unset.
     */
    public static BackendMode getCurrent() {
        String mode = ProgramSettings.instance().get(ProgramSettings.BACKEND_MODE);
        return mode == null ? STANDALONE : valueOf(mode.toUpperCase());
    }
}
