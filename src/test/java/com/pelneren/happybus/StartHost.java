package com.pelneren.happybus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelneren.happybus.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README "Start"): the launcher starts the app on a phone that runs this version for the
 * first time; the user swipes the guide page by page to its end, which leads to the home tab. Prints
 * the texts on screen and writes target/start.png. The phone's part only: no job is driven. Not
 * part of `mvn test` (the name matches none of surefire's test patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
	@Test
	public void start() throws Exception {
		// one frame per AppHost.run step, so animations keep their length
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
		AppHost.phone();
		MainActivity main = AppHost.launch(null).get();
		AppHost.run(1000);
		ViewPager guide = (ViewPager) main.findViewById(R.id.guide_pager);
		for (int page = 1; page < guide.getAdapter().getCount(); page++) {
			guide.setCurrentItem(page, false);
			AppHost.run(1000);
		}
		AppHost.run(5000);
		View screen = main.getWindow().getDecorView();
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[start] screen written to " + png.getAbsolutePath());
	}

	/** Prints the text of every TextView shown on screen (not those of the pages beside it). */
	static void print(View v) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("[start] " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
