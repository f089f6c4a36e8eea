/*
 * Lets the user pick a city from the application's supported-city list and hands the choice back
 * to the caller. initView wires the back button and list, then initData takes the shared list,
 * marks the city equal to the saved city as selected and shows the located city. Tapping a row
 * clears every flag, marks that row, saves its name as the city in PSConfig and returns it through
 * setResult; the back button returns the saved city unchanged.
 */
package com.lanvora.gfxiong.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.CityListAdapter;
import com.lanvora.gfxiong.model.SupportCity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.Utils;

import java.util.List;

public class CityActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView mCityListView;
	private List<SupportCity> mCityList;
	private CityListAdapter mAdapter;
	private TextView mLocationCityText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);
	}

	@Override
	protected void initView() {
		mBack.setOnClickListener(this);
		mBack.setImageResource(R.drawable.icon_close);
		mBack.setPadding(20, 10, 10, 10);
		mTitle.setText("选择城市");

		mCityListView = (ListView) findViewById(R.id.listview_city);
		mCityListView.setOnItemClickListener(this);
		mLocationCityText = (TextView) findViewById(R.id.tv_location_city);

		initData();

	}

	private void initData() {
		if (!Utils.listIsEmpty(KFXiongApplication.mSupportCities)) {
			// Plain assignment shares the application's list, so the selected flags set here stay
			// on those objects after this screen closes.
			mCityList = KFXiongApplication.mSupportCities;
			setSelectedCity();
		}
		// When the supported list is empty, mCityList stays null and the adapter is built with
		// null.
		switchSupportCity();

		mAdapter = new CityListAdapter(this, mCityList);
		mCityListView.setAdapter(mAdapter);

	}

	private void switchSupportCity() {
		if (mCityList == null || mCityList.isEmpty()) {
			return;
		}
		for (SupportCity city : mCityList) {
			// A substring test: a location string "Hangzhou City" matches the supported name
			// "Hangzhou"; if several names match, the last one in the list is shown.
			if (PSConfig.getInstance(this).getLocationCity()
					.contains(city.getName())) {
				mLocationCityText.setText(city.getName());
			}
		}

	}

	private void setSelectedCity() {
		for (SupportCity city : mCityList) {
			// Exact equality here, unlike the substring match used for the located city.
			if (city.getName()
					.equals(PSConfig.getInstance(this).getCity())) {
				city.setSelected(true);
			}
		}
	}

	private void resetSelectedCity() {
		for (SupportCity city : mCityList) {
			city.setSelected(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			gobackMainActivity();
			break;
		default:
			break;
		}
	}

	private void gobackMainActivity() {
		Intent intent = new Intent();
		// The caller reads the result under the key "city"; finish comes before
		// overridePendingTransition so the close uses the slide-down animation.
		intent.putExtra("city", PSConfig.getInstance(this).getCity());
		this.setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.layout_no_anim,
				R.anim.timelayout_down);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clearing every flag first keeps at most one city selected.
		resetSelectedCity();
		mCityList.get(position).setSelected(true);

		PSConfig.getInstance(this).setCity(mCityList.get(position).getName());

		mAdapter.notifyDataSetChanged();
		gobackMainActivity();

	}
}
