/*
 * Two methods for page scripts, each starting an activity for a result on MainActivity: request
 * code 2 picks a picture and request code 1 scans a code.
 */
package com.mellevia.yaodian.qianxidayaofang;

import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

/**
 * 页面脚本调用的 TWAPI 接口
 */
public class TWAPIContext {

	private MainActivity activity;

	public TWAPIContext(MainActivity activity) {
		this.activity = activity;
	}

	// 从相册选择图片，选好后由 MainActivity 交给上传服务
	@JavascriptInterface
	public void uploadPicture(String url, String inputName, String callback) {
		// Kept on the activity because the pick result arrives later in MainActivity, which needs
		// these values to start the upload.
		activity.uploadUrl = url;
		activity.uploadInputName = inputName;
		activity.uploadCallBackFunction = callback;
		activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
	}

	// 扫描条码，结果由 MainActivity 送去解码页
	@JavascriptInterface
	public void scanCode() {
		activity.startActivityForResult(new Intent(activity,
				ScanCodeActivity.class), 1);
	}
}
