/*
 * Builds the dialog that offers a client update. The builder stores the message, version,
 * description and button listeners, and create reads them all at once, so every setter must come
 * before create. The version is tinted, and the description's scroll area either wraps its content
 * or is capped by how much text there is. create records a log entry with code 0 and returns the
 * dialog without showing it, while the update button records code 1 before running the caller's
 * listener.
 */
package com.pelneren.happybus.view;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelneren.happybus.R;
import com.pelneren.happybus.update.ClientUpdate;
import com.pelneren.util.PhoneHelper;

public class ClientUpdateDialog extends Dialog {
	public ClientUpdateDialog(Context context) {
		super(context);
	}

	public ClientUpdateDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String message;
		private View.OnClickListener updateButtonClickListener;
		private View.OnClickListener ignoreButtonClickListener;
		private String description;
		private String version;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setIgnoreButtonOnClicklistener(
				View.OnClickListener listener) {
			ignoreButtonClickListener = listener;
			return this;
		}

		public Builder setDescription(String des) {
			description = des;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setVersion(String version) {
			this.version = version;
			return this;
		}

		public Builder setUpdateButtonOnClicklistener(
				View.OnClickListener listener) {
			updateButtonClickListener = listener;
			return this;
		}
		/**
		 * Counts non-overlapping occurrences by recursing on the text after each match. The
		 * counter is an instance field shared by every recursion level, so a fresh instance is
		 * needed per count: "a\nb\nc" with "\n" gives 2.
		 */
		class StringTest {
			int counter = 0;

			public int countStr(String str1, String str2) {
				if (str1.indexOf(str2) == -1) {
					return 0;
				} else if (str1.indexOf(str2) != -1) {
					counter++;
					countStr(
							str1.substring(str1.indexOf(str2) + str2.length()),
							str2);
					return counter;
				}
				return 0;
			}

		}
		public ClientUpdateDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ClientUpdateDialog dialog = new ClientUpdateDialog(context,
					R.style.Dialog2);
			View layout = inflater.inflate(R.layout.dialog_client_update, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.client_update_msg))
					.setText(message);
			
			SpannableString sp = new SpannableString("最新版本: "
					+ version);
			// Index 6 is the length of the prefix "最新版本: ", so only the version text is colored.
			sp.setSpan(
					new ForegroundColorSpan(0xFF21A1F2), 6, sp.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			((TextView) layout.findViewById(R.id.client_update_version))
					.setText(sp);

			ScrollView sv = (ScrollView) layout
					.findViewById(R.id.client_update_scroll);

			// Short text (under 80 chars and fewer than 3 newlines) wraps its content; anything
			// else gets a fixed 110dp that scrolls. For example, 50 chars with 2 newlines wraps,
			// and 50 chars with 3 is capped.
			if (description != null && description.length() > 0) {
				int linenNum= new StringTest().countStr(description, "\n");
				
				if (description.length() < 80&&linenNum<3) {
					ViewGroup.LayoutParams lp = sv.getLayoutParams();
					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

					sv.setLayoutParams(lp);
				}else {
					ViewGroup.LayoutParams lp = sv.getLayoutParams();
					lp.height = PhoneHelper.dip2px(context, 110);
					sv.setLayoutParams(lp);
				}
				((TextView) layout.findViewById(R.id.client_update_des))
						.setText(description);
			} else {
				// With no description, both the scroll area and its title are hidden.
				sv.setVisibility(View.GONE);
				((TextView) layout.findViewById(R.id.client_update_des_title))
						.setVisibility(View.GONE);
			}

			Button btnUpdate = (Button) layout
					.findViewById(R.id.client_btn_update);
			Button btnIgnore = (Button) layout
					.findViewById(R.id.client_btn_ignore);
			// Each button is visible only if its listener was set, so a dialog with neither
			// listener has no buttons.
			if (ignoreButtonClickListener != null) {
				btnIgnore.setOnClickListener(ignoreButtonClickListener);
				btnIgnore.setVisibility(View.VISIBLE);
			} else {
				btnIgnore.setVisibility(View.GONE);
			}
			if (updateButtonClickListener != null) {
				// Wraps the caller's listener so that the click is logged before the caller's code
				// runs.
				btnUpdate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ClientUpdate.addUpdateLog(context, 1, version);
						updateButtonClickListener.onClick(v);
					}
				});
				btnUpdate.setVisibility(View.VISIBLE);
			} else {
				btnUpdate.setVisibility(View.GONE);
			}
			dialog.getWindow().setWindowAnimations(R.style.dialog_anim_style);
			// Logs on every create call, whether or not the dialog is later shown.
			ClientUpdate.addUpdateLog(context, 0, version);
			return dialog;
		}
	}
}
