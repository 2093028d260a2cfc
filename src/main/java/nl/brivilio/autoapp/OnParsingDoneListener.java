/*
 * Success callback gets parsed object maps plus the request tag; failure gets only the tag.
 */
package nl.brivilio.autoapp;

import java.util.ArrayList;
import java.util.HashMap;

public interface OnParsingDoneListener {
	public void onParsingDone(ArrayList<HashMap<String, Object>> objectList, int tag);
	public void onParsingFailed(int tag);
}
