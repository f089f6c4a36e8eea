/*
 * Mutable holder for an order's contact and address. It can be built empty and filled by setters,
 * or built all at once. Latitude and longitude are boxed, so they can be null while unknown.
 * toString prints every field for logging.
 */
package com.lanvora.gfxiong.model;

/**
 * Contact and address of an order. Sent as the "addressInfomation" parameter, where each getter
 * becomes a key (contact, detail, latitude, longitude, name, phone).
 */
public class AddressInfomation {
	private String phone;
	private String name;
	private String detail;
	private String contact;
	/**
	 * A null coordinate means unset; a caller that unboxes it to double while null gets a
	 * NullPointerException.
	 */
	private Double latitude;
	private Double longitude;

	public AddressInfomation() {
	}

	/**
	 * The first four parameters are all Strings in the order phone, name, detail, contact.
	 * Swapping any two still compiles, so callers must keep this order.
	 */
	public AddressInfomation(String phone, String name, String detail, String contact, Double latitude, Double longitude) {
		this.phone = phone;
		this.name = name;
		this.detail = detail;
		this.contact = contact;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "AddressInfomation{" +
				"phone='" + phone + '\'' +
				", name='" + name + '\'' +
				", detail='" + detail + '\'' +
				", contact='" + contact + '\'' +
				", latitude=" + latitude +
				", longitude=" + longitude +
				'}';
	}
}
