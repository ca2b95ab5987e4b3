/*
 * Repeats the two permission name constants for this package; changing one copy leaves the others
 * unchanged.
 */
package org.holoeverywhere.preference;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.prirera.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.prirera.android.permission.MAPS_RECEIVE";
    }
}
