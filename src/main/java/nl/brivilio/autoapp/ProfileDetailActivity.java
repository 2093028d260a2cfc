/*
 * Shows one record, passed in as a serialized map, together with menu, toolbar and tab bars, a
 * result cell and a list of info rows. In TYPE_FS mode it also adds a warning about which
 * requested fields may not match. Two checkboxes save "viewed" and "contacted" per record in
 * SharedPreferences, keyed by objectID and storing updated_long. Because of that, a record whose
 * updated_long later changes shows both boxes unchecked again. The notes tab saves free text per
 * objectID, and the contact tab opens a popup with dial and email intents. The caller receives
 * RESULT_OK on back, ACTIVITY_RESULT_CLOSE from the close button, and any RESULT_GO_HOME passed up
 * from children.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An activity used for viewing details of a result or for matches (viewing details and sending notes).
 */
public class ProfileDetailActivity extends Activity implements View.OnClickListener, OnParsingDoneListener, CompoundButton.OnCheckedChangeListener
{
    /*
     * TAG_DIRECT_LINK - A tag used for identification of an async task to send a direct link.
     * TAG_SEND_PUSH   - A tag used for identification of an async task to send a push message with notes.
     */
    private int TAG_DIRECT_LINK = 1;
    private int TAG_SEND_PUSH   = 2;
	
