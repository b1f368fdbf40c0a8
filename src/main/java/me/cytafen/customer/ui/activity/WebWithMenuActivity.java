/*
 * Full-screen web page viewer with back, close, refresh and share buttons. It is launched with an
 * "extra_data" bundle holding "url" and "from"; getData reads them before initViews configures the
 * WebView and loads the url. The on-screen back button and the hardware back key both go through
 * goBack, which steps back through web history first and only then closes, reopening MainActivity
 * when the page came from a push. The page title reported by the chrome client is kept with the
 * url for sharing through ShareUtil, and a popup with share targets dims the window while it is
 * open.
 */
package me.cytafen.customer.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import me.cytafen.customer.R;
import me.cytafen.customer.ui.widget.ProgressWheel;
import me.cytafen.customer.util.ShareUtil;
import me.cytafen.customer.util.StringUtils;

public class WebWithMenuActivity extends BaseActivity implements View.OnClickListener {

	private WebView webView;
	private String url;
	private String title;
	private ImageButton btnBack;
	private ImageButton btnClose;
	private ImageButton btnShare;
	private ImageButton btnRefresh;
	private ProgressWheel progressWheel;
	private Bitmap thumb;
	/**
	 * These two values are passed as the target argument of ShareUtil.shareToWx.
	 */
	private static final int SEND_TO_WX_FREIND = 0;
	private static final int SEND_TO_WX_FREIND_CIRCLE = 1;
	private String flag;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_webview_with_menu);
		// ShareUtil is initialised before any share button can be tapped.
		ShareUtil.init(this);
		// getData must come before initViews, which loads url as its last step.
		getData();
		initViews();
		setEventListeners();
	}

	private void getData() {
		Intent intent = getIntent();
		Bundle  bundle = intent.getBundleExtra("extra_data");
		if (bundle != null) {
			// Compared with "from_push" in goBack to decide whether to reopen MainActivity.
			flag = bundle.getString("from");
			url = bundle.getString("url");
		}
	}
	private void setEventListeners() {
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnClose.setOnClickListener(this);
	}

	/**
	 * When fromActivity is false, NEW_TASK lets a non-Activity context start this screen. CLEAR_TOP
	 * drops anything above an existing instance in the task.
	 */
	public static void startActivity(Context context, Bundle bundle, boolean fromActivity) {
		Intent intent = new Intent(context, WebWithMenuActivity.class);
		intent.putExtra("extra_data", bundle);
		if (!fromActivity) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		 			| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		context.startActivity(intent);
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		webView = (WebView) findViewById(R.id.web_with_menu_webview);
		btnBack = (ImageButton) findViewById(R.id.web_menu_btn_back);
		btnClose = (ImageButton) findViewById(R.id.web_menu_btn_close);
		btnShare = (ImageButton) findViewById(R.id.web_menu_btn_share);
		btnRefresh = (ImageButton) findViewById(R.id.web_menu_btn_refresh);
		progressWheel = (ProgressWheel)findViewById(R.id.web_with_menu_progress);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		// Wide viewport together with overview mode lays the page out at its full width and zooms
		// it to fit the screen.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.requestFocusFromTouch();
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebChromeClient(new ProgressTitleChromeClient());
		// The WebViewClient keeps every link inside this WebView instead of opening another app.
		webView.setWebViewClient(new UrlWebViewClient());
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String useragent, String contentDisposition,
					String mimetype, long contentLength) {
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(url)));
			}
			}
		});
		webView.loadUrl(url);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.web_menu_btn_back:
			goBack();
			break;
		case R.id.web_menu_btn_close:
			finish();
			break;
		case R.id.web_menu_btn_refresh:
			// Refresh reloads the url the screen was opened with, not the page currently shown
			// after following links.
			webView.loadUrl(url);
			break;
		case R.id.web_menu_btn_share:
			showSharePop();
			break;
		default:
			break;
		}
	}

	private void goBack() {
		// After following two links, back goes to the previous page twice; a third back finishes
		// the activity.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			// Opened from a push message: return to the main screen instead of just closing
			if (!StringUtils.isNullOrEmpty(flag) && flag.equals("from_push")) {
				startActivity(new Intent(this, MainActivity.class));
			}
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isGoback;
		// A repeat count of 0 ignores the repeats sent while the key is held, and returning true
		// consumes the event so the default back handling does not also close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			goBack();
			isGoback = true;
		} else {
			isGoback = super.onKeyDown(keyCode, event);
		}
		return isGoback;
	}

	private void showSharePop() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View		contentView = inflater.inflate(R.layout.pop_share_layout, null);
		final PopupWindow pop = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		  ImageButton wx = (ImageButton) contentView.findViewById(R.id.pop_share_btn_wx);
		  ImageButton wxTimeLine = (ImageButton) contentView.findViewById(R.id.pop_share_btn_wx_circle);
		  Button close = (Button) contentView.findViewById(R.id.pop_share_btn_close);
		  wx.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
		  sendToWx(SEND_TO_WX_FREIND);
      }
    });
		wxTimeLine.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
		  sendToWx(SEND_TO_WX_FREIND_CIRCLE);
      }
    });
		close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
      }
    });
		  // On older Android releases a PopupWindow without a background does not close on outside
		  // touches or back, so an empty drawable is set.
		  pop.setBackgroundDrawable(new BitmapDrawable());
    // Dims the whole window to 0.4 alpha while the popup shows; onDismiss restores it to 1.
    setWindowBackground(0.4f);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		View parent = findViewById(R.id.web_with_menu_layout_menu);
		int[] positions = new int[2];
		parent.getLocationOnScreen(positions);
		// Anchored to the bottom of the screen at full width.
		pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setWindowBackground(1f);		
			}
		});
	}
	
	private void setWindowBackground(float alpha) {
	  WindowManager.LayoutParams params = getWindow().getAttributes();
	  params.alpha = alpha;
	  getWindow().setAttributes(params);
	  
	}
	
	private void sendToWx(int to) {
		// The tag is "web_page" followed by the current time in milliseconds, so each share gets
		// its own value.
		String transaction = buildTransaction("web_page");
		// title is the last title reported by the page and stays null until one arrives.
		ShareUtil.shareToWx(this, to, url, title, transaction, " ", thumb);
	}

	private String buildTransaction(final String type) {
		// A null type yields the timestamp alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	class ProgressTitleChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			progressWheel.setProgress(newProgress);
			// The wheel is hidden once the first load completes and is not shown again on refresh.
			if (newProgress == 100) {
				progressWheel.setVisibility(View.GONE);
			}
		}
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Stored in the outer field because sendToWx passes it as the share title.
			WebWithMenuActivity.this.title = title;
		}
	}
	
	class UrlWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in the same WebView; returning true tells the WebView the host
			// has handled the navigation.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	

}
