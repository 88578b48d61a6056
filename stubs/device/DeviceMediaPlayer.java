/*
 * Device stand-in, not the app's code: Robolectric's MediaPlayer shadow, told only what a device
 * would know. A file that exists plays for device.media.length ms (a setting; long enough for any
 * surah by default), a path to a file that is missing fails with an IOException, and start() on a
 * player that is playing goes on from where it is.
 */
package device;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
	static final int LENGTH = Integer.getInteger("device.media.length", 3 * 60 * 60 * 1000);

	@Implementation
	@Override
	protected void setDataSource(String path) throws IOException {
		if (!new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		super.setDataSource(path);
	}

	@Implementation
	@Override
	protected void start() {
		if (!isPlaying()) {
			super.start();
		}
	}

	@Override
	public void doSetDataSource(DataSource dataSource) {
		// Every source gets the fixed LENGTH as its duration, while a real MediaPlayer takes the
		// duration from the file.
		addMediaInfo(dataSource, new MediaInfo(LENGTH, 0));
		super.doSetDataSource(dataSource);
	}
}
