/*
 * Boots MainActivity under Robolectric with UploadService bindable. The binder of a set-up service
 * is registered for the service intent, so the activity's bindService connects to that instance.
 * The other tests reuse start; run prints the loaded URL, the user agent and whether the loading
 * view is visible.
 */
package com.mellevia.yaodian.qianxidayaofang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.mellevia.yaodian.qianxidayaofang.service.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * 启动应用：Robolectric 是宿主，这里只做系统的那部分（把 UploadService 交给 bindService），
 * 再启动 MainActivity，打印它做了什么。运行：mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static ActivityController<MainActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		// Maps the UploadService intent to its component name and to this binder; the activity's
		// bind then gets this service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, UploadService.class), new ComponentName(app, UploadService.class),
				Robolectric.setupService(UploadService.class).onBind(null));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void run() {
		MainActivity activity = start().get();
		System.out.println("loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
		System.out.println("user agent: " + activity.webView.getSettings().getUserAgentString());
		System.out.println("loading view shown: "
				+ (activity.findViewById(R.id.loading_view).getVisibility() == View.VISIBLE));
	}
}
