/*
 * Pairs any object with two independent boolean marks, check and flag, both false until set;
 * nothing here ties the marks to the wrapped object.
 */
package com.lanvora.gfxiong.model;

public class CheckItem {
	private Object object;
	private boolean check = false;
	private boolean flag = false;

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public boolean getCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
