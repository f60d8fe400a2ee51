/*
 * Builds a themed message dialog from R.layout.dialog. The Builder collects the title, message,
 * button texts and listeners, and create() inflates the layout, fills it and wires the buttons. A
 * null title or null button text hides that view, and values are read only when create() runs.
 */
package com.pelneren.happybus.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelneren.happybus.R;

/**
 * Message dialog with an optional title and up to two buttons; built through Builder.create().
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Setters may be called in any order. Changing them after create() does not touch a dialog
	 * that was already built.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * A null title hides the title view.
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int textId,
				DialogInterface.OnClickListener listener) {
			// The text is resolved at once through the builder's context. If this is never called,
			// the text stays null and create() hides the positive button.
			positiveButtonText = context.getString(textId);
			positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId,
				DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(textId), listener);
		}

		/**
		 * A null text hides the button.
		 */
		public Builder setNegativeButton(String text,
				DialogInterface.OnClickListener listener) {
			negativeButtonText = text;
			negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			// The layout is inflated without a parent, so the params passed to addContentView size
			// it: full width, and the height of its content.
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			initText(layout, R.id.title, title);
			((TextView) layout.findViewById(R.id.message)).setText(message);
			initButton(dialog, layout, R.id.positiveButton, positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			initButton(dialog, layout, R.id.negativeButton, negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/**
		 * Returns the view so initButton can attach its click handler; the handler is attached
		 * even when the button is hidden.
		 */
		private TextView initText(View layout, int id, String text) {
			TextView view = (TextView) layout.findViewById(id);
			if (text == null) {
				view.setVisibility(View.GONE);
			} else {
				view.setText(text);
			}
			return view;
		}

		/**
		 * A button without a listener just closes the dialog.
		 */
		private void initButton(final CustomDialog dialog, View layout, int id,
				String text, final DialogInterface.OnClickListener listener,
				final int which) {
			// With a listener the dialog stays open. The listener receives the dialog and
			// BUTTON_POSITIVE or BUTTON_NEGATIVE and has to dismiss it itself.
			initText(layout, id, text).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
