/*
 * Keeps in-memory caches of the video catalogue, its categories, play history and favorites,
 * backed by ORM databases, and reports changes to Observers as ObserverData objects.
 * requestVideoList queues a download whose HANDLE_SHOW_GETVIDEO reply reaches handleMessage and
 * then process. process stores the new Last-Modified value, rebuilds videoList and then the
 * categories, and notifies with what 18. History and favorites load on ThreadPool tasks, and each
 * save or delete call writes to "db_video_history" or "db_video_favorite" and then patches the
 * matching list. hasNewFile runs a conditional GET and answers the caller's Handler.
 */
package com.pelneren.happybus.system;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelneren.base.BaseApplication;
import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.data.VideoCategory;
import com.pelneren.happybus.data.VideoCategoryVideosTable;
import com.pelneren.happybus.data.VideoCollocation;
import com.pelneren.happybus.data.VideoHistory;
import com.pelneren.happybus.task.DownloadFileTask;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.happybus.util.ThreadHandler;
import com.pelneren.happybus.util.ThreadPool;
import com.pelneren.ormdb.ConditionBuilder;
import com.pelneren.ormdb.DBManager;
import com.pelneren.ormdb.Dao;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Observers receive an ObserverData whose what field is VIDEO_HISTORY_UPDATE,
 * VIDEO_PLAYING_HISTORY, VIDEO_FAVORITES or 18. Handler.Callback lets the download task's reply
 * come back through handleMessage.
 */
public class MediaManager extends Observable implements Handler.Callback {

	public final String TAG = "MediaManager";

	/**
	 * Passed to DownloadFileTask in requestVideoList and matched in process, which treats arg1 0
	 * as the success path and reads obj as the Last-Modified string.
	 */
	private static final int HANDLE_SHOW_GETVIDEO = 5;
	/**
	 * The what value hasNewVideo sends back. Its arg1 is 0 when a newer file exists and 2
	 * otherwise.
	 */
	public static final int HANDLE_HAS_VIDEO = 6;

	// /< 播放记录更新
	public static final int VIDEO_HISTORY_UPDATE = 7;
	// /< 历史播放记录
	public static final int VIDEO_PLAYING_HISTORY = 8;
	public static final int VIDEO_FAVORITES = 9;

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	static volatile MediaManager instance;
	Context mCtx;
	Handler mHandler;
	/**
	 * Keyed by videoID and filled from "db_video" by initVideoList. getVideoById and
	 * initVideoCategory read from it.
	 */
	Map<Long, Video> videoList = new HashMap<Long, Video>();
	/**
	 * Holds the same categories as videoCategories, keyed by id. Both are filled together, and a
	 * category is added only if at least one of its videos is in videoList.
	 */
	Map<Long, VideoCategory> videoCategoryList = new HashMap<Long, VideoCategory>();
	ArrayList<VideoCategory> videoCategories = new ArrayList<VideoCategory>();
	/**
	 * Keyed by VideoHistory.id. It loads lazily through getVideoHistory and starts empty.
	 */
	Map<Long, VideoHistory> videoHistoys = new HashMap<Long, VideoHistory>();
	/**
	 * Replaced by getPlayHistoryList and patched in place by updataVideoHistory and the history
	 * delete methods.
	 */
	ArrayList<Video> videoPlayingHistory = new ArrayList<Video>();
	ArrayList<Video> videoFavorites = new ArrayList<Video>();

	/**
	 * The first call builds the instance with the application context. Later calls return that
	 * same object without locking.
	 */
	public static MediaManager getInstance() {
		if (instance == null) {
			synchronized (MediaManager.class) {
				if (instance == null) {
					instance = new MediaManager(MyApplication.getInstans());
				}
			}
		}
		return instance;
	}

