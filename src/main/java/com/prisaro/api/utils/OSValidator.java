package com.prisaro.api.utils;

/**
 * Tells the operating system the API runs on, from the os.name system property.
 */
public final class OSValidator {

    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isUnix() {
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
    }

    public static boolean isMac() {
        return OS.contains("mac");
    }
}
