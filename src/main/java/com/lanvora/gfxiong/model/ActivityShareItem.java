/*
 * Plain mutable holder for one campaign entry. Fields start null, or 0 for type, until their
 * setters run. ViewPagerAdapter's campaign mode loads getImageUrl into each page; the other fields
 * hold the target page and the share text, title and image.
 */
package com.lanvora.gfxiong.model;

/**
 * One campaign banner of the activity-share config: its image, the page it opens and what a
 * share of it sends.
 */
public class ActivityShareItem {
	private String title;
	private String icon;
	private String imageUrl;
	private String webUrl;
	private String shareUrl;
	private String shareImageUrl;
	private String shareContent;
	/**
	 * No value of type is interpreted in this class; it stays 0 until set.
	 */
	private int type;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public void setShareImageUrl(String shareImageUrl) {
		this.shareImageUrl = shareImageUrl;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
