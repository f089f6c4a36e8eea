/*
 * Plain pair of a slot's start time and state, filled by setters. state defaults to 0, which
 * neither time screen counts as free.
 */
package com.lanvora.gfxiong.model;

import java.util.Date;

/**
 * One time slot: its start and its state (the new time screen treats state > 0 as free, the old
 * one only 1).
 */
public class FreeTimeItem {
	private Date date;
	private int state;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
