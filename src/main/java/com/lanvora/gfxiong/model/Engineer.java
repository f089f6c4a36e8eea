/*
 * Maps the Engineer class of the AVObject store, exposing profile, rating, location and flag
 * columns. Three values are kept only in the instance: an override head URL, a distance and an
 * isDating flag. toBundle and fromBundle copy the stored fields and the resolved head URL through
 * an Android Bundle under matching keys. This lets an engineer be rebuilt without its head file,
 * because the rebuilt object holds the URL in the local field that getEngineerHead checks first.
 * switchStar maps a star level to the visibility and background of a grade badge.
 */
package com.lanvora.gfxiong.model;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.util.Utils;

@AVClassName("Engineer")
public class Engineer extends AVObject {
	/**
	 * Override head URL set by setHeadUrl. While it is empty, getEngineerHead falls back to the
	 * stored head file.
	 */
	private String url = "";
	/**
	 * Set by callers and never put into the object's data; it starts at 0.
	 */
	private float distance = 0;
    private boolean isDating = false;//订单时间是否有空
	public Engineer() {
		super();
	}

	public String getName() {
		return getString("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	public int getGender() {
		return getInt("gender");
	}

	public void setGender(int gender) {
		put("gender", gender);
	}

	public int getAge() {
		return getInt("age");
	}

	public void setAge(int age) {
		put("age", age);
	}

	public void setHead(AVFile head) {
		put("head", head);
	}

	/**
	 * Only sets the local url field; the stored head column is left unchanged.
	 */
	public void setHeadUrl(String headUrl) {
		url = headUrl;
	}

	public String getEngineerHead() {
		// The local URL wins over the head file, so an engineer rebuilt by fromBundle reports the
		// URL it was given.
		if (!Utils.isEmpty(url)) {
			return url;
		}

		String headUrl = "";
		try {
			// Any exception here, including one raised when no head file is set, is swallowed, and
			// the method returns the empty string.
			headUrl = this.getAVFile("head").getUrl();
		} catch (Exception e) {

		}

		return headUrl;
	}

	public int getOrderCount() {
		return getInt("orderCount");
	}

	public void setOrderCount(int orderCount) {
		put("orderCount", orderCount);
	}

	/**
	 * The rating level lives in the star column; toBundle uses the same star key.
	 */
	public int getLevel() {
		return getInt("star");
	}

	public void setLevel(int level) {
		put("star", level);
	}

	public String getPhone() {
		return getString("phone");
	}

	public void setPhone(String phone) {
		put("phone", phone);
	}

	public String getDescription() {
		return getString("desc");
	}

	public void setDescription(String description) {
		put("desc", description);
	}

	public void setLocation(AVGeoPoint location) {
		put("location", location);
	}

	public AVGeoPoint getLocation() {
		return this.getAVGeoPoint("location");
	}

	public void setDistance(float giveDistance) {
		this.distance = giveDistance;
	}

	public float getDistance() {
		return distance;
	}

	public void setMultiplier(int multiplier){
		put("multiplier",multiplier);
	}

	/**
	 * Stored as an int and widened to float on return, while setMultiplier takes an int.
	 */
	public float getMultiplier(){
		return getInt("multiplier");
	}

	public void setLocationDesc(String locationDesc) {
		put("locationDesc", locationDesc);
	}

	public String getLocationDesc() {
		return getString("locationDesc");
	}

	public void setServiceZone(String serviceZone) {
		put("serviceZone", serviceZone);
	}

	public String getServiceZone() {
		return getString("serviceZone");
	}

	public void setCertificationUrl(String certificationUrl) {
		put("certificationUrl", certificationUrl);
	}

	public String getCertificationUrl() {
		String url = "";
		try {
			url = getString("certificationUrl");
			if (!Utils.isEmpty(url)) {
				if (!url.startsWith("http://")) {
					url = "http://" + url;
				}
			}

		} catch (Exception e) {

		}

		return url;
	}

    public void setNewFlag(boolean isNew) {
        put("isNew", isNew);
    }

    public boolean getNewFlag() {
        return getBoolean("isNew");
    }

    public void setSaleFlag(boolean isRecommend) {
        put("isRecommend", isRecommend);
    }

    public boolean getSaleFlag() {
        return getBoolean("isRecommend");
    }

    /**
     * The head goes in as the resolved URL from getEngineerHead. Location, multiplier, distance
     * and isDating are not copied, so fromBundle cannot restore them.
     */
    public Bundle toBundle() {
		Bundle dataBundle = new Bundle();
		dataBundle.putString("id", getObjectId());
		dataBundle.putString("name", getName());
		dataBundle.putInt("gender", getGender());
		dataBundle.putInt("age", getAge());
		dataBundle.putString("head", getEngineerHead());
		dataBundle.putInt("orderCount", getOrderCount());
		dataBundle.putInt("star", getLevel());
		dataBundle.putString("phone", getPhone());
		dataBundle.putString("description", getDescription());
		dataBundle.putString("locationDesc", getLocationDesc());
		dataBundle.putString("serviceZone", getServiceZone());
		dataBundle.putString("certificationUrl", getCertificationUrl());
		dataBundle.putBoolean("newFlag", getNewFlag());
		dataBundle.putBoolean("isRecommend", getSaleFlag());
		return dataBundle;
	}

	public static Engineer fromBundle(Bundle bundle) {
		Engineer engineer = new Engineer();
		engineer.setObjectId(bundle.getString("id"));
		engineer.setName(bundle.getString("name"));
		engineer.setGender(bundle.getInt("gender"));
		engineer.setAge(bundle.getInt("age"));
		engineer.setHeadUrl(bundle.getString("head"));
		engineer.setOrderCount(bundle.getInt("orderCount"));
		engineer.setLevel(bundle.getInt("star"));
		engineer.setPhone(bundle.getString("phone"));
		engineer.setDescription(bundle.getString("description"));
		engineer.setLocationDesc(bundle.getString("locationDesc"));
		engineer.setServiceZone(bundle.getString("serviceZone"));
		engineer.setCertificationUrl(bundle.getString("certificationUrl"));
		engineer.setNewFlag(bundle.getBoolean("newFlag"));
		engineer.setSaleFlag(bundle.getBoolean("isRecommend"));
		return engineer;
	}
	/**
	 * Works from the star argument, not from this engineer's level. A star of 0 hides the layout,
	 * 1 to 3 show it with one of three backgrounds, and any other value leaves the layout as it
	 * was.
	 */
	public  void switchStar(int star,TextView grade_text,RelativeLayout grade_text_layout){

		switch (star) {
			case 0:
				grade_text_layout.setVisibility(View.GONE);
				break;
			case 1:
				grade_text_layout.setVisibility(View.VISIBLE);
				grade_text_layout.setBackgroundResource(R.drawable.zhongji);
				break;
			case 2:
				grade_text_layout.setVisibility(View.VISIBLE);
				grade_text_layout.setBackgroundResource(R.drawable.gaoji);
				break;
			case 3:
				grade_text_layout.setVisibility(View.VISIBLE);
				grade_text_layout.setBackgroundResource(R.drawable.teji);
				break;
		}
	}

    /**
     * Local flag set through setIsDating and never stored with the object.
     */
    public boolean isDating() {
        return isDating;
    }

    public void setIsDating(boolean isDating) {
        this.isDating = isDating;
    }
}
