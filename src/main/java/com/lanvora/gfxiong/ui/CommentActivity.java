/*
 * Collects a text review and a three-level grade for one order and submits it. initView reads the
 * order id from the intent, wires the grade buttons, the send button and the hint watcher, and
 * starts loading the order; when it arrives, initData fills in the engineer's name, gender icon
 * and head image, the product title and the appointment date. Sending needs non-empty text and a
 * loaded order, shows a progress dialog and posts the comment with the engineer id and grade; a
 * result code of 0 opens the order-success screen.
 */
package com.lanvora.gfxiong.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailSuccessActivity;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.HashMap;

public class CommentActivity extends BaseActivity implements View.OnClickListener {
	private TextView mTitle, mName, mDate;
	private ImageView mHead, mGender;
	private EditText mContent;
	private TextView mHigh, mMiddel, mLow, mCommentHint;
	private Button mSend;
	private Order mOrder;
	private DisplayImageOptions mOptions;
	private String mOrderId;
	private ProgressDialog mProgress;
	private int mGrade;

	/**
	 * Acts as a placeholder: the hint view is visible only while the field is empty.
	 */
	private TextWatcher commentWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// Only length 0 counts as empty, so a lone space already hides the hint.
			if (s.toString().length() == 0) {
				mCommentHint.setVisibility(View.VISIBLE);
			} else {
				mCommentHint.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

	}

	@Override
	protected void initView() {
		mOrderId = getIntent().getStringExtra("orderId");
		mBack.setOnClickListener(this);
		mHead = (ImageView) findViewById(R.id.comment_head);
		mName = (TextView) findViewById(R.id.comment_name);
		mTitle = (TextView) findViewById(R.id.comment_title);
		mDate = (TextView) findViewById(R.id.comment_date);
		mGender = (ImageView) findViewById(R.id.comment_engineerGender);
		mContent = (EditText) findViewById(R.id.comment_content);
		mContent.addTextChangedListener(commentWatcher);
		mHigh = (TextView) findViewById(R.id.comment_high);
		mHigh.setOnClickListener(this);
		// High starts selected, so an untouched form is sent with grade 1 even though mGrade is
		// still 0, because switchGrade reads the selection state.
		mHigh.setSelected(true);
		mMiddel = (TextView) findViewById(R.id.comment_middel);
		mMiddel.setOnClickListener(this);
		mLow = (TextView) findViewById(R.id.comment_low);
		mLow.setOnClickListener(this);

		mCommentHint = (TextView) findViewById(R.id.comment_hint);
		mSend = (Button) findViewById(R.id.btn_send_comment);
		mSend.setOnClickListener(this);

		// Head images show a default while loading, are cached in memory only and are decoded as
		// RGB_565 with power-of-two downsampling to save memory.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defult_head)
				.cacheOnDisc(false).cacheInMemory(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		// The load is asynchronous; the header views stay empty until the callback runs initData.
		getOrderById(mOrderId);

	}

	private void initData() {
		mName.setText(mOrder.getEngineer().getName());
		mTitle.setText(mOrder.getProduct().getTitle());
		mDate.setText(Utils.Date2StringNoHaveTime(mOrder.getAppointTime()));
		// Gender 1 gets the boy icon; every other value, including 0, gets the girl icon.
		if (mOrder.getEngineer().getGender() == 1) {
			mGender.setImageResource(R.drawable.item_engineer_boy);
		} else {
			mGender.setImageResource(R.drawable.item_engineer_girl);
		}
		ImageLoader.getInstance().displayImage(
				mOrder.getEngineer().getEngineerHead(), mHead, mOptions);

	}

	private void getOrderById(String orderId) {
		OrderControl.getInstance().getOrderById(orderId, new GetCallback<Order>() {
			@Override
			public void done(Order object, AVException e) {
				// On an error mOrder stays null, and the send button then refuses with a network
				// error toast.
				if (Utils.noException(e)) {
					mOrder = object;
					initData();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_high:
			// Grades map high to 1, middle to 2 and low to 3; resetGrade clears all three before
			// one is reselected, so exactly one stays selected.
			mGrade = 1;
			resetGrade();
			mHigh.setSelected(true);
			break;
		case R.id.comment_middel:
			mGrade = 2;
			resetGrade();
			mMiddel.setSelected(true);
			break;
		case R.id.comment_low:
			mGrade = 3;
			resetGrade();
			mLow.setSelected(true);
			break;
		case R.id.btn_send_comment:
			if (Utils.isEmpty(mContent.getText().toString())) {
				ToastUtil.show("评论不能为空");
				return;
			}
			// saveOrderComment reads mOrder, so nothing is sent until the order has loaded.
			if (mOrder == null) {
				ToastUtil.show(getString(R.string.error_network));
				return;
			}
			// The dialog is kept in a field so the save callback can dismiss it.
			mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
			saveOrderComment();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	private void saveOrderComment() {
		// The grade is recomputed from the selection state, not taken from the last click; the 0
		// fallback in switchGrade cannot occur because one grade is always selected.
		mGrade = switchGrade();
		OrderControl.getInstance().saveOrderComment(mOrderId, mOrder.getEngineer()
				.getObjectId(), mContent.getText().toString(), mGrade,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> object,
							AVException e) {
						// Dismissed first so the dialog closes whatever the outcome; on an error
						// or a nonzero result code the user stays on this screen with no further
						// message from here.
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							if (ParseUtil.parseCommonInfo(object) == 0) {
								gotoSuccessActivity();

							}
						}
					}
				});
	}

	/**
	 * This activity is not finished, so going back from the success screen returns to the
	 * filled-in form.
	 */
	private void gotoSuccessActivity() {
		ToastUtil.show(getString(R.string.comment_success));
		Intent intent = new Intent(this, OrderDetailSuccessActivity.class);
		intent.putExtra("orderId", mOrder.getObjectId());
		intent.putExtra("status", Order.STATE_COMPLETE);
		intent.putExtra("appointTime", mOrder.getAppointTime());
		intent.putExtra("engineer", mOrder.getEngineer().toBundle());
		intent.putExtra("product", mOrder.getProduct().toBundle());
		startActivity(intent);

	}

	private void resetGrade() {
		mHigh.setSelected(false);
		mMiddel.setSelected(false);
		mLow.setSelected(false);
	}

	/**
	 * Checked in the order high, middle, low; the first selected view decides the grade.
	 */
	private int switchGrade() {
		int grade = 0;
		if (mHigh.isSelected()) {
			grade = 1;
		} else if (mMiddel.isSelected()) {
			grade = 2;
		} else if (mLow.isSelected()) {
			grade = 3;
		}
		return grade;
	}
}
