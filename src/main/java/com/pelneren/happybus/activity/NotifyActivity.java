/*
 * Handles a tap on a push notification. Each time the activity starts, it reads the custom content
 * from the click result the XGPushManager push client returns and parses the "action" field from
 * it as JSON. The action is mapped to an entry flag, MainActivity is launched with that flag, and
 * the activity finishes. onStop reports the stop back to XGPushManager.
 */
package com.pelneren.happybus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.pelneren.base.BaseActivity;
import com.pelneren.happybus.R;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.trace.Logger;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyActivity extends BaseActivity{
    private static final String TAG = "NotifyActivity";
	private void getXgParam() {
		// Push推送
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);
        Logger.logI(TAG, "log_push", "getXgParam->click={}", click);
		if(click != null){
			String content = click.getCustomContent();
			if(content == null || content.length() ==0 ){
                Logger.logI(TAG, "log_push", "customContent={}", content);
				return ;
			}
			try {
				JSONObject pushUserObject = new JSONObject(content);
				// Throws JSONException when the key is missing. That case is caught below, and the
				// activity then stays open without finishing.
				String action = pushUserObject.getString("action");
                Logger.logI(TAG, "log_push", "action={}", action);
				// An action that is not recognised keeps flag 0. For example, {"action":"video"}
				// gives entry_flag 6, and {"action":"news"} gives 0.
				int entryFlag = 0;
				if(action != null){
					if(action.equals("app")) {
						entryFlag = 4;
					}else if(action.equals("video")) {
						entryFlag = 6;
					}else if(action.equals("task")) {
						entryFlag = 1;
					}else if(action.equals("game")) {
						entryFlag = 5;
					}
					Intent intent = new Intent(this,MainActivity.class);  
			        // The main action, launcher category and new-task flag make this the same kind
			        // of intent a home-screen launch sends.
			        intent.setAction(Intent.ACTION_MAIN);//"android.intent.action.MAIN"
			        intent.addCategory(Intent.CATEGORY_LAUNCHER);//"android.intent.category.LAUNCHER"
			        intent.putExtra("entry_flag", entryFlag);
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(intent);
				        
                    // Besides the intent extra, the flag goes straight to the entry activity that
                    // ClientManager holds, but only when that activity exists.
                    if (ClientManager.getInstance().getEntryActivity() != null) {
                        ClientManager.getInstance().getEntryActivity().doEntryCmd(entryFlag);
                    }
					
					this.finish();
				}
				
			} catch (JSONException e) {
                Logger.logE(TAG, "log_push", "getXgParam->JSONException:");
				e.printStackTrace();
			}
		}
	}

	@Override
	public void process(Message msg) {
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_layout);
        Logger.logV(TAG, "log_lifecycle_time", "onCreate -> time={}", UtilHelper.currentTimeString());
	}

	@Override
	protected void onDestroy() {
        Logger.logV(TAG, "log_lifecycle_time", "onDestroy -> time={}", UtilHelper.currentTimeString());
		
		super.onDestroy();
	}

	
	@Override
	protected void onStart() {
		super.onStart();
        Logger.logV(TAG, "log_lifecycle_time", "onStart -> time={}", UtilHelper.currentTimeString());
		// Called from onStart rather than onCreate, so each return to the foreground checks the
		// click result again.
		getXgParam();
		
	}

	@Override
	protected void onStop() {
        Logger.logV(TAG, "log_lifecycle_time", "onStop -> time={}", UtilHelper.currentTimeString());
		XGPushManager.onActivityStoped(this);
		
		super.onStop();
	}

}
