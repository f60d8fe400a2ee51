/*
 * Builds and immediately shows a modal progress dialog from R.layout.progress_dialog. All three
 * show overloads go through creatDialog and return the dialog, which is already on screen, so the
 * caller can dismiss it later.
 */
package com.pelneren.happybus.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelneren.happybus.R;

public class CustomProgressDialog {
	/**
	 * A null or empty message leaves the layout's own text, which is the path the overload without
	 * a message takes.
	 */
	private static Dialog creatDialog(Context context, String message,
			boolean canCancel, DialogInterface.OnCancelListener cancelListener) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Dialog dialog = new Dialog(context, R.style.Dialog);
		// When canCancel is false, back presses do not cancel the dialog, so the cancel listener
		// runs only on a real cancel.
		dialog.setCancelable(canCancel);
		if (cancelListener != null) {
			dialog.setOnCancelListener(cancelListener);
		}
		View layout = inflater.inflate(R.layout.progress_dialog, null);
		if (message != null && message.length() > 0) {
			((TextView) layout.findViewById(R.id.dialog_msg)).setText(message);
		}
		dialog.setContentView(layout);
		dialog.getWindow().setWindowAnimations(R.style.dialog_anim_style);

		dialog.show();
		return dialog;
	}

	public static Dialog show(Context context, String message, boolean canCancel) {
		return creatDialog(context, message, canCancel, null);
	}

	public static Dialog show(Context context, String message,
			boolean canCancel, DialogInterface.OnCancelListener cancleListener) {
		return creatDialog(context, message, canCancel, cancleListener);
	}

	public static Dialog show(Context context, boolean canCancel) {
		return creatDialog(context, "", canCancel, null);
	}

}
