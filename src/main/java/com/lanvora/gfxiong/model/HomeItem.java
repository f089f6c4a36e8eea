/*
 * Mutable holder for one entry with display texts, an icon, text and background colors held as
 * strings, a link URL with its urlType, a native title, a channel and an optional ShareInfo.
 * urlType is a plain int that takes a UrlType code, 1 for web and 2 for native; no setter or
 * constructor checks that it is one of them.
 */
package com.lanvora.gfxiong.model;

public class HomeItem {
	private String title;
	private String desc;
	private String icon;
	private String url;
	private String color;
	private String bgColor;
	private String nativeTitle;
	private String channel;
	private int urlType;
	private ShareInfo shareInfo;

	/**
	 * The parameters follow field order: eight strings, then the int urlType, then shareInfo.
	 */
	public HomeItem(String title, String desc, String icon, String url, String color, String bgColor, String nativeTitle, String channel, int urlType, ShareInfo shareInfo) {
		super();
		this.title = title;
		this.desc = desc;
		this.icon = icon;
		this.url = url;
		this.color = color;
		this.bgColor = bgColor;
		this.nativeTitle = nativeTitle;
		this.channel = channel;
		this.urlType = urlType;
		this.shareInfo = shareInfo;
	}

	@Override
	public String toString() {
		return "HomeItem{" +
				"title='" + title + '\'' +
				", desc='" + desc + '\'' +
				", icon='" + icon + '\'' +
				", url='" + url + '\'' +
				", color='" + color + '\'' +
				", bgColor='" + bgColor + '\'' +
				", nativeTitle='" + nativeTitle + '\'' +
				", channel='" + channel + '\'' +
				", urlType=" + urlType +
				", shareInfo=" + shareInfo +
				'}';
	}

	/**
	 * Codes for the urlType field. setUrlType takes an int, so callers pass getValue();
	 * STATE_NATIVE, for example, gives 2.
	 */
	public enum UrlType {
		STATE_WEB(1), STATE_NATIVE(2);
		int value;

		UrlType(int i) {
			this.value = i;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Leaves the strings null and urlType 0, which matches no UrlType value.
	 */
	public HomeItem() {
	}

	public String getNativeTitle() {
		return nativeTitle;
	}

	public void setNativeTitle(String nativeTitle) {
		this.nativeTitle = nativeTitle;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public ShareInfo getShareInfo() {
		return shareInfo;
	}

	public void setShareInfo(ShareInfo shareInfo) {
		this.shareInfo = shareInfo;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public void setUrlType(int urlType) {
		this.urlType = urlType;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getIcon() {
		return icon;
	}

	public String getUrl() {
		return url;
	}

	public String getColor() {
		return color;
	}

	public String getBgColor() {
		return bgColor;
	}

	public int getUrlType() {
		return urlType;
	}


}
