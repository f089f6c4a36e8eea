/*
 * Row of a price breakdown. name and price are fixed once built, while the preferential flag can
 * be changed afterwards. Keeping price as a String lets a row show wording where an amount would
 * otherwise go.
 */
package com.lanvora.gfxiong.model;

/**
 * One row of a price breakdown. price is text, either an amount or a note; preferential marks a
 * deduction.
 */
public class ExtraItem {
	private String name;
	private String price;
	private boolean preferential;

	public ExtraItem(String name, String price, boolean preferential) {
		this.name = name;
		this.price = price;
		this.preferential = preferential;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public boolean isPreferential() {
		return preferential;
	}

	public void setPreferential(boolean preferential) {
		this.preferential = preferential;
	}
}
