/*
 * Lets the user create or edit one stored location (a name, a lat/long and notes) held in a
 * LocationConfig and written to the database on Save. The lat/long text field is the one source
 * for the saved coordinates. Map clicks, Places search, the ShowMap screen, paste, typing and
 * location updates all write into it, and validateInput parses it back on Save. Location updates
 * fill the field only while a new location is being added and only until latLongSetManually sets
 * userSetLatLong. After that, later updates leave the field alone. Whenever a coordinate is
 * accepted, updateMapLocation moves the map's selected point.
 */
package com.bribetor.locations;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.commonutils.LocationConfig;
import com.bribetor.commonutils.MapRenderer;
import com.bribetor.commonutils.MiscUtils;
import com.bribetor.commonutils.ValidationException;
import com.bribetor.misc.StringUtils;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * View allowing the user to add or update location co-ordinates and name.
 * Displays a map showing the selected location; clicking the map sets the
 * lat/long. User can also update latitude/longitude via text field or
 * map lookup, and can search for a place using Google Places API.
 *
 */
public class EditLocation extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key. True means Save inserts a new row; false means Save updates the row found
     * by the "name" extra.
     */
    public static final String LOCATION_IS_NEW = "newLocation";
    /**
     * Each id is the previous one plus one, giving 0 and 1 for the two context-menu items and 2
     * for the ShowMap request code, so none of them collide.
     */
    private static final int MENU_GET_LOCATION_GOOGLE_MAPS = 0;
    private static final int MENU_PASTE_LAT_LONG = MENU_GET_LOCATION_GOOGLE_MAPS + 1;
    private static final int REQUEST_GET_LOCATION_GOOGLE_MAPS = MENU_PASTE_LAT_LONG + 1;

    private EditText teLocName;
    private ImageButton buttonGotoCurrent;
    private EditText textLocLatLong;
    private TextView textLocLatLongHeader;
    private EditText textLocNotes;
    private TextView textModifiedHeader;
    private TextView textModified;
    private boolean addingNew;
    private LocationConfig lc;
    private MapRenderer mapRenderer;
    /**
     * Both flags are set to true by UI listeners and read in onLocationChanged. Nothing in this
     * class resets either of them to false.
     */
    private volatile boolean userSetLatLong = false;
    private volatile boolean userSetLocationName = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editlocation);
        try {
            teLocName = (EditText) findViewById(R.id.editLocName);
            teLocName.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event)  {
                    // user has clicked on the location name text field;
                    // record this so we don't overwrite it with location name
                    userSetLocationName = true;
                    return false;       // let text field handle event as well
                }
            });
            textLocLatLongHeader = (TextView) findViewById(R.id.textLocLatLongHeader);
            // Tapping the lat/long header opens the ShowMap picker, the same as the "Lookup Google
            // Maps" context item.
            textLocLatLongHeader.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   getLatLongFromGoogleMaps();
               }
            });
            textLocLatLong = (EditText) findViewById(R.id.textLocLatLong);
            textLocLatLong.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Runs when the field loses focus. Text that parses marks the lat/long as
                    // manual and moves the map there. Text that does not parse is left as typed
                    // and is only rejected when Save runs validateInput.
                    if ( !hasFocus) {
                        // resume location report if user enters valid lat/long
                        try {
                            LatLng l = MiscUtils.parseLatLong(textLocLatLong.getText().toString());
                            latLongSetManually();
                            updateMapLocation(l);
                        } catch (ValidationException e) {
                            // do nothing
                        }
                    }
                }
            });
            textLocLatLong.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event)  {
                    // user has clicked on the lat/long text field
                    // record so we stop reporting new location.
                    latLongSetManually();
                    return false;       // let text field handle event as well
                }
            });
            textLocNotes = (EditText) findViewById(R.id.editLocNotes);
            textModifiedHeader = (TextView) findViewById(R.id.textModifiedHeader);
            textModified = (TextView) findViewById(R.id.textModified);
            addingNew = getIntent().getExtras().getBoolean(LOCATION_IS_NEW);
            // A new location has no stored timestamp, so both modified rows are hidden for it.
            textModifiedHeader.setVisibility(addingNew ? View.GONE : View.VISIBLE);
            textModified.setVisibility(addingNew ? View.GONE : View.VISIBLE);
            // This hint becomes the name when no "name" extra is given. Its '<' and '>' are
            // rejected by validateLocNameChars, so Save fails until the user types a real name.
            // The padding added below is trailing spaces, which the trim in validateInput removes
            // before saving.
            String locationName = "<Enter name>";
            if (getIntent().getExtras().containsKey("name")) {
                locationName = getIntent().getExtras().getString("name");
            }
            // pad name so the text area is wide enough
            teLocName.setText(StringUtils.rpad(locationName, ' ', 100));

            mapRenderer = new MapRenderer(this, activityHelper, true, false, "Pink dot = selected location; blue dot = current location; Click map to set lat/long");
            // A map click only fills the text field and marks it manual. The coordinates reach lc
            // when Save parses that field.
            mapRenderer.setLocationSelectedListener(latLong -> {
                // Somebody has indicated a new location on the map
                textLocLatLong.setText(MiscUtils.displayLatLong(latLong));
                latLongSetManually();
            });
            // For a new location with a "latitude" extra, the "longitude" extra is read too, and
            // the pair is treated as manual so location updates will not replace it. Without that
            // extra, the field shows a hint and lc gets placeholder coordinates, the same values
            // shown in the hint. These only position the map; the first location update rewrites
            // the field and map unless the user has set a point first.
            if (addingNew) {
                // create placeholder (location listener will update lat/long)
                lc = new LocationConfig(locationName);
                if ( getIntent().getExtras().containsKey("latitude") ) {
                    // use lat/long passed in by caller
                    lc.setLatitude(getIntent().getExtras().getDouble("latitude"));
                    lc.setLongitude(getIntent().getExtras().getDouble("longitude"));
                   textLocLatLong.setText(MiscUtils.displayLatLong(lc.getLatitude(), lc.getLongitude()));
                   latLongSetManually();
                } else {
                   // we assume the location listener will quickly update lat/long
                    textLocLatLong.setText("<Enter lat/long> e.g. 51.4826/0.0077");
                    lc.setLatitude(51.4826);
                    lc.setLongitude(0.0077);
                }
            } else {
                // load data from database
                lc = db.findLocationByName(locationName);
                // lc is the row found by the unpadded name from the extra, including its row id.
                // validateInput uses that row id when checking for duplicate names.
                textLocLatLong.setText(lc.displayLatLong());
                textLocNotes.setText(lc.getNotes());
                // only show modified date if it exists
                if (lc.getModified() != null && lc.getModified().trim().length() > 0) {
                    textModified.setText(lc.getModified().trim());
                } else {
                    textModifiedHeader.setVisibility(View.GONE);
                }
            }
            // Runs in both branches, so the map opens on the stored point, the caller's point or
            // the placeholder.
            mapRenderer.setSelectedLocation(lc.getLatLng());

            // initialise Google Places API
            if (!Places.isInitialized()) {

                // get key from the manifest
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                // The key is the manifest meta-data value under com.google.android.geo.API_KEY.
                // Places keeps its initialised state for the process, so later creations of this
                // activity skip this block.
                String apiKey = ai.metaData.getString("com.google.android.geo.API_KEY");

                Places.initialize(getApplicationContext(), apiKey);
            }
            AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
                    getSupportFragmentManager().findFragmentById(R.id.place_autocomplete);
            // Places returns only the requested fields, and these three are exactly the ones
            // onPlaceSelected reads.
            autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG));
            autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(Place place) {
                    // A chosen place fills both the lat/long and the name and moves the map. The
                    // name lookup in onLocationChanged only runs while userSetLatLong is false, so
                    // marking the lat/long manual first also stops later location updates from
                    // replacing this name.
                    latLongSetManually();
                    Log.i("Locations", "Place: " + place.getName() + "\nID: " + place.getId());
                    textLocLatLong.setText(MiscUtils.displayLatLong(place.getLatLng()));
                    teLocName.setText(MiscUtils.cleanLocationName(place.getName().toString()));
                    updateMapLocation(place.getLatLng());
                }

                @Override
                public void onError(@NonNull Status status) {
                    // A failed search is only logged; the fields keep their values.
                    Log.e("Locations", "Error in place search, status=" + status);
                }
            });

            // Long-pressing the lat/long field opens the menu built in onCreateContextMenu.
            registerForContextMenu(textLocLatLong);

            // handle button clicks
            Button saveButton = (Button) this.findViewById(R.id.buttonSaveLoc);
            saveButton.setText("Save");
            // Save is handled by this activity's onClick. Cancel finishes without writing
            // anything.
            saveButton.setOnClickListener(this);
            Button cancelButton = (Button) findViewById(R.id.buttonCancelLoc);
            cancelButton.setText("Cancel");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            buttonGotoCurrent = (ImageButton) this.findViewById(R.id.buttonGotoCurrent);
            // The button stays disabled until a present location exists. onLocationChanged enables
            // it on the first update.
            buttonGotoCurrent.setEnabled(activityHelper.getPresentLocation() != null);
            buttonGotoCurrent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    gotoCurrentLocation();
                }
            });

            MapFragment mf = (MapFragment) this.getFragmentManager().findFragmentById(R.id.mapFragment);
            // The renderer itself receives the map once it is ready.
            mf.getMapAsync(mapRenderer);
        } catch (Exception e) {
            // Any failure during setup goes to the shared handler, and fields not yet assigned
            // stay unset.
            activityHelper.handleException(e, this);
        }
    }

    /**
     * Only moves the map view; the selected location and the text field are unchanged. Without a
     * present location it does nothing.
     */
    private void gotoCurrentLocation() {
        Location location = activityHelper.getPresentLocation();
        if (location != null) {
            mapRenderer.zoomToLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle is forwarded so the renderer sees the same resume and pause as the activity.
        mapRenderer.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapRenderer.onPause();
    }

    /**
     * Repeated calls just set the same text, colour and flag. The white colour replaces any
     * accuracy colour that onLocationChanged gave the header.
     */
    private void latLongSetManually()
    {
        // Have the user change location manually?  No need to report any changes.
        textLocLatLongHeader.setTextColor(Color.WHITE);
        textLocLatLongHeader.setText("Lat/Long (selected manually)");
        userSetLatLong = true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Items are added only for the lat/long field, the one view registered for a context menu.
        if (v.getId() == (R.id.textLocLatLong)) {
            menu.add(Menu.NONE, MENU_GET_LOCATION_GOOGLE_MAPS, Menu.NONE,
                    "Lookup Google Maps");
            menu.add(Menu.NONE, MENU_PASTE_LAT_LONG, Menu.NONE, "Paste");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for every item id, so no item is passed on to the superclass.
        switch (item.getItemId()) {
            case MENU_GET_LOCATION_GOOGLE_MAPS:
                getLatLongFromGoogleMaps();
                break;
            case MENU_PASTE_LAT_LONG:
                // Pasted text goes in unparsed and the map is not moved. A bad value is only
                // caught on Save.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                textLocLatLong.setText(clipboard.getText());
                latLongSetManually();
                break;
        }
        return true; // event has been handled now
    }

    /**
     * Opens ShowMap in single-click mode at the field's text, passed as-is without parsing. An
     * empty field only shows a toast. The picked point comes back through onActivityResult.
     */
    private void getLatLongFromGoogleMaps() {
        // Launches map activity at current lat/long so user can select a location
        if (textLocLatLong.getText() == null || textLocLatLong.getText().length() == 0) {
            Toast.makeText(getBaseContext(), "Enter a lat/long", Toast.LENGTH_LONG).show();
        } else {
            Intent i = new Intent(this, ShowMap.class);
            i.putExtra("latlong", textLocLatLong.getText().toString());
            i.putExtra("selectMode", "singleClick");
            startActivityForResult(i, REQUEST_GET_LOCATION_GOOGLE_MAPS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result leaves the field untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_GET_LOCATION_GOOGLE_MAPS:
                // The returned text replaces the field even when it does not parse. A parse
                // failure is only logged, and the map stays where it was.
                String location = data.getExtras().getString("latlong");
                textLocLatLong.setText(location);
                latLongSetManually();
                // ensure map centred at given location
                try {
                    updateMapLocation(new LatLng(MiscUtils.parseLatitude(location), MiscUtils.parseLongitude(location)));
                } catch (ValidationException e) {
                    Log.e("Locations", "Error", e);
                }
                break;
            default:
                // Other request codes go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Save: validateInput copies the name, coordinates and notes into lc, then the row is inserted
     * or updated. A ValidationException shows its message and keeps the screen open. finish runs
     * only after a successful write.
     */
    public void onClick(View v) {
        try {
            validateInput();
            // update timestamp so we know when last changed
            lc.setModified(MiscUtils.getModifiedTime());
            if (addingNew) {
                db.insertLocation(lc);
            } else {
                db.updateLocation(lc);
            }
        } catch (ValidationException av) {
            // we'll show a warning dialog
            activityHelper.displayAlert(av.getMessage(), this);
            return;
        } catch (Exception e) {
            activityHelper.handleException(e, this);
            return;
        }
        // no problem
        finish();
    }

    /**
     * Checks run in this order: the name is not blank, no other row has this name, and the
     * characters are allowed; only then is lc changed. For duplicates, any match blocks a new
     * location, while an edit is blocked only by a different row id. For example, saving row 5
     * under its own name finds row 5 and passes.
     */
    private void validateInput() throws Exception {
        String nameTrimmed = this.teLocName.getText().toString().trim();
        if (nameTrimmed == null || nameTrimmed.length() == 0) {
            // we'll just display the standard error dialog
            throw new ValidationException("Enter location name!");
        }
        LocationConfig existing = db.findLocationByName(nameTrimmed);
        if (existing != null && (addingNew || existing.getRowId() != lc.getRowId())) {
            // we'll just display the standard error dialog
            throw new ValidationException(nameTrimmed + " already exists");
        }

        validateLocNameChars(nameTrimmed);

        // If the parse below fails, the exception goes out to onClick after the name is set, and
        // nothing is written.
        lc.setName(nameTrimmed);

        // Both parts are parsed from the same text. A ValidationException from either reaches
        // onClick and is shown as an alert.
        lc.setLatitude(MiscUtils.parseLatitude(textLocLatLong.getText().toString()));
        lc.setLongitude(MiscUtils.parseLongitude(textLocLatLong.getText().toString()));
        lc.setNotes(textLocNotes.getText().toString());
    }

    // location name may only contain letters, digits, space, '-' and '_'
    private void validateLocNameChars(String name) throws ValidationException {
        // Upper-casing lets one A-Z range cover both cases; non-ASCII letters fall outside it and
        // are rejected. The root locale keeps 'i' as 'I' whatever the device's language. The
        // message shows the original, un-upper-cased character.
        String upperName = name.toUpperCase(Locale.ROOT);
        // For "St Mary's" the loop stops at the apostrophe and reports it. "Café" fails at 'É',
        // but the message shows 'é'.
        for (int i = 0; i < upperName.length(); i++) {
            char c = upperName.charAt(i);
            if (! (( '0' <= c && c <= '9') || ('A' <= c && c <= 'Z') ||
                    c == ' ' || c == '-' || c == '_')) {
                throw new ValidationException("Location name cannot contain '" + name.charAt(i) + "'");
            }
        }
    }

    /**
     * Every location update enables the go-to button and is passed to the renderer. The field, map
     * selection and header follow the update only while adding a new location whose lat/long the
     * user has not set.
     */
    public void onLocationChanged(Location location) {
        try {
            buttonGotoCurrent.setEnabled(true);
            mapRenderer.onLocationChanged(location);
            if (addingNew && ! this.userSetLatLong) {
                updateMapLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                this.textLocLatLong.setText(MiscUtils.displayLatLong(location.getLatitude(), location.getLongitude()));
                int accuracyColour = Color.WHITE;
                String adesc = "Accuracy unavailable";
                // The header's accuracy text and colour come from the helper's present location,
                // not from the location argument. With an accuracy of 12.6 the text gains ", 13
                // metres" before the time; a negative accuracy skips the metres.
                if ( activityHelper.getPresentLocation() != null ) {
                    float accuracy = activityHelper.getPresentLocation().getAccuracy();
                    accuracyColour = MiscUtils.getColor(accuracy);
                    adesc = MiscUtils.getAccuracyDesc(accuracy);
                    if (accuracy >= 0) {
                        adesc += ", " + Math.round(accuracy) + " metres";
                    }
                    adesc += ", " + MiscUtils.dfTime.format(new Date(activityHelper.getPresentLocation().getTime()));
                }
                this.textLocLatLongHeader.setTextColor(accuracyColour);
                this.textLocLatLongHeader.setText("Lat/long (" + adesc + ")");
                // A name lookup starts on every such update until the user touches the name field.
                // Each task writes its result into the name field when it finishes.
                if (!userSetLocationName) {
                    // get location name in background, and display when it comes available
                    GetLocationNameTask getNameTask = new GetLocationNameTask(this, this.activityHelper, this.teLocName);
                    getNameTask.execute("");
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and anything set before the failing step stays as set.
            Log.e("Locations", "Error handling location change", e);
        }
    }

    private void updateMapLocation(LatLng l) {
        // The update and zoom run together under the renderer's lock, at the default zoom.
        synchronized (mapRenderer) {
            mapRenderer.updateSelectedLocation(l);
            mapRenderer.zoomToSelectedLocation(MapRenderer.ZOOM_DEFAULT);
        }
    }
}
