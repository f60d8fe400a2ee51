/*
 * Drives a phone-based password reset in two server round trips: requesting an SMS verification
 * code, then submitting that code with a new password. Text watchers enable each button only when
 * its inputs look complete. Clicks validate further and then call AcountManager. The activity
 * subscribes as an observer just before each request and unsubscribes when a matching notification
 * reaches update(). The phoneNum field links the two steps, since a reset is only sent for the
 * number the code was requested for; an SMS receiver can fill the code field itself, and a
 * 60-second timer blocks repeated code requests.
 */
package com.pelneren.happybus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.Consts;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetVCodeBean;
import com.pelneren.happybus.data.ResponseBean.ResponseResetPasswordBean;
import com.pelneren.happybus.message.SMSCodeBroadcast;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.happybus.view.CustomProgressDialog;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.trace.Logger;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own click, text and observer listener and as the SMS receiver's callback, so every
 * handler works on the same fields below.
 */
public class ResetPasswordActivity extends BaseFragmentActivity implements View.OnClickListener,
        TextWatcher, Observer, SMSCodeBroadcast.AfterReceive {

    public final String TAG = "ResetPasswordActivity";

    EditText numET;
    EditText vCodeET;
    EditText pwd1ET;
    EditText pwd2ET;
    Button refreshVCodeBtn;
    Button resetBtn;
    Button backBtn;
    Dialog progressDialog;
    String vCode;
    /**
     * Number used for the most recent code request; null until the first request, and while null
     * the reset button cannot be enabled.
     */
    String phoneNum;
    SMSCodeBroadcast smsReceiver;
    /**
     * Countdown that keeps the code button disabled after a request; null until the first request.
     */
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes itself instead of rebuilding the form, so the receiver is
        // never registered; that is why onDestroy checks smsReceiver for null.
        if(savedInstanceState != null){
            finish();
            return;
        }
        setContentView(R.layout.reset_password_activity);

        backBtn=(Button)findViewById(R.id.reset_back);
        backBtn.setOnClickListener(this);

        numET = (EditText) findViewById(R.id.res_num);
        numET.addTextChangedListener(this);
        vCodeET = (EditText) findViewById(R.id.res_vCode);
        vCodeET.addTextChangedListener(this);
        refreshVCodeBtn = (Button) findViewById(R.id.res_getVCode);
        // Both action buttons start disabled; afterTextChanged turns them on once their inputs
        // qualify.
        refreshVCodeBtn.setEnabled(false);
        refreshVCodeBtn.setOnClickListener(this);
        pwd1ET = (EditText) findViewById(R.id.res_pwd1);
        pwd1ET.addTextChangedListener(this);
        pwd2ET = (EditText) findViewById(R.id.res_pwd2);
        pwd2ET.addTextChangedListener(this);
        resetBtn = (Button) findViewById(R.id.reset_reset);
        resetBtn.setEnabled(false);
        resetBtn.setOnClickListener(this);

        // A logged-in user can only reset their own account, so the number is prefilled from the
        // account and locked.
        if (AcountManager.getInstance().getLoginState() != AcountManager.Login_State.LOGIN_NONE) {
            numET.setText(AcountManager.getInstance().getAcountNum());
            numET.setEnabled(false);
        }
        // The receiver calls back into autoFill when an incoming SMS carries a code.
        registerReceiver(smsReceiver = new SMSCodeBroadcast(this), new IntentFilter(Consts.SMS_RECEIVED_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending subscription so a late server response does not reach a destroyed
        // activity.
        AcountManager.getInstance().deleteObserver(this);
        // Stops the countdown so its callbacks no longer touch this activity's views.
        if (timer != null) {
            timer.cancel();
        }
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == refreshVCodeBtn) {
            if (!NetworkManager.getInstance().isLinked()) {
                MyToast.getToast(this, "当前网络不可用，请检查您的网络设置！").show();
                return;
            }
            // Stored here so the reset step can later reject a number that was edited after the
            // code was requested.
            phoneNum = numET.getText().toString();
            if (!UtilHelper.isPhoneNum(phoneNum)) {
                MyToast.getToast(this, "请输入正确的手机号码！").show();
                return;
            }
            progressDialog = CustomProgressDialog.show(this, "正在获取验证码...", false);
            // Disabled before the countdown starts; while the label shows seconds,
            // afterTextChanged leaves it disabled.
            refreshVCodeBtn.setEnabled(false);

            timer = new CountDownTimer(60000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Shows whole seconds left by integer division, e.g. 59500 ms left displays
                    // 59.
                    refreshVCodeBtn.setText(millisUntilFinished / 1000 + "s后重新获取");
                }

                @Override
                public void onFinish() {
                    refreshVCodeBtn.setText("获取验证码");
                    // The label now matches the idle text again, so passing the number field's own
                    // text re-enables the button if the number still has 11 characters.
                    afterTextChanged(numET.getText());
                }
            }.start();

            // Subscribes before starting the request so the response notification cannot arrive
            // unheard.
            AcountManager.getInstance().addObserver(this);
            AcountManager.getInstance().getConfirmCode(phoneNum, "reset_password");
        } else if (v == resetBtn) {
            if (!NetworkManager.getInstance().isLinked()) {
                MyToast.getToast(this, "当前网络不可用，请检查您的网络设置！").show();
                return;
            }
            // Rejects a reset when no code was requested or the field differs from the number the
            // code was sent to.
            if (phoneNum == null || !phoneNum.equals(numET.getText().toString())) {
                MyToast.getToast(this, "号码修改，请重新获取验证码！").show();
                return;
            }
            String pwd1 = pwd1ET.getText().toString();
            String pwd2 = pwd2ET.getText().toString();

            // Equality and spaces are checked only here; the watcher checks only lengths.
            if (!pwd1.equals(pwd2)) {
                MyToast.getToast(this,"两次输入不一致！").show();
                return;
            }
            if (pwd1.contains(" ")) {
                MyToast.getToast(this, "密码中不能含有空格！").show();
                return;
            }
            progressDialog = CustomProgressDialog.show(this, "正在重置密码...", false);

            // Subscribes again because update() unsubscribes after each handled response.
            AcountManager.getInstance().addObserver(this);
            AcountManager.getInstance().startResetPasswordTask(phoneNum,
                    vCodeET.getText().toString(), pwd1);
        }else if(v==backBtn){
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Compared by reference: the watcher is handed the field's own Editable, which identifies
        // the number field among the four watched fields.
        if (s == numET.getText()) {
            // Only re-enable the button when no countdown is running
            if ("获取验证码".equals(refreshVCodeBtn.getText().toString())) {
                // Only the length is checked here; the phone format is validated on click.
                if (numET.getText().toString().length() == 11) {
                    refreshVCodeBtn.setEnabled(true);
                } else {
                    refreshVCodeBtn.setEnabled(false);
                }
            }
        } else if (phoneNum == null) {
            // Before any code request the reset button stays off, whatever else is typed.
            resetBtn.setEnabled(false);
        } else {
            String pwd1 = pwd1ET.getText().toString();
            String pwd2 = pwd2ET.getText().toString();
            // Needs a non-empty code and both passwords of at least 6 characters, e.g. 6 and 8
            // characters enable the button even if they differ, since the click handler catches
            // the mismatch.
            if (TextUtils.isEmpty(vCodeET.getText().toString()))
                resetBtn.setEnabled(false);
            else if (pwd1.length() >= 6 & pwd2.length() >= 6) {
                resetBtn.setEnabled(true);
            } else {
                resetBtn.setEnabled(false);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        ObserverData observerData = (ObserverData) data;
        // Only these two notification kinds belong to this screen; others are ignored and leave
        // the subscription and progress dialog in place.
        if (observerData.what == 11 || observerData.what == 16) {
            observable.deleteObserver(this);
        } else {
            return;
        }

        // The notification wraps a Message whose bundle carries a status, where 0 means a server
        // reply arrived and any other value a failed request.
        Message msg = (Message) observerData.data;
        Bundle bundle = msg.getData();
        int status = bundle.getInt("status");
        switch (msg.what) {
            case 301: // get vcode
                if (status == 0) {
                    // The raw List cast lets the reply list be viewed as ResponseBaseBean entries
                    // without a compile-time check; each entry is then narrowed by its method
                    // name.
                    List<ResponseBaseBean> listData = (List<ResponseBaseBean>) (List) ((ResponseBaseBean) bundle
                            .getParcelable("data")).mListData;
                    // Only entries for the expected method are handled; if none match, no toast is
                    // shown but the dialog is still dismissed.
                    for (ResponseBaseBean reponseBaseBean : listData) {
                        String methodName = reponseBaseBean.mStrMethodName;
                        if ("get_vcode".equals(methodName)) {
                            ResponseGetVCodeBean rgvcb = (ResponseGetVCodeBean) reponseBaseBean;
                            switch (rgvcb.mIErrorCode) {
                                case 0:
                                    MyToast.getToast(this,
                                            "验证码已发送，" + rgvcb.mIExpire / 60 + "分钟内有效！").show();
                                    break;
                                case 7:
                                    MyToast.getToast(this, "操作过于频繁，请稍后重试！").show();
                                    break;
                                case 11:
                                    MyToast.getToast(this, "获取验证码失败，用户名不存在！").show();
                                    break;
                                case 12:
                                    MyToast.getToast(this, "获取验证码失败，用户名不可用！").show();
                                    break;
                                default:
                                    MyToast.getToast(this, "获取验证码失败！").show();
                            }
                        }
                    }
                } else {
                    // On a failed request, arg2 selects between a network-error and a timeout
                    // message.
                    switch (observerData.arg2) {
                        case 3:
                            MyToast.getToast(this, "获取验证码失败，网络错误！").show();
                            break;
                        case 4:
                            MyToast.getToast(this, "获取验证码失败，请求超时！").show();
                            break;
                        default:
                            MyToast.getToast(this, "获取验证码失败！").show();
                    }
                }
                break;
            case 305: // reset password
                if (status == 0) {
                    List<ResponseBaseBean> listData = (List<ResponseBaseBean>) (List) ((ResponseBaseBean) bundle
                            .getParcelable("data")).mListData;
                    for (ResponseBaseBean reponseBaseBean : listData) {
                        String methodName = reponseBaseBean.mStrMethodName;
                        if ("reset_password".equals(methodName)) {
                            ResponseResetPasswordBean rrpb = (ResponseResetPasswordBean) reponseBaseBean;
                            switch (rrpb.mIErrorCode) {
                                case 0:
                                    MyToast.getToast(this, "重置密码成功！").show();
                                    // A logged-in user's stored password is updated in place;
                                    // otherwise the number and new password go back to the caller
                                    // as the activity result.
                                    if (AcountManager.getInstance().getLoginState()
                                            != AcountManager.Login_State.LOGIN_NONE) {
                                        AcountManager.getInstance().resetPassword(
                                                phoneNum, pwd1ET.getText().toString());
                                    } else {
                                        Intent intent = new Intent();
                                        intent.putExtra("phoneNum", numET.getText().toString());
                                        intent.putExtra("password", pwd1ET.getText().toString());
                                        // Must be set before finishing so the caller receives it.
                                        setResult(RESULT_OK, intent);
                                    }
                                    Logger.logD(TAG, "process",
                                            "reset password success: " + numET.getText().toString());
                                    // Finishes the activity through the back-button path.
                                    onClick(backBtn);
                                    break;
                                case 11:
                                    MyToast.getToast(this, "重置密码失败，用户名不存在！").show();
                                    break;
                                case 12:
                                    MyToast.getToast(this, "重置密码失败，用户名不可用！").show();
                                    break;
                                case 21:
                                    MyToast.getToast(this, "重置密码失败，验证码错误！").show();
                                    break;
                                case 30:
                                    MyToast.getToast(this, "重置密码失败，验证码已过期！").show();
                                    break;
                                default:
                                    MyToast.getToast(this, "重置密码失败！").show();
                            }
                        }
                    }
                } else {
                    switch (observerData.arg2) {
                        case 3:
                            MyToast.getToast(this, "重置密码失败，网络错误！").show();
                            break;
                        case 4:
                            MyToast.getToast(this, "重置密码失败，请求超时！").show();
                            break;
                        default:
                            MyToast.getToast(this, "重置密码失败！").show();
                    }
                }
                break;
            default:
                break;
        }

        // Reached after any accepted notification, success or failure, and closes the dialog
        // opened by the click that made the request.
        progressDialog.dismiss();
    }
    /**
     * Overrides the base activity's message hook with no handling.
     */
    @Override
    public void process(Message msg) {
    }

    @Override
    public void autoFill(String vCode) {
        Logger.logD("ResetPasswordActivity", "autoFill", "vCode: " + vCode);
        // Setting the text fires the watcher, so the reset button state is re-evaluated with the
        // filled code.
        vCodeET.setText(vCode);
    }

}
