/*
 * Creates a one-stream notification SoundPool on the first construction and loads the asset sound
 * into it; later instances do nothing.
 */
package org.selrivo.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

// Message sound helper: loads the notification sound (assets/alrim.mp3) once per process.
public class SoundUtil
{
	private static SoundPool soundPool;

	public SoundUtil(Context context)
	{
		// Locking on the class means concurrent first constructions build only one pool.
		synchronized (SoundUtil.class)
		{
			if (soundPool != null)
				return;
			soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
			try
			{
				soundPool.load(context.getAssets().openFd("alrim.mp3"), 1);
			}
			catch (Exception e)
			{
				// A failed load is only printed; the pool stays set, so the load is never retried.
				e.printStackTrace();
			}
		}
	}
}
