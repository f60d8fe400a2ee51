/*
 * Shows download progress for a client update, driven by "update_client_state" broadcasts. The
 * builder registers its receiver as soon as it is constructed and unregisters it on cancel or once
 * progress reaches 100. create must run before any broadcast arrives, because onReceive writes to
 * views that create assigns, and setUpdateInfo must come first, because the title reads
 * mInfo.version. Retry restarts ClientUpdateService with the same info, and cancel tells the
 * service to stop.
 */
package com.pelneren.happybus.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelneren.happybus.R;
import com.pelneren.happybus.message.BroadReceiver;
import com.pelneren.happybus.message.BroadReceiverCallback;
import com.pelneren.happybus.update.ClientUpdateService;
import com.pelneren.happybus.update.UpdateVerInfo;
import com.pelneren.util.StringHelper;

public class ClientUpdateProgressDialog extends Dialog {
	public ClientUpdateProgressDialog(Context context) {
		super(context);
	}

	public ClientUpdateProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public interface OnCancelListener {
		public void onCancel(ClientUpdateProgressDialog d);
	}

	public static class Builder implements View.OnClickListener,
			BroadReceiverCallback {
		private Context context;

		private OnCancelListener cancleButtonClickListener;

		private UpdateVerInfo mInfo;

		Button retyBtn;
		TextView stateView;
		TextView sizeView;
		ProgressBar progressBar;
		Button cancelBtn;
		BroadReceiver mBroadReceiver;

		ClientUpdateProgressDialog dialog;

		/**
		 * The registration is tied to the given context from construction on, not from create or
		 * show.
		 */
		public Builder(Context context) {
			this.context = context;
			mBroadReceiver = new BroadReceiver(this);
			IntentFilter ift = new IntentFilter();
			ift.addAction("update_client_state");
			context.registerReceiver(mBroadReceiver, ift);
		}

		public Builder setCancleButtonOnClicklistener(OnCancelListener listener) {
			cancleButtonClickListener = listener;
			return this;
		}

		public Builder setUpdateInfo(UpdateVerInfo info) {
			mInfo = info;
			return this;
		}

		/**
		 * Any view other than the retry button is treated as cancel; retry leaves the receiver
		 * registered so that progress keeps updating.
		 */
		@Override
		public void onClick(View v) {
			if (v == retyBtn) {
				Intent intent = new Intent(context, ClientUpdateService.class);
				intent.putExtra("info", mInfo);
				context.startService(intent);
			} else {
				// Stops listening first, then lets the caller close the dialog, then tells the
				// service to stop by sending the "cancel" extra.
				if (mBroadReceiver != null) {
					context.unregisterReceiver(mBroadReceiver);
				}
				if (cancleButtonClickListener != null) {
					cancleButtonClickListener.onCancel(dialog);
				}
				Intent intent = new Intent(context, ClientUpdateService.class);
				intent.putExtra("cancel", true);
				context.startService(intent);
			}

		}

		/**
		 * Missing extras default to size 0, progress 0 and not failed. For example, progress 45
		 * without failure shows the downloading text with "45%" and hides retry.
		 */
		@Override
		public void onReceive(Intent intent) {
			long fileSize = intent.getLongExtra("total_size", 0);
			int process = intent.getIntExtra("process", 0);
			boolean isFail = intent.getBooleanExtra("is_fail", false);

			if (isFail) {
				retyBtn.setVisibility(View.VISIBLE);
				stateView.setText(context.getString(R.string.status_failed)
						+ "  " + process + "%");
			} else {
				retyBtn.setVisibility(View.GONE);
				stateView
						.setText(context.getString(R.string.status_downloading)
								+ "  " + process + "%");
			}
			sizeView.setText(StringHelper.toUnitSize(fileSize));
			progressBar.setProgress(process);
			// Completion reuses the cancel callback, so the listener is told the same way whether
			// the user cancelled or the download reached 100.
			if (process >= 100) {
				if (mBroadReceiver != null) {
					context.unregisterReceiver(mBroadReceiver);

				}
				if (cancleButtonClickListener != null) {
					cancleButtonClickListener.onCancel(dialog);
				}
			}
		}

		public ClientUpdateProgressDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialog = new ClientUpdateProgressDialog(context, R.style.Dialog2);
			View layout = inflater.inflate(R.layout.download_progress_dialog,
					null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.update_dlg_name))
					.setText(context.getString(R.string.app_name)
							+ mInfo.version + "版本");

			stateView = (TextView) layout.findViewById(R.id.update_dlg_state);
			sizeView = (TextView) layout.findViewById(R.id.update_dlg_size);

			progressBar = (ProgressBar) layout
					.findViewById(R.id.update_dlg_progressbar);
			retyBtn = (Button) layout.findViewById(R.id.update_dlg_retry);
			cancelBtn = (Button) layout.findViewById(R.id.update_dlg_cancle);

			cancelBtn.setOnClickListener(this);

			retyBtn.setOnClickListener(this);

			// Not cancelable, so the back key does not close it; only the cancel button or
			// completion leads to onCancel.
			dialog.setCancelable(false);
			dialog.getWindow().setWindowAnimations(R.style.dialog_anim_style);
			dialog.setContentView(layout);

			return dialog;
		}

	}
}
