/*
 * Pages through a list of image paths, giving each page its own web view built from one shared
 * HTML template with that page's path substituted in. init must run before the pager uses the
 * adapter, because getCount and instantiateItem read the stored activity, list and template. Each
 * view is added to the pager when created and removed when destroyed, and the view itself is the
 * key the pager tracks.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
	private Activity mActivity;
	private ArrayList<String> imagePathList;
	private String html;

	@Override
	public int getCount() {
	    return imagePathList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
	    // instantiateItem returns the web view itself as the page key, so the pager matches views
	    // to keys by identity.
	    return view == ((ExtendedWebView) object);
	}
	@Override
	public Object instantiateItem(View collection, int position) {
	    ExtendedWebView extendedWebView = webView(position, mActivity, imagePathList.get(position), null);
	    ((ViewPager) collection).addView(extendedWebView);
	    return extendedWebView;
	}
	
	protected Activity getmActivity() {
		return mActivity;
	}

	protected void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}
	
	protected ArrayList<String> getImagePathList() {
		return imagePathList;
	}

	protected void setImagePathList(ArrayList<String> imagePathList) {
		this.imagePathList = imagePathList;
	}
	
	/**
	 * html must be non-null, because webView calls replace on it for every page.
	 */
	protected void init(Activity activity, ArrayList<String> imagePathList, String html) {
		this.setmActivity(activity);
		this.setImagePathList(imagePathList);
		this.html = html;
	}
	
	/**
	 * A wide viewport with overview mode fits the page to the screen, and zoom is enabled; the
	 * progress bar argument is not used.
	 */
	private ExtendedWebView webView(int position, Activity activity, String imageUrl, ProgressBar progressBar) {
		ExtendedWebView fullImageExtendedWebView = new ExtendedWebView(activity);
		fullImageExtendedWebView.setPosition(position);
	    fullImageExtendedWebView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);
		fullImageExtendedWebView.getSettings().setUseWideViewPort(true);
		fullImageExtendedWebView.getSettings().setLoadWithOverviewMode(true);
		fullImageExtendedWebView.getSettings().setJavaScriptEnabled(true);
		fullImageExtendedWebView.getSettings().setBuiltInZoomControls(true);
		fullImageExtendedWebView.getSettings().setSupportZoom(true);
		fullImageExtendedWebView.setBackgroundColor(Color.BLACK);
	    
        // Every "imageUrl" in the template becomes this page's path, taken literally.
        String htmlChanged = html.replace("imageUrl", imageUrl);
		// Loads the page as UTF-8 HTML with empty base and history URLs.
		fullImageExtendedWebView.loadDataWithBaseURL("", htmlChanged, "text/html", Xml.Encoding.UTF_8.toString(), "");
		return fullImageExtendedWebView;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
	    ((ViewPager) collection).removeView((ExtendedWebView) view);
	}
}
