/*
 * Shared static constants for the app: extra keys and entry flags, broadcast action strings,
 * result and request codes for observers, handler message codes, log tags, and network-name and
 * SMS settings. Loading the class also calls ClientManager.getInstance().getDifiSSID() once to
 * fill SSID_DIFI, so that singleton must be usable whenever Consts is first touched.
 */
package com.pelneren.happybus.data;

import com.pelneren.happybus.system.ClientManager;

public class Consts {
	public static final String ACOUNTMANAGER_CURRENT_ACOUNT="AcountManager_Current_Acount";

	/**
	 * -1 marks the absence of an entry flag; the real flags run from 0 to 8, and ENTRY_FLAG below
	 * is the key they go under.
	 */
	public static final int ENTRY_FLAG_NONE = -1;
	
	public static final int ENTRY_FLAG_NORMAL = 0;
	public static final int ENTRY_FLAG_NOTIFY_TASK = 1;
	public static final int ENTRY_FLAG_NOTIFY_TIME_END = 2;
	public static final int ENTRY_FLAG_NOTIFY_BUS = 3;
	public static final int ENTRY_FLAG_NOTIFY_APP = 4;
	public static final int ENTRY_FLAG_NOTIFY_GAME = 5;
	public static final int ENTRY_FLAG_NOTIFY_VIDEO = 6;
	
	public static final int ENTRY_FLAG_DESKTO_TOOL = 7;
	public static final int ENTRY_FLAG_DESKTO_BUS = 8;
	
	public static final String ENTRY_FLAG = "entry_flag";
	
	public static final String ACOUNTMANAGER_CURRENT="AcountManager_Current";
	
	public static final String BROADCAST_ACTION_STASK_REFRESH = "stask_init_finish";
	public static final String BROADCAST_ACTION_DO_STASK = "do_stask_action";
	public static final String BROADCAST_ACTION_GET_DIFI_INFO = "get_difi_info";
	public static final String BROADCAST_ACTION_DIFI_INTENET_CONNECT = "difi_connect";
	public static final String BROADCAST_ACTION_DIFI_LEVEL = "difi_level";
	public static final String BROADCAST_ACTION_UPDATE_CLIENT_STATE = "update_client_state";
	
	public static final String IS_REG_FROM_MAIN = "isRegFromMain";
	
	//Observer const
	public static final int OBSERVER_RESULT_SUCCESS = 0;
	public static final int OBSERVER_RESULT_FAILED = 1;
	public static final int OBSERVER_RESULT_PASSWORD_ERROR = 2;
	
	/**
	 * Request codes 1 to 19, each distinct, that name which operation an observer notification
	 * concerns.
	 */
	public static final int OBSERVER_WHAT_REGISTER=1;
	public static final int OBSERVER_WHAT_LOGIN=2;
	public static final int OBSERVER_WHAT_COIN_SYNC=3;
	public static final int OBSERVER_WHAT_COIN_EXCAHGE = 4;
	public static final int OBSERVER_WHAT_GET_MY_STASK=5;
	public static final int OBSERVER_WHAT_SUBMIT_STASK=6;
	public static final int OBSERVER_WHAT_ACCEPTE_STASK=7;
	public static final int OBSERVER_WHAT_UPDATE_STASK_SQL = 8;
	public static final int OBSERVER_WHAT_UPDATE_STASK_TEMPLATE = 9;
	public static final int OBSERVER_WHAT_GET_ACOUNTINFO=10;
	public static final int OBSERVER_WHAT_GET_VCODE=11;
	public static final int OBSERVER_WHAT_LOGOUT=12;
	public static final int OBSERVER_WHAT_FORGET_PASSWORD=13;
	public static final int OBSERVER_WHAT_CHANGE_PASSWORD=14;
	public static final int OBSERVER_WHAT_DEVICE =15;
	public static final int OBSERVER_WHAT_RESET_PASSWORD=16;
	public static final int OBSERVER_WHAT_DO_TASK_END = 17;
	public static final int OBSERVER_WHAT_GET_VIDEO_DB = 18;
	public static final int OBSERVER_WHAT_GET_CAN_DO_TASK = 19;
	
	
	/**
	 * Handler message codes start at 100, so they cannot collide with the observer codes 1 to 19.
	 */
	public static final int HANDLER_WHAT_NETWORK = 100;
	public static final int HANDLER_WHAT_WIFI_OPEN = 101;

	public static final int INTERVAL_OF_TASK = 24 ;
	public static final int INTERVAL_OF_INTERNET_TIME = 24;
	
	public static final String LOG_TAG_NETWORK = "log_system_network";
	public static final String LOG_NET_CONNTECT = "log_net_connect";
	public static final String LOG_LIFECYCLE = "log_lifecycle_time";
	public static final String LOG_HTTP_REQUEST = "log_http";
	public static final String LOG_PUSH= "log_push";
	public static final String LOG_SYSTEM_LOG= "log_system_log";
	public static final String LOG_UMENG_LOG= "log_umeng";
	public static final String LOG_DIFI_NETWORK = "log_difi_network";
	public static final String LOG_DIFI_NOTIFICATION = "log_difi_notification";
	public static final String LOG_CRASH = "log_crash";
	public static final String LOG_TAG_AUTH = "log_auth_time";
	
	public static final String tel_num = "tel:400-000-0000" ;
	//wifi SSID
    public final static String SSID_DIFI = ClientManager.getInstance().getDifiSSID() ;
    /**
     * The same name wrapped in double quotes, so a network named abc becomes "abc" with both quote
     * characters as part of the string.
     */
    public final static String SSID_DIFI_QUOTE ="\""+Consts.SSID_DIFI+"\"";

	public static final String DIFI_LEVEL = "level";

    
    //短信验证
    public final static String SMS_KEYWORD = "公交乐";
    public final static String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    public final static int SMS_VCODE_LENGTH = 4;
}
