/*
 * Flat bean filled by setters while the engineer info answer is parsed. Many fields have setters
 * only, so they are written but not read through this class. The only logic is in
 * getCertificationUrl, which adds a missing scheme, and switchStar, which maps a level to a badge
 * drawable. productList starts as an empty list rather than null.
 */
package com.lanvora.gfxiong.model;

import android.widget.ImageView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * The flat "getEngineerInfo" answer. A plain holder, not an AVObject, because objectId, createdAt
 * and updatedAt are ordinary strings here.
 */
public class EngineerInfo {
	private String objectId;
	private String name;
	private int age;
	private int gender;
	private String city;
	private String phone;
	private String desc;
	private String locationDesc;
	private String serviceZone;
	private String certificationUrl;
	private String createdAt;
	private String updatedAt;
	/**
	 * grade and star are separate fields; only star has a getter and drives the badge and the
	 * graded prices.
	 */
	private int grade;
	private int star;
	private int status;
	private int orderBy;
	private int orderCount;
	private int serviceRadius;
	private int onlineStatus;
	private boolean isNew;
	private boolean isDelete;
	private Date onlineDate;
	private AVFile head;
	private AVGeoPoint location;
	/**
	 * commentCount and likeRate are kept as the server's text, so nothing here does arithmetic on
	 * them.
	 */
	private String commentCount;
	private String likeRate;
	/**
	 * Starts empty, so getProductList returns a usable list until setProductList replaces it, and
	 * a null argument there would undo that.
	 */
	private ArrayList<Product> productList = new ArrayList<Product>();

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAge(int age) {
		this.age = age;
	}

	/**
	 * 1 is male, anything else female.
	 */
	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getLocationDesc() {
		return locationDesc;
	}

	public void setLocationDesc(String locationDesc) {
		this.locationDesc = locationDesc;
	}

	public String getServiceZone() {
		return serviceZone;
	}

	public void setServiceZone(String serviceZone) {
		this.serviceZone = serviceZone;
	}

	/**
	 * "" when there is none; otherwise a URL, with "http://" added when the server gave none.
	 */
	public String getCertificationUrl() {
		if (!Utils.isEmpty(certificationUrl) && !certificationUrl.startsWith("http")) {
			return "http://" + certificationUrl;
		}
		return certificationUrl;
	}

	public void setCertificationUrl(String certificationUrl) {
		this.certificationUrl = certificationUrl;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	/**
	 * The level, 0 to 3; it also indexes the products' graded prices.
	 */
	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setOrderBy(int orderBy) {
		this.orderBy = orderBy;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}

	public void setServiceRadius(int serviceRadius) {
		this.serviceRadius = serviceRadius;
	}

	public void setOnlineStatus(int onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

	public boolean getIsNew() {
		return isNew;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setIsDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public void setOnlineDate(Date onlineDate) {
		this.onlineDate = onlineDate;
	}

	public AVFile getHead() {
		return head;
	}

	public void setHead(AVFile head) {
		this.head = head;
	}

	public AVGeoPoint getLocation() {
		return location;
	}

	public void setLocation(AVGeoPoint location) {
		this.location = location;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	public String getLikeRate() {
		return likeRate;
	}

	public void setLikeRate(String likeRate) {
		this.likeRate = likeRate;
	}

	public ArrayList<Product> getProductList() {
		return productList;
	}

	public void setProductList(ArrayList<Product> productList) {
		this.productList = productList;
	}

	/**
	 * Shows the level badge for star 0 to 3; any other value leaves the image as it was.
	 */
	public void switchStar(int star, ImageView level) {
		switch (star) {
			case 0:
				level.setImageResource(R.drawable.no_star);
				break;
			case 1:
				level.setImageResource(R.drawable.one_star);
				break;
			case 2:
				level.setImageResource(R.drawable.two_star);
				break;
			case 3:
				level.setImageResource(R.drawable.three_star);
				break;
			default:
				break;
		}
	}
}
