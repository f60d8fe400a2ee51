/*
 * Stand-in for the Tencent XG push SDK (v2) interface XGIOperateCallback, which can't be had: the
 * SDK is not
 * served by any registry and its current versions no longer carry this API.
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
	/** data is the device token for a registration. */
	void onSuccess(Object data, int flag);

	void onFail(Object data, int errCode, String msg);
}
