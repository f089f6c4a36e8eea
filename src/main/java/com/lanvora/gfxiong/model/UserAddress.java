/*
 * Cloud-backed address record whose getters read the stored keys. The three-argument constructor
 * fills only name and coordinates, so getDetail has nothing stored on such a local copy.
 */
package com.lanvora.gfxiong.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.Date;

/**
 * A saved service address of the user: name is the place, detail the house number. Filled from
 * the address maps of the cloud functions, whose keys are name, detail, latitude and longitude.
 */
@AVClassName("UserAddress")
public class UserAddress extends AVObject {

	public UserAddress() {
		super();
	}

	/**
	 * A local, unsaved address, as kept in the last-address cache.
	 */
	public UserAddress(String name, double latitude, double longitude) {
		super();
		put("name", name);
		put("latitude", latitude);
		put("longitude", longitude);
	}

	public String getName() {
		return getString("name");
	}

	public String getDetail() {
		return getString("detail");
	}

	/**
	 * Coordinates are read with getDouble, matching the double values the constructor puts.
	 */
	public double getLatitude() {
		return getDouble("latitude");
	}

	public double getLongitude() {
		return getDouble("longitude");
	}

	/**
	 * The newest orderBy sorts first, so stamping now makes this the default address.
	 */
	public void setOrderBy(Date orderBy) {
		put("orderBy", orderBy);
	}
}
