/*
 * Plain holder for the content, icon, title, link and type of something to share, filled either by
 * the constructor or by setters. Serializable lets it travel as a single intent extra, while
 * toBundle and fromBundle copy the five fields under fixed keys, which must match on both sides.
 */
package com.lanvora.gfxiong.model;

import android.os.Bundle;

import java.io.Serializable;

public class ShareInfo implements Serializable{
	
	private String content;
	private String icon;
    private String title;
    private String url;
    private int type;

	public ShareInfo() {
	}
	
	public ShareInfo(String content, String icon, String title, String url, int type) {
        this.content = content;
        this.icon = icon;
        this.title = title;
        this.url = url;
        this.type = type;
    }

	public void setContent(String content) {
		this.content = content;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

    public void setType(int type) {
        this.type = type;
    }

	public String getContent() {
		return content;
	}

	public String getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

    public int getType() {
        return type;
    }

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("content", this.getContent());
		bundle.putString("icon", this.getIcon());
        bundle.putString("title", this.getTitle());
		bundle.putString("url", this.getUrl());
        bundle.putInt("type", this.getType());
		return bundle;
	}
	
	/**
	 * A missing string key comes back null and a missing type comes back 0, following Bundle
	 * defaults.
	 */
	public static ShareInfo fromBundle(Bundle bundle) {
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.setContent(bundle.getString("content"));
        shareInfo.setIcon(bundle.getString("icon"));
        shareInfo.setTitle(bundle.getString("title"));
        shareInfo.setUrl(bundle.getString("url"));
        shareInfo.setType(bundle.getInt("type"));
		return shareInfo;
	}

    /**
     * Used for logging; each string field is wrapped in quotes, so a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "ShareInfo{" +
                "content='" + content + '\'' +
                ", icon='" + icon + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", type=" + type +
                '}';
    }
}
