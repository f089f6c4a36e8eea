/*
 * Holder for one suggestion row in the address picker. title and district are shown in the row,
 * lat and lon are only written through setters here, and selected drives the tick mark.
 */
package com.lanvora.gfxiong.model;

/**
 * One nearby place suggested in the address picker, with the tick of the selected one.
 */
public class LocationAddress {
	private String title;
	private String district;
	private double lat;
	private double lon;
	/**
	 * Defaults to false, so every new suggestion starts unticked.
	 */
	private boolean selected;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
