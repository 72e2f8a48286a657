/*
 * Robolectric tests of MainActivity's WebView handling: the home load with the TWAPI bridge and
 * settings, and the loading view during a page load. They also cover which links leave the app
 * through ACTION_VIEW, the fail page on load errors, and the back-key flow with its exit dialogs
 * and the cleanup on destroy. Each test starts a fresh activity through AppLauncher.start.
 */
package com.mellevia.yaodian.qianxidayaofang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsHomeWithBridgeAndShowsPageWhenFinished() {
		MainActivity activity = AppLauncher.start().get();
		WebView webView = activity.webView;
		ShadowWebView web = shadowOf(webView);
		View loadingView = activity.findViewById(R.id.loading_view);
		assertEquals(MainActivity.HOME_URL, web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("TWAPI") instanceof TWAPIContext);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		// Only the suffix appended to the default user agent is checked.
		assertTrue(webView.getSettings().getUserAgentString().endsWith(";TWAPP:v1.2,apk"));

		// The clients are called directly and nothing really loads, so only the visibility
		// switching is exercised.
		web.getWebViewClient().onPageStarted(webView, MainActivity.HOME_URL, null);
		assertEquals(View.VISIBLE, loadingView.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
		// The chrome client's progress goes straight into the loading ProgressBar.
		web.getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(40, ((ProgressBar) activity.findViewById(R.id.loading_progress)).getProgress());

		web.getWebViewClient().onPageFinished(webView, MainActivity.HOME_URL);
		assertEquals(View.GONE, loadingView.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	@Test
	public void telApkAndOtherSitesLinksOpenOutsideShopLinksStay() {
		MainActivity activity = AppLauncher.start().get();
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();
		// Phone links, .apk files and pages on other hosts must each return true and start an
		// ACTION_VIEW intent carrying the URL unchanged.
		for (String url : new String[] { "tel:4008001234", "http://y.shop.example/app.apk",
				"https://other.example/news.html" }) {
			assertTrue(client.shouldOverrideUrlLoading(activity.webView, url));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		// An ordinary page on the shop's own host stays in the WebView: the method returns false
		// and no activity starts.
		assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://y.shop.example/goods/1.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void loadErrorShowsFailPageAndFailingUrl() {
		MainActivity activity = AppLauncher.start().get();
		// The test passes error code -2 with its description and expects the bundled fail page
		// plus a toast showing the failing URL.
		shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -2,
				"net::ERR_NAME_NOT_RESOLVED", "http://y.shop.example/goods/1.html");
		assertEquals("file:///android_asset/fail.html", shadowOf(activity.webView).getLastLoadedUrl());
		assertEquals("http://y.shop.example/goods/1.html", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backGoesBackThenAsksBeforeExit() {
		ActivityController<MainActivity> controller = AppLauncher.start();
		MainActivity activity = controller.get();
		ShadowWebView web = shadowOf(activity.webView);

		// 其他按键交给系统
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// 没有历史：询问是否退出，继续采购则留下
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With empty history, back opens the exit question, and its negative button keeps the
		// activity open.
		AlertDialog stay = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要退出吗？", shadowOf(stay).getMessage());
		assertEquals("继续采购", stay.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		stay.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the dismissal that the click posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(stay.isShowing());
		assertFalse(activity.isFinishing());

		// 有历史：后退并提示
		web.pushEntryToHistory("http://y.shop.example/list.html");
		// Two entries make goBack possible, so the next press navigates once and shows a toast
		// instead of a dialog.
		web.pushEntryToHistory("http://y.shop.example/goods/1.html");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());
		assertEquals("再按一次退出购物", ShadowToast.getTextOfLatestToast());
		// The same dialog object as before means no new dialog was created.
		assertSame(stay, ShadowAlertDialog.getLatestAlertDialog());

		// 1.5 秒内再按：询问，确认退出则关闭
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The goBack count stays at 1: a quick second press skips navigation and opens a new exit
		// dialog, even though history remains.
		assertEquals(1, web.getGoBackInvocations());
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(stay, exit);
		assertEquals("确认退出", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		controller.destroy();
		// Destroying the activity must unbind the upload service once and leave no broadcast
		// receiver registered.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
