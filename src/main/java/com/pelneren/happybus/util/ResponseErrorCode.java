/*
 * Integer result codes grouped by subsystem, with 0 for success; declaration order does not follow
 * the numbers, so by value the groups run 0–7, 10–12, 20–24, 30–33, 40–42, 50–54 and 60–62.
 */
package com.pelneren.happybus.util;

public class ResponseErrorCode {

	/**
	 * Every other constant in this class is non-zero.
	 */
	public static final int ERROR_CODE_SUCCESS = 0;
	public static final int ERROR_CODE_UNKNOW_ERROL = 1;
	public static final int ERROR_CODE_FUNCTION_NOT_FOUND = 2;
	public static final int ERROR_CODE_PARAMS_ERROR = 3;
	public static final int ERROR_CODE_DATABASE_ERROR = 4;
	public static final int ERROR_CODE_IO_ERROR = 5;
	public static final int ERROR_CODE_SERVER_ERROR = 6;
	public static final int ERROR_CODE_FAST_REQUEST = 7;

	// 用户服务
	public static final int ERROR_CODE_PASSPORT_ERROR = 20;
	public static final int ERROR_CODE_VCODE_ERROR = 21;
	public static final int ERROR_CODE_TOKEN_ERROR = 22;
	public static final int ERROR_CODE_SESSION_ERROR = 23;
	public static final int ERROR_CODE_ISCN_ERROR = 24;

	/**
	 * Each timeout is its matching error code plus 9: VCODE 21 to 30, TOKEN 22 to 31, SESSION 23
	 * to 32, ISCN 24 to 33.
	 */
	public static final int ERROR_CODE_TOKEN_TIMEOUT = 31;
	public static final int ERROR_CODE_VCODE_TIMEOUT = 30;
	public static final int ERROR_CODE_SESSION_TIMEOUT = 32;
	public static final int ERROR_CODE_ISCN_TIMEOUT = 33;

	public static final int ERROR_CODE_USER_EXIST = 10;
	public static final int ERROR_CODE_USER_NOT_EXIST = 11;
	public static final int ERROR_CODE_USER_FORBIDDEN = 12;

	public static final int ERROR_CODE_MAC_NOT_REGISTER = 40;
	public static final int ERROR_CODE_USER_ALREADY_ON_LINE = 41;
	public static final int ERROR_CODE_NET_TIME_NOT_ENOUGH = 42;

	// 积分系统

	public static final int ERROR_CODE_POINTS_NOT_ENGOUGH = 60;
	public static final int ERROR_CODE_POINTS_STOCK_NUMBER_NOT_ENGOUGH = 61;
	public static final int ERROR_CODE_POINTS_BEYOND_MAX = 62;

	// 任务系统
	public static final int ERROR_CODE_TASK_NOT_EXIST = 50;
	public static final int ERROR_CODE_TASK_LOSE_EFFICACY = 51;

	public static final int ERROR_CODE_TASK_FINISHED = 52;
	public static final int ERROR_CODE_TASK_NOT_AVAILABLE = 53;
	public static final int ERROR_CODE_TASK_GIVE_UP = 54;

}
