/*
 * Declares two custom permission name strings as constants; both values match the other Manifest
 * classes shown.
 */
package es.landatec.empresas.color;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.prirera.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.prirera.android.permission.MAPS_RECEIVE";
    }
}
