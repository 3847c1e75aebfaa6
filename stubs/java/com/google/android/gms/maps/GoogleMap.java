// Stand-in for Google Maps Android API (com.google.android.gms.maps): a map without tiles. It keeps the
// camera and markers it is given and shows them as lines of text in its view; tapping a marker's line
// calls the marker-click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final LinearLayout view;
    private final TextView camera;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        camera = new TextView(context);
        view.addView(camera);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker();
        TextView line = new TextView(view.getContext());
        line.setText("Marker " + options.getPosition());
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The return value is ignored; in the Maps API, false lets the camera move and
                    // info window follow.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        view.addView(line);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera.setText("Camera " + update.target + " zoom " + update.zoom);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
