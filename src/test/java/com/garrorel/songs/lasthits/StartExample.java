/*
 * Has no assertions; the Host lives in try-with-resources, so the server and proxy settings are
 * released even when a step throws. The activity is started and settled before the rows are read
 * and the window's decor view is drawn into a bitmap.
 */
package com.garrorel.songs.lasthits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, with the host's part and the songs' host stand-in done by
 * Host: it opens Audio597016, runs until nothing is left, prints the list's rows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		try (Host host = new Host()) {
			start(host);
		}
	}

	private void start(final Host host) throws Exception {
		final Audio597016 audio = Robolectric.setupActivity(Audio597016.class);
		host.run();
		final ListView list = audio.findViewById(R.id.tracks);
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("row " + i + ": " + list.getItemAtPosition(i));
		final View decor = audio.getWindow().getDecorView();
		// Native graphics mode makes the drawing real, and the bitmap takes the decor view's size
		// after layout.
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so target must already exist.
		try (OutputStream output = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		System.out.println("screen written to target/screen.png");
	}
}
