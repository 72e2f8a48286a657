/*
 * Shows a camera preview and feeds each preview frame to a ZXing reader, then returns the first
 * decoded text as a RESULT_OK extra. The camera opens only when three things hold at once: the
 * surface exists, camera permission is held, and no camera is open. openCamera is called from the
 * permission result, surfaceCreated and onRestart, so whichever of these comes last is the one
 * that opens it. onStop releases the camera and onRestart reopens it, while hasSurface follows the
 * surface callbacks.
 */
package com.mellevia.yaodian.qianxidayaofang;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫码：相机预览帧交给 ZXing 解码，读到第一个条码即返回
 */
@SuppressWarnings("deprecation")
public class ScanCodeActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/**
	 * Package-private and null whenever no camera is held; openCamera relies on this so it never
	 * opens a second one.
	 */
	Camera camera;
	/**
	 * Read once when the camera opens; onPreviewFrame takes every frame to have this size.
	 */
	private Camera.Size previewSize;
	private SurfaceHolder holder;
	private boolean hasSurface = false;
	/**
	 * One reader is reused across frames, so it is reset after every decode attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_code);
		holder = ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder();
		holder.addCallback(this);
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Asking does not open the camera; onRequestPermissionsResult retries openCamera after
			// the user answers.
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		openCamera();
	}

	// 有了预览界面和相机权限才打开相机
	private void openCamera() {
		// Any one of these conditions makes the call a no-op, so the repeated lifecycle calls are
		// harmless.
		if (camera != null || !hasSurface
				|| checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			camera = Camera.open();
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Log.e("ScanCodeActivity", "打开相机失败", e);
			// The scanner closes without setting a result, so the caller receives RESULT_CANCELED.
			finish();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only the luminance plane is read: the full width × height from offset 0,0, not mirrored.
		// For a 640x480 frame this is the first 307200 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
				previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			// 只取第一个条码，之后的帧不再解码
			camera.setPreviewCallback(null);
			setResult(RESULT_OK, new Intent().putExtra("com.mellevia.yaodian.scancode.result",
					result.getText()));
			finish();
		} catch (NotFoundException e) {
			// 这一帧没有条码，继续扫描
		} finally {
			// Runs on success and on NotFoundException alike, clearing state that decodeWithState
			// kept from the previous frame.
			reader.reset();
		}
	}

	@Override
	protected void onStop() {
		// The null check lets onStop run when no camera was opened. The callback is cleared before
		// release so no frame arrives mid-release, and the field is nulled so onRestart can
		// reopen.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		openCamera();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not released here; onStop does that.
		hasSurface = false;
	}
}
