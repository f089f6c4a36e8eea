/*
 * Serves carousel pages in whichever mode the constructor chose. mBanners is non-null only after
 * the banner constructor, so getCount and instantiateItem both branch on it. In banner mode a page
 * is inflated, its image is loaded with the shared options, and a tap goes through followBanner to
 * WebActivity. In campaign mode the caller's ImageView itself is the page and only gets its image
 * loaded.
 */
package com.lanvora.gfxiong.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.ActivityShareItem;
import com.lanvora.gfxiong.model.Banner;
import com.lanvora.gfxiong.ui.WebActivity;
import com.lanvora.gfxiong.util.Utils;

import java.util.List;
import java.util.Map;

/**
 * Pages of an image carousel, in one of two modes:
 * home banners, where each page is inflated here and a tap follows the banner's link;
 * campaign images, where the caller hands in the ImageViews (and their click listeners) and
 * this adapter only loads each item's image into them.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Banner> mBanners;
	private List<ActivityShareItem> mShareItems;
	private List<ImageView> mImageViews;
	/**
	 * These options are shared by both modes. They show a placeholder while loading, cache in
	 * memory, honour EXIF rotation, and decode as RGB_565, which is 2 bytes per pixel against 4
	 * for ARGB_8888. Images are downsampled by powers of two.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.home_loading)
			.cacheInMemory(true)
			.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

	public ViewPagerAdapter(Context context, LayoutInflater inflater, List<Banner> banners) {
		mContext = context;
		mInflater = inflater;
		mBanners = banners;
	}

	/**
	 * views.get(i) shows items.get(i), so both lists must have the same size.
	 */
	public ViewPagerAdapter(List<ActivityShareItem> items, List<ImageView> views) {
		mShareItems = items;
		mImageViews = views;
	}

	@Override
	public int getCount() {
		// In campaign mode mShareItems must be non-null. Its size should equal the view list's
		// size, or instantiateItem will index past the shorter list.
		return mBanners != null ? mBanners.size() : mShareItems.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page;
		if (mBanners != null) {
			final Banner banner = mBanners.get(position);
			// The container supplies layout params, but attachToRoot is false because the page is
			// added once below, for both modes.
			page = mInflater.inflate(R.layout.item_banner_viewpager, container, false);
			ImageView image = (ImageView) page.findViewById(R.id.iv_banner_img);
			ImageLoader.getInstance().displayImage(banner.getImage(), image, mOptions);
			page.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// banner is final so the listener keeps the item of this page, not of whatever
					// position is built later.
					followBanner(banner);
				}
			});
		} else {
			ImageView image = mImageViews.get(position);
			ImageLoader.getInstance().displayImage(mShareItems.get(position).getImageUrl(), image, mOptions);
			// Returning the caller's ImageView keeps the click listener the caller set on it.
			page = image;
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Detaching is required in campaign mode: the same ImageView is added again when its
		// position returns, and adding a View that still has a parent throws.
		container.removeView((View) object);
	}

	/**
	 * A link with a userId parameter needs a logged-in user first. The link opens in WebActivity
	 * with the banner's title and share info, as a pushed link does.
	 */
	private void followBanner(Banner banner) {
		String url = banner.getUrl();
		// A banner without a link does nothing on tap.
		if (Utils.isEmpty(url)) {
			return;
		}
		// When the link carries a userId parameter, the tap stops if the login check returns
		// false. A link without that parameter opens straight away.
		Map<String, String> urlMap = Utils.splitUrl2Map(url);
		if (urlMap != null && urlMap.containsKey("userId")
				&& !Utils.checkUserAndGoToRegisterActivity(mContext)) {
			return;
		}
		Intent intent = new Intent(mContext, WebActivity.class);
		// These extra keys must match what WebActivity reads.
		intent.putExtra("fromBanner", true);
		intent.putExtra("nativetitle", banner.getNativeTitle());
		intent.putExtra("url", url);
		intent.putExtra("shareinfo", banner.getShareInfo());
		mContext.startActivity(intent);
	}
}
