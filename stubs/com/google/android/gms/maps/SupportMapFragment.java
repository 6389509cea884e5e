/*
 * Stand-in for the Google Maps SDK (com.google.android.gms.maps), which is not available here.
 * The map fragment: an empty view with a GoogleMap that keeps what the code puts on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        if (map != null)
            map.release();
        super.onDestroyView();
    }

    /** As in the SDK, the callback comes later on the main thread, once the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == null)
                map = new GoogleMap(requireContext());
            callback.onMapReady(map);
        });
    }
}
