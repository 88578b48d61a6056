/*
 * Device stand-in, not the app's code: Robolectric's MediaRecorder shadow, extended only so that
 * starting a recording writes the output file that it was given (empty: no microphone here).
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
	protected void start() {
		super.start();
		try {
			new FileOutputStream(getOutputPath()).close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
