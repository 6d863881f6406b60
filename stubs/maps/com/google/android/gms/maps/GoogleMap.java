/*
 * Stand-in for Google Maps' GoogleMap (stubs/maps, named in the README): keeps its marker and
 * camera and shows them as text in the fragment's view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private TextView mView;
    private Marker mMarker;
    private CameraUpdate mCamera;

    void setView(TextView view) {
        mView = view;
        show();
    }

    public final Marker addMarker(MarkerOptions options) {
        // Each call replaces the one kept marker in this stub, unlike Google Maps, which keeps
        // every added marker.
        mMarker = new Marker(options, this::show);
        show();
        return mMarker;
    }

    public final void moveCamera(CameraUpdate update) {
        mCamera = update;
        show();
    }

    private void show() {
        if (mView == null || mMarker == null) {
            return;
        }
        LatLng position = mMarker.getPosition();
        String text = mMarker.getTitle() + ": " + position.latitude + ", " + position.longitude;
        if (mCamera != null) {
            text += " (view at " + mCamera.target.latitude + ", " + mCamera.target.longitude
                    + ", zoom " + mCamera.zoom + ")";
        }
        mView.setText(text);
    }
}
