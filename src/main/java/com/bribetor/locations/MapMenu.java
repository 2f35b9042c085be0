/*
 * Settings screen started by the map, bearing or location-selection activity. The SOURCE extra
 * holds the caller's class name, and other extras hold the current mode values. Spinners are
 * filled from the MapBehaviour maps, and SOURCE decides which rows and which exit label appear. OK
 * writes the chosen values to the "preferences" store and returns them in the result intent.
 * Cancel returns RESULT_CANCELED, and the exit button returns RESULT_OK with only an "ExitMap"
 * flag. The stored "KeepScreenOn" text is what BaseActivityWearable.onCreate reads.
 */
package com.bribetor.locations;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.bribetor.commonutils.MapBehaviour;
import com.google.android.gms.maps.GoogleMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings menu shown from the map activity or select location activity.
 *
 * Settings are saved when 'OK' pressed.
 */
public class MapMenu extends WearableActivity {

    /**
     * The order must match the adapter, because setSpinnerValueFromPref turns the stored text into
     * a position by its index in this array.
     */
    private static final String[] YES_NO_AMBIENT = new String[]{"Yes", "No", "Ambient"};

    public static final String SOURCE = "Source";

    private Spinner mapMode;
    private Spinner centreMode;
    private Spinner bearingMode;
    private Spinner keepScreenOn;

    /**
     * A separate copy, so removing entries for this screen leaves the map held by MapBehaviour
     * unchanged.
     */
    private final Map<String,Integer> bearingModes = new HashMap<>();

    private SharedPreferences userDetails;

