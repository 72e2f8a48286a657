/*
 * Hosts the shop's web pages in a full-screen WebView, with the device's back key, barcode
 * scanning and picture upload wired in around it. onCreate binds UploadService, configures the
 * WebView and exposes a TWAPIContext to page scripts as "TWAPI", then registers a receiver for
 * upload results. Activity results flow back in two ways: a picture pick is handed to the bound
 * UploadService, and any other successful result is treated as a scanned code and sent to
 * DECODE_URL. When the service finishes, its broadcast makes the WebView load the callback URL it
 * carries.
 */
package com.mellevia.yaodian.qianxidayaofang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mellevia.yaodian.qianxidayaofang.service.UploadService;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {

	/**
	 * Its host is the reference for shouldOverrideUrlLoading: http links to any other host leave
	 * the app.
	 */
	public static final String HOME_URL = "http://y.shop.example/";

	public static final String DECODE_URL = "http://y.shop.example/xcode/decode";

	/**
	 * Overwritten with every URL the WebViewClient intercepts, including ones handed to other
	 * apps.
	 */
	private String currentUrl = HOME_URL;

	public WebView webView = null;

	/**
	 * Stays null until onServiceConnected runs; binding completes asynchronously after onCreate.
	 */
	private UploadService uploadService;
	
	/**
	 * Copied into the result intent when a requestCode 2 result arrives, so they must be set
	 * before that picker returns.
	 */
	public String uploadUrl;
	public String uploadInputName;
	public String uploadCallBackFunction;
	private BroadcastReceiver uploadResultReceiver;
	
	
	private TWAPIContext apiContext = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 显示进度用的
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		
		// 绑定上传服务
		Intent intent = new Intent(this, UploadService.class);
		bindService(intent, conn, BIND_AUTO_CREATE);

		
		
		// 设置整个页面显示进度
		progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		// A 3-pixel-high strip placed inside the WebView; the ClipDrawable shows an orange fill
		// clipped from the left in proportion to progress.
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				3));
		progressBarDrawable = new ClipDrawable(new ColorDrawable(Color.rgb(255,
				165, 0)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		progressBar.setProgressDrawable(progressBarDrawable);

		loading_progress = (ProgressBar) findViewById(R.id.loading_progress);

		webView = (WebView) findViewById(R.id.webView);
		loadingView = (RelativeLayout) findViewById(R.id.loading_view);
		webView.getSettings().setJavaScriptEnabled(true);

		// 使用软件层渲染
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Appends an app marker to the stock user agent so served pages can tell they run inside
		// this app.
		webView.getSettings().setUserAgentString(
				webView.getSettings().getUserAgentString() + ";TWAPP:v1.2,apk");
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		String databasePath = this.getApplicationContext()
				.getCacheDir().getAbsolutePath();
		webView.getSettings().setDatabasePath(databasePath);
		// false clears only the in-memory cache and keeps disk cache files.
		webView.clearCache(false);
		
		apiContext = new TWAPIContext(this);

		webView.addJavascriptInterface(apiContext, "TWAPI");

		// Called on the UI thread, so the Runnable runs at once: removeAllViews happens before the
		// progress bar is added below, and the bar survives.
		runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl(HOME_URL);
				webView.removeAllViews();
			}
		});

		webView.addView(progressBar);
		webView.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The full-screen loading view covers only the first load; once any page has
				// finished, later navigations keep the WebView visible.
				if (!loaded) {
					webView.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
				}
			}

			public void onPageFinished(WebView view, String url) {

				loadingView.setVisibility(View.GONE);
				loaded = true;
				webView.setVisibility(View.VISIBLE);
			}

			// Returning true hands the URL to an external app; false lets the WebView load it. For
			// example "tel:123" or a link ending in ".apk" opens externally, and an http link
			// whose host differs from HOME_URL's, or has no host, opens externally too.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				currentUrl = url;
				boolean ret = false;
				if (url.endsWith(".apk") || url.startsWith("tel:") || (url.startsWith("http")
						&& !Uri.parse(HOME_URL).getHost().equals(Uri.parse(url).getHost()))) {
					Uri uri = Uri.parse(currentUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					ret = true;
				}
				return ret;
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// Replaces the failed page with a bundled asset and shows the failing URL in a
				// toast.
				view.loadUrl("file:///android_asset/fail.html");
				Toast.makeText(MainActivity.this, failingUrl,
						Toast.LENGTH_LONG).show();
			}
		});

		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		

		webView.setWebChromeClient(new WebChromeClient() {

			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// Both bars track progress below 100; at 100 only the thin bar is hidden.
				if (newProgress < 100) {
					if (progressBar.getVisibility() == View.GONE) {
						progressBar.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(newProgress);
					loading_progress.setProgress(newProgress);
				}
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
			    }
			}
		});
		//注册上传结果监听器
		uploadResultReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra holds the URL or script the page expects once the upload completes.
				webView.loadUrl(intent.getStringExtra("com.mellevia.yaodian.twapi.upload.callback.url"));
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mellevia.yaodian.twapi.action.RECEIVER");
		// Only senders holding this permission can deliver the broadcast.
		registerReceiver(uploadResultReceiver, filter, "com.mellevia.yaodian.qianxidayaofang.permission.UPLOAD_RESULT", null);
	}

	// 再次点击返回键退出应用
	private static boolean isExit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press with history steps back and opens a 1.5-second window; a second
			// press within it, or any press with no history, asks for confirmation instead of
			// navigating.
			if (isExit == false && webView.canGoBack()) {
				webView.goBack();
				isExit = true;
				Toast.makeText(this, "再按一次退出购物", Toast.LENGTH_SHORT).show();
		        // The task runs on the Timer's own thread and cancels the Timer, so each press
		        // spawns a thread that ends after 1500 ms.
		        final Timer timer = new Timer();     
		        timer.schedule(new TimerTask( ) {           
		            @Override
		            public void run() {               
		            	isExit = false;          
		            	timer.cancel();
		            }      
		        }, 1500);
			} else {
				if (isExit|| !webView.canGoBack()){
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setMessage("确认要退出吗？");
				    builder.setTitle("提示：");

				    builder.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            finish();
				        }
				    });

				    builder.setNegativeButton("继续采购", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            dialog.dismiss();
				 }
				    });
				    builder.create().show();
				}
				
			}

		}
		// Back is always consumed here so the activity never closes without the dialog; other keys
		// go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	private ProgressBar progressBar;
	private ClipDrawable progressBarDrawable;

	private ProgressBar loading_progress;
	private RelativeLayout loadingView;

	private boolean loaded = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 is the picture pick whose URI the upload service receives; any other
		// successful result is read as a scan and its code is URL-encoded into DECODE_URL's query.
		if (2 == requestCode && Activity.RESULT_OK == resultCode) {
			Log.i("onActivityResult", data.getData().toString());
			//调用上传服务
			data.putExtra("com.mellevia.yaodian.twapi.upload.url", uploadUrl);
			data.putExtra("com.mellevia.yaodian.twapi.upload.inputName", uploadInputName);
			data.putExtra("twapi.uploadPicture.callback", uploadCallBackFunction);
			uploadService.startUpload(data);
		} else if(Activity.RESULT_OK == resultCode) {
			//扫描事件
			webView.loadUrl(DECODE_URL+"?code="+Uri.encode(data.getStringExtra("com.mellevia.yaodian.scancode.result")));
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to UploadService.UploadBinder, so only that service can be bound
			// here.
			uploadService = ((UploadService.UploadBinder)service).getService();
		}
	};

	@Override
	protected void onDestroy() {
		// Undoes the bind and the receiver registration from onCreate.
		unbindService(conn);
		unregisterReceiver(uploadResultReceiver);
		super.onDestroy();
	}
}
