package de.lorletix.streetpilot;

/**
 * Automatically generated file. DO NOT MODIFY
 */

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.lorletix.streetpilot";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "2.3";
}
