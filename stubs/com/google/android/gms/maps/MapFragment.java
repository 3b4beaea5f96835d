// Stand-in for Google Play services (a host app on a phone), written for this project.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
        }
        return map.getView();
    }

    /** The map, made on first use; null while the fragment has no activity and no view. */
    public GoogleMap getMap() {
        if (map == null && getActivity() != null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }
}
