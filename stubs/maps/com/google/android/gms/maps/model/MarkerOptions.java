/* Stand-in for Google Maps' MarkerOptions (stubs/maps, named in the README). */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;

    /**
     * A null position is stored here, unlike Google Maps, which rejects it.
     */
    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }
}
