/*
 * Builds a Row on the Robolectric application, clicks its injected text view, and checks that
 * onClick received that same view.
 */
package com.pelneren.base;

import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A @ViewInject(click = ...) view of a BaseView calls the named method of its owner when clicked. */
@RunWith(RobolectricTestRunner.class)
public class ViewInjectClickTest {

	public static class Row extends BaseView {
		@ViewInject(id = android.R.id.text1, click = "onClick")
		TextView text;
		View clicked;

		public Row(Context context) {
			// The layout simple_list_item_1 holds the view with id android.R.id.text1 that the
			// annotation injects.
			super(context, null, android.R.layout.simple_list_item_1);
		}

		public void onClick(View v) {
			clicked = v;
		}
	}

	@Test
	public void clickReachesTheNamedMethod() {
		Row row = new Row(RuntimeEnvironment.getApplication());
		row.text.performClick();
		assertSame(row.text, row.clicked);
	}
}