	/**
	 * Reads every Video from "db_video" and attaches its VideoCollocation rows, queried by
	 * video_id and ordered on video_index. The map is not cleared first, so a reload replaces
	 * entries with the same ID but keeps entries whose rows have gone.
	 */
	void initVideoList() {
		DBManager dbmManager = DBManager.create(mCtx, "db_video", 1);
		try {
			Dao videoDao = dbmManager.createDao(Video.class);
			Dao dao = dbmManager.createDao(VideoCollocation.class);
			dbmManager.open();
			if (videoDao == null) {
				dbmManager.close();
				Logger.logD(TAG, "initVideoList", "dao is null");
				return;
			}

			List<Video> list = videoDao.queryAll();
			if (list != null && list.size() > 0) {
				for (Video video : list) {
					ConditionBuilder builder = dao.newCondBuilder();
					builder.where("=", "video_id",
							video.videoID);
					builder.order("video_index", true);
					@SuppressWarnings("unchecked")
					ArrayList<VideoCollocation> collocations = (ArrayList<VideoCollocation>) dao
							.queryByCondition(builder);
					video.collocations = collocations;

					videoList.put(video.videoID, video);
				}
			} else {
				Logger.logE(TAG, "initVideoList", " list== null", "");
			}
		} catch (Exception e) {
			// on a load error the list is emptied, so the load is reported as failed
			e.printStackTrace();
			videoList.clear();
		} finally {
			dbmManager.close();
		}
	}

	/**
	 * With an empty cache this looks the ID up by primary key in "db_video". Otherwise only the
	 * cache is consulted: with IDs 1 and 2 cached, ID 3 gives false without opening the database.
	 */
	public boolean checkIsVideoAvailiable(long videoID) {
		boolean flag = true;
		if (videoList == null || videoList.size() <= 0) {
			// 在数据库中查找
			DBManager dbmManager = DBManager.create(mCtx, "db_video",
					1);
			Dao dao = dbmManager.createDao(Video.class);
			dbmManager.open();
			if (dao == null) {
				dbmManager.close();
				Logger.logD(TAG, "checkIsVideoAvailiable", "dao is null");
			}
			Video video = (Video) dao.queryById(videoID);
			if (video == null) {
				flag = false;
			}
			dbmManager.close();
		} else {
			flag = videoList.containsKey(videoID);
		}
		return flag;
	}

	/**
	 * Adds every stored VideoHistory to the map without clearing it, so rows already cached are
	 * replaced by id.
	 */
	private void getVideoHistory() {
		Dao dao = DataManager.getInstance().getDBManager(
				"db_video_history").getDao(VideoHistory.class);
		if (dao != null) {
			List<VideoHistory> list = dao.queryAll();
			if (list != null && !list.isEmpty()) {
				for (VideoHistory data : list) {
					videoHistoys.put(data.id, data);
				}
			}
		}
	}

	/**
	 * A null record does nothing. Otherwise the record is written, cached, and sent to observers
	 * as VIDEO_HISTORY_UPDATE with the record in data.
	 */
	public void saveVideoHistory(VideoHistory data) {
		if (data != null) {
			// The cache is loaded first because containsKey decides between update and insert.
			// With an unloaded cache, an existing row would be inserted a second time.
			if (videoHistoys.isEmpty()) {
				getVideoHistory();
			}

			Logger.logI(TAG, "saveVideoHistory","history.current:{}  history.duration:{}", data.mCurrentTime, data.mDurationTime);
			Dao dao = DataManager.getInstance().getDBManager(
					"db_video_history").getDao(VideoHistory.class);
			if (dao != null) {
				if (videoHistoys.containsKey(data.id)) {
					dao.updateByID(data, data.id);
				} else {
					dao.insert(data);
				}
			}

			// The cache is updated even when the dao is null, so memory can hold a record the
			// database lacks.
			videoHistoys.put(data.id, data);

			// 通知UI层
			ObserverData notification = new ObserverData();
			notification.what = VIDEO_HISTORY_UPDATE;
			notification.data = data;
			setChanged();
			notifyObservers(notification);
		}
	}

