/*
 * Provides the same two permission name constants for code in this package, nested under
 * Manifest.permission.
 */
package eu.janmuller.android.simplecropimage;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.prirera.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.prirera.android.permission.MAPS_RECEIVE";
    }
}
