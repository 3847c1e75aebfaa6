// Stand-in for Google Maps Android API (com.google.android.gms.maps.model): a marker image (a drawable resource).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
