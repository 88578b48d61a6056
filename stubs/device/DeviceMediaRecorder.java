/*
 * Device stand-in, not the app's code: Robolectric's MediaRecorder shadow, extended only so that
 * preparing a recording opens the output file that it was given, as a device does: the file is
 * made (empty: no microphone here), or prepare() fails with an IOException when it can't be.
 */
package device;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

	@Implementation
	@Override
	protected void prepare() {
		try {
			// The file is left empty here, while a device's recorder fills it with audio after
			// start().
			new FileOutputStream(getOutputPath()).close();
		} catch (IOException e) {
			DeviceMediaRecorder.<RuntimeException>fail(e); // MediaRecorder.prepare() throws IOException
		}
		super.prepare();
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> void fail(Exception e) throws E {
		throw (E) e;
	}
}
