/*
 * Screen that fetches one event's details by the id in its intent and shows the decoded HTML
 * description in a WebView. loadData shows the progress bar and sends the request. The callback
 * parses the reply and loads the HTML, and the WebView client hides the progress bar when the page
 * finishes. On a request error the screen shows a toast and closes.
 */
package com.prisalor.layout.views;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import com.prisalor.api.AsyncCallback;
import com.prisalor.layout.R;
import com.prisalor.model.InfoItem;
import com.prisalor.utils.JsonParserUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

/**
 * Event details
 */
public class EventDetailActivity extends CommonView {

	
	private WebView webView;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadData();
	}
	
	/* (non-Javadoc)
	 * @see com.prisalor.layout.views.CommonView#getLayoutId()
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.webview_layout;
	}
	
	private void loadData(){
		
		showProgressBar();
		
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {				
				
				final InfoItem infoItem = JsonParserUtils.parseInfo(result);				
				String webData = infoItem.getDescription();
				
				if(webData == null) {
					Toast.makeText(getApplicationContext(), R.string.webview_failure_data, Toast.LENGTH_SHORT).show();
					EventDetailActivity.this.finish();
				}
				
				webView = (WebView) findViewById(R.id.webview);
				webView.setWebViewClient(new WebViewClient(){
					@Override
					public void onPageFinished(WebView view, String url) {
						stopProgressBar();
					}
				});
				
				ViewUtils.plugWebView(webView);
				// Null base and history URLs; the description is decoded by StringUtils before
				// being loaded as UTF-8 HTML.
				webView.loadDataWithBaseURL(null, StringUtils.decode(webData),
						"text/html", "utf-8", null);		
			}
			
			@Override
			public void onError(String errorMessage, Throwable e) {
				stopProgressBar();
				Toast.makeText(getApplicationContext(), R.string.webview_failure_data, Toast.LENGTH_SHORT).show();
				EventDetailActivity.this.finish();
			}
		};
		
		// EventActivity puts the id under EVENTID; the request URL uses it as the id query
		// parameter.
		String eventDetailId = getIntent().getExtras().getString(AppConstants.EVENTID);		
		AppHttpUtils.executeGetRequest(AppConstants.EVENT_DETAIL + "?id=" + eventDetailId, callback);
	}
	
	/**
	 * Back first walks the WebView's history, for example links followed inside the description,
	 * and leaves the screen only when there is none.
	 */
	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
