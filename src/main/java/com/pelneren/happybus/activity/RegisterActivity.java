/*
 * Registration screen: the user enters a phone number, requests an SMS verification code, types a
 * password twice and submits. Text watchers on the four inputs decide which buttons are enabled. A
 * 60-second countdown throttles code requests, and a broadcast receiver can fill in the code from
 * an incoming SMS. Requests go through the AcountManager singleton, which this activity observes
 * only while a request is pending. On success the number and password go either to a newly started
 * LoginActivity or back to the caller as the activity result.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.Consts;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetVCodeBean;
import com.pelneren.happybus.data.ResponseBean.ResponseRegisterBean;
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

public class RegisterActivity extends BaseFragmentActivity implements View.OnClickListener,TextWatcher,Observer,SMSCodeBroadcast.AfterReceive {
	public final String TAG = "RegisterActivity";
	Button loginBtn;
	EditText numET;
	EditText vCodeET;
	Button refreshVCodeBtn;
	EditText pwd1ET;
	EditText pwd2ET;
	Button regBtn;
	/**
	 * Number the last code was requested for. It stays null until the first request, and
	 * registration is refused while the number field no longer matches it.
	 */
	String phoneNum;
	Dialog progressDialog;
	/**
	 * Read from the launching intent; when true, the login button and a successful registration
	 * start LoginActivity instead of only returning to the caller.
	 */
	boolean isRegFromMain=false;
	/**
	 * Registered in onCreate and unregistered in onDestroy; on a restored instance it stays null,
	 * because that path finishes before registering it.
	 */
	SMSCodeBroadcast smsReceiver;
	/**
	 * A new timer is made for each code request; onDestroy cancels it so its ticks stop after the
	 * screen closes.
	 */
	CountDownTimer timer;
	
	@Override
	public void process(Message msg) {
		
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance finishes at once, so the views, timer and receiver are never set on
		// that path; onDestroy null-checks timer and smsReceiver.
		if (savedInstanceState != null) {
			// 从保存的状态重建时直接结束
			finish();
		} else {
			setContentView(R.layout.register_activity);
			overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom, R.anim.hold);
			TextView subTV = (TextView) findViewById(R.id.fuliTextView);
			String content = this.getResources().getString(R.string.register_fuli);
			subTV.setText(content);

			loginBtn = (Button) findViewById(R.id.res_login);
			loginBtn.setOnClickListener(this);
			
			numET = (EditText) findViewById(R.id.res_num);
			numET.addTextChangedListener(this);

			vCodeET = (EditText) findViewById(R.id.res_vCode);
			vCodeET.addTextChangedListener(this);
			
			refreshVCodeBtn = (Button) findViewById(R.id.res_getVCode);
			// Both buttons start disabled; afterTextChanged enables them once the inputs qualify.
			refreshVCodeBtn.setEnabled(false);
			refreshVCodeBtn.setOnClickListener(this);
			
			pwd1ET = (EditText) findViewById(R.id.res_pwd1);
			pwd1ET.addTextChangedListener(this);
			pwd2ET = (EditText) findViewById(R.id.res_pwd2);
			pwd2ET.addTextChangedListener(this);
			
			regBtn = (Button) findViewById(R.id.res_res);
			regBtn.setEnabled(false);
			regBtn.setOnClickListener(this);
			
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				isRegFromMain = intent.getExtras().getBoolean("isRegFromMain");
			}
			// The receiver gets this activity as its AfterReceive callback; autoFill writes the
			// code into vCodeET.
			registerReceiver(smsReceiver = new SMSCodeBroadcast(this), new IntentFilter(Consts.SMS_RECEIVED_ACTION));
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Covers a request still pending when the screen closes; java.util.Observable ignores
		// deleting an observer that is not registered.
		AcountManager.getInstance().deleteObserver(this);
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
			if (!NetworkManager.getInstance().isLinked()) { // 判断网络是否可用
				MyToast.getToast(this, "当前网络不可用，请检查您的网络设置！").show();
			} else {
				// The number is pinned here so the register click can check it has not changed
				// since the code was requested.
				phoneNum = numET.getText().toString();
				if (!UtilHelper.isPhoneNum(phoneNum)) { // 判断手机号是否正确
					MyToast.getToast(this, "请输入正确的手机号码！").show();
				} else {
					
					progressDialog = CustomProgressDialog.show(this, "正在获取验证码...", false);
					
					// The button stays disabled through the countdown even if the number is
					// edited, since afterTextChanged only toggles it while the label shows the
					// idle text.
					refreshVCodeBtn.setEnabled(false);
					// Ticks once per second for 60 seconds; with 42,300 ms left, integer division
					// makes the label show 42.
					timer=new CountDownTimer(60*1000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							refreshVCodeBtn.setText(millisUntilFinished/1000+"s后重新获取");
						}
						
						@Override
						public void onFinish() {
							refreshVCodeBtn.setText("获取验证码");
							// The idle label must be restored first: afterTextChanged re-enables
							// the button only when the label equals that text and the number has
							// 11 characters.
							afterTextChanged(numET.getText());
						}
					};
					timer.start();
					// Subscribing before issuing the request means a reply delivered during the
					// call is still seen.
					AcountManager.getInstance().addObserver(this);
					AcountManager.getInstance().getConfirmCode(phoneNum, "register"); // 请求获取验证码
				}
			}
		} else if (v == regBtn) {
			if (!NetworkManager.getInstance().isLinked()) { // 判断网络是否可用
				MyToast.getToast(this, "当前网络不可用，请检查您的网络设置！").show();
			} else {
				// The code belongs to phoneNum, so registering is refused if no code was requested
				// or the number was edited afterwards.
				if (phoneNum == null || !phoneNum.equals(numET.getText().toString())) {
					MyToast.getToast(this, "号码修改，请重新获取验证码！").show();
				} else {
					String pwd1 = pwd1ET.getText().toString();
					String pwd2 = pwd2ET.getText().toString();
					// Length is not checked here because the enable rule in afterTextChanged
					// already requires at least six characters per field.
					if(!pwd1.equals(pwd2)){
						MyToast.getToast(this, "两次输入不一致！").show();
					}else if(pwd1.contains(" ")){
						MyToast.getToast(this, "密码中不能含有空格！").show();
					}else{
						progressDialog = CustomProgressDialog.show(this, "正在注册...", false);
						AcountManager.getInstance().addObserver(this);
						// pwd2 is sent, which equals pwd1 after the checks above.
						AcountManager.getInstance().register(numET.getText().toString(),vCodeET.getText().toString(),pwd2ET.getText().toString());
					}
				}
			}
		} else if (v == loginBtn) {
			if (isRegFromMain) {
				Intent intent = new Intent(this, LoginActivity.class);
				this.startActivity(intent);
			}
			finish();
			
			this.overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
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
		// Identity comparison with the number field's Editable tells which field changed; the
		// timer's onFinish also passes that Editable to re-evaluate the button.
		if(s==numET.getText()){
			if("获取验证码".equals(refreshVCodeBtn.getText().toString())){
				// Only the length is tested, e.g. 11 characters enables the button; the format
				// check runs on click through UtilHelper.isPhoneNum.
				if (numET.getText().toString().length() == 11) {
					refreshVCodeBtn.setEnabled(true);
				}else{
					refreshVCodeBtn.setEnabled(false);
				}
			}
		}else{
			// Register stays disabled until a code was requested. After that it needs a non-empty
			// code and both passwords of six or more characters, e.g. lengths 6 and 5 keep it
			// disabled.
			if(phoneNum==null){
				regBtn.setEnabled(false);
			}else{
				String pwd1 = pwd1ET.getText().toString();
				String pwd2 = pwd2ET.getText().toString();
				if(TextUtils.isEmpty(vCodeET.getText().toString())){
					regBtn.setEnabled(false);
				}else if((pwd1.length()>=6)&(pwd2.length()>=6)){
					regBtn.setEnabled(true);
				}else{
					regBtn.setEnabled(false);
				}
			}
		}
	}

	@Override
	public void update(Observable observable, final Object data) {
		ObserverData oData = (ObserverData) data;
		// Only notifications with what equal to 11 or 1 are handled; any other leaves the observer
		// registered.
		if (oData.what == 11 || oData.what == 1) {
			// Unsubscribing on the first handled notification means each request is handled once.
			observable.deleteObserver(this);
			Message msg = (Message) oData.data;
			Bundle bundle = msg.getData();
			// Status 0 means a response body is read; any other status goes to the arg2 branch,
			// where 3 and 4 get their own toasts and every other value gets a generic one.
			int status = bundle.getInt("status");
			

			switch(msg.what){
			case 301: // 获取验证码
				if (status == 0) {
					ResponseBaseBean result = bundle.getParcelable("data");
					// The raw List cast reinterprets mListData as beans. Only entries with the
					// matching method name are read, so an empty list shows no toast but still
					// dismisses the dialog.
					List<ResponseBaseBean> list = (List<ResponseBaseBean>) (List) result.mListData;
					for (ResponseBaseBean bean : list) {
						if ("get_vcode".equals(bean.mStrMethodName)) {
							ResponseGetVCodeBean responseBean = (ResponseGetVCodeBean) bean;
							switch (responseBean.mIErrorCode) {
							case 0:
								Logger.logD(TAG, "process", "get vCode success");
								// Integer division by 60, e.g. an mIExpire of 300 shows 5 and 90
								// shows 1.
								MyToast.getToast(this, "验证码已发送，"+responseBean.mIExpire/60+"分钟内有效！").show();
								break;
							case 7:
								MyToast.getToast(this, "操作过于频繁，请稍后重试！").show();;
								break;
							case 10:
								MyToast.getToast(this, "获取验证码失败，用户名已存在！").show();
								break;
							case 12:
								MyToast.getToast(this, "获取验证码失败，用户名不可用！").show();;
								break;
							default:
								MyToast.getToast(this, "获取验证码失败！").show();;
							}
						}
					}
				} else {
					switch (oData.arg2) {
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
				progressDialog.dismiss();
				break;
			case 302: // 注册
				if (status == 0) {
					ResponseBaseBean result = bundle.getParcelable("data");
					List<ResponseBaseBean> list = (List<ResponseBaseBean>) (List) result.mListData;
					for (ResponseBaseBean bean : list) {
						if ("register".equals(bean.mStrMethodName)) {
							ResponseRegisterBean responseBean = (ResponseRegisterBean) bean;
							switch (responseBean.mIErrorCode) {
							case 0:
								MyToast.getToast(this, "注册成功！").show();;
								Logger.logD(TAG, "process", "register success: " + numET.getText().toString());
								if (isRegFromMain) {
									Intent intent = new Intent(this, LoginActivity.class);
									intent.putExtra("phoneNum", numET.getText().toString());
									intent.putExtra("password", pwd1ET.getText().toString());
									this.startActivity(intent);
								} else {
									// Without isRegFromMain, the number and password go back to
									// the caller as the RESULT_OK data.
									Intent intent = new Intent();
									intent.putExtra("phoneNum", numET.getText().toString());
									intent.putExtra("password", pwd1ET.getText().toString());
									this.setResult(RESULT_OK, intent);
								}
								finish();
								this.overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
								break;
							case 10:
								MyToast.getToast(this, "注册失败，用户名已存在！").show();
								break;
							case 21:
								MyToast.getToast(this, "注册失败，验证码错误！").show();
								break;
							case 30:
								MyToast.getToast(this, "注册失败，验证码已过期！").show();
								break;
							case 12:
								MyToast.getToast(this, "注册失败，用户名不可用！").show();
								break;
							default:
								MyToast.getToast(this, "注册失败！").show();
							}
						}
					}
				} else {
					switch (oData.arg2) {
					case 3:
						MyToast.getToast(this, "注册失败，网络错误！").show();
						break;
					case 4:
						MyToast.getToast(this, "注册失败，请求超时！").show();
						break;
					default:
						MyToast.getToast(this, "注册失败！").show();
					}
				}
				progressDialog.dismiss();
				break;
			default:
				// Any other message code still closes the progress dialog.
				progressDialog.dismiss();
				break;
			}
		}
	}

	@Override
	public void autoFill(String vCode) {
		Logger.logD(TAG,"autoFill","vCode: "+vCode);
		// Setting the text fires afterTextChanged for vCodeET, so the register button can become
		// enabled without typing.
		vCodeET.setText(vCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed so it plays the same slide-out animation as the login button; every
		// other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			this.overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
}
