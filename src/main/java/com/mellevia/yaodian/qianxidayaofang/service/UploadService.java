/*
 * A bound service that posts a picked image as one multipart/form-data part on a background
 * thread. It then broadcasts a javascript: URL that calls the page's callback with the server's
 * reply. The intent carries the content URI, target URL, field name and callback name.
 */
package com.mellevia.yaodian.qianxidayaofang.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片上传服务：以 multipart/form-data 上传，再广播页面的回调地址
 */
public class UploadService extends Service {

	private final IBinder binder = new UploadBinder();

	/**
	 * Lets a bound client in the same process get the service and call startUpload directly.
	 */
	public class UploadBinder extends Binder {
		public UploadService getService() {
			return UploadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void startUpload(final Intent data) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The reply goes into the call unquoted, so callback onUploaded with reply
					// {"size":8} becomes javascript:onUploaded({"size":8}).
					String answer = upload(data);
					Intent result = new Intent("com.mellevia.yaodian.twapi.action.RECEIVER");
					result.putExtra("com.mellevia.yaodian.twapi.upload.callback.url", "javascript:"
							+ data.getStringExtra("twapi.uploadPicture.callback") + "(" + answer + ")");
					sendBroadcast(result);
				} catch (IOException e) {
					Log.e("UploadService", "上传失败", e);
				}
			}
		}).start();
	}

	private String upload(Intent data) throws IOException {
		Uri uri = data.getData();
		// For example "----TWAPI" followed by the current millis; it opens the single part and
		// forms the closing line.
		String boundary = "----TWAPI" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(
				data.getStringExtra("com.mellevia.yaodian.twapi.upload.url")).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		// Part header: the field name from the intent and the file name from the URI's last path
		// segment, then a blank line before the raw bytes.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
				+ data.getStringExtra("com.mellevia.yaodian.twapi.upload.inputName")
				+ "\"; filename=\"" + uri.getLastPathSegment()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		copy(getContentResolver().openInputStream(uri), out);
		// Closing delimiter: CRLF, then the boundary with a trailing "--".
		out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Reading the response completes the exchange; the body is decoded as UTF-8 text.
		copy(conn.getInputStream(), answer);
		return answer.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// Copies in 8 KB chunks until read yields no bytes, then closes only the input, since
		// upload still writes to out afterwards.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
	}
}
