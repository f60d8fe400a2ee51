/*
 * Plays one episode of a video's series in a SurfaceView through a MediaPlayer, with a seek bar,
 * play/pause, favorite and full-screen controls. Playback begins when the surface is created,
 * which calls onSelectSeries with the current episode. That call resets or creates the player,
 * attaches the listeners and prepares it asynchronously. onPrepared sizes the view, starts
 * playback if the fragment is visible, seeks to the resume position and starts a once-a-second
 * message that updates the seek bar and time labels. The episode index, position and duration are
 * saved as history when the view is destroyed, and setVideo reads them back to resume later.
 */
package com.pelneren.happybus.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.OnSelectSeriesListener;
import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.data.VideoHistory;
import com.pelneren.happybus.system.MediaManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.util.ThreadPool;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.trace.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 播放影音
 */
public class VideoPlayerFragment extends BaseFragment implements 
		SurfaceHolder.Callback,
		OnCompletionListener,
		OnBufferingUpdateListener,
		OnPreparedListener,
		OnSeekCompleteListener,
		OnErrorListener,
		OnVideoSizeChangedListener,
		OnSelectSeriesListener
{	
	
	private static final String TAG = "VideoPlayerFragment";
	@ViewInject(click = "onClick", id = R.id.video_player_fragment_video_view)
	SurfaceView mVideoView;
	
	@ViewInject(id = R.id.video_player_fragment_name)
	TextView mVideoName;
	
	@ViewInject(id = R.id.video_player_fragment_duration)
	TextView mDuration;
	
	@ViewInject(id = R.id.video_player_fragment_cursor)
	TextView mCursor;
	
	@ViewInject(click = "onClick", id = R.id.video_player_fragment_start_or_pause_btn)
	ImageView mStartOrPasueBtn;
	
	@ViewInject(click = "onClick", id = R.id.video_player_fragment_scale_btn)
	Button mScaleBtn;
	
	@ViewInject(id = R.id.video_player_fragment_status)
	View mStatusView;
	
	@ViewInject(click = "onClick", id = R.id.video_player_fragment_back_button)
	ImageView mBackBtn;// 返回
	
	@ViewInject(id = R.id.video_player_fragment_titleBar)
	View mTitleBar; //标题栏
	
	@ViewInject(id = R.id.video_player_fragment_seekbar)
	SeekBar mSeekBar;
	
	@ViewInject(id = R.id.video_player_fragment_favorite_btn)
	Button mFavorite;
	
	@ViewInject(id = R.id.video_player_fragment_waitting)
	View playerWaitting;
	
	@ViewInject(id = R.id.video_player_fragment_play_error)
	TextView mErrorView;
	
	/**
	 * Index into mVideo.collocations of the episode being played; it is restored from history in
	 * setVideo and written back in saveVideoHistory.
	 */
	int mCurColIndex = 0;
	
    
	Video mVideo;
	/**
	 * Created lazily by openVideo, reset for each episode in onSelectSeries, and released and
	 * nulled in onDestroyView.
	 */
	MediaPlayer mMediaPlayer;
    
    SurfaceHolder mSurfaceHolder;
    
	@Override
	public void onCreate(Bundle saveInstance) {
		super.onCreate(saveInstance);
		setContentView(R.layout.video_player_fragment);
	}
	
	OnClickListener favoriteClickListener;
	
	/**
	 * History is looked up at once, so position and mCurColIndex are set before any view exists.
	 */
	public VideoPlayerFragment(Video video, int width, int height, OnClickListener l) {
		setVideo(video);
		setVideoSize(width, height);
		
		favoriteClickListener = l;
	}
	
	/**
	 * Zero means unknown, so that dimension keeps its current value, which the layout listener can
	 * fill in later.
	 */
	public void setVideoSize(int width, int height) {
		if (width != 0) {
			mWidth = width;
		}
		if (height != 0) {
			mHeight = height;
		}
	}
	
    public void setVideo(Video video) {
    	mVideo = video;
    	
    	mHistory = MediaManager.getInstance().getVideoHistoryById(mVideo.videoID);
    	if (mHistory != null) {
    		position = mHistory.mCurrentTime;
    		
    		// Whole seconds are compared, so a record at 95,400 of 95,900 ms counts as finished
    		// and playback restarts at 0.
    		if (position / 1000 >= mHistory.mDurationTime / 1000) {
    			position = 0;
    		}
    		
    		// Resume ten seconds early: 30,000 ms becomes 20,000 ms, while 8,000 ms stays as it
    		// is.
    		if (position > 10 * 1000) {
    			position = position - 10 * 1000;
    		}
    		
    		mCurColIndex = mHistory.mIndex;
    	}
    }
    
    
	@Override
	public void initFragmentView(View parent) {
		initViewPlayer();
	}
	
	@Override
	public void process(Message msg) {
		// Message 0 is the once-a-second progress tick; message 1 is the delayed auto-hide of the
		// controls.
		switch (msg.what) {
		case 0:
			// The player is read only after preparation, while the fragment is visible and without
			// an error; otherwise the last values decide whether to reschedule.
			if (playAlready && getUserVisibleHint() && !isPlayerError) {
				position = mMediaPlayer.getCurrentPosition(); //毫秒
				duration = mMediaPlayer.getDuration();
				
				// Odd readings are clamped so the bar never runs past its end.
				if (position > duration || position < 0) {
					position = duration;
				}
				
				if (duration > 0) {
					// Milliseconds are scaled to bar units in long arithmetic; with a max of 1000,
					// 30,000 of 120,000 ms gives 250.
					long pos = mSeekBar.getMax() * position / duration;
					mSeekBar.setProgress((int)pos);
					
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
					// GMT keeps the millisecond count from being shifted by the local offset, so
					// 30,000 ms shows as 00:00:30.
					formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
					mCursor.setText(formatter.format(position));
					mDuration.setText(formatter.format(duration));
				}
			}
			
			// The tick stops once playback reaches the end or while the duration is still unknown;
			// onPrepared restarts it.
			if (duration > 0 && position != duration) {
				mHandler.sendEmptyMessageDelayed(0, 1000);
			}
			break;
		case 1:
			// The controls are hidden only if still shown, so a tap that already hid them isn't
			// undone.
			if (mStatusView.isShown()) {
				showVideoStasus();
			}
			break;
			
		default:
			break;
		}
	}
	
	private void initViewPlayer() {
		mFavorite.setOnClickListener(favoriteClickListener);
		mFavorite.setSelected(mVideo.isFavorite);
		showVideoStasus(false);
		if (mVideo != null) {
			mVideoName.setText(mVideo.name);
		}
		if (playerWaitting != null) {
			TextView text = (TextView) playerWaitting
					.findViewById(R.id.resource_watting_text);
			text.setText(R.string.tip_video_loading);
			playerWaitting.setVisibility(View.VISIBLE);
		}

		// Outside full screen, the view's laid-out size is recorded as the portrait size that
		// onPrepared scales into and gotoFullScreen restores.
		mVideoView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (!isFullScreen) {
							mWidth = mVideoView.getWidth();
							mHeight = mVideoView.getHeight();
						}

					}
				});
		mSurfaceHolder = mVideoView.getHolder();
		// surfaceCreated on this callback is what starts playback.
		mSurfaceHolder.addCallback(this);
		// Devices before API 11 need push buffers to show video on a SurfaceView.
		if (Build.VERSION.SDK_INT < 11) {
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);

		// Seeking stays off until onPrepared, because SeekBarChangeEvent needs a prepared player.
		mSeekBar.setEnabled(false);
		mSeekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
	}
	
	public void onClick(View v) {
		if (v == mStartOrPasueBtn) {
			playVideo();
		} else if (v == mScaleBtn) {
			gotoFullScreen();
		} else if (v == mVideoView) {
			// Taps are ignored while loading. After an error, a tap retries the same episode;
			// otherwise it toggles the controls and, if they became visible, hides them after
			// three seconds through message 1.
			if (!playerWaitting.isShown()) {
				if (isPlayerError) {
					onSelectSeries(mCurColIndex);
				} else {
					showVideoStasus();
					if (mStatusView.isShown()) {
						mHandler.sendEmptyMessageDelayed(1, 3 * 1000);
					} else {
						mHandler.removeMessages(1);
					}
				}
			}
		} else if (v == mBackBtn) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
		}
	}

	/**
	 * Sets every control to one given visibility; the title bar is touched only in full screen.
	 */
	private void showVideoStasus(boolean isVisiable) {
		if (mTitleBar != null && isFullScreen) {
			mTitleBar.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
		}
		if (mStatusView != null) {
			mStatusView.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
		}
		if (mStartOrPasueBtn != null) {
			mStartOrPasueBtn
					.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Toggles each control from its own current state.
	 */
	private void showVideoStasus() {
		if (mTitleBar != null && isFullScreen) {
			mTitleBar.setVisibility(mTitleBar.isShown() ? View.GONE
					: View.VISIBLE);
		}
		if (mStatusView != null) {
			mStatusView
					.setVisibility(mStatusView.isShown() ? View.GONE
							: View.VISIBLE);
		}
		if (mStartOrPasueBtn != null) {
			mStartOrPasueBtn.setVisibility(mStartOrPasueBtn.isShown() ? View.GONE
					: View.VISIBLE);
		}
	}
	
	/**
	 * Toggles between pause and start; starting also hides the controls and switches the icon to
	 * pause.
	 */
	private void playVideo() {
    	if (mVideoView != null && mMediaPlayer != null) {
	    	if (mMediaPlayer.isPlaying()) {
	    		mMediaPlayer.pause();
	    		mStartOrPasueBtn.setImageResource(R.drawable.video_player_play_selector);
	    	} else {
	    		mMediaPlayer.start();
	    		showVideoStasus(false);
	    		mStartOrPasueBtn.setImageResource(R.drawable.video_player_pause_selector);
	    	}
    	}
    }
    
    /**
     * Creates the player on first use; when one already exists, it only re-attaches the surface.
     */
    private void openVideo(String path) {

        if (mMediaPlayer == null) {
            // the path is a fully qualified path to the video to play. this can be a local path or a
		    // remote URL. 
            mMediaPlayer = new MediaPlayer();
            setMediaPlayerParams(path);
        } else {
        	mMediaPlayer.setDisplay(mSurfaceHolder);
        }
    }
    

	/**
	 * Every listener and the surface are attached before setDataSource and prepareAsync, so
	 * onPrepared or onError arrive on this fragment; playback loops and keeps the screen on.
	 */
	private void setMediaPlayerParams(String path) {

		try {
			// An empty path leaves the player idle. Any exception is passed to onError, which
			// shows the error view so that a tap retries.
			if (!TextUtils.isEmpty(path)) {
				mMediaPlayer.setOnBufferingUpdateListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnSeekCompleteListener(this);
				mMediaPlayer.setOnErrorListener(this);
				mMediaPlayer.setOnVideoSizeChangedListener(this);
				mMediaPlayer.setDisplay(mSurfaceHolder);
				mMediaPlayer.setDataSource(getActivity(), Uri.parse(path),
						null);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setScreenOnWhilePlaying(true);
				mMediaPlayer.prepareAsync();

			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			onError(mMediaPlayer, 0, 0);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			onError(mMediaPlayer, 0, 0);
		} catch (IOException e) {
			e.printStackTrace();
			onError(mMediaPlayer, 0, 0);
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder sh, int f, int w, int h) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder sh) {
		// Playback can begin only once the surface exists; reusing mCurColIndex keeps the stored
		// resume position.
		onSelectSeries(mCurColIndex);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh) {
	}

	long duration;
	long position;

	/**
	 * Converts the bar position to milliseconds while dragging, and seeks once when the finger
	 * lifts.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;

		@Override
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromUser) {
			if (playAlready && getUserVisibleHint() && !isPlayerError) {
				// Int arithmetic: progress 50 on a max of 100 with a 120,000 ms duration gives
				// 60,000.
				this.progress = progress * mMediaPlayer.getDuration()
						/ bar.getMax();
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			if (playerWaitting != null) {
				// The waiting view covers the seek until onSeekComplete hides it.
				playerWaitting.setVisibility(View.VISIBLE);
			}
			mMediaPlayer.seekTo(progress);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		isPlayerError = true;
		if (mErrorView != null) {
			mErrorView.setVisibility(View.VISIBLE);
		}
		
		if (playerWaitting != null) {
			playerWaitting.setVisibility(View.GONE);
		}
		
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (playerWaitting != null) {
			playerWaitting.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Buffering progress means the stream is alive, so the error and waiting views are
		// cleared.
		if (mErrorView != null) {
			if (mErrorView.isShown()) {
				mErrorView.setVisibility(View.GONE);
			}
		}
		if (playerWaitting != null) {
			if (playerWaitting.isShown()) {
				playerWaitting.setVisibility(View.GONE);
			}
		}
		if (mSeekBar != null) {
			// The percent is used directly as the bar's secondary progress.
			mSeekBar.setSecondaryProgress(percent);
		}
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.logD(VideoPlayerFragment.TAG, "onCompletion", "play end");
		
		// Leaving full screen at the end returns the activity to portrait.
		mStartOrPasueBtn.setImageResource(R.drawable.video_player_play_selector);
		if (isFullScreen) {
			gotoFullScreen();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		videoWidth = mMediaPlayer.getVideoWidth();
		videoHeight = mMediaPlayer.getVideoHeight();

		// The view is sized and playback started only when the player reports a video size; a zero
		// size skips to the seek below.
		if (videoHeight != 0 && videoWidth != 0) {
			ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
			
			float height = (float) mHeight;
			float width = (float) mWidth;
			
			float vHeight = (float) mMediaPlayer.getVideoHeight();
			float vWidth = (float) mMediaPlayer.getVideoWidth();

			float vRatio = vWidth / vHeight;
			// With a 1080x600 view and 1280x720 video, 1.8 > 1.78, so the height stays 600; with a
			// 1080x720 view, 1.5 < 1.78, so the height becomes 607. The width is not changed here.
			if ((width / height) > vRatio) {
				// video height is the same as the screen height
				lp.height = mHeight;

			} else {
				lp.height = (int) (mWidth / vRatio);
			}
			mVideoView.setLayoutParams(lp);
			Logger.logI(VideoPlayerFragment.TAG, "onPrepared", "height: "
					+ mHeight + ", width: " + mWidth, "");
			Logger.logI(VideoPlayerFragment.TAG, "onPrepared",
					"getVideoHeight: " + mMediaPlayer.getVideoHeight()
							+ ", getVideoWidth: "
							+ mMediaPlayer.getVideoWidth(), "");
			Logger.logI(VideoPlayerFragment.TAG, "onPrepared",
					"mSurfaceHeight: " + lp.height + ", mSurfaceWidth: "
							+ lp.width, "");

			// From here, the tick, the seek bar and the pause/resume handlers may use the player.
			playAlready = true;
			mSeekBar.setEnabled(true);
			
			// A fragment that isn't visible prepares the player but doesn't start it.
			if (getUserVisibleHint()) {
				playVideo();
				showVideoStasus(false);
			}
		}
		
		if (playerWaitting != null) {
			playerWaitting.setVisibility(View.GONE);
		}
		mVideoView.setBackgroundColor(Color.TRANSPARENT);
		// Seeks to the position from history, or to zero for a different episode.
		mMediaPlayer.seekTo((int) position);

		// Starts the progress tick handled in process.
		mHandler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Set in onPrepared; cleared when onSelectSeries resets the player and when onDestroyView
	 * releases it.
	 */
	boolean playAlready;
	/**
	 * Portrait size of the video view, in pixels.
	 */
	int mWidth;
	int mHeight;
	boolean isFullScreen = false;
	boolean isPlayerError;
	VideoHistory mHistory;
	/* Get the size of the video */
	int videoWidth;
	int videoHeight;

	@Override
	public void onDestroyView() {
		// History is saved first because it reads the duration and position from the player before
		// the player is released.
		saveVideoHistory();
		
		if (mMediaPlayer != null) {
			playAlready = false;
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
			// Removing the callback stops a later surfaceCreated from building a new player.
			mSurfaceHolder.removeCallback(this);
		}

		super.onDestroyView();
	}
	
	private void saveVideoHistory() {
		final VideoHistory history = new VideoHistory();
		history.id = mVideo.videoID;
		history.mIndex = mCurColIndex;
		
		try {
			if (mMediaPlayer != null) {
				int duration = mMediaPlayer.getDuration();
				int current = mMediaPlayer.getCurrentPosition();
				if (duration > 0 ) {
					// A negative position is stored as the full duration, which setVideo then
					// treats as finished.
					history.mCurrentTime = current < 0 ? duration : current;
					history.mDurationTime = duration ;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Without a known duration, the stored record for the same series is kept.
		if (history.mDurationTime == 0 && mHistory != null && mHistory.mIndex == mCurColIndex) {
			history.mCurrentTime = mHistory.mCurrentTime;
			history.mDurationTime = mHistory.mDurationTime;
		}
		
		// If the duration is still unknown, 100,000 ms is stored so the record has a non-zero
		// length.
		if (history.mDurationTime == 0) {
			history.mDurationTime = 100 * 1000;
		}
		
		// The save runs as a ThreadPool task rather than during the view teardown.
		ThreadPool.getInstance().submitTask(new Runnable() {
			@Override
			public void run() {
				MediaManager.getInstance().saveVideoHistory(history);
			}
		});
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// When the fragment stops being visible, playback pauses and the controls appear so the
		// user can restart.
		if (playAlready && !isVisibleToUser) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				showVideoStasus(true);
				mMediaPlayer.pause();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Pauses along with the fragment and shows the play icon.
		if (playAlready && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			showVideoStasus(true);
			mMediaPlayer.pause();
			mStartOrPasueBtn.setImageResource(R.drawable.video_player_play_selector);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Any prepared player that isn't playing is started on resume, including one the user
		// paused.
		if (playAlready && mMediaPlayer != null) {
			if (!mMediaPlayer.isPlaying()) {
				showVideoStasus(false);
				mMediaPlayer.start();
				mStartOrPasueBtn.setImageResource(R.drawable.video_player_pause_selector);
			}
		}
	}

	@Override
	public void onSelectSeries(int index) {
		if (mVideo != null && mVideo.collocations != null) {
			// Indexes past the end of the list are ignored.
			if (index < mVideo.collocations.size()) {

				// When this network check fails, the error view and a toast appear, and tapping
				// the video retries.
				if (!NetworkManager.getInstance().isDifiNetwork()) {
					onError(mMediaPlayer, 0, 0);
					MyToast.getToast(getActivity(),
							getString(R.string.tip_video_not_difi)).show();
				} else {
					// Another episode starts from its beginning; the same one resumes at the stored
					// position.
					if (index != mCurColIndex) {
						position = 0;
					}
					mCurColIndex = index;
					String url = mVideo.collocations.get(index).url;
					if (mMediaPlayer != null) {
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						// Reset returns the player to the idle state that setDataSource requires;
						// the flags and views go back to loading.
						mMediaPlayer.reset();
						playAlready = false;
						isPlayerError = false;
						if (mErrorView != null) {
							mErrorView.setVisibility(View.GONE);
						}
						if (playerWaitting != null) {
							playerWaitting.setVisibility(View.VISIBLE);
						}
						setMediaPlayerParams(url);
					} else {
						openVideo(url);
					}
				}
			}
		}
	}

	/**
	 * 全屏切换
	 */
	private void gotoFullScreen() {
		// Leaving full screen restores portrait orientation and the stored portrait size.
		if (isFullScreen) {
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
			lp.height = mHeight;
			lp.width = mWidth;
			mVideoView.setLayoutParams(lp);
			mScaleBtn.setBackgroundResource(R.drawable.ico_video_maximized);

			if (mTitleBar != null) {
				mTitleBar.setVisibility(View.GONE);
			}

		} else {

			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(dm);

			// Metrics are read before landscape is requested, so the portrait width becomes the
			// view height and the portrait height becomes its width.
			int mScreenHeight = dm.widthPixels;
			int mScreenWidth = dm.heightPixels;
			
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
			lp.height = mScreenHeight;
			lp.width = mScreenWidth;
			mVideoView.setLayoutParams(lp);
			mScaleBtn.setBackgroundResource(R.drawable.ico_video_minimized);

			if (mTitleBar != null) {
				mTitleBar.setVisibility(View.VISIBLE);
			}

		}
		// Flipped last because both branches test the old value.
		isFullScreen = !isFullScreen;
	}
	
	public void setFavorite(boolean isFavorite) {
		if (mFavorite != null) {
			mFavorite.setSelected(isFavorite);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			
	}

	@Override
	public int getCurSeries() {
		return mCurColIndex;
	}
}
