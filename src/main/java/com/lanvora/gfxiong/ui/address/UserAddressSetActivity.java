/*
 * Shows the user's saved addresses in a list and lets the user pick one, check several for
 * deletion, or add a new one. Addresses come from the shared cache
 * KFXiongApplication.mAddressList, or from a server query when that cache is empty, and every
 * change is written back to that cache so other screens see it. Each address is wrapped in a
 * CheckItem whose check marks selection and whose flag controls checkbox visibility. The screen
 * has two modes: a set mode with the title bar visible (single selection) and a delete mode with
 * it invisible (toggle selection), and the title bar's visibility is the mode test used by back
 * and item taps. The launch extras fromLocation and fromMe decide which buttons show and whether
 * tapping an address reports it back to the caller.
 */
package com.lanvora.gfxiong.ui.address;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.UserAddressAdapter;
import com.lanvora.gfxiong.controller.UserAddressControl;
import com.lanvora.gfxiong.model.CheckItem;
import com.lanvora.gfxiong.model.UserAddress;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.widget.TitleBarLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserAddressSetActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	private TitleBarLayout mTitleBar;
	
	private TextView mEdit;
	
	private ListView mListView;
	
	private ScrollView mScrollView;
	
	/**
	 * After initData this may be the very object held in KFXiongApplication.mAddressList, so
	 * clearing or filling it also changes the cache.
	 */
	private List<UserAddress> mAddressList = new ArrayList<UserAddress>();
	
	/**
	 * Rebuilt on each delete to hold the checked addresses whose object ids are sent to the
	 * server.
	 */
	private List<UserAddress> mDeleteAddressList = new ArrayList<UserAddress>();
	
	/**
	 * One item per address in the same order, so a list position indexes both mAddressList and
	 * this list; rebuilt by initCheckItemList.
	 */
	private List<CheckItem> mCheckItemList = new ArrayList<CheckItem>();
	
	private TextView mAddAddress;
	
	private TextView mCommit;
	
	private TextView mDelete;
	
	private TextView mSelected;
	
	private ImageView mOk;
	//用来控制CheckBox的显示情况
	private boolean mControl;
	
	private UserAddressAdapter userAddressAdapter;
	
	private RelativeLayout mDeleteLayout;
	
	private ProgressDialog mProgress;
	
	/**
	 * Launch extra "fromLocation"; hides the commit button.
	 */
	private boolean mFromLocation;
		
	/**
	 * Launch extra "fromMe"; shows the edit button, hides commit and lets edit mode show
	 * checkboxes.
	 */
	private boolean mFromMe;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useraddress_set);
	}
	
	@Override
	protected void initView() {
		if(getIntent() != null){
			mFromLocation = getIntent().getBooleanExtra("fromLocation",false);
			mFromMe = getIntent().getBooleanExtra("fromMe", false);
		}
		
		mTitleBar = (TitleBarLayout)findViewById(R.id.titlebar);
		
		mBack.setOnClickListener(this);
		
		mEdit = (TextView)findViewById(R.id.edit);
		mEdit.setOnClickListener(this);
		
		mDeleteLayout = (RelativeLayout)findViewById(R.id.deleteLayout);
		
		mOk = (ImageView)findViewById(R.id.ok);
		mOk.setOnClickListener(this);
		
		mDelete = (TextView)findViewById(R.id.delete);
		mDelete.setOnClickListener(this);
		
		mSelected = (TextView)findViewById(R.id.selected);

		mScrollView = (ScrollView)findViewById(R.id.scrollView);
		
		mListView = (ListView)findViewById(R.id.addressList);
		
		mAddAddress = (TextView)findViewById(R.id.addAddress);
		mAddAddress.setOnClickListener(this);
		
		mCommit = (TextView)findViewById(R.id.commit);
		mCommit.setOnClickListener(this);
		
		initData();
	}

	private void initData() {
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		
		// fromMe shows edit and hides commit; otherwise commit shows unless the screen was opened
		// for a location pick.
		if(mFromMe){
			mEdit.setVisibility(View.VISIBLE);
			mCommit.setVisibility(View.GONE);
		}else{
			if(mFromLocation){
				mCommit.setVisibility(View.GONE);
			}else{
				mCommit.setVisibility(View.VISIBLE);
			}
		}
		
		if(KFXiongApplication.mAddressList != null){
			mAddressList = KFXiongApplication.mAddressList;
		}
		
		// The server is queried only when no cached addresses exist. The dialog shown above is
		// dismissed only in initDataForAdapter, which a failed query also reaches (with no rows).
		if(mAddressList.size() == 0){
			// On failure mAddressList stays empty, but initDataForAdapter still runs so the dialog
			// closes and an empty list is shown.
			UserAddressControl.getUserAddressList(new FunctionCallback<HashMap<String, Object>>(){
				@Override
				public void done(HashMap<String, Object> map, AVException e) {
					if(Utils.noException(e)){
						mAddressList = ParseUtil.parseUserAddressList(map);
						KFXiongApplication.mAddressList = mAddressList;
					}
					initDataForAdapter();
				}});
		}else{
			initDataForAdapter();
		}
	}
	/**
	 * Builds the check items before the adapter that displays them; this is the single place the
	 * loading dialog from initData is dismissed.
	 */
	private void initDataForAdapter(){
		initCheckItemList();
		ProgressUtil.dismissDialog(mProgress);
		userAddressAdapter = new UserAddressAdapter(this,mCheckItemList);
		mListView.setAdapter(userAddressAdapter);
		mListView.setOnItemClickListener(this);
		mScrollView.smoothScrollTo(0, 0);
		
	}
	
	/**
	 * Every item starts unchecked with flag equal to mControl, so a rebuild drops any selection;
	 * e.g. three addresses after edit with mControl true give three unchecked items with
	 * checkboxes shown.
	 */
	private void initCheckItemList() {
		mCheckItemList.clear();
		if(mAddressList != null){
			for(int i = 0; i < mAddressList.size();i++){
				CheckItem checkItem = new CheckItem();
				checkItem.setObject(mAddressList.get(i));
				checkItem.setCheck(false);
				checkItem.setFlag(mControl);
				mCheckItemList.add(checkItem);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Visible title bar means set mode: store the list and leave with RESULT_CANCELED; in
		// delete mode back returns to set mode instead of leaving.
		if(mTitleBar.getVisibility() == View.VISIBLE){
			Intent intent = new Intent(this,OrderInfoActivity.class);
			KFXiongApplication.mAddressList = mAddressList;
			setResult(RESULT_CANCELED,intent);
			finish();
		}else{
			toSetView();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.commit:
			// Finishes without calling setResult, so the caller gets the activity's default
			// RESULT_CANCELED.
			KFXiongApplication.mAddressList = mAddressList;
			finish();
			break;
			
		case R.id.edit:
			// Only fromMe switches checkboxes on; other callers enter delete mode with the flags
			// they already have.
			if(mFromMe){
				mControl = true;
				initCheckItemList();
				notifyAdapter();
			}
			updateSelected();
			toDeleteView();
			break;
			
		case R.id.ok:
			toSetView();
			break;

		case R.id.delete:
			deleteAddress();
			break;
			
		case R.id.addAddress:
			Intent intent = new Intent(this,UserAddressAddActivity.class);
			KFXiongApplication.mAddressList = mAddressList;
			// The list is stored first so the add screen works on the current cache; request code
			// 26 is matched in onActivityResult.
			startActivityForResult(intent, 26);
			break;
			
		case R.id.back:
			onBackPressed();
			break;
			
		default:break;
		}
	}

	/**
	 * Unchecked addresses stay in mAddressList and checked ones are sent to the server by object
	 * id; the local list changes before the server replies and the reply only shows a toast on
	 * status 0. E.g. four addresses with two checked leave two shown, all unchecked, and the count
	 * reads zero.
	 */
	private void deleteAddress() {

		// The rebuild reads from mCheckItemList, not mAddressList, so clearing first keeps each
		// address once; with nothing checked every address is re-added in order.
		mAddressList.clear();
		mDeleteAddressList.clear();
		for(CheckItem item : mCheckItemList){
			if(item.getCheck()){
				mDeleteAddressList.add(((UserAddress)item.getObject()));
			}else{
				mAddressList.add(((UserAddress)item.getObject()));
			}
		}
		
		if(mDeleteAddressList.size() == 0){
			ToastUtil.show("请选中要删除的地址");
		}else{
			List<String> list = new ArrayList<String>();
			for(UserAddress item : mDeleteAddressList){
				list.add(item.getObjectId());
			}
			UserAddressControl.deleteUserAddress(list, new FunctionCallback<HashMap<String, Object>>(){
				@Override
				public void done(HashMap<String, Object> map, AVException e) {
					if(Utils.noException(e)){
						int status = ParseUtil.parseCommonInfo(map);
						if(status == 0){
							ToastUtil.show("已成功删除");
						}
					}
				}});
		}
		KFXiongApplication.mAddressList = mAddressList;
		
		// Rebuilding clears every check, so updateSelected below reports zero.
		initCheckItemList();
		
		notifyAdapter();
		updateSelected();
	}

	private void toDeleteView() {
		// The title bar is hidden, not removed, because its visibility is the mode flag read in
		// onBackPressed and onItemClick.
		mTitleBar.setVisibility(View.INVISIBLE);
		mAddAddress.setVisibility(View.GONE);
		mCommit.setVisibility(View.GONE);
		mDeleteLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Restores the set-mode buttons and checks only the first address; for fromMe it also hides
	 * checkboxes. With three items the first is checked and the other two unchecked; an empty list
	 * skips the loop.
	 */
	private void toSetView() {
		mDeleteLayout.setVisibility(View.GONE);
		mTitleBar.setVisibility(View.VISIBLE);
		mAddAddress.setVisibility(View.VISIBLE);
		if(mFromMe){
			mCommit.setVisibility(View.GONE);
		}else{
			mCommit.setVisibility(View.VISIBLE);
		}
		for(int i = 0; i < mCheckItemList.size();i++){
			if(i == 0){
				mCheckItemList.get(i).setCheck(true);
			}else{
				mCheckItemList.get(i).setCheck(false);
			}
			if(mFromMe){
				mControl = false;
				mCheckItemList.get(i).setFlag(mControl);
			}
		}
		notifyAdapter();
	}
	
	/**
	 * Creates the adapter if the list has not been loaded yet, otherwise just redraws it.
	 */
	private void notifyAdapter(){
		if(userAddressAdapter == null){
			userAddressAdapter = new UserAddressAdapter(this,mCheckItemList);
			mListView.setAdapter(userAddressAdapter);
		}else{
			userAddressAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 更新底部已选择的地址数目
	 */
	private void updateSelected(){
		int count = 0;
		for(CheckItem item : mCheckItemList){
			if(item.getCheck()){
				count++;
			}
		}
		mSelected.setText("已选择"+count+"个");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In location mode a tap sends the address to the server and returns it to the caller,
		// bypassing selection logic.
		if(getIntent().getBooleanExtra("fromLocation",false)){
			final UserAddress item = mAddressList.get(position);
			mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
			updateUserAddress(item);
		}else{
			// Set mode is single choice: clear all then check the tapped item; delete mode toggles
			// the tapped item and refreshes the count.
			if(mTitleBar.getVisibility()==View.VISIBLE){
				for(int i = 0;i<mCheckItemList.size();i++){
					mCheckItemList.get(i).setCheck(false);
				}
				mCheckItemList.get(position).setCheck(true);
			}else{
				if(mCheckItemList.get(position).getCheck()){
					mCheckItemList.get(position).setCheck(false);
				}else{
					mCheckItemList.get(position).setCheck(true);
				}
				updateSelected();
			}
			notifyAdapter();
		}
		
	}

	private void updateUserAddress(final UserAddress item) {
		UserAddressControl.updateUserAddress(item.getObjectId(), new FunctionCallback<HashMap<String, Object>>(){
			@Override
			public void done(HashMap<String, Object> map, AVException e) {
				// Dismissed before the status check so the dialog closes on errors too; only
				// status 0 returns the address.
				ProgressUtil.dismissDialog(mProgress);
				if(Utils.noException(e)){
					LogUtil.d("zhe", "map:"+map.toString());
					int status = ParseUtil.parseCommonInfo(map);
					if(status == 0){
						gotoEngineerList(item);
					}
				}
			}});
		
	}

	//为城市的选择更新所在地
	private void gotoEngineerList(UserAddress item) {
		// Result extras carry the chosen address's id, name, detail and coordinates back with
		// RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra("id",item.getObjectId());
		intent.putExtra("address", item.getName());
		intent.putExtra("addressDetail", item.getDetail());
		intent.putExtra("longitude", item.getLongitude());
		intent.putExtra("latitude", item.getLatitude());
		setResult(RESULT_OK,intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The add screen updates the shared cache, so the list is reloaded from it; this relies on
		// userAddressAdapter already existing.
		if(requestCode == 26 && resultCode == RESULT_OK){
			mAddressList = KFXiongApplication.mAddressList;
			initCheckItemList();
			userAddressAdapter.notifyDataSetChanged();
		}
	}
}
