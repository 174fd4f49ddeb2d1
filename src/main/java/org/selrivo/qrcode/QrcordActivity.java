/*
 * Scans QR codes from the back camera with ZBar and opens a user or group profile from the decoded
 * text. onCreate checks camera permission, then initView sets up the beep, scanner and scan-bar
 * views, and startCameraPreview attaches a CameraPreview wired to previewCb and autoFocusCB. Each
 * preview frame is scanned as grayscale. On a hit, preview stops and the text is posted through
 * resultHandler to the main thread. processAfterScan then beeps, parses "userIdx=" or
 * "groupIdx="/"chatType=" and starts the matching activity. It releases the camera and finishes
 * whether or not the text matched. The previewing flag is shared by the frame callback, the
 * autofocus loop and releaseCamera.
 */
package org.selrivo.qrcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvorio.sqms.R;
import com.elvorio.sqms.haoyou.YonghuZhiliaoActivity;
import com.elvorio.sqms.qun.QunZhiliaoActivity;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QrcordActivity extends Activity {

	private Camera mCamera;
	private CameraPreview mPreview;
	private FrameLayout  preview;

	ImageScanner scanner;
	/**
	 * Set by the SoundPool load callback; PlaySound stays silent until the beep has loaded.
	 */
	boolean loaded = false;

	public static final int GET_RESULT = 0;

	String scanIdx = "";

	/**
	 * Makes the scan-bar animation start only on the first focus change, when winLayout has been
	 * laid out and has a real height.
	 */
	boolean bFlag = false;
	RelativeLayout winLayout;
	ImageView qr_line;

	// for play beep
	private SoundPool sound_pool;
	private int sound_beep;

	private boolean barcodeScanned = false;
	/**
	 * Gates doAutoFocus, so no autofocus is requested after preview stops or the camera is
	 * released.
	 */
	private boolean previewing = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcord_capture);

		try {
			// checkPermission returns PackageManager.PERMISSION_GRANTED (0) when granted, so any
			// other value closes the activity; an exception here is only logged and startup
			// continues.
			int pref = getPackageManager().checkPermission(android.Manifest.permission.CAMERA, "com.elvorio.sqms");

			boolean bAlert = pref != 0;

			if (bAlert) {
				Toast.makeText(this, "请打开相机权限", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		initView();

		startCameraPreview();
	}

	@SuppressLint("NewApi")
	private void startCameraPreview() {
		try {
			// Releases any camera this activity still holds before opening again, since
			// Camera.open fails while the device is held.
			releaseCameraAndPreview();

			mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

			preview = (FrameLayout) findViewById(R.id.cameraPreview);
			// Clearing the container keeps a reopen from onResume from stacking a second preview
			// surface.
			preview.removeAllViews();
			mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
			preview.addView(mPreview);
		}catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "请打开相机权限", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
	}
	
	private void releaseCameraAndPreview() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	private void initView() {
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.label_saoyisao));

		RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			// initialize sound
			sound_pool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			sound_pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					loaded = true;
				}
			});
			sound_beep = sound_pool.load(this, R.raw.qrcode_found, 1);
		}
		catch (Exception e) {
			Toast.makeText(this, "sound_pool-Fail", Toast.LENGTH_SHORT).show();
		}

		try {
			autoFocusHandler = new Handler();
			scanner = new ImageScanner();
			// ZBar density 3 scans every third row and column, trading accuracy for speed on each
			// frame.
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);
		}
		catch (Exception e) {
			Toast.makeText(this, "scanner-Fail", Toast.LENGTH_SHORT).show();
		}

		qr_line = (ImageView)findViewById(R.id.qr_line);
		winLayout = (RelativeLayout)findViewById(R.id.winLayout);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!bFlag) {
            bFlag = true;
            animateScanBar();

            super.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The camera is released whenever the activity leaves the foreground; onResume reopens it
		// because mCamera is then null.
		releaseCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Right after onCreate the camera is already open, so this only reopens after an onPause
		// release.
		if (mCamera == null) {
			previewing = true;
			startCameraPreview();
		}
	}

	/**
	 * Created on the main thread as a field initializer, so results posted from previewCb are
	 * handled on the UI thread.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_RESULT:
				Bundle bundle = msg.getData();
				// If the camera was released between the frame and this message, the activity is
				// closing and the result is dropped.
				if (mCamera != null) {
					processAfterScan(bundle.getString("RESULT"));
				}
				break;
			}

		}

	};

	void processAfterScan(String content) {
		PlaySound();

		// Only text longer than 10 characters is parsed; anything shorter still closes the screen.
		if (content != null
				&& !content.equals("")
				&& content.length() > 10
				) {
			try {
				if (content.contains("userIdx")) {
					// For "x?userIdx=123", lastIndexOf gives the start of "userIdx=" and adding 8
					// skips it, leaving "123" and id 123; a non-numeric tail throws and is caught
					// below.
					int nPreIndex = content.lastIndexOf("userIdx=") + 8;

					String strUserIdx = content.substring(nPreIndex, content.length());

					long lUserIdx = Long.parseLong(strUserIdx.trim());

					if (lUserIdx > 0) {
						Intent it = new Intent(QrcordActivity.this, YonghuZhiliaoActivity.class);
						it.putExtra("IT_KEY_IDX", lUserIdx);
						startActivity(it);
					}
				}
				else if (content.contains("groupIdx") && content.contains("chatType")) {
					// For "x?chatType=2&groupIdx=45", chatType is the text between "chatType=" and
					// the first '&' ("2"), and groupIdx is everything after "groupIdx=" ("45");
					// chatType must come before the first '&'.
					int nPreIndex = content.lastIndexOf("chatType=") + 9;

					int nEndIndex = content.indexOf("&");

					String strChatType = content.substring(nPreIndex, nEndIndex);

					nPreIndex = content.lastIndexOf("groupIdx=") + 9;

					String strGroupIdx = content.substring(nPreIndex, content.length());

					int nChatType = Integer.parseInt(strChatType.trim());

					long lGroupIdx = Long.parseLong(strGroupIdx.trim());

					if (lGroupIdx > 0) {
						Intent it = new Intent(QrcordActivity.this, QunZhiliaoActivity.class);
						it.putExtra("IT_KEY_FROME_TYPE", nChatType);
						it.putExtra("IT_KEY_IDX", lGroupIdx);
						startActivity(it);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		releaseCamera();

        finish();
	}

	/**
	 * Camera.open() with no id opens the first back-facing camera; on failure the error is logged
	 * and null returned.
	 */
	public static Camera getCameraInstance(){
		Camera c = null;
		try {
			c = Camera.open();
		}
		catch (Exception e){
			Log.w("camera", e.getMessage());
		}
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			// The callback is cleared and preview stopped before release, so no further frames
			// reach previewCb.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private Handler autoFocusHandler;

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing) {
				mCamera.autoFocus(autoFocusCB);
			}
		}
	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Preview frames use NV21 by default, whose first width×height bytes are the luminance
			// plane, so ZBar can read the buffer as Y800 grayscale.
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// scanImage returns the number of symbols found; any non-zero count ends scanning.
			int result = scanner.scanImage(barcode);

			if (result != 0) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				String pdfList = "";
				// When several symbols are found, the last one's text is sent.
				for (Symbol sym : syms) {
					pdfList = sym.getData();
					barcodeScanned = true;
				}

				sendMSG(pdfList);
			}
		}
	};

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each finished focus schedules another one second later, giving continuous focusing
			// while previewing stays true.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	void restartScan() {
		if (null == mCamera) {
			mCamera = getCameraInstance();
		}

		// Scanning resumes only after a completed read with preview stopped.
		if (!previewing) {
			if (barcodeScanned) {
				barcodeScanned = false;
				mCamera.setPreviewCallback(previewCb);
				mCamera.startPreview();
				mCamera.autoFocus(autoFocusCB);
			}
		}
	}

	private void sendMSG(String msg) {
		Bundle bundle = new Bundle();
		bundle.putString("RESULT", msg);
		Message message = new Message();
		message.setData(bundle);
		message.what = GET_RESULT;// 标志
		resultHandler.sendMessage(message);
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		super.onDestroy();
	}

	// 播放声音
	private void PlaySound() {
		if (loaded) {
			// Plays the beep once (loop 0) at normal rate (1).
			sound_pool.play(sound_beep, 10, 10, 10, 0, 1);
		}
	}

	/**
	 * Start animating the top to bottom scan bar
	 */
	void animateScanBar() {
		// With isUp false the direction is 1, so a 600-pixel-tall winLayout moves the line from 0
		// down to 600 over 5 seconds, restarting from the top forever.
		boolean isUp = false;
		float direction = isUp ? -1 : 1;
		float yDelta = winLayout.getHeight();

		TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, yDelta * direction);

		animation.setDuration(5000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());

		qr_line.startAnimation(animation);
	}
}
