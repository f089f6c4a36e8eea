/*
 * Receives Xiaomi push callbacks. A pass-through message carries a JSON payload that is parsed
 * into a page URL, a native title and share data, which are then opened in WebActivity. Command
 * results are acted on only for registration, where the logged-in user's object id is set as the
 * push alias. Pages whose URL carries a userId parameter open only after the user check in Utils
 * passes.
 */
package com.lanvora.gfxiong.push;

import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.AVUser;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.model.ShareInfo;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.WebActivity;
import com.lanvora.gfxiong.util.Common;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: MiPushMessageReceiver
 * @Description: 小米push消息接收器
 */
public class MiPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        // Without a payload extra, the user sees a toast and nothing opens.
        if (!message.getExtra().containsKey("payload")) {
            ToastUtil.show("获取不到推送数据");
            return;
        }
        String messageBody = message.getExtra().get("payload");
        LogUtil.d("yu", "content==" + messageBody);
        try {
            // get and getString throw JSONException on a missing key, and the catch below only
            // prints it. So an absent url, nativeTitle, shareInfo or any of its five entries stops
            // the whole launch.
            JSONObject bodyObject = new JSONObject(messageBody);
            //推送的url
            String url = (String) bodyObject.get("url");
            //推送标题
            String nativeTitle = (String) bodyObject.get("nativeTitle");
            //推送分享数据
            JSONObject shareInfoObject = (JSONObject) bodyObject.get("shareInfo");
            ShareInfo item = new ShareInfo();
            item.setContent(shareInfoObject.getString("content"));
            item.setIcon(shareInfoObject.getString("icon"));
            item.setTitle(shareInfoObject.getString("title"));
            item.setUrl(shareInfoObject.getString("url"));
            // type arrives as a string and is parsed as a decimal integer, so "2" gives 2.
            item.setType(Integer.parseInt(shareInfoObject.getString("type")));
            Map<String,String> info2map = Utils.splitUrl2Map(url);
            // A userId query parameter marks a page tied to an account. It opens only when
            // checkUserAndGoToRegisterActivity returns true; otherwise nothing opens here.
            if (info2map != null && info2map.containsKey("userId")) {
                if (Utils.checkUserAndGoToRegisterActivity(KFXiongApplication.appContext)) {
                    gotoWebActivity(KFXiongApplication.appContext, nativeTitle, url, item);
                }
            } else {
                gotoWebActivity(KFXiongApplication.appContext, nativeTitle, url, item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the activity from the application context, which has no task of its own, so
     * FLAG_ACTIVITY_NEW_TASK is required for startActivity to succeed. The extra key names must
     * match the names WebActivity looks up.
     */
    private void gotoWebActivity(Context mContext, String nativeTitle, String url, ShareInfo item) {
        Intent i = new Intent(mContext, WebActivity.class);
        i.putExtra("fromBanner", true);
        i.putExtra("nativetitle", nativeTitle);
        i.putExtra("url", url);
        // ShareInfo goes in as a Serializable extra.
        i.putExtra("shareinfo", item);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();

        // Null arguments skip every branch.
        if (arguments != null) {
            if ("register".equals(command)) {
                if (arguments.size() == 1) {
                    // A logged-in user's objectId becomes the push alias; with no current user, no
                    // alias is set.
                    if (AVUser.getCurrentUser() != null) {
                        MiPushClient.setAlias(Common.Application, AVUser.getCurrentUser().getObjectId(), null);
                    }
                }
            } else if ("set-alias".equals(command) || "unset-alias".equals(command)) {
                if (arguments.size() == 1) {
                    LogUtil.d("yu", "message==" + message.toString());
                }
            } else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command) || MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
                if (arguments.size() == 1) {

                }
            } else if ("accept-time".equals(command)) {
                if (arguments.size() == 2) {

                }
            }
        }
    }

    private void gotoMyOrder(Context mContext, String orderId) {
        Intent i = new Intent(mContext, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("from_push", true);
        i.putExtra("orderId", orderId);
        mContext.startActivity(i);
    }
}
