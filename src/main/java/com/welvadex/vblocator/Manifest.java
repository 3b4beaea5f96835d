/*
 * Holds the maps-receive permission name as one string constant.
 */
package com.welvadex.vblocator;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.welvadex.vblocator.permission.MAPS_RECEIVE";
    }
}
