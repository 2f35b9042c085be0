// Stand-in for Google Places' AutocompleteSupportFragment
// (com.google.android.libraries.places.widget), whose searches go to a Google server: a support
// fragment showing a search field. Submitted text is looked up with the device's Geocoder off the
// main thread, and the first address found is given to the listener as a Place.
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AutocompleteSupportFragment extends Fragment {

    private List<Place.Field> placeFields = new ArrayList<>();
    private PlaceSelectionListener placeSelectionListener;

    public AutocompleteSupportFragment() {
    }

    /** The fields filled in the Places given to the listener; the others are null. */
    public void setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = new ArrayList<>(placeFields);
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.placeSelectionListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText searchField = new EditText(inflater.getContext());
        searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        searchField.setSingleLine(true);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setHint("Search");
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key, or Enter from a hardware keyboard, submits the text.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        return searchField;
    }

    private void search(String text) {
        new PlaceLookup(new Geocoder(getContext()), text, placeFields, placeSelectionListener)
                .execute();
    }

    private static class PlaceLookup extends AsyncTask<Void, Void, Void> {

        private final Geocoder geocoder;
        private final String text;
        private final List<Place.Field> fields;
        private final PlaceSelectionListener listener;
        private Place place;
        // Qualified: inside an AsyncTask subclass, Status names AsyncTask.Status.
        private com.google.android.gms.common.api.Status error;

        PlaceLookup(Geocoder geocoder, String text, List<Place.Field> fields,
                    PlaceSelectionListener listener) {
            this.geocoder = geocoder;
            this.text = text;
            this.fields = fields;
            this.listener = listener;
        }

        /** Runs on a background thread. */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<Address> addresses = geocoder.getFromLocationName(text, 1);
                if (addresses == null || addresses.isEmpty()) {
                    error = new com.google.android.gms.common.api.Status(
                            com.google.android.gms.common.api.Status.ERROR,
                            "No place found for \"" + text + "\"");
                } else {
                    place = toPlace(addresses.get(0));
                }
            } catch (IOException e) {
                error = new com.google.android.gms.common.api.Status(
                        com.google.android.gms.common.api.Status.ERROR, e.getMessage());
            }
            return null;
        }

        private Place toPlace(Address address) {
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.append(address.getAddressLine(i)).append('\n');
            }
            LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
            // Places ids are opaque; this one is made from the address, so the same address
            // always gives the same id.
            String id = UUID.nameUUIDFromBytes((lines.toString() + latLng)
                    .getBytes(StandardCharsets.UTF_8)).toString();
            String name = address.getFeatureName();
            if (name == null) {
                name = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : text;
            }
            return new Place(
                    fields.contains(Place.Field.ID) ? id : null,
                    fields.contains(Place.Field.NAME) ? name : null,
                    fields.contains(Place.Field.LAT_LNG) ? latLng : null);
        }

        /** Runs on the main thread. */
        @Override
        protected void onPostExecute(Void result) {
            if (listener == null) {
                return;
            }
            if (place != null) {
                listener.onPlaceSelected(place);
            } else {
                listener.onError(error);
            }
        }
    }
}
