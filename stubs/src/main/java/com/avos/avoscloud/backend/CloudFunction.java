// Part of the stand-in for the app's cloud backend: one cloud function.
package com.avos.avoscloud.backend;

import com.avos.avoscloud.AVException;

import java.util.Map;

public interface CloudFunction {
    /** The result (usually a map with "status"); an AVException is an error response. */
    Object call(Map<String, Object> params) throws AVException;
}
