/*
 * Shows a swipeable pager of images whose paths arrive in the launching intent, with a "Foto x van
 * y" title kept in step with the pager. onCreate reads the bundled photo_viewer.html asset and
 * fills its size placeholders from the screen dimensions. It then hands that HTML and the path
 * list to ImagePagerAdapter. Page-change callbacks refresh the title. The toolbar back button, or
 * a RESULT_GO_HOME returned by a child activity, finishes this activity with a result for the
 * caller.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PhotoViewerActivity extends Activity implements View.OnClickListener
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // When ObjectContainer reports the app state as invalid, all setup is skipped and no
	    // content view is set.
	    if(ObjectContainer.isAppStateValid(this))
	    {
			getWindow().setFormat(PixelFormat.RGBA_8888);
			
		    setContentView(R.layout.photo_viewer_activity);
		    
    		ArrayList<String> toolBarIconList = new ArrayList<String>();
    		ModuleHelper.fillToolBar(this, "PhotoViewer", this, toolBarIconList, true, false);
    		
    		ImageViewPager imageViewPager = (ImageViewPager)findViewById(R.id.imageViewPager);
    		ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter();
    		
    		// getExtras() must be non-null here; a missing initialPosition reads as 0, which is
    		// the first image.
    		ArrayList<String> imagePathList = getIntent().getExtras().getStringArrayList("images");
    		int initialPosition             = getIntent().getExtras().getInt("initialPosition");
    		
    		//Set the width and height of the images using viewport meta tags depending on the aspect ratio of the screen
    		Display display = getWindowManager().getDefaultDisplay();	
    		DisplayMetrics display_metrics = new DisplayMetrics();
    		
    		display.getMetrics(display_metrics);
    		int displayWidth  = display_metrics.widthPixels;
    		int displayHeight = display_metrics.heightPixels;
    		
    		// The usable height is reduced by 66 dp in pixels before the orientation test and the
    		// viewport sizing use it. For example, if dpiToPx(66) gives 198, a 1080x1920 screen
    		// becomes 1080x1722.
    		displayHeight -= ObjectContainer.dpiToPx(66);
    		
    		AssetManager mgr = getAssets();
    		String htmlChanged = "";
    		try
    		{
    	        InputStream is = mgr.open("photo_viewer.html");
    	        BufferedInputStream in = new BufferedInputStream(is);
    	        ByteArrayOutputStream buf = new ByteArrayOutputStream();
    	        // The asset is copied byte by byte into memory, and toString() decodes it with the
    	        // platform default charset.
    	        int result = in.read();
    	        
    	        while(result != -1) 
    	        {
    	          byte b = (byte)result;
    	          buf.write(b);
    	          result = in.read();
    	        }
    	
    	        htmlChanged = buf.toString();
    	        
    	        // A taller-than-wide area fits images to full width, and any other area fits them
    	        // to full height. With 1080x1722 the width is smaller, so widthInput becomes 100%
    	        // and heightInput becomes auto. replaceAll is case-sensitive, so these patterns
    	        // leave winWidthInput and winHeightInput untouched.
    	        if(displayWidth < displayHeight)
    	        {
    	        	//Set the width to the size of the screen width and the height to auto to maintain the aspect ratio
    	        	htmlChanged = htmlChanged.replaceAll("widthInput", "100%");
    	        	htmlChanged = htmlChanged.replaceAll("heightInput", "auto");
    	        }
    	        else
    	        {
    	        	//Set the height to the size of the screen height and the width to auto to maintain the aspect ratio
    	        	htmlChanged = htmlChanged.replaceAll("widthInput", "auto");
    	        	htmlChanged = htmlChanged.replaceAll("heightInput", "100%");
    	        }
    	        
    	        //Set the width and height of the html window using the viewport meta tags
    	        htmlChanged = htmlChanged.replaceAll("winHeightInput", String.valueOf(ObjectContainer.pxToDpi(displayHeight)));
    	        // The window placeholders get the pixel sizes converted through pxToDpi, and the
    	        // height used is the reduced one.
    	        htmlChanged = htmlChanged.replaceAll("winWidthInput", String.valueOf(ObjectContainer.pxToDpi(displayWidth)));
    		}
    		catch(IOException e)
    		{
    			// If reading fails, htmlChanged stays empty, and that empty template is still
    			// passed to the adapter.
    			e.printStackTrace();
    		}
    		
    		// init must run before setAdapter so the adapter already holds the paths and the
    		// template. setCurrentItem comes after, so that the requested position exists.
    		imagePagerAdapter.init(this, imagePathList, htmlChanged);
    		imageViewPager.setAdapter(imagePagerAdapter);
    		imageViewPager.setCurrentItem(initialPosition);
    		imageViewPager.setPageMargin(ObjectContainer.dpiToPx(5));
    		// ViewPager raises any limit below 1 to 1, so neighbouring pages are still kept alive.
    		imageViewPager.setOffscreenPageLimit(0);
    		imageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
    		{
				
				@Override
				public void onPageSelected(int arg0)
				{
					updatePageTitleTextView();
				}
				
				@Override
				public void onPageScrolled(int pos, float arg1, int arg2)
				{
					// Refreshing the title while scrolling, as well as on selection, keeps it in
					// step while the user drags.
					updatePageTitleTextView();
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0)
				{	
				}
			});
    			
			// The listener was attached after setCurrentItem, so the first title has to be set
			// explicitly here.
			updatePageTitleTextView();
	    }
	}
	
	/**
	 * Update the page title displaying which photo is displayed in the image viewer ("foto x van y").
	 */
	private void updatePageTitleTextView()
	{
		ImageViewPager imageViewPager = (ImageViewPager)findViewById(R.id.imageViewPager);
		TextView pageTitleTextView = (TextView)findViewById(R.id.pageTitleTextView);
		// The pager index starts at zero, so item 2 of an adapter with 7 images shows "Foto 3 van
		// 7".
		pageTitleTextView.setText("Foto " + (imageViewPager.getCurrentItem()+1) + " van " + imageViewPager.getAdapter().getCount());
	}
	
	@Override
	public void onClick(View view)
	{
        // Only toolbar buttons are handled, told apart by their tag. The back button returns
        // RESULT_OK with an empty intent.
        if(view.getId() == ModuleHelper.BTN_TYPE_BAR)
        {
        	String tag = (String)view.getTag();
        	
        	if(tag.equals(ModuleHelper.BTN_BACK))
        	{
        		Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                ObjectContainer.finishAndSetAnimation(this);
        	}
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// A go-home request from a child activity is passed further up by finishing with the same
    	// result code.
    	if(resultCode == ModuleHelper.RESULT_GO_HOME)
    	{
    		Intent intent = new Intent();
    		setResult(ModuleHelper.RESULT_GO_HOME, intent);
    		ObjectContainer.finishAndSetAnimation(this);
    	}
    }
}
