/*
 * Shows the device's latest location fix with its accuracy and time, lists the saved locations
 * held in the database, and sends each user action to another activity, a share intent, a dialog
 * or a file copy. Actions include saving, editing, archiving, deleting, sharing, bearing and map
 * views, external maps, database backup and restore, and saving logs. onCreate wires the views and
 * the checkbox listeners that persist two preferences; onResume and onLocationChanged refresh the
 * header through updateHomePage, and onResume rebuilds the list through updateLocationsView. The
 * sorted locationNames list backs the adapter, and context-menu positions index into it to pick
 * the location an action targets. Wearable reachability is checked on a background thread and
 * stored in the volatile wearableIsActive, which setWearableControls applies on the UI thread and
 * checkNotOptimised reads.
 */
package com.bribetor.locations;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.commonutils.Constants;
import com.bribetor.commonutils.LocationConfig;
import com.bribetor.commonutils.MiscUtils;
import com.bribetor.commonutils.ValidationException;
import com.bribetor.dialog.Dialogs;
import com.bribetor.location.LocationUtils;
import com.bribetor.log.LogUtils;
import com.bribetor.log.ShowLogs;
import com.bribetor.misc.PreferencesUtils;
import com.bribetor.network.NetworkUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * db, activityHelper and keepScreenOn are used here without being declared, so they are inherited.
 * The overridden onLocationChanged and onConnected are callbacks that the superclass chain
 * delivers.
 */
public class Locations extends BaseActivity
{    
    public static final String APP_SHORTNAME = "Locations";
    /**
     * Capability name looked up through the Wearable CapabilityClient; only reachable nodes that
     * advertise it count as a connected wearable.
     */
    private static final String CAPABILITY = "locationsWear";    
    
    /**
     * Backs the list adapter directly, so removing an entry and calling notifyDataSetChanged
     * updates the list without a reload. It is kept sorted case-insensitively, and context-menu
     * positions index into it.
     */
    private ArrayList<String> locationNames = new ArrayList<String>();
	private ArrayAdapter<String> aaLocationsAdapter;
    private TextView textCurrentLocationDetails, textCurrentLocationTime, textAccuracy, textGpsStatus, textUseWearableHeader;
    private CheckBox cbShowArchived, cbUseWearable, cbKeepScreenOn;
    private ListView lvLocations;    
    /**
     * Cleared by the first setWearableControls run only, so the saved wearable preference is
     * applied to the checkbox once per activity instance.
     */
    private final AtomicBoolean isFirstTime = new AtomicBoolean(true);
    /**
     * Written on the CheckWearableConnected background thread and read on the UI thread; volatile
     * makes the latest write visible to the reader.
     */
    private volatile boolean wearableIsActive;
    /**
     * Set from the FLAG_DEBUGGABLE bit on every onCreate; static and package-visible, so other
     * classes in the package can read it.
     */
    static boolean isDebuggable;
    /**
     * Item ids for the options menu, dispatched in onOptionsItemSelected. They share numbers with
     * the context-menu ids below, which is harmless because each menu has its own selection
     * callback.
     */
    private static final int MENU_SAVE_LOCATION = 0, 
    						 MENU_SETTINGS = 1, 
    						 MENU_SAVE_LOGS = 3, 
		 					 MENU_BACKUP_DATABASE = 4,
    			             MENU_RESTORE_DATABASE = 5,
    			             MENU_RESTORE_DATABASE_ALT = 6,
    			             MENU_SHOW_LOGS = 2,
    			             MENU_SHARE_CURRENT_LOCATION = 7,
    			             MENU_DONATE = 9,
    			             MENU_HELP = 8, 
    			             MENU_CHECK_FOR_UPDATE = 10;
    
