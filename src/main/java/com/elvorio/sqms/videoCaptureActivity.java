/*
 * Records one video from the camera to a given path and hands the path back. The surface callback
 * opens the camera and starts the preview. The on-screen button toggles between startRecording and
 * stopRecording(true), which returns the file and closes. Pausing or losing the surface stops
 * without delivering, deletes the partial file, and releases the camera and recorder. mRecording,
 * mRecorder and mCamera are shared by these paths, and each release step checks them first, so
 * repeated calls do nothing.
 */
package com.elvorio.sqms;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Records a camera video into extra "save_path"; Stop returns RESULT_OK with the file as "path".
 * Leaving before Stop discards the recording.
 */
public class videoCaptureActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener
{
	/**
	 * Size cap in bytes (25,000,000). Reaching it ends the recording and delivers the file as if
	 * Stop were pressed.
	 */
	private static final long MAX_FILE_SIZE = 25000000;

	private String mPath;
	private Camera mCamera;
	private MediaRecorder mRecorder;
	private SurfaceHolder mHolder;
	private TextView tvRecord;
	private boolean mRecording = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mPath = getIntent().getStringExtra("save_path");

		FrameLayout root = new FrameLayout(this);
		SurfaceView surface = new SurfaceView(this);
		root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		float density = getResources().getDisplayMetrics().density;
		tvRecord = new TextView(this);
		tvRecord.setText(R.string.chatvid_record);
		tvRecord.setTextSize(17);
		tvRecord.setTextColor(getResources().getColor(R.color.white));
		tvRecord.setGravity(Gravity.CENTER);
		tvRecord.setBackgroundResource(R.drawable.btn_main_bg);
		tvRecord.setOnClickListener(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (100 * density), (int) (44 * density), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.bottomMargin = (int) (24 * density);
		root.addView(tvRecord, lp);
		setContentView(root);
		surface.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mHolder = holder;
		try
		{
			// Any failure to open the camera or start the preview, for example while another app
			// holds the camera, closes the screen with the failure toast.
			mCamera = Camera.open();
			// 90 degrees shows the back camera upright in portrait; setOrientationHint below tags
			// the file the same way.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e)
		{
			fail();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		stopRecording(false);
		releaseCamera();
	}

	@Override
	protected void onPause()
	{
		stopRecording(false);
		releaseCamera();
		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		if (mRecording)
			stopRecording(true);
		else
			startRecording();
	}

	private void startRecording()
	{
		// Recording needs the open camera, the surface and a target path; if any is missing, the
		// screen closes.
		if (mCamera == null || mHolder == null || mPath == null)
		{
			fail();
			return;
		}
		File dir = new File(mPath).getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		try
		{
			// The camera must be unlocked before MediaRecorder can use it; releaseRecorder locks
			// it again.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// Sources must be set before the profile, and the output and preview before prepare.
			// 480p is used when available, otherwise the low-quality profile.
			mRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)
					? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW));
			mRecorder.setOrientationHint(90);
			mRecorder.setMaxFileSize(MAX_FILE_SIZE);
			mRecorder.setOutputFile(mPath);
			mRecorder.setPreviewDisplay(mHolder.getSurface());
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
			{
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra)
				{
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
						stopRecording(true);
				}
			});
			mRecorder.prepare();
			mRecorder.start();
			mRecording = true;
			tvRecord.setText(R.string.chatvid_stop);
		} catch (Exception e)
		{
			// A recorder that fails to prepare or start is released here, so the camera is locked
			// back.
			releaseRecorder();
			fail();
		}
	}

	// deliver: hand the file back and close; otherwise the partial file is dropped.
	private void stopRecording(boolean deliver)
	{
		if (!mRecording)
			return;
		// Cleared first, so a second call from the size limit, onPause or surfaceDestroyed returns
		// at once.
		mRecording = false;
		boolean ok = true;
		try
		{
			// stop throws a RuntimeException when no valid data was recorded, such as a stop right
			// after start; the file is then treated as unusable.
			mRecorder.stop();
		} catch (RuntimeException e)
		{
			ok = false;
		}
		releaseRecorder();
		tvRecord.setText(R.string.chatvid_record);
		if (deliver && ok)
		{
			Intent it = new Intent();
			it.putExtra("path", mPath);
			setResult(RESULT_OK, it);
			finish();
			return;
		}
		// Reached when not delivering or when stop failed; the partial file is removed in both
		// cases.
		new File(mPath).delete();
		if (deliver)
			fail();
	}

	private void releaseRecorder()
	{
		if (mRecorder != null)
		{
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			if (mCamera != null)
				mCamera.lock();
		}
	}

	private void releaseCamera()
	{
		if (mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void fail()
	{
		Toast.makeText(this, R.string.chatvid_record_failed, Toast.LENGTH_SHORT).show();
		finish();
	}
}
