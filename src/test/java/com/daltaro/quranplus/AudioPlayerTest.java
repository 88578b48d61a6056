/*
 * Drives the AudioPlayer plugin through a Page and compares, in order, every answer, JavaScript
 * call and dialog that reaches the page. Before each test the database is initialized, and
 * reciters 5 and 7 each get a timing table and an empty surah 1 file. Callback ids count every
 * call on the Page: initialize is 0 and the ten setup queries take 1 to 10, so the first play
 * answers as AudioPlayer11.
 */
package com.daltaro.quranplus;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	/**
	 * JUnit builds a new instance, and so a new app and Page, for every test.
	 */
	Page page = new Page();

	// Reciters 5 and 7 recite surah 1; ayahs 0, 1 and 2 end at 1000, 2000 and 3000 ms.
	@Before
	public void reciters() throws Exception {
		page.exec("DatabasePlugin", "initialize", "[]");
		for (int reciter : new int[] { 5, 7 }) {
			query("INSERT INTO Audio VALUES (" + reciter + ")");
			query("CREATE TABLE Audio" + reciter + " (SurahNo, AyahNo, Timing)");
			for (int ayah = 1; ayah <= 3; ayah++) {
				query("INSERT INTO Audio" + reciter + " VALUES (1, " + ayah + ", " + (ayah * 1000 ^ 0x185C) + ")");
			}
			// An empty file is enough, because the device stub only checks that the path is a
			// file. The player opens this path, as the missing-file case shows.
			File file = new File(Environment.getExternalStorageDirectory(), "QuranPlus/Audios/Audio" + reciter + "/001.m4a");
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
	}

	void query(String sql) throws Exception {
		page.exec("DatabasePlugin", "getResultSetByQuery", new JSONArray().put(sql).toString());
	}

	// What reaches the page from the play call and the ms after it. The settings are mode, reciter1,
	// reciter2, autoNextSurah, interAyahDelay, loopCount, ayahLoopCount, startSurah, stopSurah,
	// startAyah, stopAyah, volume1, volume2.
	List<String> play(int ms, String... settings) throws Exception {
		// The list starts with the acknowledgement and anything jsExec already returned; with ms 0
		// nothing more is read.
		List<String> heard = page.exec("AudioPlayer", "play", new JSONArray(asList(settings)).toString());
		heard.addAll(page.pass(ms));
		return heard;
	}

	@Test
	public void playSendsEachAyahThenTheFinish() throws Exception {
		// Start ayah 0 to stop ayah 2 gives three playStart calls, one per ayah, then playFinish.
		assertEquals(asList("AudioPlayer11 OK OK", "app.audio.playStart(1000);", "app.audio.playStart(1001);",
				"app.audio.playStart(1002);", "app.audio.playFinish();"),
				play(20000, "Single", "5", "5", "false", "0", "1", "1", "1", "1", "0", "2", "7", "7"));

		// A stop ayah of -1 plays on to the surah's last ayah.
		assertEquals(asList("AudioPlayer12 OK OK", "app.audio.playStart(1001);", "app.audio.playStart(1002);",
				"app.audio.playFinish();"),
				play(20000, "Single", "5", "5", "false", "0", "1", "1", "1", "1", "1", "-1", "7", "7"));
	}

	@Test
	public void ayahRepeatsAndDualModePlayEachAyahAgain() throws Exception {
		// An ayahLoopCount of 2 over ayahs 0 and 1 gives each playStart twice in a row.
		assertEquals(asList("AudioPlayer11 OK OK", "app.audio.playStart(1000);", "app.audio.playStart(1000);",
				"app.audio.playStart(1001);", "app.audio.playStart(1001);", "app.audio.playFinish();"),
				play(20000, "Single", "5", "5", "false", "0", "1", "2", "1", "1", "0", "1", "7", "7"));

		assertEquals(asList("AudioPlayer12 OK OK", "app.audio.playStart(1001);", "app.audio.playStart(1001);",
				"app.audio.playStart(1002);", "app.audio.playStart(1002);", "app.audio.playFinish();"),
				play(20000, "Dual", "5", "7", "false", "0", "1", "1", "1", "1", "1", "2", "7", "7"));
	}

	@Test
	public void aBadSettingOrAMissingFileShowsAnError() throws Exception {
		// A volume of 11 answers OK, shows an error dialog and plays nothing.
		assertEquals(asList("AudioPlayer11 OK OK", "dialog Error: Invalid volume!"),
				play(1000, "Single", "5", "5", "false", "0", "1", "1", "1", "1", "0", "2", "11", "7"));

		File file = new File(Environment.getExternalStorageDirectory(), "QuranPlus/Audios/Audio5/001.m4a");
		file.delete();
		List<String> heard = play(20000, "Single", "5", "5", "false", "0", "1", "1", "1", "1", "0", "2", "7", "7");
		Collections.sort(heard); // one read may hold both the dialog and the playStop after it
		assertEquals(asList("AudioPlayer12 OK OK", "app.audio.playStart(1000);", "app.audio.playStop();",
				"dialog Error: Cannot play " + file + "!"), heard);
	}

	@Test
	public void stopOrANewPlayEndsThePlayback() throws Exception {
		// The loop waits in 10 ms steps for the player's thread to start ayah 0.
		List<String> heard = play(0, "Single", "5", "5", "false", "0", "1", "1", "1", "1", "0", "2", "7", "7");
		while (!heard.contains("app.audio.playStart(1000);")) {
			heard.addAll(page.pass(10));
		}

		List<String> stopped = page.exec("AudioPlayer", "stop", "[]");
		stopped.addAll(page.pass(20000));
		assertEquals(asList("AudioPlayer12 OK OK", "app.audio.playStop();"), stopped);

		// A new play during the delay after ayah 0 first lets the old one end on its own settings.
		play(0, "Single", "5", "5", "false", "1000", "1", "1", "1", "1", "0", "2", "7", "7");
		AudioPlayer player = (AudioPlayer) page.webView.pluginManager.getPlugin("AudioPlayer");
		// Polls the plugin's own field for ayah 1. What page.pass reads meanwhile is dropped, so
		// the next list starts at AudioPlayer14.
		while (player.mCurrentAyah != 1) {
			page.pass(10);
		}
		// The old play still starts ayah 1 and is then stopped, before the new play's single ayah
		// 2 starts.
		assertEquals(asList("AudioPlayer14 OK OK", "app.audio.playStart(1001);", "app.audio.playStop();",
				"app.audio.playStart(1002);", "app.audio.playFinish();"),
				play(20000, "Single", "5", "5", "false", "0", "1", "1", "1", "1", "2", "2", "7", "7"));
	}
}
