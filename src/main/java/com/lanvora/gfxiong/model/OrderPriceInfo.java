/*
 * Plain holder for the prices of one order. Each field is read and written through its own getter
 * and setter, with no checks and no derived values, so whoever fills the object must keep full,
 * pay, onSale and result consistent. Because the class is Serializable, the three maps and the
 * list must hold only serializable values for the object to pass through an Intent.
 */
package com.lanvora.gfxiong.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The price part of an order quote or order detail. Serializable so it travels as the
 * "orderPriceInfo" Intent extra.
 * full: total before discounts; pay: unit price times multiplier; price: unit price; onSale:
 * amount after deductions; result: amount still to pay (0 means no payment step). cost, extra and
 * card map row names to amounts; sign lists the names shown as deductions.
 */
public class OrderPriceInfo implements Serializable {
	private int state;
	private double full;
	private double result;
	private double pay;
	private double price;
	/**
	 * multiplier is an int count. It stays 0 until set, as do the doubles, so an unfilled object
	 * reads as all-zero prices.
	 */
	private int multiplier;
	/**
	 * Values are typed Object, so readers turn them to text themselves, for example with toString
	 * when building display rows.
	 */
	private HashMap<String, Object> cost;
	private HashMap<String, Object> extra;
	private double onSale;
	private String confirmMessage;
	private ArrayList<String> sign;
	private HashMap<String, Object> card;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public double getFull() {
		return full;
	}

	public void setFull(double full) {
		this.full = full;
	}

	public double getResult() {
		return result;
	}

	public void setResult(double result) {
		this.result = result;
	}

	public double getPay() {
		return pay;
	}

	public void setPay(double pay) {
		this.pay = pay;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public HashMap<String, Object> getCost() {
		return cost;
	}

	public void setCost(HashMap<String, Object> cost) {
		this.cost = cost;
	}

	public HashMap<String, Object> getExtra() {
		return extra;
	}

	public void setExtra(HashMap<String, Object> extra) {
		this.extra = extra;
	}

	public double getOnSale() {
		return onSale;
	}

	public void setOnSale(double onSale) {
		this.onSale = onSale;
	}

	public String getConfirmMessage() {
		return confirmMessage;
	}

	public void setConfirmMessage(String confirmMessage) {
		this.confirmMessage = confirmMessage;
	}

	public ArrayList<String> getSign() {
		return sign;
	}

	public void setSign(ArrayList<String> sign) {
		this.sign = sign;
	}

	public HashMap<String, Object> getCard() {
		return card;
	}

	public void setCard(HashMap<String, Object> card) {
		this.card = card;
	}

	/**
	 * Each field, map and list is printed through string concatenation, so a null collection shows
	 * as the word null.
	 */
	@Override
	public String toString() {
		return "OrderPriceInfo{" +
				"state=" + state +
				", full=" + full +
				", result=" + result +
				", pay=" + pay +
				", price=" + price +
				", multiplier=" + multiplier +
				", cost=" + cost +
				", extra=" + extra +
				", onSale=" + onSale +
				", confirmMessage='" + confirmMessage + '\'' +
				", sign=" + sign +
				", card=" + card +
				'}';
	}
}
