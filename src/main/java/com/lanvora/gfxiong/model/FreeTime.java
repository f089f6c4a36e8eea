/*
 * Cloud model of one schedule day, mapped to the class name "FreeTime" and registered at startup.
 * startTime, interval and slice are read from stored keys. freeTimeItems is a plain field that
 * holds whatever slots were last set on it, and it is null until then.
 */
package com.lanvora.gfxiong.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.Date;
import java.util.List;

/**
 * One day of an engineer's schedule. Stored keys: engineer, startTime, interval (minutes between
 * slots) and slice (the state of each slot).
 */
@AVClassName("FreeTime")
public class FreeTime extends AVObject {
	/**
	 * Plain field: the slots built from a cloud answer, never saved.
	 */
	private List<FreeTimeItem> freeTimeItems;

	public Date getStartTime() {
		return getDate("startTime");
	}

	public void setStartTime(Date startTime) {
		put("startTime", startTime);
	}

	public int getInterval() {
		return getInt("interval");
	}

	@SuppressWarnings("unchecked")
	public List<Integer> getSlice() {
		return getList("slice");
	}

	public List<FreeTimeItem> getFreeTimeItems() {
		return freeTimeItems;
	}

	public void setFreeTimeItems(List<FreeTimeItem> freeTimeItems) {
		this.freeTimeItems = freeTimeItems;
	}
}
