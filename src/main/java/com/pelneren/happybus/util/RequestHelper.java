/*
 * Holds request URLs and action names as static fields, with host parts read from ClientManager
 * when the class initializes. Static fields are initialized in textual order, so each URL is
 * concatenated from a host field declared above it; moving a URL above its host field would bake
 * "null" into the string. Because the values are computed once, later host changes in
 * ClientManager are not seen here.
 */
package com.pelneren.happybus.util;

import com.pelneren.happybus.system.ClientManager;

public class RequestHelper {

	static final String HTTP_PRE = "http://";
	/** 获取聊斋服务前缀 */
	public static String DIFI_HOST = ClientManager.getInstance()
			.getDifiHost();
	/** 获取普通用户服务前缀 */
	public static final String PASSPORT_FORGET_PASSWORD = "forget_password";
	public static final String PASSPORT_RESET_PASSWORD = "reset_password";
	public static final String PASSPORT_REGISTER = "register";
	public static final String PASSPORT_GET_TOKEN = "get_token";
	public static final String PASSPORT_CHANGE_PASSWORD = "change_password";
	public static final String PASSPORT_GET_VCODE = "get_vcode";

	/**
	 * Bare names, like the PASSPORT_ ones above, with no host or path attached.
	 */
	public static final String COURSER_ACCOUNT = "account";
	public static final String COURSER_DEVICE = "device";
	public static final String COURSER_INET_STATE = "inet_state";
	public static final String COURSER_INET_REQUEST = "inet_request";
	public static final String COURSER_SHARE = "share_courser";
	public static final String COURSER_LOGIN = "login";
	public static final String COURSER_LOGOUT = "logout";
	public static final String COURSER_EXCHANGE_GIFT = "exchange_gift";
	public static final String COURSER_TASK_ACCEPT = "task_accept";
	public static final String COURSER_TASK_ACCEPTED = "task_accepted";
	public static final String COURSER_TASK_SUBMIT = "task_submit";

	public static String SERVER_PASSPORT = "http://" + DIFI_HOST
			+ "/passport/invoke";
	public static String SERVER_COURSER = "http://" + DIFI_HOST
			+ "/courser/invoke";
	/** 日志 */
	public static final String COURSER_LOG = "http://" + DIFI_HOST
			+ "/courser/logs";

	/** 获取提交视频服务前缀 */
	public static String SERVER_DIFI_BASE = ClientManager.getInstance()
			.getDifiBoxUrl();
	/**
	 * SERVER_DIFI_BASE is kept exactly as ClientManager returns it, with no scheme or path added
	 * here; these names carry no URL of their own.
	 */
	public static final String DIFI_GET_DIFI_ID = "getDiFiId";
	public static final String DIFI_GET_FLOW = "getFlow";
	public static final String DIFI_START_CONNECT = "startConnect";
	public static final String DIFI_GET_INTERNET_SATE = "getInternetState";
	public static final String DIFI_BAN = "ban";

	/** 获取数据服务前缀 */
	public static String DIFI_RES_HOST = ClientManager.getInstance()
			.getDifiResHost();
	public static final String DIFI_RES_BASE = "http://" + DIFI_RES_HOST + "/";
	/** 获取视频静态资源 */
	public static final String DIFI_RES_VIDEO = DIFI_RES_BASE + "courser/videos";
	public static final String DIFI_RES_VIDEO_LIST = DIFI_RES_VIDEO
			+ "/v1.su2db";
	/**
	 * The preview, package, icon and snapshot prefixes end in a slash so a file name can be
	 * appended directly.
	 */
	public static final String DIFI_RES_VIDEO_PREVIRW = DIFI_RES_VIDEO
			+ "/preview/";
	/** 获取推广APP静态资源 */
	public static final String DIFI_RES_APP = DIFI_RES_BASE + "courser/games";
	public static final String DIFI_RES_APP_LIST = DIFI_RES_APP
			+ "/v1.su2db";
	public static final String DIFI_RES_APP_PACKAGE = DIFI_RES_APP + "/apk/";
	public static final String DIFI_RES_APP_ICON = DIFI_RES_APP + "/icon/";
	public static final String DIFI_RES_APP_SNAPSHOT = DIFI_RES_APP
			+ "/snap/";

	/** 获取任务静态资源 */
	public static final String DIFI_RES_TASK = DIFI_RES_BASE + "courser/tasks";
	public static final String DIFI_RES_TASK_LIST = DIFI_RES_TASK
			+ "/v1.su2db";
	public static final String DIFI_RES_TASK_TEMPLATE = DIFI_RES_TASK
			+ "/tt1.xml";

	
	/** 获取抓拍信息 */
	public static final String DIFI_RES_BUS = DIFI_RES_BASE + "courser/bus";
	/** 获取价格详细资料 */
	public static final String DIFI_RES_PAGE = DIFI_RES_BASE + "courser/www";
	public static final String DIFI_RES_NOTICE = DIFI_RES_BASE
			+ "courser/notices/v1.su2db";
	
	// 检测客户端版本
	public static final String DIFI_CLIENT_VERSION_CHECK = DIFI_RES_BASE
			+ "courser/client/ver.txt";

	/** 主界面--公交接口 */
	public static String DIFI_BUS_HOST = ClientManager.getInstance()
			.getDifiBusHost();
	public static final String BUS_SERVER_BASE = HTTP_PRE + DIFI_BUS_HOST
			+ "/badger/ci/";
	// 实时获取周边公交线路
	public static final String BUS_GET_NEARBY_LINES = BUS_SERVER_BASE
			+ "stop!nearbylines.action?";
	// 通过路线编号获取公交车最新信息
	public static final String BUS_LINE_MAP_BUS = BUS_SERVER_BASE
			+ "line!map2.action?";
	// 输入用户输入对公交线路进行模糊搜索,不包含路线经过的站点
	public static final String BUS_SEARCH_LINE = BUS_SERVER_BASE
			+ "line!query.action?";
	// 通过站点编号获取路线编号
	public static final String BUS_SEARCH_STOP = BUS_SERVER_BASE
			+ "stop!stoplist.action?";

	/**
	 * All members are static; an instance holds no state.
	 */
	public RequestHelper() {
	}
}
