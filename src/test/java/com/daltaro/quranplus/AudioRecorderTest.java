/*
 * Exercises the AudioRecorder plugin through a Page, with recordings kept under QuranPlus/Audios
 * in external storage as folder/surah/ayah.m4a. recorded() makes empty files there, and each test
 * checks the recorder's shadow state, the files, and the exact answers and dialogs that reach the
 * page. Callback ids count every call on the Page, starting at 0 in each test.
 */
package com.daltaro.quranplus;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
	Page page = new Page();
	File recordings = new File(Environment.getExternalStorageDirectory(), "QuranPlus/Audios");

	List<String> exec(String action, String... args) throws Exception {
		return page.exec("AudioRecorder", action, new JSONArray(asList(args)).toString());
	}

	/**
	 * Returns the live plugin instance held by the web view, so tests can read its fields.
	 */
	AudioRecorder plugin() {
		return (AudioRecorder) page.webView.pluginManager.getPlugin("AudioRecorder");
	}

	void recorded(String path) throws Exception {
		File file = new File(recordings, path);
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	@Test
	public void recordWritesTheAyahFromTheMicrophone() throws Exception {
		assertEquals(asList("AudioRecorder0 OK OK"), exec("recordStart", "ali", "2", "5"));
		MediaRecorder recorder = plugin().mRecorder;
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
		assertEquals(new File(recordings, "ali/2/5.m4a").getPath(), shadow.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		// The file already exists while recording, because the device stub's prepare() creates it.
		assertTrue(new File(recordings, "ali/2/5.m4a").isFile());

		assertEquals(asList("AudioRecorder1 OK OK"), exec("recordStop"));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());

		// An empty ayah is refused with OK as the answer plus an error dialog, not with an ERROR
		// result.
		assertEquals(asList("AudioRecorder2 OK OK", "dialog Error: Invalid arguments to RecordStart!"),
				exec("recordStart", "ali", "2", ""));

		// A file that can't be opened answers an error and leaves the recorder free for the next ayah.
		File blocked = new File(recordings, "ali/2/6.m4a");
		// A directory at the recording's path makes the stub's prepare() fail, and the exception
		// text becomes the ERROR payload.
		blocked.mkdirs();
		assertEquals(asList("AudioRecorder3 ERROR java.io.FileNotFoundException: " + blocked + " (Is a directory)"),
				exec("recordStart", "ali", "2", "6"));
		assertEquals(asList("AudioRecorder4 OK OK"), exec("recordStart", "ali", "2", "7"));
	}

	@Test
	public void replayPlaysARecordingToItsEnd() throws Exception {
		recorded("ali/2/5.m4a");
		assertEquals(asList("AudioRecorder0 OK OK"), exec("replayStart", "ali", "2", "5"));
		// Four hours on the main looper is past the stub's default three-hour length, so the
		// recording ends and playFinish is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
		assertEquals(asList("app.audio.playFinish();"), page.read());

		// Its answer is not checked; the replayStop that follows must keep playFinish from ever
		// being sent.
		exec("replayStart", "ali", "2", "5");
		assertEquals(asList("AudioRecorder2 OK OK"), exec("replayStop"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
		assertEquals(asList(), page.read());

		// A missing recording sends playStop before the answer, and the dialog's title is empty,
		// hence the "dialog : " start.
		assertEquals(asList("app.audio.playStop();", "AudioRecorder3 OK OK",
				"dialog : This Ayah (2:6) is not recorded. Please record it."), exec("replayStart", "ali", "2", "6"));
	}

	@Test
	public void listsAndDeletesStayInTheRecordingsFolder() throws Exception {
		recorded("ali/1/1.m4a");
		recorded("ali/1/7.m4a");
		recorded("ali/2/5.m4a");
		// Lists surah folders under ali and ayah file names without .m4a; sorted() fixes their
		// order.
		assertEquals(asList("AudioRecorder0 OK [\"1\",\"2\"]"), sorted(exec("getSurahList", "ali")));
		assertEquals(asList("AudioRecorder1 OK [\"1\",\"7\"]"), sorted(exec("getAyahList", "ali", "1")));

		assertEquals(asList("AudioRecorder2 OK OK"), exec("deleteAyah", "ali", "1", "7"));
		assertEquals(asList("AudioRecorder3 OK [\"1\"]"), exec("getAyahList", "ali", "1"));
		assertEquals(asList("AudioRecorder4 OK OK"), exec("deleteSurah", "ali", "1"));
		assertFalse(new File(recordings, "ali/1").exists());
		assertEquals(asList("AudioRecorder5 OK [\"2\"]"), exec("getSurahList", "ali"));

		// A ".." in a name is refused with an IllegalArgumentException as the ERROR payload, for
		// listing and deleting alike.
		assertEquals(asList("AudioRecorder6 ERROR java.lang.IllegalArgumentException: Invalid path arguments"),
				exec("getSurahList", "../x"));
		assertEquals(asList("AudioRecorder7 ERROR java.lang.IllegalArgumentException: Invalid path arguments"),
				exec("deleteSurah", "ali", "../../x"));

		assertEquals(asList("AudioRecorder8 OK []"), exec("getSurahList", "nobody"));
		assertEquals(asList("AudioRecorder9 OK []"), exec("getAyahList", "ali", "9"));
	}

	// Folder listings come in no set order.
	static List<String> sorted(List<String> answers) throws Exception {
		// Takes only the first answer and splits it at its first '[': "AudioRecorder0 OK
		// [\"2\",\"1\"]" gives the prefix and a list whose items are sorted and joined back as
		// "AudioRecorder0 OK [\"1\",\"2\"]".
		String answer = answers.get(0);
		int json = answer.indexOf('[');
		List<String> items = new ArrayList<String>();
		JSONArray array = new JSONArray(answer.substring(json));
		for (int i = 0; i < array.length(); i++) {
			items.add(array.getString(i));
		}
		Collections.sort(items);
		return asList(answer.substring(0, json) + new JSONArray(items));
	}
}
