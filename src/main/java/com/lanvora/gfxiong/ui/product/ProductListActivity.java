/*
 * Lists products fetched through ProductControl and opens either a product's detail screen or its
 * order screen. initView wires the views, logs the visit and calls initData. initData checks the
 * network, shows the list layout and starts findProductList. Its callback parses the result into
 * mProductDatas and binds a new ProductListAdapter, or shows the no-network layout when the result
 * is null. mProgress is shared by these steps and is dismissed on every path that ends a load.
 */
package com.lanvora.gfxiong.ui.product;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.ProductListAdapter;
import com.lanvora.gfxiong.controller.ProductControl;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivityNew;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.util.ZhugeRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductListActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{

	private Product mProduct;
	/**
	 * Replaced as a whole by each successful fetch; its positions match the adapter's rows, which
	 * onClick and onItemClick rely on.
	 */
	private List<Product> mProductDatas;
	private ProductListAdapter mProductListAdapter;
	private ListView mProductList;
	private ProgressDialog mProgress;

	private LinearLayout mLayoutProductList,mNoNetworkLayout;
	private TextView mAgain;
	
	/**
	 * Starts with an empty list until the first fetch replaces it.
	 */
	public ProductListActivity() {
		mProductDatas = new ArrayList<Product>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_productlist);
	}

	@Override
	protected void initView() {
		mBack.setOnClickListener(this);
		mTitle.setText(getString(R.string.product_list));
		
		MobclickAgent.onEvent(this, "statistics_product_list");
		HashMap<String, Object> map = new HashMap<String, Object>();
		ZhugeRequest.onEvent(this, "健康调理", map);
		
		mLayoutProductList = (LinearLayout)findViewById(R.id.layout_product_list);
		mNoNetworkLayout = (LinearLayout)findViewById(R.id.no_network);
		
		mProductList = (ListView)findViewById(R.id.product_lv);
		mProductList.setOnItemClickListener(this);
		
		mAgain = (TextView)mNoNetworkLayout.findViewById(R.id.btn_try_again);
		mAgain.setOnClickListener(this);

		// Passing true when the network is up makes initData open the loading dialog itself; when
		// the network is down, initData shows the no-network layout and the flag has no effect.
		initData(Utils.isNetWorkAvailable(this));
	}
	
	/**
	 * fromMainFlag only decides whether this call opens the loading dialog; the retry button opens
	 * its own dialog and passes false, so no second one appears.
	 */
	public void initData(boolean fromMainFlag) {
		if(Utils.isNetWorkAvailable(this)) {
			if(fromMainFlag) {
				mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
			}
			mProductDatas.clear();
			mLayoutProductList.setVisibility(View.VISIBLE);
			mNoNetworkLayout.setVisibility(View.GONE);
			findProductList();
		} else {
			showNoNetworkLayout();
		}
	}
	
	private void showNoNetworkLayout() {
		ProgressUtil.dismissDialog(mProgress);
		mLayoutProductList.setVisibility(View.GONE);
		mNoNetworkLayout.setVisibility(View.VISIBLE);
	}
	
	private void findProductList() {
		// baseIntentMap supplies the query parameters; without it no request is made and an error
		// toast is shown.
		if(baseIntentMap == null) {
			ProgressUtil.dismissDialog(mProgress);
			ToastUtil.show("参数错误");
		} else {
			ProductControl.getProductList(baseIntentMap, new FunctionCallback<HashMap<String, Object>>() {

				@Override
				public void done(HashMap<String, Object> result, AVException e) {
					if(result != null) {
						// The result is parsed only when Utils.noException returns true.
						// Otherwise the dialog is dismissed and nothing else changes.
						if(Utils.noException(e)) {
							System.out.println("json:"+result.toString());
							// The parsed list replaces mProductDatas, and the adapter is rebuilt
							// only when that list has items; an empty one only ends the loading.
							mProductDatas = ParseUtil.getProductList(result);
							if(mProductDatas != null && !mProductDatas.isEmpty()) {
								initAdapter();
							} else {
								ProgressUtil.dismissDialog(mProgress);
							}
						} else {
							ProgressUtil.dismissDialog(mProgress);
						}
					} else {
						// A null result is treated as a network failure and brings up the
						// no-network layout with its retry button.
						ProgressUtil.dismissDialog(mProgress);
						showNoNetworkLayout();
					}
				}
				
			});
		}
	}
	
	private void initAdapter() {
		ProgressUtil.dismissDialog(mProgress);
		// A new adapter is built over the current list on each load, and it reports its quick
		// buttons back to this activity's onClick.
		mProductListAdapter = new ProductListAdapter(this, mProductDatas);
		mProductListAdapter.setOnClickListener(this);
		mProductList.setAdapter(mProductListAdapter);
		mProductListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quick:
			if (Utils.checkUserAndGoToRegisterActivity(this)) {
				// Each quick button's tag text is parsed back to a row position, which indexes
				// mProductDatas.
				int position = Integer.valueOf(v.getTag().toString());
				mProduct = mProductDatas.get(position);
				gotoOrderInfoActivity();
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.btn_try_again:
			if (Utils.isNetWorkAvailable(this)) {
				mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
				initData(false);
			} else {
				// With no network, the no-network layout stays and only a leftover dialog is
				// dismissed.
				ProgressUtil.dismissDialog(mProgress);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mProduct = mProductDatas.get(position);
		// ProductDetailActivityNew rebuilds the product from this bundle with Product.fromBundle.
		Bundle bundle = mProduct.toBundle();
		gotoProductDetailActivity(bundle);
		
	}
	
	private void gotoOrderInfoActivity() {
		ProgressUtil.dismissDialog(mProgress);
		Intent intent = new Intent();
		intent.setClass(this, OrderInfoActivityNew.class);
		// Unlike the detail screen's order path, no options or engineerId are sent.
		intent.putExtra("productId", mProduct.getObjectId());
		
		intent.putIntegerArrayListExtra("productPrice",mProduct.getGradedPrice());
		intent.putExtra("productFlag", true);
		startActivity(intent);
	}
	private void gotoProductDetailActivity(Bundle bundle) {
		Intent intent = new Intent(this, ProductDetailActivityNew.class);
		intent.putExtras(bundle);
		// No engineerId is put, so the detail screen passes null on to the order screen.
		intent.putExtra("options", mProduct.getOptions());
		intent.putExtra("productFlag", true);
		startActivity(intent);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A dialog still showing when its activity is destroyed would leak its window, so it is
		// closed here.
		if(mProgress != null && mProgress.isShowing()) {
			ProgressUtil.dismissDialog(mProgress);
		}
	}
}
