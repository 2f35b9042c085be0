package com.bribetor.commonutils;

/**
 * Message paths and keys shared by the mobile and wear apps, so both sides must use the same
 * values.
 */
public class Constants {
	/** Message sent from wear app to mobile app **/
    public final static String MESSAGE_FROM_WEAR_TO_MOBILE = "/locations-message-from-wear-to-mobile";
    
    /** Message sent from mobile app to wear app **/
    public final static String MESSAGE_FROM_MOBILE_TO_WEAR = "/locations-message-from-mobile-to-wear";
    
	// Start the bearing and map activity
    public static final String START_BEARING_AND_MAP_ACTIVITY_PATH = "/start_bearing_and_map_activity";
   
    // Start the bearing activity only
    public static final String START_BEARING_ACTIVITY_PATH = "/start_bearing_activity";
    
    // Start the map activity only
    public static final String START_MAP_ACTIVITY_PATH = "/start_map_activity";

	// Start the google maps activity
	public static final String START_GOOGLE_MAP_ACTIVITY_PATH = "/start_google_maps_activity";

	// Start the directions activity
	public static final String START_DIRECTIONS_ACTIVITY_PATH = "/start_directions_activity";

    /** Contains the message and possibly other content sent between mobile and wear devices **/
    public final static String MESSAGE_CONTENT_LOCATIONS = "locations";

    /** A request to save the established current location **/
    public final static String MESSAGE_CONTENT_SAVE_CURRENT_LOCATION = "saveCurrentLocation";

	/** Constant for tokenising **/
	public static final String TOKENIZER = ";";

	/** Key for a lat/long extra **/
	public static final String EXTRA_LAT_LONG = "latlong";

	/** Whether to keep screen on **/
	public static final String KEEP_SCREEN_ON = "KeepScreenOn";

	/** Whether to finish activity and exit map **/
	public static final String EXIT_MAP = "ExitMap";

	/** Whether entering ambient mode **/
	public static final String AMBIENT = "Ambient";

	/** Distance value which indicates high accuracy **/
	public final static int HIGH_ACCURACY=30;

	/**
	 * "No" and "Yes" as string values.
	 */
	public final static String NO="No";

	public final static String YES="Yes";

	/** The bearing mode used **/
	public static final String BEARING_MODE = "bearingMode";

	/** The centre mode used **/
	public static final String CENTRE_MODE = "centreMode";

	/** The map mode used **/
	public static final String MAP_MODE = "mapMode";

	// Constants for displaying toasts
	public final static String TOAST_DOTS="Pink dot = selected location; blue dot = current location";
	/**
	 * These two begin with "; " so they can be appended to TOAST_DOTS.
	 */
	public final static String TOAST_LONG_PRESS="; Long press saves location";
	public final static String TOAST_CLICK="; Click map to set lat/long";

	/** Name of file that contains our log **/
	public final static String LOG_FILE_NAME="locations.log";

	/**
	 * Name of the shared preferences file.
	 */
	public static final String PREFERENCES = "preferences";

	/** Request to write external storage **/
	public static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 0;
}//Constants
