/*
 * Records and replays per-verse microphone audio for a Cordova web page and manages the saved
 * files. JavaScript calls reach execute, which reads string arguments and dispatches to the
 * record, replay, list and delete methods. All of them build paths of the form
 * base/user/surah/ayah.m4a under external storage and pass them through checkInRecordingPath
 * first. The mState field keeps recording, playback and deletion apart: the start and delete
 * methods act only from INITIALIZED, and the stop methods and playback completion return to it.
 * Failures surface either as thrown exceptions, which execute turns into an error callback, or as
 * dialogs and JavaScript calls posted through ShowAlert.
 */
package com.daltaro.quranplus;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the MediaPlayer completion listener, so playback that ends by itself resets state the
 * same way ReplayStop does.
 */
public class AudioRecorder extends CordovaPlugin implements MediaPlayer.OnCompletionListener {
	
	/**
	 * Inside this class the nested enum hides the package-level State, so CONFIGURED from that one
	 * is not reachable here.
	 */
	public enum State {
		UNINITIALIZED, INITIALIZED, RECORDING, PLAYING 
	}
	
	MediaPlayer mPlayer = null;
	MediaRecorder mRecorder = null;
	Context mContext = null;
	/**
	 * Base directory that ends in a slash, so user and surah names are appended directly; it stays
	 * null until initialize runs.
	 */
	String mRecordingPath = null;

