/*
 * A full-screen landscape player for the first URL in a video's collocations list, built on
 * MediaPlayer and a SurfaceView. onCreate sets up the views and starts asynchronous preparation.
 * onPrepared then fits the surface to the screen, enables the controls and starts playback if the
 * activity is in the foreground. Handler message 0 is first posted in onCreate and reposted each
 * second by process to refresh the seek bar and time labels. The flags playAlready, isForeground
 * and isPlayerError decide when the player may be touched, and completion or the back button
 * closes the activity.
 */
package com.pelneren.happybus.activity;

import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelneren.base.BaseActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.system.MediaManager;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.trace.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class VideoPlayerActivity extends BaseActivity implements
		View.OnClickListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

	private static String TAG = "VideoPlayerActivity";
	public MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;

	@ViewInject(id = R.id.video_name)
	TextView videoNameTV;
	@ViewInject(click = "onClick", id = R.id.back_button)
	Button backButton;
	@ViewInject(click = "onClick", id = R.id.button_play)
	Button playButton;
	@ViewInject(id = R.id.seeBar_video)
	SeekBar skbProgress;
	@ViewInject(id = R.id.text_duration)
	TextView playDuration;
	@ViewInject(id = R.id.text_cursor)
	TextView currentDuration;
	@ViewInject(id = R.id.player_titleBar)
	LinearLayout titleBar;
	@ViewInject(id = R.id.player_linear)
	RelativeLayout controlBar;
	@ViewInject(id = R.id.surfaceView1)
	SurfaceView surfaceView;
	/**
	 * Set in onPrepared and cleared in onDestroy; it guards every call that needs a prepared
	 * player.
	 */
	boolean playAlready = false;

	boolean isForeground = false;

	boolean isPlayerError = false;



	Video video;

	int position, duration;


	/**
	 * Screen size in pixels, read in onCreate after the landscape request and used in onPrepared
	 * to fit the video.
	 */
	int height, width;

	@ViewInject(id = R.id.videoplayer_waiting)
	private View playerWaitting;

	@Override
	public void process(Message msg) {
		switch (msg.what) {
		case 0:
			Logger.logI(TAG, "process", "updata duration", "");
			if (playAlready && isForeground && !isPlayerError) {
				// With a seek bar max of 100, position 30000 ms and duration 120000 ms, the
				// progress is 100*30000/120000 = 25.
				position = mediaPlayer.getCurrentPosition();
				duration = mediaPlayer.getDuration();

				if (duration > 0) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							long pos = skbProgress.getMax() * position / duration;
							skbProgress.setProgress((int) pos);
							// With the zone set to GMT, a millisecond count prints as elapsed
							// time; for example, 3725000 ms shows as 01:02:05.
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",
									Locale.US);
							sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
							currentDuration.setText(sdf.format(position));
							playDuration.setText(sdf.format(duration));
						}
					});
				}
			}
			// Refresh the progress once per second
			mHandler.sendEmptyMessageDelayed(0, 1000);
			break;
		default:
			break;
		}
	}

	private int videoWidth;
	private int videoHeight;

	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		/**
		 * The last seek target in milliseconds, applied only when the finger lifts.
		 */
		int progress;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The waiting view stays visible and the play button stays disabled until
			// onSeekComplete reverses both.
			if (playerWaitting != null) {
				playerWaitting.setVisibility(View.VISIBLE);
				playButton.setEnabled(false);
			}
			mediaPlayer.seekTo(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (!playAlready || !isForeground || isPlayerError) {
				return;
			}
			// Converts the bar position to milliseconds: 50 on a bar with max 100 and a 200000 ms
			// video gives 100000. Changes are ignored until the player is prepared, in the
			// foreground and free of errors.
			this.progress = progress * mediaPlayer.getDuration()
					/ seekBar.getMax();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.logI(TAG, "surfaceCreated", " ", "");
		if (mediaPlayer != null) {
			// The player is created in onCreate before the surface exists, so the display is
			// attached here once the surface is ready.
			mediaPlayer.setDisplay(surfaceHolder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		videoWidth = mediaPlayer.getVideoWidth();
		videoHeight = mediaPlayer.getVideoHeight();
		// If either dimension is zero, sizing is skipped, playAlready stays false and the controls
		// stay disabled, though the waiting view is still hidden.
		if (videoHeight != 0 && videoWidth != 0) {
			ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
			// On a 1920x1080 screen (1.78) with a 640x480 video (1.33), the screen is wider, so
			// the height becomes 1080 and the width (int)(1080*1.333) = 1440.
			float screenProportion = (float) width / (float) height;
			float videoproportion = (float) mediaPlayer.getVideoWidth()
					/ (float) mediaPlayer.getVideoHeight();
			// Fit the video into the screen, keeping its aspect ratio
			lp.width = screenProportion < videoproportion ? width
					: (int) (height * videoproportion);
			lp.height = screenProportion > videoproportion ? height
					: (int) (width / videoproportion);
			surfaceView.setLayoutParams(lp);
			Logger.logI(TAG, "onPrepared", "height: " + height + ", width: "
					+ width, "");
			Logger.logI(TAG, "onPrepared",
					"getVideoHeight: " + mediaPlayer.getVideoHeight()
							+ ", getVideoWidth: " + mediaPlayer.getVideoWidth(),
					"");
			Logger.logI(TAG, "onPrepared", "mSurfaceHeight: " + lp.height
					+ ", mSurfaceWidth: " + lp.width, "");
			playAlready = true;
			playButton.setEnabled(true);
			skbProgress.setEnabled(true);
			if (isForeground) {
				// play toggles, and a freshly prepared player is not playing, so this starts it.
				// In the background it waits for the user to tap play after resuming.
				play();
			}
		}
		if (playerWaitting != null) {
			playerWaitting.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		isPlayerError = true;
		if (playerWaitting != null) {
			playerWaitting.setVisibility(View.INVISIBLE);
		}
		MyToast.getToast(this, "无法播放！").show();
		// Returning false makes MediaPlayer call onCompletion, which finishes the activity.
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (skbProgress != null) {
			skbProgress.setSecondaryProgress(percent);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (playerWaitting != null) {
			playerWaitting.setVisibility(View.INVISIBLE);
			playButton.setEnabled(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logE(TAG, "onCreate", " ", "");
		// This must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_player_activity);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		if (playerWaitting != null) {
			TextView mWatingText = (TextView) playerWaitting
					.findViewById(R.id.resource_watting_text);
			mWatingText.setText("正在加载...");
			playerWaitting.setVisibility(View.VISIBLE);
		}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		height = metrics.heightPixels;
		width = metrics.widthPixels;


		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Older platforms need the push-buffer surface type for video output.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		surfaceHolder.setFormat(PixelFormat.RGBA_8888);
		surfaceView.setOnClickListener(this);

		// The intent must carry a "video" extra whose collocations list has at least one entry,
		// since both are used directly.
		video = getIntent().getParcelableExtra("video");

		videoNameTV.setText(video.name);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		playDuration.setText(sdf.format(video.duration));
		playButton.setEnabled(false);
		skbProgress.setEnabled(false);
		skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
		// The player plays the video's first episode; surfaceCreated gives it the display.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		try {
			mediaPlayer.setDataSource(this, Uri.parse(video.collocations.get(0).url));
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			// A data source that cannot be set is handled like a player error: the waiting view is
			// hidden and the toast is shown.
			onError(mediaPlayer, 0, 0);
		}
		// Starts the one-second progress loop, which process keeps rescheduling whatever the
		// player's state.
		mHandler.sendEmptyMessageDelayed(0, 1000);
		MediaManager.getInstance().updataVideoHistory(video);

	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		Logger.logI(TAG, "onResume", " ", "");
		if (playAlready) {
			playButton.setEnabled(true);
		}
	}

	@Override
	protected void onPause() {
		// Cleared first so that neither the progress loop nor onPrepared drives the player while
		// it is in the background.
		isForeground = false;
		Logger.logI(TAG, "onPause", " ", "");
		if (mediaPlayer != null) {
			if (playAlready && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playButton.setBackgroundResource(R.drawable.ico_video_play);

			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Logger.logI(TAG, "onDestroy", " ", "");
		if (mediaPlayer != null) {
			// Cleared before release so that a pending progress tick skips the player, which is
			// set to null below.
			playAlready = false;
			// stop is skipped once the player has reported an error.
			if (!isPlayerError) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			Logger.logI(TAG, "onDestroy", "mediaPlayer release", "");
		}
		super.onDestroy();
	}

	/**
	 * Toggles between pause and start, and swaps the button icon to show the next action.
	 */
	private void play() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				playButton.setBackgroundResource(R.drawable.ico_video_play);
			} else {
				mediaPlayer.start();
				playButton.setBackgroundResource(R.drawable.ico_video_pause);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == playButton) {
			play();
		} else if (v == surfaceView) {
			// A tap on the video shows or hides the title bar and the control bar together.
			int visibility = titleBar.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE;
			titleBar.setVisibility(visibility);
			controlBar.setVisibility(visibility);
		} else if (v == backButton) {
			finish();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	protected void onStart() {
		Logger.logI(TAG, "onStart", " ", "");
		super.onStart();
	}

}