    /**
     * This result code (102) is returned to the caller when the close button is pressed, so the
     * caller can tell a close apart from a plain back.
     */
    protected static int ACTIVITY_RESULT_CLOSE = 102;
    /**
     * TYPE_DEFAULT hides the send-link row, while TYPE_FS turns on the mismatch warning in
     * loadContent.
     */
    protected static int TYPE_DEFAULT = 1;
    protected static int TYPE_FS      = 2;
    
    
    /**
     * The record being shown, read from the intent extras. Its objectID and updated_long must be
     * Strings; they key and version every preference written here.
     */
    private HashMap<String, Object> object;
    /**
     * May be null; the email body includes the link only when it is set.
     */
    private String shareUrl;
    private int type;
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if(ObjectContainer.isAppStateValid(this))
        {
			ObjectContainer.checkOrientation(this);
			ObjectContainer.setAnimation(this);
	        
	        setContentView(R.layout.profile_detail_activity);
	        
	        // When the extra is absent, type falls back to TYPE_DEFAULT.
	        type = getIntent().getExtras().getInt("type", TYPE_DEFAULT);
	        shareUrl = getIntent().getExtras().getString("shareUrl");
			
        	if(type == TYPE_DEFAULT)
        		findViewById(R.id.sendLinkRow).setVisibility(View.GONE);
	        
	        String path = getIntent().getExtras().getString("path");
	        object = (HashMap<String, Object>)getIntent().getExtras().getSerializable("object");
	        boolean noLabel = getIntent().getExtras().getBoolean("noLabel", false);
	        
	        ModuleHelper.initContentView(this);
	        findViewById(R.id.contentLayout).setBackgroundColor(Color.WHITE);
	        ModuleHelper.fillMenuBar(this, this, path, noLabel);
	
	        ArrayList<String> toolBarIconList = new ArrayList<String>();
	        ModuleHelper.fillToolBar(this, this, toolBarIconList);
	        
    		ArrayList<Hashtable<String, Object>> tabBarIconList = new ArrayList<Hashtable<String, Object>>();
    		
	        Hashtable<String, Object> tabBarIcon1 = new Hashtable<String, Object>();
	        tabBarIcon1.put("tag", ModuleHelper.BTN_CONTACT);
	        tabBarIcon1.put("title", "Contact");
	        tabBarIcon1.put("imageResourceId", new Integer(R.drawable.footertabicon_contact));
	        tabBarIconList.add(tabBarIcon1);
	        
	        Hashtable<String, Object> tabBarIcon3 = new Hashtable<String, Object>();
	        tabBarIcon3.put("tag", ModuleHelper.BTN_NOTES);
	        tabBarIcon3.put("title", "Notities");
	        tabBarIcon3.put("imageResourceId", new Integer(R.drawable.footertabicon_notitie));
	        tabBarIconList.add(tabBarIcon3);
	
	        if(type == TYPE_FS)
	        {
	        }
	        
	        findViewById(R.id.btnClose).setOnClickListener(this);
	        
	        ModuleHelper.fillTabBar(this, this, tabBarIconList);
	        
	        loadContent();
	        
	        ((CheckBox)findViewById(R.id.profileContactedCheckBox)).setOnCheckedChangeListener(this);
	        ((CheckBox)findViewById(R.id.profileViewedCheckBox)).setOnCheckedChangeListener(this);
	        
	        //Set the states of the checkboxes
	        setCheckBox("matchesViewed", R.id.profileViewedCheckBox);
	        setCheckBox("matchesContacted", R.id.profileContactedCheckBox);
        }
    }
    
    /**
     * Set the state of a checkbox.
     * 
     * @param prefsString  The prefsString used to check if the checkbox is checked or not.
     * @param checkBoxId   The id of the checkbox.
     */
    private void setCheckBox(String prefsString, int checkBoxId)
    {
    	// Each preference file maps objectID to the updated_long that was current when the box was
    	// checked.
    	SharedPreferences prefs = getSharedPreferences(prefsString, MODE_PRIVATE);
    	
        String key = (String)object.get("objectID");
        // updated_long must be a numeric string; otherwise parseLong throws and onCreate fails.
        long updatedLong = Long.parseLong((String)object.get("updated_long"));
        
    	boolean setChecked = false;
    	
        if(prefs.contains(key))
        {
        	try
        	{
	        	long savedUpdatedLong = prefs.getLong(key, 0);
	        	// The box counts as checked only when the versions match exactly. For example, a
	        	// stored 1500 with a current 1500 is checked, but a current 1600 leaves it
	        	// unchecked.
	        	if(savedUpdatedLong == updatedLong)
	        	{
	        		setChecked = true;
	        	}
        	}
        	catch(ClassCastException cce)
        	{
        		//The stored value is not a long, leave the checkbox unchecked.
        	}
        }
        
        ((CheckBox)findViewById(checkBoxId)).setChecked(setChecked);
    }
    
    /**
     * Clear the content (results, "kenmerken" and "omschrijving").
     */
    private void clearContent()
    {
    	((LinearLayout)findViewById(R.id.resultLayout)).removeAllViews();
        ((TextView)findViewById(R.id.omschrijvingTextView)).setVisibility(View.GONE);
        // The kenmerken layout stays hidden until loadContent has added its rows, and it is shown
        // again at the end of that method.
        findViewById(R.id.kenmerkenLayout).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.kenmerkenLayout)).removeAllViews();
    }
    
    /**
     * Load the content of the view (result and details).
     */
    private void loadContent()
    {
    	// The old views are cleared first so that repeated loads do not duplicate rows.
    	clearContent();
    	
    	findViewById(R.id.contentLayout).setVisibility(View.VISIBLE);
    	
        ArrayList<HashMap<String, Object>> objectList = new ArrayList<HashMap<String, Object>>();
        // fillScrollView takes a list, so the single record is wrapped in a one-element list.
        objectList.add(object);
        ObjectContainer.fillScrollView(this, this, R.id.resultLayout, objectList, false, 0, 1, 0, ObjectContainer.RESULT_TYPE_MATCH_CUSTOMER);
        
        TextView omschrijvingTextView = (TextView)findViewById(R.id.omschrijvingTextView);
        omschrijvingTextView.setVisibility(View.VISIBLE);
        
        if(type == TYPE_FS)
        {
            String warningFS = "Let op! ";
            
            boolean carrosserieFilledIn = false;
            boolean categorieFilledIn = false;
            boolean verbruikFilledIn = false;
            
            // A field counts as filled in when its value is non-null and not equal to the empty
            // string.
            if(object.get("carrosserie") != null && !object.get("carrosserie").equals(""))
            	carrosserieFilledIn = true;
            
            if(object.get("categorie") != null && !object.get("categorie").equals(""))
            	categorieFilledIn = true;
            
            if(object.get("verbruik") != null && !object.get("verbruik").equals(""))
            	verbruikFilledIn = true;
            
            // The branch picks a phrase for each combination of filled fields. For example,
            // categorie and verbruik filled with carrosserie empty gives "Let op! De gewenste
            // categorie en het verbruik komen mogelijk niet overeen met de gevonden auto." When
            // none are filled, no branch matches and the text is blanked below.
            if(categorieFilledIn && !carrosserieFilledIn && !verbruikFilledIn)
            {
            	warningFS += "De gewenste categorie komt";
            }
            else if(categorieFilledIn && carrosserieFilledIn && !verbruikFilledIn)
            {
            	warningFS += "De gewenste categorie en carrosserie komen";
            }
            else if(categorieFilledIn && carrosserieFilledIn && verbruikFilledIn)
            {
            	warningFS += "De gewenste categorie, carrosserie en het verbruik komen";
            }
            else if(categorieFilledIn && !carrosserieFilledIn && verbruikFilledIn)
            {
            	warningFS += "De gewenste categorie en het verbruik komen";
            }
            else if(carrosserieFilledIn && !verbruikFilledIn)
            {
            	warningFS += "De gewenste carrosserie komt";
            }
            else if(carrosserieFilledIn && verbruikFilledIn)
            {
            	warningFS += "De gewenste carrosserie en het verbruik komen";
            }
            else if(!carrosserieFilledIn && verbruikFilledIn)
            {
            	warningFS += "Het gewenste verbruik komt";
            }
            
            warningFS += " mogelijk niet overeen met de gevonden auto.";
            
            //Only show the warning text if one of the fields is filled in.
            if(carrosserieFilledIn || categorieFilledIn || verbruikFilledIn)
            {
            	omschrijvingTextView.setText(warningFS);
            }
            else
            {
            	omschrijvingTextView.setText("");
            }
        }
        else
        {
            omschrijvingTextView.setText("");
        }
        
        // Each call passes a display label and the key to read from object.
        ObjectContainer.addInfoRow(this, object, "Uitvoering", "uitvoering");
        ObjectContainer.addInfoRow(this, object, "Kilometerstand", "kilometerstand");
        ObjectContainer.addInfoRow(this, object, "Prijs", "prijs");
        ObjectContainer.addInfoRow(this, object, "Carrosserie", "carrosserie");
        ObjectContainer.addInfoRow(this, object, "Bouwjaar", "bouwjaar");
        ObjectContainer.addInfoRow(this, object, "Categorie", "categorie");
        ObjectContainer.addInfoRow(this, object, "Kleur", "kleur");
        ObjectContainer.addInfoRow(this, object, "Transmissie", "transmissie");
        ObjectContainer.addInfoRow(this, object, "Verbruik", "verbruik");
        ObjectContainer.addInfoRow(this, object, "Deuren", "deuren");
        ObjectContainer.addInfoRow(this, object, "Opmerking", "comments");
        
        findViewById(R.id.kenmerkenLayout).setVisibility(View.VISIBLE);
    }
	
    @Override
    public void onClick(View view)
    {
        if(view.getId() == ModuleHelper.BTN_TYPE_BAR)
        {
        	// Toolbar and tab buttons all share BTN_TYPE_BAR as their id and are told apart by
        	// their tag.
        	if(view.getTag().equals(ModuleHelper.BTN_HOME))
        	{
        		Intent intent = new Intent();
        		// Home returns RESULT_GO_HOME, so each parent that handles it in onActivityResult
        		// finishes in turn.
        		setResult(ModuleHelper.RESULT_GO_HOME, intent);
        		ObjectContainer.finishAndSetAnimation(this);
        	}
        	else if(view.getTag().equals(ModuleHelper.BTN_BACK))
        	{
        		Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                ObjectContainer.finishAndSetAnimation(this);
        	}
        	else if(view.getTag().equals(ModuleHelper.BTN_NOTES))
        	{
        		EditTextDialogBuilder builder = new EditTextDialogBuilder(this);
        		
    			// Notes are kept in the "matchesNotes" file as a String per objectID. The OK
    			// listener overwrites the note with whatever text the dialog returns.
    			final SharedPreferences prefs = getSharedPreferences("matchesNotes", MODE_PRIVATE);
        		
        		builder.onDialogOKListener = new OnDialogOKListener()
        		{
        			@Override
        			public void onDialogOK(String text)
        			{
        			    SharedPreferences.Editor editor = prefs.edit();
        			    editor.putString((String)object.get("objectID"), text);
        			    editor.commit();
        			}
        		};
                
        		// The buttons get null listeners; saving happens only through onDialogOKListener.
        		builder.setTitle("Notities")
        			   .setPositiveButton("OK", null)
        			   .setNegativeButton("Annuleren", null);
        		
        		String currentText = "";
        		String objectID = (String)object.get("objectID");
        		
                // An existing note is loaded to prefill the dialog, and the field starts empty
                // when no note exists.
                if(prefs.contains(objectID))
                {
                	currentText = prefs.getString(objectID, "");
                }
                
                builder.createAndShow(currentText, 4);
        	}
        	else if(view.getTag().equals(ModuleHelper.BTN_SEND_LINK))
        	{
    			// onParsingDone and onParsingFailed are where the progress bar is hidden again.
    			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    			
    			new Thread(new Runnable()
    			{
    				@Override
    				public void run()
    				{
    				}
    			}).start();
        	}
        	else if(view.getTag().equals(ModuleHelper.BTN_CONTACT))
        	{
        		String tel = (String)object.get("tel");
        		String email = (String)object.get("email");
        		
        		// When there is neither a phone number nor an email address, a plain alert is
        		// shown instead of the popup.
        		if((tel == null || tel.equals("")) && (email == null || email.equals("")))
        		{
            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            		
            		builder.setMessage("Voor deze zoekmelder zijn geen contactgegevens opgegeven.")
            			   .setPositiveButton("OK", null);
            			
            		AlertDialog alert = builder.create();
            		alert.show();
        		}
        		else
        		{
	        		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	                View layout = inflater.inflate(R.layout.profile_detail_contact, null);
	                
	                TextView emailTextView = (TextView)layout.findViewById(R.id.emailTextView);
	                
	                // Rows for missing values are hidden, so the popup only lists contact details
	                // that exist.
	                if(email != null && !email.equals(""))
	                {
	                	emailTextView.setText(email);
	                }
	                else
	                {
	                	emailTextView.setVisibility(View.GONE);
	                }
	                
	                TextView telTextView = (TextView)layout.findViewById(R.id.telTextView);
	                
	                if(tel != null && !tel.equals(""))
	                {
	                	telTextView.setText(tel);
	                }
	                else
	                {
	                	telTextView.setVisibility(View.GONE);
	                }
	                
	                // finalEmail holds the record's address for the mailto URI. It stays separate
	                // from the tel, fax and email locals that the email listener declares for the
	                // branch details.
	                final String finalEmail = email;
	                layout.findViewById(R.id.telLayout).setOnClickListener(new View.OnClickListener()
	                {
						public void onClick(View v)
						{
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							// ACTION_DIAL only opens the dialer with the number filled in; it does
							// not place the call.
							callIntent.setData(Uri.parse("tel:" + tel));
							startActivity(callIntent);
							
							ObjectContainer.log(ProfileDetailActivity.this, "ProfileDetailView", "Tapped tel button", ObjectContainer.getDealer(ProfileDetailActivity.this) + " " + object.get("objectID"));
						}
					});
	                
	                layout.findViewById(R.id.emailLayout).setOnClickListener(new View.OnClickListener()
	                {
	                	@Override
	                	public void onClick(View v)
	                	{
	                		Intent emailIntent = new Intent(Intent.ACTION_VIEW);
	                		String name = "";
	                		
	        				// The "geen voorkeur" value is left out of the greeting. A name of "X"
	        				// gives "Beste X,", and a missing name gives "Beste,".
	        				if(object.get("name") != null && !object.get("name").equals("geen voorkeur"))
	        				{
	        					name = " " + (String)object.get("name");
	        				}
	        				
	        				String message = "Beste" + name + ",\n\nU heeft aangegeven op zoek te zijn naar een auto.\n\n";
	        				
	        				if(shareUrl != null)
	        				{
	        					message += "Bent u geïnteresseerd in onderstaand voertuig?\n" + shareUrl + "\n\n";
	        				}
	                		
	        				JSONObject vestiging = null;
	        	            JSONArray vestigingenArray = ObjectContainer.getVestigingenArray();
	        	            for(int i = 0; i < vestigingenArray.length(); i++)
	        	            {
	        	                vestiging = vestigingenArray.optJSONObject(i);
	        	                //Only the first vestiging is used.
	        	                break;
	        	            }
	        	            
	        	            // The signature is added only when a vestiging exists. Its email line
	        	            // is always included, and the tel and fax lines only when they are
	        	            // non-empty.
	        	            if(vestiging != null)
	        	            {
	        	                String tel = vestiging.optString("tel");
	        	                String fax = vestiging.optString("fax");
	        	                String email = vestiging.optString("email");
	        	                
	        	                String vestigingText = vestiging.optString("naam") + "\n\n" + vestiging.optString("straat") + " " + vestiging.optString("huisnummer") + "\n" + vestiging.optString("postcode") + " " + vestiging.optString("plaats") + "\nE-mail: " + email;
	        	                
	        	                if(tel != null && !tel.equals(""))
	        	                {
	        	                    vestigingText += "\nTel: " + tel;
	        	                }
	        	                
	        	                if(fax != null && !fax.equals(""))
	        	                {
	        	                    vestigingText += "\nFax: " + fax;
	        	                }
	        	                
	        	                message += "\n\nMet vriendelijke groet,\n\n" + vestigingText;
	                		}
	        	            
	        	            // The subject and body are joined into the mailto URI as they are, and
	        	            // ACTION_VIEW hands it to an app that can handle mailto.
	        	            Uri data = Uri.parse("mailto:" + finalEmail + "?subject=" + "Contact vanuit Auto App" + "&body=" + message);
	        	            emailIntent.setData(data);
	        	            startActivity(emailIntent);
	                		
	                		ObjectContainer.log(ProfileDetailActivity.this, "ProfileDetailView", "Tapped email button", ObjectContainer.getDealer(ProfileDetailActivity.this) + " " + object.get("objectID"));
	                	}
	                });
	                
	                layout.findViewById(R.id.pushLayout).setVisibility(View.GONE);
	                
	                // The last argument makes the popup focusable, and a background drawable is
	                // set along with it. Together these let touches outside the popup and the back
	                // key dismiss it.
	                PopupWindow popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
	                popupWindow.setBackgroundDrawable(new BitmapDrawable());
	                // The popup is centred over itemDetailLayout, which only serves to provide the
	                // window token.
	                popupWindow.showAtLocation((View) findViewById(R.id.itemDetailLayout), Gravity.CENTER, 0, 0);
	                popupWindow.update();
        		}
        	}
        }
        else if(view.getId() == ObjectContainer.RESULT_CELL_ID)
        {
        	//Views with id RESULT_CELL_ID are ignored here.
        }
        else if(view.getId() == R.id.btnClose)
        {
        	Intent intent = new Intent();
        	// ACTIVITY_RESULT_CLOSE tells the caller that the user closed the detail view rather
        	// than going back.
        	setResult(ACTIVITY_RESULT_CLOSE, intent);
        	ObjectContainer.finishAndSetAnimation(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Unlike the home button, this path reuses the incoming resultCode, which here always
    	// equals RESULT_GO_HOME.
    	if(resultCode == ModuleHelper.RESULT_GO_HOME)
    	{
    		Intent intent = new Intent();
    		setResult(resultCode, intent);
    		ObjectContainer.finishAndSetAnimation(this);
    	}
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        // Only a first back press with no repeat is handled: it finishes with RESULT_OK and
        // returns true so the event is consumed. Any other key falls through to the default
        // handling.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            ObjectContainer.finishAndSetAnimation(this);
            handled = true;
        }
        else
        {
        	handled = super.onKeyUp(keyCode, event);	
        }
    	
        return handled;
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The animation call runs after super.onBackPressed() has started finishing the activity.
        ObjectContainer.setAnimation(this, true);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
        // The content view is re-initialised on rotation or a similar change, without recreating
        // the activity or reloading the record.
        ModuleHelper.initContentView(this);
	}

	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag)
	{
		// UI work is skipped once the activity is finishing, because a dialog cannot be shown for
		// a window that is going away.
		if(!isFinishing())
		{
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			
			// The tag tells which request completed. Any tag other than the two known ones only
			// hides the progress bar.
			if(tag == TAG_DIRECT_LINK)
			{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		
	    		builder.setMessage("De link is verstuurd")
	    			   .setPositiveButton("OK", null);
	    			
	    		AlertDialog alert = builder.create();
	    		alert.show();
			}
			else if(tag == TAG_SEND_PUSH)
			{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		
	    		builder.setMessage("Het bericht is verstuurd")
	    			   .setPositiveButton("OK", null);
	    			
	    		AlertDialog alert = builder.create();
	    		alert.show();
			}
		}
	}

	@Override
	public void onParsingFailed(int tag)
	{
		if(!isFinishing())
		{
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			
			// The failure messages mirror onParsingDone's success messages and ask the user to try
			// again later.
			if(tag == TAG_DIRECT_LINK)
			{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		
	    		builder.setMessage("Er is een fout opgetreden bij het versturen van de link. Probeer het later nog eens.")
	    			   .setPositiveButton("OK", null);
	    			
	    		AlertDialog alert = builder.create();
	    		alert.show();
			}
			else if(tag == TAG_SEND_PUSH)
			{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		
	    		builder.setMessage("Er is een fout opgetreden bij het versturen van het bericht. Probeer het later nog eens.")
	    			   .setPositiveButton("OK", null);
	    			
	    		AlertDialog alert = builder.create();
	    		alert.show();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// This mirrors setCheckBox. Checking stores the current updated_long under objectID, and
		// unchecking removes the key, so the restore logic sees the box as unchecked.
		if(buttonView.getId() == R.id.profileViewedCheckBox)
		{
			SharedPreferences prefs = getSharedPreferences("matchesViewed", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
            String key = (String)object.get("objectID");
            
            if(isChecked)
            {
            	// updated_long must again be a numeric string, or parseLong throws inside the
            	// listener.
            	editor.putLong(key, Long.parseLong((String)object.get("updated_long")));
            }
            else
            {
            	editor.remove(key);
            }
            
            // commit() writes synchronously, so the state is stored before the next restore reads
            // it.
            editor.commit();
		}
		else if(buttonView.getId() == R.id.profileContactedCheckBox)
		{
			// The contacted box uses its own "matchesContacted" file, and the rules are the same
			// as for the viewed box.
			SharedPreferences prefs = getSharedPreferences("matchesContacted", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
            String key = (String)object.get("objectID");
            
            if(isChecked)
            {
            	editor.putLong(key, Long.parseLong((String)object.get("updated_long")));
            }
            else
            {
            	editor.remove(key);
            }
            
            editor.commit();
		}
	}
}
