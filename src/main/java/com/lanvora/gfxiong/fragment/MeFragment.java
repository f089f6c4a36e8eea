/*
 * The "me" tab. It inflates its layout, makes this fragment the click listener of four rows, and
 * each click opens one screen. The address screen also receives fromMe=true. setMenuVisibility,
 * which the tab host switches, hides this fragment's view whenever the tab is not the current one.
 */
package com.lanvora.gfxiong.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.ui.UpdateActivity;
import com.lanvora.gfxiong.ui.address.UserAddressSetActivity;
import com.lanvora.gfxiong.ui.base.BaseFragment;
import com.lanvora.gfxiong.ui.charge.AccountBalanceActivity;
import com.lanvora.gfxiong.ui.coupon.MyCouponActivity;

/**
 * 类描述：主界面"我的"Fragment：余额、我的优惠券、我的地址、检查更新
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {
	private Activity mContext;

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity is captured here and used as the Intent context in onClick. A click can
		// only come after this view exists.
		mContext = getActivity();
		mView = inflater.inflate(R.layout.fragment_me, null);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Listeners are set here, after onCreateView has stored mView, so the lookups find the
		// inflated rows.
		mView.findViewById(R.id.vip).setOnClickListener(this);
		mView.findViewById(R.id.my_coupon).setOnClickListener(this);
		mView.findViewById(R.id.my_address).setOnClickListener(this);
		mView.findViewById(R.id.update).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vip:
			startActivity(new Intent(mContext, AccountBalanceActivity.class));
			break;
		case R.id.my_coupon:
			startActivity(new Intent(mContext, MyCouponActivity.class));
			break;
		case R.id.my_address:
			Intent intent = new Intent(mContext, UserAddressSetActivity.class);
			// Marks that the address screen was opened from this tab; what that changes is decided
			// by UserAddressSetActivity.
			intent.putExtra("fromMe", true);
			startActivity(intent);
			break;
		case R.id.update:
			startActivity(new Intent(mContext, UpdateActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// getView() is null before onCreateView runs.
		if (getView() != null) {
			// GONE rather than INVISIBLE, so a hidden tab also takes no layout space.
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}
}
