/*
 * Holds a verification code with its validity and retry interval in seconds, parcelled as a string
 * followed by two ints.
 */
package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

public class ResponseGetVCodeBean extends ResponseBaseBean{
	/** 
	 * 获取验证码:	取动态验证码，仅适用于注册激活账号
	 */
	public String mStrVcode;
	/**	
	 * 有效期(秒)
	 */
	public int mIExpire;
	/**
	 *	下次可获取验证码时间(秒)
	 */
	public int mIInterval;
	@Override
	public void parcelAttribute(Parcel in, int flags) {
		in.writeString(mStrVcode);
		in.writeInt(mIExpire);
		in.writeInt(mIInterval);
	}
	

}
