/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package uk.ac.raltanor.mysurrey;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="uk.ac.raltanor.mysurrey.permission.C2D_MESSAGE";
    }
}
