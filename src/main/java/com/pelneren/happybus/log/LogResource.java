/*
 * Holds one action-log record and writes it to a LogParcel one field at a time so that LogManager
 * can store it and read it back. readFromParcel must read the fields in exactly the order
 * writeToParcel writes them: time, ss, action, id, state, app, extra. Any change to the fields
 * must change both methods together.
 */
package com.pelneren.happybus.log;

import com.pelneren.log.LogParcel;
import com.pelneren.log.LogParcelableI;

public class LogResource implements LogParcelableI {

	/**
	 * Used as ss whenever the constructor is given null.
	 */
	public static final String defaultSS = "00000000-0000-0000-0000-000000000000";

	/************** 应用小助手用到的Action Begin ********************/
	public static final String ACTION_DOWNLOAD = "Download"; // 申请下载（发起）
	public static final String ACTION_DO = "Do"; // 开始下载（发起）
	public static final String ACTION_INSTALL = "Install"; // 下载成功（延迟回报）

	// **************应用小助手用到的Action End ************************/

	public static final String ACTION_ACCEPT = "Accept";
	public static final String ACTION_GET_TIME = "GetTime";
	public static final String ACTION_UPDATE = "Update";

	long time;
	String ss; // 创建或续传的唯一标识(对应安装应用请求中的标识)，续传申请的标识必须与创建时申请中的标识相同
	String action; // 操作
	String id; // 需要日志追踪的id,如用户id,用户设备id等
	int state; // 结果状态，如成功、失败，成功为0
	String app; // 资源id，如包名
	String extra; //备注

	/**
	 * Fills dst, not this, so dst must be a LogResource or the cast throws.
	 */
	@Override
	public void readFromParcel(LogParcelableI dst, LogParcel src) {
		((LogResource) dst).time = src.readLong();
		((LogResource) dst).ss = src.readString();
		((LogResource) dst).action = src.readString();
		((LogResource) dst).id = src.readString();
		((LogResource) dst).state = src.readInt();
		((LogResource) dst).app = src.readString();
		((LogResource) dst).extra = src.readString();
	}

	@Override
	public void writeToParcel(LogParcel p) {
		p.writeLong(time);
		p.writeString(ss);
		p.writeString(action);
		p.writeString(id);
		p.writeInt(state);
		p.writeString(app);
		p.writeString(extra);
		
	}
	
	public LogResource(long time, String action, String ss,String id, int state,
			String app,String extra) {
		super();
		
		// Integer division by 1000, so 1999 becomes 1. A caller passing milliseconds gets whole
		// seconds.
		this.time = time / 1000;
		if (null == ss)
		{
			ss = defaultSS;
		}
		this.ss = ss;
		this.action = action;
		this.id = id;
		this.state = state;
		this.app = app;
		this.extra = extra;
	}

	@Override
	public String toString() {
		return "LogResource [time=" + time + ", ss=" + ss + ", action="
				+ action + ", id=" + id + ", state=" + state + ", app=" + app
				+ ", extra=" + extra + "]";
	}
	

}
