/*
 * Shows a web page inside the app. onCreate reads the intent extras (URL to load, optional
 * serialized map, alternate menu path, type and browser-on-click flag), builds the menu and
 * toolbar through ModuleHelper, and sets up a WebView driven by an InAppWebViewClient that also
 * controls a progress bar. The toolbar back button and the hardware back key follow the same rule:
 * step back through web history when possible, except on pages whose URL contains "twitter", and
 * otherwise finish with RESULT_OK. The home button and a RESULT_GO_HOME from a child activity both
 * finish this activity with RESULT_GO_HOME.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

public class WebViewActivity extends Activity implements View.OnClickListener
{
	/**
	 * Map passed under the "object" extra; it stays null when the intent lacks that key.
	 */
	private HashMap<String, Object>	object;
	/**
	 * Taken from the "type" extra; getInt yields 0 when the key is absent, which matches none of
	 * the TYPE_ values below.
	 */
	private int						type						= 0;

	protected static int			TYPE_DEFAULT				= 1;
	protected static int			TYPE_FS						= 2;
	protected static int			TYPE_WEBSITE				= 3;
	protected static int			TYPE_CLIENT					= 4;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All setup runs only when the shared app state is valid; otherwise no content view is
		// set.
		if (ObjectContainer.isAppStateValid(this))
		{
			ObjectContainer.checkOrientation(this);
			ObjectContainer.setAnimation(this);

			setContentView(R.layout.web_view_activity);

			ModuleHelper.initContentView(this);

			if (this.getIntent().getExtras().containsKey("object"))
				object = (HashMap<String, Object>) this.getIntent().getExtras().getSerializable("object");

			// The menu bar uses "/web" unless the intent supplies "differentPath".
			String path = "/web";
			String differentPath = this.getIntent().getExtras().getString("differentPath");
			if (differentPath != null)
				path = differentPath;

			type = this.getIntent().getExtras().getInt("type");
			
			ModuleHelper.fillMenuBar(this, this, path);

			ArrayList<String> toolBarIconList = new ArrayList<String>();

			ModuleHelper.fillToolBar(this, this, toolBarIconList);

			View tabBar = findViewById(R.id.tabBar);
			// This screen uses the menu bar and toolbar only, so the tab bar is removed from
			// layout.
			tabBar.setVisibility(View.GONE);

			WebView webView = (WebView) this.findViewById(R.id.webView);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			InAppWebViewClient inAppWebViewClient = new InAppWebViewClient();

			ProgressBar progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
			inAppWebViewClient.setProgressBar(progressBar);

			webView.getSettings().setJavaScriptEnabled(true);
			// Sends a fixed mobile user-agent string instead of the device default.
			webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
			
			webView.setWebViewClient(inAppWebViewClient);
			webView.loadUrl(this.getIntent().getExtras().getString("urlToLoad"));
			
			inAppWebViewClient.openBrowserOnClick = this.getIntent().getExtras().getBoolean("openBrowserOnClick");
			inAppWebViewClient.currentWebsite = this.getIntent().getExtras().getString("urlToLoad");
			
			// Show the zoom controls
			webView.getSettings().setBuiltInZoomControls(true);

			// Set default zoom
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

			// The next two lines grab the focus so that the web view is
			// focusable by touches or clicks.
			webView.requestFocus(View.FOCUS_DOWN);

			// Requesting focus on touch down and up lets the page take keyboard input; returning
			// false leaves the touch for the WebView to handle normally.
			webView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == ModuleHelper.BTN_TYPE_BAR)
		{
			String tag = (String) v.getTag();
			if (tag.equals(ModuleHelper.BTN_BACK))
			{
				WebView webView = (WebView) findViewById(R.id.webView);
				// Never go back in history while on a twitter page
				if (webView.canGoBack() && (webView.getUrl() == null || !webView.getUrl().contains("twitter"))) 
				{
					webView.goBack();
				}
				else
				{
					// Reached when there is no history left or the page is on twitter, so the
					// activity closes instead.
					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					ObjectContainer.finishAndSetAnimation(this);
				}
			}
			else if (tag.equals(ModuleHelper.BTN_HOME))
			{
				Intent intent = new Intent();
				setResult(ModuleHelper.RESULT_GO_HOME, intent);
				ObjectContainer.finishAndSetAnimation(this);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Passes a go-home request on by finishing with the same code, so the request continues to
		// the activity that started this one.
		if (resultCode == ModuleHelper.RESULT_GO_HOME)
		{
			Intent intent = new Intent();
			setResult(ModuleHelper.RESULT_GO_HOME, intent);
			ObjectContainer.finishAndSetAnimation(this);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result = false;

		// Only a non-repeated back key-up is handled here; other keys and repeats fall through to
		// the default handling.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			WebView webView = (WebView) findViewById(R.id.webView);
			// Never go back in history while on a twitter page
			if (webView.canGoBack() && (webView.getUrl() == null || !webView.getUrl().contains("twitter"))) 
			{
				webView.goBack();
			}
			else
			{
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				ObjectContainer.finishAndSetAnimation(this);
			}

			// Consuming the key keeps Activity's default handling, which would call onBackPressed,
			// from also running.
			result = true;
		}
		else
		{
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Re-runs the content view setup after a configuration change such as rotation.
		ModuleHelper.initContentView(this);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		ObjectContainer.setAnimation(this, true);
	}

}
