/*
 * Constant strings that name the app's own MAPS_RECEIVE and C2D_MESSAGE permissions.
 */
package com.prirera.android;

public final class Manifest { 
    
    public static final class permission { 
        
        public static final String MAPS_RECEIVE="com.prirera.android.permission.MAPS_RECEIVE";
        
        public static final String C2D_MESSAGE="com.prirera.android.permission.C2D_MESSAGE";
    } 
}
