package com.milelio.ebook.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.milelio.ebook.R;
import com.milelio.ebook.logic.LogicFace;
import com.milelio.ebook.logic.SavePower;

public class HtmlActivity extends Activity {

	public RelativeLayout relativeLayout_title;
	public RelativeLayout relativeLayout_progressbar;
	public ProgressBar progressBar;
	private String url;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requestWindowFeature throws once content has
		// been set.
		getBundle();
		setContentView(R.layout.html);
		// A non-null bundle means the system is recreating the activity, so it finishes instead of
		// restoring.
		if (savedInstanceState != null) {
			finish();
		} else {
			LogicFace.currentActivity = this;
			initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogicFace.currentActivity = this;
	}

	private void getBundle() {
		// getExtras() is null when the intent carries no extras, so callers must always put the
		// "url" extra.
		url = getIntent().getExtras().getString("url");
		// local files keep the window title, everything else hides it
		if (url == null || !url.startsWith("file://")) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		if (url == null || !url.startsWith("file://")) {
			relativeLayout_title = (RelativeLayout) findViewById(R.id.relative_title_html);
			relativeLayout_title.setVisibility(View.VISIBLE);
		}
		relativeLayout_progressbar = (RelativeLayout) findViewById(R.id.relativeLayout_progressbar);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.WHITE);
		WebSettings webSettings = webView.getSettings();
		// Serves a cached copy even if stale, going to the network only when nothing is cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				relativeLayout_progressbar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				relativeLayout_progressbar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
			}
		});
		webView.loadUrl(url);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 4 is KeyEvent.KEYCODE_BACK.
		if (keyCode == 4) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else{
				// LogicFace.currentActivity is normally this activity, since onCreate and onResume
				// set it.
				LogicFace.currentActivity.finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Consuming the back key stops the default handler from also finishing the activity.
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SavePower.getInstance().SaveActivity(outState, true);
	}

}
