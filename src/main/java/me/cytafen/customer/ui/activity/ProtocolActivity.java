/*
 * Shows the service agreement page in a WebView under a TopBar titled with the agreement name,
 * with a progress bar that fills as the page loads and disappears at 100. Downloads with http or
 * https URLs are passed to whatever app handles ACTION_VIEW. The TopBar's left button closes the
 * screen.
 */
package me.cytafen.customer.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import me.cytafen.customer.R;
import me.cytafen.customer.ui.widget.TopBar;

public class ProtocolActivity extends BaseActivity implements TopBar.OnTopBarClickListener {
	private TopBar topBar;
	private WebView webView;
	private ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		setupViews();
	}
	private void setupViews() {
		topBar = (TopBar) findViewById(R.id.web_top);
		topBar.setTitleText("服务协议");
		webView = (WebView) findViewById(R.id.web_webview);
		progressBar = (ProgressBar) findViewById(R.id.web_progress);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		// The chrome client drives progressBar from page load progress.
		webView.setWebChromeClient(new ProgressChromeClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String useragent, String contentDisposition,
					String mimetype, long contentLength) {
				// Downloads are handed over to an external app
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					// URLs with any other scheme are ignored, so the download does nothing.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				
			}
		});
		// The page is fixed here rather than read from the launching intent.
		webView.loadUrl("http://service.example/xieyi.html");
		topBar.setOnTopBarClickListener(this);
		
	}
	@Override
	public void onLeftClick() {			
		finish();
	}
	@Override
	public void onRightClick() {
		
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
		
	/**
	 * Non-static inner class, so it can reach the activity's progressBar.
	 */
	class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressBar.setProgress(newProgress);
			// The bar is hidden when loading finishes and never shown again for this activity.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			}
		}
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}
}
