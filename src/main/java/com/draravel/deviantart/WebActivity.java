package com.draravel.deviantart;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draravel.deviantart.core.Constants;
import com.draravel.deviantart.network.UriConstants;

/**
 * Shows the web page at the Constants.MEDIA extra. Links followed on the page stay in this view,
 * except the sign-in's redirect, which ends this screen with its result.
 */
public class WebActivity extends AdActionBarActivity {

	@Override
	protected int getLayoutRes() {
		return R.layout.web;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(UriConstants.REDIRECT_URI)) {
					return false;
				}

				// The end of the sign-in: the code, or the reason it was refused, goes back to the
				// screen that opened this page.
				Uri uri = Uri.parse(url);
				Intent data = new Intent();
				String code = uri.getQueryParameter("code");
				if (code != null) {
					data.putExtra(Constants.CODE, code);
					setResult(RESULT_OK, data);
				} else {
					data.putExtra("error_description", uri.getQueryParameter("error_description"));
					setResult(RESULT_CANCELED, data);
				}
				finish();
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra(Constants.MEDIA));
	}
}
