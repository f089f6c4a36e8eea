/*
 * Receives WeChat callbacks through the Umeng social library's WXCallbackActivity and, as a share
 * listener, reports each share result in a toast.
 */
package com.lanvora.gfxiong.wxapi;

import com.lanvora.gfxiong.util.ToastUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信回调
 *
 */
public class WXEntryActivity extends WXCallbackActivity implements SocializeListeners.SnsPostListener {

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
		// Code 200 counts as success. Any other code is a failure, and -101 adds the
		// no-authorization note to the message.
		if (eCode == 200) {
			ToastUtil.show("分享成功");
		} else {
			String eMsg = "";
			if (eCode == -101) {
				eMsg = "没有授权";
			}
			ToastUtil.show("分享失败" + eMsg);
		}
	}

}