	/**
	 * Runs on a pool thread through getVideoPlayingHistorys. It reads the history Videos ordered
	 * on look_ts, attaches their collocations, reloads the history map and replaces
	 * videoPlayingHistory. An empty result clears the list, returns null and still notifies.
	 */
	private List<Video> getPlayHistoryList() {
		DBManager dbManager = DataManager.getInstance().getDBManager(
				"db_video_history");
		Dao videoDao = dbManager.getDao(Video.class);
		Dao collocationDao = dbManager.getDao(VideoCollocation.class);

		List<Video> videoList = null;
		ConditionBuilder builder = videoDao.newCondBuilder();
		builder.order("look_ts", false);
		videoList = videoDao.queryByCondition(builder);

		if (videoList != null && videoList.size() > 0) {
			for (Video video : videoList) {
				ConditionBuilder builder2 = collocationDao.newCondBuilder();
				builder2.where("=", "video_id",
						video.videoID);
				builder2.order("video_index", true);
				@SuppressWarnings("unchecked")
				ArrayList<VideoCollocation> collocations = (ArrayList<VideoCollocation>) collocationDao
						.queryByCondition(builder2);
				video.collocations = collocations;
			}
			getVideoHistory();
		} else {
			videoList = null;
			Logger.logE(TAG, "getPlayHistoryList", " videoList== null", "");
		}

		videoPlayingHistory.clear();
		if (videoList != null) {
			videoPlayingHistory.addAll(videoList);
		}

		ObserverData data = new ObserverData();
		data.what = VIDEO_PLAYING_HISTORY;
		setChanged();
		notifyObservers(data);

		return videoList;
	}

	/**
	 * 直接更新
	 */
	public boolean updataVideoHistory(Video video) {
		boolean isOk = true;
		DBManager dbManager = DataManager.getInstance().getDBManager(
				"db_video_history");
		Dao videoDao = dbManager.getDao(Video.class);
		Dao collocationDao = dbManager.getDao(VideoCollocation.class);
		if (videoDao != null && collocationDao != null) {
			// lookTs is stamped before the write, so the stored row carries the time that
			// getPlayHistoryList sorts on.
			video.lookTs = System.currentTimeMillis();

			// Existence is checked in the database, not in videoPlayingHistory, so this works
			// before the list has been loaded.
			if (!checkIsVideoHistoryExist(video.videoID)) {
				// isOk reflects only the Video insert. Collocation insert results are ignored, and
				// the update path leaves isOk true.
				isOk = videoDao.insert(video);
				ArrayList<VideoCollocation> collocations = video.collocations;
				if (collocations != null) {
					for (VideoCollocation videoCollocation : collocations) {
						collocationDao.insert(videoCollocation);
					}
				}
			} else {
				videoDao.updateByID(video, video.videoID);
			}

			// indexOf matches through Video.equals. A match is replaced by a clone, or by the
			// object itself if cloning fails. A new video is appended at the end, so the list is
			// not in look_ts order until the next reload.
			int index = videoPlayingHistory.indexOf(video);
			if (index != -1) {
				try {
					Video item = video.clone();
					videoPlayingHistory.set(index, item);
				} catch (CloneNotSupportedException e) {
					videoPlayingHistory.set(index, video);
				}
			} else {
				videoPlayingHistory.add(video);
			}

			ObserverData data = new ObserverData();
			data.what = VIDEO_PLAYING_HISTORY;
			setChanged();
			notifyObservers(data);
		} else {
			isOk = false;
		}

		return isOk;
	}

	/**
	 * Deletes the video row, its collocations and its VideoHistory rows by video_id, then drops
	 * the video from both caches. The result is the collocation delete's result. It is false for a
	 * null video or a missing dao, and no observer is notified.
	 */
	public boolean deleteVideoHistory(Video video) {
		boolean flag = false;
		if (video != null) {
			long videoId = video.videoID;
			DBManager dbManager = DataManager.getInstance().getDBManager(
					"db_video_history");
			Dao videoDao = dbManager.getDao(Video.class);
			Dao collocationDao = dbManager.getDao(VideoCollocation.class);
			if (videoDao != null && collocationDao != null) {
				ConditionBuilder builder = videoDao.newCondBuilder();
				builder.where("=", "video_id", videoId);
				videoDao.deleteByCondition(builder);

				ConditionBuilder builder2 = collocationDao.newCondBuilder();
				builder2.where("=", "video_id", videoId);
				flag = collocationDao.deleteByCondition(builder2);

				Dao dao = dbManager.getDao(VideoHistory.class);
				if (dao != null) {
					dao.deleteByCondition(dao.newCondBuilder()
							.where("=", "video_id", videoId));
				}
				videoHistoys.remove(videoId);
				videoPlayingHistory.remove(video);
			}
		}
		return flag;
	}

