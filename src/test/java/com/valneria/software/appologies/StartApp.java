/*
 * A single runnable test, apart from AppTest and its fakes, that starts MainActivity from the
 * launch intent and takes it through setup. It prints the main page's texts depth-first, with the
 * hint in brackets after any text view that has one. Then it draws the whole window into a bitmap
 * and writes it as a PNG; native graphics mode makes the drawing produce real pixels. It asserts
 * nothing and fails only on an exception, such as a missing target folder.
 */
package com.valneria.software.appologies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the phone's launcher does, leaves it on its first screen, prints the main
 * page's texts and writes target/main_page.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valneria.software.appologies");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		print(activity.findViewById(R.id.main_page));
		// The window is laid out by setup; createBitmap throws if the width or height is 0.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/main_page.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/main_page.png");
	}

	private void print(View view) {
		if (view instanceof TextView) {
			// Empty views still print an empty line, which keeps their place in the order.
			System.out.println(((TextView) view).getHint() == null ? ((TextView) view).getText()
					: ((TextView) view).getText() + " (" + ((TextView) view).getHint() + ")");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
