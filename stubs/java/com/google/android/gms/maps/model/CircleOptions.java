// Stand-in for Google Play services (maps) because it is not served here.
package com.google.android.gms.maps.model;

public final class CircleOptions {
}
