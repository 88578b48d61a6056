/*
 * Each test builds one Page, which owns the app instance and reaches the bridge's private field,
 * so calls take the same path as the page's JavaScript. exec and pass both end in read, which
 * idles the main looper, decodes queued messages into "callbackId STATUS payload" or bare
 * JavaScript lines, and appends dialogs shown since the last read. callbackId is shared by all
 * services, so ids count every call made on the Page.
 */
package com.daltaro.quranplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web page's part at the running app's Cordova bridge, as cordova.js does: starts
 * QuranPlus as Android does, switches the bridge on with gap_init, sends each call with a fresh
 * callback id, and reads back what the bridge queues for the page and the dialogs that the app shows.
 */
class Page {
	static final String START_URL = "file:///android_asset/www/index.html";

	final QuranPlus activity;
	final CordovaWebView webView;
	private final CordovaBridge bridge;
	private final int secret;
	private int callbackId = 0;
	private int dialogsSeen = 1; // the first dialog shown is the splash

	Page() {
		activity = Robolectric.buildActivity(QuranPlus.class).setup().get();
		webView = (CordovaWebView) activity.findViewById(100); // CordovaActivity's id for its web view
		bridge = ReflectionHelpers.getField(webView, "bridge"); // what _cordovaNative hands calls to
		// The answer to gap_init is the bridge secret, which every later jsExec and
		// jsRetrieveJsMessages call must pass.
		secret = Integer.parseInt(bridge.promptOnJsPrompt(START_URL, "", "gap_init:0"));
	}

	/** Sends cordova.exec(ok, fail, service, action, args); answers what reaches the page. */
	List<String> exec(String service, String action, String args) throws Exception {
		List<String> out = new ArrayList<String>();
		// jsExec may return answers at once; read then adds what was queued after it.
		decode(bridge.jsExec(secret, service, action, service + callbackId++, args), out);
		return read(out);
	}

	/** Lets ms pass on the app's clock in small steps, with short real pauses for the player's thread. */
	List<String> pass(int ms) throws Exception {
		List<String> out = new ArrayList<String>();
		// Steps of 10 ms: pass(20000) makes 2000 steps, and pass(0) makes none.
		for (int t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(1);
			read(out);
		}
		return out;
	}

	/** What has reached the page since the last call. */
	List<String> read() throws Exception {
		return read(new ArrayList<String>());
	}

	private List<String> read(List<String> out) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		decode(bridge.jsRetrieveJsMessages(secret, false), out);
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// dialogsSeen makes each dialog appear once across reads. Each is cast to AlertDialog for
		// its title and message, so an empty title prints as "dialog : ...".
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			AlertDialog dialog = (AlertDialog) dialogs.get(dialogsSeen);
			out.add("dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		return out;
	}

	// Packed messages are "<length> <message>" each. A message is "J<javascript>", or a plugin
	// result "<S|F><keepCallback><status> <callbackId> <payload>" ('s' before a string).
	private static void decode(String messages, List<String> out) {
		for (int i = 0; messages != null && i < messages.length() && messages.charAt(i) != '*';) {
			int space = messages.indexOf(' ', i);
			// For example, "12 S01 Foo0 sOK" reads length 12, so the message is "S01 Foo0 sOK";
			// "S01".substring(2) is 1, Status.values()[1] is OK, and the line becomes "Foo0 OK
			// OK".
			i = space + 1 + Integer.parseInt(messages.substring(i, space));
			String message = messages.substring(space + 1, i);
			if (message.charAt(0) == 'J') {
				out.add(message.substring(1));
				continue;
			}
			String[] part = message.split(" ", 3);
			String payload = part[2].startsWith("s") ? part[2].substring(1) : part[2];
			out.add(part[1] + " " + PluginResult.Status.values()[Integer.parseInt(part[0].substring(2))] + " " + payload);
		}
	}
}