	/**
	 * Returns true whenever the video dao exists. The videoHistoys map is cleared and no
	 * notification is sent.
	 */
	public boolean deleteAllVideoHistory() {
		boolean isOk = false;
		DBManager dbManager = DataManager.getInstance().getDBManager(
				"db_video_history");
		Dao videoDao = dbManager.getDao(Video.class);
		Dao collocationDao = dbManager.getDao(VideoCollocation.class);
		if (videoDao != null) {
			videoDao.deleteAll();
			isOk = true;
		}

		if (collocationDao != null) {
			collocationDao.deleteAll();
		}

		Dao dao = dbManager.getDao(VideoHistory.class);
		if (dao != null) {
			dao.deleteAll();
		}
		videoHistoys.clear();
		videoPlayingHistory.clear();
		return isOk;
	}

	/**
	 * 检查视频是否已存在
	 * 
	 * @param videoID
	 * @return
	 */
	public boolean checkIsVideoHistoryExist(long videoID) {
		boolean isOk = false;

		DBManager dbManager = DataManager.getInstance().getDBManager(
				"db_video_history");
		Dao dao = dbManager.getDao(Video.class);
		if (dao != null) {
			ConditionBuilder builder = dao.newCondBuilder();
			builder.where("=", "video_id", videoID);
			Video item = (Video) dao.querySingleByCondition(builder);
			if (item != null) {
				isOk = true;
			}
		}

		return isOk;
	}

