/*
 * The owner sets the fields that decide how links are handled. Every link is consumed here by
 * returning true: it is either handed to another activity or loaded into the same view.
 */
package nl.brivilio.autoapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows the progress bar while a page loads. With openBrowserOnClick, a link that leaves
 * currentWebsite opens in the browser; other links load in place.
 */
public class InAppWebViewClient extends WebViewClient {

	protected boolean openBrowserOnClick;
	protected String currentWebsite;

	private ProgressBar progressBar;

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Hosts are compared exactly, so a subdomain counts as leaving the site. A link with no
		// host, such as mailto, never matches and always goes outside.
		if (openBrowserOnClick && currentWebsite != null
				&& !String.valueOf(Uri.parse(currentWebsite).getHost()).equals(Uri.parse(url).getHost())) {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			view.loadUrl(url);
		}
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
}
