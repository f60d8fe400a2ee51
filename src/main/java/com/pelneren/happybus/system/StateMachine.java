package com.pelneren.happybus.system;

/**
 *	系统状态机
 */
public enum StateMachine {
	/**
	 * wifi没有打开
	 */
	WIFI_OFF,		
	/**
	 * wifi正在打开
	 */
	WIFI_OPENING,	
	/**
	 * wifi已经打开，正在搜索DiFi
	 */
	SEARCHING_DIFI,
	/**
	 * wifi已经没有找到DiFi
	 */	
	UNFIND_DIFI,	 
	/**
	 * wifi已经找到DiFi
	 */	
	FIND_DIFI,	  
	/**
	 * DiFi正在连接网络
	 */		
	DIFI_CONNECTING, 
	/**
	 * DiFi已经连接网络
	 */		
	DIFI_CONNECTED,
	
	/**
	 * errorCode is a field on each constant, so a value set on AUTH_FAILED is seen by every holder
	 * of that constant.
	 */
	AUTHING, AUTHED, AUTH_FAILED;
	
	/**
	 * 状态的错误代码
	 */
	public StateErrorCode errorCode;
	/**
	 * 错误代码枚举
	 */
	public enum StateErrorCode{		
		unRegister,				//未注册
		auth_failed_using,		//已经验证过
		auth_failed_notime,		//有效时间过期
		getuserinfo_error,		//获取信息失败
		auth_failed_server_error//后台错误
	}
}
