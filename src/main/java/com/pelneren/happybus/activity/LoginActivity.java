/*
 * Runs the login screen. It checks the phone number and password on the device, then registers
 * itself with the AcountManager singleton and calls its login method. The result comes back
 * through update(), which shows a toast, unregisters the activity and closes the progress dialog.
 * The fields are prefilled from the stored account. The register and reset-password screens are
 * started for result, and any credentials they return are submitted as if the login button had
 * been tapped.
 */
package com.pelneren.happybus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.AcountInfo;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetTokenBean;
import com.pelneren.happybus.data.ResponseBean.ResponseLoginBean;
import com.pelneren.happybus.message.TaskHandler;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.happybus.view.CustomProgressDialog;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.trace.Logger;

import java.util.Observable;
import java.util.Observer;

public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener, Observer, TextWatcher {
	public final String TAG = "LoginActivity";
	
	EditText numET;
	EditText passwordET;
	Button loginButton;
	Button resButton;
	Button forgetPassword;
	/**
	 * Created on each login submission and dismissed either in update() or in onDestroy().
	 */
	Dialog progressDialog;
	TaskHandler mHandler;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// A non-null bundle means the system is recreating this activity, so it closes instead of
		// rebuilding its state.
		if(null != arg0){
			finish();
			return;
		}
		setContentView(R.layout.login_activity);
		
		// Slides the screen in from the bottom. The back key and a successful login reverse this
		// with the matching slide-out.
		overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom, R.anim.hold);
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		resButton = (Button) findViewById(R.id.login_res);
		resButton.setOnClickListener(this);
		forgetPassword = (Button) findViewById(R.id.login_forgetPassword);
		forgetPassword.setOnClickListener(this);
		numET=(EditText) findViewById(R.id.login_num);
		passwordET=(EditText) findViewById(R.id.login_password);
		AcountInfo info = AcountManager.getInstance().getAccount();
		if(null != info && null != info.acountNum && null != info.password){
			numET.setText(info.acountNum);
			passwordET.setText(info.password);
		}
		passwordET.addTextChangedListener(this);
		// A "phoneNum" extra in the launching intent starts a login right away, before the user
		// does anything.
		if(getIntent() != null && getIntent().getExtras() != null 
				&& getIntent().getExtras().getString("phoneNum") != null){
			loginFromIntent(getIntent());
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both register and reset-password use request code 0, so a result from either one is
		// handled the same way.
		if(0 == requestCode && null != data){
			loginFromIntent(data);
		}
	}
	
	/**
	 * Fills both fields and reuses onClick(), so the returned credentials go through the same
	 * checks as typed input.
	 */
	private void loginFromIntent(Intent data){
		String phoneNum = data.getExtras().getString("phoneNum");
		String password = data.getExtras().getString("password");
		Logger.logD(TAG, "loginFromIntent", "phoneNum: " +  phoneNum);
		numET.setText(phoneNum);
		passwordET.setText(password);
		onClick(loginButton);
	}
	
	@Override
	public void onClick(View v) {
		if(v == loginButton){
			if(!NetworkManager.getInstance().isLinked()){
				MyToast.getToast(this, "当前网络不可用，请检查您的网络设置！").show();
				return;
			}
			String num = numET.getText().toString();
			String psd = passwordET.getText().toString();
			// The checks run in order and the first failure shows its toast and stops. For
			// example, "abc12" fails the six-character minimum, while "abc 123" passes the length
			// check but is rejected for its space.
			if(TextUtils.isEmpty(num) || TextUtils.isEmpty(psd)){
				MyToast.getToast(this, "用户名和密码不能为空！").show();
				return;
			}
			
			if(!UtilHelper.isPhoneNum(num)){
				MyToast.getToast(this, "请输入正确的手机号码！").show();
				return;
			}
			if(psd.length() < 6){
				MyToast.getToast(this, "密码不少于六位！").show();
				return;
			}
			if(psd.contains(" ")){
				MyToast.getToast(this, "密码中不能含有空格！").show();
				return;
			}
			progressDialog = CustomProgressDialog.show(this, "正在登录...", true);
			// The observer is added before login() is called so a result delivered right away is
			// not missed.
			AcountManager.getInstance().addObserver(this);
			AcountManager.getInstance().login(numET.getText().toString(), passwordET.getText().toString());
		}else if(v == resButton){
			startActivityForResult(new Intent(this, RegisterActivity.class), 0);
		}else if(v == forgetPassword){
			startActivityForResult(new Intent(this, ResetPasswordActivity.class), 0);
		}
	}

	@Override
	public void process(Message msg) {
		
	}
	
	@Override
	public void update(Observable observable, Object data) {
		ObserverData msg = (ObserverData) data;
		// Only notifications with what == 2 are handled, and the observer removes itself on the
		// first one. An arg2 of 0 means a response bean arrived. Its method name then tells a
		// login reply from a get_token reply.
		if(msg.what == 2){
			observable.deleteObserver(this);
			if(msg.arg2 == 0){
				ResponseBaseBean result = (ResponseBaseBean) msg.data;
				if("login".equals(result.mStrMethodName)){
					ResponseLoginBean loginBean = (ResponseLoginBean) result;
					if(loginBean.mIErrorCode == 0){
						Logger.logD(TAG, "update", "WHAT_LOGIN_MSG login; params " + loginBean.mStrResult);
						finish();
						overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
						MyToast.getToast(this, "登录成功").show();
					}else {
						Logger.logD(TAG, "update", "WHAT_LOGIN_MSG login; params errorCode: " + loginBean.mIErrorCode);
						MyToast.getToast(this, "登录失败").show();
					}
				}else if("get_token".equals(result.mStrMethodName)){
					ResponseGetTokenBean tokenBean = (ResponseGetTokenBean) result;
					// These codes map to toasts: 11 says the username does not exist, 12 that it
					// is unavailable, and 20 that the password is wrong. Code 0 shows nothing.
					switch(tokenBean.mIErrorCode){
						case 0:
							break;
						case 11:
							MyToast.getToast(this, "登录失败，用户名不存在！").show();
							break;		
						case 12:
							MyToast.getToast(this, "登录失败，用户名不可用！").show();
							break;
						case 20:
							MyToast.getToast(this, "登录失败，密码错误！").show();
							break;
						default:
							MyToast.getToast(this, "登录失败！").show();
							break;
					}
				}
			}else {
				Logger.logD(TAG, "update", "WHAT_LOGIN_MSG login; params null ");
				// A non-zero arg2 means no response bean arrived. Code 6 reports a server
				// connection failure, 3 a network error and 4 a timeout.
				switch (msg.arg2) {
				case 6: 
					MyToast.getToast(this, "登录失败，连接服务器失败！").show();
					break;
				case 3:
					MyToast.getToast(this, "登录失败，网络错误！").show();
					break;
				case 4:
					MyToast.getToast(this, "登录失败，请求超时！").show();
					break;
				default:
					MyToast.getToast(this, "登录失败！").show();
					break;
				}
			}
		}
		// Runs for every notification, including ones whose what is not 2.
		progressDialog.dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops a notification that arrives late from reaching the finished
		// activity. The dialog is dismissed so its window does not outlive the activity.
		AcountManager.getInstance().deleteObserver(this);
		if(null != progressDialog && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * This watcher is attached to the password field in onCreate, but none of its three callbacks
	 * acts on an edit.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

}
