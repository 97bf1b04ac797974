package uk.ac.raltanor.mysurrey;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "uk.ac.raltanor.mysurrey";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 8;
    public final static String VERSION_NAME = "";
    @Deprecated
    public final static String PACKAGE_NAME = "uk.ac.raltanor.mysurrey";
}
