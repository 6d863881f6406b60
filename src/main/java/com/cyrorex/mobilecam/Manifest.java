/*
 * Holds one permission name as a static string constant for lookup.
 */
package com.cyrorex.mobilecam;

public final class Manifest
{
    public static final class permission
    {
        public static final String MAPS_RECEIVE="com.example.mapdemo.permission.MAPS_RECEIVE";
    }
}
