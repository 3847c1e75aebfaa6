// Stand-in for Google Maps Android API (com.google.android.gms.maps.model): a marker placed on the map,
// handed to the marker-click listener.
package com.google.android.gms.maps.model;

public final class Marker {
}
