// Stand-in for the map vendor's search SDK: the checked error of a search request.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }
}
