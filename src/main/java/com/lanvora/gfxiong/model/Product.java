/*
 * Maps a stored "Product" record onto typed getters and setters, most of which read and write one
 * keyed field of the AVObject, so a changed key string points at a different stored field. The
 * three image getters first return a locally set URL override and otherwise fall back to the URL
 * of the stored file. Graded prices and available grades live in plain fields instead of keyed
 * data. toBundle and fromBundle copy a subset of fields to and from an Android Bundle, and
 * switchLevelStr turns a level number into display text.
 */
package com.lanvora.gfxiong.model;

import android.content.Context;
import android.os.Bundle;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The annotation binds this subclass to the stored class named Product, and Serializable lets a
 * whole instance travel as one intent extra.
 */
@AVClassName("Product")
public class Product extends AVObject implements Serializable {

    /**
     * 能力最低
     */
    public static final int ROLE_MANY = 1;
    /**
     * 能力居中
     */
    public static final int ROLE_ONE = 2;
    /**
     * 能力最高
     */
    public static final int ROLE_HIGH = 3;

    /**
     * 坐
     */
    public static final int POSE_SIT = 1;

    /**
     * 躺
     */
    public static final int POSE_LYING = 2;

    /**
     * Optional URL overrides for the three images, filled by the set...Url setters; while empty,
     * the matching getter falls back to the stored file.
     */
    private String titleImageUrl = "";
    private String imageUrl = "";
    private String head = "";

    public Product() {

    }

    public String getTitle() {
        return this.getString("title");
    }

    public void setTitle(String title) {
        this.put("title", title);
    }

    public int getPeriod() {
        return this.getInt("period");
    }

    public void setPeriod(int period) {
        this.put("period", period);
    }

    public int getPrice() {
        return this.getInt("price");
    }

    public void setPrice(int price) {
        this.put("price", price);
    }

    public Double getOriginalPrice() {
        return this.getDouble("originalPrice");
    }

    public void setOriginalPrice(Double originalPrice) {
        this.put("originalPrice", originalPrice);
    }

    public void setTitleImageUrl(String titleImage) {
        this.titleImageUrl = titleImage;
    }

    public String getTitleImage() {
        // The override wins whenever Utils.isEmpty reports it as non-empty, even if a titleImage
        // file is also stored.
        if (!Utils.isEmpty(this.titleImageUrl)) {
            return this.titleImageUrl;
        } else {
            String url = "";
            try {
                // Any exception while fetching the stored file or its URL is swallowed, and the
                // empty string is returned instead.
                url = this.getAVFile("titleImage").getUrl();
            } catch (Exception e) {
            }
            return url;
        }
    }

    public void setTitleImage(AVFile file) {
        this.put("titleImage", file);
    }

    public void setImageUrl(String image) {
        this.imageUrl = image;
    }

    /**
     * Same override-then-file lookup as getTitleImage, but using the image key.
     */
    public String getImage() {
        if (!Utils.isEmpty(this.imageUrl)) {
            return this.imageUrl;
        } else {
            String url = "";
            try {
                url = this.getAVFile("image").getUrl();
            } catch (Exception e) {
            }
            return url;
        }
    }

    public void setImage(AVFile file) {
        this.put("image", file);
    }

    public void setHeadUrl(String head) {
        this.head = head;
    }

    /**
     * Same lookup for the head key; there is no setter for a head file, only setHeadUrl for the
     * override.
     */
    public String getHead() {
        if (!Utils.isEmpty(this.head)) {
            return this.head;
        } else {
            String url = "";
            try {
                url = this.getAVFile("head").getUrl();
            } catch (Exception e) {
            }
            return url;
        }
    }

    public String getDescriptionUrl() {
        return this.getString("descriptionUrl");
    }

    public void setDescriptionUrl(String url) {
        this.put("descriptionUrl", url);
    }

    public void setMinMultiplier(int min) {
        this.put("minMultiplier", min);
    }

    public int getMinMultiplier() {
        return this.getInt("minMultiplier");
    }

    public void setMaxMultiplier(int max) {
        this.put("maxMultiplier", max);
    }

    public int getMaxMultiplier() {
        return this.getInt("maxMultiplier");
    }

    public void setReserveTime(int time) {
        this.put("reserveTime", time);
    }

    public int getReserveTime() {
        return this.getInt("reserveTime");
    }

    public void setRole(int role) {
        this.put("role", role);
    }

    public int getRole() {
        return this.getInt("role");
    }

    public void setPose(int pose) {
        this.put("pose", pose);
    }

    public int getPose() {
        return this.getInt("pose");
    }

    public void setOrderBy(int order) {
        this.put("orderBy", order);
    }

    public int getOrderBy() {
        return this.getInt("orderBy");
    }

