/*
 * Starts the app through a Page and checks what the start sets up: the loaded page, a long-click
 * listener that consumes the click, the .nomedia file, the shared application context, and a
 * splash dialog that is gone after ten seconds.
 */
package com.daltaro.quranplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuranPlusTest {

	@Test
	public void startLoadsThePageUnderTheSplash() {
		Page page = new Page();

		assertEquals(Page.START_URL, shadowOf(page.webView).getLastLoadedUrl());
		// Returning true means that the listener takes the web view's long clicks.
		assertTrue(shadowOf(page.webView).getOnLongClickListener().onLongClick(page.webView));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "QuranPlus/.nomedia").isFile());
		assertEquals(page.activity.getApplicationContext(), QuranPlus.getAppContext());

		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertNotNull(splash.findViewById(R.id.imageView1));
		assertNotNull(splash.findViewById(R.id.imageView2));
		assertNotNull(splash.findViewById(R.id.progressBar1));
		// Ten seconds on the main looper's clock must be enough for the splash to close.
		shadowOf(Looper.getMainLooper()).idleFor(10000, TimeUnit.MILLISECONDS);
		assertFalse(splash.isShowing());
	}
}
