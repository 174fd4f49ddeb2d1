// Stand-in for silicar.brady.libmp3lame.MP3Recorder (microphone + native LAME): writes a silent MP3 as long as the recording ran.
package silicar.brady.libmp3lame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * start opens the file and records the time. stop writes one silent frame for every 1152 samples
 * elapsed at 44.1 kHz, with a minimum of one, so a 2 s recording gives 76 frames.
 */
public class MP3Recorder {
	// MPEG-1 Layer III, 32 kbps, 44.1 kHz, mono: 104-byte frames of 1152 samples; zero side info decodes as silence.
	private static final int FRAME_BYTES = 104;
	private static final byte[] FRAME = new byte[FRAME_BYTES];
	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x10;
		FRAME[3] = (byte) 0xC4;
	}

	private final File recordFile;
	private FileOutputStream out;
	private long startMillis;

	public MP3Recorder(File recordFile) {
		this.recordFile = recordFile;
	}

	// Encoder quality has no effect on silent frames.
	public void setDefaultLameMp3Quality(int quality) {
	}

	public synchronized void start() throws IOException {
		if (out != null) {
			return;
		}
		File dir = recordFile.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		out = new FileOutputStream(recordFile);
		startMillis = System.currentTimeMillis();
	}

	public synchronized void stop() {
		if (out == null) {
			return;
		}
		long frames = Math.max(1, (System.currentTimeMillis() - startMillis) * 44100L / 1152L / 1000L);	// the frame being encoded is flushed too
		try {
			for (long i = 0; i < frames; i++) {
				out.write(FRAME);
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		out = null;
	}

	/** No microphone is read, so the level is always silence. */
	public int getVolume() {
		return 0;
	}
}
