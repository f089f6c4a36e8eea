/*
 * Filled by setters while an order info answer is parsed. engineer, product and time have setters
 * only, so they are written but not read through this class. Screens read the price info, address,
 * comment and coupon title.
 */
package com.lanvora.gfxiong.model;

/**
 * The parsed "getOrderInfo" answer: engineer, product, prices, address, appoint time (the
 * server's raw number), the user's comment (content, grade) and the coupon title ("" for none).
 */
public class OrderDetail {
	private Engineer engineer;
	private Product product;
	private OrderPriceInfo orderInfo;
	private AddressInfomation addressInfo;
	/**
	 * Boxed, so it stays null when the answer carries no time.
	 */
	private Long time;
	private String content;
	/**
	 * Defaults to 0, which is none of the review grades 1 to 3, so 0 means no grade was set.
	 */
	private int grade;
	private String title;

	public void setEngineer(Engineer engineer) {
		this.engineer = engineer;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public OrderPriceInfo getOrderInfo() {
		return orderInfo;
	}

	public void setOrderInfo(OrderPriceInfo orderInfo) {
		this.orderInfo = orderInfo;
	}

	public AddressInfomation getAddressInfo() {
		return addressInfo;
	}

	public void setAddressInfo(AddressInfomation addressInfo) {
		this.addressInfo = addressInfo;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
