// Stand-in for the map vendor's search SDK: a reverse-geocoding result (only named by the app).
package com.amap.api.services.geocoder;

public class RegeocodeResult {
}
