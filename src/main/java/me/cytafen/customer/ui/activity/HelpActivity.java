/*
 * Shows the help page in an embedded WebView under a top bar whose left button closes the screen.
 * onCreate builds the views once, and setupViews wires a plain WebViewClient, a chrome client that
 * drives the progress bar, JavaScript and a download handler, then loads the help URL.
 */
package me.cytafen.customer.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import me.cytafen.customer.R;
import me.cytafen.customer.ui.widget.TopBar;

public class HelpActivity extends BaseActivity implements TopBar.OnTopBarClickListener{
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
		topBar.setTitleText("帮助中心");
		topBar.setOnTopBarClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.web_progress);
		webView = (WebView) findViewById(R.id.web_webview);
		
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setDownloadListener(new DownloadListener() {
            //重写下载接口，供网页下载使用
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Only http and https download links go to an external activity through
                // ACTION_VIEW; a null URL or any other scheme is dropped without notice.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });
		
		webView.loadUrl("http://service.example/help.php");
		
	}


	@Override
	public void onLeftClick() {
		finish();
	}
	/**
	 * Mirrors page load progress (0 to 100) on the bar shared with the activity; onReceivedTitle
	 * only defers to the base class.
	 */
	class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            // At 100 the bar is hidden with GONE, and nothing here makes it visible again.
            if (newProgress == 100) {
                // 网页加载完成
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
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
}
