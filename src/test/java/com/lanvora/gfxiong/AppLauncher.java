/*
 * Starts the app the way the launcher would and records what the first screen shows. The
 * MAIN/LAUNCHER intent goes through AppTestCase.start, which drives MainActivity to resumed and
 * idles the main looper. The decor view is then drawn into a bitmap and written as a PNG, and its
 * visible texts are printed. Native graphics mode makes the drawing produce real pixels instead of
 * an empty bitmap.
 */
package com.lanvora.gfxiong;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanvora.gfxiong.ui.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: launches the launcher activity as Android would, lets the main
 * looper run, saves the screen to target/start-screen.png and prints the texts it shows.
 * Run: mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = start(MainActivity.class, launch);
		View decor = main.getWindow().getDecorView();
		// The decor view's size comes from the layout pass that start performs. A zero width or
		// height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The relative path resolves against the JVM's working directory, and the target folder
		// must already exist or the stream cannot be opened.
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved to " + png.getAbsolutePath());
		System.out.println(screenText(main));
	}
}
