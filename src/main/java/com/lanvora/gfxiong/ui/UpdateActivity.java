/*
 * Runs a manual update check. A tap on the update image forces an Umeng update query, and the
 * listener shows either the update dialog or a toast that matches the returned status.
 */
package com.lanvora.gfxiong.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.ToastUtil;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * @describe 关于
 * 
 */
public class UpdateActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        mUpdate = (ImageView) findViewById(R.id.update);
        mUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 检查更新
            case R.id.update:
                checkUpdate();
                break;

            default:
                break;
        }

    }

    /**
     * @Desc: 检查更新
     */
    private void checkUpdate() {
        // Automatic popup is turned off, so the listener alone decides what is shown, including
        // the update dialog when the status is 0.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                case 0: // has update
                    UmengUpdateAgent.showUpdateDialog(UpdateActivity.this, updateInfo);
                    break;
                case 1: // has no update
                    Toast.makeText(UpdateActivity.this, "你的版本已是最新", Toast.LENGTH_SHORT).show();
                    break;
                case 2: // none wifi
                    Toast.makeText(UpdateActivity.this, "网络不太给力", Toast.LENGTH_SHORT).show();
                    break;
                case 3: // time out
                    Toast.makeText(UpdateActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
                    break;

                // Any status other than 0 to 3 shows a generic failure toast.
                default:
                    ToastUtil.show("更新失败");
                    break;
                }
            }
        });

        UmengUpdateAgent.forceUpdate(this);
        // This toast is shown once the check has been started; the listener reports the result
        // later.
        ToastUtil.show("正在检测新版本");

    }
}
