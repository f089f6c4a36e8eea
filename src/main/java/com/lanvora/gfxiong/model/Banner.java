/*
 * Mutable holder for a banner entry: an image reference, a link URL, a native title and an
 * optional ShareInfo. Values come in through the all-fields constructor or the setters, and
 * toString prints all four for logging.
 */
package com.lanvora.gfxiong.model;

public class Banner {
	private String image;
	private String url;
	private String nativeTitle;
	private ShareInfo shareInfo;
	/**
	 * Leaves all four fields null until the setters fill them.
	 */
	public Banner() {
	}

	public Banner(String image, String url, String nativeTitle, ShareInfo shareInfo) {
		super();
		this.image = image;
		this.url = url;
		this.nativeTitle = nativeTitle;
		this.shareInfo = shareInfo;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setShareInfo(ShareInfo shareInfo) {
		this.shareInfo = shareInfo;
	}

	public String getImage() {
		return image;
	}

	public String getUrl() {
		return url;
	}

	public ShareInfo getShareInfo() {
		return shareInfo;
	}

	public String getNativeTitle() {
		return nativeTitle;
	}

	public void setNativeTitle(String nativeTitle) {
		this.nativeTitle = nativeTitle;
	}

	@Override
	public String toString() {
		return "Banner{" +
				"image='" + image + '\'' +
				", url='" + url + '\'' +
				", nativeTitle='" + nativeTitle + '\'' +
				", shareInfo=" + shareInfo +
				'}';
	}

}