    private String source;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_menu);

        userDetails = getSharedPreferences("preferences", MODE_PRIVATE);

        // Every branch below calls source.equals, so the launching intent has to supply SOURCE.
        source = getIntent().getStringExtra(SOURCE);

        mapMode = (Spinner)findViewById(R.id.mapMode);
        // The spinner lists the map's keys in iteration order. setSpinnerValueFromMap and
        // closeActivity rely on that same key set.
        mapMode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, MapBehaviour.getMapModes().keySet().toArray(new String[]{})));
        int mapModeValue = getIntent().getIntExtra("mapMode", GoogleMap.MAP_TYPE_NORMAL);
        setSpinnerValueFromMap(mapMode, MapBehaviour.getMapModes(), mapModeValue);

        centreMode = (Spinner)findViewById(R.id.centreMode);
        centreMode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, MapBehaviour.getCentreModes().keySet().toArray(new String[]{})));
        // Used as the default when the caller passes no "centreMode" extra.
        int centreModeValue = getIntent().getIntExtra("centreMode", MapBehaviour.MENU_CENTRE_BOTH_LOCATIONS);
        if (!source.equals(ShowBearingWearable.class.getName())) {
            setSpinnerValueFromMap(centreMode, MapBehaviour.getCentreModes(), centreModeValue);
        } else {
            // hide centre mode settings for bearing mode
            findViewById(R.id.textMapCentreMode).setVisibility(View.GONE);
            centreMode.setVisibility(View.GONE);
        }

        bearingModes.putAll(MapBehaviour.getBearingModes());
        if (source.equals(ShowBearingWearable.class.getName())) {
            bearingModes.remove("None");
        }
        // "Compass" is offered only on devices that report a compass sensor.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
            bearingModes.remove("Compass");
        }
        bearingMode = (Spinner)findViewById(R.id.bearingMode);
        bearingMode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, bearingModes.keySet().toArray(new String[]{})));
        int bearingModeValue = getIntent().getIntExtra("bearingMode", MapBehaviour.MENU_BEARING_LOCATION);
        // If the passed value was removed above, for example "None" on the bearing screen, no key
        // matches and the spinner keeps its first entry.
        setSpinnerValueFromMap(bearingMode, bearingModes, bearingModeValue);

        keepScreenOn = (Spinner)findViewById(R.id.keepScreenOn);
        ArrayAdapter<String> keepScreenOnAdaptor = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                YES_NO_AMBIENT);
        keepScreenOn.setAdapter(keepScreenOnAdaptor);
        setSpinnerValueFromPref(keepScreenOn, "KeepScreenOn", YES_NO_AMBIENT, "Ambient");
        // The listener is attached from a posted runnable, so it is registered after the
        // setSelection call above has run.
        keepScreenOn.post(new Runnable() {
            @Override
            public void run() {
                keepScreenOn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The toast is skipped when coming from SelectLocation.
                        if (!source.equals(SelectLocation.class.getName())) {
                            Toast.makeText(MapMenu.this, "Screen on takes effect next time activity is started", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
        });

        Button okButton = (Button)findViewById(R.id.buttonOK);
        okButton.setOnClickListener(view -> closeActivity());
        Button cancelButton = (Button)findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(view -> closeActivityWithCancel());

        Button exitButton = (Button)findViewById(R.id.buttonCloseActivity);
        if (source.equals(ShowBearingWearable.class.getName())) {
            exitButton.setText("Exit bearing");
        } else if (source.equals(SelectLocation.class.getName())) {
            exitButton.setVisibility(View.GONE);
        } else {
            exitButton.setText("Exit map");
        }
        exitButton.setOnClickListener(view -> closeActivityAndExitActivity());

    }

    private void closeActivity() {
        Intent intent = new Intent();
        SharedPreferences.Editor editor = userDetails.edit();

        // The selected item is always one of the map's keys, because the adapter was built from
        // them, so the lookup finds a value.
        int mapModeVal = MapBehaviour.getMapModes().get(mapMode.getSelectedItem());
        intent.putExtra("mapMode", mapModeVal);
        editor.putInt("mapMode", mapModeVal);

        // On the bearing screen the centre mode is neither stored nor returned, so the previous
        // preference stays in place.
        if (!source.equals(ShowBearingWearable.class.getName())) {
            int centreModeVal = MapBehaviour.getCentreModes().get(centreMode.getSelectedItem());
            intent.putExtra("centreMode", centreModeVal);
            editor.putInt("centreMode", centreModeVal);
        }

        int bearingModeVal = bearingModes.get(bearingMode.getSelectedItem());
        intent.putExtra("bearingMode", bearingModeVal);
        editor.putInt("bearingMode", bearingModeVal);

        // Stored as text ("Yes", "No" or "Ambient") rather than as a position.
        editor.putString("KeepScreenOn", keepScreenOn.getSelectedItem().toString());

        // apply() writes in the background, and the result intent carries the same values for the
        // caller.
        editor.apply();

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void closeActivityWithCancel() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void closeActivityAndExitActivity() {
        Intent intent = new Intent();
        // No settings are saved on this path. The caller tells it apart from OK only by the
        // "ExitMap" extra.
        intent.putExtra("ExitMap", "true");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Selects the position of the key whose value equals valueToFind, in key-set order. For
     * example, if "Satellite" maps to 2 and is the third key, position 2 is selected. If several
     * keys match, the last one wins, and if none do the selection is unchanged.
     */
    private void setSpinnerValueFromMap(Spinner spinner, Map<String, Integer> map, int valueToFind) {
        for (Map.Entry<String, Integer> nextVal : map.entrySet()) {
            if (nextVal.getValue() == valueToFind) {
                spinner.setSelection(Arrays.asList(map.keySet().toArray(new String[]{})).indexOf(nextVal.getKey()));
            }
        }
    }

    /**
     * The catch covers a stored value of another type under the key, and falls back to the first
     * entry.
     */
    private void setSpinnerValueFromPref(Spinner spinner, String key, String[] values, String defaultValue) {
        int selectedValue;
        try {
            selectedValue = Arrays.asList(values).indexOf(userDetails.getString(key, defaultValue));
        } catch (Exception ex) {
            selectedValue = 0;
        }
        spinner.setSelection(selectedValue);
    }
}
