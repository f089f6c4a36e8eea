/*
 * Registers or signs in a user by phone number after SMS or voice code verification. Tapping
 * register (or the keyboard's done action) checks the code, then looks up the phone number: an
 * unknown number gets a new account, and a known one is logged in and saved. Both paths use the
 * stored default password rather than anything the user types. One progress dialog stays open
 * across this chain of asynchronous callbacks, and each ending branch dismisses it. A shared
 * 60-second countdown keeps the send button disabled between code requests.
 */
package com.lanvora.gfxiong.ui.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.controller.UserControl;
import com.lanvora.gfxiong.model.User;
import com.lanvora.gfxiong.ui.DeclareActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.NetworkManager;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.HashMap;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText mUserName, mVerification;
    private Button mRegister, mSendVerification;
    /**
     * The phone number is captured here when a code is sent or registration starts, and later
     * callbacks read it; the password is never typed by the user but loaded in initView.
     */
    private String mUserNameTextStr, mPassWordTextStr, mVerificationTextStr;
    /**
     * One countdown is shared by the SMS and voice requests, so either request locks the same send
     * button.
     */
    private TimeCount time;
    /**
     * This dialog is created in registerUser and dismissed by whichever callback ends the chain.
     */
    private ProgressDialog mProgress;
    private LinearLayout mVoiceVerify;
    private TextView mDeclareText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
    }

    @Override
    protected void initView() {

        // The countdown runs for 60 seconds with one-second ticks, which drive the label in
        // TimeCount.onTick.
        time = new TimeCount(60000, 1000);

        mBack.setOnClickListener(this);

        mUserName = (EditText) findViewById(R.id.register_username);

        mVerification = (EditText) findViewById(R.id.register_validation);

        mRegister = (Button) findViewById(R.id.btn_register);
        mRegister.setOnClickListener(this);

        mSendVerification = (Button) findViewById(R.id.btn_send_verification);
        mSendVerification.setOnClickListener(this);

        mVoiceVerify = (LinearLayout) findViewById(R.id.register_voice_verify);
        mVoiceVerify.setOnClickListener(this);


        mVerification.setOnEditorActionListener(this);


        // The locally stored default password is preferred, and the online config parameter
        // "defaultPassword" is only the fallback when it is empty. Every account created or logged
        // in here uses this value.
        mPassWordTextStr = PSConfig.getInstance(this).getDefaultPassword();

        if (Utils.isEmpty(mPassWordTextStr)) {
            mPassWordTextStr = AVAnalytics.getConfigParams(this, "defaultPassword");
        }
        mDeclareText = (TextView) findViewById(R.id.declare);

        mDeclareText.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.declare:
                Intent intent = new Intent(this,DeclareActivity.class);
                // The declaration page is opened through DeclareActivity, with the page address
                // passed in the "id" extra and the screen title in "title".
                intent.putExtra("id","http://w.app.example/wx/relief/relief_declaration");
                intent.putExtra("title",getString(R.string.declare));
                startActivity(intent);
                break;
            case R.id.btn_send_verification:
                // A code is only requested when a network is available and the field holds a valid
                // phone number. Focus then moves to the code field so the user can type the code
                // right away.
                if (Utils.isNetWorkAvailable(this)) {
                    if (Utils.isPhoneNum(mUserName.getText().toString())) {
                        sendSmsVerification();
                        mVerification.setFocusable(true);
                        mVerification.requestFocus();
                    } else {
                        ToastUtil.show(getString(R.string.please_input_right_phone_num));
                    }
                }
                break;
            case R.id.register_voice_verify:
                sendVoiceVerification();
                break;
            case R.id.btn_register:
                // Registration is also reachable from the keyboard's done action in
                // onEditorAction, which performs the same network check first.
                if (Utils.isNetWorkAvailable(this)) {
                    registerUser();
                }
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    private void sendSmsVerification() {
        // The number is trimmed here, so the SMS request gets the same value that registerUser
        // later verifies against.
        mUserNameTextStr = mUserName.getText().toString().trim();
        ToastUtil.show(getResources().getString(R.string.send_smscode));
        // The countdown starts before the request is sent, so the send button locks even if the
        // request later fails. The voice option only appears after a first SMS attempt.
        time.start();
        sendSmsVerifyCode();
        mVoiceVerify.setVisibility(View.VISIBLE);
    }


    /**
     * 请求语音验证码
     */
    private void sendVoiceVerification() {
        // Unlike the SMS path, this reads the number untrimmed and only checks that it is not
        // empty, with no phone format check.
        mUserNameTextStr = mUserName.getText().toString();
        if (Utils.isEmpty(mUserNameTextStr)) {
            ToastUtil.show(getResources().getString(R.string.please_input_right_phone_num));
        } else {
            time.start();
            ToastUtil.show(getResources().getString(R.string.send_voicecode));
            // The voice code request runs on its own thread rather than on the UI thread.
            new SendVoiceVerifyCodeThread().start();
        }
    }

    private void sendSmsVerifyCode() {
        UserControl.sendGetSmsCode(mUserNameTextStr, "sms", new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> stringObjectHashMap, AVException e) {
                System.out.println("map==" + stringObjectHashMap);
                // On success the result map is handed to ParseUtil.parseCommonInfo. On error
                // nothing happens here, and the countdown keeps running.
                if (Utils.noException(e)) {
                    ParseUtil.parseCommonInfo(stringObjectHashMap);
                }
            }
        });
    }


    private void registerUser() {
        mUserNameTextStr = mUserName.getText().toString().trim();
        mVerificationTextStr = mVerification.getText().toString().trim();
        // The phone number is checked before the code, so an empty number is reported first even
        // when both fields are empty.
        if (Utils.isEmpty(mUserNameTextStr)) {
            ToastUtil.show(getResources().getString(R.string.please_input_right_phone_num));
        } else if (Utils.isEmpty(mVerificationTextStr)) {
            ToastUtil.show(getResources().getString(R.string.no_verification));
        } else {

            // The dialog opens before the asynchronous chain starts. Every failing branch below
            // dismisses it, as do the final callbacks in regUser and saveUser.
            mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
            UserControl.verifySmsCode(mUserNameTextStr, mVerificationTextStr, new FunctionCallback<HashMap<String, Object>>() {

                @Override
                public void done(HashMap<String, Object> stringObjectHashMap, AVException e) {
                    if (Utils.noException(e)) {
                        int status = ParseUtil.parseCommonInfo(stringObjectHashMap);
                        // A status of 0 from parseCommonInfo means the code was accepted, and only
                        // then does the chain go on to look up the user. Any other status or an
                        // exception ends the chain here.
                        if (status == 0) {
                            queryUser();
                        } else {
                            ProgressUtil.dismissDialog(mProgress);
                        }
                    } else {
                        ProgressUtil.dismissDialog(mProgress);
                    }
                }
            });

        }
    }

    private void queryUser() {
        // The lookup decides the path: no user with this number leads to account creation, and an
        // existing one leads to a login with the default password.
        UserControl.queryUser(mUserNameTextStr, new GetCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                if (Utils.noException(e)) {
                    if (avUser == null) {
                        regUser();
                    } else {
                        loginUser();
                    }
                } else {
                    ProgressUtil.dismissDialog(mProgress);
                }
            }
        });
    }

    private void regUser() {
        // This new user object is captured by the callback below, which reads its object id once
        // the save succeeds.
        AVUser avUser = new AVUser();


        String city = PSConfig.getInstance(this).getRegisterCity();
        // The account is created with the phone number as username, the default password and the
        // city kept by PSConfig.
        UserControl.reqUser(this, avUser, city, mUserNameTextStr, mPassWordTextStr, new SaveCallback() {
            @Override
            public void done(AVException e) {
                // The dialog closes before the outcome is checked, so it disappears on failure
                // too. The screen then stays open, so the user can retry.
                ProgressUtil.dismissDialog(mProgress);
                if (Utils.noException(e)) {
                    // The push alias and the analytics identity are both keyed on the new object
                    // id, and the phone number is attached as a "phone" attribute.
                    MiPushClient.setAlias(RegisterActivity.this, avUser.getObjectId(), null);
                    HashMap<String, Object> attributes = new HashMap<>();
                    attributes.put("phone", mUserNameTextStr);
                    ZhugeSDK.getInstance().identify(RegisterActivity.this, avUser.getObjectId(), attributes);
                    ToastUtil.show(getResources().getString(R.string.reg_seccess));
                    finish();
                }
            }
        });
    }

    private void userRegister() {
        String city = PSConfig.getInstance(this).getRegisterCity();
        UserControl.userRegister(mUserNameTextStr, city, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> stringObjectHashMap, AVException e) {
                System.out.println("stringObjectHashMap==" + stringObjectHashMap.toString());
                if (Utils.noException(e)) {
                    int status = (int) stringObjectHashMap.get("status");
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) stringObjectHashMap.get("data");

                    if (status == 0) {
                        boolean register = (boolean) hashMap.get("register");
                        if (register) {
                            HashMap<String, Object> userMap = (HashMap<String, Object>) hashMap.get("user");
                            User user = new User();
                            AVUtils.copyPropertiesFromMapToAVObject(userMap, user);
                            KFXiongApplication.appUser = user;

                            HashMap<String, Object> attributes = new HashMap<>();
                            attributes.put("phone", KFXiongApplication.appUser.getUsername());
                            ZhugeSDK.getInstance().identify(RegisterActivity.this, AVUser.getCurrentUser().getObjectId(), attributes);
                            MiPushClient.setAlias(RegisterActivity.this, KFXiongApplication.appUser.getObjectId(), null);


                            ToastUtil.show(getResources().getString(R.string.reg_seccess));
                            finish();
                        } else {
                            HashMap<String, Object> userMap = (HashMap<String, Object>) hashMap.get("user");
                            User user = new User();
                            AVUtils.copyPropertiesFromMapToAVObject(userMap, user);
                            KFXiongApplication.appUser = user;

                            System.out.println(" KFXiongApplication.appUser==" + KFXiongApplication.appUser.getChannel1());
                            System.out.println(" KFXiongApplication.appUser==" + KFXiongApplication.appUser.getCity());
                            System.out.println(" KFXiongApplication.appUser==" + KFXiongApplication.appUser.getMobilePhoneNumber());
                            System.out.println(" KFXiongApplication.appUser==" + KFXiongApplication.appUser.getUsername());
                            System.out.println(" KFXiongApplication.appUser==" + KFXiongApplication.appUser.getCreatedAt());


                            MiPushClient.setAlias(RegisterActivity.this, KFXiongApplication.appUser.getObjectId(), null);


                            ToastUtil.show(getResources().getString(R.string.welcome_back));
                            finish();
                        }
                        ProgressUtil.dismissDialog(mProgress);
                    } else {
                        ToastUtil.show("注册失败");
                        ProgressUtil.dismissDialog(mProgress);
                    }
                }
            }
        });
    }


    private void loginUser() {
        // The login uses the phone number and the same default password that regUser would have
        // set for a new account.
        UserControl.simulationLogin(mUserNameTextStr, mPassWordTextStr, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                if (Utils.noException(e)) {
                    LogUtil.d("yu", "miPush==" + avUser.getObjectId());
                    // The push alias is set as soon as the login succeeds, before saveUser runs. A
                    // failed save therefore still leaves the alias in place.
                    MiPushClient.setAlias(RegisterActivity.this, avUser.getObjectId(), null);
                    saveUser();
                } else {
                    ProgressUtil.dismissDialog(mProgress);
                }
            }
        });
    }

    private void saveUser() {
        UserControl.saveUser(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // This is the last step of the login path, so the dialog is dismissed whatever the
                // result.
                ProgressUtil.dismissDialog(mProgress);
                if (Utils.noException(e)) {
                    // The analytics identity is only set when the SDK reports a current user,
                    // because both the username and the object id come from it.
                    if (AVUser.getCurrentUser() != null) {
                        HashMap<String, Object> attributes = new HashMap<>();
                        attributes.put("phone", AVUser.getCurrentUser().getUsername());
                        ZhugeSDK.getInstance().identify(RegisterActivity.this, AVUser.getCurrentUser().getObjectId(), attributes);
                    }

                    ToastUtil.show(getResources().getString(R.string.welcome_back));
                    finish();
                }
            }
        });
    }


    private class SendVoiceVerifyCodeThread extends Thread {
        @Override
        public void run() {
            super.run();

            // The phone number is appended directly to the request path. It is read from the field
            // when the thread runs, so it reflects the last value set by sendVoiceVerification.
            String url = "http://w.app.example/app/verify_code/voice/" + mUserNameTextStr;
            NetworkManager.doGet(url);

        }
    }

    //倒计时

    private class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the button gets its resend label and becomes clickable
            // again.
            mSendVerification.setText("重新发送");
            mSendVerification.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick keeps the button disabled and shows the whole seconds left. For example,
            // millisUntilFinished of 59000 gives 59, and 1500 gives 1 through integer division.
            mSendVerification.setClickable(false);
            mSendVerification.setText((millisUntilFinished / 1000) + "秒后重新发送");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action is handled. It returns true even when there is no network, so the
        // keyboard keeps its default handling only for other actions.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (Utils.isNetWorkAvailable(this)) {
                // The keyboard is closed before registering, so it does not cover the progress
                // dialog that registerUser opens.
                Utils.closeSoftInputKeyboard(this);
                registerUser();
            }

            return true;
        }

        return false;
    }
}
