/*
 * Tests the scan flow end to end. The bridge starts ScanCodeActivity, which asks for camera
 * permission and opens the camera only once permission is granted and the surface exists. Blank
 * frames are skipped and the first QR code ends the scan. MainActivity then turns that result into
 * a decode-page load and ignores a cancelled scan. Frames are synthetic 640x480 NV21 buffers with
 * the code drawn into the luminance plane.
 */
package com.mellevia.yaodian.qianxidayaofang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {

	@Test
	public void scannedCodeOpensDecodePage() throws Exception {
		MainActivity main = AppLauncher.start().get();
		((TWAPIContext) shadowOf(main.webView).getJavascriptInterface("TWAPI")).scanCode();
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ScanCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
		// Must differ from 2, the picture picker's request code, so MainActivity can tell the two
		// results apart.
		assertNotEquals(2, scan.requestCode);

		// 没有相机权限：先申请，界面就绪也不开相机
		ActivityController<ScanCodeActivity> controller = Robolectric.buildActivity(ScanCodeActivity.class, scan.intent).setup();
		ScanCodeActivity scanner = controller.get();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA },
				shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
		SurfaceView preview = scanner.findViewById(R.id.cameraPreview);
		// Fires the fake surface callbacks by hand, which sets hasSurface in the scanner.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// The surface is ready but permission is missing, so openCamera returns early.
		assertNull(scanner.camera);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// openCamera checks the permission itself, so it must be granted before this call.
		scanner.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(shadowOf(scanner.camera).isPreviewing());

		// 空白帧：继续扫描
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		shadowOf(scanner.camera).invokePreviewCallback(frame);
		assertFalse(scanner.isFinishing());

		shadowOf(scanner.camera).invokePreviewCallback(frameWith("6901 A&B"));
		assertTrue(scanner.isFinishing());
		// 只取第一个条码
		shadowOf(scanner.camera).invokePreviewCallback(frameWith("6902"));
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("6901 A&B", shadowOf(scanner).getResultIntent().getStringExtra("com.mellevia.yaodian.scancode.result"));
		Camera camera = scanner.camera;
		// Pausing and stopping runs onStop, which must release the camera.
		controller.pause().stop();
		assertTrue(shadowOf(camera).isReleased());

		// 按返回离开：不加载
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		// A cancelled scan leaves the home page as the last load.
		assertEquals(MainActivity.HOME_URL, shadowOf(main.webView).getLastLoadedUrl());
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		// The text is URL-encoded as a query parameter: the space becomes %20 and the & becomes
		// %26.
		assertEquals("http://y.shop.example/xcode/decode?code=6901%20A%26B", shadowOf(main.webView).getLastLoadedUrl());
	}

	// 640x480 的 NV21 预览帧，Y 平面中画一个二维码
	private static byte[] frameWith(String text) throws Exception {
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// The 300x300 matrix is centered: x offset (640-300)/2 = 170 and y offset (480-300)/2 =
		// 90.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// y*640+x indexes the Y plane; dark modules are written as 0 and light ones as
				// 255.
				frame[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		return frame;
	}
}
