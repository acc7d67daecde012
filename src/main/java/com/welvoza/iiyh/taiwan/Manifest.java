/*
 * Declares a single permission-name constant under the app's own package namespace.
 */
package com.welvoza.iiyh.taiwan;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.welvoza.iiyh.taiwan.permission.MAPS_RECEIVE";
    }

}
