/*
 * Runs the whole picture upload against a local HTTP server started as a separate java process.
 * The bridge must start an image picker with request code 2, and a same-named broadcast from
 * another package must be ignored. A cancelled pick must upload nothing. A picked file must be
 * posted and saved by the server, and the server's JSON must come back through a javascript:
 * callback load.
 */
package com.mellevia.yaodian.qianxidayaofang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pickedPictureIsPostedAndCallbackLoaded() throws Exception {
		File received = tmp.newFolder();
		int port;
		// Binding to port 0 takes a free port, which is released again so the server process can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// stubs/ 里的上传服务替身
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/UploadServer.java", "" + port, received.getPath()).redirectErrorStream(true).start();
		try {
			// Waits for the server's first output line, its listening message, before the app
			// sends anything.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			MainActivity activity = AppLauncher.start().get();
			TWAPIContext api = (TWAPIContext) shadowOf(activity.webView).getJavascriptInterface("TWAPI");
			api.uploadPicture("http://127.0.0.1:" + port + "/upload", "picture", "onUploaded");
			ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(2, pick.requestCode);
			assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

			// 别的应用发来的同名广播：不加载
			PackageInfo other = new PackageInfo();
			other.packageName = "com.example.other";
			shadowOf(activity.getPackageManager()).installPackage(other);
			// Same action and extra, but sent from another package's context; the test expects the
			// activity not to load this URL.
			activity.createPackageContext("com.example.other", 0).sendBroadcast(
					new Intent("com.mellevia.yaodian.twapi.action.RECEIVER").putExtra(
							"com.mellevia.yaodian.twapi.upload.callback.url", "http://other.example/"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(MainActivity.HOME_URL, shadowOf(activity.webView).getLastLoadedUrl());

			// 取消选择：不上传
			shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

			// Eight bytes that include a zero, CRLF and "--", so the stored file and the reported
			// size of 8 show the body passed through byte for byte.
			byte[] bytes = { (byte) 0xFF, (byte) 0xD8, 0, '\r', '\n', '-', '-', 7 };
			File picture = tmp.newFile("photo.jpg");
			Files.write(picture.toPath(), bytes);
			shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(picture)));
			// The upload runs on the service's own thread; the loop idles the main looper so the
			// broadcast gets delivered, giving up after 10 seconds.
			long deadline = System.currentTimeMillis() + 10000;
			while (!shadowOf(activity.webView).getLastLoadedUrl().startsWith("javascript:")
					&& System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The JSON reply arrives unquoted as the callback argument: the field comes from
			// inputName, the name from the file's last path segment, and the size is 8.
			assertEquals("javascript:onUploaded({\"field\":\"picture\",\"name\":\"photo.jpg\",\"size\":8})",
					shadowOf(activity.webView).getLastLoadedUrl());
			assertArrayEquals(new String[] { "photo.jpg" }, received.list());
			assertArrayEquals(bytes, Files.readAllBytes(new File(received, "photo.jpg").toPath()));
		} finally {
			// Stops the server process even when an assertion fails.
			server.destroy();
		}
	}
}
