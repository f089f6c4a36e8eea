/*
 * Runs the home tab: a list whose header holds two image tiles, plus an auto-scrolling banner
 * pager with one dot per banner. Loading starts from outside through getBanner, after
 * onViewCreated has set up the views. getBanner reads the city from PSConfig and requests banners.
 * Whatever that result is, it then requests the home list, and that list fills both the header
 * tiles (items 0 and 1) and the list rows. Every tap goes through distribute. It opens either a
 * web page or a native screen, chosen by the item's URL type, and first asks for a user when the
 * URL parameters contain userId.
 */
package com.lanvora.gfxiong.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.HomeUIAdapter;
import com.lanvora.gfxiong.adapter.ViewPagerAdapter;
import com.lanvora.gfxiong.controller.UIControl;
import com.lanvora.gfxiong.interfaces.ChangeCityListener;
import com.lanvora.gfxiong.model.Banner;
import com.lanvora.gfxiong.model.HomeItem;
import com.lanvora.gfxiong.ui.WebActivity;
import com.lanvora.gfxiong.ui.base.BaseFragment;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：主界面HomeFragment类
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Set from getActivity in onCreateView and used as the context for inflating, dialogs, image
	 * views and intents.
	 */
	private Activity mContext;

	private View mView;
	private final String TAG = "home";
	private ListView mListView;
	private HomeUIAdapter mHomeUIAdapter;
	/**
	 * Replaced by each parse result; the pager adapter and the indicator loop both read it, so
	 * page count and dot count match.
	 */
	private List<Banner> mBannerList = new ArrayList<Banner>();
	private DisplayImageOptions mOptions;
	/**
	 * Dots in page order, so onPageSelected can index this list directly with the page position.
	 */
	private List<ImageView> mIndicatorList = new ArrayList<ImageView>();
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * Backs the list rows, and its indices 0 and 1 also back the two header tiles and the clicks
	 * on them.
	 */
	private List<HomeItem> mHomeItemList = new ArrayList<HomeItem>();
	private AutoScrollViewPager mViewPagerBanner;
	private RelativeLayout mLayoutBanner;
	private ImageView mLayoutHomeOne;
	private ImageView mLayoutHomeTwo;
	/**
	 * Read again on every getBanner call and passed to both the banner and the home list requests.
	 */
	private String mCityName;
	private ChangeCityListener mChangeCityListener;
	/**
	 * Only created when getBanner runs with fromMain true; every path of the home list callback
	 * dismisses it.
	 */
	private ProgressDialog mProgress;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// Inflated with no parent; the fragment returns it as its root, and initView searches it
		// for the list and banner views.
		mView = inflater.inflate(R.layout.fragment_home, null);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();// 初始化控件和数据
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the rotation that onPause stops, so the banner only moves while the fragment is
		// resumed.
		mViewPagerBanner.startAutoScroll();
	}

	@Override
	public void onPause() {
		super.onPause();
		mViewPagerBanner.stopAutoScroll();
	}

	/**
	 * Must run before getBanner, because the request callbacks use the views found here.
	 */
	private void initView() {
		View headLayout = mContext.getLayoutInflater().inflate(
				R.layout.layout_homelist_head, null);
		mListView = (ListView) mView.findViewById(R.id.listview_home);
		// The header is added as not selectable, so tapping it fires no list item click; its two
		// tiles get this fragment as click listener instead.
		mListView.addHeaderView(headLayout, null, false);
		mViewPagerBanner = (AutoScrollViewPager) mView
				.findViewById(R.id.viewpager_banner);
		mLayoutBanner = (RelativeLayout) mView.findViewById(R.id.layout_banner);
		mLayoutHomeOne = (ImageView) headLayout
				.findViewById(R.id.layout_home_one);
		mLayoutHomeOne.setOnClickListener(this);
		mLayoutHomeTwo = (ImageView) headLayout
				.findViewById(R.id.layout_home_two);
		mLayoutHomeTwo.setOnClickListener(this);
		mViewPagerBanner.startAutoScroll();
		// Pages advance every 5000 ms, that is every five seconds.
		mViewPagerBanner.setInterval(5000);
		// Images are kept in memory cache only, decoded as RGB_565, downsampled by powers of two,
		// and show home_loading while they load.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.home_loading)
				.cacheOnDisc(false).cacheInMemory(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	/**
	 * 获取并解析轮播图数据，之后加载首页列表
	 */
	public void getBanner(boolean fromMain) {
		mCityName = PSConfig.getInstance(mContext).getCity();
		// With fromMain true a loading dialog appears and the three lists start empty; with false
		// the current lists stay until the callbacks replace them.
		if (fromMain) {
			mProgress = ProgressUtil.showDialog(mContext,
					getString(R.string.loading));
			mBannerList = new ArrayList<Banner>();
			mHomeItemList = new ArrayList<HomeItem>();
			mIndicatorList = new ArrayList<ImageView>();
		}
		UIControl.getInstance().getBanner(mCityName, new FunctionCallback<HashMap<String,Object>>() {

				@Override
				public void done(HashMap<String, Object> map,
					AVException e) {
					// A failed request, a null map or an empty parse result hides the banner area
					// with INVISIBLE, which keeps its space in the layout.
					if (Utils.noException(e) && map !=null) {
						mBannerList = ParseUtil.parseBanner(map);
						System.out.println("map==" + map.toString());
						if (mBannerList != null && !mBannerList.isEmpty()) {
							mLayoutBanner.setVisibility(View.VISIBLE);
							initViewPager();
						}else {
							mLayoutBanner.setVisibility(View.INVISIBLE);
						}
					}
					else{
						mLayoutBanner.setVisibility(View.INVISIBLE);
					}
					// The home list is requested on every path, after the banner result, so the
					// two requests run one after the other.
					getHomeList();
				}
		});

	}

	private void initViewPager() {
		// Built first, from the same mBannerList the adapter gets, so each page has a dot at the
		// same index.
		initIndicator();
		mViewPagerAdapter = new ViewPagerAdapter(mContext,
				mContext.getLayoutInflater(), mBannerList);
		mViewPagerBanner.setVisibility(View.VISIBLE);
		mViewPagerBanner.setAdapter(mViewPagerAdapter);
		// The limit equals the banner count, so with 4 banners all 4 pages stay created while the
		// user swipes.
		mViewPagerBanner.setOffscreenPageLimit(mBannerList.size());
		mViewPagerBanner.setOnPageChangeListener(new ViewPagerChanger());
		mViewPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Depends on mCityName having been set by getBanner.
	 */
	private void getHomeList() {

		// 获取首页列表数据
		UIControl.getInstance().getHomeList(mCityName, new FunctionCallback<HashMap<String,Object>>() {
			
			@Override
			public void done(HashMap<String, Object> map, AVException avExpt) {
				if (Utils.noException(avExpt)) {
					mHomeItemList = ParseUtil.parseHomeUI(map);
					// At least two items are needed, because items 0 and 1 fill the two header
					// images. With fewer the list is left as it is and only the dialog ends.
					if (!Utils.listIsEmpty(mHomeItemList)
							&& mHomeItemList.size() > 1) {
						initUIList();
					} else {
						ProgressUtil.dismissDialog(mProgress);
					}
				}
				else{
					ProgressUtil.dismissDialog(mProgress);
				}
			}
		});
	}

	/**
	 * Ends the dialog started by getBanner; indexing 0 and 1 relies on the caller's check for at
	 * least two items.
	 */
	private void initUIList() {
		ProgressUtil.dismissDialog(mProgress);
		ImageLoader.getInstance().displayImage(
				mHomeItemList.get(0).getIcon(), mLayoutHomeOne, mOptions);
		ImageLoader.getInstance().displayImage(
				mHomeItemList.get(1).getIcon(), mLayoutHomeTwo, mOptions);

		mHomeUIAdapter = new HomeUIAdapter(mContext.getLayoutInflater(),
				mHomeItemList);
		// Row clicks come back to onClick, which reads the row's tag as its index.
		mHomeUIAdapter.setOnClickListener(this);
		mListView.setVisibility(View.VISIBLE);
		mListView.setAdapter(mHomeUIAdapter);
		mHomeUIAdapter.notifyDataSetChanged();// 通知更新View
	}

	/**
	 * Empties the indicator container, then adds one 16x16 dot with a 10 px right margin per
	 * banner. The first dot gets indicator_p, the drawable onPageSelected gives the current page.
	 */
	private void initIndicator() {
		View view = mView.findViewById(R.id.layout_banner_indicator);// 获得线性布局
		((ViewGroup) view).removeAllViews();// 先全部清空
		for (int i = 0; i < mBannerList.size(); i++) {
			ImageView imageView = new ImageView(mContext);
			LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(
					16, 16);
			params_linear.setMargins(0, 0, 10, 0);
			imageView.setLayoutParams(params_linear);
			mIndicatorList.add(imageView);
			if (i == 0) {
				imageView
						.setBackgroundResource(R.drawable.indicator_p);
			} else {
				imageView
						.setBackgroundResource(R.drawable.indicator_n);
			}
			((ViewGroup) view).addView(imageView);
		}
		// With a single banner the dot row is GONE, since there is nothing to switch between.
		if (mBannerList.size() <= 1) {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_home_item:
			// The row's tag holds its index in mHomeItemList, turned into a string and then parsed
			// to an int.
			int position = Integer.valueOf(Utils.object2String(v.getTag()));
			distribute(position);
			break;
		case R.id.layout_home_one:
			// The tiles map to items 0 and 1, the same items whose icons initUIList loaded into
			// them.
			distribute(0);
			break;
		case R.id.layout_home_two:
			distribute(1);
			break;
		default:
			break;
		}
	}

	private void distribute(int position) {
		// A position past the end of the list does nothing.
		if (mHomeItemList != null && position < mHomeItemList.size()) {
			HomeItem item = mHomeItemList.get(position);
			System.out.println("item.getUrl()==" + item.getUrl());
			Map<String, String> urlMap = Utils.splitUrl2Map(item.getUrl());
			// URLs without a userId parameter open at once. With one, the target opens only when
			// checkUserAndGoToRegisterActivity returns true. URL types other than web and native
			// do nothing.
			if (urlMap == null || !urlMap.containsKey("userId")) {
				if (item.getUrlType() == HomeItem.UrlType.STATE_WEB.getValue()) {
					gotoWebActivity(item, false);
				} else if (item.getUrlType() == HomeItem.UrlType.STATE_NATIVE
						.getValue()) {
					String url = item.getUrl();
					// breakUrl derives an activity type from the URL, and switchActivity opens the
					// screen for it with the full URL.
					String activityType = Utils.breakUrl(url);
					Utils.switchActivity(mContext, activityType, url);
				}
			} else {
				if (Utils.checkUserAndGoToRegisterActivity(mContext)) {
					if (item.getUrlType() == HomeItem.UrlType.STATE_WEB
							.getValue()) {
						gotoWebActivity(item, false);
					} else if (item.getUrlType() == HomeItem.UrlType.STATE_NATIVE
							.getValue()) {
						String url = item.getUrl();
						String activityType = Utils.breakUrl(url);
						Utils.switchActivity(mContext, activityType, url);
					}
				}
			}
		}
	}

	/**
	 * 跳转到WebActivity
	 */
	private void gotoWebActivity(HomeItem item, boolean fromBanner) {
		Intent intent = new Intent(mContext, WebActivity.class);
		intent.putExtra("url", item.getUrl());
		// Every call shown here passes false.
		intent.putExtra("fromBanner", fromBanner);
		startActivity(intent);
	}

	class ViewPagerChanger implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Every dot is reset first, then the dot at the page index is marked, so exactly one
			// stays highlighted.
			for (int i = 0; i < mIndicatorList.size(); i++) {
					mIndicatorList.get(i).setBackgroundResource(
								R.drawable.indicator_n);
			}
			if (mIndicatorList != null && !mIndicatorList.isEmpty()) {
				mIndicatorList.get(position).setBackgroundResource(
						R.drawable.indicator_p);
			}
		}

	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// getView is null before the view exists. Otherwise the root is GONE whenever menu
		// visibility is false.
		if (getView() != null) {
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}

}
