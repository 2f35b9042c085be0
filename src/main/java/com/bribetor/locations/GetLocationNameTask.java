/*
 * Fetches the present location's name from the helper on a background thread, then writes a
 * cleaned version into the given text view on the UI thread.
 */
package com.bribetor.locations;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.bribetor.commonutils.ActivityHelper;
import com.bribetor.commonutils.MiscUtils;

/**
 * Asynchronously looks up a human-readable name for the present location
 * and displays it in the destination field.
 */
public class GetLocationNameTask extends AsyncTask<String, Void, String>{

    private String locationAddress;
    private final Context context;
    private final ActivityHelper activityHelper;
    private final TextView destinationField;

public GetLocationNameTask(Context context, ActivityHelper activityHelper, TextView destinationField) {
        this.context = context;
        this.activityHelper = activityHelper;
        this.destinationField = destinationField;
    }

    @Override
    protected String doInBackground(String... params) {
        // Runs off the UI thread, so the lookup does not hold up the screen; the params are not
        // used.
        this.locationAddress = this.activityHelper.getPresentLocationName();
        return this.locationAddress;
    }

    @Override
    protected void onPostExecute(String address) {
        // Runs on the UI thread, so the view can be changed here.
        this.destinationField.setText(MiscUtils.cleanLocationName(address));
    }
}