    /**
     * Preference keys under which the two checkbox states are persisted by their change listeners.
     */
    private static final String KEEP_SCREEN_ON_CHECKED = "KeepScreenOnChecked", 
    							WEARABLE_CHECKED = "WearableChecked";
    /**
     * Item ids for the list's context menu. The order argument in onCreateContextMenu matches each
     * id, so Archive (7) and Unarchive (8) appear before Share (9).
     */
    private static final int MENU_OPEN_IN_GOOGLE_MAPS = 3,
    		                 MENU_NAVIGATE_IN_GOOGLE_MAPS = 4,
    						 MENU_DELETE = 6,
    						 MENU_EDIT = 5,
    						 MENU_UNARCHIVE = 8,
    						 MENU_ARCHIVE = 7,
    						 MENU_SHOW_BEARING = 0,
    						 MENU_SHOW_ON_MAP = 1,
    						 MENU_SHARE = 9,
    						 MENU_SHOW_ON_BEARING_AND_MAP = 2;    
    /**
     * Flipped once by compareAndSet, so the battery-optimisation dialog is shown at most once per
     * activity instance.
     */
    private final AtomicBoolean shownOptimizationWarning = new AtomicBoolean(false);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main);
        try {
        	// Bitwise test of the application flags: any non-zero result of the AND means the
        	// debuggable bit is set.
        	isDebuggable =  ( 0 != ( getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );  
        	
	        textCurrentLocationDetails = (TextView)findViewById(R.id.textCurrentLocationDetails);
	        textCurrentLocationTime =(TextView)findViewById(R.id.textCurrentLocationTime);
	        textAccuracy =(TextView)findViewById(R.id.textAccuracy);
	        textGpsStatus = (TextView) findViewById(R.id.textGpsStatus);
	        // Tapping the GPS status text opens the system location settings;
	        // checkLocationProvidersEnabled underlines it when GPS is off.
	        textGpsStatus.setOnClickListener(v -> openLocationSettings());

	        textUseWearableHeader = findViewById(R.id.textUseWearableHeader);	        
	        cbUseWearable = (CheckBox)findViewById(R.id.useWearable);
	        cbUseWearable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					PreferencesUtils.savePreference(Locations.this, WEARABLE_CHECKED, isChecked);				
				}
			});
	        
	        cbKeepScreenOn = (CheckBox)findViewById(R.id.keepScreenOn);
	        cbKeepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					PreferencesUtils.savePreference(Locations.this, KEEP_SCREEN_ON_CHECKED, isChecked);				
				}
			});  
	        // The listener is already attached, so restoring a true value also fires it and writes
	        // the same value back.
	        cbKeepScreenOn.setChecked(PreferencesUtils.loadPreference(this, KEEP_SCREEN_ON_CHECKED, false));
	        
	        
	        cbShowArchived = ((CheckBox)findViewById(R.id.cbShowArchived));
	        cbShowArchived.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Rebuilds the list from the database, because the archived flag is a query
					// parameter rather than a filter over the current list.
					updateLocationsView();
				}
			});
	        lvLocations = (ListView) findViewById(R.id.lvLocations);        
	        
	        FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.add_feed);
	        fabAdd.setOnClickListener(v -> saveLocation());
	        
	        // Handles the case where the activity was launched as a share target: shared text is
	        // parsed for coordinates and sent to the editor.
	        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
	        	extractSharedText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
	        }
	        
        } catch (Exception e) {            
            activityHelper.handleException(e, this);
        }
    }
    
    private void extractSharedText(String text) {
	        	try {
			        // A ValidationException here skips the editor launch and falls through to the
			        // log-and-toast branch, which shows the expected format.
			        LatLng latlong = MiscUtils.parseLatLongFromRegex(text);
			        	
			    	Intent editLocationIntent = new Intent(this, EditLocation.class);
			    	// newLocation true tells EditLocation to create an entry; the parsed
			    	// coordinates prefill it.
			    	editLocationIntent.putExtra("newLocation", true);    	
			    	editLocationIntent.putExtra("latitude", latlong.latitude);        	
			    	editLocationIntent.putExtra("longitude", latlong.longitude);        	
			        startActivity(editLocationIntent);
			        
	        	} catch (ValidationException e) {
	        			Log.e(APP_SHORTNAME, "Unable to extract lat/long from intent text '"+text+"'", e);
	        			Toast.makeText(this, "Cannot get lat long from text '"+text+"'...Use format lat/long e.g. 51.4826/0.0077", Toast.LENGTH_LONG).show();	        		
			    }
	    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.i(APP_SHORTNAME, "Resume");
    	
    	// When db is null the header and list are not refreshed and the empty-list hint and
    	// optimisation check are skipped, but the wearable check below still runs.
    	if (null != db) {
    		try {
	        	updateHomePage();       
	        	updateLocationsView();
	    	} catch (Exception e) {
	    		activityHelper.handleException(e, this);
	    	}
			// Read after updateLocationsView has refilled the list, so the hint reflects what is
			// stored under the current archived filter.
			if (locationNames.isEmpty()) {
				activityHelper.makeToast("Click the plus icon to save a new location");
			}
			// Runs before checkForWearable in this method, and that check is asynchronous. On the
			// first resume wearableIsActive is still false, so the warning can only appear once an
			// earlier check has found a wearable.
			checkNotOptimised();
    	}
    	checkForWearable();    	
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {        
        	// The request code saveLogFile uses for WRITE_EXTERNAL_STORAGE. Logs are saved only if
        	// that permission was granted.
        	case Constants.PERMISSIONS_REQUEST_WRITE_STORAGE:        		
                try {                	
                	// The result arrays are empty when the request is cancelled, so both the
                	// length and the first result are checked before saving.
                	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
     	    			saveLogsAndShowResult();
     	    		}
                } catch (Exception e) {
                    Toast.makeText(this, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
                } 
        }
    }
    
    
    //check for GPS disabled 
    private void checkLocationProvidersEnabled() {    	
        final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);        
        // Only the GPS provider decides the label. Green non-underlined text means enabled; red
        // underlined text means disabled and hints that the text can be tapped to open settings.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	        	textGpsStatus.setText("Enabled");
	        	textGpsStatus.setTextColor(Color.GREEN);
	        	//remove underline
	        	textGpsStatus.setPaintFlags(textGpsStatus.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        } else {
	        	textGpsStatus.setText("Disabled");
	        	textGpsStatus.setTextColor(Color.RED);
	        	//set underline
	        	textGpsStatus.setPaintFlags(textGpsStatus.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        
        //checks location services    
        if (!LocationUtils.isLocationServicesAvailable(this)) {
        	// A separate check from the GPS one: when location services as a whole are
        	// unavailable, the user is prompted to open settings, with finish passed as the
        	// callback.
        	LocationUtils.promptToOpenLocationSettings(this, R.drawable.icon, "Location services disabled", "Open location settings?", () -> finish());
        }        
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {  
    	// Runs each time the options menu is about to show, resetting the two titles to plain
    	// strings.
    	menu.findItem(MENU_SAVE_LOCATION).setTitle("Save Location");
    	menu.findItem(MENU_SETTINGS).setTitle("Settings");
    	return true;
    }				
    
    
    // Created once on first use of menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item uses order 0, so items appear in the order they are added here.
        menu.add(0, MENU_SAVE_LOCATION, 0, "Save Location");        
        menu.add(0, MENU_SHARE_CURRENT_LOCATION, 0, "Share current location");
        menu.add(0, MENU_SETTINGS, 0, "Settings");
        menu.add(0, MENU_SHOW_LOGS, 0, "Show Logs");
        menu.add(0, MENU_SAVE_LOGS, 0, "Save Logs");
        menu.add(0, MENU_BACKUP_DATABASE, 0, "Backup db");
        menu.add(0, MENU_RESTORE_DATABASE, 0, "Restore db");
        menu.add(0, MENU_RESTORE_DATABASE_ALT, 0, "Restore db (alt)");
        menu.add(0, MENU_DONATE, 0, "Donate");
        menu.add(0, MENU_HELP, 0, "Help");
        menu.add(0, MENU_CHECK_FOR_UPDATE, 0, "Check for update");        
        
        MenuItem settingsItem = menu.findItem(MENU_SETTINGS);
        // Settings is forced into the action bar as an icon; the other items stay in the overflow
        // menu.
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        settingsItem.setIcon(R.drawable.settings);
        		
        return true;
    }

    
    
    // Handles item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	try {	    	
	        // Each handled id returns true. Unknown ids, and any action that throws after
	        // handleException, fall through to return false.
	        switch (item.getItemId()) {
	        case MENU_SAVE_LOCATION:
	            saveLocation();
	            return true;
	        case MENU_SETTINGS:
	        	openLocationSettings();
	            return true;        
	        case MENU_SHOW_LOGS:
	        	openShowLogsPage();
	            return true;           
	        case MENU_SAVE_LOGS:
	        	saveLogFile();
	            return true; 
	        case MENU_BACKUP_DATABASE:
	        	backupDatabase();
	            return true; 
	        case MENU_RESTORE_DATABASE:
	        	restoreDatabase();
	            return true; 
	        case MENU_RESTORE_DATABASE_ALT:
	        	restoreDatabaseAlt();
	            return true; 
	        case MENU_SHARE_CURRENT_LOCATION:
	        	shareCurrentLocation();
	            return true; 
	        case MENU_HELP:
	        	openHelpPage();
	            return true;        
	        case MENU_DONATE:
	        	openDonate();
	            return true;        	
	        case MENU_CHECK_FOR_UPDATE:
	        	// The app key and version string are passed to the shared update-check helper.
	        	NetworkUtils.openCheckForUpdatePage(this, "locations", "1.51");
	            return true;  
	        }
    	} catch (Exception e) {
    		activityHelper.handleException(e, this);
    	}
        return false;
    }
    
    
    private void backupDatabase() {    	
    	// Both paths are the helper's directory plus "/locations". Backup copies internal to
    	// external, and restore copies the other way.
    	final File internalDB = new File(DBAdapter.DatabaseHelper.getInternalDatabasePath()+"/locations");
    	
    	final File externalDB = new File(DBAdapter.DatabaseHelper.getExternalDatabasePath()+"/locations"); 
    	
    	// An existing backup is only overwritten after confirmation; otherwise the copy runs
    	// straight away.
    	if (externalDB.exists()) {
    		
    		// Create an alert dialog with title, message, and buttons
    		AlertDialog alertDialog;
    		alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle("Are you sure?");
    		alertDialog.setMessage("File '"+externalDB+"' exists - overwrite?");
    		alertDialog.setCancelable(true);    		
    		// Set first button: OK
    		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					doBackupDatabase(internalDB, externalDB);
    				}
    		});
    		
    		// Set second button: Cancel
    		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {        		
    				}
    		});
    		
    		alertDialog.setIcon(R.drawable.icon); 
    		alertDialog.show();
    	} else {
    		doBackupDatabase(internalDB, externalDB);
    	}    
    }
    
    private void doBackupDatabase(File sourceFile, File targetFile) {  	
    	try {
			// On IOException the success alert is skipped and the error goes to the shared
			// handler.
			copy(sourceFile, targetFile);
			Dialogs.displayAlert("Backup successful", "Database copied to "+targetFile.getAbsolutePath(), this);
		} catch (IOException e) {
			activityHelper.handleException(e, this);
		}
    }    
   
    
    private void restoreDatabase() {    	
    	final File internalDB = new File(DBAdapter.DatabaseHelper.getInternalDatabasePath()+"/locations");
    	final File externalDB = new File(DBAdapter.DatabaseHelper.getExternalDatabasePath()+"/locations");       	
    	
    	if (externalDB.exists()) {    		
    		// Create an alert dialog with title, message, and buttons
    		AlertDialog alertDialog;
    		alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle("Are you sure?");
    		alertDialog.setMessage("Restore from backup file '"+externalDB+"'?");
    		alertDialog.setCancelable(true);    		
    		// Set first button: OK
    		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						try {							
							// The open database is closed before its file is overwritten. The app
							// is then restarted so the restored file is opened fresh.
							if (db != null) {	
								db.close();
							}
							copy(externalDB, internalDB);
							promptToRestartApp();
						} catch (IOException e) {
							activityHelper.handleException(e, Locations.this);
						}
    				}
    		});
    		
    		// Set second button: Cancel
    		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {        		
    				}
    		});
    		
    		alertDialog.setIcon(R.drawable.icon); 
    		alertDialog.show();
    	} else {
    		Dialogs.displayAlert("Unable to restore", "No database found at "+externalDB.getAbsolutePath(), this);
    	}        	
    }
    
    private void promptToRestartApp() {
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Database restored");
		alertDialog.setMessage("Restore successful - app will restart");
		// Not cancellable, so the only way out of the dialog is OK, which restarts the process.
		alertDialog.setCancelable(false);    		
		// Set first button: OK
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					restartApp();
				}
		});              
		alertDialog.setIcon(R.mipmap.ic_launcher); 
		alertDialog.show();
    }
    
    private void restoreDatabaseAlt() {    	    	
    	final File externalDB = new File(DBAdapter.DatabaseHelper.getExternalDatabasePath()+"/locations");    	
    	
    	if (externalDB.exists()) {    		
    		// Create an alert dialog with title, message, and buttons
    		AlertDialog alertDialog;
    		alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle("Are you sure?");
    		alertDialog.setMessage("Restore from backup file '"+externalDB+"'?");
    		alertDialog.setCancelable(true);    		
    		// Set first button: OK
    		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						try {							
							// This variant lets DBAdapter copy the external backup into place
							// instead of copying the file here, and it does not close db first.
							DBAdapter d = new DBAdapter(Locations.this.getBaseContext());
							d.copyExternalToInternal();
							promptToRestartApp();
						} catch (Exception e) {
							activityHelper.handleException(e, Locations.this);
						}
    				}
    		});
    		
    		// Set second button: Cancel
    		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {        		
    				}
    		});
    		
    		alertDialog.setIcon(R.drawable.icon); 
    		alertDialog.show();
    	} else {
    		Dialogs.displayAlert("Unable to restore", "No database found at "+externalDB.getAbsolutePath(), this);
    	}        	
    }
    
    private void copy(File sourceFile, File targetFile) throws IOException {
		Log.i(APP_SHORTNAME, "Copying "+sourceFile+" to "+targetFile); 
		//ensure directories exist
		targetFile.getParentFile().mkdirs();
		
		// try-with-resources closes both streams even when read or write throws.
		try (InputStream is = new FileInputStream(sourceFile);
		     OutputStream os = new FileOutputStream(targetFile)) {
			// Buffer of 65535 bytes. For a 200000-byte source, the first chunk logs "Copied 63k
			// (32%)": 65535/1024 = 63 and 6553500/200000 = 32, both by integer division.
			byte[] buffer = new byte[0xFFFF];
			long total = 0;
			// read returns -1 at end of stream, which ends the loop; a return of 0 would also stop
			// it.
			for (int len; (len = is.read(buffer)) > 0;) {
				os.write(buffer, 0, len);
				total += len;
				Log.i(APP_SHORTNAME, "Copied "+(total/1024)+"k ("+(total*100/sourceFile.length())+"%)");
			}
		}
    	
    }
    
    private void restartApp() {
    	Log.i(APP_SHORTNAME, "Restarting app");
    	// Relaunches through the app's own launcher intent; CLEAR_TOP removes activities above the
    	// target in the task.
    	Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// FLAG_CANCEL_CURRENT discards any earlier pending intent with the same request code, so
    	// only this relaunch is scheduled.
    	PendingIntent pIntent = PendingIntent.getActivity(this, 223344, i, PendingIntent.FLAG_CANCEL_CURRENT);
    	AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
    	// The alarm fires 100 ms after the process exits, starting the app again with the restored
    	// database.
    	mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pIntent);
    	System.exit(0);
    }
    
    
    private void openLocationSettings() {
    	Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);    	
        startActivity(locationSettings);   	
    }
    
    private void openShowLogsPage() {    	
    	Intent showLogsIntent = new Intent(this, ShowLogs.class);
    	// ShowLogs reads the log file name and tag from these extras.
    	showLogsIntent.putExtra("LOG_FILE_NAME", "locations.log");
    	showLogsIntent.putExtra("TAG", APP_SHORTNAME);
        startActivity(showLogsIntent);
    }
    
    private void saveLogFile() {
    	// Without write permission, a request is made and saving continues in
    	// onRequestPermissionsResult under the same request code.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {    		
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.PERMISSIONS_REQUEST_WRITE_STORAGE);		
		} else {
			saveLogsAndShowResult();
		}    		   	
    }
    
    private void saveLogsAndShowResult() {    	
    	// Collects entries for this app's tag at level "I", with a limit of 200, then saves them
    	// and reports the result.
    	LogUtils.saveLogsAndShowResult(this, "Locations", "locations.log", LogUtils.getLogs(APP_SHORTNAME, "I", 200));
    }
    
    private void saveLocation() {
    	String prompt = null;    	
    	if (activityHelper.getPresentLocation() != null) {
    		// 5 * 60 * 1000 = 300000 ms. A fix taken six minutes ago is 360000 ms old, so the
    		// stale prompt wins and the accuracy check is never reached.
    		if (System.currentTimeMillis() - activityHelper.getPresentLocation().getTime() > 5 * 60 * 1000) {
    			prompt = "Recent location unavailable - enter manually?";
    		} else if (!activityHelper.isLastLocationHighlyAccurate()) {
    			prompt = "Location may not be accurate - save anyway?";
    		}    		    		    		
    		
    	} else {
    		prompt = "Recent location unavailable - enter manually?";    		
    	}
    	
    	// A null prompt means a recent, accurate fix, so the editor opens without a dialog.
    	// Otherwise OK opens the same editor and Cancel does nothing.
    	if (prompt == null) {
    		openSaveLocationActivity();
    	} else {    		
    		AlertDialog alertDialog;
    		alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle("Are you sure?");
    		alertDialog.setMessage(prompt);
    		alertDialog.setCancelable(true);    		
    		// Set first button: OK
    		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					openSaveLocationActivity();					
    				}
    		});
    		
    		// Set second button: Cancel
    		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {        		
    				}
    		});
    		alertDialog.setIcon(R.drawable.icon); 
    		alertDialog.show();   		    						
    	}
        
    }     
    
    //TODO: factor this out
    private void shareCurrentLocation() {
    	Location currentLocation = activityHelper.getPresentLocation();
    	if (currentLocation != null) {
	    	Intent sendIntent = new Intent();
	    	sendIntent.setAction(Intent.ACTION_SEND);
	    	StringBuilder sb = new StringBuilder();
	    	String locName = activityHelper.getPresentLocationName();
	    	// The name line is added only when a non-blank name is known; the coordinates line is
	    	// always sent.
	    	if (locName != null && locName.trim().length() > 0) {
	    		sb.append("Location: "+locName+"\n");
	    	}
	    	sb.append("Latitude/Longitude: "+MiscUtils.displayLatLong(currentLocation.getLatitude(), currentLocation.getLongitude()));    				    	
	    	sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());    
	    	sendIntent.setType("text/plain");
	    	startActivity(sendIntent);
    	} else {
    		Toast.makeText(this, "Location unavailable, try later", Toast.LENGTH_SHORT).show();	    		
    	}
    }
    
    
    private void openSaveLocationActivity() {
    	Intent editLocationIntent = new Intent(this, EditLocation.class);
    	editLocationIntent.putExtra("newLocation", true);
    	editLocationIntent.putExtra("keepScreenOn", cbKeepScreenOn.isChecked());
        // The header text prefills the name after MiscUtils.cleanLocationName. With no fix that
        // text is "N/A", which is still non-empty.
        if (textCurrentLocationDetails.getText().toString().length() > 0) {
        	editLocationIntent.putExtra("name", MiscUtils.cleanLocationName(textCurrentLocationDetails.getText().toString()));
        }
        // Coordinates are passed only when a fix exists; otherwise the editor opens without them.
        if (activityHelper.getPresentLocation() != null){
        	editLocationIntent.putExtra("latitude", activityHelper.getPresentLocation().getLatitude());        	
        	editLocationIntent.putExtra("longitude", activityHelper.getPresentLocation().getLongitude());
        } 
        startActivity(editLocationIntent);
    }
    
    /**
     * The place name is filled in asynchronously by GetLocationNameTask, except in the no-fix
     * branch, which sets "N/A" directly.
     */
    private void updateHomePage() {
    	try {        	
    		int color;
        	String accuracyText;
        	String fixTime;
        	
        	// With a fix, colour and description come from the accuracy in metres; with none,
        	// every field shows "N/A" in grey.
        	if (activityHelper.getPresentLocation() != null) {   
        		float accuracy = activityHelper.getPresentLocation().getAccuracy();
        		color = MiscUtils.getColor(accuracy);
        		accuracyText = MiscUtils.getAccuracyDesc(accuracy);
        		// A negative accuracy gets no metres suffix. For 12.6, Math.round gives 13 and the
        		// text ends with " (13 metres)".
        		if (accuracy >= 0) {
        			accuracyText += " ("+Math.round(accuracy)+" metres)";
        		}
        		// The time comes from the fix itself, not from when this method ran.
        		fixTime = MiscUtils.dfTime.format(new Date(activityHelper.getPresentLocation().getTime()));
        		
        		// The header name is set later by the task, which is given the text view; the
        		// colour set below applies to whatever text it ends up with.
        		new GetLocationNameTask(this, activityHelper, textCurrentLocationDetails).execute("");      	        		
        		
        	} else {
        		color = Color.GRAY;
        		accuracyText = "N/A";
        		fixTime = "N/A";
        		textCurrentLocationDetails.setText("N/A");        		
        	}
        	
            textCurrentLocationTime.setText(fixTime);
            textCurrentLocationTime.setTextColor(color);
            textAccuracy.setTextColor(color);
            textAccuracy.setText(accuracyText);      
            textCurrentLocationDetails.setTextColor(color);     
            
            // Also re-checks GPS and location services on every refresh, including each location
            // change.
            checkLocationProvidersEnabled();
        } catch (Exception e) {            
            activityHelper.handleException(e, this);
        }
    }   
         
    private void updateLocationsView() {
		// The checkbox decides whether archived locations are included in the query.
		List<LocationConfig> allLocations = db.getAllLocations(cbShowArchived.isChecked());
		locationNames.clear();
		for (LocationConfig lc : allLocations) {
			locationNames.add(lc.getName());
		}   
		// Case-insensitive, so "beach", "Airport", "cafe" sort as Airport, beach, cafe.
		// Context-menu positions refer to this order.
		Collections.sort(locationNames, String.CASE_INSENSITIVE_ORDER);
		// A new adapter over the same list on every refresh; later notifyDataSetChanged calls go
		// to the most recent one.
		aaLocationsAdapter = new ArrayAdapter<String>
			(this, R.layout.locationslist, locationNames);		
		lvLocations.setAdapter(aaLocationsAdapter);
		registerForContextMenu(lvLocations);
	}    
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		if (v.getId()==R.id.lvLocations) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			// The location is looked up by name only to decide whether to offer Archive or
			// Unarchive.
			LocationConfig lc = db.findLocationByName(locationNames.get(info.position));
			menu.setHeaderTitle("Select action");
			menu.add(0, MENU_SHOW_BEARING, 0, "Bearing");
			menu.add(0, MENU_SHOW_ON_MAP, 1, "Map");
			menu.add(0, MENU_SHOW_ON_BEARING_AND_MAP, 2, "Bearing and Map");
			menu.add(0, MENU_OPEN_IN_GOOGLE_MAPS, 3, "Open in Google Maps");
			menu.add(0, MENU_NAVIGATE_IN_GOOGLE_MAPS, 4, "Directions");
			menu.add(0, MENU_EDIT, 5, "Edit");
			menu.add(0, MENU_DELETE, 6, "Delete");
			menu.add(0, MENU_SHARE, 9, "Share");
			if (lc.isArchived() == true) {
				menu.add(0, MENU_UNARCHIVE, 8, "Unarchive");
			} else {
				menu.add(0, MENU_ARCHIVE, 7, "Archive");
			}
			// Applied after all items are added, so every title gets the black span.
			setMenuColor(menu);
		}
	}

	public void setMenuColor(ContextMenu menu) {
		try {
			for (int i = 0; i < menu.size(); ++i) {
				MenuItem item = menu.getItem(i);
				// Titles are trimmed, and empty ones are skipped and logged, because setting an
				// empty span title is what fails here.
				String title = item.getTitle().toString().trim();
				//To avoid crash in setTitle, we must ensure there is a length.
				//This fails both when the menu item has no name and when it is invoked from onMenuItemSelected
			    if (title.length() > 0) {
			    	SpannableString spanString = new SpannableString(title);
					spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
					item.setTitle(spanString);
			    } else {
			    	Log.i(APP_SHORTNAME, "Not setting title for menu item "+item);
			    }
			}
		} catch (Exception e) {
			activityHelper.handleException(e, this);
		}
	}
    
    //For some reason, this ends up being called with an empty title just before onOptionsItemSelected
    //for the context menu, so we override this to prevent an exception. 
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The title is trimmed before delegating to the superclass, which performs the selection.
		item.setTitle(item.getTitle().toString().trim());
		return super.onMenuItemSelected(featureId, item);		 
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {		
			// info.position indexes locationNames, which matches the adapter's sorted order.
			// Always returns true, even for unknown ids or after an exception is handled.
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			switch (item.getItemId()) {
			case MENU_SHOW_BEARING:
				showBearing(locationNames.get(info.position));				
				break;
			case MENU_SHOW_ON_MAP:
				showOnMap(locationNames.get(info.position));
				break;
			case MENU_SHOW_ON_BEARING_AND_MAP:
				showBearingAndMap(locationNames.get(info.position));
				break;	
			case MENU_OPEN_IN_GOOGLE_MAPS:
				openInGoogleMaps(locationNames.get(info.position));
				break;
			case MENU_NAVIGATE_IN_GOOGLE_MAPS:
				navigateInGoogleMaps(locationNames.get(info.position));
				break;
			case MENU_EDIT:
				editLocation(locationNames.get(info.position));
				break;
			case MENU_DELETE:
				deleteLocation(locationNames.get(info.position));
				break;
			case MENU_ARCHIVE:
				archiveLocation(locationNames.get(info.position), true);
				break;
			case MENU_UNARCHIVE:
				archiveLocation(locationNames.get(info.position), false);
				break;
			case MENU_SHARE:
				shareLocation(locationNames.get(info.position));
				break;
			}		
		} catch (Exception e) {
			activityHelper.handleException(e, this);
		}
		return true;
	}	
	// TODO test with no location selected and with multiple selected locations
	private void editLocation(String locationName) {
    	Intent editLocationIntent = new Intent(this, EditLocation.class);
    	// The name identifies which stored location to edit; newLocation false selects edit mode.
    	editLocationIntent.putExtra("name", locationName);
    	editLocationIntent.putExtra("newLocation", false);
    	editLocationIntent.putExtra("keepScreenOn", cbKeepScreenOn.isChecked());
        startActivity(editLocationIntent);
	}
	
	private void shareLocation(String locationName) {
		LocationConfig lc = db.findLocationByName(locationName);
    	Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
    	StringBuilder sb = new StringBuilder();
    	// Example text: "Location: Home", then "Latitude/Longitude: " with the formatted pair,
    	// then "Notes: " only when notes are non-blank.
    	sb.append("Location: "+locationName+"\n");
    	sb.append("Latitude/Longitude: "+MiscUtils.displayLatLong(lc.getLatitude(), lc.getLongitude())+"\n");
    	if (lc.getNotes() != null && !lc.getNotes().trim().isEmpty()) {
    		sb.append("Notes: "+lc.getNotes());
    	}
    	sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());    	
    	sendIntent.setType("text/plain");
    	startActivity(sendIntent);	    	
	}
	
	
	// TODO test for consistent behaviour with 0, 1 and multiple selections for the options below.
	
	private void deleteLocation(final String locationName) {
		// Delete the selected location
		
		// Create an alert dialog with title, message, and buttons
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Delete "+locationName);
		alertDialog.setMessage("Are you sure?");
		alertDialog.setCancelable(true);    		
		// Set first button: OK
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Log.i(APP_SHORTNAME, "Deleting location "+locationName);
						// The database row is removed first, then the first matching name in the
						// backing list, so the list updates without a query.
						db.deleteLocation(locationName);
						locationNames.remove(locationName);
						aaLocationsAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						activityHelper.handleException(e, Locations.this);
					}
				}
		});
		
		// Set second button: Cancel
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {        		
				}
		});
		
		alertDialog.setIcon(R.drawable.icon); 
		alertDialog.show();   
	}	
	
	private void archiveLocation(String locationName, boolean archiveStatus) {					
		// The flag changes in the stored record, and the list is rebuilt because the archived
		// filter may now hide or show it.
		LocationConfig lc = db.findLocationByName(locationName);
		lc.setArchived(archiveStatus);
		db.updateLocation(lc);
		updateLocationsView();
	}	
	
	private void showBearing(String locationName) throws RemoteException {
		Intent intent = new Intent(this, ShowBearing.class);
        intent.putExtra("name", locationName);
        // Both activities receive the same wearable and keep-screen-on flags from the checkboxes.
        intent.putExtra("useWearable", this.cbUseWearable.isChecked());
        intent.putExtra("keepScreenOn", this.cbKeepScreenOn.isChecked());
        startActivity(intent);
	}
	
	private void showBearingAndMap(String locationName) throws RemoteException {
		Intent intent = new Intent(this, ShowBearingAndMap.class);
        intent.putExtra("name", locationName);
        intent.putExtra("useWearable", this.cbUseWearable.isChecked());
        intent.putExtra("keepScreenOn", this.cbKeepScreenOn.isChecked());
        startActivity(intent);
	}
	
	private void showOnMap(String locationName) {
		LocationConfig lc = db.findLocationByName(locationName);
        Intent intent = new Intent(this, ShowMap.class);
        intent.putExtra("name", locationName);
        // The map activity receives the coordinates as the display string from
        // MiscUtils.displayLatLong, with selectMode "none".
        intent.putExtra("latlong", MiscUtils.displayLatLong(lc.getLatitude(), lc.getLongitude()));
        intent.putExtra("selectMode", "none");
		intent.putExtra("useWearable", this.cbUseWearable.isChecked());
		intent.putExtra("keepScreenOn", this.cbKeepScreenOn.isChecked());
        startActivity(intent);
	}
	
	
	private void openInGoogleMaps(final String locName) {		
		final LocationConfig lc = db.findLocationByName(locName);		
		// Builds a geo: URI such as "geo:51.4826,0.0077"; ACTION_VIEW lets any installed map app
		// handle it.
		Uri gmmIntentUri = Uri.parse("geo:" + lc.getLatitude() + "," + lc.getLongitude());
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		startActivity(mapIntent);		
		
		if (cbUseWearable.isChecked()) {
			// The wearable message is built and sent on a background thread, after the phone-side
			// map has been started.
			new AsyncTask<Void, Void, String>() {	   
				@Override
				protected String doInBackground(Void... params){					
					// The keep-screen-on setting is sent as "Yes" or "No" together with the
					// coordinates and name.
					String message = MiscUtils.constructMessageToWearable(lc.getLatitude(), lc.getLongitude(), locName, keepScreenOn?"Yes":"No", -1,-1,-1);
					sendMessageToWearable("/start_google_maps_activity", message);
					return null;
				}				
			}.execute();
		}				
	}	
	
	private void navigateInGoogleMaps(final String locName) {		
		final LocationConfig lc = db.findLocationByName(locName);
		// A navigation URI with the destination as "q=lat,long" asks a navigation app for
		// directions.
		Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lc.getLatitude() + "," + lc.getLongitude());		
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		startActivity(mapIntent);
		
		if (cbUseWearable.isChecked()) {			
			new AsyncTask<Void, Void, String>() {	   
				@Override
				protected String doInBackground(Void... params){					
					String message = MiscUtils.constructMessageToWearable(lc.getLatitude(), lc.getLongitude(), locName, keepScreenOn?"Yes":"No", -1,-1,-1);
					sendMessageToWearable("/start_directions_activity", message);
					return null;
				}				
			}.execute();
		}				
	}	
	
    @Override
    public void onLocationChanged(Location location) {
        // The superclass handles the update first; the header is refreshed only for a non-null
        // location.
        super.onLocationChanged(location);
        if (location != null) {
       		updateHomePage();
        } 
    }  

    private void checkNotOptimised(){    	
		// isIgnoringBatteryOptimizations exists from API 23, so older devices and sessions without
		// an active wearable skip the check.
		if (Build.VERSION.SDK_INT >= 23 && wearableIsActive){
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// compareAndSet runs only when the app is still optimised, so the flag is consumed
			// only when the dialog is actually shown.
			if (powerManager.isIgnoringBatteryOptimizations(getPackageName()) == false && shownOptimizationWarning.compareAndSet(false, true)) {
			 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 	builder.setMessage("App is optimized which can prevent interaction with your wearable.  Fix this?").setCancelable(false).setPositiveButton("Yes",
		        (dialog, id) -> {
		        	Toast.makeText(Locations.this, "Please set app to \"Don't optimize\", then click back button", Toast.LENGTH_LONG).show();
		        	// Opens the system list of battery-optimisation settings; the toast tells the
		        	// user what to change there.
		        	startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));       
		        }).setNegativeButton("No", (dialog, id) -> dialog.cancel());
			 	AlertDialog alert = builder.create();
			 	alert.show();
			}
		}    	
    }    

    private void openHelpPage(){
		try {
			// The help page path uses the lower-cased short name, "locations", for both the folder
			// and the file name.
			openWebPage("http://www.app-site.example/"+APP_SHORTNAME.toLowerCase()+"/"+APP_SHORTNAME.toLowerCase()+".html");
	 	} catch (ActivityNotFoundException e) {
    		activityHelper.displayAlert("Browser not found.", this);
		}
    }

    private void openDonate(){
    	openWebPage("http://www.app-site.example/donate.html");
    }

    private void openWebPage(String url){
		try {
			NetworkUtils.openUrl(this, url);
		} catch (ActivityNotFoundException e) {
			Log.e(APP_SHORTNAME, "Error opening page", e);
    		activityHelper.displayAlert("Error opening page", this);
    	}
    }
    
    @Override
    public void onConnected(Bundle bundle) {    	
    	Log.i(APP_SHORTNAME, "Connected to GMS");
    	// After connecting, a reachability listener is registered and an immediate check is run.
    	listenForWearableConnectionChanges();
    	checkForWearable();
    }
    
	private void listenForWearableConnectionChanges(){
		// A one-shot query for reachable nodes with the capability. The result is only logged, and
		// checkForWearable runs whether or not the query succeeded.
		Wearable.getCapabilityClient(this)
		.getCapability(
				CAPABILITY, CapabilityClient.FILTER_REACHABLE)
		.addOnCompleteListener(task -> {
			Log.i(APP_SHORTNAME, "Capability change");
			if (task.isSuccessful()) {
				CapabilityInfo capabilityInfo = task.getResult();
				Set<Node> nodes = capabilityInfo.getNodes();
				Log.d(APP_SHORTNAME, "Found nodes: " + nodes.size());
				if (nodes.size() > 0) {
					Log.i(APP_SHORTNAME, "Found node: " + nodes.iterator().next());
				} 
			} else {
				Log.d(APP_SHORTNAME, "Capability request failed to find any nodes");
			}
			checkForWearable();
		});
		// A standing listener that re-runs the wearable check whenever a reachable capability with
		// this name changes.
		Wearable.getCapabilityClient(this).addListener( capabilityInfo -> {
			if (CAPABILITY.equals(capabilityInfo.getName())) {			
				Log.i(APP_SHORTNAME, "Capability changed: "+capabilityInfo);
				checkForWearable();
			}
		}, Uri.parse("wear://"), CapabilityClient.FILTER_REACHABLE);

		Log.i(APP_SHORTNAME, "Listening for wearable connection state change");
	}

    private class CheckWearableConnected extends AsyncTask<Void, Void, Void> {
		
	    @Override
	    protected Void doInBackground(Void... args) {	    	 		    	
	    	Log.i(APP_SHORTNAME, "Checking for wearable");
	    	// getWearable runs off the UI thread; a null result means no connected wearable was
	    	// found.
	    	wearableIsActive = getWearable() != null;
			// The background thread may not touch views, so setWearableControls posts its work to
			// the UI thread.
			setWearableControls(); 
    		return null;
	    }
	}
    
    private void checkForWearable(){
		// Without Play services no check runs, and the wearable controls keep their current state.
		if (isGooglePlayServicesAvailable()) {
    		new CheckWearableConnected().execute();
    	}
    }

    private void setWearableControls(){
    	runOnUiThread(new Runnable(){ 
    	    @Override
    	    public void run() { 
    			Log.i(APP_SHORTNAME, "Wearable connected: "+wearableIsActive);
    			// The header colour and checkbox enabled state follow the connection on every
    			// check.
    			textUseWearableHeader.setTextColor(wearableIsActive?Color.WHITE:Color.GRAY);
    			cbUseWearable.setEnabled(wearableIsActive);
    			// The first check applies the saved preference when a wearable is connected,
    			// defaulting to true. Unchecking when none is connected fires the listener, which
    			// saves false.
    			if (isFirstTime.compareAndSet(true, false)){ //Saved when wearable not connected - set to false     			
    				if (wearableIsActive){
    					cbUseWearable.setChecked(PreferencesUtils.loadPreference(Locations.this, WEARABLE_CHECKED, true));
	    			} else {
	    				cbUseWearable.setChecked(false);
	    			}    				
    			} 
    	    }
    	}); 	    	
    }

}
