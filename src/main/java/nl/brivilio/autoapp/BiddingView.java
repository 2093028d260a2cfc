/*
 * Shows a bidding dialog for one car sale and lets the user place a bid or set or remove a bid
 * agent, refreshing the current bids after each change. The sale's settings and texts come from a
 * string-keyed map. showBidding must run first: it inflates the layout, keeps it and the progress
 * views in fields, then starts a background fetch of current bids. Each request runs on a new
 * Thread through ObjectContainer and reports back to onParsingDone or onParsingFailed with one of
 * three integer tags, which pick the branch that handles the result. The shared map is read for
 * flags, updated with highestBid and userBid, and handed to the change listener, if one is set,
 * after each successful refresh.
 */
package nl.brivilio.autoapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class BiddingView implements OnParsingDoneListener, OnPushTokenChangedListener {
	// ********************************************************************************************
	// FIELDS
	// ********************************************************************************************
	// PROTECTED HELPERS
	protected OnBiddingChangeListener onBiddingChangedListener;

	// PRIVATE
	private Activity activity;
	/**
	 * Set only in showBidding and null before it; setProgressPopup checks both for null.
	 */
	private ProgressBar progressBarPopup;
	private RelativeLayout popupContentLayout;
	/**
	 * Sent with every request and compared in both callbacks to route the reply, so the three
	 * values must stay distinct.
	 */
	private int TAG_GET_CURRENT_BIDS = 1;
	private int TAG_SET_BID_AGENT = 2;
	private int TAG_SET_BID = 3;
	/**
	 * Entries such as "showSetBid", "showSetBidAgent", "showOwnBid", "showHighestBid", "bidText"
	 * and "carSaleStatusID" are read without null checks, so they must be present before
	 * showBidding runs.
	 */
	private HashMap<String, Object> object;
	/**
	 * Null until showBidding, and a refresh result that arrives while it is null is ignored.
	 */
	private View biddingLayout;
	/**
	 * Created once on the first showBidding call, reused on later calls and stopped in onDestroy.
	 */
	private PushTokenHelper pushTokenHelper;
	
	public BiddingView(Activity _activity, HashMap<String, Object> _object) {
		this.activity = _activity;
		this.object = _object;
	}
	
	protected void onDestroy() {
		if (pushTokenHelper != null) pushTokenHelper.stopRetrievingPushToken();
	}
	
	/**
	 * Passing true shows the spinner and hides the content with INVISIBLE, so the content keeps
	 * its space and the dialog does not change size while loading.
	 */
	private void setProgressPopup(boolean _visible) {
		if (progressBarPopup != null) progressBarPopup.setVisibility(_visible ? View.VISIBLE : View.GONE);
		if (popupContentLayout != null) popupContentLayout.setVisibility(_visible ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Builds a new Dialog on every call, wires the four action links, shows it and then starts the
	 * first bids fetch and a push-token request.
	 */
	protected void showBidding() {
		final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.bidding_view, null);
		final String carSaleStatusID = (String)object.get("carSaleStatusID");
		
		// set values
		TextView textView = (TextView)layout.findViewById(R.id.titleTextView);
		textView.setText((String)object.get("title"));
		textView = (TextView)layout.findViewById(R.id.infoTextView);
		// A flag counts as on only when its value equals "1", so any other value, such as "0",
		// hides the matching label, input and submit link.
		boolean showSetBid = object.get("showSetBid").equals("1");
		boolean showSetBidAgent = object.get("showSetBidAgent").equals("1");
		layout.findViewById(R.id.bidTextView).setVisibility(showSetBid ? View.VISIBLE : View.GONE);
		layout.findViewById(R.id.bidEditText).setVisibility(showSetBid ? View.VISIBLE : View.GONE);
		layout.findViewById(R.id.bidSubmitTextView).setVisibility(showSetBid ? View.VISIBLE : View.GONE);
		layout.findViewById(R.id.bidAgentTextView).setVisibility(showSetBidAgent ? View.VISIBLE : View.GONE);
		layout.findViewById(R.id.bidAgentEditText).setVisibility(showSetBidAgent ? View.VISIBLE : View.GONE);
		layout.findViewById(R.id.bidAgentSubmitTextView).setVisibility(showSetBidAgent ? View.VISIBLE : View.GONE);
		
		String infoText = (String)object.get("bidText");
		
		// Each <price>…</price> span is replaced by the euroSign output for its contents, taking
		// the first opening and first closing tag each time round. For example, "Vanaf
		// <price>1500</price>" becomes "Vanaf " followed by euroSign("1500", 2, true).
		if (infoText.contains("<price>") && infoText.contains("</price>")) {
			while (infoText.contains("<price>") && infoText.contains("</price>")) {
				int iStart = infoText.indexOf("<price>");
				int iEnd = infoText.indexOf("</price>");
				String tempPrice = ObjectContainer.euroSign(infoText.substring( iStart + "<price>".length(), iEnd), 2, true);
				infoText = infoText.substring(0, iStart) + tempPrice + infoText.substring(iEnd + "</price>".length());
			}
		}
		// The text is set as plain text, not through Html.fromHtml, so <br/> has to be turned into
		// a newline here.
		infoText = infoText.replaceAll("<br/>", "\n");
		textView.setText(infoText);
		
		// Stored before any request starts so that setProgressPopup and the callbacks can reach
		// them.
		progressBarPopup = (ProgressBar)layout.findViewById(R.id.progressBar);
		popupContentLayout = (RelativeLayout)layout.findViewById(R.id.popupContentLayout);
		
		// set actions
		layout.findViewById(R.id.currentBidsRefreshTextView).setOnClickListener(new View.OnClickListener() {
			// Shows the spinner and fetches bids off the main thread, and the reply comes back to
			// onParsingDone under TAG_GET_CURRENT_BIDS.
			public void onClick(View v) {
				setProgressPopup(true);
				
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						ObjectContainer.getCurrentBids(activity, BiddingView.this, TAG_GET_CURRENT_BIDS, carSaleStatusID);
					}
				});
				thread.start();
			}
		});
		layout.findViewById(R.id.bidSubmitTextView).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ObjectContainer.log(BiddingView.this.activity, "biedscherm", "actie", "bod geplaatst");
				ObjectContainer.trackPage(BiddingView.this.activity, "biedscherm. bod geplaatst");
				
				// The caller's label is hidden, and the car is marked as bid on, only when the map
				// carries a detailLabelLayout view.
				if (object.containsKey("detailLabelLayout")) hideDetailLayout();
				
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// The text is read on the click's thread before the worker starts, and is sent as
				// entered with no empty or minimum check.
				final String value = ((EditText)layout.findViewById(R.id.bidEditText)).getText().toString();
				
				setProgressPopup(true);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						ObjectContainer.setBid(activity, BiddingView.this, TAG_SET_BID, carSaleStatusID, value, (String)object.get("carId"));
					}
				});
				thread.start();
			}
		});
		layout.findViewById(R.id.bidAgentRemoveTextView).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				ObjectContainer.log(BiddingView.this.activity, "biedscherm", "actie", "biedagent verwijderd");
				// Sends "0" as the agent amount, and onParsingDone reports a removal only when the
				// reply's maxBid is "-1".
				placeBidAgent("0");
			}
		});
		layout.findViewById(R.id.bidAgentSubmitTextView).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final String value = ((EditText)layout.findViewById(R.id.bidAgentEditText)).getText().toString();
				boolean continueProcessing = true;
				// Empty input stops with an alert and nothing is sent; value cannot be null
				// because it comes from toString.
				if (value == null || value.equals("")) {
					String alertText = "Geef een geldig bod op";
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("").setMessage(alertText).setPositiveButton("OK", null);
					AlertDialog alert = builder.create();
					alert.show(); 
					continueProcessing = false;
				} else {
					boolean showHighestBid = object.get("showHighestBid").equals("1");
					if (showHighestBid) {
						// Input that does not parse stays 0, so it fails the check against any
						// positive highest bid. With highestBid "1200", input "1150" is rejected,
						// while "1200" passes because the test is strictly below.
						int nValue = 0;
						try {
							nValue = Integer.parseInt(value);
						} catch (NumberFormatException e) {}
						
						String _highestBid = (String)object.get("highestBid");				
						int iHighestBid = 0;
						// "", "0", "-1" and "-" mean there is no highest bid, and then the minimum
						// check is skipped.
						if (! _highestBid.equals("") && ! _highestBid.equals("0") && ! _highestBid.equals("-1") && ! _highestBid.equals("-")) {
							try {
								iHighestBid = Integer.parseInt(_highestBid);
							} catch (NumberFormatException e) {}
							
							if ( nValue < iHighestBid ) {
								String alertText = "De biedassistent moet hoger zijn dan het huidige hoogste bod van " + ObjectContainer.euroSign(_highestBid, 2, true);
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle("").setMessage(alertText).setPositiveButton("OK", null);
								AlertDialog alert = builder.create();
								alert.show();
								continueProcessing = false;
							}
						}
					}
				}
				
				if (continueProcessing) {
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					placeBidAgent(value);
				}
			}
		});
		// The agent info text is shown only when the agent fields are visible and the sale is a
		// tender.
		if (showSetBidAgent && object.containsKey("isTender") && ((String)object.get("isTender")).equals("1"))
			layout.findViewById(R.id.bidAgentInfoTextView).setVisibility(View.VISIBLE);
		
		// Kept before the dialog is shown and the fetch starts, so the refresh result can find the
		// layout.
		this.biddingLayout = layout;
		Dialog dialog = new Dialog(this.activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(layout);
		dialog.show();

		// First fetch, which fills the current-bids text as soon as the dialog opens.
		setProgressPopup(true);
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				ObjectContainer.getCurrentBids(activity, BiddingView.this, TAG_GET_CURRENT_BIDS, carSaleStatusID);
			}
		});
		thread.start();
		
		// A push token is requested on each call, and onPushTokenChanged ignores the result.
		if (pushTokenHelper == null) pushTokenHelper = new PushTokenHelper(this.activity, this);
		pushTokenHelper.retrievePushToken(false);
	}
	
	/**
	 * Shared by the remove and submit links, which differ only in the amount passed in.
	 */
	private void placeBidAgent(final String _value) {
		if (object.containsKey("detailLabelLayout")) hideDetailLayout();
					
		setProgressPopup(true);
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Logging and tracking run on the worker thread, before the request.
				ObjectContainer.log(BiddingView.this.activity, "biedscherm", "actie", "biedagent ingesteld");
				ObjectContainer.trackPage(BiddingView.this.activity, "biedscherm. biedagent ingesteld");
				
				String carSaleStatusID = (String)BiddingView.this.object.get("carSaleStatusID");			
				ObjectContainer.setBidAgent(BiddingView.this.activity, BiddingView.this, TAG_SET_BID_AGENT, carSaleStatusID, _value, (String)object.get("carId"));
			}
		});
		thread.start();
	}
	
	/**
	 * Hides the caller's label and records the car id as "1" in ObjectContainer.biddingList,
	 * creating that map the first time.
	 */
	private void hideDetailLayout() {
		View detailLabelLayout = (View)object.get("detailLabelLayout");
		detailLabelLayout.setVisibility(View.INVISIBLE);
		
		HashMap<String, String> biddingList = ObjectContainer.biddingList;
		if (biddingList == null) biddingList = new HashMap<String, String>();
		
		biddingList.put((String)object.get("carId"), "1");
		
		ObjectContainer.biddingList = biddingList;
	}

	@Override
	public void onParsingDone(ArrayList<HashMap<String, Object>> _objects, int _tag) {
		// Replies that arrive after the activity has started finishing are dropped, so no dialog
		// is shown on a closing screen.
		if ( ! activity.isFinishing()) {
			if (_tag == TAG_GET_CURRENT_BIDS) {
				setProgressPopup(false);
				
				// Only the first element of the parsed list is read.
				HashMap<String, Object> returnedObject = _objects.get(0);
				if (this.biddingLayout != null) {
					if (((String)returnedObject.get("status")).equals("ok")) {
						boolean showOwnBid = object.get("showOwnBid").equals("1");
						boolean showSetBidAgent = object.get("showSetBidAgent").equals("1");
						boolean showHighestBid = object.get("showHighestBid").equals("1");
						
						String highestBid = (String)_objects.get(0).get("highestBid");
						// "-" is stored as "0", so the agent check treats it as no highest bid.
						object.put("highestBid", (highestBid.equals("-") ? "0" : highestBid));
						
						String textValue = ""; 
						String priceStart = (String)object.get("priceStart");
						// The minimum-bid line is added only when priceStart is present and
						// neither empty nor "0".
						if (priceStart != null && ! priceStart.equals("") && ! priceStart.equals("0")) {
							textValue += "<br/>De minimum inzet is <b>" + ObjectContainer.euroSign(priceStart, 2, true) + "</b><br/>";
						}
						if (showHighestBid) {
							String tempHighestBid = highestBid;
							// A real highest bid clears textValue, which drops the minimum-bid
							// line, and is shown in bold as euros. A "-" keeps the minimum line
							// and is shown as a bare "-".
							if (! highestBid.equals("-")) {
								textValue = "";
								tempHighestBid = "<b>" + ObjectContainer.euroSign(highestBid, 2, true) + "</b>";
							}
							textValue += "Hoogste bod: " + tempHighestBid + "<br/>";
							
							// set bidAgent proposal
							if (! highestBid.equals("") && ! highestBid.equals("0") && ! highestBid.equals("-1") && ! highestBid.equals("-")) {
								// Suggests the highest bid plus 50 as the agent amount, so "1200"
								// fills the field with 1250.
								int iHighestBid = Integer.parseInt(highestBid);
								((EditText)this.biddingLayout.findViewById(R.id.bidAgentEditText)).setText(String.valueOf(iHighestBid + 50));
							}
						}
						
						String userBid = (String)_objects.get(0).get("userBid");
						// A missing userBid is read as "0".
						if (userBid == null) userBid = "0";
						object.put("userBid", (userBid.equals("-") ? "0" : userBid));

						if (showOwnBid) {
							String priceColour = "#000000";
							// For tenders the user's bid turns green when it is at least the
							// highest bid and red when it is below. For example, 1300 against 1250
							// is green. A user bid of 0 stays black.
							if (showHighestBid) { // check if we're winning for the tenders				
								if (object.containsKey("isTender") && ((String)object.get("isTender")).equals("1")) {
									int iUserBid = 0;
									int iHighestBid = 0;
									if (! userBid.equals("") && ! userBid.equals("0") && ! userBid.equals("-1") && ! userBid.equals("-")) {
										iUserBid = Integer.parseInt(userBid);
									}
									if (! highestBid.equals("") && ! highestBid.equals("0") && ! highestBid.equals("-1") && ! highestBid.equals("-")) {
										iHighestBid = Integer.parseInt(highestBid);
									}
									
									if (iUserBid != 0) {
										if (iUserBid >= iHighestBid) { // GREEN
											priceColour = "#007f0e";
										} else { // RED
											priceColour = "#FF0000";
										}
									}
								}
							}
							
							// The local userBid still holds "-" here even though the map got "0",
							// so "-" is shown as is.
							if (! userBid.equals("-")) {
								userBid = "<font color='" + priceColour + "'><b>" + ObjectContainer.euroSign(userBid, 2, true) + "</b></font>";
							}
							textValue += "Uw bod: " + userBid + "<br/>";
						}
						
						// Called after highestBid and userBid have been written into the map, so
						// the listener sees the refreshed values.
						if (this.onBiddingChangedListener != null) {
							this.onBiddingChangedListener.onBiddingChange(this.object);
						}
						
						if (showSetBidAgent) {
							String userBidAgent = (String)_objects.get(0).get("userBidAgent");
							
							boolean show = false;
							// "-" means no agent is set, so the remove link is hidden.
							if (! userBidAgent.equals("-")) {
								userBidAgent = "<b>" + ObjectContainer.euroSign(userBidAgent, 2, true) + "</b>";
								show = true;
							}
							this.biddingLayout.findViewById(R.id.bidAgentRemoveTextView).setVisibility(show ? View.VISIBLE : View.GONE);
							textValue += "Biedassistent: " + userBidAgent;
						}
						
						// The refresh link is hidden when no bid lines were built.
						this.biddingLayout.findViewById(R.id.currentBidsRefreshTextView).setVisibility(textValue.equals("") ? View.GONE : View.VISIBLE);
						TextView textView = (TextView)this.biddingLayout.findViewById(R.id.currentBidsValueTextView);					
						// Html.fromHtml renders the b, font and br tags built above.
						textView.setText(Html.fromHtml(textValue));
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage("Er is een fout opgetreden bij het verversen van biedingen. Probeer het later nog eens.").setPositiveButton("OK", null);
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			} else if (_tag == TAG_SET_BID_AGENT) { // biedassistent
				setProgressPopup(false);
				
				HashMap<String, Object> returnedObject = _objects.get(0);
				if (((String)returnedObject.get("status")).equals("ok")) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					String alertText = "";
					
					final String maxBid = (String)returnedObject.get("maxBid");
					// A maxBid of "-1" selects the removal message. Otherwise overbiddenDirectly
					// "1" replaces the confirmation with the overbid warning.
					boolean removedBid = maxBid.equals("-1");
					boolean overbiddenDirectly = returnedObject.get("overbiddenDirectly").equals("1");
					
					alertText = removedBid ? "De biedassistent is verwijderd." : "De biedassistent is ingesteld.";
					if ( ! removedBid && overbiddenDirectly) {
						alertText = "Uw biedassistent is al overboden door een andere winnaar. Stel uw assistent opnieuw in.";
					}
					builder.setMessage(alertText).setPositiveButton("OK", null);
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					String alertText = "Er is een fout opgetreden bij het opslaan van de biedassistent. Probeer het later nog eens.";
					// A server-supplied errorMessage is shown instead of the default text.
					if (returnedObject.containsKey("errorMessage")) alertText = (String)returnedObject.get("errorMessage");
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(alertText).setPositiveButton("OK", null);
					builder.create().show();
				}
				
				// After an agent request, bids are refreshed whether it succeeded or not. After a
				// plain bid they are refreshed only on success.
				setProgressPopup(true);
					
				new Thread(new Runnable() {
					@Override
					public void run() {
						ObjectContainer.getCurrentBids(activity, BiddingView.this, TAG_GET_CURRENT_BIDS, (String)object.get("carSaleStatusID"));										
					}
				}).start();
			} else if (_tag == TAG_SET_BID) {
				setProgressPopup(false);
				
				HashMap<String, Object> returnedObject = _objects.get(0);
				if (((String)returnedObject.get("status")).equals("ok")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					String alertText = "Uw bod is ingesteld.";
					builder.setMessage(alertText).setPositiveButton("OK", null);
					builder.create().show();
					
					setProgressPopup(true);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							ObjectContainer.getCurrentBids(activity, BiddingView.this, TAG_GET_CURRENT_BIDS, (String)object.get("carSaleStatusID"));										
						}
					}).start();
				} else {
					String alertText = "Er is een fout opgetreden bij het opslaan van uw bod. Probeer het later nog eens.";
					if (returnedObject.containsKey("errorMessage")) alertText = (String)returnedObject.get("errorMessage");
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(alertText).setPositiveButton("OK", null);
					builder.create().show();
				}
			}			
		}
	}

	@Override
	public void onParsingFailed(int _tag) {
		// A failed parse hides the spinner and shows an alert for that tag, with no retry or
		// refresh.
		if ( ! activity.isFinishing()) {
			if (_tag == TAG_GET_CURRENT_BIDS) {
				setProgressPopup(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Er is een fout opgetreden bij het verversen van de biedingen. Probeer het later nog eens.").setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			} else if (_tag == TAG_SET_BID_AGENT) { // biedassistent
				setProgressPopup(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Er is een fout opgetreden bij het opslaan van de biedassistent. Probeer het later nog eens.").setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			} else if (_tag == TAG_SET_BID) {
				setProgressPopup(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage("Er is een fout opgetreden bij het opslaan van uw bod. Probeer het later nog eens.").setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * The push-token result is not used by this view.
	 */
	@Override
	public void onPushTokenChanged(boolean _success) {}
}
