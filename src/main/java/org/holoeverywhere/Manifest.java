/*
 * Holds the two custom permission names as static final strings, inlined wherever they are
 * referenced.
 */
package org.holoeverywhere;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.prirera.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.prirera.android.permission.MAPS_RECEIVE";
    }
}
