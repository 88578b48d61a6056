/*
 * main runs the run test through JUnitCore so that RobolectricTestRunner builds the Android
 * environment. It prints each failure's stack trace and exits with 0 on success, or 1 otherwise.
 */
package com.daltaro.quranplus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command: Robolectric, as the Android host, starts QuranPlus, and a Page plays the web
 * page's part. Calls come one a line, "SERVICE ACTION JSON-ARRAY" or "wait MS", from the file that
 * -Dcalls names, else from standard input; what reaches the page is printed. External storage is
 * the folder that -Dstorage names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		File storage = new File(System.getProperty("storage"));
		storage.mkdirs();
		// External storage is set before the Page is built, so the app starts with its files
		// there.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		System.out.println("external storage: " + storage.getAbsolutePath());

		Page page = new Page();
		String calls = System.getProperty("calls", "");
		BufferedReader in = new BufferedReader(calls.isEmpty() ? new InputStreamReader(System.in) : new FileReader(calls));
		for (String line; (line = in.readLine()) != null;) {
			// Splitting into at most three parts keeps spaces inside the JSON array; a blank line
			// trims to one empty part and is skipped.
			String[] call = line.trim().split("\\s+", 3);
			if (call[0].isEmpty()) {
				continue;
			}
			for (String message : call[0].equals("wait") ? page.pass(Integer.parseInt(call[1]))
					: page.exec(call[0], call[1], call.length > 2 ? call[2] : "[]")) {
				System.out.println(message);
			}
		}
	}
}
