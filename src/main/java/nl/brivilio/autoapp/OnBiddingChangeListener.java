/*
 * Callback that receives an object map when a bidding change occurs.
 */
package nl.brivilio.autoapp;

import java.util.HashMap;

public interface OnBiddingChangeListener {
	public void onBiddingChange(HashMap<String, Object> object);
}