    public ArrayList<HashMap<String, ?>> getOptions() {
        // Unchecked cast of the stored list: elements are assumed to be maps, and an element of
        // another type fails only where it is used.
        return (ArrayList) this.getList("options");
    }

    public void setOption(ArrayList<HashMap> options) {
        this.put("options", options);
    }

    /**
     * Kept as a plain field rather than keyed data. The getter hands back a fresh empty list when
     * the field is unset, so callers need no null check, but adding to that empty list stores
     * nothing.
     */
    private ArrayList<Integer> gradedPrice;

    public ArrayList<Integer> getGradedPrice() {
        return gradedPrice != null ? gradedPrice : new ArrayList<Integer>();
    }

    public void setGradedPrice(ArrayList<Integer> price) {
        this.gradedPrice = price;
    }

    /**
     * Same plain-field, empty-list-when-unset handling as gradedPrice.
     */
    private ArrayList<Integer> availableGrade;

    public ArrayList<Integer> getAvailableGrade() {
        return availableGrade != null ? availableGrade : new ArrayList<Integer>();
    }

    public void setAvailableGrade(ArrayList<Integer> availableGrade) {
        this.availableGrade = availableGrade;
    }

    public String getServiceContent() {
        return this.getString("serviceContent");
    }

    public void setServiceContent(String content) {
        this.put("serviceContent", content);
    }

    public String getForbiddenContent() {
        return this.getString("forbiddenContent");
    }

    public void setForbiddenContent(String content) {
        this.put("forbiddenContent", content);
    }

    public String getAttentionContent() {
        return this.getString("attentionContent");
    }

    public void setAttentionContent(String content) {
        this.put("attentionContent", content);
    }

    /**
     * Copies only the listed fields. Role, orderBy, reserveTime, options and the title and main
     * images are not carried, so a Product rebuilt by fromBundle returns defaults or empty values
     * for those. The head entry uses getHead, so either the override or the file URL travels as a
     * plain string.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("id", this.getObjectId());
        bundle.putString("title", this.getTitle());
        bundle.putDouble("originalPrice", this.getOriginalPrice());
        bundle.putInt("price", this.getPrice());
        bundle.putInt("period", this.getPeriod());
        bundle.putString("url", this.getDescriptionUrl());
        bundle.putString("head", this.getHead().toString());
        bundle.putString("serviceContent", getServiceContent());
        bundle.putString("forbiddenContent", getForbiddenContent());
        // This key is read back under the exact same spelling in fromBundle, so both places must
        // change together.
        bundle.putString("sattentionContent", getAttentionContent());
        bundle.putInt("minMultiplier", getMinMultiplier());
        bundle.putInt("maxMultiplier", getMaxMultiplier());
        bundle.putInt("pose", getPose());
        bundle.putIntegerArrayList("availableGrade", getAvailableGrade());
        // Stored under gradePrice; fromBundle reads the same key.
        bundle.putIntegerArrayList("gradePrice", getGradedPrice());
        return bundle;
    }

    /**
     * Expects a bundle written by toBundle. It sets the objectId so the result refers to the same
     * record, and the head string goes into the override field, so getHead returns it without any
     * stored file.
     */
    public static Product fromBundle(Bundle bundle) {
        Product product = new Product();
        product.setObjectId(bundle.getString("id"));
        product.setTitle(bundle.getString("title"));
        product.setOriginalPrice(bundle.getDouble("originalPrice"));
        product.setPrice(bundle.getInt("price"));
        product.setPeriod(bundle.getInt("period"));
        product.setDescriptionUrl(bundle.getString("url"));
        product.setHeadUrl(bundle.getString("head").toString());
        product.setServiceContent(bundle.getString("serviceContent"));
        product.setForbiddenContent(bundle.getString("forbiddenContent"));
        product.setAttentionContent(bundle.getString("sattentionContent"));
        product.setMinMultiplier(bundle.getInt("minMultiplier"));
        product.setMaxMultiplier(bundle.getInt("maxMultiplier"));
        product.setPose(bundle.getInt("pose"));
        product.setAvailableGrade(bundle.getIntegerArrayList("availableGrade"));
        product.setGradedPrice(bundle.getIntegerArrayList("gradePrice"));
        return product;
    }

    //能力级别等级对应文案
    public String switchLevelStr(Context context, int star) {
        String levelStr = "";
        // Star 0, and any value other than 1, 2 or 3, gives the level_normal string resource,
        // while 1 to 3 return fixed literals rather than resources. For example, star 2 gives 高级,
        // and star 7 falls through to default and gives level_normal.
        switch (star) {
            case 0:
                levelStr = context.getString(R.string.level_normal);
                break;
            case 1:
                levelStr = "中级";
                break;
            case 2:
                levelStr = "高级";
                break;
            case 3:
                levelStr = "特级";
                break;
            default:
                levelStr = context.getString(R.string.level_normal);
                break;
        }
        return levelStr;
    }
}
