/*
 * On create, the check boxes are disabled and a settings request is sent with tag 1. Its answer
 * checks and enables the boxes and only then attaches the change listener, so filling them in
 * sends nothing back. Each later toggle sends just that one setting with tag 2. Both tags share
 * one failure dialog, whose text depends on the tag.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The push settings: one check box per kind of message. The settings are loaded with
 * getSettings, each change is saved with setSettings, and pushAuctions is also kept in the
 * "settings" preferences for the auction reminders.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, OnParsingDoneListener, CompoundButton.OnCheckedChangeListener {

	private static final int TAG_GET_SETTINGS = 1;
	private static final int TAG_SET_SETTINGS = 2;

	/**
	 * Index i here pairs with index i of SETTING_NAMES, so both arrays must keep the same order
	 * and length.
	 */
	private static final int[] CHECK_BOX_IDS = new int[] {R.id.pushAuctionsCheckBox, R.id.pushMessageDealerCheckBox,
		R.id.pushMessageMyCarCheckBox, R.id.pushObjectsCheckBox, R.id.pushOffersCheckBox,
		R.id.pushOverbiddenCheckBox, R.id.pushSearchProfileCheckBox};
	private static final String[] SETTING_NAMES = new String[] {"pushAuctions", "pushMessageDealer",
		"pushMessageMyCar", "pushObjects", "pushOffers", "pushOverbidden", "pushSearchProfile"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app state is not valid, nothing is laid out or requested.
		if (ObjectContainer.isAppStateValid(this)) {
			ObjectContainer.setAnimation(this);

			setContentView(R.layout.settings_activity);
			ObjectContainer.checkOrientation(this);

			ModuleHelper.initContentView(this);

			ModuleHelper.fillMenuBar(this, this, "/Instellingen");

			ArrayList<String> toolBarIconList = new ArrayList<String>();
			ModuleHelper.fillToolBar(this, this, toolBarIconList);

			findViewById(R.id.tabBar).setVisibility(View.GONE);

			// The boxes stay disabled until the server's values arrive, so no box can be changed
			// before its stored value is shown.
			for (int checkBoxId : CHECK_BOX_IDS) {
				findViewById(checkBoxId).setEnabled(false);
			}
			ObjectContainer.getSettings(this, this, TAG_GET_SETTINGS);
		}
	}

	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag) {
		if (tag == TAG_GET_SETTINGS) {
			// Only the first map of the answer is read.
			HashMap<String, Object> settings = objectList.get(0);
			for (int i = 0; i < CHECK_BOX_IDS.length; i++) {
				CheckBox checkBox = (CheckBox) findViewById(CHECK_BOX_IDS[i]);
				// A setting the server does not know yet is on
				checkBox.setChecked(!"0".equals(String.valueOf(settings.get(SETTING_NAMES[i]))));
				checkBox.setEnabled(true);
				checkBox.setOnCheckedChangeListener(this);
			}
			// Copies the loaded pushAuctions value into the local preferences once after loading.
			savePushAuctions(((CheckBox) findViewById(R.id.pushAuctionsCheckBox)).isChecked());
		}
	}

	@Override
	public void onParsingFailed(int tag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(tag == TAG_GET_SETTINGS ? "De instellingen konden niet worden geladen." : "De instelling kon niet worden opgeslagen.").setTitle("").setPositiveButton("OK", null);
		builder.create().show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		for (int i = 0; i < CHECK_BOX_IDS.length; i++) {
			if (CHECK_BOX_IDS[i] == buttonView.getId()) {
				// The local copy is written before the request, so it changes even if the server
				// call later fails.
				if (CHECK_BOX_IDS[i] == R.id.pushAuctionsCheckBox) {
					savePushAuctions(isChecked);
				}
				HashMap<String, String> dict = new HashMap<String, String>();
				// Sent as "1" or "0", the same form that onParsingDone reads back.
				dict.put(SETTING_NAMES[i], isChecked ? "1" : "0");
				ObjectContainer.setSettings(this, this, dict, TAG_SET_SETTINGS);
			}
		}
	}

	private void savePushAuctions(boolean pushAuctions) {
		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("pushAuctions", pushAuctions).commit();
	}

	@Override
	public void onClick(View v) {
		// Only bar buttons are handled: home returns RESULT_GO_HOME and back returns RESULT_OK,
		// both with an empty intent.
		if (v.getId() == ModuleHelper.BTN_TYPE_BAR) {
			if (v.getTag().equals(ModuleHelper.BTN_HOME)) {
				setResult(ModuleHelper.RESULT_GO_HOME, new Intent());
				ObjectContainer.finishAndSetAnimation(this);
			} else if (v.getTag().equals(ModuleHelper.BTN_BACK)) {
				setResult(RESULT_OK, new Intent());
				ObjectContainer.finishAndSetAnimation(this);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the shared content layout for the new configuration without asking the server
		// again.
		ModuleHelper.initContentView(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ObjectContainer.setAnimation(this, true);
	}
}