	/**
	 * Only HANDLE_SHOW_GETVIDEO is handled. The code sent is 0 only when arg1 is 0 and both caches
	 * are non-empty after the reload; otherwise it is 1.
	 */
	public void process(Message msg) {
		switch (msg.what) {
		case HANDLE_SHOW_GETVIDEO: {
			int code = 0;
			if (msg.arg1 == 0) {
				String lastModified = (String) msg.obj;
				if (lastModified != null) {
					// The new Last-Modified is stored so that later hasNewVideo and
					// requestVideoList calls send it as If-Modified-Since.
					MyPreference.setVideodbLastModify(mCtx, lastModified);
					Logger.logI(
							TAG,
							"process",
							"video db storeUrl={} lastModified={}",
							"getVideoDBURL",
							lastModified);
				}

				// initVideoCategory resolves videos through getVideoById, so initVideoList must
				// run first. In the opposite order every category would resolve no videos and be
				// skipped.
				initVideoList();
				initVideoCategory();
				// For example, 120 videos load but no category row names any of them:
				// videoCategoryList stays empty and code becomes 1.
				if (videoList.size() == 0 || videoCategoryList.size() == 0) {
					code = 1;
				}
			} else {
				code = 1;
			}
			sendNotification(18, code, 0);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Both category collections are cleared only when the category query returns rows, so an empty
	 * result keeps the previous categories. Each category's join rows are read by vcat_id in
	 * sort_no order, and each vid is resolved against videoList.
	 */
	void initVideoCategory() {
		DBManager dbmManager = DBManager.create(
				BaseApplication.getInstans(), "db_video", 1);
		try {
			Dao dao = dbmManager.createDao(VideoCategory.class);
			Dao relativeDao = dbmManager
					.createDao(VideoCategoryVideosTable.class);
			dbmManager.open();
			if (dao == null || relativeDao == null) {
				dbmManager.close();
				Logger.logD(TAG, "initVideoCategory", "dao is null");
				return;
			}
			ConditionBuilder builder = relativeDao.newCondBuilder();
			builder.order("sort_no", true);
			ArrayList<VideoCategory> list = (ArrayList<VideoCategory>) dao.queryByCondition(builder);
			if (list != null && list.size() > 0) {
				videoCategoryList.clear();
				videoCategories.clear();
				for (VideoCategory item : list) {
					ConditionBuilder builder2 = relativeDao.newCondBuilder();
					builder2.where("=","vcat_id", item.id);
					builder2.order("sort_no", true);
					@SuppressWarnings("unchecked")
					List<VideoCategoryVideosTable> videos = (List<VideoCategoryVideosTable>) relativeDao.queryByCondition(builder2);
					if (videos != null && videos.size() > 0) {
						for (VideoCategoryVideosTable video : videos) {
							Video v = getVideoById(video.vid);
							if (v != null) {
								// A video listed under several categories keeps the cateId of the
								// last one processed.
								v.cateId = item.id;
								item.videoList.add(v);
							}
						}
						// A category whose join rows name no cached video is skipped. For example,
						// rows for vid 5 and 9 with neither in videoList give no entry. A category
						// with no join rows is also never added.
						if (item.videoList == null || item.videoList.size() == 0) {
							continue;
						}
						videoCategoryList.put(item.id, item);
						videoCategories.add(item);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbmManager.close();
		}
	}
	
	/**
	 * Same steps as getPlayHistoryList but on "db_video_favorite". It fills videoFavorites and
	 * notifies VIDEO_FAVORITES, with null returned and the list cleared on an empty result.
	 */
	private List<Video> getVideoFavoriteList() {
		DBManager dbManager = DataManager.getInstance().getDBManager(
				"db_video_favorite");
		Dao videoDao = dbManager.getDao(Video.class);
		Dao collocationDao = dbManager.getDao(VideoCollocation.class);

		List<Video> videoList = null;
		ConditionBuilder builder = videoDao.newCondBuilder();
		builder.order("look_ts", false);
		videoList = videoDao.queryByCondition(builder);

		if (videoList != null && videoList.size() > 0) {
			for (Video video : videoList) {
				ConditionBuilder builder2 = collocationDao.newCondBuilder();
				builder2.where("=", "video_id",
						video.videoID);
				builder2.order("video_index", true);
				@SuppressWarnings("unchecked")
				ArrayList<VideoCollocation> collocations = (ArrayList<VideoCollocation>) collocationDao
						.queryByCondition(builder2);
				video.collocations = collocations;
			}
			// This reloads the play-history map as well, so a favorites load also refreshes
			// videoHistoys.
			getVideoHistory();
		} else {
			videoList = null;
			Logger.logE(TAG, "getVideoFavoriteList", " videoList== null", "");
		}

		videoFavorites.clear();
		if (videoList != null) {
			videoFavorites.addAll(videoList);
		}

		ObserverData data = new ObserverData();
		data.what = VIDEO_FAVORITES;
		setChanged();
		notifyObservers(data);

		return videoList;
	}

	/**
	 * Returns false for null. Otherwise it follows updataVideoHistory's steps on the favorites
	 * database: stamp lookTs, insert or update after a database check, patch videoFavorites, and
	 * notify VIDEO_FAVORITES.
	 */
	public boolean saveVideoFavorite(Video video) {
		Logger.logI(TAG, "saveVideoFavorite", "video@ " + video);
		if (video == null) {
			return false;
		}

		boolean isOK = true;

		DBManager dbManager = DataManager.getInstance().getDBManager(
				"db_video_favorite");
		Dao videoDao = dbManager.getDao(Video.class);
		Dao collocationDao = dbManager.getDao(VideoCollocation.class);
		if (videoDao != null && collocationDao != null) {
			video.lookTs = System.currentTimeMillis();

			if (!checkIsFavoriteExist(video.videoID)) {
				isOK = videoDao.insert(video);
				ArrayList<VideoCollocation> collocations = video.collocations;
				if (collocations != null) {
					for (VideoCollocation videoCollocation : collocations) {
						collocationDao.insert(videoCollocation);
					}
				}
			} else {
				videoDao.updateByID(video, video.videoID);
			}

			int index = videoFavorites.indexOf(video);
			if (index != -1) {
				try {
					Video item = video.clone();
					videoFavorites.set(index, item);
				} catch (CloneNotSupportedException e) {
					videoFavorites.set(index, video);
				}
			} else {
				videoFavorites.add(video);
			}

			ObserverData data = new ObserverData();
			data.what = VIDEO_FAVORITES;
			setChanged();
			notifyObservers(data);
		} else {
			isOK = false;
		}

		return isOK;
	}

	/**
	 * Removes the favorite's rows by video_id and returns the collocation delete's result. Unlike
	 * deleteVideoHistory, it notifies VIDEO_FAVORITES.
	 */
	public boolean deleteVideoFavorite(Video video) {
		boolean flag = false;
		if (video != null) {
			Logger.logI(TAG, "deleteVideoFavorite", "video.name@{%s} ",
					video.name);
			long videoId = video.videoID;
			DBManager dbManager = DataManager.getInstance().getDBManager(
					"db_video_favorite");
			Dao videoDao = dbManager.getDao(Video.class);
			Dao collocationDao = dbManager.getDao(VideoCollocation.class);
			if (videoDao != null && collocationDao != null) {
				ConditionBuilder builder = videoDao.newCondBuilder();
				builder.where("=", "video_id", videoId);
				videoDao.deleteByCondition(builder);

				ConditionBuilder builder2 = collocationDao.newCondBuilder();
				builder2.where("=", "video_id", videoId);
				flag = collocationDao.deleteByCondition(builder2);

				videoFavorites.remove(video);
				ObserverData data = new ObserverData();
				data.what = VIDEO_FAVORITES;
				setChanged();
				notifyObservers(data);
			}
		}
		return flag;
	}

	/**
	 * True whenever the video dao exists. The in-memory list is cleared, but observers are not
	 * notified.
	 */
	public boolean deleteAllFavorites() {
		boolean isOk = false;
		DBManager dbManager = DataManager.getInstance().getDBManager(
				"db_video_favorite");
		Dao videoDao = dbManager.getDao(Video.class);
		Dao collocationDao = dbManager.getDao(VideoCollocation.class);
		if (videoDao != null) {
			videoDao.deleteAll();
			isOk = true;
		}

		if (collocationDao != null) {
			collocationDao.deleteAll();
		}

		videoFavorites.clear();
		return isOk;
	}

	public boolean checkIsFavoriteExist(long videoID) {
		boolean isOk = false;

		DBManager dbManager = DataManager.getInstance().getDBManager(
				"db_video_favorite");
		Dao dao = dbManager.getDao(Video.class);
		if (dao != null) {
			ConditionBuilder builder = dao.newCondBuilder();
			builder.where("=", "video_id", videoID);
			Video item = (Video) dao.querySingleByCondition(builder);
			if (item != null) {
				isOk = true;
			}
		}

		return isOk;
	}

	/**
	 * Checks only the in-memory list through equals, so it answers false until getVideoFavorites
	 * has loaded or a favorite has been saved.
	 */
	public boolean isFavorite(Video video) {
		if (video != null && !videoFavorites.isEmpty()) {
			return videoFavorites.contains(video);
		}
		return false;
	}

	/**
	 * The handler from ThreadHandler is bound to this callback, so download replies passed as
	 * mHandler reach handleMessage.
	 */
	public MediaManager(Context context) {
		mCtx = context;
		init();
	}

	private void init() {
		mHandler = ThreadHandler.getInstans().getThreadHandler(this);
	}

	/**
	 * Notifications sent this way carry only what, arg1 and arg2. data is left null.
	 */
	private void sendNotification(int what, int arg1, int arg2) {
		ObserverData data = new ObserverData();
		data.what = what;
		data.arg1 = arg1;
		data.arg2 = arg2;
		data.data = null;
		setChanged();
		notifyObservers(data);
	}

	/**
	 * Empties every cache except videoHistoys, which refills only through getVideoHistory.
	 */
	public void clearDatas() {
		videoCategoryList.clear();
		videoList.clear();
		videoCategories.clear();
		videoPlayingHistory.clear();
		videoFavorites.clear();
	}

	/**
	 * Returns null for unknown IDs and for all IDs before initVideoList has run.
	 */
	public Video getVideoById(long videoId) {
		if (videoList != null) {
			if (videoList.containsKey(videoId)) {
				return videoList.get(videoId);
			}
		}
		return null;
	}

	/**
	 * Returns the live list, so it changes whenever process reloads categories.
	 */
	public ArrayList<VideoCategory> getVideoCategory() {
		return videoCategories;
	}

	public VideoCategory getVideoCategoryById(long categoryId) {
		if (videoCategoryList != null) {
			if (videoCategoryList.containsKey(categoryId)) {
				return videoCategoryList.get(categoryId);
			}
		}
		return null;
	}

	/**
	 * 收藏夹相关
	 */
	public void getVideoFavorites() {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				getVideoFavoriteList();
			}
		};

		ThreadPool.getInstance().submitTask(task);
	}

	public ArrayList<Video> getVideoFavoritesArrayList() {
		return videoFavorites;
	}

	/**
	 * Reads only the cache, which is empty until saveVideoHistory or a list load has called
	 * getVideoHistory.
	 */
	public VideoHistory getVideoHistoryById(long videoId) {
		if (videoHistoys.containsKey(videoId)) {
			return videoHistoys.get(videoId);
		}

		return null;
	}

	public ArrayList<Video> getVideoPlayingHistory() {
		return videoPlayingHistory;
	}

	/**
	 * Returns at once. Observers get VIDEO_PLAYING_HISTORY when getVideoPlayingHistory holds the
	 * new list.
	 */
	public void getVideoPlayingHistorys() {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				getPlayHistoryList();
			}
		};

		ThreadPool.getInstance().submitTask(task);
	}

	/**
	 * 检测是否有新的视频列表
	 * 
	 * @param handler
	 */
	public void hasNewVideo(final Handler handler) {
		// Compares the video list file against the Last-Modified stored by process, and reports
		// with HANDLE_HAS_VIDEO.
		hasNewFile(handler, RequestHelper.DIFI_RES_VIDEO_LIST, MyPreference.getVideodbLastModify(mCtx), HANDLE_HAS_VIDEO);
	}

	/**
	 * Tells the handler, as message what, whether the resource host has a newer file at fileUrl
	 * than the stored Last-Modified: the videos here, the games database for AppManager.hasNewApps.
	 */
	public void hasNewFile(final Handler handler, final String fileUrl, final String lastModified, final int what) {

		// Sends what from the finally block, so the handler hears back even after a
		// network error. Only a 200 whose Last-Modified differs from the stored value yields 0. A
		// 304, other codes and exceptions all give 2.
		Runnable task = new Runnable() {

			@Override
			public void run() {
				int code = 2;
				HttpURLConnection connection = null;
				try {
					URL url = new URL(fileUrl);
					connection = (HttpURLConnection) url.openConnection();
					// Only the connect timeout is set, at 10 seconds. No read timeout is set.
					connection.setConnectTimeout(10000);
					connection.setUseCaches(false);
					connection.setRequestMethod("GET");
					connection.setRequestProperty("Charset", "UTF-8");
					// The stored value is sent so the server can answer 304 when nothing changed.
					connection.setRequestProperty("If-Modified-Since",
							lastModified);
					// On a WAP network the X-Online-Host header names the resource host for the
					// proxy.
					if (NetworkManager.getInstance().isWapNetwork()) {
						connection.setRequestProperty("X-Online-Host",
								RequestHelper.DIFI_RES_HOST);
					}
					int errorCode = connection.getResponseCode();
					Logger.logI(TAG, "hasNewVideo", "responseCode:{}",
							errorCode);
					String ifLastModified = connection
							.getHeaderField("last-modified");
					// Even a 200 gives 2 when its Last-Modified equals the stored string. For
					// example, stored "A" and returned "A" mean no new file.
					if (errorCode == 304) {
						code = 2;
					} else if (errorCode == 200
							&& !lastModified.equals(ifLastModified)) {
						code = 0;
					} else {
						code = 2;
					}
				} catch (MalformedURLException e) {
					code = 2;
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					code = 2;
				} finally {
					// The connection is closed before the handler is told, whichever branch ran.
					if (connection != null) {
						connection.disconnect();
					}

					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = what;
						msg.arg1 = code;
						handler.sendMessage(msg);
					}
				}
			}
		};

		ThreadPool.getInstance().submitTask(task);
	}

	/**
	 * 请求视频数据库列表文件
	 */
	public void requestVideoList() {
		// Downloads the video database to its local path with the stored Last-Modified. The result
		// returns to mHandler as HANDLE_SHOW_GETVIDEO, which process turns into a cache reload.
		String dbUrl = ClientManager.getInstance().getDataBasePath("db_video");

		String lastModified = MyPreference.getVideodbLastModify(mCtx);
		Logger.logI(TAG, "requestVideoList","video db storeUrl={} lastModified={}", dbUrl, lastModified);
        DownloadFileTask task = new DownloadFileTask(mHandler, RequestHelper.DIFI_RES_VIDEO_LIST, dbUrl, lastModified, HANDLE_SHOW_GETVIDEO);
		TaskManager.getInstance().addTask(task);
	}

	@Override
	public boolean handleMessage(Message msg) {
		process(msg);
		return true;
	}

}
