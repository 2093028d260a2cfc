/*
 * Holds integer result codes shared by the activities of this package, valued 100 to 108 with 104
 * unused, so each code stays distinct.
 */
package nl.brivilio.autoapp;

public class ActivityResultCodes {
	
	protected static final int LOADING_DONE = 100;
	protected static final int CONTENT_TYPE_CHANGED = 101;
	protected static final int CONTENT_TYPE_NOT_CHANGED = 102;
	protected static final int RELOAD_BOOKMARK_ACITIVTY = 103; 
	protected static final int SEARCH_DIRECT = 105; 
	protected static final int LOGGED_OUT = 106;
	protected static final int SEARCH_PROFILE_SAVED = 107;
	protected static final int CAR_PICKED = 108;
	
}
