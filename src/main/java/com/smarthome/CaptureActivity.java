/*
 * The camera opens only once three things hold together: the surface exists, the decode thread is
 * running, and the camera permission is granted. startCamera is called from onResume,
 * surfaceCreated and the permission result, so whichever of these comes last opens the camera.
 * Frames are requested one at a time with a one-shot callback. Each frame is decoded on the worker
 * thread, and the main thread then either finishes with the text or asks for the next frame.
 */
package com.smarthome;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.smarthome.proto.Log;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Scans a barcode or QR code with the camera and returns its text as the extra "RESULT" with
 * RESULT_OK. Back, or a refused camera permission, returns RESULT_CANCELED.
 * Preview frames are decoded one at a time on a worker thread.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Matched in onRequestPermissionsResult to find the answer to this activity's own camera
	 * request.
	 */
	private static final int REQUEST_CAMERA = 1;

	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	/**
	 * Non-null from a successful open until stopCamera, so startCamera can tell the camera is
	 * already open and return.
	 */
	private Camera camera;
	private HandlerThread decodeThread;
	/**
	 * Null until the first onResume, and startCamera waits while it is null, so frames are never
	 * delivered before a decode thread exists.
	 */
	private Handler decodeHandler;
	/**
	 * Built when the activity is constructed, so its posts run on the main thread, where the
	 * camera and the result are handled.
	 */
	private Handler mainHandler = new Handler();
	private MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Set by the first decoded text, so a second result reaching the main thread does not set the
	 * result or finish again.
	 */
	private boolean done = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 1-D barcodes are read across the long side of the camera image.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
		surfaceView.getHolder().addCallback(this);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128,
				BarcodeFormat.CODE_39, BarcodeFormat.UPC_A, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF));
		reader.setHints(hints);

		// Cancelled is the default result, so Back, a refused permission or a failed camera all
		// return RESULT_CANCELED without setting it again.
		setResult(RESULT_CANCELED);
		// Below API 23 the permission is granted at install. Here the request only asks;
		// startCamera does nothing until the callback grants it and retries.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CAMERA) {
			// An empty grantResults array, which Android delivers when the request is interrupted,
			// is treated as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCamera();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new thread is made on each resume, because onPause quits the previous one and a quit
		// HandlerThread cannot be reused.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
		// Does nothing if the surface is not created yet; surfaceCreated retries then.
		startCamera();
	}

	@Override
	protected void onPause() {
		// The camera is released before the thread quits, and quitting drops any decode work still
		// queued.
		stopCamera();
		decodeThread.quit();
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startCamera();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so startCamera cannot open the camera onto a destroyed surface.
		this.holder = null;
		stopCamera();
	}

	/** Opens the camera once the surface exists and the permission is granted. */
	private void startCamera() {
		if (camera != null || holder == null || decodeHandler == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			camera = Camera.open();
			if (camera == null) {
				Log.e("no back camera");
				finish();
				return;
			}
			Camera.Parameters parameters = camera.getParameters();
			// The focus mode is set only when it is listed as supported, because setParameters
			// throws a RuntimeException for values the camera rejects.
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Delivers a single frame and then stops. The main-thread step in onPreviewFrame
			// re-arms it after a failed decode.
			camera.setOneShotPreviewCallback(this);
		} catch (IOException e) {
			Log.e("camera preview failed", e);
			stopCamera();
			finish();
		} catch (RuntimeException e) {
			Log.e("camera open failed", e);
			stopCamera();
			finish();
		}
	}

	private void stopCamera() {
		if (camera != null) {
			// Any preview callback is cleared before release, so no frame arrives for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** One preview frame (NV21); it is decoded on the worker thread. */
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// The size is read here because decode needs the frame's dimensions to interpret the raw
		// buffer.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		decodeHandler.post(new Runnable() {
			public void run() {
				final String text = decode(data, width, height);
				mainHandler.post(new Runnable() {
					public void run() {
						if (text != null) {
							onDecoded(text);
						} else if (camera != null) {
							camera.setOneShotPreviewCallback(CaptureActivity.this);
						}
					}
				});
			}
		});
	}

	private String decode(byte[] data, int width, int height) {
		// An NV21 frame begins with width times height luminance bytes, and that plane is read in
		// full with no crop or flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = reader.decodeWithState(bitmap);
			return result.getText();
		} catch (ReaderException e) {
			// A ReaderException means no code was found in this frame; null makes the caller
			// request the next frame.
			return null;
		} finally {
			// Clears the reader's state between frames, whether the decode succeeded or failed.
			reader.reset();
		}
	}

	private void onDecoded(String text) {
		if (done) {
			return;
		}
		done = true;
		setResult(RESULT_OK, new Intent().putExtra("RESULT", text));
		finish();
	}
}
