/*
 * Asks the server to send a forgotten password to the entered phone number by SMS. The number
 * field's watcher enables the button at 11 characters. A click checks connectivity and number
 * format, shows a progress dialog, subscribes to AcountManager and starts the request. update()
 * accepts only the matching notification, unsubscribes, reports the outcome by toast, closes the
 * screen on success and dismisses the dialog.
 */
package com.pelneren.happybus.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseForgetPasswordBean;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.happybus.view.CustomProgressDialog;
import com.pelneren.happybus.view.MyToast;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class RetrievePasswordActivity extends BaseFragmentActivity implements View.OnClickListener,
        TextWatcher,Observer {

    EditText numET;
    Button retrieveBtn;
    Button backBtn;
    Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes itself instead of restoring the form.
        if(savedInstanceState != null){
            finish();
            return;
        }
        setContentView(R.layout.retrieve_password_activity);

        retrieveBtn = (Button) findViewById(R.id.retrieve_btn);
        retrieveBtn.setEnabled(false);
        retrieveBtn.setOnClickListener(this);

        backBtn=(Button)findViewById(R.id.retrieve_back);
        backBtn.setOnClickListener(this);

        numET = (EditText) findViewById(R.id.retrieve_num);
        numET.addTextChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending subscription so a late response does not reach a destroyed activity.
        AcountManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == retrieveBtn) {
            if (!NetworkManager.getInstance().isLinked()) {
                MyToast.getToast(this, "当前网络不可用，请检查您的网络设置！").show();
                return;
            }
            // An 11-character input that fails the phone format check is stopped here with a
            // toast.
            if (!UtilHelper.isPhoneNum(numET.getText().toString())) {
                MyToast.getToast(this, "请输入正确的手机号码！").show();
                return;
            }
            progressDialog = CustomProgressDialog.show(this, "正在找回密码...", false);

            // Subscribes before the request so the response notification cannot be missed.
            AcountManager.getInstance().addObserver(this);
            AcountManager.getInstance().forgetPassword(numET.getText().toString());
        }else if(v==backBtn){finish();}
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the length enables the button; e.g. 10 characters keep it disabled.
        if (numET.getText().toString().length() == 11) {
            retrieveBtn.setEnabled(true);
        } else {
            retrieveBtn.setEnabled(false);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        ObserverData observerData = (ObserverData) data;
        // Any other notification kind is ignored and leaves the subscription and dialog in place.
        if (observerData.what == 13) {
            observable.deleteObserver(this);
        } else {
            return;
        }

        Message msg = (Message) observerData.data;
        Bundle bundle = msg.getData();
        // Status 0 means a server reply arrived; other values mean the request itself failed.
        int status = bundle.getInt("status");
        switch (msg.what) {
            case 303: // forget password
                if (status == 0) {
                    // The raw List cast views the reply list as ResponseBaseBean entries without a
                    // compile-time check; only forget_password entries are acted on.
                    List<ResponseBaseBean> listData = (List<ResponseBaseBean>) (List) ((ResponseBaseBean) bundle
                            .getParcelable("data")).mListData;
                    for (ResponseBaseBean reponseBaseBean : listData) {
                        String methodName = reponseBaseBean.mStrMethodName;
                        if ("forget_password".equals(methodName)) {
                            ResponseForgetPasswordBean rfpb = (ResponseForgetPasswordBean) reponseBaseBean;
                            switch (rfpb.mIErrorCode) {
                                case 0:
                                    // Finishes the screen through the back-button path, then shows
                                    // the confirmation toast.
                                    onClick(backBtn);
                                    MyToast.getToast(this, "密码已发送到您的注册手机上！").show();
                                    break;
                                case 11:
                                    MyToast.getToast(this, "找回密码失败，用户名不存在！").show();
                                    break;
                                case 12:
                                    MyToast.getToast(this, "找回密码失败，用户名不可用！").show();
                                    break;
                                default:
                                    // Unlisted server codes are shown with the numeric code
                                    // appended.
                                    MyToast.getToast(this,
                                            "找回密码失败，未知错误！ err: " + rfpb.mIErrorCode).show();
                            }
                        }
                    }
                } else {
                    // On a failed request, arg2 selects between network-error and timeout
                    // messages.
                    switch (observerData.arg2) {
                        case 3:
                            MyToast.getToast(this, "找回密码失败，网络错误！").show();
                            break;
                        case 4:
                            MyToast.getToast(this, "找回密码失败，请求超时！ status: " + observerData.arg2).show();
                            break;
                        default:
                            MyToast.getToast(this, "找回密码失败，未知错误！").show();
                    }
                }
                break;
            default:
                break;
        }
        // Closes the dialog opened by the click, on success and on failure alike.
        progressDialog.dismiss();
    }

    @Override
    public void process(Message msg) {

    }

}