	/**
	 * Set to INITIALIZED by initialize; only INITIALIZED allows RecordStart, ReplayStart and the
	 * delete methods.
	 */
	State mState = State.UNINITIALIZED;
	
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {

		super.initialize(cordova, webView);
		mContext = webView.getContext();
		
		mRecordingPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/QuranPlus/Audios/";
		
        mState = State.INITIALIZED;		
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		
		// Stays true for every known action even when the called method declined with an alert,
		// because those methods return normally and OK is still sent.
		boolean result = true;
		try {

			if (action.equals("recordStart")) {
				String userName = args.getString(0);
				String surahId = args.getString(1);
				String ayahId = args.getString(2);				
				RecordStart(userName, surahId, ayahId);
				PluginResult r = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(r);

			} else if (action.equals("recordStop")) {
				RecordStop();
				PluginResult r = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(r);
				
			} else if (action.equals("replayStart")) {
				String userName = args.getString(0);
				String surahId = args.getString(1);
				String ayahId = args.getString(2);
				ReplayStart(userName, surahId, ayahId);
				PluginResult r = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(r);
				
			} else if (action.equals("replayStop")) {
				ReplayStop();
				PluginResult r = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(r);
				
			} else if (action.equals("getSurahList")) {
				String userName = args.getString(0);
				JSONArray surahList = GetSurahList(userName);
				PluginResult r = new PluginResult(PluginResult.Status.OK, surahList);
				callbackContext.sendPluginResult(r);
				
			} else if (action.equals("getAyahList")) {
				String userName = args.getString(0);
				String surahId = args.getString(1);
				JSONArray ayahList = GetAyahList(userName, surahId);
				PluginResult r = new PluginResult(PluginResult.Status.OK, ayahList);
				callbackContext.sendPluginResult(r);
				
			} else if (action.equals("deleteSurah")) {
				String userName = args.getString(0);
				String surahId = args.getString(1);
				DeleteSurah(userName, surahId);				
				PluginResult r = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(r);
				
			} else if (action.equals("deleteAyah")) {
				String userName = args.getString(0);
				String surahId = args.getString(1);
				String ayahId = args.getString(2);
				DeleteAyah(userName, surahId, ayahId);
				PluginResult r = new PluginResult(PluginResult.Status.OK);
				callbackContext.sendPluginResult(r);
				
			} else {
				callbackContext.error(action + " is not implemented.");
				result = false;
			}

		} catch (Exception e) {
			// Catches JSON argument errors, the IllegalArgumentException from the path check and
			// the IOException from prepare, and reports each as an error callback carrying the
			// exception text.
			callbackContext.error(e.toString());
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	void ShowAlert(final String message, final String title) {

		// Dialogs and web view calls are posted to the UI thread because callers may be running on
		// another thread.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The title doubles as a mode flag: SendToJavascript makes the message run as
				// JavaScript in the web view instead of being shown in a dialog.
				if (title.equalsIgnoreCase("SendToJavascript")) {
					webView.sendJavascript(message);
				} else {
					AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
					adb.setMessage(message);
					adb.setTitle(title);
					adb.create().show();
				}
			}
		});
	}

	/**
	 * Both sides are made canonical so that '..' segments and symbolic links are resolved before
	 * comparing; a userName of '../x', for example, resolves outside the base and is rejected. The
	 * original string is returned, not the canonical one, and an IOException during resolution
	 * also ends in the IllegalArgumentException.
	 */
	private String checkInRecordingPath(String path) {
		try {
			String basePath = new File(mRecordingPath).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// The canonical base has no trailing slash, so appending the separator stops a sibling
			// such as Audios2 from matching Audios by prefix.
			if (targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator)) {
				return path;
			}
		} catch (IOException e) {
		}
		throw new IllegalArgumentException("Invalid path arguments");
	}

	/**
	 * Returns true when the path already exists or was created; if creation fails it shows an
	 * alert and returns false.
	 */
	boolean CreateDirectoryStructure(String path) {

		// Create directory structure if not present.
		File appRootFolder = new File(path);
		if (!appRootFolder.exists() && !appRootFolder.isDirectory()) {
			if (!appRootFolder.mkdirs()) {
				ShowAlert("Directory creation failed!", "Error");
				return false;
			}
		}
		
		return true;
	}
	
	public void RecordStart(String userName, String surahId, String ayahId) throws IOException {
		
		if (mState != State.INITIALIZED) {
			ShowAlert("Cannot call RecordStart!", "Error");
			return;
		}
		
		// userName is not checked, so an empty one puts the surah folder directly under the base.
		if (surahId.isEmpty() || ayahId.isEmpty()) {
			ShowAlert("Invalid arguments to RecordStart!", "Error");
			return;
		}
		
		// The folder and the file are checked separately because ayahId could also lead out of the
		// surah folder.
		String path = checkInRecordingPath(mRecordingPath + userName + "/" + surahId);
		String fileName = checkInRecordingPath(path + "/" + ayahId + ".m4a");
		if (!CreateDirectoryStructure(path)) {
			return;
		}

		mRecorder = new MediaRecorder();
		// MediaRecorder needs this order: audio source, then output format, then encoder and
		// output file, then prepare and start.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);		
		mRecorder.setOutputFile(fileName);

		try {
			// If prepare fails, the recorder is released and cleared so a later RecordStart begins
			// fresh, mState stays INITIALIZED, and the rethrow lets execute report an error.
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e("", "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			throw e;
		}

		mRecorder.start();
		mState = State.RECORDING;
	}

	/**
	 * Stops and frees any recorder, then always returns to INITIALIZED, even when nothing was
	 * recording.
	 */
	public void RecordStop() {
		
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
		mState = State.INITIALIZED;
	}

	public void ReplayStart(String userName, String surahId, String ayahId) {
		
		if (mState != State.INITIALIZED) {
			ShowAlert("Cannot call ReplayStart!", "Error");
			return;
		}
		
		String fileName = checkInRecordingPath(mRecordingPath + userName + "/" + surahId + "/" + ayahId + ".m4a");
		mPlayer = new MediaPlayer();		
		try {
			mPlayer.setDataSource(fileName);
			// Registers this object so that onCompletion frees the player when playback ends by
			// itself.
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			mPlayer.start();
			mState = State.PLAYING;
		} 
		catch (IOException e) {
			// A missing or unreadable file lands here: the player is freed, the user is told the
			// verse is not recorded, and the page is told that playback has stopped.
			mPlayer.release();
			mPlayer = null;
			mState = State.INITIALIZED;
			ShowAlert("This Ayah (" + surahId + ":" + ayahId + ") is not recorded. Please record it.", "");
			ShowAlert("app.audio.playStop();", "SendToJavascript");
		}
	}

	/**
	 * Works like RecordStop: it frees any player and always returns to INITIALIZED.
	 */
	public void ReplayStop() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		mState = State.INITIALIZED;
	}
	
	public void onCompletion(MediaPlayer mp) {
		// Releases the field rather than the mp argument; mPlayer is the only player this class
		// registers for completion.
		mPlayer.release();
		mPlayer = null;
		
		mState = State.INITIALIZED;
		ShowAlert("app.audio.playFinish();", "SendToJavascript");
	}
	
	/**
	 * Returns the names of the subdirectories in the user's folder, for example '2' for
	 * base/alice/2. A missing user folder gives an empty array, and plain files are skipped.
	 */
	public JSONArray GetSurahList(String userName) {

		JSONArray surahList = new JSONArray();

		File rootDirectory = new File(checkInRecordingPath(mRecordingPath + userName));
		if (!rootDirectory.exists()) {
			return surahList;
		}
		File[] dirs = rootDirectory.listFiles();
		for (File element : dirs) {
			if (element.isDirectory()) {
				String path = element.toString();
				int lastSlash = path.lastIndexOf("/");
				String surahId = path.substring(lastSlash + 1);
				surahList.put(surahId);
			}
		}

		return surahList;
	}

	/**
	 * Returns the names, without '.m4a', of the files in one surah folder; a missing folder gives
	 * an empty array.
	 */
	public JSONArray GetAyahList(String userName, String surahId) {

		JSONArray ayahList = new JSONArray();

		String surahFolder = checkInRecordingPath(mRecordingPath + userName + "/" + surahId);
		File folder = new File(surahFolder);
		if (!folder.exists()) {
			return ayahList;
		}
		File[] files = folder.listFiles();
		for (File element : files) {
			if (element.isFile()) {
				String file = element.toString();
				
				// A file without '.m4a' gives -1 here, so the backward scan never starts and the
				// file is left out. For base/alice/2/7.m4a the scan stops at the '/' before '7',
				// and '7' is listed.
				int lastDot = file.lastIndexOf(".m4a");
				for (int i = (lastDot - 1); i >= 0; i--) {
					if (file.charAt(i) == '/') {
						String ayahno = file.substring(i + 1, lastDot);
						ayahList.put(ayahno);
						break;
					}
				}
			}
		}

		return ayahList;
	}

	/**
	 * Removes every entry in the surah folder and then the folder itself; deleting a folder
	 * succeeds only once it is empty, hence this order.
	 */
	public void DeleteSurah(String userName, String surahId) {
		
		if (mState != State.INITIALIZED) {
			ShowAlert("Cannot call DeleteSurah!", "Error");
			return;
		}
		
		String surahFolder = checkInRecordingPath(mRecordingPath + userName + "/" + surahId);
		File folder = new File(surahFolder);
		if (folder.isDirectory()) {
			String[] files = folder.list();
			for (int i = 0; i < files.length; i++) {
				File file = new File(folder, files[i]);
				file.delete();
			}

			folder.delete();
		}
	}

	/**
	 * Deletes the first file in the surah folder whose name before '.m4a' equals ayahId, then
	 * stops; if no file matches, nothing happens.
	 */
	public void DeleteAyah(String userName, String surahId, String ayahId) {
		
		if (mState != State.INITIALIZED) {
			ShowAlert("Cannot call DeleteSurah!", "Error");
			return;
		}
		
		String surahFolder = checkInRecordingPath(mRecordingPath + userName + "/" + surahId);
		File folder = new File(surahFolder);
		if (folder.isDirectory()) {
			String[] files = folder.list();
			for (int i = 0; i < files.length; i++) {
				File file = new File(folder, files[i]);

				String path = file.toString();
				
				int lastDot = path.lastIndexOf(".m4a");
				for (int j = (lastDot - 1); j >= 0; j--) {
					if (path.charAt(j) == '/') {
						String fileName = path.substring(j + 1, lastDot);						
						if (fileName.equals(ayahId)) {
							file.delete();
							return;
						} else {
							// Only the last '/' matters, so after a name that does not match, the
							// loop moves on to the next file.
							break;
						}
					}
				}
			}
		}
	}
}
