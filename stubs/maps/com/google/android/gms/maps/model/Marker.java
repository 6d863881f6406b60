/*
 * Stand-in for Google Maps' Marker (stubs/maps, named in the README): a title and a position; a
 * move tells its map to show it again.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String mTitle;
    private LatLng mPosition;
    private final Runnable mOnMove;

    public Marker(MarkerOptions options, Runnable onMove) {
        mTitle = options.title;
        mPosition = options.position;
        mOnMove = onMove;
    }

    public String getTitle() {
        return mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng latLng) {
        mPosition = latLng;
        mOnMove.run();
    }
}
