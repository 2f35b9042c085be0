/*
 * Declares one permission-name string in a nested constants class.
 */
package com.bribetor.locations;

public final class Manifest {

    public static final class permission {
        @SuppressWarnings("unused")
        public static final String MAPS_RECEIVE = "com.example.permission.MAPS_RECEIVE";
    }
}
