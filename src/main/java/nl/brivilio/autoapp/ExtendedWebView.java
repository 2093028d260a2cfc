/*
 * Adds only a settable int page position to a plain WebView; the constructor just passes the
 * context on.
 */
package nl.brivilio.autoapp;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that knows its page position in an ImagePagerAdapter.
 */
public class ExtendedWebView extends WebView {

	private int position;

	public ExtendedWebView(Context context) {
		super(context);
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
