/*
 * Cloud model of a review, mapped to the class name "EngineerComment" and registered at startup.
 * content, grade, engineer, user and order go through put/get, so they travel with the object when
 * it is saved. phone, userName and date are ordinary Java fields; they hold nothing until their
 * setters run.
 */
package com.lanvora.gfxiong.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

/**
 * A review of an engineer. content and grade (1 good, 2 fair, 3 poor) are stored keys, as are
 * engineer, user and order.
 */
@AVClassName("EngineerComment")
public class EngineerComment extends AVObject {
	/**
	 * Plain fields filled from the comment list answer, only for display; never saved.
	 */
	private String phone;
	private String userName;
	private long date;

	public String getContent() {
		return getString("content");
	}

	public void setContent(String content) {
		put("content", content);
	}

	public int getGrade() {
		// Read from the stored "grade" key, so it reflects what was put or fetched, not any plain
		// field.
		return getInt("grade");
	}

	public void setGrade(int grade) {
		put("grade", grade);
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Creation time in epoch milliseconds.
	 */
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setEngineer(Engineer engineer) {
		// The engineer, user and order setters only write keys; nothing here reads them back.
		put("engineer", engineer);
	}

	public void setUser(AVUser user) {
		put("user", user);
	}

	public void setOrder(Order order) {
		put("order", order);
	}
}
