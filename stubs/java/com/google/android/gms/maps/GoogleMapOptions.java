// Stand-in for Google Maps Android API (com.google.android.gms.maps): options for a real map's look and
// controls; the stand-in map has none of them, so they are accepted and not kept.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    public GoogleMapOptions liteMode(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions maxZoomPreference(float maxZoom) {
        return this;
    }
}
