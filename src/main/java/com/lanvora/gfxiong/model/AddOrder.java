/*
 * Snapshot of an order being renewed. Every field is set once in the constructor and only read
 * afterwards, so an instance never changes after it is built. The money fields are plain ints
 * stored exactly as passed in.
 */
package com.lanvora.gfxiong.model;

import java.util.Date;

/**
 * Summary of an order to renew: engineer name, product title and period, price, night fee,
 * contact and address. Built from the server's order map.
 */
public class AddOrder {
	private String orderId;
	private String name;
	private int multiplier;
	private String title;
	private int period;
	private Date startTime;
	private int price;
	private int nightMoney;
	private String contact;
	private String district;
	private String address;
	private String phone;

	/**
	 * Several parameters share a type: multiplier, period, price and nightMoney are ints, and most
	 * of the rest are Strings. Swapping two of them still compiles, so callers must keep this
	 * order exactly.
	 */
	public AddOrder(String orderId, String name, int multiplier, String title, int period, Date startTime,
			int price, int nightMoney, String contact, String district, String address, String phone) {
		this.orderId = orderId;
		this.name = name;
		this.multiplier = multiplier;
		this.title = title;
		this.period = period;
		this.startTime = startTime;
		this.price = price;
		this.nightMoney = nightMoney;
		this.contact = contact;
		this.district = district;
		this.address = address;
		this.phone = phone;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getName() {
		return name;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public String getTitle() {
		return title;
	}

	public int getPeriod() {
		return period;
	}

	public Date getStartTime() {
		return startTime;
	}

	public int getPrice() {
		return price;
	}

	public int getNightMoney() {
		return nightMoney;
	}

	public String getContact() {
		return contact;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}
}
