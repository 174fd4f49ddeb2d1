/*
 * Binds an already opened Camera to this surface: surfaceCreated attaches the display, and each
 * surfaceChanged restarts the preview. Each restart sets portrait rotation, the frame callback and
 * one autofocus request. The camera belongs to the caller; this view never opens or releases it.
 */
package org.selrivo.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Camera preview surface: shows the frames in portrait, hands each to the preview callback and starts autofocus. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final Camera mCamera;
	private final Camera.PreviewCallback mPreviewCallback;
	private final Camera.AutoFocusCallback mAutoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb, Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCb;
		mAutoFocusCallback = autoFocusCb;
		// Without this registration none of the three surface callbacks below would run.
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			Log.d("CameraPreview", "setPreviewDisplay: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// The preview is stopped first so each surface change restarts it with the settings
			// below.
			mCamera.stopPreview();
			// 90 degrees turns the camera image for a portrait screen; the frames given to the
			// preview callback are not rotated by this.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			// Only one autofocus pass is started per surface change.
			mCamera.autoFocus(mAutoFocusCallback);
		} catch (Exception e) {
			// The camera is already released (screen closing) or has no autofocus.
			Log.d("CameraPreview", "start preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// QrcordActivity releases the camera itself.
	}
}
