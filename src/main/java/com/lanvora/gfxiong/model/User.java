/*
 * Typed read access to the user's stored "channel1" and "city" keys.
 */
package com.lanvora.gfxiong.model;

import com.avos.avoscloud.AVUser;

/**
 * The registered user from the "userRegister" answer, with the app's own keys.
 */
public class User extends AVUser {

	public String getChannel1() {
		return getString("channel1");
	}

	public String getCity() {
		return getString("city");
	}
}
