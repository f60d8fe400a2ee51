/*
 * Binds a list of app tasks to rows where each row is a MoreHolder view showing the app's icon,
 * name, size and description, three step-progress icons, award text and an action button. A map
 * from package name to list position is rebuilt whenever the data list is set, so
 * updateDownloadState can find one row, write the new status and progress into its model, and
 * redraw it in place if it is on screen. Button clicks change the app status, queue or start
 * downloads through AppManager, log through STaskManager, tell the listener, then redraw the row
 * through setDownloadState.
 */
package com.pelneren.happybus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelneren.base.BaseView;
import com.pelneren.base.ListAdapter;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.App;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.data.AppStatus;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.stask.STaskManager;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.trace.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreSTaskAdapter extends ListAdapter<AppSTask> {
	OnMoreTaskAdapterListener mOnMoreTaskAdapterListener;
	/**
	 * Package name to list position, used by updateDownloadState; setMap and updateDownloadState
	 * lock on this object while using it.
	 */
	Map<String, Integer> listMap = new HashMap<String, Integer>();
	/**
	 * The default app icon is shown while loading, for an empty URL and on failure; images are
	 * cached in memory and on disk and decoded as RGB_565, two bytes per pixel.
	 */
	DisplayImageOptions mIconOptions = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ico_app_default)
			.showImageForEmptyUri(R.drawable.ico_app_default)
			.showImageOnFail(R.drawable.ico_app_default)
			.cacheInMemory()
			.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Positions follow list order; if two tasks share a package name, put overwrites, so the later
	 * position wins (entries at 2 and 5 leave 5). An empty list leaves an empty map.
	 */
	private void setMap(List<AppSTask> list) {
		synchronized (listMap) {
			listMap.clear();
			int i = 0;
			for (AppSTask appTask : list) {
				listMap.put(appTask.app.getPkgName(), i);
				i++;
			}
		}
	}

	/**
	 * A null or unknown package is ignored. The model is updated even when the row is off screen,
	 * so the next getView shows the new state.
	 */
	public void updateDownloadState(ListView listView, String pkg,
			int itemState, int progress) {
		if (pkg == null)
			return;
		synchronized (listMap) {
			if (listMap.containsKey(pkg)) {
				int index = listMap.get(pkg);

				// The map can be out of step with the list, so the index is checked against the
				// current count before getItem.
				if (index < getCount()) {
					AppSTask appTask = getItem(index);
					appTask.app.setStatus(itemState);
					appTask.app.setProgress(progress);
					
					// A visible row's child index is its position minus the first visible
					// position: first visible 4 and position 6 give child 2, used only if there
					// are more than 2 children.
					int firstVisbleIndex = listView.getFirstVisiblePosition();
					if (index - firstVisbleIndex >= 0
							&& index - firstVisbleIndex < listView
									.getChildCount()) {
						View view = listView.getChildAt(index
								- firstVisbleIndex);
						if (view != null) {
							// Rows are MoreHolder instances because getView returns the holder
							// itself as the row view.
							if (view instanceof MoreHolder) {
								MoreHolder taskHolder = (MoreHolder) view;
								taskHolder.proView.setVisibility(View.GONE);
								taskHolder.awards.setVisibility(View.GONE);
								taskHolder.stateView.setVisibility(View.VISIBLE);
								taskHolder.proBar.setProgress(appTask.app
										.getProgress());
								taskHolder.setTaskView(appTask);
							}
						}
					}

				}
			}
		}

	}

	/**
	 * Row view with its child views bound by id from item_more_task. Click listeners read mTask
	 * when clicked rather than the task passed in, so a reused row acts on the task it currently
	 * shows.
	 */
	class MoreHolder extends BaseView {
		@ViewInject(id = R.id.item_more_task_icon)
		ImageView icon;
		@ViewInject(id = R.id.item_more_task_name)
		TextView name;
		@ViewInject(id = R.id.item_more_task_size)
		TextView size;
		@ViewInject(id = R.id.item_more_task_des)
		TextView des;
		@ViewInject(id = R.id.item_more_task_pro1)
		ImageView pro1;
		@ViewInject(id = R.id.item_more_task_pro2)
		ImageView pro2;
		@ViewInject(id = R.id.item_more_task_pro3)
		ImageView pro3;
		@ViewInject(id = R.id.item_more_task_pro_view)
		View proView;
		@ViewInject(id = R.id.item_more_task_progress)
		ProgressBar proBar;
		@ViewInject(id = R.id.item_more_task_awards)
		TextView awards;
		@ViewInject(id = R.id.item_more_task_btn)
		ImageView btn;
		@ViewInject(id = R.id.item_more_task_state_view)
		View stateView;
		@ViewInject(id = R.id.item_more_task_state)
		TextView mState;
		AppSTask mTask;

		public MoreHolder(Context c) {
			super(c, null, R.layout.item_more_task);
		}

		/**
		 * taskSteps must have at least three entries, because indexes 0 to 2 are read; a null task
		 * leaves the row unchanged.
		 */
		public void setMoreViewData(int position, AppSTask task) {
			if (task != null) {
				mTask = task;
				boolean updated = task.taskSteps.get(0).state == 1;
				App app = task.app;
				ImageLoader.getInstance().displayImage(app.getIconUrl(), icon, mIconOptions);
				name.setText(app.getName());
				size.setText(UtilHelper.sizeToStr(app.getApkSize()));
				des.setText(app.getDesc());
				
				// Runs before the proView decision below, because it sets stateView's visibility,
				// which that decision reads.
				setTaskView(task);

				// A step with state 0 is undone; any other state counts as done. Quantities 10,
				// 20, 30 with states 1, 0, 2 give finished 40, total 60, remaining 20.
				int totalQuantity = 0;
				int finishQuantity = 0;

				if (task.taskSteps.get(0).state == 0) {
					pro1.setImageResource(R.drawable.ico_personal_task_progress_undone);
				} else {
					finishQuantity += task.taskSteps.get(0).quantity;
					pro1.setImageResource(R.drawable.ico_personal_task_progress_done);
				}
				totalQuantity += task.taskSteps.get(0).quantity;

				if (task.taskSteps.get(1).state == 0) {
					pro2.setImageResource(R.drawable.ico_personal_task_progress_undone);
				} else {
					finishQuantity += task.taskSteps.get(1).quantity;
					pro2.setImageResource(R.drawable.ico_personal_task_progress_done);
				}
				totalQuantity += task.taskSteps.get(1).quantity;
				
				if (task.taskSteps.get(2).state == 0) {
					pro3.setImageResource(R.drawable.ico_personal_task_progress_undone);
				} else {
					finishQuantity += task.taskSteps.get(2).quantity;
					pro3.setImageResource(R.drawable.ico_personal_task_progress_done);
				}
				totalQuantity += task.taskSteps.get(2).quantity;
				

				String taskDes3 = mCtx.getString(R.string.task_awards_des_1);
				String taskDes4 = mCtx.getString(R.string.task_awards_des_2);
				// With nothing finished the raw award text is shown trimmed; otherwise the first
				// format gets the finished amount and the second the remaining amount.
				if (finishQuantity == 0) {
					awards.setText(mTask.awards.trim());
				} else {
					String tmp = String.format(taskDes3, finishQuantity);
					tmp += String.format(taskDes4, totalQuantity - finishQuantity);
					awards.setText(tmp);
				}
				
				
				// While a download state is shown the step progress stays hidden; otherwise it
				// shows only once the first step is done.
				if (stateView.getVisibility() == View.VISIBLE) {
					proView.setVisibility(View.GONE);
				} else {
					proView.setVisibility(updated ? View.VISIBLE : View.GONE);
				}
			}
		}

		/**
		 * A task with locState 1 or 3, or one STaskManager reports as being accepted, shows its
		 * download state; any other shows the start button and award text.
		 */
		private void setTaskView(AppSTask task) {
			mTask = task;
			boolean isSTaskAccepted = task.locState == 1 || task.locState == 3;
			if (isSTaskAccepted
					|| STaskManager.getInstace().isAcceptingSTask(task.tid)) {
				setDownloadState(task);
			} else {
				btn.setImageResource(R.drawable.download_start_selceted);
				awards.setVisibility(View.VISIBLE);
				stateView.setVisibility(View.GONE);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						STaskManager.getInstace().addAcceptTaskLog(0, mTask, "1");
						
						AppManager.getInstance().addDownloadLog(0, mTask.app, "first start accept task");
						
						// An app already downloading is not queued again. Otherwise it becomes
						// WAITING if AppManager already holds a download task for it, else
						// DOWNLOADING, before addDownloadTask.
						if (mTask.app.getStatus() != AppStatus.STATUS_DOWNLOADING) {
							if (AppManager.getInstance().hasDownloadTask(mTask.app))
								mTask.app.setStatus(AppStatus.STATUS_DOWNLOAD_WAITING);
							else
								mTask.app.setStatus(AppStatus.STATUS_DOWNLOADING);
							AppManager.getInstance().addDownloadTask(mTask.app);
						}

						if (mOnMoreTaskAdapterListener != null) {
							mOnMoreTaskAdapterListener.onAccepte(mTask);
						}
						
						// Switches the row to the state view at once instead of waiting for the
						// next updateDownloadState call.
						proView.setVisibility(View.GONE);
						awards.setVisibility(View.GONE);
						stateView.setVisibility(View.VISIBLE);
						proBar.setProgress(mTask.app.getProgress());
						setDownloadState(mTask);
					}
				});
			}
		}

		/**
		 * Picks the button image, status text, visibility and click action from the app's status.
		 * Each branch replaces the button's listener, and each click ends by calling this method
		 * again so the row redraws from the status it just set.
		 */
		private void setDownloadState(AppSTask task) {
			mTask = task;
			AppStatus itemState = mTask.app.getStatus();
			proBar.setProgress(mTask.app.getProgress());
			Logger.logD("MoreTaskAdapter", "setDownloadState", "state..."+itemState.ordinal());
			if (itemState == AppStatus.STATUS_DOWNLOAD_FAILED) {
				mState.setText(mCtx.getResources().getString(R.string.task_ready_fail));
				stateView.setVisibility(View.VISIBLE);
				proView.setVisibility(View.GONE);
				awards.setVisibility(View.GONE);
				btn.setImageResource(R.drawable.download_start_selceted);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						STaskManager.getInstace().addAcceptTaskLog(0, mTask, "1");
						AppManager.getInstance().addDownloadLog(0, mTask.app, "retry download task app");
						Logger.logD("MoreTaskAdapter", "onClick", "重试下载...");
						if (AppManager.getInstance().hasDownloadTask(mTask.app))
							mTask.app.setStatus(AppStatus.STATUS_DOWNLOAD_WAITING);
						else
							mTask.app.setStatus(AppStatus.STATUS_DOWNLOADING);
						AppManager.getInstance().addDownloadTask(mTask.app);
						if (mOnMoreTaskAdapterListener != null) {
							mOnMoreTaskAdapterListener.onAccepte(mTask);
						}
						setDownloadState(mTask);
					}
				});
			} else if (itemState == AppStatus.STATUS_DOWNLOAD_PAUSED) {
				btn.setImageResource(R.drawable.download_start_selceted);
				mState.setText(mCtx.getResources().getString(R.string.status_paused) 
						+mTask.app.getProgress() + "%");
				stateView.setVisibility(View.VISIBLE);
				proView.setVisibility(View.GONE);
				awards.setVisibility(View.GONE);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Logger.logD("MoreTaskAdapter", "onClick", "恢复下载...");
						if (AppManager.getInstance().hasDownloadTask(mTask.app))
							mTask.app.setStatus(AppStatus.STATUS_DOWNLOAD_WAITING);
						else
							mTask.app.setStatus(AppStatus.STATUS_DOWNLOADING);
						AppManager.getInstance().addDownloadTask(mTask.app);
						if (mOnMoreTaskAdapterListener != null) {
							mOnMoreTaskAdapterListener.onAccepte(mTask);
						}
						setDownloadState(mTask);
					}
				});
			} else if (itemState == AppStatus.STATUS_DOWNLOADING) {
				btn.setImageResource(R.drawable.download_pause_selceted);
				mState.setText(mCtx.getResources().getString(R.string.task_ready_ing) 
						+mTask.app.getProgress() + "%");
				stateView.setVisibility(View.VISIBLE);
				proView.setVisibility(View.GONE);
				awards.setVisibility(View.GONE);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Pausing only changes the status and calls onCancle; nothing is sent to
						// AppManager here.
						mTask.app.setStatus(AppStatus.STATUS_DOWNLOAD_PAUSED);
						if (mOnMoreTaskAdapterListener != null) {
							mOnMoreTaskAdapterListener.onCancle(mTask);
						}
						setDownloadState(mTask);
					}
				});
			} else if (itemState == AppStatus.STATUS_DOWNLOADED) {
				// locState 3 with a finished download shows a retry button that queues the app
				// again; any other locState only changes the status text and keeps the button and
				// visibility from the previous binding.
				if (task.locState == 3) {
					mState.setText(mCtx.getResources().getString(R.string.task_accept_fail2));
					btn.setImageResource(R.drawable.selector_task_retry);
					stateView.setVisibility(View.VISIBLE);
					proView.setVisibility(View.GONE);
					awards.setVisibility(View.GONE);
					btn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							STaskManager.getInstace().addAcceptTaskLog(0, mTask, "1");
							Logger.logD("MoreTaskAdapter", "onClick", "重试接取...");
							if (AppManager.getInstance().hasDownloadTask(mTask.app))
								mTask.app.setStatus(AppStatus.STATUS_DOWNLOAD_WAITING);
							else
								mTask.app.setStatus(AppStatus.STATUS_DOWNLOADING);
							AppManager.getInstance().addDownloadTask(mTask.app);
							if (mOnMoreTaskAdapterListener != null) {
								mOnMoreTaskAdapterListener.onAccepte(mTask);
							}
							setDownloadState(mTask);
						}
					});
				} else {
					mState.setText(mCtx.getResources().getString(R.string.task_accepting));
				}
			} else if (itemState == AppStatus.STATUS_DOWNLOAD_WAITING) {
				btn.setImageResource(R.drawable.download_start_selceted);
				mState.setText(mCtx.getResources().getString(R.string.status_waitting));
				stateView.setVisibility(View.VISIBLE);
				proView.setVisibility(View.GONE);
				awards.setVisibility(View.GONE);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A waiting app is started through downloadAppNow instead of going back
						// through addDownloadTask.
						mTask.app.setStatus(AppStatus.STATUS_DOWNLOADING);
						AppManager.getInstance().downloadAppNow(mTask.app);
						setDownloadState(mTask);
					}
				});
			} else {
				// Any status not matched above shows the start state: state view hidden, awards
				// shown, and step progress shown only when the first step is done.
				btn.setImageResource(R.drawable.download_start_selceted);
				stateView.setVisibility(View.GONE);
				if (task.taskSteps.get(0).state == 1)
					proView.setVisibility(View.VISIBLE);
				else
					proView.setVisibility(View.GONE);
				awards.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						STaskManager.getInstace().addAcceptTaskLog(0, mTask, "1");
						AppManager.getInstance().addDownloadLog(0, mTask.app, "retry download task app");
						Logger.logD("MoreTaskAdapter", "onClick", "重试下载...");
						if (AppManager.getInstance().hasDownloadTask(mTask.app))
							mTask.app.setStatus(AppStatus.STATUS_DOWNLOAD_WAITING);
						else
							mTask.app.setStatus(AppStatus.STATUS_DOWNLOADING);
						AppManager.getInstance().addDownloadTask(mTask.app);
						if (mOnMoreTaskAdapterListener != null) {
							mOnMoreTaskAdapterListener.onAccepte(mTask);
						}
						setDownloadState(mTask);
					}
				});
			}
		}
	}

	/**
	 * The map is built here so updateDownloadState works before any setDataList call.
	 */
	public MoreSTaskAdapter(List<AppSTask> list, Context context,
			OnMoreTaskAdapterListener l) {
		super(list, context);
		mOnMoreTaskAdapterListener = l;
		setMap(getDataList());
	}

	/**
	 * A reused row is cast straight to MoreHolder, so every row view must come from this method.
	 */
	@Override
	public View getView(int position, View v, ViewGroup parent) {

		MoreHolder t = null;
		if (v == null) {
			t = new MoreHolder(mCtx);
			v = t;
		} else {
			t = (MoreHolder) v;
		}
		t.setMoreViewData(position, getItem(position));
		return v;
	}

	/**
	 * After clearing, updateDownloadState ignores every package until setDataList rebuilds the
	 * map.
	 */
	public void clearListMap() {
		listMap.clear();
	}

	/**
	 * onAccepte follows start, retry and resume clicks; onCancle follows a pause click.
	 */
	public interface OnMoreTaskAdapterListener {
		public void onCancle(AppSTask data);

		public void onAccepte(AppSTask data);
	}

	/**
	 * The parent list is replaced first so that getCount matches the map that setMap then builds.
	 */
	@Override
	public void setDataList(List<AppSTask> list) {
		super.setDataList(list);
		setMap(list);
	}

}
