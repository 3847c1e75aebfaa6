// Stand-in for Google Maps Android API (com.google.android.gms.maps): nothing to load for the stand-in map.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
