/*
 * Lists the locations passed in the launching intent and adds two fixed entries after them, one to
 * save the current position and one to open the settings menu. A plain tap acts only on those two
 * entries. A long press opens a context menu, and for a real location each menu choice opens a
 * bearing, map, distance, notes or external map screen for it. The display screens receive a
 * message built from the location and from modes read from the "preferences" store. Saving the
 * current position returns the save token to the caller as the result data and finishes.
 */
package com.bribetor.locations;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bribetor.commonutils.LocationConfig;
import com.bribetor.commonutils.MapBehaviour;
import com.bribetor.commonutils.MiscUtils;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/** Show a list of locations and allow the user to select one for further work
 *
 */
public class SelectLocation extends WearableActivity {
	/**
	 * Filled once from the intent; index i matches entry i of locationNames for every real
	 * location.
	 */
	private List<LocationConfig> locations;
	/**
	 * Backs the list adapter, so it must keep the same order as locations with the two fixed
	 * entries at the end.
	 */
	private final ArrayList<String> locationNames = new ArrayList<>();

    /**
     * Extra key under which the caller must put a serializable List of LocationConfig.
     */
    public static final String ALL_LOCATIONS = "ALL_LOCATIONS";
	/**
	 * Shown as list text and compared by value on click, so a location whose name equals one of
	 * these tokens behaves as that fixed entry.
	 */
	protected static final String SETTINGS = "{Settings}";
	protected static final String SAVE_CURRENT = "{Save current}";
	
