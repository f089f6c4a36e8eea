// Stand-in for the map vendor's search SDK: a POI detail (only named by the app).
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
