package com.fennerix.setting;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Facts about the machine and the way the program runs.
 */
public class SystemState {

    /**
     * The system property "fennerix.machineId", else the OS machine id (/etc/machine-id), else an id
     * derived from the host name.
     */
    public static String getMachineId() {
        String id = System.getProperty("fennerix.machineId");
        if (id != null && !id.isBlank()) {
            return id;
        }
        try {
            id = Files.readString(Path.of("/etc/machine-id")).trim();
            if (!id.isEmpty()) {
                return id;
            }
        } catch (IOException e) {
            // No machine id file on this OS
        }
        return UUID.nameUUIDFromBytes(String.valueOf(getMachineName()).getBytes()).toString();
    }

    /**
     * The host name, or null when it cannot be found.
     */
    public static String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return null;
        }
    }

    /** System property "fennerix.devMode" set to true */
    public static boolean isDevMode() {
        return Boolean.getBoolean("fennerix.devMode");
    }

    /** Started by the Eclipse launcher, which sets the system property "eclipse.launcher" */
    public static boolean isLaunchedByEclipse() {
        return System.getProperty("eclipse.launcher") != null;
    }

    /** Docker creates /.dockerenv in its containers */
    public static boolean isRunningInDocker() {
        return new File("/.dockerenv").exists();
    }
}
