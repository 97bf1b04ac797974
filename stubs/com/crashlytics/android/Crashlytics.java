package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which no registry here serves. It reports
 * nothing; it keeps the user details it is given.
 */
public class Crashlytics {
    private static String userIdentifier = "";
    private static String userName = "";
    private static String userEmail = "";

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }
}
