/*
 * Stand-in for Google Maps' SupportMapFragment (stubs/maps, named in the README): only the members
 * MobileCam calls. It draws no map; its view is a plain text view that shows the marker's title
 * and position.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    /**
     * Never null here, unlike Google Maps, which gives null before the fragment's view exists.
     */
    public final GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        getMap().setView(view);
        return view;
    }
}
