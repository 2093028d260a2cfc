/*
 * Shows a menu bar for the path passed in the "path" extra, or "/taxatie" when there is none, plus
 * a toolbar with no extra icons. Its only behaviour is navigation. Back finishes with RESULT_OK.
 * Home finishes with RESULT_GO_HOME. A RESULT_GO_HOME coming back from a child screen is passed on
 * the same way, so a chain of screens closes in turn. The parsing callbacks are required by the
 * interface and left empty.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class TaxationActivity extends Activity implements View.OnClickListener, OnParsingDoneListener {
	
	private String path;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup depends on this check; if it fails, no layout is set and path stays null.
		if (ObjectContainer.isAppStateValid(this)) {           
			ObjectContainer.checkOrientation(this);
			ObjectContainer.setAnimation(this);
			setContentView(R.layout.taxation_activity);
			ModuleHelper.initContentView(this);
			String differentPath = getIntent().getStringExtra("path");
			if (differentPath != null) {
				path = differentPath;
			} else {
				path = "/taxatie";
			}
			ModuleHelper.fillMenuBar(this, this, path, false);
			ArrayList<String> toolBarIconList = new ArrayList<String>();
        	ModuleHelper.fillToolBar(this, null, this, toolBarIconList, true, true);
		}
	}
    
    @Override
    public void onClick(View v) {
	    // Toolbar buttons share one id and are told apart by their String tag.
	    if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {	    	
	    	String tag = (String)v.getTag();
	    	if (tag.equals(ModuleHelper.BTN_BACK)) {
	    		Intent intent = new Intent();
	    		setResult(RESULT_OK, intent);
	    		ObjectContainer.finishAndSetAnimation(this);
	    	} else if (tag.equals(ModuleHelper.BTN_HOME)) {
	    		Intent intent = new Intent();
	    		setResult(ModuleHelper.RESULT_GO_HOME, intent);
	    		ObjectContainer.finishAndSetAnimation(this);
	    	}
	    }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Passing RESULT_GO_HOME on, rather than stopping here, lets every screen above the home
    	// screen close in turn.
    	if (resultCode == ModuleHelper.RESULT_GO_HOME) {
    		Intent intent = new Intent();
    		setResult(ModuleHelper.RESULT_GO_HOME, intent);
    		ObjectContainer.finishAndSetAnimation(this);
    	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Reapplies the content view setup while this same instance stays alive after a
    	// configuration change.
    	ModuleHelper.initContentView(this);
    }

	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
	}

	@Override
	public void onParsingFailed(int tag) {
	}
	
	 @Override
	    public void onBackPressed() {
    	super.onBackPressed();
    	// Called after super, so the reverse animation is set once the finish has been triggered.
    	ObjectContainer.setAnimation(this, true);
    }

}
