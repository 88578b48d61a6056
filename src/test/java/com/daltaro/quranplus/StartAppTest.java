/*
 * Runs StartApp.run in this test's own Robolectric environment with a calls file and a temporary
 * storage folder, capturing System.out.
 */
package com.daltaro.quranplus;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void printsTheAnswersOfTheCallsInOrder() throws Exception {
		File calls = folder.newFile("calls");
		Files.write(calls.toPath(), Arrays.asList("DatabasePlugin initialize []",
				"DatabasePlugin getResultSetByQuery [\"SELECT 1, 'a'\"]"));
		System.setProperty("storage", folder.getRoot().getPath());
		System.setProperty("calls", calls.getPath());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			// run is called directly, not main, which would call System.exit.
			new StartApp().run();
		} finally {
			System.setOut(out);
		}

		String text = printed.toString();
		// Skipping the 20 characters of "DatabasePlugin0 OK \n" passes the storage line and
		// initialize's answer, so only the query's answer must remain.
		assertEquals(text, "DatabasePlugin1 OK 1-COL-a",
				text.substring(text.indexOf("DatabasePlugin0 OK \n") + 20).trim());
	}
}