	/**
	 * Each id is also passed as the menu order, so items appear in this numeric order; 0 to 6
	 * apply to real locations, 7 and 8 to the fixed entries.
	 */
	private static final int MENU_BEARING = 0;
	private static final int MENU_MAP = 1;
	private static final int MENU_BEARING_AND_MAP = 2;
	private static final int MENU_DISTANCE = 3;
	private static final int MENU_OPEN_IN_GOOGLE_MAPS = 4;
	private static final int MENU_NAVIGATE_IN_GOOGLE_MAPS=5;
	private static final int MENU_SHOW_NOTES =6;
	private static final int MENU_SAVE_CURRENT = 7;
	private static final int MENU_SETTINGS = 8;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);

        final ListView lvLocations = (ListView)findViewById(R.id.lvLocations);

    	// Read bundle
    	Bundle extras = getIntent().getExtras();
    	// Unchecked cast; with no extras this throws NullPointerException, and with the key absent
    	// the loop below fails on a null list.
    	locations = (List<LocationConfig>) extras.getSerializable(ALL_LOCATIONS);  

       	// Lets the WearableActivity stay shown in ambient mode.
       	setAmbientEnabled();

    	// Cleared first because the list is a final field and onCreate can run again on
    	// recreation.
    	locationNames.clear();
    	for (LocationConfig location: locations) {
    		locationNames.add(location.getName());
    	}
    	// Appended after all locations so positions 0..n-1 still index locations; with 3
    	// locations, position 3 is Save current and 4 is Settings.
    	locationNames.add(SAVE_CURRENT);
    	locationNames.add(SETTINGS);
        
        // Populate lvLocations
        final ArrayAdapter<String> locationsAdapter = new ArrayAdapter<>(this, R.layout.locations_list, locationNames);
        lvLocations.setAdapter(locationsAdapter);
        
        // A long press on any row now calls onCreateContextMenu with that row's position.
        registerForContextMenu(lvLocations);

        // React to selection of an item
        lvLocations.setOnItemClickListener((l,v,position,id) -> {
                 	// Tapping a real location matches neither branch and does nothing; its actions
                 	// are reached through the context menu.
                 	if(SAVE_CURRENT.equals(locationNames.get(position))) {
                	    saveCurrentLocation();
                	}else if(SETTINGS.equals(locationNames.get(position))) {
                		openMapMenu();
                	}});
	}
	
	/** Show the map menu
	 * 
	 */
	private void openMapMenu() {
        // Passes the stored modes so the menu opens showing the current settings.
        Intent intent = new Intent(this, MapMenu.class);
		// When nothing is stored, bearing mode defaults to location and centre mode to both, as in
		// the map views below.
		SharedPreferences settings = getSharedPreferences("preferences",MODE_PRIVATE);
	   	int bearingMode =   settings.getInt("bearingMode", MapBehaviour.MENU_BEARING_LOCATION);
    	int centreMode =  	settings.getInt("centreMode",MapBehaviour.MENU_CENTRE_BOTH_LOCATIONS);
        // Sends this class's fully qualified name under "Source" along with the two modes.
        intent.putExtra("Source",getClass().getName());
        intent.putExtra("centreMode", centreMode);
        intent.putExtra("bearingMode", bearingMode);
        startActivityForResult(intent,0);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo){
		// Menus are built only for the registered list view.
		if(v.getId()==R.id.lvLocations){
			AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
			// Position indexes locationNames, so it covers the two fixed entries as well as real
			// locations.
			String name = locationNames.get(info.position);
			if(SAVE_CURRENT.equals(name)) {
				menu.add(Menu.NONE,MENU_SAVE_CURRENT,MENU_SAVE_CURRENT,"Save");
			}else if(SETTINGS.equals(name)) {
				menu.add(Menu.NONE, MENU_SETTINGS,MENU_SETTINGS,"Settings");
			}else {
				menu.add(Menu.NONE,MENU_BEARING,MENU_BEARING,"Bearing");
				menu.add(Menu.NONE,MENU_MAP,MENU_MAP,"Map");
				menu.add(Menu.NONE,MENU_BEARING_AND_MAP,MENU_BEARING_AND_MAP,"Bearing+Map");
				menu.add(Menu.NONE,MENU_DISTANCE,MENU_DISTANCE,"Distance");
				menu.add(Menu.NONE,MENU_OPEN_IN_GOOGLE_MAPS,MENU_OPEN_IN_GOOGLE_MAPS,"Google Maps");
				menu.add(Menu.NONE,MENU_NAVIGATE_IN_GOOGLE_MAPS,MENU_NAVIGATE_IN_GOOGLE_MAPS,"Directions");
				menu.add(Menu.NONE,MENU_SHOW_NOTES,MENU_SHOW_NOTES,"Show notes");
			}
		}
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {   
    	// Any exception from a chosen action, such as no app handling a geo or navigation URI, is
    	// logged and swallowed so the menu never crashes the activity.
    	try {
	    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    	
	        // For real locations info.position indexes locations directly, because the names keep
	        // the same order.
	        switch (item.getItemId()) {   
	        case MENU_BEARING:
	        	showBearing(info.position);
	            break;
	        case MENU_MAP:
	        	showMap(info.position);
	            break;
	        case MENU_BEARING_AND_MAP:
	        	showBearingAndMap(info.position);
	            break;
	        case MENU_DISTANCE:
	        	showDistance(info.position);
	            break;
	        case MENU_OPEN_IN_GOOGLE_MAPS:
	        	openGoogleMaps(info.position);
	            break;
	        case MENU_NAVIGATE_IN_GOOGLE_MAPS:
	        	navigate(info.position);
	            break;
	        case MENU_SHOW_NOTES:
	        	openShowNotesActivity(info.position);
	            break;
	        case MENU_SAVE_CURRENT:
	        	saveCurrentLocation();
	            break;    	
	        case MENU_SETTINGS:
	        	openMapMenu();
	            break;
	        default:
	        	// Do nothing
	        	break;
	        }
    	}catch(Exception e) {
    		Log.e("Locations", "Error applying menu option",e);
    	}
        // Returns true for every item, including unknown ids, marking the selection as handled.
        return true;   
    } 
	
    /** Save the current location
     * 
     */
	private void saveCurrentLocation () {
       Intent resultIntent  = new Intent();
       // The result data is the save token turned into a Uri, which lets the caller tell this
       // choice apart.
       Uri data = Uri.parse(SAVE_CURRENT);
       resultIntent.setData(data);
       setResult(Activity.RESULT_OK,resultIntent);
       // Finishes straight away, returning to the activity that started this list.
       finish();
	}

	/** Show the bearing to a given location
	 * 
	 * @param selectedIndex
	 */
	private void showBearing(int selectedIndex) {
		
		SharedPreferences settings = getSharedPreferences("preferences",MODE_PRIVATE);
	   	// Only the bearing mode matters here; the map and centre slots of the message are sent as
	   	// -1.
	   	int bearingMode =   settings.getInt("bearingMode", MapBehaviour.MENU_BEARING_LOCATION);

		// Retrieve the location
		LocationConfig location = locations.get(selectedIndex);
		
		Intent intent=new Intent(this,ShowBearingWearable.class);
		
		// Argument order is latitude, longitude, name, screen-on setting, map mode, centre mode,
		// bearing mode.
		intent.putExtra("latlong",MiscUtils.constructMessageToWearable(
				location.getLatitude(), location.getLongitude(),
				location.getName(),getScreenOnFromPreferences(), 
				-1,-1,bearingMode));
		
		startActivityForResult(intent,0);
	}
	
	 /** Show the distance to a given location
     * 
     * @param selectedIndex
     * 
     */
	private void showDistance(int selectedIndex) {
		
		// Retrieve the location
		LocationConfig location = locations.get(selectedIndex);
		
		Intent intent=new Intent(this,ShowDistanceWearable.class);
		
		// The distance screen needs no modes, so all three mode slots are -1.
		intent.putExtra("latlong",MiscUtils.constructMessageToWearable(
				location.getLatitude(), location.getLongitude(),
				location.getName(),getScreenOnFromPreferences(), -1,-1,-1));
		
		startActivityForResult(intent,0);
	}
	
	/** Show a map
	 * 
	 */
	private void showMap(int selectedIndex) {
		SharedPreferences settings = getSharedPreferences("preferences",MODE_PRIVATE);
		// Falls back to the normal map type when no map mode has been saved.
		int mapMode = settings.getInt("mapMode",GoogleMap.MAP_TYPE_NORMAL);
		int centreMode = settings.getInt("centreMode",MapBehaviour.MENU_CENTRE_BOTH_LOCATIONS);
	   	int bearingMode =   settings.getInt("bearingMode", MapBehaviour.MENU_BEARING_LOCATION);

		LocationConfig location = locations.get(selectedIndex);
		
		Intent intent=new Intent(this,ShowMapWearable.class);
		
		// All three modes go into the message; the map screen parses them back out by their
		// positions.
		intent.putExtra("latlong",MiscUtils.constructMessageToWearable(
				location.getLatitude(), location.getLongitude(),
				location.getName(),getScreenOnFromPreferences(), mapMode,centreMode,bearingMode));
		
		startActivity(intent);
	}
	
	/** Show both a bearing and a separate map
	 * 
	 */
	private void showBearingAndMap(int selectedIndex) {
		SharedPreferences settings = getSharedPreferences("preferences",MODE_PRIVATE);
		int mapMode = settings.getInt("mapMode",GoogleMap.MAP_TYPE_NORMAL);
		int centreMode = settings.getInt("centreMode",MapBehaviour.MENU_CENTRE_BOTH_LOCATIONS);
	   	int bearingMode =   settings.getInt("bearingMode", MapBehaviour.MENU_BEARING_LOCATION);

	   	LocationConfig location = locations.get(selectedIndex);
		
		Intent intent=new Intent(this,ShowBearingAndMapWearable.class);
		
		// Same message as showMap, sent to the combined bearing and map screen.
		intent.putExtra("latlong",MiscUtils.constructMessageToWearable(
				location.getLatitude(), location.getLongitude(),
				location.getName(),getScreenOnFromPreferences(), mapMode, centreMode, bearingMode));
		
		startActivity(intent);
	}
	
	/** Open the location in Google maps
	 * 
	 * @param selectedIndex
	 */
	private void openGoogleMaps(int selectedIndex) {
		
		LocationConfig location = locations.get(selectedIndex);
		
	    // Builds a plain geo URI; latitude 51.5 and longitude -0.12 give "geo:51.5,-0.12", opened
	    // by any app that handles ACTION_VIEW for it.
	    Uri queryUri = Uri.parse("geo:" + location.getLatitude() +"," +location.getLongitude() );
	    Intent mapCall = new Intent(Intent.ACTION_VIEW,queryUri);
		startActivity(mapCall);		
	}
	
	/** Navigate to the location in Google maps
	 * 
	 * @param selectedIndex
	 */
	private void navigate(int selectedIndex) {
		
		LocationConfig location = locations.get(selectedIndex);		   
	    // The google.navigation scheme with q=lat,lng asks Google Maps to start turn-by-turn
	    // directions to that point.
	    Uri navigationIntentUri = Uri.parse("google.navigation:q=" + location.getLatitude() +"," +location.getLongitude() );
	    Intent mapIntent = new Intent(Intent.ACTION_VIEW,navigationIntentUri);
	    startActivity(mapIntent);
	}
	
	private void openShowNotesActivity(int selectedIndex) {
		
		LocationConfig location = locations.get(selectedIndex);
		
		// Add in the notes
		Intent intent=new Intent(this,ShowNotes.class);
		// The notes text is passed as the "Notes" extra for ShowNotes to show.
		intent.putExtra("Notes",location.getNotes());
		
		startActivity(intent);
		
	}

	/**
	 * Reads the screen-on preference as a string, using "Ambient" both when it is unset and when
	 * reading throws.
	 */
	private String getScreenOnFromPreferences() {
		try {
			SharedPreferences settings = getSharedPreferences("preferences",MODE_PRIVATE);
			return settings.getString("KeepScreenOn", "Ambient");
		}catch(Exception e) {
			return "Ambient";
		}
	}
	

}
