/*
 * Stand-in for Google Maps' GoogleMap (a map renderer that can't be had here): only the members
 * that the program calls.
 */
package com.google.android.gms.maps;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
}
