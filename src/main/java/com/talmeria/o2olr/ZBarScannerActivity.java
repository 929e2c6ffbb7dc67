/*
 * The camera's life follows the activity's: it opens in onResume and is released in onPause. The
 * preview starts once both the camera and the surface exist, through surfaceCreated, whichever of
 * the two arrives second. Each preview frame reaches onPreviewFrame, which decodes the frame's
 * luminance with ZXing and ends the activity on the first frame that decodes.
 */
package com.talmeria.o2olr;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans with the rear camera and returns the first QR code (symbol type 64) that its preview
 * frames show, as SCAN_RESULT; returns RESULT_CANCELED with ERROR_INFO when the camera can't
 * be opened.
 */
public class ZBarScannerActivity extends Activity implements ZBarConstants, Camera.PreviewCallback,
		SurfaceHolder.Callback {
	/**
	 * This value is returned as SCAN_RESULT_TYPE with every result.
	 */
	static final int QRCODE = 64;
	/**
	 * Null whenever the camera is not open: before onResume, after onPause, or when opening
	 * failed.
	 */
	private Camera camera;
	/** The preview surface, while it exists. */
	private SurfaceHolder surface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() returns the first rear-facing camera, or null on a device without one.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e("ZBarScannerActivity", e.getMessage(), e);
		}
		// Both a null from open and a caught exception end here, returning RESULT_CANCELED with an
		// ERROR_INFO message.
		if (camera == null) {
			Intent result = new Intent();
			result.putExtra(ERROR_INFO, "Camera unavailable");
			setResult(RESULT_CANCELED, result);
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		// A surface that survived a pause gets no new surfaceCreated call, so the preview is
		// restarted here by calling it directly.
		if (surface != null) {
			surfaceCreated(surface);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before release, so no frame reaches onPreviewFrame for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surface = holder;
		// If the camera is not open yet, the surface is kept, and onResume starts the preview
		// later.
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("ZBarScannerActivity", e.getMessage(), e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the field keeps onResume from passing a destroyed surface to the camera.
		surface = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The crop covers the whole frame, with no mirroring. PlanarYUVLuminanceSource reads the
		// first width*height bytes as luminance, which matches the NV21 preview layout.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			// A frame with no readable QR code throws ReaderException, which is ignored below, so
			// scanning continues until some frame decodes.
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra(SCAN_RESULT, result.getText());
			intent.putExtra(SCAN_RESULT_TYPE, QRCODE);
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// no QR code in this frame; wait for the next one
		}
	}
}
