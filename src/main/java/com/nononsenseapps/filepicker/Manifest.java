/*
 * Exposes two custom Android permission names as compile-time string constants, reachable as
 * Manifest.permission fields.
 */
package com.nononsenseapps.filepicker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.prirera.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.prirera.android.permission.MAPS_RECEIVE";
    }
}
