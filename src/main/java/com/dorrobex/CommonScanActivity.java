/*
 * Opens camera 0 in onResume, closes it in onPause, and starts the preview only once both the
 * camera and the surface exist, so whichever of onResume and surfaceCreated comes second does the
 * start. Frames arrive through a one-shot preview callback that is re-armed after each decode, so
 * one frame is handled at a time. Each frame's brightness is decoded by a shared MultiFormatReader
 * whose allowed formats come from the mode bits read in onCreate. A hit returns the text and
 * finishes; a miss waits for the next frame.
 */
package com.dorrobex;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.dorrobex.code.utils.Constant;
import com.dorrobex.code.zxing.ScanListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Shows the back camera's preview and decodes its frames, one at a time, until a code of the
 * formats that "ScanMode" allows is read; its text is returned in the "result" extra.
 */
public class CommonScanActivity extends Activity implements ScanListener, SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/**
	 * Shared across all frames: its hints are set once in onCreate and its state is reset after
	 * every decode.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private SurfaceHolder holder;
	private Camera camera;
	/**
	 * Read when the preview starts; gives the frame's width and height to the luminance source.
	 */
	private Camera.Size previewSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
		surfaceView.getHolder().addCallback(this);

		// The mode holds bit flags: each group of formats is added when its bit is set.
		int mode = getIntent().getIntExtra(Constant.REQUEST_SCAN_MODE, Constant.REQUEST_SCAN_MODE_ALL_MODE);
		EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		if ((mode & Constant.REQUEST_SCAN_MODE_QRCODE_MODE) != 0) {
			formats.add(BarcodeFormat.QR_CODE);
		}
		if ((mode & Constant.REQUEST_SCAN_MODE_BARCODE_MODE) != 0) {
			formats.addAll(EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
					BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
					BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		}
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If opening fails, for example because another app holds the camera, the error is
			// shown and camera stays null, so startPreview does nothing.
			camera = Camera.open(0);
		} catch (RuntimeException e) {
			scanError(e);
			return;
		}
		// If the surface already exists the preview starts now; otherwise surfaceCreated starts
		// it.
		if (holder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing. Setting camera to null makes
			// startPreview a no-op until onResume opens it again.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			scanError(e);
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		// The rotation constants 0 to 3 times 90 give degrees. For example, sensor 90 with the
		// display at 0 gives 90; with the display turned to 90 it gives (90-90+360)%360 = 0.
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		previewSize = camera.getParameters().getPreviewSize();
		// One-shot delivery hands over a single frame; onPreviewFrame asks for the next.
		camera.setOneShotPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			// Reads the first width×height bytes of the frame as brightness, using the whole frame
			// with no crop and no mirroring.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
					previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
			scanResult(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))), null);
		} catch (NotFoundException e) {
			// no code in this frame: wait for the next one
		} catch (RuntimeException e) {
			scanError(e);
		} finally {
			// Runs after a hit, a miss or an error alike, so each frame starts from a clean
			// reader.
			reader.reset();
		}
		// Once scanResult has called finish, no further frame is requested.
		if (!isFinishing()) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void scanError(Exception e) {
		Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void scanResult(Result result, Bundle bundle) {
		Intent data = new Intent();
		data.putExtra("result", result.getText());
		setResult(RESULT_OK, data);
		finish();
	}

}
