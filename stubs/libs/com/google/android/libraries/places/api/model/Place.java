// Stand-in for the Places SDK's Place: a picked place, of which callers read only its position.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public abstract class Place {
    public abstract LatLng getLatLng();
}
