/*
 * Shows one product's detail screen from intent extras and leads on to ordering. onCreate opens a
 * loading dialog and posts IntentDatas to mHander. Because that handler is bound to the main
 * looper, the runnable runs on the main thread after onCreate returns. It reads the extras into
 * mProduct, mOptionsMap and the flags, then queues INIT_DATA_END, whose handling dismisses the
 * dialog and fills the views in initData. The commit button opens OrderInfoActivityNew with the
 * product's id, graded prices, options and engineer id. When mFromBaiDu is set, back goes through
 * gotoMainActivity instead of finishing.
 */
package com.lanvora.gfxiong.ui.product;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.CheckItem;
import com.lanvora.gfxiong.model.Option;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivityNew;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.util.ZhugeRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ProductDetailActivityNew extends BaseActivity implements View.OnClickListener{

    private ScrollView mScrollView;
    private ImageButton back_button;
    private ImageView mPoseImage;     //图片背景
    private ImageView mTitleImage;    //小图片
    private TextView mProductTitle,mServiceContent,mPeriod,mMin_multiplier;
    private Button mCommit;
    /**
     * mRemainFlag starts false and becomes true only when the back dialog's finish_dialog button
     * is pressed; from then on back goes straight to MainActivity.
     */
    private boolean mFromProduct,mFromBaiDu,mRemainFlag;

    private ProgressDialog mProgress;
    private DisplayImageOptions mImageOptions;
    private IntentDatas mIntentDataThread;
    private AlertDialog mDialog;

    private Product  mProduct;
    /**
     * Raw option maps from the "options" extra; getIntentDatas sets this to null when that extra
     * is absent, which initData allows for.
     */
    private List<HashMap<String, ?>> mOptionsMap = new ArrayList<HashMap<String, ?>>();
    private List<CheckItem> mDatas = new ArrayList<CheckItem>();
    /**
     * Option objects rebuilt from mOptionsMap in initData and sent as the "options" extra by
     * gotoOrderInfoActivity.
     */
    private List<Option> mOptions = new ArrayList<Option>();
    private String mEngineerId;

    private ViewStub zhongji_viewstub,gaoji_viewstub,teji_viewstub;

    /**
     * The three stubs in fixed order; initData fills them by position, so a product can show at
     * most three grades.
     */
    private ArrayList<ViewStub>starLayoutList;

    /**
     * Message code sent by IntentDatas once the extras are read; mHander reacts to no other code.
     */
    private final int INIT_DATA_END = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productof_detail);
        mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
        // mIntentDataThread is created in initView, which must already have run by this point;
        // posting defers reading the extras until after onCreate, while the loading dialog is on
        // screen.
        mHander.post(mIntentDataThread);

    }

    private Handler mHander = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INIT_DATA_END:
                    ProgressUtil.dismissDialog(mProgress);
                    // This message is queued only after getIntentDatas has run, so mProduct is set
                    // when initData reads it.
                    initData();
                    break;
            }
        }
    };

    @Override
    protected void initView() {
        // Options for the product head image: a placeholder while loading, memory cache only, and
        // RGB_565 with power-of-two downsampling to keep the bitmap small.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.defult_product)
                .cacheOnDisc(false)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        back_button = (ImageButton) findViewById(R.id.back_button);
        zhongji_viewstub = (ViewStub)findViewById(R.id.zhongji_viewstub);
        gaoji_viewstub = (ViewStub)findViewById(R.id.gaoji_viewstub);
        teji_viewstub = (ViewStub)findViewById(R.id.teji_viewstub);
        mPoseImage = (ImageView) findViewById(R.id.poseImage);
        mTitleImage = (ImageView) findViewById(R.id.productImage);
        mProductTitle = (TextView) findViewById(R.id.productTitle);
        mPeriod = (TextView) findViewById(R.id.period);
        mMin_multiplier = (TextView) findViewById(R.id.min_multiplier);
        mServiceContent  = (TextView) findViewById(R.id.serviceContent);
        mCommit = (Button) findViewById(R.id.commit);

        mCommit.setOnClickListener(this);
        back_button.setOnClickListener(this);
        starLayoutList = new ArrayList<>();
        starLayoutList.add(zhongji_viewstub);
        starLayoutList.add(gaoji_viewstub);
        starLayoutList.add(teji_viewstub);
        mIntentDataThread = new IntentDatas();
    }

    private void getIntentDatas() {
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            // Product.fromBundle reads the whole extras bundle, which ProductListActivity fills
            // from Product.toBundle.
            mProduct = Product.fromBundle(bundle);
            mOptionsMap = (List<HashMap<String, ?>>) getIntent().getSerializableExtra("options");
            mFromProduct = getIntent().getBooleanExtra("productFlag", false);
            mFromBaiDu = getIntent().getBooleanExtra("baiduFlag", false);
            // Null when the extra is absent, as when opened from ProductListActivity; the value is
            // passed unchanged to the order screen.
            mEngineerId = getIntent().getStringExtra("engineerId");
            // initStatistics reads mProduct, so it must come after fromBundle.
            initStatistics();
        }
    }

    private void initStatistics() {
        MobclickAgent.onEvent(this, "statistics_product_detail");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("objectId", mProduct.getObjectId());
        map.put("product", mProduct.getTitle());
        ZhugeRequest.onEvent(this, "项目详情", map);
    }

    private void initData() {
        ArrayList<Integer>  productLevel =  mProduct.getAvailableGrade();
        Collections.sort(productLevel);
        int lavelSize =   productLevel.size();
        ArrayList<Integer>  productPrice =  mProduct.getGradedPrice();
        // Prices are read at the index equal to the grade, not at i. Grade 3 reads
        // productPrice.get(3), the fourth entry, so the price list must hold more entries than the
        // highest grade. The list stays in grade order: sorting it would give a grade another
        // grade's price.
        LogUtil.d("yu", "level==" + productLevel.toString());
        LogUtil.d("yu", "price==" + productPrice.toString());
        int levelKey = 0;
        // Each grade takes the stub at its sorted position, not a stub tied to the grade. For
        // example, grades [3, 1] sort to [1, 3]: the zhongji stub shows grade 1 with
        // zhongji_image, the gaoji stub shows grade 3 with teji_image, and the teji stub stays
        // uninflated. A fourth grade would index past starLayoutList.
        for(int i=0; i<lavelSize; i++){
            levelKey = productLevel.get(i);
            ViewStub  viewStub = starLayoutList.get(i);
            // Grades other than 1, 2 and 3 leave their stub uninflated and show nothing.
            if(levelKey ==1 ){
                // A ViewStub can be inflated only once, so initData can fill the stubs only once
                // per activity instance.
                View view = viewStub.inflate();
                ImageView one_image = (ImageView) view.findViewById(R.id.layout_image);
                TextView  one_text = (TextView)view.findViewById(R.id.layout_text);
                one_image.setBackground(getResources().getDrawable(R.drawable.zhongji_image));
                // The label is grey, the price is in the accent colour and the currency unit is
                // grey; the three branches differ only in drawable and label.
                one_text.setText(Html.fromHtml("<font color=" + "#999999" + ">"
                        + "中级技师 " + "</font>" + " "
                        + "<font color=" + "'#06c1ae'" + ">"
                        + String.valueOf(productPrice.get(levelKey)) + "</font>" + " "
                        + "<font color=" + "#999999" + ">"
                        + "元" + "</font>"));
            }else if(levelKey ==2){
                View view = viewStub.inflate();
                ImageView two_image = (ImageView) view.findViewById(R.id.layout_image);
                TextView  two_text = (TextView)view.findViewById(R.id.layout_text);
                two_image.setBackground(getResources().getDrawable(R.drawable.gaoji_image));
                two_text.setText(Html.fromHtml("<font color=" + "#999999" + ">"
                        + "高级技师 " + "</font>" + " "
                        + "<font color=" + "'#06c1ae'" + ">"
                        + String.valueOf(productPrice.get(levelKey)) + "</font>" + " "
                        + "<font color=" + "#999999" + ">"
                        + "元" + "</font>"));
            }else if(levelKey ==3){
                View view = viewStub.inflate();
                ImageView three_image = (ImageView) view.findViewById(R.id.layout_image);
                TextView  three_text = (TextView)view.findViewById(R.id.layout_text);
                three_image.setBackground(getResources().getDrawable(R.drawable.teji_image));
                three_text.setText(Html.fromHtml("<font color=" + "#999999" + ">"
                        + "特级技师 " + "</font>" + " "
                        + "<font color=" + "'#06c1ae'" + ">"
                        + String.valueOf(productPrice.get(levelKey)) + "</font>" + " "
                        + "<font color=" + "#999999" + ">"
                        + "元" + "</font>"));
            }

        }
        // Any pose other than Product.POSE_SIT shows the wo drawable.
        if (mProduct.getPose() == Product.POSE_SIT) {
            mPoseImage.setImageResource(R.drawable.zuo);
        } else {
            mPoseImage.setImageResource(R.drawable.wo);
        }
        // With no head URL, the loader is not called and mTitleImage keeps what the layout gives
        // it.
        if (!Utils.isEmpty(mProduct.getHead())) {
            ImageLoader.getInstance().displayImage(mProduct.getHead(), mTitleImage, mImageOptions);
        }
        mProductTitle.setText(mProduct.getTitle());
        mPeriod.setText(mProduct.getPeriod() + "分钟"); // "分钟"
        mMin_multiplier.setText("(" + mProduct.getMinMultiplier() + "人起订)"); //起订
        // Cleared first so the list holds only the current map's options; a null map leaves it
        // empty, and commit then sends an empty list.
        mOptions.clear();
        if(mOptionsMap != null) {
            for(HashMap<String, ?> map : mOptionsMap) {
                mOptions.add(new Option(map));
            }
        }
        mServiceContent.setText(mProduct.getServiceContent());
        // Returns the scroll to the top once the content is filled in.
        mScrollView.smoothScrollTo(0,0);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                // The order screen opens only when checkUserAndGoToRegisterActivity returns true.
                if (Utils.checkUserAndGoToRegisterActivity(this)) {
                    gotoOrderInfoActivity();
                }
                break;
            case R.id.back_button:
                if (mFromBaiDu) { // 从百度跳转过来时，返回会先弹出返回百度的对话框提示
                    gotoMainActivity();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning true consumes the back key, so the default handling does not finish the
            // activity.
            if (keyCode == KeyEvent.KEYCODE_BACK && mFromBaiDu) { // 从百度跳转过来时，返回会先弹出返回百度的对话框提示
                gotoMainActivity();
                return true;
            }
        }
        // Other keys, and back when not opened from the link, keep the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first back press from the link shows the dialog; only after finish_dialog has been
     * pressed does back open MainActivity and close this screen.
     */
    private void gotoMainActivity() {
        if (!mRemainFlag) {
            initDialog();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void initDialog() {
        // Each call builds a new dialog and replaces mDialog.
        mDialog = new AlertDialog.Builder(this).create();
        mDialog.show();
        // The custom layout is set after show(), because AlertDialog installs its own content when
        // first shown and would replace a layout set earlier.
        mDialog.getWindow().setContentView(R.layout.layout_baidu_back);
        TextView finish = (TextView) mDialog.getWindow().findViewById(R.id.finish_dialog);
        finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting mRemainFlag makes the next back press skip the dialog and go to
                // MainActivity.
                if (mDialog.isShowing()) {
                    mRemainFlag = true;
                    mDialog.dismiss();
                }
            }
        });
        TextView baiduBack = (TextView) mDialog.getWindow().findViewById(R.id.baidu_back);
        baiduBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // baidu_back closes the dialog and finishes this activity without opening
                // MainActivity.
                mDialog.dismiss();
                finish();
            }
        });

    }

    /**
     * Posted on mHander, so it runs on the main thread, not a worker; it reads the extras and then
     * signals INIT_DATA_END.
     */
    private class IntentDatas implements Runnable {

        @Override
        public void run() {
            getIntentDatas();
            mHander.sendEmptyMessage(INIT_DATA_END);
        }

    }

    private void gotoOrderInfoActivity() {
        // Closes the loading dialog if it is still up before leaving.
        ProgressUtil.dismissDialog(mProgress);
        Intent intent = new Intent();
        intent.setClass(this, OrderInfoActivityNew.class);
        intent.putExtra("options", (Serializable)mOptions);
        intent.putExtra("productId", mProduct.getObjectId());
        // The full graded price list is sent, indexed by grade as in initData.
        intent.putIntegerArrayListExtra("productPrice",mProduct.getGradedPrice());
        intent.putExtra("productFlag", true);
        intent.putExtra("engineerId", mEngineerId);
        startActivity(intent);
    }

}
