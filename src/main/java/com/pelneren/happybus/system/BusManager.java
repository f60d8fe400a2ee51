/*
 * Keeps two in-memory caches, alarm clocks and previously queried bus lines, and reports every
 * change to Observers as an ObserverData whose what field is one of the int codes below. Alarms
 * are saved as a whole serialized list in a private app file, on a pool thread after each add,
 * edit or delete. Bus lines are kept in an ORM database and written on the caller's thread. Both
 * caches load lazily from storage the first time they are found empty. showBusNotice picks the
 * alarms due in the current minute on today's weekday.
 */
package com.pelneren.happybus.system;

import android.content.Context;
import android.text.format.Time;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.data.ClockInfo;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineInfoBean;
import com.pelneren.happybus.util.ThreadPool;
import com.pelneren.ormdb.ConditionBuilder;
import com.pelneren.ormdb.DBManager;
import com.pelneren.ormdb.Dao;
import com.pelneren.trace.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class BusManager extends Observable {
	static volatile BusManager instance;
	/**
	 * Read once when the class is first loaded, so they hold whatever ClientManager reports at
	 * that moment.
	 */
	public static String CityId = ClientManager.getInstance().getCityId();
	public static String CityName = ClientManager.getInstance().getCityName();
	Context mContext;
	private static final String CLOCK_LIST = "clock_list";
	// 闹铃存储集合
	private ArrayList<ClockInfo> listClockInfo;
	// 闹铃编辑
	public static final int CLOCK_EDIT = 0;
	// 添加闹铃
	public static final int CLOCK_ADD = 1;
	// 缓存闹铃
	public static final int CLOCK_CACHE = 2;
	// 缓存历史公交数据
	public static final int BUS_HISTORY = 3;

	/**
	 * Live list of alarms, also handed out as is by getClockCache; filled from the CLOCK_LIST file
	 * only while it is empty.
	 */
	private ArrayList<ClockInfo> clockCache = new ArrayList<ClockInfo>();
	/**
	 * Live list of history lines, loaded from the database by getHistoryBusLine only while it is
	 * empty.
	 */
	private ArrayList<BusLine> histroyBusLineCache = new ArrayList<BusLine>();
	/**
	 * Locks on the manager so the serialized snapshot cannot interleave with a synchronized add,
	 * edit or delete of clockCache.
	 */
	Runnable saveClock = new Runnable() {

		@Override
		public void run() {
			synchronized (BusManager.this) {
				saveObject(clockCache, CLOCK_LIST);
			}
		}
	};
	/**
	 * Loads the saved alarms off the caller's thread, then sends CLOCK_CACHE with no data so
	 * observers re-read getClockCache.
	 */
	Runnable clock = new Runnable() {

		@Override
		public void run() {
			synchronized (BusManager.this) {
				getClockList();
				ObserverData od = new ObserverData();
				od.what = CLOCK_CACHE;
				setChanged();
				notifyObservers(od);
			}
		}
	};

	/**
	 * Double-checked locking; instance is volatile so other threads never see a half-built
	 * manager.
	 */
	public static BusManager getInstance() {
		if (instance == null) {
			synchronized (BusManager.class) {
				if (instance == null) {
					instance = new BusManager(MyApplication.getInstans());
				}
			}
		}
		return instance;
	}

	public BusManager(Context context) {
		mContext = context;
	}

	/**
	 * 编辑闹铃(添加，修改)
	 */
	public synchronized void modifyClock(int what, ClockInfo clock) {
		// A null clock or a what other than CLOCK_EDIT or CLOCK_ADD does nothing.
		if (clock == null)
			return;
		switch (what) {
		case CLOCK_EDIT:
			editClock(clock);
			break;
		case CLOCK_ADD:
			addClock(clock);
			break;
		default:
			break;
		}
	}

	/**
	 * 删除闹铃
	 *
	 * @param clock
	 */
	public synchronized void deleteClock(ClockInfo clock) {
		if (clock == null || clockCache.isEmpty())
			return;
		// Removal goes by ClockInfo.equals; observers are not notified, only a save is queued.
		clockCache.remove(clock);
		modifyClock();
	}

	/**
	 * 获取需要提醒的闹铃
	 *
	 * @return
	 */
	public synchronized ArrayList<ClockInfo> showBusNotice() {
		ArrayList<ClockInfo> list = new ArrayList<ClockInfo>();
		Time now = new Time();
		now.setToNow();
		if (clockCache.isEmpty())
			getClockList();
		// Still empty after loading, so the last stored result, possibly null, is returned
		// unchanged.
		if (clockCache.isEmpty())
			return listClockInfo;
		int weekday = now.weekDay;
		// Time.weekDay counts Sunday as 0; this shifts to Monday = 0 through Sunday = 6, e.g.
		// Sunday 0 becomes 6 and Wednesday 3 becomes 2, the index passed to getWeekdayState.
		if (weekday == 0)
			weekday = 6;
		else
			weekday -= 1;
		int size = clockCache.size();
		for (int i = 0; i < size; i++) {
			ClockInfo clock = clockCache.get(i);
			// Hour and minute must match exactly, so an alarm is only found if this runs during
			// its minute.
			if (clock.getAlarmHour() == now.hour
					&& clock.getAlarmMinute() == now.minute
					&& clock.getWeekdayState(weekday) && clock.isAlarmOn())
				list.add(clock);
		}
		// Kept so getClockInfoList returns the same list later.
		setClockInfo(list);
		return listClockInfo;
	}

	private void editClock(ClockInfo clock) {
		// If no equal clock exists, nothing is replaced, yet observers are still told and a save
		// is still queued.
		int index = clockCache.indexOf(clock);
		if (index != -1)
			clockCache.set(index, clock);
		ObserverData od = new ObserverData();
		od.what = CLOCK_EDIT;
		od.data = clock;
		setChanged();
		notifyObservers(od);
		modifyClock();
	}

	private void addClock(ClockInfo clock) {
		// The id is the current time in milliseconds, so two adds in the same millisecond get the
		// same id.
		clock.setClockId(System.currentTimeMillis());
		clockCache.add(clock);
		ObserverData od = new ObserverData();
		od.what = CLOCK_ADD;
		od.data = clock;
		setChanged();
		notifyObservers(od);
		modifyClock();
	}

	private void modifyClock() {
		// Saving is asynchronous; a readObject right after a change may still see the old file.
		ThreadPool.getInstance().submitTask(saveClock);
	}

	/**
	 * 缓存闹铃数据
	 *
	 * @param obj
	 * @param fileName
	 * @return
	 */
	private boolean saveObject(Serializable obj, String fileName) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		boolean succeed = false;
		try {
			// MODE_PRIVATE replaces any earlier file, so each save holds just the latest list.
			fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
			oos.flush();
			succeed = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				oos.close();
				fos.close();
			} catch (Exception e) {
			}
		}
		return succeed;
	}

	/**
	 * 读取缓存的数据
	 *
	 * @param fileName
	 * @return
	 */
	private Serializable readObject(String fileName) {
		// A missing file yields null, and so does any read failure.
		File f = mContext.getFileStreamPath(fileName);
		if (!f.exists()) {
			return null;
		}
		Serializable obj = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = mContext.openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			obj = (Serializable) ois.readObject();
		} catch (FileNotFoundException e) {
			obj = null;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof InvalidClassException) {
				// A stored class that no longer matches the current ClockInfo cannot be read, so
				// the file is deleted and the next read starts empty.
				mContext.getFileStreamPath(fileName).delete();
			}
		} finally {
			try {
				if (ois != null)
					ois.close();
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}
		return obj;
	}

	/**
	 * 获取缓存的闹铃数据
	 */
	private void getClockList() {
		if (clockCache.isEmpty()) {
			// Unchecked cast; the file only ever receives clockCache from saveClock.
			ArrayList<ClockInfo> list = (ArrayList<ClockInfo>) readObject(CLOCK_LIST);
			if (list != null && !list.isEmpty())
				clockCache.addAll(list);
		}
	}

	public ArrayList<ClockInfo> getClockCache() {
		return clockCache;
	}

	public ArrayList<ClockInfo> getClockInfoList() {
		return listClockInfo;
	}

	public void getClockListTask() {
		ThreadPool.getInstance().submitTask(clock);
	}

	/**
	 * 添加历史公交
	 *
	 * @param response
	 */
	public void addHistoryBusLine(ResponseBusLineInfoBean response) {
		// Copies the response fields into a new BusLine so it can be cached and stored.
		if (response != null) {
			BusLine line = new BusLine();
			line.setmIDirection(response.mIDirection);
			line.setmIStopNum(response.mIStopNum);
			line.setmStrDepartTime(response.mStrDepartTime);
			line.setmStrEndStopName(response.mStrEndStopName);
			line.setmStrFirstTime(response.mStrFirstTime);
			line.setmStrLastTime(response.mStrLastTime);
			line.setmStrLineId(response.mStrLineId);
			line.setmStrLineName(response.mStrLineName);
			line.setmStrLineNO(response.mStrLineNO);
			line.setmStrStartStopName(response.mStrStartStopName);
			addHistoryBusLine(line);
		}
	}

	/**
	 * 添加历史查询公交线路
	 *
	 * @param history
	 */
	public void addHistoryBusLine(BusLine history) {
		if (history != null) {
			boolean update = false;
			// Loads the database first so duplicates already stored are found before deciding
			// between insert and update.
			getHistoryBusLine();
			if (histroyBusLineCache.isEmpty())
				histroyBusLineCache.add(history);
			else {
				// Uses BusLine.equals; an equal line is replaced in place and update is set so the
				// database row is updated, not inserted again.
				int index = histroyBusLineCache.indexOf(history);
				if (index == -1) {
					histroyBusLineCache.add(history);
				} else {
					Logger.logI("tracer", "",
							"enter isVisibleTouser update data index:"+index);
					histroyBusLineCache.set(index, history);
					update = true;
				}
			}
			ObserverData od = new ObserverData();
			od.what = BUS_HISTORY;
			setChanged();
			notifyObservers(od);
			// 更新数据库
			insertOrUpdateBusLine(history, update);
		}
	}

	public void removeHistoryBusLine(BusLine history) {
		if (history != null) {
			getHistoryBusLine();
			if (!histroyBusLineCache.isEmpty()) {
				// Observers are notified and the database delete runs even if the line was not
				// cached.
				int index = histroyBusLineCache.indexOf(history);
				if (index != -1)
					histroyBusLineCache.remove(history);
			}
			ObserverData od = new ObserverData();
			od.what = BUS_HISTORY;
			setChanged();
			notifyObservers(od);
			// 删除数据库
			removeHistoryBusLineInDb(history);
		}
	}

	public ArrayList<BusLine> getHistroyBusLineCache() {
		return histroyBusLineCache;
	}

	public void getHistroyBusLineTask() {
		// Runs on the caller's thread despite the name, so the database query blocks it.
		getHistoryBusLine();
		ObserverData od = new ObserverData();
		od.what = BUS_HISTORY;
		setChanged();
		notifyObservers(od);
	}

	/**
	 * 添加历史公交线路到数据库
	 *
	 * @param history
	 * @param update
	 *            true update,false insert
	 * @return
	 */
	private boolean insertOrUpdateBusLine(BusLine history, boolean update) {
		if (history != null) {
			Dao dao = DataManager.getInstance().getDBManager("db_difi")
					.getDao(BusLine.class);
			if (dao != null) {
				// Updates match the history_bus_line_no column against the line number; otherwise
				// a new row is inserted.
				if (update) {
					ConditionBuilder builder = dao.newCondBuilder();
					builder.where("=", "history_bus_line_no",
							history.getmStrLineNO());
					return dao.updateByCondition(history, builder);
				}
				return dao.insert(history);
			}
		}
		return false;
	}

	/**
	 * 删除某条历史公交线路
	 *
	 * @param history
	 * @return
	 */
	private boolean removeHistoryBusLineInDb(BusLine history) {
		if (history != null) {
			Dao dao = DataManager.getInstance().getDBManager("db_difi")
					.getDao(BusLine.class);
			if (dao != null) {
				// Deletes by line number, the same key the update condition uses.
				return dao.deleteById(history.mStrLineNO);
			}
		}
		return false;
	}

	/**
	 * 获取所有公交历史数据
	 */
	private void getHistoryBusLine() {
		// An empty cache always triggers a query, so after the last line is removed the next call
		// queries again.
		if (histroyBusLineCache.isEmpty()) {
			DBManager dbManager = DataManager.getInstance().getDBManager(
					"db_difi");
			if (dbManager != null) {
				Dao dao = dbManager.getDao(BusLine.class);
				if (dao != null) {
					List list = dao.queryAll();
					if (list != null && !list.isEmpty())
						histroyBusLineCache.addAll(list);
				}
			}
		}
	}

	public void setClockInfo(ArrayList<ClockInfo> list) {
		// Stores the reference, not a copy.
		listClockInfo = list;
	}

}
